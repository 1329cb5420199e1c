package link.gaudiya.sandhya;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_reminder = 2130968582;

    public static int ic_sandhya = 2130968583;

    private drawable() {}
  }

  public static final class string {
    public static int about_calculation = 2131230720;

    public static int allow_exact_reminders = 2131230721;

    public static int allow_inexact_reminders = 2131230722;

    public static int allow_notifications = 2131230723;

    public static int android_notification_settings = 2131230724;

    public static int app_name = 2131230728;

    public static int approximate_location = 2131230729;

    public static int auspicious = 2131230730;

    public static int back = 2131230731;

    public static int back_today = 2131230732;

    public static int brahma = 2131230733;

    public static int calculating = 2131230734;

    public static int calculation_failed = 2131230735;

    public static int calculation_note = 2131230736;

    public static int calendar = 2131230737;

    public static int cancel = 2131230745;

    public static int cannot_open_link = 2131230746;

    public static int channel_festival = 2131230747;

    public static int channel_practice = 2131230748;

    public static int channel_renewal = 2131230749;

    public static int choose_city = 2131230750;

    public static int choose_date = 2131230751;

    public static int choose_location = 2131230752;

    public static int confirm = 2131230755;

    public static int confirm_location = 2131230756;

    public static int confirm_location_zone = 2131230757;

    public static int event_details = 2131230761;

    public static int festival_channel_blocked = 2131230762;

    public static int festival_reminders = 2131230763;

    public static int festival_reminders_note = 2131230764;

    public static int first_launch = 2131230765;

    public static int follow_sun = 2131230766;

    public static int gayatri = 2131230767;

    public static int geocoder_missing = 2131230768;

    public static int gps_mode = 2131230769;

    public static int initialize_failed = 2131230772;

    public static int invalid_date = 2131230773;

    public static int invalid_place = 2131230774;

    public static int language = 2131230775;

    public static int latitude = 2131230776;

    public static int local_times = 2131230777;

    public static int locating = 2131230778;

    public static int location = 2131230779;

    public static int location_accuracy = 2131230780;

    public static int location_changed = 2131230781;

    public static int location_denied = 2131230782;

    public static int location_disabled = 2131230783;

    public static int location_geocoder_note = 2131230784;

    public static int location_inaccurate = 2131230785;

    public static int location_timeout = 2131230786;

    public static int location_unavailable = 2131230787;

    public static int location_usage_note = 2131230788;

    public static int longitude = 2131230789;

    public static int manual_entry = 2131230856;

    public static int next_day = 2131230858;

    public static int no_cities = 2131230859;

    public static int no_description = 2131230860;

    public static int no_solar_event = 2131230861;

    public static int no_sunrise = 2131230862;

    public static int notifications = 2131230864;

    public static int notify_at_time = 2131230865;

    public static int notify_before = 2131230866;

    public static int notify_brahma = 2131230867;

    public static int notify_festivals = 2131230868;

    public static int notify_parana_start = 2131230869;

    public static int notify_previous_day = 2131230870;

    public static int offline_cities = 2131230871;

    public static int open_settings = 2131230872;

    public static int parana = 2131230873;

    public static int parana_after = 2131230874;

    public static int place_name = 2131230875;

    public static int place_save_failed = 2131230876;

    public static int polar_note = 2131230877;

    public static int practice_channel_blocked = 2131230878;

    public static int practice_explainer = 2131230879;

    public static int practice_reminder_at = 2131230880;

    public static int practice_reminder_before = 2131230881;

    public static int preferences_write_failed = 2131230882;

    public static int previous_day = 2131230883;

    public static int privacy_note = 2131230884;

    public static int privacy_policy = 2131230885;

    public static int refresh_reminders = 2131230888;

    public static int reminder_delayed = 2131230889;

    public static int reminder_delivery = 2131230890;

    public static int reminder_delivery_note = 2131230891;

    public static int reminder_horizon_note = 2131230892;

    public static int reminder_system_limits = 2131230893;

    public static int reminders_blocked = 2131230894;

    public static int reminders_empty = 2131230895;

    public static int reminders_exact = 2131230896;

    public static int reminders_exact_required = 2131230897;

    public static int reminders_expired = 2131230898;

    public static int reminders_failed = 2131230899;

    public static int reminders_inexact = 2131230900;

    public static int reminders_need_location = 2131230901;

    public static int reminders_not_scheduled = 2131230902;

    public static int reminders_off = 2131230903;

    public static int reminders_permission_denied = 2131230904;

    public static int reminders_refreshing = 2131230905;

    public static int reminders_until = 2131230906;

    public static int renew_reminders_body = 2131230907;

    public static int renew_reminders_title = 2131230908;

    public static int retry = 2131230909;

    public static int reverse_unavailable = 2131230910;

    public static int sandhya_reminders = 2131230911;

    public static int sarasvati = 2131230912;

    public static int savitri = 2131230913;

    public static int search_cities = 2131230914;

    public static int search_empty = 2131230915;

    public static int search_failed = 2131230916;

    public static int search_network_note = 2131230917;

    public static int search_online = 2131230918;

    public static int search_query_short = 2131230919;

    public static int searching = 2131230920;

    public static int settings = 2131230922;

    public static int sources = 2131230924;

    public static int support_email = 2131230929;

    public static int support_privacy = 2131230930;

    public static int tagline = 2131230933;

    public static int test_notification = 2131230935;

    public static int test_notification_blocked = 2131230936;

    public static int test_notification_body = 2131230937;

    public static int test_notification_sent = 2131230938;

    public static int test_notification_title = 2131230939;

    public static int time_zone = 2131230940;

    public static int today = 2131230941;

    public static int update_automatic = 2131230944;

    public static int update_automatic_note = 2131230945;

    public static int update_available = 2131230946;

    public static int update_check = 2131230947;

    public static int update_check_failed = 2131230948;

    public static int update_checking = 2131230949;

    public static int update_confirm_install = 2131230950;

    public static int update_current = 2131230951;

    public static int update_download = 2131230952;

    public static int update_download_failed = 2131230953;

    public static int update_enable_notifications = 2131230954;

    public static int update_install = 2131230955;

    public static int update_install_failed = 2131230956;

    public static int update_install_permission = 2131230957;

    public static int update_install_permission_body = 2131230958;

    public static int update_notification_body = 2131230959;

    public static int update_open_settings = 2131230960;

    public static int update_progress = 2131230961;

    public static int update_size = 2131230962;

    public static int update_verification_failed = 2131230963;

    public static int update_verified = 2131230964;

    public static int update_verifying = 2131230965;

    public static int update_view = 2131230966;

    public static int update_waiting = 2131230967;

    public static int updates = 2131230968;

    public static int updates_channel = 2131230969;

    public static int use_coordinates = 2131230970;

    public static int use_current_location = 2131230971;

    public static int version = 2131230972;

    public static int zone_confirmation_note = 2131230973;

    public static int zone_note = 2131230974;

    private string() {}
  }

  public static final class style {
    public static int Theme_Sandhya = 2131296265;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131427328;

    public static int locales_config = 2131427329;

    public static int update_paths = 2131427330;

    private xml() {}
  }
}
