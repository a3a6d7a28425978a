/*
 * Maps color names to integer resource ids 0x7f040000 to 0x7f04000b, one per field in declaration
 * order. The same names carry 0x7f03 ids in the pulse3d package, so values cannot be copied
 * between the two packages' classes. The fields are static but not final and can be reassigned.
 */
package com.admarvel.android.admarvelmillennialadapter;

/** Resource ids of the colors. */
public final class Colors {
    public static int common_signin_btn_dark_text_default=0x7f040000;
    public static int common_signin_btn_dark_text_pressed=0x7f040001;
    public static int common_signin_btn_dark_text_disabled=0x7f040002;
    public static int common_signin_btn_dark_text_focused=0x7f040003;
    public static int common_signin_btn_light_text_default=0x7f040004;
    public static int common_signin_btn_light_text_pressed=0x7f040005;
    public static int common_signin_btn_light_text_disabled=0x7f040006;
    public static int common_signin_btn_light_text_focused=0x7f040007;
    public static int common_signin_btn_default_background=0x7f040008;
    public static int common_action_bar_splitter=0x7f040009;
    public static int common_signin_btn_text_dark=0x7f04000a;
    public static int common_signin_btn_text_light=0x7f04000b;
}
