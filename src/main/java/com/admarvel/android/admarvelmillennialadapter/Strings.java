/*
 * Maps string names to integer resource ids 0x7f060000 to 0x7f06001c, twenty-nine fields with no
 * gaps. Declaration order is not id order: the list is mostly alphabetical, so look fields up by
 * name, not by position. The fields are static but not final.
 */
package com.admarvel.android.admarvelmillennialadapter;

/** Resource ids of the strings. */
public final class Strings {
    /**
     * app_name has the highest id, 0x1c, even though it is listed first.
     */
    public static int app_name=0x7f06001c;
    public static int auth_client_needs_enabling_title=0x7f060015;
    public static int auth_client_needs_installation_title=0x7f060016;
    public static int auth_client_needs_update_title=0x7f060017;
    public static int auth_client_play_services_err_notification_msg=0x7f060018;
    public static int auth_client_requested_by_msg=0x7f060019;
    /**
     * This field has 0x14, which is lower than the auth_client entries above it, 0x15 to 0x19.
     */
    public static int auth_client_using_bad_version_title=0x7f060014;
    public static int common_google_play_services_enable_button=0x7f060006;
    public static int common_google_play_services_enable_text=0x7f060005;
    public static int common_google_play_services_enable_title=0x7f060004;
    public static int common_google_play_services_install_button=0x7f060003;
    public static int common_google_play_services_install_text_phone=0x7f060001;
    public static int common_google_play_services_install_text_tablet=0x7f060002;
    /**
     * The lowest id, 0x7f060000, belongs to this field near the middle of the list.
     */
    public static int common_google_play_services_install_title=0x7f060000;
    public static int common_google_play_services_invalid_account_text=0x7f06000c;
    public static int common_google_play_services_invalid_account_title=0x7f06000b;
    public static int common_google_play_services_network_error_text=0x7f06000a;
    public static int common_google_play_services_network_error_title=0x7f060009;
    public static int common_google_play_services_unknown_issue=0x7f06000d;
    public static int common_google_play_services_unsupported_date_text=0x7f060010;
    public static int common_google_play_services_unsupported_text=0x7f06000f;
    public static int common_google_play_services_unsupported_title=0x7f06000e;
    public static int common_google_play_services_update_button=0x7f060011;
    public static int common_google_play_services_update_text=0x7f060008;
    public static int common_google_play_services_update_title=0x7f060007;
    public static int common_signin_button_text=0x7f060012;
    public static int common_signin_button_text_long=0x7f060013;
    /**
     * location_client and then hello take 0x1a and 0x1b, which leaves 0x1c for app_name.
     */
    public static int location_client_powered_by_google=0x7f06001a;
    public static int hello=0x7f06001b;
}
