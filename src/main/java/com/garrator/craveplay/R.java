package com.garrator.craveplay;

public final class R {
    private R() {
    }

    public static final class color {
        public static int spotify_launcher_green;

        private color() {
        }

        static {
            spotify_launcher_green = 2130968592;
        }
    }

    public static final class drawable {
        public static int ic_add_circle;
        public static int ic_audio_output;
        public static int ic_background_connection;
        public static int ic_bluetooth;
        public static int ic_chevron_down;
        public static int ic_collapse;
        public static int ic_download;
        public static int ic_download_audio;
        public static int ic_drag;
        public static int ic_expand;
        public static int ic_fullscreen_exit;
        public static int ic_heart;
        public static int ic_hide;
        public static int ic_more;
        public static int ic_music_note;
        public static int ic_next;
        public static int ic_pause;
        public static int ic_pip;
        public static int ic_play;
        public static int ic_previous;
        public static int ic_queue;
        public static int ic_queue_add;
        public static int ic_repeat;
        public static int ic_repeat_one;
        public static int ic_saved;
        public static int ic_share;
        public static int ic_shuffle;
        public static int ic_switch_video;
        public static int icon;
        public static int premium_logo;
        public static int sp_arrow_left;
        public static int sp_chevron_right;
        public static int sp_create;
        public static int sp_headphones;
        public static int sp_home;
        public static int sp_library;
        public static int sp_search;
        public static int sp_settings;
        public static int sp_volume;
        public static int spot_icon;
        public static int spotify_launcher_badge;
        public static int spotify_launcher_foreground;
        public static int spotify_launcher_logo;
        public static int spotify_mark;

        private drawable() {
        }

        static {
            icon = 2131099763;
            sp_search = 2131099860;
            sp_arrow_left = 2131099854;
            sp_chevron_right = 2131099855;
            sp_headphones = 2131099857;
            sp_home = 2131099858;
            sp_library = 2131099859;
            sp_create = 2131099856;
            sp_settings = 2131099861;
            sp_volume = 2131099862;
            spot_icon = 2131099863;
            premium_logo = 2131099853;
            spotify_mark = 2131099867;
            ic_background_connection = 2131099731;
            ic_audio_output = 2131099730;
            ic_bluetooth = 2131099732;
            ic_chevron_down = 2131099739;
            ic_collapse = 2131099740;
            ic_download_audio = 2131099742;
            ic_drag = 2131099743;
            ic_expand = 2131099744;
            ic_heart = 2131099746;
            ic_download = 2131099741;
            ic_music_note = 2131099749;
            ic_next = 2131099750;
            ic_pause = 2131099751;
            ic_play = 2131099753;
            ic_previous = 2131099754;
            ic_queue = 2131099755;
            ic_repeat = 2131099757;
            ic_repeat_one = 2131099758;
            ic_shuffle = 2131099761;
            ic_more = 2131099748;
            ic_switch_video = 2131099762;
            ic_pip = 2131099752;
            ic_fullscreen_exit = 2131099745;
            ic_saved = 2131099759;
            ic_share = 2131099760;
            ic_queue_add = 2131099756;
            ic_add_circle = 2131099729;
            ic_hide = 2131099747;
            spotify_launcher_foreground = 2131099865;
            spotify_launcher_logo = 2131099866;
            spotify_launcher_badge = 2131099864;
        }
    }

    public static final class id {
        public static int video_back;
        public static int video_download;
        public static int video_pip;

        private id() {
        }

        static {
            video_download = 2131230872;
            video_pip = 2131230873;
            video_back = 2131230870;
        }
    }

    public static final class layout {
        public static int exo_player_control_view;
        public static int music_video_player;
        public static int native_video;

        private layout() {
        }

        static {
            native_video = 2131361814;
            exo_player_control_view = 2131361797;
            music_video_player = 2131361813;
        }
    }

    public static final class mipmap {
        public static int ic_launcher;

