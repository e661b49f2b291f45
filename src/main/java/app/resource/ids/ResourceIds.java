/*
 * Defines a fixed table of named int identifiers so other code can refer to a value by name
 * instead of by raw number. Every member is a public static final int set from a literal, which
 * makes each one a compile-time constant: javac copies the number into each class that reads it,
 * so those classes must be recompiled whenever a value here changes. The values start at
 * 0x7f090000 and rise by exactly one per constant with no gaps, in the same order as the names.
 * The names are sorted by character code, so names that start with an uppercase letter come first.
 * There are no methods, no mutable state and no required call order; reading a constant has no
 * side effects.
 */
package app.resource.ids;

/**
 * Declared final, so it cannot be subclassed. With no constructor written, Java supplies a public
 * no-argument one, but an instance would hold nothing because every member is static. Callers read
 * values as ResourceIds.name or through a static import, and can use them wherever Java demands a
 * constant expression, such as case labels and annotation elements.
 */
public final class ResourceIds {

	/**
	 * Lowest value in the table. In decimal, 0x7f090000 is 2130706432 plus 589824, which is
	 * 2131296256. Each later constant is one more than the one above it, so any constant's value
	 * minus this one gives its zero-based position. For example, SHIFT at 0x7f090009 sits nine
	 * places after this one and is the tenth entry.
	 */
	public static final int ALT=0x7f090000;
	public static final int BaseLinearLayout=0x7f090001;
	/**
	 * All values are distinct, so any set of these constants can share one switch as case labels.
	 * If a new constant reused an existing value, any switch naming both would fail to compile
	 * with a duplicate case label.
	 */
	public static final int CTRL=0x7f090002;
	public static final int FUNCTION=0x7f090003;
	public static final int LinearLayout1=0x7f090004;
	/**
	 * Sorting compares character codes, not dictionary order. META comes before
	 * MediaControlsLayout because uppercase E (0x45) is lower than lowercase e (0x65), and the two
	 * names first differ at that letter.
	 */
	public static final int META=0x7f090005;
	public static final int MediaControlsLayout=0x7f090006;
	public static final int RecordingDescriptionLayout=0x7f090007;
	public static final int RelativeLayout1=0x7f090008;
	public static final int SHIFT=0x7f090009;
	public static final int SYM=0x7f09000a;
	public static final int TextView01=0x7f09000b;
	public static final int TextView011=0x7f09000c;
	/**
	 * Last name that starts with an uppercase letter, at 0x7f09000d. Every name that starts with a
	 * lowercase letter follows it because lowercase letter codes are all higher than uppercase
	 * ones.
	 */
	public static final int TotalRemainingDurationtextView1=0x7f09000d;
	/**
	 * First name starting with a lowercase letter, at 0x7f09000e. Its value is exactly one above
	 * the previous constant even though the naming style changes here, so the numbers follow the
	 * sorted position of the name and nothing else.
	 */
	public static final int abort_button=0x7f09000e;
	public static final int acb_toolbar=0x7f09000f;
	/**
	 * action0 comes before action_bar because the digit 0 (0x30) is lower than the underscore
	 * (0x5f). By the same rule, action_text at 0x7f090021 comes before actions at 0x7f090022,
	 * since the underscore is lower than lowercase s.
	 */
	public static final int action0=0x7f090010;
	public static final int action_bar=0x7f090011;
	/**
	 * The names sharing the action_bar_ prefix sit next to each other, from 0x7f090012 to
	 * 0x7f090017. action_bar itself comes just before them at 0x7f090011 because a name that is a
	 * prefix of another sorts ahead of it.
	 */
	public static final int action_bar_activity_content=0x7f090012;
	public static final int action_bar_container=0x7f090013;
	public static final int action_bar_root=0x7f090014;
	public static final int action_bar_spinner=0x7f090015;
	public static final int action_bar_subtitle=0x7f090016;
	public static final int action_bar_title=0x7f090017;
	public static final int action_container=0x7f090018;
	public static final int action_context_bar=0x7f090019;
	public static final int action_divider=0x7f09001a;
	public static final int action_image=0x7f09001b;
	public static final int action_menu_divider=0x7f09001c;
	public static final int action_menu_presenter=0x7f09001d;
	public static final int action_mode_bar=0x7f09001e;
	public static final int action_mode_bar_stub=0x7f09001f;
	public static final int action_mode_close_button=0x7f090020;
	public static final int action_text=0x7f090021;
	public static final int actions=0x7f090022;
	public static final int activity_chooser_view_content=0x7f090023;
	/**
	 * add at 0x7f090024 comes before add_button at 0x7f090025 because a shorter name that matches
	 * the start of a longer one sorts first. That same rule places adjust_height before
	 * adjust_width only by their first differing letter, h against w.
	 */
	public static final int add=0x7f090024;
	public static final int add_button=0x7f090025;
	public static final int adjust_height=0x7f090026;
	public static final int adjust_width=0x7f090027;
	public static final int adsContainer=0x7f090028;
	public static final int advancedTextView=0x7f090029;
	public static final int agc_layout=0x7f09002a;
	public static final int agc_not_supported_text=0x7f09002b;
	public static final int agc_switch=0x7f09002c;
	public static final int agc_text=0x7f09002d;
	public static final int alertTitle=0x7f09002e;
	public static final int all=0x7f09002f;
	public static final int always=0x7f090030;
	public static final int app_version_text=0x7f090031;
	public static final int appbar=0x7f090032;
	public static final int area=0x7f090033;
	public static final int async=0x7f090034;
	public static final int audioFormat_image=0x7f090035;
	public static final int audioFormat_layout=0x7f090036;
	public static final int audioFormat_spinner=0x7f090037;
	public static final int audioFormat_text=0x7f090038;
	public static final int author_text=0x7f090039;
	public static final int auto=0x7f09003a;
	public static final int barrier=0x7f09003b;
	public static final int bars=0x7f09003c;
	public static final int barsFluid=0x7f09003d;
	public static final int beginning=0x7f09003e;
	public static final int bitrate_layout=0x7f09003f;
	public static final int bitrate_pref_radioButton=0x7f090040;
	public static final int bitrate_space_image=0x7f090041;
	public static final int bitrate_spinner=0x7f090042;
	public static final int bitrate_text=0x7f090043;
	public static final int blocking=0x7f090044;
	public static final int bottom=0x7f090045;
	public static final int bottomContainer=0x7f090046;
	public static final int bottomLayout=0x7f090047;
	public static final int bottom_sheet_title=0x7f090048;
	public static final int browser_actions_header_text=0x7f090049;
	public static final int browser_actions_menu_item_icon=0x7f09004a;
	public static final int browser_actions_menu_item_text=0x7f09004b;
	public static final int browser_actions_menu_items=0x7f09004c;
	public static final int browser_actions_menu_view=0x7f09004d;
	public static final int buttonPanel=0x7f09004e;
	public static final int buttonsGuideline=0x7f09004f;
	public static final int buttons_layout=0x7f090050;
	public static final int buy_button=0x7f090051;
	public static final int cancel_action=0x7f090052;
	public static final int card_view=0x7f090053;
	public static final int center=0x7f090054;
	public static final int center_horizontal=0x7f090055;
	public static final int center_vertical=0x7f090056;
	public static final int chains=0x7f090057;
	public static final int checkbox=0x7f090058;
	public static final int chronometer=0x7f090059;
	public static final int clear_selection_item=0x7f09005a;
	public static final int clip_horizontal=0x7f09005b;
	public static final int clip_vertical=0x7f09005c;
	public static final int closeButton=0x7f09005d;
	/**
	 * Because the values are gapless and follow name order, adding a name between two existing
	 * ones keeps that layout only if every later value moves up by one. Since users hold copied
	 * numbers, each class that reads any moved constant would then need recompiling to see the new
	 * value. collapseActionView, for example, is at offset 0x5e, which is 94 places after ALT.
	 */
	public static final int collapseActionView=0x7f09005e;
	public static final int container=0x7f09005f;
	public static final int content=0x7f090060;
	public static final int contentPanel=0x7f090061;
	public static final int coordinator=0x7f090062;
	public static final int credits_row=0x7f090063;
	public static final int current_db_textView=0x7f090064;
	public static final int current_folder_listview=0x7f090065;
	public static final int current_folder_path_textview=0x7f090066;
	public static final int custom=0x7f090067;
	public static final int customPanel=0x7f090068;
	public static final int dark=0x7f090069;
	/**
	 * darkTheme_radioButton follows dark because dark is a prefix of it. dateTextView follows
	 * darkTheme_radioButton because r comes before t at the third character.
	 */
	public static final int darkTheme_radioButton=0x7f09006a;
	public static final int dateTextView=0x7f09006b;
	public static final int date_radioButton=0x7f09006c;
	public static final int decor_content_parent=0x7f09006d;
	public static final int defaultAudiorecFolder=0x7f09006e;
	public static final int default_activity_button=0x7f09006f;
	public static final int deleteLocalFileAfterUploadCheckBox=0x7f090070;
	public static final int deleteLocalFileAfterUploadTitleView=0x7f090071;
	public static final int deleteOnCloudTooCheckBox=0x7f090072;
	public static final int deleteOnCloudTooTitleView=0x7f090073;
	public static final int description=0x7f090074;
	public static final int description_textView=0x7f090075;
	public static final int design_bottom_sheet=0x7f090076;
	public static final int design_menu_item_action_area=0x7f090077;
	public static final int design_menu_item_action_area_stub=0x7f090078;
	public static final int design_menu_item_text=0x7f090079;
	public static final int design_navigation_view=0x7f09007a;
	public static final int dimensions=0x7f09007b;
	public static final int direct=0x7f09007c;
	public static final int disableHome=0x7f09007d;
	public static final int disconnect_from_drive=0x7f09007e;
	public static final int dontShowAgainButton=0x7f09007f;
	public static final int dottedBars=0x7f090080;
	public static final int drawerSubTitle_textView=0x7f090081;
	public static final int drawerTitle_textView=0x7f090082;
	public static final int drawer_layout=0x7f090083;
	public static final int driveFolderPath_textView=0x7f090084;
	public static final int driveHistoryButton=0x7f090085;
	public static final int driveTextView=0x7f090086;
	public static final int dropBoxHistoryButton=0x7f090087;
	public static final int dropBoxTextView=0x7f090088;
	public static final int durationTextView=0x7f090089;
	public static final int echo_icon=0x7f09008a;
	public static final int echo_not_supported_text=0x7f09008b;
	public static final int echo_switch=0x7f09008c;
	public static final int editText1=0x7f09008d;
	public static final int edit_query=0x7f09008e;
	public static final int end=0x7f09008f;
	public static final int end_padder=0x7f090090;
	public static final int end_textView=0x7f090091;
	public static final int enterAlways=0x7f090092;
	public static final int enterAlwaysCollapsed=0x7f090093;
	public static final int error_textView=0x7f090094;
	public static final int exitUntilCollapsed=0x7f090095;
	public static final int expand_activities_button=0x7f090096;
	public static final int expanded_menu=0x7f090097;
	public static final int export_recordings=0x7f090098;
	public static final int extensionTextView=0x7f090099;
	public static final int externalCardBackground=0x7f09009a;
	public static final int externalSDcardButton=0x7f09009b;
	public static final int fakeView2=0x7f09009c;
	public static final int fast_forward_button_touch_area=0x7f09009d;
	/**
	 * The fd names are ordered by character code rather than by word. The five names
	 * fdButtonCancel through fdEditTextFile come first, then the three fdLinearLayout names, and
	 * fdrowimage and fdrowtext come last at 0x7f0900a6 and 0x7f0900a7 because lowercase r is
	 * higher than every uppercase letter.
	 */
	public static final int fdButtonCancel=0x7f09009e;
	public static final int fdButtonCreate=0x7f09009f;
	public static final int fdButtonNew=0x7f0900a0;
	public static final int fdButtonSelect=0x7f0900a1;
	public static final int fdEditTextFile=0x7f0900a2;
	public static final int fdLinearLayoutCreate=0x7f0900a3;
	public static final int fdLinearLayoutList=0x7f0900a4;
	public static final int fdLinearLayoutSelect=0x7f0900a5;
	public static final int fdrowimage=0x7f0900a6;
	public static final int fdrowtext=0x7f0900a7;
	public static final int fileNameTextView=0x7f0900a8;
	public static final int fileSelectionRecycler=0x7f0900a9;
	public static final int files_permissions_card=0x7f0900aa;
	public static final int fill=0x7f0900ab;
	public static final int fill_horizontal=0x7f0900ac;
	public static final int fill_vertical=0x7f0900ad;
	public static final int filled=0x7f0900ae;
	public static final int first_section=0x7f0900af;
	public static final int fixed=0x7f0900b0;
	public static final int folder_image_view=0x7f0900b1;
	public static final int folder_name_textview=0x7f0900b2;
	public static final int folder_size_textview=0x7f0900b3;
	public static final int forever=0x7f0900b4;
	public static final int forwardButton=0x7f0900b5;
	/**
	 * fragment1 and fragment2 come before fragment_container because digits sort below the
	 * underscore. Their values 0x7f0900b6, 0x7f0900b7 and 0x7f0900b8 stay consecutive.
	 */
	public static final int fragment1=0x7f0900b6;
	public static final int fragment2=0x7f0900b7;
	public static final int fragment_container=0x7f0900b8;
	public static final int gain_icon=0x7f0900b9;
	public static final int gain_layout=0x7f0900ba;
	public static final int ghost_view=0x7f0900bb;
	public static final int glide_custom_view_target_tag=0x7f0900bc;
	public static final int gone=0x7f0900bd;
	public static final int grantPermissionsActionButton=0x7f0900be;
	public static final int grant_access_button=0x7f0900bf;
	public static final int group_divider=0x7f0900c0;
	public static final int groups=0x7f0900c1;
	/**
	 * guideline is at offset 0xc2, which is 194 places after ALT. This matches its position as the
	 * 195th constant, as the gapless numbering requires.
	 */
	public static final int guideline=0x7f0900c2;
	public static final int header_layout=0x7f0900c3;
	public static final int header_view=0x7f0900c4;
	public static final int hintCard=0x7f0900c5;
	public static final int hintContentTextView=0x7f0900c6;
	public static final int hintTitleTextView=0x7f0900c7;
	public static final int historyName_TextView=0x7f0900c8;
	public static final int historyStatus_TextView=0x7f0900c9;
	public static final int home=0x7f0900ca;
	public static final int homeAsUp=0x7f0900cb;
	public static final int icon=0x7f0900cc;
	public static final int iconMusicNote=0x7f0900cd;
	public static final int icon_group=0x7f0900ce;
	public static final int icon_only=0x7f0900cf;
	public static final int ifRoom=0x7f0900d0;
	public static final int image=0x7f0900d1;
	public static final int imageView=0x7f0900d2;
	public static final int imageView1=0x7f0900d3;
	public static final int importRecordingsActionButton=0x7f0900d4;
	public static final int import_recordings=0x7f0900d5;
	public static final int info=0x7f0900d6;
	public static final int invisible=0x7f0900d7;
	public static final int italic=0x7f0900d8;
	/**
	 * In the item_ names, a version ending in _acb always comes right after its shorter partner.
	 * For example, item_delete at 0x7f0900da is followed by item_delete_acb at 0x7f0900db, because
	 * the shorter name is a prefix of the longer one.
	 */
	public static final int item_continue_recording=0x7f0900d9;
	public static final int item_delete=0x7f0900da;
	public static final int item_delete_acb=0x7f0900db;
	public static final int item_edit=0x7f0900dc;
	public static final int item_rename=0x7f0900dd;
	public static final int item_rename_acb=0x7f0900de;
	public static final int item_select_all_acb=0x7f0900df;
	public static final int item_set_as_ringtone=0x7f0900e0;
	public static final int item_set_as_ringtone_acb=0x7f0900e1;
	public static final int item_share=0x7f0900e2;
	public static final int item_share_acb=0x7f0900e3;
	public static final int item_touch_helper_previous_elevation=0x7f0900e4;
	public static final int item_trim=0x7f0900e5;
	public static final int item_trim_acb=0x7f0900e6;
	public static final int join_beta_testing_row=0x7f0900e7;
	public static final int keepSelectedArea_radioButton=0x7f0900e8;
	public static final int keepUnselectedArea_radioButton=0x7f0900e9;
	public static final int labeled=0x7f0900ea;
	public static final int largeLabel=0x7f0900eb;
	public static final int left=0x7f0900ec;
	public static final int leftBarrier=0x7f0900ed;
	public static final int light=0x7f0900ee;
	public static final int lightTheme_radioButton=0x7f0900ef;
	/**
	 * line, line1 and line3 take consecutive values 0x7f0900f0 to 0x7f0900f2 even though there is
	 * no line2. A missing suffix in a name series therefore leaves no gap in the numbers.
	 */
	public static final int line=0x7f0900f0;
	public static final int line1=0x7f0900f1;
	public static final int line3=0x7f0900f2;
	/**
	 * The name is spelled linearLaytout3 here, and any code referring to it must use exactly that
	 * spelling. It sorts after line3 because at the fifth character the digit 3 is lower than
	 * lowercase a.
	 */
	public static final int linearLaytout3=0x7f0900f3;
	public static final int list=0x7f0900f4;
	public static final int listMode=0x7f0900f5;
	public static final int listView=0x7f0900f6;
	public static final int list_item=0x7f0900f7;
	public static final int loading_ad_tv=0x7f0900f8;
	public static final int main_content=0x7f0900f9;
	public static final int markEnd_button=0x7f0900fa;
	public static final int markStart_button=0x7f0900fb;
	public static final int masked=0x7f0900fc;
	public static final int max_db_textView=0x7f0900fd;
	public static final int media_actions=0x7f0900fe;
	public static final int message=0x7f0900ff;
	public static final int message_textView=0x7f090100;
	public static final int message_textView2=0x7f090101;
	public static final int mic_button=0x7f090102;
	public static final int middle=0x7f090103;
	public static final int middle_layout=0x7f090104;
	public static final int min_db_textView=0x7f090105;
	public static final int mini=0x7f090106;
	public static final int mtrl_child_content_container=0x7f090107;
	public static final int mtrl_internal_children_alpha_tag=0x7f090108;
	public static final int multiply=0x7f090109;
	public static final int name_radioButton=0x7f09010a;
	/**
	 * The nav_ names occupy 0x7f09010b through 0x7f090110 as one run. nav_view at 0x7f090111
	 * closes the run because v sorts after s.
	 */
	public static final int nav_about=0x7f09010b;
	public static final int nav_rate_us=0x7f09010c;
	public static final int nav_recs_folder=0x7f09010d;
	public static final int nav_settings=0x7f09010e;
	public static final int nav_share_audiorec=0x7f09010f;
	public static final int nav_shop=0x7f090110;
	public static final int nav_view=0x7f090111;
	public static final int navigateToRecordingsButton=0x7f090112;
	public static final int navigation_header_container=0x7f090113;
	public static final int negative_button=0x7f090114;
	public static final int never=0x7f090115;
	public static final int newRecordingCard=0x7f090116;
	public static final int nextButtonDescription=0x7f090117;
	public static final int next_button=0x7f090118;
	public static final int next_button_touch_area=0x7f090119;
	public static final int noDataButtonsBarrier=0x7f09011a;
	public static final int noDataDescriptionTextView=0x7f09011b;
	public static final int noDataTitleTextView=0x7f09011c;
	public static final int noRecordingsIcon=0x7f09011d;
	public static final int noise_icon=0x7f09011e;
	public static final int noise_not_supported_text=0x7f09011f;
	public static final int noise_switch=0x7f090120;
	public static final int none=0x7f090121;
	public static final int normal=0x7f090122;
	public static final int notification_background=0x7f090123;
	public static final int notification_main_column=0x7f090124;
	public static final int notification_main_column_container=0x7f090125;
	/**
	 * openSettingsActionButton is at 0x7f090126, which is offset 294 from ALT. This gives a
	 * midpoint check that the sequence has no gaps up to here.
	 */
	public static final int openSettingsActionButton=0x7f090126;
	public static final int outline=0x7f090127;
	public static final int overflowButton=0x7f090128;
	public static final int overflowMenuButton=0x7f090129;
	public static final int overwrite_textView=0x7f09012a;
	public static final int packed=0x7f09012b;
	public static final int parallax=0x7f09012c;
	public static final int parent=0x7f09012d;
	public static final int parentPanel=0x7f09012e;
	public static final int parent_matrix=0x7f09012f;
	public static final int path=0x7f090130;
	public static final int pause_button=0x7f090131;
	public static final int percent=0x7f090132;
	public static final int pin=0x7f090133;
	public static final int placeholder_space=0x7f090134;
	public static final int placeholder_space2=0x7f090135;
	public static final int placeholder_text=0x7f090136;
	/**
	 * Three play names show the ordering at work. playButton (uppercase B, 0x42) and
	 * playSelected_button (uppercase S, 0x53) both come before play_button because the underscore
	 * (0x5f) is higher than every uppercase letter.
	 */
	public static final int playButton=0x7f090137;
	public static final int playSelected_button=0x7f090138;
	public static final int play_button=0x7f090139;
	public static final int play_button_touch_area=0x7f09013a;
	public static final int playbackLoopImageView=0x7f09013b;
	public static final int playbackVuMeter=0x7f09013c;
	public static final int playerControls=0x7f09013d;
	public static final int playerSeekbar=0x7f09013e;
	public static final int playerUiController=0x7f09013f;
	public static final int player_sort_menu_item=0x7f090140;
	public static final int positive_button=0x7f090141;
	public static final int prevButtonDescription=0x7f090142;
	public static final int previous_button=0x7f090143;
	public static final int previous_button_touch_area=0x7f090144;
	public static final int price=0x7f090145;
	public static final int progressBar1=0x7f090146;
	public static final int progress_bar=0x7f090147;
	public static final int progress_circular=0x7f090148;
	public static final int progress_horizontal=0x7f090149;
	public static final int progress_textView=0x7f09014a;
	public static final int purchased=0x7f09014b;
	public static final int radio=0x7f09014c;
	public static final int radio_group=0x7f09014d;
	public static final int range_bar=0x7f09014e;
	public static final int rate_us_row=0x7f09014f;
	public static final int rating_bar=0x7f090150;
	public static final int recordActionButton=0x7f090151;
	public static final int record_button=0x7f090152;
	/**
	 * recorderCounterTextView1 comes after record_button because at the seventh character the
	 * underscore is lower than lowercase e.
	 */
	public static final int recorderCounterTextView1=0x7f090153;
	public static final int recorder_options_menu_item=0x7f090154;
	public static final int recordingDescriptionTextView=0x7f090155;
	public static final int recordingNameText=0x7f090156;
	public static final int recordingNameTextView=0x7f090157;
	public static final int recording_action_layout=0x7f090158;
	public static final int recording_name_textView=0x7f090159;
	/**
	 * recordingsFolderText comes before recordingsFolderText2 because it is a prefix of it, so the
	 * two take 0x7f09015a and 0x7f09015b.
	 */
	public static final int recordingsFolderText=0x7f09015a;
	public static final int recordingsFolderText2=0x7f09015b;
	public static final int recyclerView=0x7f09015c;
	public static final int relativeLayout01=0x7f09015d;
	public static final int remainingDuration_textView=0x7f09015e;
	public static final int remainingSizeTextView=0x7f09015f;
	public static final int remove_echo_layout=0x7f090160;
	public static final int remove_noise_layout=0x7f090161;
	public static final int rename_editText=0x7f090162;
	public static final int resume_button=0x7f090163;
	public static final int return_imageview=0x7f090164;
	public static final int rewindButton=0x7f090165;
	public static final int rewind_button_touch_area=0x7f090166;
	public static final int right=0x7f090167;
	public static final int right_icon=0x7f090168;
	public static final int right_side=0x7f090169;
	public static final int root_layout=0x7f09016a;
	public static final int sample_rate_layout=0x7f09016b;
	public static final int sample_rate_spinner=0x7f09016c;
	public static final int sample_rate_text=0x7f09016d;
	public static final int sample_space_image=0x7f09016e;
	public static final int save_image_matrix=0x7f09016f;
	public static final int save_non_transition_alpha=0x7f090170;
	public static final int save_scale_type=0x7f090171;
	public static final int screen=0x7f090172;
	public static final int scroll=0x7f090173;
	public static final int scrollIndicatorDown=0x7f090174;
	public static final int scrollIndicatorUp=0x7f090175;
	/**
	 * scrollView and scrollView1 come before scrollable because uppercase V is lower than
	 * lowercase a. Only the sixth character decides this order.
	 */
	public static final int scrollView=0x7f090176;
	public static final int scrollView1=0x7f090177;
	public static final int scrollable=0x7f090178;
	/**
	 * search comes first at 0x7f090179, and then the search_ names follow in a block up to
	 * search_voice_btn at 0x7f090183. Any name added with this prefix would fall inside that block
	 * and shift all later values.
	 */
	public static final int search=0x7f090179;
	public static final int search_badge=0x7f09017a;
	public static final int search_bar=0x7f09017b;
	public static final int search_button=0x7f09017c;
	public static final int search_close_btn=0x7f09017d;
	public static final int search_edit_frame=0x7f09017e;
	public static final int search_go_btn=0x7f09017f;
	public static final int search_mag_icon=0x7f090180;
	public static final int search_plate=0x7f090181;
	public static final int search_src_text=0x7f090182;
	public static final int search_voice_btn=0x7f090183;
	public static final int second_section=0x7f090184;
	public static final int seekBar1=0x7f090185;
	public static final int select=0x7f090186;
	public static final int select_all_item=0x7f090187;
	public static final int select_dialog_listview=0x7f090188;
	public static final int select_menu_item=0x7f090189;
	/**
	 * selected is at offset 0x18a, which is 394 places after ALT. This is another point where
	 * position and value agree.
	 */
	public static final int selected=0x7f09018a;
	public static final int separator=0x7f09018b;
	public static final int shareButton=0x7f09018c;
	public static final int shortcut=0x7f09018d;
	public static final int showCustom=0x7f09018e;
	public static final int showHome=0x7f09018f;
	public static final int showTitle=0x7f090190;
	public static final int shuffleImageView=0x7f090191;
	public static final int sizeTextView=0x7f090192;
	public static final int smallLabel=0x7f090193;
	public static final int snackbar_action=0x7f090194;
	public static final int snackbar_text=0x7f090195;
	public static final int snap=0x7f090196;
	public static final int snapMargins=0x7f090197;
	public static final int sort=0x7f090198;
	public static final int spacer=0x7f090199;
	public static final int split_action_bar=0x7f09019a;
	public static final int spread=0x7f09019b;
	public static final int spread_inside=0x7f09019c;
	public static final int src_atop=0x7f09019d;
	public static final int src_in=0x7f09019e;
	public static final int src_over=0x7f09019f;
	public static final int standard=0x7f0901a0;
	public static final int start=0x7f0901a1;
	public static final int start_textView=0x7f0901a2;
	public static final int status=0x7f0901a3;
	public static final int status_bar_latest_event_content=0x7f0901a4;
	public static final int status_layout=0x7f0901a5;
	public static final int status_textView=0x7f0901a6;
	public static final int stereo_layout=0x7f0901a7;
	public static final int stereo_row=0x7f0901a8;
	public static final int stereo_switch=0x7f0901a9;
	public static final int stereo_text=0x7f0901aa;
	public static final int stoppedRecordingDurationTextView=0x7f0901ab;
	public static final int stoppedRecordingNameTextView=0x7f0901ac;
	public static final int stoppedRecordingSizeTextView=0x7f0901ad;
	public static final int stretch=0x7f0901ae;
	public static final int submenuarrow=0x7f0901af;
	public static final int submit_area=0x7f0901b0;
	public static final int tabMode=0x7f0901b1;
	public static final int tab_icon=0x7f0901b2;
	public static final int tab_text=0x7f0901b3;
	public static final int tag_transition_group=0x7f0901b4;
	public static final int tag_unhandled_key_event_manager=0x7f0901b5;
	public static final int tag_unhandled_key_listeners=0x7f0901b6;
	/**
	 * text, text1 and text2 come before textSpacerNoButtons because a digit is lower than
	 * uppercase S. textView, textView1 and textView5 follow the same rule later, with no values
	 * skipped for the missing suffixes.
	 */
	public static final int text=0x7f0901b7;
	public static final int text1=0x7f0901b8;
	public static final int text2=0x7f0901b9;
	public static final int textSpacerNoButtons=0x7f0901ba;
	public static final int textSpacerNoTitle=0x7f0901bb;
	public static final int textStart=0x7f0901bc;
	public static final int textView=0x7f0901bd;
	public static final int textView1=0x7f0901be;
	public static final int textView5=0x7f0901bf;
	public static final int textViewBackground=0x7f0901c0;
	public static final int textViewFilename=0x7f0901c1;
	public static final int text_input_password_toggle=0x7f0901c2;
	public static final int textinput_counter=0x7f0901c3;
	public static final int textinput_error=0x7f0901c4;
	public static final int textinput_helper_text=0x7f0901c5;
	public static final int theme_menu_item=0x7f0901c6;
	public static final int third_section=0x7f0901c7;
	public static final int thumb_icon=0x7f0901c8;
	public static final int time=0x7f0901c9;
	public static final int timeTextView=0x7f0901ca;
	public static final int title=0x7f0901cb;
	public static final int titleDividerNoCustom=0x7f0901cc;
	public static final int title_template=0x7f0901cd;
	public static final int title_textView=0x7f0901ce;
	public static final int toolbar=0x7f0901cf;
	public static final int toolbar_tabLayout=0x7f0901d0;
	public static final int top=0x7f0901d1;
	public static final int topPanel=0x7f0901d2;
	public static final int top_card=0x7f0901d3;
	public static final int totalDuration_textView=0x7f0901d4;
	public static final int touch_outside=0x7f0901d5;
	/**
	 * The transition_ names are adjacent from 0x7f0901d6 to 0x7f0901da, ordered by the first
	 * letter after the prefix: c, l, p, s, t.
	 */
	public static final int transition_current_scene=0x7f0901d6;
	public static final int transition_layout_save=0x7f0901d7;
	public static final int transition_position=0x7f0901d8;
	public static final int transition_scene_layoutid_cache=0x7f0901d9;
	public static final int transition_transform=0x7f0901da;
	/**
	 * trim_button comes before trimmedFileName_editText because at the fifth character the
	 * underscore is lower than lowercase m.
	 */
	public static final int trim_button=0x7f0901db;
	public static final int trimmedFileName_editText=0x7f0901dc;
	public static final int u=0x7f0901dd;
	public static final int uniform=0x7f0901de;
	public static final int unlabeled=0x7f0901df;
	/**
	 * up comes before uploadOverWiFiCheckBox because it is a prefix of it, and useLogo follows
	 * both because s is higher than p at the second character.
	 */
	public static final int up=0x7f0901e0;
	public static final int uploadOverWiFiCheckBox=0x7f0901e1;
	public static final int useLogo=0x7f0901e2;
	public static final int viewPager=0x7f0901e3;
	public static final int view_offset_helper=0x7f0901e4;
	public static final int visible=0x7f0901e5;
	public static final int vu_meter_view=0x7f0901e6;
	public static final int wide=0x7f0901e7;
	public static final int widget_layout=0x7f0901e8;
	public static final int withText=0x7f0901e9;
	/**
	 * wrap comes just before wrap_content because a name that is a prefix of another sorts first.
	 */
	public static final int wrap=0x7f0901ea;
	/**
	 * Highest value, 0x7f0901eb, which is 491 above ALT, so the table holds 492 constants. In
	 * decimal this is 2131296256 plus 491, or 2131296747. That is well below Integer.MAX_VALUE
	 * (2147483647), so every value here is a positive int with room left above it.
	 */
	public static final int wrap_content=0x7f0901eb;

}
