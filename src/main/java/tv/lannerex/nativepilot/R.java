package tv.lannerex.nativepilot;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 2131034199;
        public static int rttv_nav_favorites = 2131034213;
        public static int rttv_nav_home = 2131034214;
        public static int rttv_nav_live = 2131034215;
        public static int rttv_nav_movies = 2131034216;
        public static int rttv_nav_series = 2131034217;
        public static int tv_banner = 2131034218;

        private drawable() {}
    }

    public static final class id {
        public static int rttv_player_view = 2131165308;

        private id() {}
    }

    public static final class layout {
        public static int player_surface = 2131296275;
        public static int player_texture = 2131296276;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;

        private mipmap() {}
    }

    public static final class string {
        public static int accessible_settings = 2131492864;
        public static int all = 2131492865;
        public static int allow = 2131492866;
        public static int app_name = 2131492868;
        public static int authenticating = 2131492869;
        public static int back = 2131492870;
        public static int cancel = 2131492878;
        public static int catalog_failed = 2131492879;
        public static int categories = 2131492880;
        public static int check_updates = 2131492881;
        public static int checking_auth = 2131492882;
        public static int checking_session = 2131492883;
        public static int close = 2131492884;
        public static int confirm = 2131492885;
        public static int connection_failed = 2131492886;
        public static int contact_computer = 2131492887;
        public static int contact_details = 2131492888;
        public static int contact_device = 2131492889;
        public static int contact_email = 2131492890;
        public static int contact_full_name = 2131492891;
        public static int contact_info = 2131492892;
        public static int contact_missing = 2131492893;
        public static int contact_mobile = 2131492894;
        public static int contact_model = 2131492895;
        public static int contact_open = 2131492896;
        public static int contact_phone = 2131492897;
        public static int contact_qr_unavailable = 2131492898;
        public static int contact_title = 2131492899;
        public static int contact_tv = 2131492900;
        public static int continue_watching = 2131492901;
        public static int details = 2131492902;
        public static int details_loaded = 2131492903;
        public static int details_loading = 2131492904;
        public static int details_unavailable = 2131492905;
        public static int device_info = 2131492906;
        public static int device_phone = 2131492907;
        public static int device_tablet = 2131492908;
        public static int device_tv = 2131492909;
        public static int diagnostics = 2131492910;
        public static int epg_12h = 2131492911;
        public static int epg_24h = 2131492912;
        public static int epg_button = 2131492913;
        public static int epg_category = 2131492914;
        public static int epg_channel = 2131492915;
        public static int epg_empty = 2131492916;
        public static int epg_error = 2131492917;
        public static int epg_loading = 2131492918;
        public static int epg_more = 2131492919;
        public static int epg_now = 2131492920;
        public static int epg_schedule = 2131492921;
        public static int epg_title = 2131492922;
        public static int epg_unavailable = 2131492923;
        public static int episode_button = 2131492924;
        public static int episode_fallback = 2131492925;
        public static int episode_not_started = 2131492926;
        public static int exit_app = 2131492927;
        public static int exit_app_message = 2131492928;
        public static int exit_app_title = 2131492929;
        public static int extra_features = 2131492982;
        public static int favorite = 2131492983;
        public static int favorite_added = 2131492984;
        public static int favorite_error = 2131492985;
        public static int favorite_failed = 2131492986;
        public static int favorite_off = 2131492987;
        public static int favorite_on = 2131492988;
        public static int favorite_removed = 2131492989;
        public static int favorite_saved = 2131492990;
        public static int favorites = 2131492991;
        public static int geo_pref_disabled = 2131492992;
        public static int geo_pref_off = 2131492993;
        public static int geo_pref_on = 2131492994;
        public static int geo_pref_prompt = 2131492995;
        public static int geo_pref_title = 2131492996;
        public static int hide_password = 2131492997;
        public static int history = 2131492998;
        public static int history_empty = 2131492999;
        public static int home = 2131493000;
        public static int language = 2131493001;
        public static int live = 2131493002;
        public static int live_watch_hint = 2131493003;
        public static int loading_catalog = 2131493004;
        public static int loading_mode = 2131493005;
        public static int location_denied = 2131493006;
        public static int location_disable = 2131493007;
        public static int location_message = 2131493008;
        public static int location_off = 2131493009;
        public static int location_received = 2131493010;
        public static int location_share = 2131493011;
        public static int location_title = 2131493012;
        public static int location_unavailable = 2131493013;
        public static int login_failed = 2131493014;
        public static int login_message = 2131493015;
        public static int login_missing = 2131493016;
        public static int logout = 2131493017;
        public static int logout_body = 2131493018;
        public static int logout_confirm = 2131493019;
        public static int mirror_info = 2131493020;
        public static int mirror_title = 2131493021;
        public static int mirror_unavailable = 2131493022;
        public static int movies = 2131493023;
        public static int movies_categories_failed = 2131493024;
        public static int movies_failed = 2131493025;
        public static int movies_limit = 2131493026;
        public static int movies_loading = 2131493027;
        public static int movies_loading_count = 2131493028;
        public static int no = 2131493029;
        public static int no_episodes = 2131493030;
        public static int no_movies = 2131493031;
        public static int no_video_track = 2131493032;
        public static int not_now = 2131493033;
        public static int ok = 2131493034;
        public static int open_details = 2131493035;
        public static int parental_bad_pin = 2131493036;
        public static int parental_create_pin = 2131493037;
        public static int parental_disable = 2131493038;
        public static int parental_enable = 2131493039;
        public static int parental_enabled = 2131493040;
        public static int parental_enter_pin = 2131493041;
        public static int parental_explanation = 2131493042;
        public static int parental_setting = 2131493043;
        public static int parental_wrong_pin = 2131493044;
        public static int password = 2131493045;
        public static int pip_enable_first = 2131493046;
        public static int pip_enter = 2131493047;
        public static int pip_setting = 2131493048;
        public static int play_update_managed = 2131493049;
        public static int play_updates = 2131493050;
        public static int player_buffering = 2131493051;
        public static int player_diagnostics = 2131493052;
        public static int player_done = 2131493053;
        public static int player_error = 2131493054;
        public static int player_init_failed = 2131493055;
        public static int player_invalid = 2131493056;
        public static int player_options = 2131493057;
        public static int player_options_surface = 2131493058;
        public static int player_preparing = 2131493059;
        public static int playing_label = 2131493060;
        public static int position_label = 2131493061;
        public static int preview_failed = 2131493062;
        public static int preview_playing = 2131493063;
        public static int progress_percent = 2131493064;
        public static int progress_watched = 2131493065;
        public static int refresh = 2131493066;
        public static int retry = 2131493067;
        public static int rttv_v163_autoplay_setting = 2131493068;
        public static int rttv_v163_autoplay_title = 2131493069;
        public static int rttv_v163_cancel = 2131493070;
        public static int rttv_v163_next_episode = 2131493071;
        public static int rttv_v163_off = 2131493072;
        public static int rttv_v163_ok = 2131493073;
        public static int rttv_v163_on = 2131493074;
        public static int rttv_v163_subscription_expired_body = 2131493075;
        public static int rttv_v163_subscription_expired_title = 2131493076;
        public static int rttv_v163_subscription_expiry_footer = 2131493077;
        public static int rttv_v163_subscription_warning_body = 2131493078;
        public static int rttv_v163_subscription_warning_title = 2131493079;
        public static int search = 2131493080;
        public static int search_hint = 2131493081;
        public static int search_mode = 2131493082;
        public static int season_number = 2131493083;
        public static int seasons = 2131493084;
        public static int series = 2131493085;
        public static int settings = 2131493086;
        public static int show_password = 2131493087;
        public static int sign_in = 2131493088;
        public static int sign_in_title = 2131493089;
        public static int state_label = 2131493090;
        public static int surface_mode = 2131493092;
        public static int telemetry_diag_body = 2131493093;
        public static int telemetry_diag_title = 2131493094;
        public static int titles_count = 2131493095;
        public static int update_current = 2131493096;
        public static int update_download = 2131493097;
        public static int update_install_confirm = 2131493098;
        public static int update_installer_message = 2131493099;
        public static int update_intro = 2131493100;
        public static int update_invalid = 2131493101;
        public static int update_new = 2131493102;
        public static int update_not_ready = 2131493103;
        public static int update_permission = 2131493104;
        public static int update_query = 2131493105;
        public static int update_unpublished = 2131493106;
        public static int update_verified = 2131493107;
        public static int username = 2131493108;
        public static int video_label = 2131493109;
        public static int watch = 2131493110;
        public static int yes = 2131493111;

        private string() {}
    }

    public static final class xml {
        public static int rttv_update_paths = 2131689472;

        private xml() {}
    }
}
