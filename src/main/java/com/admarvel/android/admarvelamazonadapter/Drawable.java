/*
 * Holds twenty-eight named int values as public static fields, set by their initializers when the
 * class is first initialized. Because the fields are not final, other code reads each value at run
 * time rather than having it copied in at compile time, and any code can overwrite one.
 */
package com.admarvel.android.admarvelamazonadapter;

public final class Drawable
{
    /**
     * Here name order and value order agree: each field is one above the one before, starting at
     * 2130837504 on this line.
     */
    public static int common_signin_btn_icon_dark = 2130837504;
    public static int common_signin_btn_icon_disabled_dark = 2130837505;
    public static int common_signin_btn_icon_disabled_focus_dark = 2130837506;
    public static int common_signin_btn_icon_disabled_focus_light = 2130837507;
    public static int common_signin_btn_icon_disabled_light = 2130837508;
    public static int common_signin_btn_icon_focus_dark = 2130837509;
    public static int common_signin_btn_icon_focus_light = 2130837510;
    public static int common_signin_btn_icon_light = 2130837511;
    public static int common_signin_btn_icon_normal_dark = 2130837512;
    public static int common_signin_btn_icon_normal_light = 2130837513;
    public static int common_signin_btn_icon_pressed_dark = 2130837514;
    public static int common_signin_btn_icon_pressed_light = 2130837515;
    public static int common_signin_btn_text_dark = 2130837516;
    public static int common_signin_btn_text_disabled_dark = 2130837517;
    public static int common_signin_btn_text_disabled_focus_dark = 2130837518;
    public static int common_signin_btn_text_disabled_focus_light = 2130837519;
    public static int common_signin_btn_text_disabled_light = 2130837520;
    public static int common_signin_btn_text_focus_dark = 2130837521;
    public static int common_signin_btn_text_focus_light = 2130837522;
    public static int common_signin_btn_text_light = 2130837523;
    public static int common_signin_btn_text_normal_dark = 2130837524;
    public static int common_signin_btn_text_normal_light = 2130837525;
    public static int common_signin_btn_text_pressed_dark = 2130837526;
    public static int common_signin_btn_text_pressed_light = 2130837527;
    /**
     * The last four fields continue the same step of one, ending at 2130837531 with no value used
     * twice.
     */
    public static int ic_plusone_medium_off_client = 2130837528;
    public static int ic_plusone_small_off_client = 2130837529;
    public static int ic_plusone_standard_off_client = 2130837530;
    public static int ic_plusone_tall_off_client = 2130837531;
}
