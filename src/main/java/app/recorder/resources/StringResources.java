/*
 * Maps each name to a fixed int, so other classes can refer to an entry by a named constant
 * instead of a bare number. The names run in character-code order, where an uppercase letter sorts
 * before an underscore, and the values rise with them without repeating. Most fields are
 * compile-time constants that other classes copy in when they compile. Two fields are instead
 * assigned in the static block at the end, so they are read at run time and force this class to
 * initialise on first use.
 */
package app.recorder.resources;

/**
 * Holds only static ints and no instance state, so nothing here changes after class
 * initialisation. Since the class is final it cannot be subclassed, though nothing shown stops an
 * instance being made with the default constructor. A new entry must keep the ascending order and
 * get a value no other field uses, or two names would stand for the same entry.
 */
public final class StringResources {
    /**
     * The lowest value in the class; each later field is at least one higher than the field above
     * it.
     */
    public static final int abort_recording = 2131689511;
    public static final int abort_recording_dialog = 2131689512;
    public static final int abort_recording_setting = 2131689513;
    public static final int about_us = 2131689514;
    public static final int action_mode_title_selected = 2131689515;
    public static final int ad_mob_application_id = 2131689516;
    public static final int add_unit_id = 2131689517;
    public static final int ads_free_key = 2131689518;
    public static final int advanced_settings = 2131689519;
    public static final int advertisement_loading = 2131689520;
    public static final int agc = 2131689521;
    public static final int also_delete_on_cloud = 2131689522;
    /**
     * The sequence skips here: 2131689523 is followed by 2131689526, so 2131689524 and 2131689525
     * belong to no field in this class.
     */
    public static final int also_delete_on_cloud_title = 2131689523;
    public static final int ascending = 2131689526;
    public static final int ask_for_filename_key = 2131689527;
    public static final int ask_for_filename_message = 2131689528;
    public static final int ask_for_filename_title = 2131689529;
    /**
     * Sorted ahead of audio_format because 'S' (code 83) is lower than '_' (code 95), and its
     * value 2131689530 is one below the 2131689531 of audio_format.
     */
    public static final int audioSourceDefaultValue = 2131689530;
    public static final int audio_format = 2131689531;
    public static final int audio_format_backup_key = 2131689532;
    public static final int audio_format_summary = 2131689533;
    public static final int audio_player_activity_title = 2131689534;
    public static final int audio_source_backup_key = 2131689535;
    public static final int audio_source_key = 2131689536;
    public static final int audio_source_title = 2131689537;
    public static final int author = 2131689538;
    public static final int auto_delete_on_device_title = 2131689539;
    public static final int auto_play = 2131689540;
    public static final int auto_play_description = 2131689541;
    public static final int auto_play_key = 2131689542;
    public static final int auto_upload_explanation = 2131689543;
    /**
     * Another camel-case name that sorts before its underscore neighbours: 'P' is below '_', so it
     * precedes backup_on_cloud and takes the lower value, 2131689544 against 2131689545.
     */
    public static final int backupParametersKey = 2131689544;
    public static final int backup_on_cloud = 2131689545;
    public static final int beta_testing_summary = 2131689546;
    public static final int beta_testing_title = 2131689547;
    public static final int bitrate = 2131689548;
    public static final int bitrateDefaultValue = 2131689549;
    public static final int bitrate_backup_key = 2131689550;
    public static final int bitrate_key = 2131689551;
    /**
     * The value jumps from 2131689551 to 2131689553, leaving 2131689552 unassigned in this class.
     */
    public static final int buy = 2131689553;
    public static final int buy_pro = 2131689554;
    public static final int buy_pro_description = 2131689555;
    public static final int cannot_selected_root_folder = 2131689556;
    public static final int cant_read_folder = 2131689557;
    public static final int change = 2131689558;
    public static final int change_theme = 2131689559;
    public static final int channelDefaultValue = 2131689560;
    public static final int channel_config = 2131689561;
    public static final int channel_config_backup_key = 2131689562;
    public static final int channel_config_key = 2131689563;
    /**
     * 2131689563 is followed by 2131689566, so two values, 2131689564 and 2131689565, are skipped.
     */
    public static final int choose_cloud_provider_sheet_title = 2131689566;
    public static final int choose_recordings = 2131689567;
    public static final int clear_selection = 2131689568;
    public static final int close = 2131689569;
    /**
     * The widest gap in the class: after close at 2131689569 the next value is 2131689589, so the
     * nineteen values from 2131689570 to 2131689588 have no field here.
     */
    public static final int congratulations = 2131689589;
    public static final int connect = 2131689590;
    public static final int connect_to_cloud_drive_message = 2131689591;
    public static final int connect_to_cloud_dropbox_message = 2131689592;
    public static final int connected_to_cloud = 2131689593;
    public static final int contact_dev_key = 2131689594;
    public static final int continue_recording = 2131689595;
    public static final int continue_recording_body = 2131689596;
    public static final int could_not_continue_recording = 2131689597;
    public static final int could_not_create_recording_dir = 2131689598;
    public static final int could_not_overwrite = 2131689599;
    public static final int could_not_record = 2131689600;
    public static final int could_not_write = 2131689601;
    public static final int create = 2131689602;
    public static final int credits_summary = 2131689603;
    public static final int credits_title = 2131689604;
    public static final int dark_theme = 2131689605;
    public static final int date = 2131689606;
    public static final int date_as_title = 2131689607;
    public static final int date_as_title_summary = 2131689608;
    /**
     * A name that is a prefix of another sorts first, so date_format1 (2131689609) comes just
     * before date_format1_value (2131689610); the other three format pairs below follow the same
     * pattern.
     */
    public static final int date_format1 = 2131689609;
    public static final int date_format1_value = 2131689610;
    public static final int date_format2 = 2131689611;
    public static final int date_format2_value = 2131689612;
    public static final int date_format3 = 2131689613;
    public static final int date_format3_value = 2131689614;
    public static final int date_format4 = 2131689615;
    public static final int date_format4_value = 2131689616;
    public static final int date_format_key = 2131689617;
    public static final int date_format_title = 2131689618;
    public static final int defaul_folder = 2131689619;
    /**
     * 2131689620 is skipped between defaul_folder and delete.
     */
    public static final int delete = 2131689621;
    public static final int delete_all = 2131689622;
    public static final int delete_all_recordings_title = 2131689623;
    public static final int delete_local_file_after_upload = 2131689624;
    public static final int delete_recording_confirmation = 2131689625;
    public static final int delete_recordings = 2131689626;
    public static final int deletion_failed = 2131689627;
    public static final int deletion_succedded = 2131689628;
    public static final int descending = 2131689629;
    public static final int dir_selection = 2131689630;
    public static final int dirs_key = 2131689631;
    public static final int disconnect = 2131689632;
    public static final int disk_permission_required = 2131689633;
    public static final int dismiss = 2131689634;
    public static final int dont_ask_again = 2131689635;
    public static final int dont_show_again = 2131689636;
    public static final int drawer_close = 2131689637;
    public static final int drawer_open = 2131689638;
    public static final int dropbox = 2131689639;
    public static final int echo_removal = 2131689640;
    public static final int empty_upload_history = 2131689641;
    public static final int encodingDefaultValue = 2131689642;
    public static final int encoding_amr_check_message = 2131689643;
    public static final int encoding_key = 2131689644;
    /**
     * 2131689645 is not used between encoding_key and error.
     */
    public static final int error = 2131689646;
    public static final int export_recordings = 2131689647;
    public static final int ext_sd_card_warning = 2131689648;
    public static final int external_card_summary = 2131689649;
    public static final int external_player_key = 2131689650;
    public static final int external_sd_card = 2131689651;
    /**
     * Two values, 2131689652 and 2131689653, are skipped before this entry.
     */
    public static final int feedback = 2131689654;
    public static final int feedback_mail = 2131689655;
    public static final int file_name = 2131689656;
    public static final int file_overwrite = 2131689657;
    public static final int file_prefix = 2131689658;
    public static final int file_prefix_key = 2131689659;
    public static final int filename_too_long = 2131689660;
    /**
     * 2131689661 is left out between filename_too_long and folder_cant_write.
     */
    public static final int folder_cant_write = 2131689662;
    public static final int folder_could_not_be_created = 2131689663;
    public static final int folder_read_only = 2131689664;
    public static final int forward = 2131689665;
    public static final int forward_duration_key = 2131689666;
    public static final int forward_step_duration_default_value = 2131689667;
    public static final int ga_trackingId = 2131689668;
    public static final int gain = 2131689669;
    public static final int gain_dialog_message = 2131689670;
    public static final int gain_key = 2131689671;
    public static final int gain_short = 2131689672;
    /**
     * A blank final with no initialiser, so the compiler requires exactly one assignment in the
     * static block below. It is not a compile-time constant: other classes read it at run time
     * rather than copying its value in, and it cannot be used as a switch case label or an
     * annotation value. Its value, 2131689674, still falls between gain_short at 2131689672 and
     * general_settings at 2131689675.
     */
    public static final int general_recording_error;
    public static final int general_settings = 2131689675;
    /**
     * Three values, 2131689676 through 2131689678, are skipped after general_settings.
     */
    public static final int google_drive = 2131689679;
    public static final int grant_access = 2131689680;
    public static final int grant_action = 2131689681;
    /**
     * 2131689682 is skipped between grant_action and hint.
     */
    public static final int hint = 2131689683;
    public static final int hint_content = 2131689684;
    public static final int hint_content_rtl = 2131689685;
    public static final int history = 2131689686;
    public static final int hours = 2131689687;
    public static final int import_recordings = 2131689688;
    public static final int importing_recs = 2131689689;
    public static final int info = 2131689690;
    public static final int invalid_recording_settings = 2131689691;
    public static final int invalid_selection = 2131689692;
    public static final int invalid_selection_1 = 2131689693;
    public static final int invalid_selection_2 = 2131689694;
    public static final int join_translation_text = 2131689695;
    public static final int join_translation_title = 2131689696;
    public static final int keep_screen_dimmed_playing_key = 2131689697;
    public static final int keep_screen_on_palying = 2131689698;
    public static final int keep_screen_on_recording = 2131689699;
    public static final int keep_screen_on_recording_key = 2131689700;
    public static final int keep_selected_area = 2131689701;
    public static final int keep_unselected_area = 2131689702;
    public static final int later = 2131689703;
    public static final int light_theme = 2131689704;
    public static final int like_us = 2131689705;
    public static final int like_us_message = 2131689706;
    public static final int load_files_perm = 2131689707;
    public static final int loading = 2131689708;
    public static final int low_disk_space_body = 2131689709;
    public static final int low_disk_space_title = 2131689710;
    public static final int mail_body = 2131689711;
    public static final int mark_end = 2131689712;
    public static final int mark_start = 2131689713;
    public static final int maybe_later = 2131689714;
    /**
     * Lowercase "mic" followed by 'T' sorts ahead of "mic_", so this field comes before
     * mic_tuning_backup_key and holds the lower value.
     */
    public static final int micTunningDefaultValue = 2131689715;
    public static final int mic_tuning_backup_key = 2131689716;
    public static final int mic_tuning_key = 2131689717;
    public static final int mic_tunning_title = 2131689718;
    public static final int minus_5_sec = 2131689719;
    public static final int mono = 2131689720;
    public static final int more = 2131689721;
    public static final int move = 2131689722;
    public static final int move_files_messages = 2131689723;
    public static final int move_successful = 2131689724;
    public static final int moving_files = 2131689725;
    public static final int moving_files_error = 2131689726;
    public static final int mp3_added = 2131689727;
    public static final int mp3_added_description = 2131689728;
    public static final int mp3_selected_message = 2131689729;
    public static final int mp3_turn_on = 2131689730;
    public static final int mp3_turn_on_later = 2131689731;
    /**
     * 2131689732 is not used between mp3_turn_on_later and name.
     */
    public static final int name = 2131689733;
    public static final int navigate_to_recordings = 2131689734;
    public static final int never = 2131689735;
    public static final int next = 2131689736;
    /**
     * Placed by plain character order: "nne" sorts after "nex" because 'n' is above 'e', and
     * before "no" because 'n' is below 'o'.
     */
    public static final int nnew = 2131689737;
    public static final int no = 2131689738;
    public static final int no_data = 2131689739;
    public static final int no_recordings = 2131689740;
    public static final int no_recordings_description = 2131689741;
    public static final int no_recordings_message = 2131689742;
    public static final int noise_removal = 2131689743;
    public static final int not_supported_on_your_device = 2131689744;
    public static final int numbering_scheme_defalut_value = 2131689745;
    public static final int ok = 2131689746;
    public static final int on_click = 2131689747;
    public static final int open_action = 2131689748;
    public static final int open_settings = 2131689749;
    public static final int operation_cancelled = 2131689750;
    public static final int overwrite = 2131689751;
    /**
     * Five values, 2131689752 to 2131689756, are skipped after overwrite.
     */
    public static final int pause = 2131689757;
    public static final int play = 2131689758;
    public static final int play_selected = 2131689759;
    public static final int playback_loop_disabled = 2131689760;
    public static final int playback_loop_enabled = 2131689761;
    public static final int playback_settings = 2131689762;
    public static final int player_started_ticker = 2131689763;
    public static final int plus_5_sec = 2131689764;
    public static final int preview = 2131689765;
    public static final int previous = 2131689766;
    /**
     * 2131689767 is skipped between previous and purchased.
     */
    public static final int purchased = 2131689768;
    public static final int quality_backup_key = 2131689769;
    public static final int quality_pref_title = 2131689770;
    public static final int rate = 2131689771;
    public static final int rate_app_key = 2131689772;
    public static final int rate_this_app = 2131689773;
    public static final int rating_dialog_text = 2131689774;
    public static final int rating_dialog_title = 2131689775;
    public static final int read_external_storage_permission_explanation = 2131689776;
    public static final int read_external_storage_permission_rationale = 2131689777;
    public static final int record = 2131689778;
    public static final int record_audio_perm_explain = 2131689779;
    public static final int recorder_paused = 2131689780;
    public static final int recorder_paused_ticker = 2131689781;
    public static final int recorder_resumed = 2131689782;
    public static final int recorder_resumed_ticker = 2131689783;
    public static final int recorder_started = 2131689784;
    public static final int recorder_started_ticker = 2131689785;
    public static final int recorder_stopped = 2131689786;
    public static final int recorder_stopped_ticker = 2131689787;
    public static final int recording_aborted_toast = 2131689788;
    public static final int recording_error_empty_data = 2131689789;
    /**
     * Like general_recording_error, this field has no initialiser and gets its value in the static
     * block, so it is not inlined into other classes and cannot serve as a constant expression.
     * Its value, 2131689790, fills the single step between its neighbours 2131689789 and
     * 2131689791.
     */
    public static final int recording_error_need_restart;
    public static final int recording_error_start_failed = 2131689791;
    public static final int recording_name = 2131689792;
    public static final int recording_name_key = 2131689793;
    public static final int recording_options = 2131689794;
    public static final int recording_quality = 2131689795;
    public static final int recording_volume = 2131689796;
    public static final int remaining_size = 2131689797;
    public static final int remaining_size_new = 2131689798;
    public static final int remove_ads = 2131689799;
    public static final int rename = 2131689800;
    public static final int rename_failed = 2131689801;
    public static final int rename_same_name = 2131689802;
    public static final int rename_succeeded = 2131689803;
    public static final int report = 2131689804;
    public static final int resume = 2131689805;
    public static final int rewind = 2131689806;
    public static final int rewind_duration_key = 2131689807;
    public static final int rewind_step_duration_default_value = 2131689808;
    public static final int ringtone_failed = 2131689809;
    public static final int ringtone_permission_explanation = 2131689810;
    public static final int ringtone_succedd = 2131689811;
    /**
     * After ringtone_succedd at 2131689811 the sequence resumes at 2131689819, so seven values,
     * 2131689812 through 2131689818, are skipped.
     */
    public static final int sampleRateDefaultValue = 2131689819;
    public static final int sample_rate = 2131689820;
    public static final int sample_rate_backup_key = 2131689821;
    public static final int sample_rate_key = 2131689822;
    public static final int sdcard_not_present = 2131689823;
    /**
     * 2131689824 is skipped between sdcard_not_present and select.
     */
    public static final int select = 2131689825;
    public static final int select_all = 2131689826;
    public static final int send = 2131689827;
    public static final int send_dev_logs_key = 2131689828;
    public static final int send_email = 2131689829;
    public static final int set_as_ringtone = 2131689830;
    public static final int settings = 2131689831;
    public static final int settings_activity_title = 2131689832;
    public static final int share = 2131689833;
    public static final int share_audiorec = 2131689834;
    public static final int share_via = 2131689835;
    public static final int shop = 2131689836;
    public static final int show_confirmation_dialog_abort_key = 2131689837;
    public static final int show_move_recordings_dialog = 2131689838;
    public static final int show_move_recordings_setting_text = 2131689839;
    public static final int show_recording_description = 2131689840;
    public static final int show_recording_description_summary = 2131689841;
    /**
     * Six adjacent entries share this prefix. They stay in one block because each longer name
     * sorts after the shorter one it starts with.
     */
    public static final int size_per_minute = 2131689842;
    public static final int size_per_minute_bitrate = 2131689843;
    public static final int size_per_minute_bitrate_best_quality = 2131689844;
    public static final int size_per_minute_bitrate_cd_quality = 2131689845;
    public static final int size_per_minute_bitrate_for_speeches = 2131689846;
    public static final int size_per_minute_bitrate_space_saver = 2131689847;
    public static final int sort_by = 2131689848;
    public static final int sort_by_filename = 2131689849;
    public static final int sort_by_filename_inverse = 2131689850;
    public static final int sort_by_modified = 2131689851;
    public static final int sort_by_modified_inverse = 2131689852;
    public static final int sort_by_size = 2131689853;
    public static final int sort_by_size_inverse = 2131689854;
    public static final int sort_recordings = 2131689855;
    /**
     * 2131689856 is skipped between sort_recordings and step_in_seconds.
     */
    public static final int step_in_seconds = 2131689857;
    public static final int stereo = 2131689858;
    public static final int stereo_check_message = 2131689859;
    public static final int stop = 2131689860;
    public static final int sure = 2131689861;
    public static final int sync = 2131689862;
    public static final int sync_disabled = 2131689863;
    public static final int tap_to_enable = 2131689864;
    public static final int tap_to_open_settings = 2131689865;
    public static final int thank_you = 2131689866;
    public static final int translation_help_key = 2131689867;
    public static final int trim = 2131689868;
    public static final int trim_native_ad_size = 2131689869;
    public static final int trim_succesful = 2131689870;
    public static final int trimmed_file_name = 2131689871;
    public static final int trimmed_file_name_empty = 2131689872;
    public static final int trimming_file = 2131689873;
    public static final int trimming_file_error = 2131689874;
    public static final int upload_failed = 2131689875;
    public static final int upload_ok = 2131689876;
    public static final int upload_over_wifi_only = 2131689877;
    public static final int upload_over_wifi_only_warning = 2131689878;
    public static final int upload_recs_to = 2131689879;
    public static final int upload_to_cloud_message = 2131689880;
    /**
     * The same prefix rule holds here: use_24_hours_format at 2131689881 precedes
     * use_24_hours_format_key at 2131689882.
     */
    public static final int use_24_hours_format = 2131689881;
    public static final int use_24_hours_format_key = 2131689882;
    public static final int use_custom_naming_key = 2131689883;
    public static final int use_date_as_name_key = 2131689884;
    public static final int use_external_player = 2131689885;
    public static final int use_internal_screen_key = 2131689886;
    public static final int user_denied_audio_perm = 2131689887;
    public static final int valid_selection = 2131689888;
    public static final int version = 2131689889;
    public static final int version_plain = 2131689890;
    public static final int warning = 2131689891;
    public static final int what_is_new = 2131689892;
    public static final int write_storage_perm_explain = 2131689893;
    public static final int wrong_filename = 2131689894;
    /**
     * The highest value in the class. At 2131689895 it stays below the int maximum of 2147483647,
     * so an int literal can hold it without overflow. Any field added after it must stay below
     * that limit or the literal will not compile.
     */
    public static final int yes = 2131689895;

    static {
        // Runs once, when the class is initialised. That happens the first time code reads either
        // of these two fields, because reading a compile-time constant field does not trigger
        // initialisation. Removing this assignment would leave the blank final unassigned, which
        // the compiler rejects.
        general_recording_error = 2131689674;
        // The second and last deferred assignment. Giving this field an initialiser at its
        // declaration as well would make this a second assignment to a final field, which also
        // fails to compile.
        recording_error_need_restart = 2131689790;
    }
}