        private mipmap() {
        }

        static {
            ic_launcher = 2131427328;
        }
    }

    public static final class raw {
        public static int premium_logo_web;

        private raw() {
        }

        static {
            premium_logo_web = 2131558400;
        }
    }

    public static final class string {
        public static int l10n_about;
        public static int l10n_add_playlist;
        public static int l10n_add_selected;
        public static int l10n_add_songs;
        public static int l10n_added_library;
        public static int l10n_added_playlist;
        public static int l10n_album;
        public static int l10n_album_artwork;
        public static int l10n_albums;
        public static int l10n_all;
        public static int l10n_allow_notifications;
        public static int l10n_announcement_content;
        public static int l10n_appears_on;
        public static int l10n_artist;
        public static int l10n_artists;
        public static int l10n_audio;
        public static int l10n_audio_offline;
        public static int l10n_audio_output;
        public static int l10n_audio_playlists;
        public static int l10n_back;
        public static int l10n_bluetooth_devices;
        public static int l10n_bluetooth_error;
        public static int l10n_browse_all;
        public static int l10n_build_playlist;
        public static int l10n_cancel;
        public static int l10n_catalog_prefix;
        public static int l10n_clear_all;
        public static int l10n_close;
        public static int l10n_close_announcement;
        public static int l10n_close_lyrics;
        public static int l10n_close_now_playing;
        public static int l10n_close_title;
        public static int l10n_collection_audio;
        public static int l10n_collection_audio_one;
        public static int l10n_collection_counts;
        public static int l10n_collection_counts_one;
        public static int l10n_collection_partial;
        public static int l10n_collections_here;
        public static int l10n_connection_description;
        public static int l10n_connection_error;
        public static int l10n_connection_paused;
        public static int l10n_connection_recovery;
        public static int l10n_connection_reopen;
        public static int l10n_continue;
        public static int l10n_create;
        public static int l10n_current_connection;
        public static int l10n_current_device;
        public static int l10n_current_device_title;
        public static int l10n_delete;
        public static int l10n_delete_library;
        public static int l10n_delete_playlist;
        public static int l10n_delete_playlist_confirm;
        public static int l10n_delete_track_confirm;
        public static int l10n_discography;
        public static int l10n_done;
        public static int l10n_download;
        public static int l10n_download_all;
        public static int l10n_download_audio;
        public static int l10n_download_cancelled;
        public static int l10n_download_collection;
        public static int l10n_download_error;
        public static int l10n_download_limit;
        public static int l10n_download_open;
        public static int l10n_download_queued;
        public static int l10n_download_selected;
        public static int l10n_downloaded;
        public static int l10n_downloading;
        public static int l10n_downloading_percent;
        public static int l10n_downloading_size;
        public static int l10n_downloads;
        public static int l10n_downloads_here;
        public static int l10n_downloads_logo;
        public static int l10n_expand_lyrics;
        public static int l10n_favorites_anywhere;
        public static int l10n_featured_charts;
        public static int l10n_featuring;
        public static int l10n_filter_songs;
        public static int l10n_find_add_songs;
        public static int l10n_find_playlist;
        public static int l10n_find_songs;
        public static int l10n_finding_audio;
        public static int l10n_forward;
        public static int l10n_fullscreen;
        public static int l10n_go_back;
        public static int l10n_home;
        public static int l10n_item_error;
        public static int l10n_items_queued;
        public static int l10n_language_tag;
        public static int l10n_library;
        public static int l10n_library_songs;
        public static int l10n_link_error;
        public static int l10n_loading_audio;
        public static int l10n_loading_direct;
        public static int l10n_lyrics;
        public static int l10n_made_for_you;
        public static int l10n_manage_downloads;
        public static int l10n_monthly_listeners;
        public static int l10n_move_down;
        public static int l10n_move_up;
        public static int l10n_music_here;
        public static int l10n_name_playlist;
        public static int l10n_needs_attention;
        public static int l10n_new_download;
        public static int l10n_new_playlist;
        public static int l10n_next_song;
        public static int l10n_no_browser;
        public static int l10n_no_downloads;
        public static int l10n_no_playlist_videos;
        public static int l10n_no_results;
        public static int l10n_not_downloaded;
        public static int l10n_not_now;
        public static int l10n_notification_help;
        public static int l10n_notification_ready;
        public static int l10n_now_playing;
        public static int l10n_offline;
        public static int l10n_offline_downloads;
        public static int l10n_offline_library;
        public static int l10n_offline_music_ready;
        public static int l10n_open_now_playing;
        public static int l10n_open_settings;
        public static int l10n_open_spotify;
        public static int l10n_open_title;
        public static int l10n_open_video;
        public static int l10n_page_error;
        public static int l10n_page_retry;
        public static int l10n_paste_link;
        public static int l10n_paste_youtube;
        public static int l10n_pause;
        public static int l10n_pip;
        public static int l10n_pip_error;
        public static int l10n_pip_help;
        public static int l10n_play;
        public static int l10n_play_pause;
        public static int l10n_play_title;
        public static int l10n_playback_position;
        public static int l10n_player_starting;
        public static int l10n_playing_album;
        public static int l10n_playing_artist;
        public static int l10n_playing_audio;
        public static int l10n_playing_library;
        public static int l10n_playing_playlist;
        public static int l10n_playlist;
        public static int l10n_playlist_count;
        public static int l10n_playlist_count_one;
        public static int l10n_playlist_empty;
        public static int l10n_playlist_error;
        public static int l10n_playlist_name;
        public static int l10n_playlist_name_error;
        public static int l10n_playlists;
        public static int l10n_playlists_here;
        public static int l10n_popular;
        public static int l10n_popular_albums;
        public static int l10n_popular_artists;
        public static int l10n_popular_radio;
        public static int l10n_preparing_download;
        public static int l10n_preparing_offline;
        public static int l10n_previous_song;
        public static int l10n_queued;
        public static int l10n_reading_playlist;
        public static int l10n_ready_offline;
        public static int l10n_ready_trip;
        public static int l10n_recent_listening;
        public static int l10n_recent_searches;
        public static int l10n_recommended;
        public static int l10n_refresh;
        public static int l10n_related_artists;
        public static int l10n_remove;
        public static int l10n_remove_playlist;
        public static int l10n_rename;
        public static int l10n_rename_playlist;
        public static int l10n_repeat_off;
        public static int l10n_repeat_on;
        public static int l10n_repeat_one;
        public static int l10n_retry;
        public static int l10n_rewind;
        public static int l10n_save;
        public static int l10n_save_audio;
        public static int l10n_save_for_trip;
        public static int l10n_save_items;
        public static int l10n_save_music_offline;
        public static int l10n_save_offline;
        public static int l10n_saved_missing;
        public static int l10n_saved_music_ready;
        public static int l10n_saved_phone;
        public static int l10n_saved_size;
        public static int l10n_search;
        public static int l10n_search_hint;
        public static int l10n_see_all;
        public static int l10n_select_device;
        public static int l10n_select_more_music;
        public static int l10n_select_title;
        public static int l10n_settings;
        public static int l10n_settings_error;
        public static int l10n_show_all;
        public static int l10n_shuffle_off;
        public static int l10n_shuffle_on;
        public static int l10n_singles;
        public static int l10n_smart_downloads;
        public static int l10n_something_wrong;
        public static int l10n_song;
        public static int l10n_song_count;
        public static int l10n_song_error;
        public static int l10n_song_options;
        public static int l10n_song_options_title;
        public static int l10n_songs;
        public static int l10n_songs_count;
        public static int l10n_speaker_headphones;
        public static int l10n_storage_free;
        public static int l10n_storage_limit;
        public static int l10n_synced_lyrics;
        public static int l10n_take_music;
        public static int l10n_this_phone;
        public static int l10n_top_result;
        public static int l10n_trending_songs;
        public static int l10n_try_again;
        public static int l10n_try_connect;
        public static int l10n_update_browser_component;
        public static int l10n_video;
        public static int l10n_video_720;
        public static int l10n_video_offline;
        public static int l10n_waiting_wifi;
        public static int l10n_youtube_video;
        public static int up_app_name;
        public static int up_l10n_1_d_of_2_d;
        public static int up_l10n_allow_this_app_to_install_updates_on_the_next_settings_screen_then_return_h;
        public static int up_l10n_app_update;
        public static int up_l10n_check_again;
        public static int up_l10n_check_your_internet_connection_and_try_again;
        public static int up_l10n_checking_for_updates;
        public static int up_l10n_close;
        public static int up_l10n_downloaded_1_s_kb;
        public static int up_l10n_downloading_update;
        public static int up_l10n_installation_permission_is_still_disabled_allow_installation_to_update_the_;
        public static int up_l10n_please_update_to_continue_using_the_app;
        public static int up_l10n_please_wait_a_moment;
        public static int up_l10n_remind_me_later;
        public static int up_l10n_the_device_installer_could_not_be_opened_check_that_installing_apps_is_enab;
        public static int up_l10n_the_update_could_not_be_downloaded_or_verified_please_try_again;
        public static int up_l10n_the_update_is_ready_to_install;
        public static int up_l10n_unable_to_check_for_updates;
        public static int up_l10n_unable_to_refresh_the_update_check_showing_the_last_available_update;
        public static int up_l10n_update_available;
        public static int up_l10n_update_details;
        public static int up_l10n_update_now;
        public static int up_l10n_version_1_s_of_2_s_is_available;
        public static int up_l10n_you_have_the_latest_available_version_of_1_s;
        public static int up_l10n_you_re_up_to_date;
        public static int up_update_allow_installation;
        public static int up_update_check_installation;
        public static int up_update_download_failed;
        public static int up_update_download_incomplete;
        public static int up_update_error_code;
        public static int up_update_install;
        public static int up_update_install_not_completed;
        public static int up_update_install_storage;
        public static int up_update_legacy_install_permission;
        public static int up_update_permission_instructions;
        public static int up_update_ready_message;
        public static int up_update_reconnecting;
        public static int up_update_retry_download;
        public static int up_update_retry_install_message;
        public static int up_update_secure_connection_failed;
        public static int up_update_storage_write_failed;
        public static int up_update_transfer_interrupted;
        public static int up_update_transfer_retrying;
        public static int up_update_verification_failed;
        public static int up_update_verify_parser;
        public static int up_update_verify_retry;
        public static int up_update_verify_signer;
        public static int up_update_verify_target;
        public static int up_update_verifying;
        public static int up_update_waiting_for_android;

