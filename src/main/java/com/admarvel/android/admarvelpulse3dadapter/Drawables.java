/*
 * Maps drawable names to integer resource ids numbered from 0x7f020000 with no gaps, so the low
 * bits of each id give the field's zero-based position; for example, the twenty-eighth field,
 * ic_plusone_tall_off_client, is 0x1b. Every name here has the same id in the millennial
 * Drawables, which adds one more field, icon.
 */
package com.admarvel.android.admarvelpulse3dadapter;

/** Resource ids of the drawables. */
public final class Drawables {
    /**
     * The twelve icon variants take low bits 0x00 through 0x0b.
     */
    public static int common_signin_btn_icon_dark=0x7f020000;
    public static int common_signin_btn_icon_disabled_dark=0x7f020001;
    public static int common_signin_btn_icon_disabled_focus_dark=0x7f020002;
    public static int common_signin_btn_icon_disabled_focus_light=0x7f020003;
    public static int common_signin_btn_icon_disabled_light=0x7f020004;
    public static int common_signin_btn_icon_focus_dark=0x7f020005;
    public static int common_signin_btn_icon_focus_light=0x7f020006;
    public static int common_signin_btn_icon_light=0x7f020007;
    public static int common_signin_btn_icon_normal_dark=0x7f020008;
    public static int common_signin_btn_icon_normal_light=0x7f020009;
    public static int common_signin_btn_icon_pressed_dark=0x7f02000a;
    public static int common_signin_btn_icon_pressed_light=0x7f02000b;
    /**
     * The text variants continue from 0x0c at this field.
     */
    public static int common_signin_btn_text_dark=0x7f02000c;
    public static int common_signin_btn_text_disabled_dark=0x7f02000d;
    public static int common_signin_btn_text_disabled_focus_dark=0x7f02000e;
    public static int common_signin_btn_text_disabled_focus_light=0x7f02000f;
    public static int common_signin_btn_text_disabled_light=0x7f020010;
    public static int common_signin_btn_text_focus_dark=0x7f020011;
    public static int common_signin_btn_text_focus_light=0x7f020012;
    public static int common_signin_btn_text_light=0x7f020013;
    public static int common_signin_btn_text_normal_dark=0x7f020014;
    public static int common_signin_btn_text_normal_light=0x7f020015;
    public static int common_signin_btn_text_pressed_dark=0x7f020016;
    public static int common_signin_btn_text_pressed_light=0x7f020017;
    /**
     * The ic_plusone ids run from 0x18 upward.
     */
    public static int ic_plusone_medium_off_client=0x7f020018;
    public static int ic_plusone_small_off_client=0x7f020019;
    public static int ic_plusone_standard_off_client=0x7f02001a;
    /**
     * At 0x1b, this is the highest id in this class.
     */
    public static int ic_plusone_tall_off_client=0x7f02001b;
}
