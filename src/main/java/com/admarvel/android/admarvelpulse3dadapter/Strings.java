/*
 * Maps string names to integer resource ids 0x7f050000 to 0x7f05001a, twenty-seven fields with no
 * gaps. The list runs in groups rather than id order: the common_google_play_services ids jump
 * around, while the signin, auth_client and location_client entries at the end count up from 0x12
 * to 0x1a. Unlike the millennial Strings, which uses the prefix 0x7f06, this class has no app_name
 * or hello.
 */
package com.admarvel.android.admarvelpulse3dadapter;

/** Resource ids of the strings. */
public final class Strings {
    public static int common_google_play_services_enable_button=0x7f050006;
    public static int common_google_play_services_enable_text=0x7f050005;
    public static int common_google_play_services_enable_title=0x7f050004;
    public static int common_google_play_services_install_button=0x7f050003;
    public static int common_google_play_services_install_text_phone=0x7f050001;
    public static int common_google_play_services_install_text_tablet=0x7f050002;
    /**
     * This field holds the lowest id, 0x7f050000, even though it is listed seventh.
     */
    public static int common_google_play_services_install_title=0x7f050000;
    public static int common_google_play_services_invalid_account_text=0x7f05000c;
    public static int common_google_play_services_invalid_account_title=0x7f05000b;
    public static int common_google_play_services_network_error_text=0x7f05000a;
    public static int common_google_play_services_network_error_title=0x7f050009;
    public static int common_google_play_services_unknown_issue=0x7f05000d;
    public static int common_google_play_services_unsupported_date_text=0x7f050010;
    public static int common_google_play_services_unsupported_text=0x7f05000f;
    public static int common_google_play_services_unsupported_title=0x7f05000e;
    /**
     * At 0x11, update_button has the largest of the common_google_play_services ids and is placed
     * after ids 0x0d to 0x10.
     */
    public static int common_google_play_services_update_button=0x7f050011;
    public static int common_google_play_services_update_text=0x7f050008;
    public static int common_google_play_services_update_title=0x7f050007;
    public static int common_signin_button_text=0x7f050012;
    public static int common_signin_button_text_long=0x7f050013;
    /**
     * From this field onward the ids rise by one per line, up to 0x1a.
     */
    public static int auth_client_using_bad_version_title=0x7f050014;
    public static int auth_client_needs_enabling_title=0x7f050015;
    public static int auth_client_needs_installation_title=0x7f050016;
    public static int auth_client_needs_update_title=0x7f050017;
    public static int auth_client_play_services_err_notification_msg=0x7f050018;
    public static int auth_client_requested_by_msg=0x7f050019;
    public static int location_client_powered_by_google=0x7f05001a;
}