        private string() {
        }

        static {
            up_l10n_allow_this_app_to_install_updates_on_the_next_settings_screen_then_return_h = 2131624245;
            up_l10n_app_update = 2131624246;
            up_l10n_check_again = 2131624247;
            up_l10n_check_your_internet_connection_and_try_again = 2131624248;
            up_l10n_checking_for_updates = 2131624249;
            up_l10n_close = 2131624250;
            up_l10n_downloaded_1_s_kb = 2131624251;
            up_l10n_downloading_update = 2131624252;
            up_l10n_installation_permission_is_still_disabled_allow_installation_to_update_the_ = 2131624253;
            up_l10n_1_d_of_2_d = 2131624244;
            up_l10n_please_update_to_continue_using_the_app = 2131624254;
            up_l10n_please_wait_a_moment = 2131624255;
            up_l10n_remind_me_later = 2131624256;
            up_l10n_the_device_installer_could_not_be_opened_check_that_installing_apps_is_enab = 2131624257;
            up_l10n_the_update_could_not_be_downloaded_or_verified_please_try_again = 2131624258;
            up_l10n_the_update_is_ready_to_install = 2131624259;
            up_l10n_unable_to_check_for_updates = 2131624260;
            up_l10n_unable_to_refresh_the_update_check_showing_the_last_available_update = 2131624261;
            up_l10n_update_available = 2131624262;
            up_l10n_update_details = 2131624263;
            up_l10n_update_now = 2131624264;
            up_l10n_version_1_s_of_2_s_is_available = 2131624265;
            up_l10n_you_have_the_latest_available_version_of_1_s = 2131624266;
            up_l10n_you_re_up_to_date = 2131624267;
            up_update_allow_installation = 2131624268;
            up_update_check_installation = 2131624269;
            up_update_error_code = 2131624272;
            up_update_install_storage = 2131624275;
            up_update_install = 2131624273;
            up_update_legacy_install_permission = 2131624276;
            up_update_permission_instructions = 2131624277;
            up_update_ready_message = 2131624278;
            up_app_name = 2131624243;
            up_update_download_failed = 2131624270;
            up_update_download_incomplete = 2131624271;
            up_update_reconnecting = 2131624279;
            up_update_retry_download = 2131624280;
            up_update_install_not_completed = 2131624274;
            up_update_retry_install_message = 2131624281;
            up_update_secure_connection_failed = 2131624282;
            up_update_storage_write_failed = 2131624283;
            up_update_transfer_retrying = 2131624285;
            up_update_transfer_interrupted = 2131624284;
            up_update_verification_failed = 2131624286;
            up_update_verify_parser = 2131624287;
            up_update_verify_retry = 2131624288;
            up_update_verify_signer = 2131624289;
            up_update_verify_target = 2131624290;
            up_update_verifying = 2131624291;
            up_update_waiting_for_android = 2131624292;
            l10n_about = 2131624014;
            l10n_close_announcement = 2131624042;
            l10n_announcement_content = 2131624025;
            l10n_open_title = 2131624135;
            l10n_album = 2131624020;
            l10n_album_artwork = 2131624021;
            l10n_all = 2131624023;
            l10n_appears_on = 2131624026;
            l10n_artist = 2131624027;
            l10n_back = 2131624033;
            l10n_bluetooth_devices = 2131624034;
            l10n_cancel = 2131624038;
            l10n_close = 2131624041;
            l10n_close_lyrics = 2131624043;
            l10n_close_title = 2131624045;
            l10n_connection_error = 2131624053;
            l10n_continue = 2131624057;
            l10n_current_connection = 2131624059;
            l10n_delete = 2131624062;
            l10n_discography = 2131624067;
            l10n_done = 2131624068;
            l10n_download_audio = 2131624071;
            l10n_download_limit = 2131624075;
            l10n_download_open = 2131624076;
            l10n_download_queued = 2131624077;
            l10n_download_error = 2131624074;
            l10n_download_cancelled = 2131624072;
            l10n_downloaded = 2131624079;
            l10n_downloading = 2131624080;
            l10n_expand_lyrics = 2131624086;
            l10n_finding_audio = 2131624094;
            l10n_featuring = 2131624089;
            l10n_forward = 2131624095;
            l10n_fullscreen = 2131624096;
            l10n_go_back = 2131624097;
            l10n_item_error = 2131624099;
            l10n_items_queued = 2131624100;
            l10n_lyrics = 2131624107;
            l10n_loading_audio = 2131624105;
            l10n_monthly_listeners = 2131624110;
            l10n_next_song = 2131624118;
            l10n_no_browser = 2131624119;
            l10n_no_results = 2131624122;
            l10n_not_downloaded = 2131624123;
            l10n_not_now = 2131624124;
            l10n_notification_ready = 2131624126;
            l10n_pause = 2131624141;
            l10n_play = 2131624145;
            l10n_play_pause = 2131624146;
            l10n_playing_album = 2131624150;
            l10n_playing_artist = 2131624151;
            l10n_playing_audio = 2131624152;
            l10n_playlist = 2131624155;
            l10n_playlist_count_one = 2131624157;
            l10n_playlist_count = 2131624156;
            l10n_ready_offline = 2131624173;
            l10n_recommended = 2131624177;
            l10n_remove_playlist = 2131624181;
            l10n_rename = 2131624182;
            l10n_retry = 2131624187;
            l10n_rewind = 2131624188;
            l10n_saved_missing = 2131624195;
            l10n_saved_size = 2131624198;
            l10n_saved_phone = 2131624197;
            l10n_search = 2131624199;
            l10n_search_hint = 2131624200;
            l10n_settings = 2131624205;
            l10n_settings_error = 2131624206;
            l10n_show_all = 2131624207;
            l10n_shuffle_on = 2131624209;
            l10n_shuffle_off = 2131624208;
            l10n_song = 2131624213;
            l10n_song_options_title = 2131624217;
            l10n_try_again = 2131624228;
            l10n_video = 2131624231;
            l10n_youtube_video = 2131624235;
            l10n_albums = 2131624022;
            l10n_artists = 2131624028;
            l10n_add_playlist = 2131624015;
            l10n_add_songs = 2131624017;
            l10n_add_selected = 2131624016;
            l10n_allow_notifications = 2131624024;
            l10n_audio_playlists = 2131624032;
            l10n_audio_output = 2131624031;
            l10n_bluetooth_error = 2131624035;
            l10n_clear_all = 2131624040;
            l10n_connection_reopen = 2131624056;
            l10n_collections_here = 2131624051;
            l10n_current_device = 2131624060;
            l10n_create = 2131624058;
            l10n_delete_library = 2131624063;
            l10n_delete_track_confirm = 2131624066;
            l10n_download_all = 2131624070;
            l10n_download_collection = 2131624073;
            l10n_download = 2131624069;
            l10n_download_selected = 2131624078;
            l10n_featured_charts = 2131624088;
            l10n_favorites_anywhere = 2131624087;
            l10n_find_add_songs = 2131624091;
            l10n_find_songs = 2131624093;
            l10n_find_playlist = 2131624092;
            l10n_made_for_you = 2131624108;
            l10n_library = 2131624102;
            l10n_manage_downloads = 2131624109;
            l10n_move_down = 2131624111;
            l10n_new_playlist = 2131624117;
            l10n_move_up = 2131624112;
            l10n_needs_attention = 2131624115;
            l10n_name_playlist = 2131624114;
            l10n_offline_downloads = 2131624129;
            l10n_no_downloads = 2131624120;
            l10n_offline_library = 2131624130;
            l10n_pip = 2131624142;
            l10n_playlists_here = 2131624163;
            l10n_playlists = 2131624162;
            l10n_playback_position = 2131624148;
            l10n_player_starting = 2131624149;
            l10n_playlist_error = 2131624159;
            l10n_playlist_empty = 2131624158;
            l10n_popular = 2131624164;
            l10n_queued = 2131624171;
            l10n_recent_searches = 2131624176;
            l10n_recent_listening = 2131624175;
            l10n_remove = 2131624180;
            l10n_rename_playlist = 2131624183;
            l10n_repeat_on = 2131624185;
            l10n_repeat_off = 2131624184;
            l10n_repeat_one = 2131624186;
            l10n_save = 2131624189;
            l10n_save_items = 2131624192;
            l10n_save_audio = 2131624190;
            l10n_select_title = 2131624204;
            l10n_songs_count = 2131624219;
            l10n_songs = 2131624218;
            l10n_song_count = 2131624214;
            l10n_song_options = 2131624216;
            l10n_take_music = 2131624224;
            l10n_trending_songs = 2131624227;
            l10n_try_connect = 2131624229;
            l10n_video_720 = 2131624232;
            l10n_video_offline = 2131624233;
            l10n_audio = 2131624029;
            l10n_audio_offline = 2131624030;
            l10n_browse_all = 2131624036;
            l10n_collection_counts = 2131624048;
            l10n_collection_counts_one = 2131624049;
            l10n_collection_audio = 2131624046;
            l10n_collection_audio_one = 2131624047;
            l10n_collection_partial = 2131624050;
            l10n_close_now_playing = 2131624044;
            l10n_connection_description = 2131624052;
            l10n_connection_paused = 2131624054;
            l10n_connection_recovery = 2131624055;
            l10n_current_device_title = 2131624061;
            l10n_delete_playlist = 2131624064;
            l10n_delete_playlist_confirm = 2131624065;
            l10n_downloading_size = 2131624082;
            l10n_downloading_percent = 2131624081;
            l10n_singles = 2131624210;
            l10n_popular_albums = 2131624165;
            l10n_see_all = 2131624201;
            l10n_popular_artists = 2131624166;
            l10n_downloads = 2131624083;
            l10n_downloads_here = 2131624084;
            l10n_select_more_music = 2131624203;
            l10n_preparing_download = 2131624168;
            l10n_waiting_wifi = 2131624234;
            l10n_added_playlist = 2131624019;
            l10n_added_library = 2131624018;
            l10n_playing_playlist = 2131624154;
            l10n_build_playlist = 2131624037;
            l10n_catalog_prefix = 2131624039;
            l10n_downloads_logo = 2131624085;
            l10n_filter_songs = 2131624090;
            l10n_home = 2131624098;
            l10n_language_tag = 2131624101;
            l10n_library_songs = 2131624103;
            l10n_link_error = 2131624104;
            l10n_loading_direct = 2131624106;
            l10n_music_here = 2131624113;
            l10n_new_download = 2131624116;
            l10n_no_playlist_videos = 2131624121;
            l10n_notification_help = 2131624125;
            l10n_now_playing = 2131624127;
            l10n_offline = 2131624128;
            l10n_offline_music_ready = 2131624131;
            l10n_open_now_playing = 2131624132;
            l10n_open_settings = 2131624133;
            l10n_open_spotify = 2131624134;
            l10n_open_video = 2131624136;
            l10n_page_error = 2131624137;
            l10n_page_retry = 2131624138;
            l10n_paste_link = 2131624139;
            l10n_paste_youtube = 2131624140;
            l10n_pip_error = 2131624143;
            l10n_pip_help = 2131624144;
            l10n_play_title = 2131624147;
            l10n_playing_library = 2131624153;
            l10n_playlist_name = 2131624160;
            l10n_playlist_name_error = 2131624161;
            l10n_popular_radio = 2131624167;
            l10n_preparing_offline = 2131624169;
            l10n_previous_song = 2131624170;
            l10n_reading_playlist = 2131624172;
            l10n_ready_trip = 2131624174;
            l10n_refresh = 2131624178;
            l10n_related_artists = 2131624179;
            l10n_save_for_trip = 2131624191;
            l10n_save_music_offline = 2131624193;
            l10n_save_offline = 2131624194;
            l10n_saved_music_ready = 2131624196;
            l10n_select_device = 2131624202;
            l10n_smart_downloads = 2131624211;
            l10n_something_wrong = 2131624212;
            l10n_song_error = 2131624215;
            l10n_speaker_headphones = 2131624220;
            l10n_storage_free = 2131624221;
            l10n_storage_limit = 2131624222;
            l10n_synced_lyrics = 2131624223;
            l10n_this_phone = 2131624225;
            l10n_top_result = 2131624226;
            l10n_update_browser_component = 2131624230;
        }
    }

    public static final class xml {
        public static int locales_config;
        public static int lyric_share_paths;

        private xml() {
        }

        static {
            locales_config = 2131820544;
            lyric_share_paths = 2131820545;
        }
    }
}
