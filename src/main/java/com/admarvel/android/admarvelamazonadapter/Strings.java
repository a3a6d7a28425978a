/*
 * Holds twenty-seven named int values as public static fields that are declared bare and filled in
 * by one static block. Java runs that block once, when the class is initialized, and reading any
 * of these fields from outside triggers that initialization first, so callers see the assigned
 * numbers rather than the default 0. The fields are not final, so each read fetches the value at
 * run time and any code may later overwrite it.
 */
package com.admarvel.android.admarvelamazonadapter;

public final class Strings
{
    /**
     * No initializer here, so this field holds 0 until the static block below assigns it.
     */
    public static int auth_client_needs_enabling_title;
    public static int auth_client_needs_installation_title;
    public static int auth_client_needs_update_title;
    public static int auth_client_play_services_err_notification_msg;
    public static int auth_client_requested_by_msg;
    public static int auth_client_using_bad_version_title;
    public static int common_google_play_services_enable_button;
    public static int common_google_play_services_enable_text;
    public static int common_google_play_services_enable_title;
    public static int common_google_play_services_install_button;
    public static int common_google_play_services_install_text_phone;
    public static int common_google_play_services_install_text_tablet;
    public static int common_google_play_services_install_title;
    public static int common_google_play_services_invalid_account_text;
    public static int common_google_play_services_invalid_account_title;
    public static int common_google_play_services_network_error_text;
    public static int common_google_play_services_network_error_title;
    public static int common_google_play_services_unknown_issue;
    public static int common_google_play_services_unsupported_date_text;
    public static int common_google_play_services_unsupported_text;
    public static int common_google_play_services_unsupported_title;
    public static int common_google_play_services_update_button;
    public static int common_google_play_services_update_text;
    public static int common_google_play_services_update_title;
    public static int common_signin_button_text;
    public static int common_signin_button_text_long;
    public static int location_client_powered_by_google;
    
    /**
     * Assignment order differs from declaration order, which is harmless because no statement
     * reads another field. Together the statements give the values 2131034112 through 2131034138,
     * each exactly once, one per field.
     */
    static 
    {
        Strings.common_google_play_services_enable_title = 2131034116;
        Strings.common_google_play_services_enable_button = 2131034118;
        Strings.common_google_play_services_enable_text = 2131034117;
        Strings.common_google_play_services_install_button = 2131034115;
        // The lowest value in the block; the install fields fill 2131034112 to 2131034115 before
        // the enable group starts at 2131034116.
        Strings.common_google_play_services_install_title = 2131034112;
        Strings.common_google_play_services_install_text_phone = 2131034113;
        Strings.common_google_play_services_install_text_tablet = 2131034114;
        Strings.common_google_play_services_invalid_account_text = 2131034124;
        Strings.common_google_play_services_invalid_account_title = 2131034123;
        Strings.common_google_play_services_network_error_text = 2131034122;
        Strings.common_google_play_services_network_error_title = 2131034121;
        Strings.common_google_play_services_unknown_issue = 2131034125;
        Strings.common_google_play_services_unsupported_date_text = 2131034128;
        Strings.common_google_play_services_unsupported_text = 2131034127;
        Strings.common_google_play_services_unsupported_title = 2131034126;
        Strings.common_google_play_services_update_button = 2131034129;
        Strings.common_google_play_services_update_text = 2131034120;
        Strings.common_google_play_services_update_title = 2131034119;
        Strings.common_signin_button_text = 2131034130;
        Strings.common_signin_button_text_long = 2131034131;
        // This group spans 2131034132 to 2131034138; the one assigned last before the final line
        // holds the lowest of them, 2131034132.
        Strings.auth_client_needs_enabling_title = 2131034133;
        Strings.auth_client_needs_installation_title = 2131034134;
        Strings.auth_client_needs_update_title = 2131034135;
        Strings.auth_client_play_services_err_notification_msg = 2131034136;
        Strings.auth_client_requested_by_msg = 2131034137;
        Strings.auth_client_using_bad_version_title = 2131034132;
        Strings.location_client_powered_by_google = 2131034138;
    }
}
