/*
 * Holds twelve named int values as public, non-final static fields, each given by its own
 * initializer when the class is first initialized.
 */
package com.admarvel.android.admarvelamazonadapter;

public final class Color
{
    /**
     * Values span 2130903040 to 2130903051 with none repeated, but name order does not follow
     * value order: this field has 2130903049 while the lowest sits on the next line.
     */
    public static int common_action_bar_splitter = 2130903049;
    public static int common_signin_btn_dark_text_default = 2130903040;
    public static int common_signin_btn_dark_text_disabled = 2130903042;
    public static int common_signin_btn_dark_text_focused = 2130903043;
    public static int common_signin_btn_dark_text_pressed = 2130903041;
    public static int common_signin_btn_default_background = 2130903048;
    public static int common_signin_btn_light_text_default = 2130903044;
    public static int common_signin_btn_light_text_disabled = 2130903046;
    public static int common_signin_btn_light_text_focused = 2130903047;
    public static int common_signin_btn_light_text_pressed = 2130903045;
    public static int common_signin_btn_text_dark = 2130903050;
    public static int common_signin_btn_text_light = 2130903051;
}
