/*
 * Maps color names to integer resource ids 0x7f030000 to 0x7f03000b in declaration order. The
 * names match the millennial adapter's Colors, but that class uses the prefix 0x7f04, so a lookup
 * must use this package's class. The fields are static but not final.
 */
package com.admarvel.android.admarvelpulse3dadapter;

/** Resource ids of the colors. */
public final class Colors {
    public static int common_signin_btn_dark_text_default=0x7f030000;
    public static int common_signin_btn_dark_text_pressed=0x7f030001;
    public static int common_signin_btn_dark_text_disabled=0x7f030002;
    public static int common_signin_btn_dark_text_focused=0x7f030003;
    public static int common_signin_btn_light_text_default=0x7f030004;
    public static int common_signin_btn_light_text_pressed=0x7f030005;
    public static int common_signin_btn_light_text_disabled=0x7f030006;
    public static int common_signin_btn_light_text_focused=0x7f030007;
    public static int common_signin_btn_default_background=0x7f030008;
    public static int common_action_bar_splitter=0x7f030009;
    public static int common_signin_btn_text_dark=0x7f03000a;
    public static int common_signin_btn_text_light=0x7f03000b;
}
