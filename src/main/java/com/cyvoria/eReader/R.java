package com.cyvoria.eReader;

public final class R {
    private R() {}

    public static final class anim {
        public static int bottom_in=0x7f010014;
        public static int bottom_in_quick=0x7f010015;
        public static int bottom_out=0x7f010016;
        public static int bottom_to_top=0x7f010017;
        public static int chapter_gallery_top_in=0x7f010024;
        public static int chapter_gallery_top_out=0x7f010025;
        public static int closebook_anim=0x7f010026;
        public static int count_notify=0x7f010027;
        public static int disappear=0x7f01002c;
        public static int fragment_out=0x7f01002e;
        public static int grow_from_bottom=0x7f01002f;
        public static int grow_from_bottomleft_to_topright=0x7f010030;
        public static int grow_from_bottomright_to_topleft=0x7f010031;
        public static int grow_from_top=0x7f010032;
        public static int grow_from_topleft_to_bottomright=0x7f010033;
        public static int grow_from_topright_to_bottomleft=0x7f010034;
        public static int kollect_animation=0x7f010035;
        public static int left_in=0x7f010036;
        public static int left_out=0x7f010037;
        public static int main_bottom_in=0x7f010044;
        public static int main_bottom_out=0x7f010045;
        public static int main_top_in=0x7f010046;
        public static int main_top_out=0x7f010047;
        public static int new_home_defbg_anim=0x7f01004b;
        public static int openbook_anim=0x7f01004c;
        public static int pump_bottom=0x7f01004d;
        public static int pump_top=0x7f01004e;
        public static int reader_left_alert_anim=0x7f01004f;
        public static int reader_left_in=0x7f010050;
        public static int reader_left_out=0x7f010051;
        public static int reader_popup_hide=0x7f010052;
        public static int reader_popup_show=0x7f010053;
        public static int reader_right_alert_anim=0x7f010054;
        public static int reader_right_in=0x7f010055;
        public static int reader_right_out=0x7f010056;
        public static int right_in=0x7f010057;
        public static int right_out=0x7f010058;
        public static int rotate_5sec=0x7f010059;
        public static int rotate_infinite=0x7f01005a;
        public static int shrink_from_bottom=0x7f01005b;
        public static int shrink_from_bottomleft_to_topright=0x7f01005c;
        public static int shrink_from_bottomright_to_topleft=0x7f01005d;
        public static int shrink_from_top=0x7f01005e;
        public static int shrink_from_topleft_to_bottomright=0x7f01005f;
        public static int shrink_from_topright_to_bottomleft=0x7f010060;
        public static int shrink_lbs_login=0x7f010061;
        public static int slide_in_left=0x7f010062;
        public static int slide_in_right=0x7f010063;
        public static int slide_out_left=0x7f010064;
        public static int slide_out_right=0x7f010065;
        public static int top_to_bottom=0x7f010066;
        public static int top_to_bottom_pad=0x7f010067;

        private anim() {}
    }

    public static final class array {
        public static int book_shelf_categories=0x7f030000;
        public static int book_shelf_categories_no_sign=0x7f030001;
        public static int book_shelf_categories_no_sign_subtitle=0x7f030002;
        public static int book_shelf_categories_subtitle=0x7f030003;
        public static int book_shelf_categories_trial=0x7f030004;
        public static int book_shelf_categories_trial_subtitle=0x7f030005;
        public static int book_shelf_fiction=0x7f030006;
        public static int book_shelf_fiction_subtitle=0x7f030007;
        public static int book_shelf_lbs=0x7f030008;
        public static int book_shelf_lbs_subtitle=0x7f030009;
        public static int reader_theme_array=0x7f03000c;

        private array() {}
    }

    public static final class attr {
        public static int absListViewStyle=0x7f040005;
        public static int accessibilityFocusable=0x7f040006;
        public static int activeColor=0x7f04002b;
        public static int activeType=0x7f04002d;
        public static int addStatesFromChildren=0x7f040032;
        public static int alpha=0x7f040038;
        public static int alwaysDrawnWithCache=0x7f04003b;
        public static int animateLayoutChanges=0x7f04003d;
        public static int animationCache=0x7f040041;
        public static int cacheColorHint=0x7f0400ae;
        public static int centered=0x7f0400c3;
        public static int centered1=0x7f0400c4;
        public static int choiceMode=0x7f0400e9;
        public static int click_remove_id=0x7f0400fd;
        public static int clickable=0x7f0400fe;
        public static int clipChildren=0x7f0400ff;
        public static int clipPadding1=0x7f040100;
        public static int clipToPadding=0x7f040101;
        public static int collapsed_height=0x7f040114;
        public static int columns=0x7f040159;
        public static int contentDescription=0x7f040172;
        public static int descendantFocusability=0x7f0401b6;
        public static int dividerHeight=0x7f0401bd;
        public static int drag_enabled=0x7f0401c8;
        public static int drag_handle_id=0x7f0401c9;
        public static int drag_scroll_start=0x7f0401ca;
        public static int drag_start_mode=0x7f0401cb;
        public static int drawSelectorOnTop=0x7f0401cd;
        public static int drawingCacheQuality=0x7f0401da;
        public static int drop_animation_duration=0x7f0401dd;
        public static int duplicateParentState=0x7f0401df;
        public static int fadeOut=0x7f04021c;
        public static int fadeScrollbars=0x7f04021d;
        public static int fadingEdge=0x7f04021e;
        public static int fadingEdgeLength=0x7f04021f;
        public static int fastScrollAlwaysVisible=0x7f040220;
        public static int fastScrollEnabled=0x7f040221;
        public static int fillColor=0x7f040227;
        public static int filterTouchesWhenObscured=0x7f040228;
        public static int fitsSystemWindows=0x7f04022a;
        public static int fling_handle_id=0x7f04022b;
        public static int float_alpha=0x7f04022c;
        public static int float_background_color=0x7f04022d;
        public static int focusable=0x7f040250;
        public static int focusableInTouchMode=0x7f040251;
        public static int footerColor1=0x7f04025e;
        public static int footerDividersEnabled=0x7f04025f;
        public static int footerIndicatorHeight=0x7f040260;
        public static int footerIndicatorStyle=0x7f040261;
        public static int footerIndicatorUnderlinePadding=0x7f040262;
        public static int footerLineHeight1=0x7f040263;
        public static int footerPadding=0x7f040264;
        public static int hapticFeedbackEnabled=0x7f040271;
        public static int headerDividersEnabled=0x7f040272;
        public static int horizontalSpacing=0x7f040288;
        public static int id=0x7f040293;
        public static int importantForAccessibility=0x7f04029d;
        public static int inactiveColor=0x7f04029e;
        public static int inactiveType=0x7f04029f;
        public static int isScrollContainer=0x7f0402ae;
        public static int keepScreenOn=0x7f0402cd;
        public static int layerType=0x7f0402d9;
        public static int layoutAnimation=0x7f0402db;
        public static int layoutDirection=0x7f0402dd;
        public static int layout_breakLine=0x7f0402e3;
        public static int layout_horizontalSpacing=0x7f04031e;
        public static int listSelector=0x7f04033d;
        public static int listViewStyle=0x7f04033e;
        public static int longClickable=0x7f040346;
        public static int matrixType=0x7f04037a;
        public static int max_drag_scroll_speed=0x7f040387;
        public static int minHeight=0x7f04038d;
        public static int minWidth=0x7f040392;
        public static int nextFocusDown=0x7f0403ee;
        public static int nextFocusForward=0x7f0403ef;
        public static int nextFocusLeft=0x7f0403f0;
        public static int nextFocusRight=0x7f0403f1;
        public static int nextFocusUp=0x7f0403f2;
        public static int onClick=0x7f0403f7;
        public static int orientation=0x7f0403ff;
        public static int overScrollFooter=0x7f040400;
        public static int overScrollHeader=0x7f040401;
        public static int overScrollMode=0x7f040402;
        public static int padding=0x7f040405;
        public static int paddingBottom=0x7f040406;
        public static int paddingLeft=0x7f04040a;
        public static int paddingRight=0x7f04040c;
        public static int paddingTop=0x7f040410;
        public static int pageColor=0x7f040413;
        public static int persistentDrawingCache=0x7f040425;
        public static int plaColumnNumber=0x7f040427;
        public static int plaColumnPaddingLeft=0x7f040428;
        public static int plaColumnPaddingRight=0x7f040429;
        public static int plaLandscapeColumnNumber=0x7f04042a;
        public static int radius=0x7f040447;
        public static int radius1=0x7f040448;
        public static int remove_animation_duration=0x7f040457;
        public static int remove_enabled=0x7f040458;
        public static int remove_mode=0x7f040459;
        public static int requiresFadingEdge=0x7f04045b;
        public static int rotation=0x7f040460;
        public static int rotationX=0x7f040462;
        public static int rotationY=0x7f040463;
        public static int rtl_tabBackground=0x7f040497;
        public static int rtl_tabIndicatorColor=0x7f040498;
        public static int rtl_tabIndicatorHeight=0x7f040499;
        public static int rtl_tabMaxWidth=0x7f04049a;
        public static int rtl_tabMinWidth=0x7f04049b;
        public static int rtl_tabPadding=0x7f04049c;
        public static int rtl_tabPaddingBottom=0x7f04049d;
        public static int rtl_tabPaddingEnd=0x7f04049e;
        public static int rtl_tabPaddingStart=0x7f04049f;
        public static int rtl_tabPaddingTop=0x7f0404a0;
        public static int rtl_tabSelectedTextColor=0x7f0404a1;
        public static int rtl_tabTextAppearance=0x7f0404a2;
        public static int saveEnabled=0x7f0404a7;
        public static int scaleX=0x7f0404a9;
        public static int scaleY=0x7f0404aa;
        public static int scrollX=0x7f0404af;
        public static int scrollY=0x7f0404b0;
        public static int scrollbarAlwaysDrawHorizontalTrack=0x7f0404b1;
        public static int scrollbarAlwaysDrawVerticalTrack=0x7f0404b2;
        public static int scrollbarDefaultDelayBeforeFade=0x7f0404b3;
        public static int scrollbarFadeDuration=0x7f0404b4;
        public static int scrollbarSize=0x7f0404b5;
        public static int scrollbarStyle=0x7f0404b6;
        public static int scrollbarThumbHorizontal=0x7f0404b7;
        public static int scrollbarThumbVertical=0x7f0404b8;
        public static int scrollbarTrackHorizontal=0x7f0404b9;
        public static int scrollbarTrackVertical=0x7f0404ba;
        public static int scrollbars=0x7f0404bb;
        public static int scrollingCache=0x7f0404bc;
        public static int selectedBold1=0x7f0404c9;
        public static int selectedColor1=0x7f0404ca;
        public static int she_ab_title=0x7f0404da;
        public static int slide_shuffle_speed=0x7f0404fc;
        public static int smoothScrollbar=0x7f0404fe;
        public static int snap=0x7f040502;
        public static int sort_enabled=0x7f040503;
        public static int soundEffectsEnabled=0x7f040504;
        public static int splitMotionEvents=0x7f040509;
        public static int stackFromBottom=0x7f040512;
        public static int strokeColor=0x7f040528;
        public static int strokeWidth=0x7f040529;
        public static int tag=0x7f040567;
        public static int textAlignment=0x7f04056c;
        public static int textColor1=0x7f040598;
        public static int textDirection=0x7f04059b;
        public static int textFilterEnabled=0x7f04059e;
        public static int textSize1=0x7f0405ac;
        public static int titlePadding1=0x7f0405db;
        public static int topPadding=0x7f040610;
        public static int track_drag_sort=0x7f040623;
        public static int transcriptMode=0x7f040624;
        public static int transformPivotX=0x7f040626;
        public static int transformPivotY=0x7f040627;
        public static int translationX=0x7f04062d;
        public static int translationY=0x7f04062e;
        public static int use_default_controller=0x7f04063a;
        public static int verticalScrollbarPosition=0x7f04063e;
        public static int verticalSpacing=0x7f04063f;
        public static int visibility=0x7f040645;
        public static int vpiCirclePageIndicatorStyle=0x7f040648;
        public static int vpiTabPageIndicatorStyle=0x7f040649;
        public static int vpiTabTextStyle=0x7f04064a;
        public static int vpiTitlePageIndicatorStyle=0x7f04064b;
        public static int background=0x7f040057;
        public static int backgroundSplit=0x7f04005e;
        public static int backgroundStacked=0x7f04005f;
        public static int contentInsetEnd=0x7f040173;
        public static int contentInsetEndWithActions=0x7f040174;
        public static int contentInsetLeft=0x7f040175;
        public static int contentInsetRight=0x7f040176;
        public static int contentInsetStart=0x7f040177;
        public static int contentInsetStartWithNavigation=0x7f040178;
        public static int customNavigationLayout=0x7f0401a5;
        public static int displayOptions=0x7f0401ba;
        public static int divider=0x7f0401bb;
        public static int elevation=0x7f0401e5;
        public static int height=0x7f040274;
        public static int hideOnContentScroll=0x7f04027c;
        public static int homeAsUpIndicator=0x7f040284;
        public static int homeLayout=0x7f040285;
        public static int icon=0x7f04028a;
        public static int indeterminateProgressStyle=0x7f0402a1;
        public static int itemPadding=0x7f0402b9;
        public static int itemSpacing=0x7f0402c4;
        public static int lineSpacing=0x7f04032c;
        public static int logo=0x7f040342;
        public static int navigationMode=0x7f0403e8;
        public static int paddingEnd=0x7f040409;
        public static int paddingStart=0x7f04040e;
        public static int popupTheme=0x7f040435;
        public static int progressBarPadding=0x7f04043d;
        public static int progressBarStyle=0x7f04043e;
        public static int subtitle=0x7f040530;
        public static int subtitleTextStyle=0x7f040534;
        public static int theme=0x7f0405b2;
        public static int title=0x7f0405d1;
        public static int titleTextStyle=0x7f0405e0;

        private attr() {}
    }

    public static final class bool {
        public static int blog_article_item_name_align_parent_bottom=0x7f050002;
        public static int default_circle_indicator_centered=0x7f050003;
        public static int default_circle_indicator_snap=0x7f050004;
        public static int default_title_indicator_selected_bold=0x7f050005;

        private bool() {}
    }

    public static final class color {
        public static int a525252=0x7f060000;
        public static int actionbar_background_end=0x7f06001c;
        public static int actionbar_background_item_pressed_end=0x7f06001d;
        public static int actionbar_background_item_pressed_start=0x7f06001e;
        public static int actionbar_background_start=0x7f06001f;
        public static int actionbar_bg=0x7f060020;
        public static int actionbar_separator=0x7f060021;
        public static int actionbar_title=0x7f060022;
        public static int audiotxt_switch=0x7f060025;
        public static int bar=0x7f06002a;
        public static int beige=0x7f06002b;
        public static int black=0x7f06002c;
        public static int blue=0x7f06002d;
        public static int blue_bar=0x7f06002e;
        public static int book_actionbar_background_end=0x7f06002f;
        public static int book_actionbar_background_item_pressed_end=0x7f060030;
        public static int book_actionbar_background_item_pressed_start=0x7f060031;
        public static int book_actionbar_background_start=0x7f060032;
        public static int book_actionbar_separator=0x7f060033;
        public static int book_reader_btn_bg=0x7f060037;
        public static int bookshelf_edit_delete_btn_text_color_v5=0x7f060038;
        public static int bookshelf_popup_edit_bk=0x7f060039;
        public static int bookshelf_popup_edit_border=0x7f06003a;
        public static int bookshelf_popup_filter_nosel_bk=0x7f06003b;
        public static int bookshelf_popup_filter_sel_bk=0x7f06003c;
        public static int bright_foreground_dark=0x7f06003d;
        public static int collect_anim=0x7f060050;
        public static int colorPushBackground=0x7f060054;
        public static int comic_panel=0x7f060062;
        public static int contact_us_bg=0x7f06006e;
        public static int darkgray=0x7f06006f;
        public static int darkgray2=0x7f060070;
        public static int dcdcdc=0x7f060071;
        public static int default_circle_indicator_fill_color=0x7f060072;
        public static int default_circle_indicator_page_color=0x7f060073;
        public static int default_circle_indicator_stroke_color=0x7f060074;
        public static int default_title_indicator_footer_color=0x7f060075;
        public static int default_title_indicator_selected_color=0x7f060076;
        public static int default_title_indicator_text_color=0x7f060077;
        public static int f7f7f7=0x7f0600ac;
        public static int ff292929=0x7f0600ad;
        public static int ffblack=0x7f0600ae;
        public static int floralwhite=0x7f0600af;
        public static int gainsboro=0x7f0600b2;
        public static int gray=0x7f0600b3;
        public static int gray46=0x7f0600b4;
        public static int green=0x7f0600b5;
        public static int green_bar=0x7f0600b6;
        public static int green_dark=0x7f0600b7;
        public static int hami_bar_color=0x7f0600b8;
        public static int launchericon_background=0x7f0600bb;
        public static int lightyellow=0x7f0600bc;
        public static int linen=0x7f0600bd;
        public static int list_text_color_buyrecommend=0x7f0600be;
        public static int list_text_color_select=0x7f0600bf;
        public static int list_text_color_unselect=0x7f0600c0;
        public static int listcolor=0x7f0600c1;
        public static int listview_bg=0x7f0600c2;
        public static int liteblack=0x7f0600c3;
        public static int liteblack2=0x7f0600c4;
        public static int litegray=0x7f0600c5;
        public static int littledarkgray=0x7f0600c6;
        public static int menu_highlight=0x7f06031e;
        public static int module_tab_text_color=0x7f06031f;
        public static int mr_bar_color=0x7f060320;
        public static int mydocument_bg=0x7f06035d;
        public static int notify_bar_color=0x7f060361;
        public static int primary_light_alpha50=0x7f060364;
        public static int quickaction_bg=0x7f06036b;
        public static int reader_tool_format_btn_text_color=0x7f06036c;
        public static int red=0x7f06036d;
        public static int rent_page_btn_text_color=0x7f06036e;
        public static int select_blue=0x7f060379;
        public static int series_book_blue_bg=0x7f06037a;
        public static int series_book_green_bg=0x7f06037b;
        public static int series_bookinfo_bottom_btn_text_color_v5=0x7f06037c;
        public static int settings_light_blue=0x7f06037d;
        public static int silver=0x7f06037e;
        public static int text_category_list_item=0x7f060385;
        public static int textcolor_contact_us_category_list_item=0x7f060386;
        public static int titleblack=0x7f060387;
        public static int titlegray=0x7f060388;
        public static int translucent_background=0x7f06038b;
        public static int translucent_dark=0x7f06038c;
        public static int translucenter_dark=0x7f06038d;
        public static int transparent=0x7f06038e;
        public static int transparent_background=0x7f06038f;
        public static int transparent_bg=0x7f060390;
        public static int unknown=0x7f060391;
        public static int unknown1=0x7f060392;
        public static int view_reader_quick_menu_bg=0x7f060393;
        public static int vpi__background_holo_dark=0x7f060394;
        public static int vpi__background_holo_light=0x7f060395;
        public static int vpi__bright_foreground_disabled_holo_dark=0x7f060396;
        public static int vpi__bright_foreground_disabled_holo_light=0x7f060397;
        public static int vpi__bright_foreground_holo_dark=0x7f060398;
        public static int vpi__bright_foreground_holo_light=0x7f060399;
        public static int vpi__bright_foreground_inverse_holo_dark=0x7f06039a;
        public static int vpi__bright_foreground_inverse_holo_light=0x7f06039b;
        public static int white=0x7f06039c;
        public static int white_actionbar_background=0x7f06039d;
        public static int white_actionbar_title=0x7f06039e;
        public static int yellow=0x7f06039f;

        private color() {}
    }

    public static final class dimen {
        public static int action_height=0x7f070051;

        public static int actionbar_height=0x7f070052;

        public static int activity_horizontal_margin=0x7f070053;

        public static int article_alert_button_margin=0x7f070055;

        public static int audio_minibar_button_size1=0x7f070056;

        public static int audio_minibar_guideline_percent_a1=0x7f070057;

        public static int audio_minibar_guideline_percent_a2=0x7f070058;

        public static int audio_minibar_guideline_percent_b1=0x7f070059;

        public static int audio_minibar_guideline_percent_b2=0x7f07005a;

        public static int audio_minibar_guideline_percent_c1=0x7f07005b;

        public static int audio_minibar_max_container_weight=0x7f07005c;

        public static int audio_minibar_max_height=0x7f07005d;

        public static int audio_minibar_max_margin_end=0x7f07005e;

        public static int audio_minibar_max_weight=0x7f07005f;

        public static int audio_minibar_track_name_size=0x7f070060;

        public static int audio_minibar_track_time_size=0x7f070061;

        public static int audio_player_button_size1=0x7f070062;

        public static int audio_player_button_size2=0x7f070063;

        public static int audio_player_button_size3=0x7f070064;

        public static int audio_player_button_size4_h=0x7f070065;

        public static int audio_player_button_size4_w=0x7f070066;

        public static int audio_player_guidline_percent_a1=0x7f070067;

        public static int audio_player_guidline_percent_a2=0x7f070068;

        public static int audio_player_guidline_percent_a3=0x7f070069;

        public static int audio_player_guidline_percent_b1=0x7f07006a;

        public static int audio_player_guidline_percent_b2=0x7f07006b;

        public static int audio_player_guidline_percent_c1=0x7f07006c;

        public static int audio_player_guidline_percent_c2=0x7f07006d;

        public static int audio_player_guidline_percent_c3=0x7f07006e;

        public static int audio_player_guidline_percent_d1=0x7f07006f;

        public static int audio_player_guidline_percent_d2=0x7f070070;

        public static int audio_player_guidline_percent_d3=0x7f070071;

        public static int audio_player_guidline_percent_d4=0x7f070072;

        public static int audio_player_guidline_percent_d5=0x7f070073;

        public static int audio_player_guidline_percent_e1=0x7f070074;

        public static int audio_player_guidline_percent_e2=0x7f070075;

        public static int audio_player_guidline_percent_e3=0x7f070076;

        public static int audio_player_guidline_percent_f1=0x7f070077;

        public static int audio_player_guidline_percent_g1=0x7f070078;

        public static int audio_player_guidline_percent_g2=0x7f070079;

        public static int audio_player_speed_text_size=0x7f07007a;

        public static int audio_player_title_size=0x7f07007b;

        public static int audio_track_text_content_size=0x7f07007c;

        public static int blog_article_item_cover_height=0x7f07007f;

        public static int blog_article_item_cover_width=0x7f070080;

        public static int blog_article_item_full_height=0x7f070081;

        public static int blog_article_item_name_=0x7f070082;

        public static int blog_article_item_name_margin_bottom=0x7f070083;

        public static int blog_article_item_name_margin_top=0x7f070084;

        public static int blog_article_item_name_text_size=0x7f070085;

        public static int blog_article_item_summary_text_size=0x7f070086;

        public static int blog_article_list_divider_height=0x7f070087;

        public static int blog_article_padding_right=0x7f070088;

        public static int blog_recommend_list_header_height=0x7f070089;

        public static int blog_recommend_list_item_height=0x7f07008a;

        public static int book_name_under_cover=0x7f07008c;

        public static int book_shelf_horizontal_divider_height=0x7f07008e;

        public static int book_shelf_margin_left=0x7f07008f;

        public static int book_shelf_margin_right=0x7f070090;

        public static int book_shelf_toolbar_height=0x7f070091;

        public static int book_shelf_vertical_divider_width=0x7f070092;

        public static int bookinfo_toolbar_height=0x7f070093;

        public static int bookself_listview_footer_divider_height=0x7f070094;

        public static int category_list_title_size=0x7f07009a;

        public static int chapter_arrow_left_margin=0x7f07009b;

        public static int chapter_cover_left_margin=0x7f07009c;

        public static int chapter_cover_right_margin=0x7f07009d;

        public static int chapter_header_left_margin=0x7f07009e;

        public static int chapter_header_right_margin=0x7f07009f;

        public static int cloud_list_horizontal_divider_height=0x7f0700a1;

        public static int cloud_list_margin_left=0x7f0700a2;

        public static int cloud_list_margin_right=0x7f0700a3;

        public static int cloud_list_vertical_divider_width=0x7f0700a4;

        public static int contact_us_content_text_size=0x7f0700bc;

        public static int default_circle_indicator_radius=0x7f0700be;

        public static int default_circle_indicator_stroke_width=0x7f0700bf;

        public static int default_title_indicator_clip_padding=0x7f0700c0;

        public static int default_title_indicator_footer_indicator_height=0x7f0700c1;

        public static int default_title_indicator_footer_indicator_underline_padding=0x7f0700c2;

        public static int default_title_indicator_footer_line_height=0x7f0700c3;

        public static int default_title_indicator_footer_padding=0x7f0700c4;

        public static int default_title_indicator_text_size=0x7f0700c5;

        public static int default_title_indicator_title_padding=0x7f0700c6;

        public static int default_title_indicator_top_padding=0x7f0700c7;

        public static int download_history_height=0x7f0700fc;

        public static int download_record_height=0x7f0700fd;

        public static int downloaded_book_header=0x7f0700fe;

        public static int emptyView_margin=0x7f0700ff;

        public static int emptyView_margin_recommand=0x7f070100;

        public static int exchange_arrow_left_margin=0x7f070101;

        public static int exchange_dialog_detail_textSize=0x7f070102;

        public static int exchange_dialog_height=0x7f070103;

        public static int exchange_dialog_width=0x7f070104;

        public static int exchange_input_sn_height=0x7f070105;

        public static int follow_empty_image_height=0x7f07012c;

        public static int follow_empty_image_width=0x7f07012d;

        public static int footer_btn_icon_size=0x7f07012e;

        public static int footer_btn_text_margin_bottom=0x7f07012f;

        public static int footer_height=0x7f070130;

        public static int header_height=0x7f070131;

        public static int input_category_name=0x7f070139;

        public static int intro_btn_height=0x7f07013a;

        public static int intro_btn_marginbottom=0x7f07013b;

        public static int intro_btn_width=0x7f07013c;

        public static int jsadways_btn_height=0x7f070140;

        public static int jsadways_btn_width=0x7f070141;

        public static int layout_import_height=0x7f070142;

        public static int lbs_login_button_height=0x7f070143;

        public static int lbs_login_button_padding=0x7f070144;

        public static int lbs_login_button_radius=0x7f070145;

        public static int lbs_login_button_total_height=0x7f070146;

        public static int list_padding=0x7f070147;

        public static int main_header_layout_height=0x7f0702cc;

        public static int member_login_button_radius=0x7f0702f2;

        public static int mission_activity_checkin_stamp_layout_margin_left=0x7f0702f5;

        public static int mission_activity_checkin_stamp_layout_margin_right=0x7f0702f6;

        public static int mission_empty_image_height=0x7f0702f7;

        public static int mission_empty_image_width=0x7f0702f8;

        public static int module_all_type_omia_label_height=0x7f0702f9;

        public static int module_audio_list_edge_margin=0x7f0702fa;

        public static int module_book_list_edge_margin=0x7f0702fb;

        public static int module_list_edge_margin_top=0x7f0702fc;

        public static int module_omia_list_edge_margin=0x7f0702fd;

        public static int navigation_close_btn_height=0x7f0703c7;

        public static int navigation_close_btn_margin_right=0x7f0703c8;

        public static int navigation_close_btn_width=0x7f0703c9;

        public static int navigation_title_bar_height=0x7f0703ca;

        public static int navigation_title_text_size=0x7f0703cb;

        public static int online_date_layout_height=0x7f0703db;

        public static int online_date_layout_marginBottom=0x7f0703dc;

        public static int online_date_layout_width=0x7f0703dd;

        public static int online_date_text_size=0x7f0703de;

        public static int popview_padding=0x7f0703e1;

        public static int reader_item_gallery_chapter_height=0x7f0703e2;

        public static int reader_item_gallery_chapter_name_paddingtop=0x7f0703e3;

        public static int reader_quick_tool_back_margin_right=0x7f0703e4;

        public static int reader_quick_tool_rightlayout_margin_right=0x7f0703e5;

        public static int reader_tool_format_text_size=0x7f0703e6;

        public static int reader_tool_format_text_view_width=0x7f0703e7;

        public static int reader_tool_list_icon_margin=0x7f0703e8;

        public static int reader_tool_list_icon_size=0x7f0703e9;

        public static int reader_tool_list_text_size=0x7f0703ea;

        public static int recommend_article_item_cover_height=0x7f0703eb;

        public static int recommend_article_item_cover_width=0x7f0703ec;

        public static int recommend_article_item_edit_time_text_size=0x7f0703ed;

        public static int recommend_article_item_height=0x7f0703ee;

        public static int recommend_article_item_margin_right=0x7f0703ef;

        public static int recommend_article_item_source_text_size=0x7f0703f0;

        public static int recommend_article_item_summary_text_size=0x7f0703f1;

        public static int recommend_article_item_width=0x7f0703f2;

        public static int recommend_article_list_divider_height=0x7f0703f3;

        public static int recommend_article_logo_padding_right=0x7f0703f4;

        public static int recommend_article_padding_left=0x7f0703f5;

        public static int recommend_article_padding_right=0x7f0703f6;

        public static int recommend_logo_height=0x7f0703f7;

        public static int recommend_logo_width=0x7f0703f8;

        public static int recycle_tab_height=0x7f0703f9;

        public static int recyclerview_contact_us_subject_list_height=0x7f0703fa;

        public static int rent_history_bottom_padding=0x7f0703fb;

        public static int rent_history_top_padding=0x7f0703fc;

        public static int search_cancel_btn_width=0x7f0703fd;

        public static int setting_login_btn_corner=0x7f0703fe;

        public static int setting_page_margin_left_right=0x7f0703ff;

        public static int setting_page_margin_top=0x7f070400;

        public static int shadow_width=0x7f070401;

        public static int shelf_category_list_item_height=0x7f070402;

        public static int shelf_category_list_item_text_size=0x7f070403;

        public static int shelf_category_list_margin_bottom=0x7f070404;

        public static int shelf_category_list_margin_left=0x7f070405;

        public static int shelf_category_list_margin_right=0x7f070406;

        public static int shelf_category_list_margin_top=0x7f070407;

        public static int shelf_empty_image_height=0x7f070408;

        public static int shelf_empty_image_width=0x7f070409;

        public static int slidingmenu_offset=0x7f07040a;

        public static int swipelistview_backview_height=0x7f07040b;

        public static int swipelistview_backview_height_v5=0x7f07040c;

        public static int tab_container_height=0x7f07040d;

        public static int tab_indicator_height=0x7f07040e;

        public static int title_rent_over_between=0x7f07040f;

        public static int title_rent_over_height=0x7f070410;

        public static int title_rent_over_img=0x7f070411;

        public static int title_rent_over_text_size=0x7f070412;

        public static int tool_height=0x7f070413;

        public static int vertical_divider_height=0x7f07041c;

        public static int viewer_article_finish_text=0x7f07041d;

        public static int wblog_article_padding_left=0x7f07041e;

        private dimen() {}
    }

    public static final class drawable {
        public static int about=0x7f080077;

        public static int about_bg=0x7f080078;

        public static int alert_fail=0x7f080079;

        public static int alert_pad=0x7f08007a;

        public static int alert_phone=0x7f08007b;

        public static int ani_kollect01=0x7f08007c;

        public static int ani_kollect02=0x7f08007d;

        public static int ani_kollect03=0x7f08007e;

        public static int ani_kollect04=0x7f08007f;

        public static int ani_kollect05=0x7f080080;

        public static int ani_kollect06=0x7f080081;

        public static int ani_kollect07=0x7f080082;

        public static int ani_kollect08=0x7f080083;

        public static int ani_kollect09=0x7f080084;

        public static int ani_kollect10=0x7f080085;

        public static int ani_kollect11=0x7f080086;

        public static int ar14_clicked=0x7f080087;

        public static int ar360_local=0x7f080088;

        public static int ar_book_launch=0x7f080089;

        public static int ar_book_launch_btn=0x7f08008a;

        public static int ar_book_launch_over=0x7f08008b;

        public static int ar_capture=0x7f08008c;

        public static int ar_capture_btn=0x7f08008d;

        public static int ar_capture_over=0x7f08008e;

        public static int ar_change=0x7f08008f;

        public static int ar_change_over=0x7f080090;

        public static int ar_change_selector=0x7f080091;

        public static int ar_check=0x7f080092;

        public static int ar_check_over=0x7f080093;

        public static int ar_check_selector=0x7f080094;

        public static int ar_demo1_state1_back=0x7f080095;

        public static int ar_demo1_state1_front=0x7f080096;

        public static int ar_esornext_btn=0x7f080097;

        public static int ar_launch=0x7f080098;

        public static int ar_launch_btn=0x7f080099;

        public static int ar_launch_over=0x7f08009a;

        public static int ar_lbs_launch=0x7f08009b;

        public static int ar_lbs_launch_btn=0x7f08009c;

        public static int ar_lbs_launch_hover=0x7f08009d;

        public static int ar_plane=0x7f08009e;

        public static int ar_scence15_next=0x7f08009f;

        public static int ar_scence15_prev=0x7f0800a0;

        public static int ar_scence1_btn_def=0x7f0800a1;

        public static int ar_scence1_cover_def=0x7f0800a2;

        public static int ar_scene15_photo_btn=0x7f0800a3;

        public static int ar_scene15_photo_off=0x7f0800a4;

        public static int ar_scene15_photo_on=0x7f0800a5;

        public static int ar_scene15_scene_btn=0x7f0800a6;

        public static int ar_scene15_scene_off=0x7f0800a7;

        public static int ar_scene15_scene_on=0x7f0800a8;

        public static int ar_scene16_scene_btn=0x7f0800a9;

        public static int ar_scene16_scene_off=0x7f0800aa;

        public static int ar_scene16_scene_on=0x7f0800ab;

        public static int ar_scene18_conversation_hover=0x7f0800ac;

        public static int ar_scene18_conversation_off=0x7f0800ad;

        public static int ar_scene18_conversation_off_selector=0x7f0800ae;

        public static int ar_scene18_conversation_on=0x7f0800af;

        public static int ar_scene18_conversation_on_selector=0x7f0800b0;

        public static int ar_scene18_dialog_a_on=0x7f0800b1;

        public static int ar_scene18_dialog_a_on_hover=0x7f0800b2;

        public static int ar_scene18_dialog_a_on_selector=0x7f0800b3;

        public static int ar_scene18_dialog_b_on=0x7f0800b4;

        public static int ar_scene18_dialog_b_on_hover=0x7f0800b5;

        public static int ar_scene18_dialog_b_on_selector=0x7f0800b6;

        public static int ar_scene18_dialog_off=0x7f0800b7;

        public static int ar_scene18_dialog_off_hover=0x7f0800b8;

        public static int ar_scene18_dialog_off_selector=0x7f0800b9;

        public static int ar_scene18_seekbar_bk=0x7f0800ba;

        public static int ar_scene18_summary_hover=0x7f0800bb;

        public static int ar_scene18_summary_off=0x7f0800bc;

        public static int ar_scene18_summary_off_selector=0x7f0800bd;

        public static int ar_scene18_summary_on=0x7f0800be;

        public static int ar_scene18_summary_on_selector=0x7f0800bf;

        public static int ar_scene31_close=0x7f0800c0;

        public static int ar_scene31_index_btn_bk=0x7f0800c1;

        public static int ar_scene31_max=0x7f0800c2;

        public static int ar_scene31_min=0x7f0800c3;

        public static int ar_scene31_note_bk=0x7f0800c4;

        public static int ar_scene31_tour1_btn=0x7f0800c5;

        public static int ar_scene31_tour2_btn=0x7f0800c6;

        public static int ar_scene31_tour3_btn=0x7f0800c7;

        public static int ar_scene9_main_menu=0x7f0800c8;

        public static int ar_search=0x7f0800c9;

        public static int ar_search_hit_bk=0x7f0800ca;

        public static int arrow_back=0x7f0800cb;

        public static int arrow_down=0x7f0800cc;

        public static int arrow_left=0x7f0800cd;

        public static int arrow_left_disable=0x7f0800ce;

        public static int arrow_left_selector=0x7f0800cf;

        public static int arrow_listright60=0x7f0800d0;

        public static int arrow_listright60_x=0x7f0800d1;

        public static int arrow_listright_over60=0x7f0800d2;

        public static int arrow_right=0x7f0800d3;

        public static int arrow_right_disable=0x7f0800d4;

        public static int arrow_right_selector=0x7f0800d5;

        public static int arrow_sort64=0x7f0800d6;

        public static int arrow_sort_over64=0x7f0800d7;

        public static int arrow_up=0x7f0800d8;

        public static int article_def=0x7f0800d9;

        public static int article_finish_btn_bg=0x7f0800da;

        public static int article_finish_btn_style_default=0x7f0800db;

        public static int article_loading_animation_v5=0x7f0800dc;

        public static int audio_backward=0x7f0800dd;

        public static int audio_backward15s=0x7f0800de;

        public static int audio_backward15s_btn=0x7f0800df;

        public static int audio_backward15s_hover=0x7f0800e0;

        public static int audio_backward_btn=0x7f0800e1;

        public static int audio_backward_disable=0x7f0800e2;

        public static int audio_backward_hover=0x7f0800e3;

        public static int audio_close=0x7f0800e4;

        public static int audio_forward=0x7f0800e5;

        public static int audio_forward15s=0x7f0800e6;

        public static int audio_forward15s_btn=0x7f0800e7;

        public static int audio_forward15s_hover=0x7f0800e8;

        public static int audio_forward_btn=0x7f0800e9;

        public static int audio_forward_disable=0x7f0800ea;

        public static int audio_forward_hover=0x7f0800eb;

        public static int audio_pause=0x7f0800ec;

        public static int audio_pause_s=0x7f0800ed;

        public static int audio_play=0x7f0800ee;

        public static int audio_play_s=0x7f0800ef;

        public static int audio_speed=0x7f0800f0;

        public static int audiobook_scrollbar=0x7f0800f1;

        public static int audiolist_pause=0x7f0800f2;

        public static int audiolist_play=0x7f0800f3;

        public static int b0=0x7f0800f6;

        public static int b1=0x7f0800f7;

        public static int b2=0x7f0800f8;

        public static int b3=0x7f0800f9;

        public static int b4=0x7f0800fa;

        public static int b5=0x7f0800fb;

        public static int b6=0x7f0800fc;

        public static int b7=0x7f0800fd;

        public static int b8=0x7f0800fe;

        public static int b9=0x7f0800ff;

        public static int back_pad_a=0x7f080100;

        public static int back_pad_c=0x7f080101;

        public static int back_phone_a=0x7f080102;

        public static int back_phone_c=0x7f080103;

        public static int background_dialog_privacy_statement=0x7f080104;

        public static int bar_phone=0x7f080105;

        public static int bg_bookcover_onlinedate=0x7f080106;

        public static int bg_contact_us_category_list_item=0x7f080107;

        public static int bg_contact_us_category_list_item_normal=0x7f080108;

        public static int bg_contact_us_category_list_item_pressed=0x7f080109;

        public static int bg_contact_us_category_list_item_selected=0x7f08010a;

        public static int bg_contact_us_edittext=0x7f08010b;

        public static int bg_contact_us_send=0x7f08010c;

        public static int bg_contact_us_send_normal=0x7f08010d;

        public static int bg_contact_us_send_pressed=0x7f08010e;

        public static int bg_noevent=0x7f08010f;

        public static int bg_noexchange=0x7f080110;

        public static int bg_norecord=0x7f080111;

        public static int bg_noreward=0x7f080112;

        public static int bigmenu_pad=0x7f080113;

        public static int bigmenu_phone=0x7f080114;

        public static int bigmenu_phone_land=0x7f080115;

        public static int black_corner_view=0x7f080116;

        public static int black_corner_view_default=0x7f080117;

        public static int black_corner_view_over=0x7f080118;

        public static int bn_month=0x7f080119;

        public static int bn_month_phone=0x7f08011a;

        public static int bn_romance=0x7f08011b;

        public static int bn_romance_phone=0x7f08011c;

        public static int book_info_cover_bg=0x7f08011d;

        public static int bookmark2_done=0x7f08011e;

        public static int bookmark2_none=0x7f08011f;

        public static int bookmark_done=0x7f080120;

        public static int bookmark_none=0x7f080121;

        public static int bookmark_pad_a=0x7f080122;

        public static int bookmark_pad_c=0x7f080123;

        public static int bookmark_phone_a=0x7f080124;

        public static int bookmark_phone_c=0x7f080125;

        public static int bookmarks=0x7f080126;

        public static int bookmenu_dwload=0x7f080127;

        public static int bookmenu_follow=0x7f080128;

        public static int bookmenu_info=0x7f080129;

        public static int bookmenu_read=0x7f08012a;

        public static int bookmenu_unfollow=0x7f08012b;

        public static int bookshelf_01=0x7f08012c;

        public static int bookshelf_02=0x7f08012d;

        public static int bookshelf_03=0x7f08012e;

        public static int bookshelf_04=0x7f08012f;

        public static int bookshelf_05=0x7f080130;

        public static int bookshelf_06=0x7f080131;

        public static int bookshelf_edit_cancel_btn_bk_v5=0x7f080132;

        public static int bookshelf_edit_delete_btn_bk_v5=0x7f080133;

        public static int bookshelf_filter_bg=0x7f080134;

        public static int bookshelf_filter_bg_normal=0x7f080135;

        public static int bookshelf_filter_bg_press=0x7f080136;

        public static int bookshelf_filter_item_bk_v5=0x7f080137;

        public static int bookshelf_icon_edit=0x7f080138;

        public static int bookshelf_icon_filter=0x7f080139;

        public static int btn_ar_scene9_intro_model_a1=0x7f08013a;

        public static int btn_ar_scene9_intro_model_a2=0x7f08013b;

        public static int btn_ar_scene9_intro_model_a3=0x7f08013c;

        public static int btn_ar_scene9_intro_model_a4=0x7f08013d;

        public static int btn_ar_scene9_intro_model_a5=0x7f08013e;

        public static int btn_ar_scene9_intro_model_b1=0x7f08013f;

        public static int btn_ar_scene9_intro_model_b2=0x7f080140;

        public static int btn_ar_scene9_intro_model_b3=0x7f080141;

        public static int btn_ar_scene9_intro_model_b4=0x7f080142;

        public static int btn_ar_scene9_intro_model_b5=0x7f080143;

        public static int btn_ar_scene9_intro_scene=0x7f080144;

        public static int btn_ar_scene9_main_0=0x7f080145;

        public static int btn_ar_scene9_main_1=0x7f080146;

        public static int btn_ar_scene9_main_2=0x7f080147;

        public static int btn_ar_scene9_photo_2models=0x7f080148;

        public static int btn_ar_scene9_photo_model_a1=0x7f080149;

        public static int btn_ar_scene9_photo_model_a2=0x7f08014a;

        public static int btn_ar_scene9_photo_model_a3=0x7f08014b;

        public static int btn_ar_scene9_photo_model_a4=0x7f08014c;

        public static int btn_ar_scene9_photo_model_b1=0x7f08014d;

        public static int btn_ar_scene9_photo_model_b2=0x7f08014e;

        public static int btn_ar_scene9_photo_model_b3=0x7f08014f;

        public static int btn_ar_scene9_photo_model_b4=0x7f080150;

        public static int btn_ar_scene9_photobook=0x7f080151;

        public static int btn_ar_scene9_studio=0x7f080152;
        public static int btn_minus=0x7f080153;
        public static int btn_minus_disable=0x7f080154;
        public static int btn_plus=0x7f080155;
        public static int btn_plus_disable=0x7f080156;
        public static int c0=0x7f080157;
        public static int c1=0x7f080158;
        public static int c2=0x7f080159;
        public static int c3=0x7f08015a;
        public static int c4=0x7f08015b;
        public static int c5=0x7f08015c;
        public static int c6=0x7f08015d;
        public static int c7=0x7f08015e;
        public static int c8=0x7f08015f;
        public static int c9=0x7f080160;
        public static int chapter_list_divider=0x7f080161;
        public static int clip=0x7f080162;
        public static int cmtool_bookmark=0x7f080163;
        public static int cmtool_bookmark_disable=0x7f080164;
        public static int cmtool_unbookmark=0x7f080165;
        public static int cover_back_bg=0x7f080166;
        public static int cover_white_bg=0x7f080167;
        public static int cue_01=0x7f080168;
        public static int cue_01_pad=0x7f080169;
        public static int cue_02=0x7f08016a;
        public static int cue_02_pad=0x7f08016b;
        public static int cue_03=0x7f08016c;
        public static int cue_03_pad=0x7f08016d;
        public static int cue_04=0x7f08016e;
        public static int cue_04_pad=0x7f08016f;
        public static int cue_05=0x7f080170;
        public static int cue_05_pad=0x7f080171;
        public static int cue_06=0x7f080172;
        public static int cue_06_pad=0x7f080173;
        public static int cue_07=0x7f080174;
        public static int cue_07_pad=0x7f080175;
        public static int cue_08=0x7f080176;
        public static int cue_08_pad=0x7f080177;
        public static int cue_09=0x7f080178;
        public static int cue_09_pad=0x7f080179;
        public static int cue_09h=0x7f08017a;
        public static int cue_09h_pad=0x7f08017b;
        public static int cue_10=0x7f08017c;
        public static int cue_10_pad=0x7f08017d;
        public static int cue_11=0x7f08017e;
        public static int cue_11_pad=0x7f08017f;
        public static int cue_12=0x7f080180;
        public static int cue_12_pad=0x7f080181;
        public static int cue_13=0x7f080182;
        public static int cue_13_pad=0x7f080183;
        public static int cue_14=0x7f080184;
        public static int cue_14_pad=0x7f080185;
        public static int cue_15=0x7f080186;
        public static int cue_15_pad=0x7f080187;
        public static int cue_16=0x7f080188;
        public static int cue_16_pad=0x7f080189;
        public static int cue_17=0x7f08018a;
        public static int cue_17_pad=0x7f08018b;
        public static int day_normal=0x7f08018c;
        public static int day_on=0x7f08018d;
        public static int def_audiobook=0x7f08018e;
        public static int def_chapter=0x7f08018f;
        public static int dev_cover_5_2=0x7f080190;
        public static int dev_series_5_2=0x7f080191;
        public static int device_bg=0x7f080192;
        public static int dot=0x7f080193;
        public static int dot2=0x7f080194;
        public static int edit_frame=0x7f080195;
        public static int edit_triangle_down=0x7f080196;
        public static int edit_triangle_up=0x7f080197;
        public static int epb_drag_x=0x7f080198;
        public static int epb_drag_x_epaper=0x7f080199;
        public static int footer_btn_audio=0x7f08019a;
        public static int footer_btn_audio_on=0x7f08019b;
        public static int footer_btn_bg=0x7f08019c;
        public static int footer_btn_bg_over=0x7f08019d;
        public static int footer_btn_blog=0x7f08019e;
        public static int footer_btn_booklist=0x7f08019f;
        public static int footer_btn_mission=0x7f0801a0;
        public static int footer_btn_shelf=0x7f0801a1;
        public static int hd_blog=0x7f0801a2;
        public static int hd_event=0x7f0801a3;
        public static int hd_listen=0x7f0801a4;
        public static int hd_setting=0x7f0801a5;
        public static int highlight=0x7f0801a6;
        public static int icon_3dbook=0x7f0801a7;
        public static int icon_3dcover=0x7f0801a8;
        public static int icon_arrowdw2=0x7f0801a9;
        public static int icon_arrowdw3=0x7f0801aa;
        public static int icon_arrowup2=0x7f0801ab;
        public static int icon_arrowup3=0x7f0801ac;
        public static int icon_bookmark=0x7f0801ad;
        public static int icon_buypad=0x7f0801ae;
        public static int icon_cht=0x7f0801af;
        public static int icon_collect_2=0x7f0801b0;
        public static int icon_downloaded56=0x7f0801b1;
        public static int icon_favor=0x7f0801b2;
        public static int icon_favor_e=0x7f0801b3;
        public static int icon_follow=0x7f0801b4;
        public static int icon_follow_e=0x7f0801b5;
        public static int icon_menu=0x7f0801b6;
        public static int icon_read=0x7f0801b7;
        public static int icon_unbookmark=0x7f0801b8;
        public static int icon_uncollect=0x7f0801b9;
        public static int icon_undownload56=0x7f0801ba;
        public static int icon_unfavor=0x7f0801bb;
        public static int icon_unfavor_e=0x7f0801bc;
        public static int icon_unfollow=0x7f0801bd;
        public static int icon_unfollow_e=0x7f0801be;
        public static int icon_unread=0x7f0801bf;
        public static int icon_watching56=0x7f0801c0;
        public static int left_phone=0x7f0801c1;
        public static int loading_garland=0x7f0801c2;
        public static int loading_garland_dark=0x7f0801c3;
        public static int loading_garland_darkgray=0x7f0801c4;
        public static int loading_garland_paper=0x7f0801c5;
        public static int mission_item_circle_imgbk=0x7f0801c6;
        public static int module_list_divider=0x7f0801c7;
        public static int module_vertical_list_divider=0x7f0801c8;
        public static int multi_blog=0x7f0801c9;
        public static int multi_category=0x7f0801ca;
        public static int multi_charts=0x7f0801cb;
        public static int multi_daily=0x7f0801cc;
        public static int multi_followed=0x7f0801cd;
        public static int multi_limit=0x7f0801ce;
        public static int multi_listen=0x7f0801cf;
        public static int multi_new=0x7f0801d0;
        public static int multi_read=0x7f0801d1;
        public static int multi_usual=0x7f0801d2;
        public static int navigation=0x7f0801d3;
        public static int navigation_1=0x7f0801d4;
        public static int navigation_2=0x7f0801d5;
        public static int navigation_3=0x7f0801d6;
        public static int navigation_4=0x7f0801d7;
        public static int night_normal=0x7f0801d8;
        public static int night_on=0x7f0801d9;
        public static int no_download=0x7f0801da;
        public static int no_download_pad=0x7f0801db;
        public static int no_import=0x7f0801dc;
        public static int no_import_pad=0x7f0801dd;
        public static int no_note_pad=0x7f0801de;
        public static int no_note_phone=0x7f0801df;
        public static int nobook_ipad=0x7f0801e0;
        public static int painting=0x7f0801e1;
        public static int paper_normal=0x7f0801e2;
        public static int paper_on=0x7f0801e3;
        public static int pdf_cut_dotted=0x7f0801e4;
        public static int pic_book=0x7f0801e5;
        public static int pic_coupon=0x7f0801e6;
        public static int pic_experience=0x7f0801e7;
        public static int pic_gift=0x7f0801e8;
        public static int pic_gotpoint=0x7f0801e9;
        public static int push_icon=0x7f0801ea;
        public static int reader_menu_book_cut_btn=0x7f0801eb;
        public static int reader_menu_book_mark_style1_btn=0x7f0801ec;
        public static int record_clip=0x7f0801ed;
        public static int right_phone=0x7f0801ee;
        public static int rv_divider_blog_recommend_list=0x7f0801ef;
        public static int rv_divider_track_list=0x7f0801f0;
        public static int setting_close=0x7f0801f1;
        public static int setting_daynight=0x7f0801f2;
        public static int setting_horizontal=0x7f0801f3;
        public static int setting_lock=0x7f0801f4;
        public static int setting_open=0x7f0801f5;
        public static int setting_unlock=0x7f0801f6;
        public static int setting_vertical=0x7f0801f7;
        public static int sketch_100_on=0x7f0801f8;
        public static int sketch_25_on=0x7f0801f9;
        public static int sketch_50_on=0x7f0801fa;
        public static int sketch_75_on=0x7f0801fb;
        public static int sketch_b_on=0x7f0801fc;
        public static int sketch_b_sel=0x7f0801fd;
        public static int sketch_brushframe=0x7f0801fe;
        public static int sketch_colorframe=0x7f0801ff;
        public static int sketch_eraser=0x7f080200;
        public static int sketch_eraser_btn=0x7f080201;
        public static int sketch_eraser_nor=0x7f080202;
        public static int sketch_g_on=0x7f080203;
        public static int sketch_g_sel=0x7f080204;
        public static int sketch_pen=0x7f080205;
        public static int sketch_pen_btn=0x7f080206;
        public static int sketch_pen_nor=0x7f080207;
        public static int sketch_r_on=0x7f080208;
        public static int sketch_r_sel=0x7f080209;
        public static int sketch_y_on=0x7f08020a;
        public static int sketch_y_sel=0x7f08020b;
        public static int sorting_check_02_phone=0x7f08020c;
        public static int speed_05=0x7f08020d;
        public static int speed_08=0x7f08020e;
        public static int speed_10=0x7f08020f;
        public static int speed_12=0x7f080210;
        public static int speed_15=0x7f080211;
        public static int speed_20=0x7f080212;
        public static int tag_blue=0x7f080213;
        public static int tag_green=0x7f080214;
        public static int tag_pink=0x7f080215;
        public static int tag_white=0x7f080216;
        public static int tag_yellow=0x7f080217;
        public static int tips_ar06=0x7f080218;
        public static int tips_ar06_pad=0x7f080219;
        public static int tips_ar_scene17_01=0x7f08021a;
        public static int tips_ar_scene17_01_pad=0x7f08021b;
        public static int tips_ar_scene17_02=0x7f08021c;
        public static int tips_ar_scene17_02_pad=0x7f08021d;
        public static int tips_book_shelf_01=0x7f08021e;
        public static int tips_book_shelf_01_pad=0x7f08021f;
        public static int tips_book_shelf_02=0x7f080220;
        public static int tips_book_shelf_02_pad=0x7f080221;
        public static int tips_book_shelf_03=0x7f080222;
        public static int tips_book_shelf_03_pad=0x7f080223;
        public static int tips_book_shelf_04=0x7f080224;
        public static int tips_book_shelf_04_pad=0x7f080225;
        public static int tips_book_shelf_ar=0x7f080226;
        public static int tips_book_shelf_ar_pad=0x7f080227;
        public static int tips_import=0x7f080228;
        public static int tips_import_pad=0x7f080229;
        public static int tips_photobook=0x7f08022a;
        public static int tips_photobook_pad=0x7f08022b;
        public static int tittle_clip=0x7f08022c;
        public static int tool_audiobook_over=0x7f08022d;
        public static int tool_booklist_over=0x7f08022e;
        public static int tool_mission_over=0x7f08022f;
        public static int tool_my_over=0x7f080230;
        public static int tool_speedread_over=0x7f080231;
        public static int toolbar_audio_checked_selector=0x7f080232;
        public static int toolbar_audio_selector=0x7f080233;
        public static int toolbar_book_selector=0x7f080234;
        public static int toolbar_buy_selector=0x7f080235;
        public static int toolbar_epub_checked_selector=0x7f080236;
        public static int toolbar_epub_selector=0x7f080237;
        public static int toolbar_pdf_checked_selector=0x7f080238;
        public static int toolbar_pdf_selector=0x7f080239;
        public static int top01=0x7f08023a;
        public static int top02=0x7f08023b;
        public static int top03=0x7f08023c;
        public static int top04=0x7f08023d;
        public static int top05=0x7f08023e;
        public static int top06=0x7f08023f;
        public static int top07=0x7f080240;
        public static int top08=0x7f080241;
        public static int top09=0x7f080242;
        public static int top10=0x7f080243;
        public static int top11=0x7f080244;
        public static int top12=0x7f080245;
        public static int top13=0x7f080246;
        public static int top14=0x7f080247;
        public static int top15=0x7f080248;
        public static int top16=0x7f080249;
        public static int top17=0x7f08024a;
        public static int top18=0x7f08024b;
        public static int top19=0x7f08024c;
        public static int top20=0x7f08024d;
        public static int tts_no_voice=0x7f08024e;
        public static int tts_pause_btn=0x7f08024f;
        public static int tts_play_btn=0x7f080250;
        public static int tts_voice=0x7f080251;
        public static int white_background_with_black_end=0x7f080252;
    }

    public static final class id {
        public static int layout_stamps=0x7f0a0429;
        public static int layout_unlogin=0x7f0a042a;
        public static int lbs_login_button_space=0x7f0a042b;
        public static int left=0x7f0a042c;
        public static int light_imga=0x7f0a0431;
        public static int light_imgb=0x7f0a0432;
        public static int light_seekBar=0x7f0a0433;
        public static int lineMenu=0x7f0a0436;
        public static int line_1=0x7f0a0437;
        public static int line_register=0x7f0a0438;
        public static int linearLayout1=0x7f0a043a;
        public static int list_container=0x7f0a043c;
        public static int llDelete=0x7f0a043e;
        public static int llEdit=0x7f0a043f;
        public static int llSpace=0x7f0a0440;
        public static int ll_article_loading_fail=0x7f0a0441;
        public static int ll_format_container=0x7f0a0442;
        public static int ll_group_layout_sso_btn=0x7f0a0443;
        public static int ll_pkg_list_layout=0x7f0a0444;
        public static int ll_reader_tool_color_mode_day=0x7f0a0445;
        public static int ll_reader_tool_color_mode_night=0x7f0a0446;
        public static int ll_reader_tool_color_mode_yellow=0x7f0a0447;
        public static int ll_reader_tool_format=0x7f0a0448;
        public static int ll_reader_tool_format_audio=0x7f0a0449;
        public static int ll_reader_tool_format_epub=0x7f0a044a;
        public static int ll_reader_tool_format_pdf=0x7f0a044b;
        public static int ll_reader_tool_list_item_book_info=0x7f0a044c;
        public static int ll_reader_tool_list_item_bookmark=0x7f0a044d;
        public static int ll_reader_tool_list_item_collect=0x7f0a044e;
        public static int ll_reader_tool_list_item_draw=0x7f0a044f;
        public static int ll_reader_tool_list_item_quick_flip=0x7f0a0450;
        public static int ll_reader_tool_list_item_screenshot=0x7f0a0451;
        public static int ll_reader_tool_list_item_setting=0x7f0a0452;
        public static int ll_reader_tool_list_item_share=0x7f0a0453;
        public static int ll_reader_tool_seek_layout=0x7f0a0454;
        public static int ll_reader_tool_setting_epub2=0x7f0a0455;
        public static int ll_reader_tool_setting_pdf=0x7f0a0456;
        public static int ll_search_title=0x7f0a0457;
        public static int ll_shelf_list_layout=0x7f0a0458;
        public static int load_animation_img=0x7f0a045a;
        public static int load_animation_layout=0x7f0a045b;
        public static int load_animaton=0x7f0a045c;
        public static int loading=0x7f0a045d;
        public static int local_bg_view=0x7f0a045e;
        public static int local_cover_mode=0x7f0a045f;
        public static int local_list_mode=0x7f0a0460;
        public static int local_toolbar_layout=0x7f0a0461;
        public static int locale=0x7f0a0462;
        public static int login=0x7f0a0463;
        public static int login_10018=0x7f0a0464;
        public static int login_10018_expired=0x7f0a0465;
        public static int login_10099=0x7f0a0466;
        public static int low=0x7f0a0467;
        public static int ltr=0x7f0a0468;
        public static int lvPackage=0x7f0a0469;
        public static int lv_mission_list=0x7f0a046a;
        public static int lv_record_list=0x7f0a046b;
        public static int mainContainer=0x7f0a046d;
        public static int main_back_header=0x7f0a046e;
        public static int main_container=0x7f0a046f;
        public static int main_content_layout=0x7f0a0470;
        public static int main_content_transparent_bg_view=0x7f0a0471;
        public static int main_default_header=0x7f0a0472;
        public static int main_download_list_layout=0x7f0a0473;
        public static int main_filter_layout=0x7f0a0474;
        public static int main_footer_layout=0x7f0a0475;
        public static int main_footer_list_layout=0x7f0a0476;
        public static int main_footer_tab2_imgV=0x7f0a0477;
        public static int main_footer_tab2_layout=0x7f0a0478;
        public static int main_footer_tab2_txtV=0x7f0a0479;
        public static int main_footer_tab3_imgV=0x7f0a047a;
        public static int main_footer_tab3_layout=0x7f0a047b;
        public static int main_footer_tab3_tips_txtV=0x7f0a047c;
        public static int main_footer_tab3_txtV=0x7f0a047d;
        public static int main_footer_tab5_imgV=0x7f0a047e;
        public static int main_footer_tab5_layout=0x7f0a047f;
        public static int main_footer_tab5_tips_txtV=0x7f0a0480;
        public static int main_footer_tab5_txtV=0x7f0a0481;
        public static int main_footer_tab6_imgV=0x7f0a0482;
        public static int main_footer_tab6_layout=0x7f0a0483;
        public static int main_footer_tab6_txtV=0x7f0a0484;
        public static int main_footer_tab7_imgV=0x7f0a0485;
        public static int main_footer_tab7_layout=0x7f0a0486;
        public static int main_footer_tab7_txtV=0x7f0a0487;
        public static int main_fram=0x7f0a0488;
        public static int main_frame=0x7f0a0489;
        public static int main_full_layout=0x7f0a048a;
        public static int main_header_arrow_btn=0x7f0a048b;
        public static int main_header_arrow_imgV=0x7f0a048c;
        public static int main_header_back_btn=0x7f0a048d;
        public static int main_header_back_title_txtV=0x7f0a048e;
        public static int main_header_download_icon=0x7f0a048f;
        public static int main_header_download_list_btn=0x7f0a0490;
        public static int main_header_layout=0x7f0a0491;
        public static int main_header_layout_center=0x7f0a0492;
        public static int main_header_layout_left=0x7f0a0493;
        public static int main_header_layout_right=0x7f0a0494;
        public static int main_header_list_layout=0x7f0a0495;
        public static int main_header_menu_btn=0x7f0a0496;
        public static int main_header_menu_img=0x7f0a0497;
        public static int main_header_mission_end_time_txtV=0x7f0a0498;
        public static int main_header_mission_icon=0x7f0a0499;
        public static int main_header_mission_point_txtV=0x7f0a049a;
        public static int main_header_mission_record_btn=0x7f0a049b;
        public static int main_header_right_container_01=0x7f0a049c;
        public static int main_header_search_btn=0x7f0a049d;
        public static int main_header_setting_btn=0x7f0a049e;
        public static int main_header_setting_icon=0x7f0a049f;
        public static int main_header_title=0x7f0a04a0;
        public static int main_header_title_iv=0x7f0a04a1;
        public static int main_header_title_layout=0x7f0a04a2;
        public static int main_header_title_txtV=0x7f0a04a3;
        public static int main_layout=0x7f0a04a4;
        public static int main_mission_header=0x7f0a04a5;
        public static int main_notification_layout=0x7f0a04a6;
        public static int mark_layout=0x7f0a04a7;
        public static int maximizeContainer=0x7f0a04c1;
        public static int memo_text=0x7f0a04c4;
        public static int memo_tip_iv=0x7f0a04c5;
        public static int memo_tip_text=0x7f0a04c6;
        public static int menuContainer=0x7f0a04c7;
        public static int menu_container=0x7f0a04c8;
        public static int mid_1=0x7f0a04cc;
        public static int mid_2=0x7f0a04cd;
        public static int mid_3=0x7f0a04ce;
        public static int minibar=0x7f0a04d1;
        public static int mission_category_list=0x7f0a04d2;
        public static int mission_date=0x7f0a04d3;
        public static int mission_description=0x7f0a04d4;
        public static int mission_exchange_input=0x7f0a04d5;
        public static int mission_img=0x7f0a04d6;
        public static int mission_recordtype_list=0x7f0a04d7;
        public static int mission_title=0x7f0a04d8;
        public static int multi_theme_container=0x7f0a04f9;
        public static int multipleChoice=0x7f0a04fa;
        public static int multipleChoiceModal=0x7f0a04fb;
        public static int mydoc_editnote_view=0x7f0a04fd;
        public static int mydoc_filter_layout=0x7f0a04fe;
        public static int mydoc_filter_list=0x7f0a04ff;
        public static int mydoc_show_editmemo_view=0x7f0a0500;
        public static int mydoc_show_editnote_view=0x7f0a0501;
        public static int mydoc_show_image_note_view=0x7f0a0502;
        public static int mydocument_book_chapter_name_text=0x7f0a0503;
        public static int mydocument_book_page_text=0x7f0a0504;
        public static int mydocument_drawline=0x7f0a0505;
        public static int mydocument_drawline_note=0x7f0a0506;
        public static int mydocument_drawline_note_layout=0x7f0a0507;
        public static int mydocument_empty=0x7f0a0508;
        public static int mydocument_filter_btn=0x7f0a0509;
        public static int mydocument_layout=0x7f0a050a;
        public static int mydocument_list=0x7f0a050b;
        public static int mydocument_list_element=0x7f0a050c;
        public static int mydocument_picture=0x7f0a050d;
        public static int mydocument_picture_memo=0x7f0a050e;
        public static int mydocument_picture_memo_layout=0x7f0a050f;
        public static int mydocument_picture_tag_book_name_text=0x7f0a0510;
        public static int mydocument_picture_tag_img=0x7f0a0511;
        public static int mydocument_picture_tag_text=0x7f0a0512;
        public static int mydocument_sort_btn=0x7f0a0513;
        public static int mydocument_sort_icon_date=0x7f0a0514;
        public static int mydocument_sort_icon_name=0x7f0a0515;
        public static int mydocument_sort_img=0x7f0a0516;
        public static int mydocument_sort_text=0x7f0a0517;
        public static int mydocument_txt=0x7f0a0518;
        public static int navigation_img=0x7f0a0520;
        public static int never=0x7f0a0521;
        public static int new_epub3_thumbnail_generator_layout=0x7f0a0525;
        public static int next_btn=0x7f0a0526;
        public static int next_chapter_name=0x7f0a0527;
        public static int nighe_setting=0x7f0a0528;
        public static int nighe_slipButton=0x7f0a0529;
        public static int night_mode=0x7f0a052a;
        public static int no=0x7f0a052b;
        public static int none=0x7f0a052e;
        public static int normal=0x7f0a052f;
        public static int noteBtn=0x7f0a0531;
        public static int notifyDownloadPadFragment=0x7f0a0535;
        public static int notify_download_count_TxV=0x7f0a0536;
        public static int notify_new_pkg_count_TxV=0x7f0a0537;
        public static int notify_pad_bottom_line=0x7f0a0538;
        public static int notify_pad_top_line=0x7f0a0539;
        public static int notify_push_msg_count_TxV=0x7f0a053a;
        public static int official_website_layout=0x7f0a053d;
        public static int omiaContainer=0x7f0a053e;
        public static int onDown=0x7f0a0540;
        public static int onLongPress=0x7f0a0542;
        public static int onMove=0x7f0a0543;
        public static int operation_tips_content_image=0x7f0a0554;
        public static int operation_tips_root_layout=0x7f0a0555;
        public static int other_book_icon=0x7f0a0557;
        public static int other_book_number=0x7f0a0558;
        public static int other_book_time_icon=0x7f0a0559;
        public static int other_book_time_number=0x7f0a055a;
        public static int other_book_time_title=0x7f0a055b;
        public static int other_book_title=0x7f0a055c;
        public static int other_chapter_icon=0x7f0a055d;
        public static int other_chapter_number=0x7f0a055e;
        public static int other_chapter_time_icon=0x7f0a055f;
        public static int other_chapter_time_number=0x7f0a0560;
        public static int other_chapter_time_title=0x7f0a0561;
        public static int other_chapter_title=0x7f0a0562;
        public static int outsideInset=0x7f0a0564;
        public static int outsideOverlay=0x7f0a0565;
        public static int page_back=0x7f0a056a;
        public static int page_bg_1=0x7f0a056b;
        public static int page_bg_2=0x7f0a056c;
        public static int page_bg_3=0x7f0a056d;
        public static int page_bg_4=0x7f0a056e;
        public static int page_bg_5=0x7f0a056f;
        public static int page_text=0x7f0a0570;
        public static int page_thumb=0x7f0a0571;
        public static int pager=0x7f0a0572;
        public static int pager_container=0x7f0a0573;
        public static int paintBtn=0x7f0a0574;
        public static int paintLine=0x7f0a0575;
        public static int panit_bar_cancel_Btn=0x7f0a0576;
        public static int panit_bar_color_Btn=0x7f0a0577;
        public static int panit_bar_delete_Btn=0x7f0a0578;
        public static int panit_bar_move_Btn=0x7f0a0579;
        public static int panit_bar_pen_Btn=0x7f0a057a;
        public static int panit_bar_popup_color_b_Btn=0x7f0a057b;
        public static int panit_bar_popup_color_b_frame=0x7f0a057c;
        public static int panit_bar_popup_color_g_Btn=0x7f0a057d;
        public static int panit_bar_popup_color_g_frame=0x7f0a057e;
        public static int panit_bar_popup_color_layout=0x7f0a057f;
        public static int panit_bar_popup_color_r_Btn=0x7f0a0580;
        public static int panit_bar_popup_color_r_frame=0x7f0a0581;
        public static int panit_bar_popup_color_selected=0x7f0a0582;
        public static int panit_bar_popup_color_y_Btn=0x7f0a0583;
        public static int panit_bar_popup_color_y_frame=0x7f0a0584;
        public static int panit_bar_popup_opacity_100=0x7f0a0585;
        public static int panit_bar_popup_opacity_25=0x7f0a0586;
        public static int panit_bar_popup_opacity_50=0x7f0a0587;
        public static int panit_bar_popup_opacity_75=0x7f0a0588;
        public static int panit_bar_popup_opacity_selected=0x7f0a0589;
        public static int panit_bar_popup_pen_brush_1_Btn=0x7f0a058a;
        public static int panit_bar_popup_pen_brush_1_frame=0x7f0a058b;
        public static int panit_bar_popup_pen_brush_2_Btn=0x7f0a058c;
        public static int panit_bar_popup_pen_brush_2_frame=0x7f0a058d;
        public static int panit_bar_popup_pen_brush_3_Btn=0x7f0a058e;
        public static int panit_bar_popup_pen_brush_3_frame=0x7f0a058f;
        public static int panit_bar_popup_pen_brush_4_Btn=0x7f0a0590;
        public static int panit_bar_popup_pen_brush_4_frame=0x7f0a0591;
        public static int panit_bar_popup_pen_layout=0x7f0a0592;
        public static int panit_bar_popup_pen_select_Btn=0x7f0a0593;
        public static int panit_bar_popup_pen_selected=0x7f0a0594;
        public static int panit_bar_save_Btn=0x7f0a0595;
        public static int panit_bar_undo_Btn=0x7f0a0596;
        public static int pdf_activity_bookmark_l=0x7f0a059f;
        public static int pdf_activity_bookmark_r=0x7f0a05a0;
        public static int pdf_activity_cutview=0x7f0a05a1;
        public static int pdf_activity_drawviewex=0x7f0a05a2;
        public static int pdf_draw_tool_layout=0x7f0a05a3;
        public static int pdf_extend_layout=0x7f0a05a4;
        public static int pg_chapter_loading=0x7f0a05a7;
        public static int pg_coupon_sending=0x7f0a05a8;
        public static int pie_chart=0x7f0a05a9;
        public static int pie_ic1=0x7f0a05aa;
        public static int pie_ic2=0x7f0a05ab;
        public static int pie_ic3=0x7f0a05ac;
        public static int pie_ic4=0x7f0a05ad;
        public static int pie_layout1=0x7f0a05ae;
        public static int pie_layout2=0x7f0a05af;
        public static int pie_layout3=0x7f0a05b0;
        public static int pie_layout4=0x7f0a05b1;
        public static int pie_number1=0x7f0a05b2;
        public static int pie_number2=0x7f0a05b3;
        public static int pie_number3=0x7f0a05b4;
        public static int pie_number4=0x7f0a05b5;
        public static int pie_title1=0x7f0a05b6;
        public static int pie_title2=0x7f0a05b7;
        public static int pie_title3=0x7f0a05b8;
        public static int pie_title4=0x7f0a05b9;
        public static int pinkBtn=0x7f0a05bb;
        public static int pinkLayout=0x7f0a05bc;
        public static int pkg_list_view=0x7f0a05bd;
        public static int player=0x7f0a05be;
        public static int popLayout=0x7f0a05c0;
        public static int ppdf_change_page_alert_layout=0x7f0a05c3;
        public static int ppdf_main_container=0x7f0a05c4;
        public static int ppdf_popLayout=0x7f0a05c5;
        public static int ppdf_reader_alert_layout=0x7f0a05c6;
        public static int prev_btn=0x7f0a05c8;
        public static int previewPager=0x7f0a05c9;
        public static int privacyConfirmContainer=0x7f0a05cb;
        public static int privacyContainer=0x7f0a05cc;
        public static int privacyText1=0x7f0a05cd;
        public static int privacyText2=0x7f0a05ce;
        public static int publishdate=0x7f0a05d3;
        public static int publisher=0x7f0a05d4;
        public static int pushItemListView=0x7f0a05d5;
        public static int push_child_Layout=0x7f0a05d6;
        public static int push_empty_view=0x7f0a05d7;
        public static int push_frontView=0x7f0a05d8;
        public static int push_img=0x7f0a05d9;
        public static int push_item_list_base_back=0x7f0a05da;
        public static int push_item_parent=0x7f0a05db;
        public static int push_list_content=0x7f0a05dc;
        public static int push_list_content_li=0x7f0a05dd;
        public static int push_list_expend_content=0x7f0a05de;
        public static int push_list_expend_li=0x7f0a05df;
        public static int push_list_time_tv=0x7f0a05e0;
        public static int push_list_title_tv=0x7f0a05e1;
        public static int quick_menu_Info_Layout=0x7f0a05e2;
        public static int quick_menu_animation_Layout=0x7f0a05e3;
        public static int quick_menu_catalog_Btn=0x7f0a05e4;
        public static int quick_menu_info_Btn=0x7f0a05e5;
        public static int quick_menu_mark_Btn=0x7f0a05e6;
        public static int quick_menu_note_Btn=0x7f0a05e7;
        public static int quick_menu_paint_Btn=0x7f0a05e8;
        public static int quick_menu_toolBar=0x7f0a05e9;
        public static int quick_menu_toolBar_Layout=0x7f0a05ea;
        public static int quick_tool_back_btn=0x7f0a05eb;
        public static int quick_tool_bookmark_btn=0x7f0a05ec;
        public static int quick_tool_catalog_btn=0x7f0a05ed;
        public static int quick_tool_fb_publish_btn=0x7f0a05ee;
        public static int quick_tool_last_btn=0x7f0a05ef;
        public static int quick_tool_next_btn=0x7f0a05f0;
        public static int quick_tool_right_btn_layout=0x7f0a05f1;
        public static int read_progress=0x7f0a05f5;
        public static int reader_action_lastchapter=0x7f0a05f6;
        public static int reader_action_nextchapter=0x7f0a05f7;
        public static int reader_action_prevchapter=0x7f0a05f8;
        public static int reader_actionbar_back=0x7f0a05f9;
        public static int reader_actionbar_download_format=0x7f0a05fa;
        public static int reader_actionbar_fb_share=0x7f0a05fb;
        public static int reader_actionbar_gallery=0x7f0a05fc;
        public static int reader_actionbar_layout_gallery=0x7f0a05fd;
        public static int reader_actionbar_layout_seek=0x7f0a05fe;
        public static int reader_actionbar_menu=0x7f0a05ff;
        public static int reader_actionbar_publish=0x7f0a0600;
        public static int reader_actionbar_report=0x7f0a0601;
        public static int reader_actionbar_seeker=0x7f0a0602;
        public static int reader_actionbar_setting=0x7f0a0603;
        public static int reader_book_info_author=0x7f0a0604;
        public static int reader_book_info_book_author_edit_btn=0x7f0a0605;
        public static int reader_book_info_book_cover=0x7f0a0606;
        public static int reader_book_info_book_cover_edit_btn=0x7f0a0607;
        public static int reader_book_info_book_description_edit_btn=0x7f0a0608;
        public static int reader_book_info_book_name=0x7f0a0609;
        public static int reader_book_info_book_name_edit_btn=0x7f0a060a;
        public static int reader_book_info_description=0x7f0a060b;
        public static int reader_book_info_edit_dialog_cancel=0x7f0a060c;
        public static int reader_book_info_edit_dialog_et=0x7f0a060d;
        public static int reader_book_info_edit_dialog_title=0x7f0a060e;
        public static int reader_book_info_edit_dialog_yes=0x7f0a060f;
        public static int reader_book_info_format=0x7f0a0610;
        public static int reader_book_info_publishTime=0x7f0a0611;
        public static int reader_book_info_publishTime_layout=0x7f0a0612;
        public static int reader_color_mode_selector_layout=0x7f0a0613;
        public static int reader_download_format_audio=0x7f0a0614;
        public static int reader_download_format_epub=0x7f0a0615;
        public static int reader_download_format_pdf=0x7f0a0616;
        public static int reader_edit_book_description_back_btn=0x7f0a0617;
        public static int reader_edit_book_description_et=0x7f0a0618;
        public static int reader_edit_book_description_save_btn=0x7f0a0619;
        public static int reader_end_page_back=0x7f0a061a;
        public static int reader_end_page_cutcount=0x7f0a061b;
        public static int reader_end_page_cutcount_img=0x7f0a061c;
        public static int reader_end_page_markcount=0x7f0a061d;
        public static int reader_end_page_markcount_img=0x7f0a061e;
        public static int reader_end_page_notecount=0x7f0a061f;
        public static int reader_end_page_notecount_img=0x7f0a0620;
        public static int reader_end_page_tuyacount=0x7f0a0621;
        public static int reader_end_page_tuyacount_img=0x7f0a0622;
        public static int reader_finish_image=0x7f0a0623;
        public static int reader_format_tool_divider_epub=0x7f0a0624;
        public static int reader_gallery=0x7f0a0625;
        public static int reader_img_viewer=0x7f0a0626;
        public static int reader_load_back=0x7f0a0627;
        public static int reader_load_fail_img=0x7f0a0628;
        public static int reader_load_fail_txtV1=0x7f0a0629;
        public static int reader_load_fail_txtV2=0x7f0a062a;
        public static int reader_load_img=0x7f0a062b;
        public static int reader_load_img_bottom=0x7f0a062c;
        public static int reader_load_img_middle=0x7f0a062d;
        public static int reader_load_img_progressbar=0x7f0a062e;
        public static int reader_load_progress_text=0x7f0a062f;
        public static int reader_load_text=0x7f0a0630;
        public static int reader_load_timeout_img=0x7f0a0631;
        public static int reader_load_timeout_txtV1=0x7f0a0632;
        public static int reader_load_timeout_txtV2=0x7f0a0633;
        public static int reader_loading_layout=0x7f0a0634;
        public static int reader_open=0x7f0a0635;
        public static int reader_quick_menu_book_note_img=0x7f0a0636;
        public static int reader_quick_menu_book_note_txt=0x7f0a0637;
        public static int reader_quick_menu_catalog_chapter_nameV=0x7f0a0638;
        public static int reader_quick_menu_catalog_listView=0x7f0a0639;
        public static int reader_quick_menu_catalog_progressV=0x7f0a063a;
        public static int reader_quick_menu_catalog_readingV=0x7f0a063b;
        public static int reader_quick_menu_download_all_Btn=0x7f0a063c;
        public static int reader_quick_menu_highlight_chapter_nameV=0x7f0a063d;
        public static int reader_quick_menu_mark_ImgV=0x7f0a063e;
        public static int reader_quick_menu_mark_bg=0x7f0a063f;
        public static int reader_quick_menu_mark_chapter_nameV=0x7f0a0640;
        public static int reader_quick_menu_mark_chapter_percent=0x7f0a0641;
        public static int reader_quick_menu_mark_dateV=0x7f0a0642;
        public static int reader_quick_menu_mark_listView=0x7f0a0643;
        public static int reader_quick_menu_note_ImgV=0x7f0a0644;
        public static int reader_quick_menu_note_bg=0x7f0a0645;
        public static int reader_quick_menu_note_chapter_nameV=0x7f0a0646;
        public static int reader_quick_menu_note_contentV=0x7f0a0647;
        public static int reader_quick_menu_note_dateV=0x7f0a0648;
        public static int reader_quick_menu_note_listView=0x7f0a0649;
        public static int reader_quick_menu_note_noteV=0x7f0a064a;
        public static int reader_quick_menu_order_Btn=0x7f0a064b;
        public static int reader_quick_menu_order_Txv=0x7f0a064c;
        public static int reader_quick_menu_paint_ImgV=0x7f0a064d;
        public static int reader_quick_menu_paint_bg=0x7f0a064e;
        public static int reader_quick_menu_paint_chapter_nameV=0x7f0a064f;
        public static int reader_quick_menu_paint_dateV=0x7f0a0650;
        public static int reader_quick_menu_paint_listView=0x7f0a0651;
        public static int reader_quick_menu_paint_noteV=0x7f0a0652;
        public static int reader_quick_menu_paint_paintImgV=0x7f0a0653;
        public static int reader_seekbar_action_view_chapter=0x7f0a0654;
        public static int reader_seekbar_action_view_page=0x7f0a0655;
        public static int reader_statistic_bookmark_c1=0x7f0a0656;
        public static int reader_statistic_bookmark_c2=0x7f0a0657;
        // Resource id constants for the reader, shelf, report, search, settings and text views.
		public static int reader_statistic_bookmark_count = 0x7f0a0658;
		public static int reader_statistic_bookmark_img = 0x7f0a0659;
		public static int reader_statistic_bookmark_plus = 0x7f0a065a;
		public static int reader_statistic_bookmark_text = 0x7f0a065b;
		public static int reader_statistic_cut_c1 = 0x7f0a065c;
		public static int reader_statistic_cut_c2 = 0x7f0a065d;
		public static int reader_statistic_cut_count = 0x7f0a065e;
		public static int reader_statistic_cut_img = 0x7f0a065f;
		public static int reader_statistic_cut_plus = 0x7f0a0660;
		public static int reader_statistic_cut_text = 0x7f0a0661;
		public static int reader_statistic_dashline = 0x7f0a0662;
		public static int reader_statistic_note_c1 = 0x7f0a0663;
		public static int reader_statistic_note_c2 = 0x7f0a0664;
		public static int reader_statistic_note_count = 0x7f0a0665;
		public static int reader_statistic_note_img = 0x7f0a0666;
		public static int reader_statistic_note_plus = 0x7f0a0667;
		public static int reader_statistic_note_text = 0x7f0a0668;
		public static int reader_statistic_time = 0x7f0a0669;
		public static int reader_statistic_time_h1_img = 0x7f0a066a;
		public static int reader_statistic_time_h2_img = 0x7f0a066b;
		public static int reader_statistic_time_m1_img = 0x7f0a066c;
		public static int reader_statistic_time_m2_img = 0x7f0a066d;
		public static int reader_statistic_time_text = 0x7f0a066e;
		public static int reader_statistic_tuya_c1 = 0x7f0a066f;
		public static int reader_statistic_tuya_c2 = 0x7f0a0670;
		public static int reader_statistic_tuya_count = 0x7f0a0671;
		public static int reader_statistic_tuya_img = 0x7f0a0672;
		public static int reader_statistic_tuya_plus = 0x7f0a0673;
		public static int reader_statistic_tuya_text = 0x7f0a0674;
		public static int reader_tool_layout_rootview = 0x7f0a0675;
		public static int reader_tool_list_layout = 0x7f0a0676;
		public static int reader_tool_view = 0x7f0a0677;
		public static int reader_tools = 0x7f0a0678;
		public static int reader_trun_page_left = 0x7f0a0679;
		public static int reader_trun_page_right = 0x7f0a067a;
		public static int reader_water_mark_tv = 0x7f0a067b;
		public static int recommand_article_tab_layout = 0x7f0a067c;
		public static int recommend_article_empty = 0x7f0a067d;
		public static int recommend_article_empty_layout = 0x7f0a067e;
		public static int recommend_article_list_item_v5_1 = 0x7f0a067f;
		public static int recommend_article_list_item_v5_2 = 0x7f0a0680;
		public static int recycler_tab_layout = 0x7f0a0682;
		public static int recycler_tab_view_pager = 0x7f0a0683;
		public static int relativeLayout1 = 0x7f0a0684;
		public static int report_books_empty = 0x7f0a0685;
		public static int report_books_layout = 0x7f0a0686;
		public static int report_books_text = 0x7f0a0687;
		public static int report_btn_all = 0x7f0a0688;
		public static int report_btn_month = 0x7f0a0689;
		public static int report_btn_week = 0x7f0a068a;
		public static int report_favorite_layout = 0x7f0a068c;
		public static int report_iv_book1 = 0x7f0a068d;
		public static int report_iv_book2 = 0x7f0a068e;
		public static int report_iv_book3 = 0x7f0a068f;
		public static int report_iv_book4 = 0x7f0a0690;
		public static int report_iv_book5 = 0x7f0a0691;
		public static int report_other_layout = 0x7f0a0692;
		public static int right = 0x7f0a0695;
		public static int rightSpace = 0x7f0a0696;
		public static int rlAudioClose = 0x7f0a069b;
		public static int rlAudioCover = 0x7f0a069c;
		public static int rlCookies = 0x7f0a069d;
		public static int rlCover = 0x7f0a069e;
		public static int rlEditFollow = 0x7f0a069f;
		public static int rlEditRecord = 0x7f0a06a0;
		public static int rlMainContainer = 0x7f0a06a1;
		public static int rlMissionSettings = 0x7f0a06a2;
		public static int rlNotifyToPlaceObject = 0x7f0a06a3;
		public static int rlNotifyToPlaceShelf = 0x7f0a06a4;
		public static int rlOmiaBottom = 0x7f0a06a5;
		public static int rlScrollView = 0x7f0a06a6;
		public static int rlSpeed = 0x7f0a06a7;
		public static int rlSubContainer = 0x7f0a06a8;
		public static int rlTitle = 0x7f0a06a9;
		public static int rl_LaunchAR = 0x7f0a06aa;
		public static int rl_account_info = 0x7f0a06ab;
		public static int rl_audio_speed_option1 = 0x7f0a06ac;
		public static int rl_audio_speed_option2 = 0x7f0a06ad;
		public static int rl_audio_speed_option3 = 0x7f0a06ae;
		public static int rl_audio_speed_option4 = 0x7f0a06af;
		public static int rl_audio_speed_option5 = 0x7f0a06b0;
		public static int rl_booklist_item_contents_layout = 0x7f0a06b1;
		public static int rl_booklist_item_cover_layout = 0x7f0a06b2;
		public static int rl_bookname_container = 0x7f0a06b3;
		public static int rl_category_list_layout = 0x7f0a06b4;
		public static int rl_change_account = 0x7f0a06b5;
		public static int rl_click_turn_page_mod = 0x7f0a06b6;
		public static int rl_contact_us = 0x7f0a06b7;
		public static int rl_day_night_mode = 0x7f0a06b8;
		public static int rl_description = 0x7f0a06b9;
		public static int rl_description_container = 0x7f0a06ba;
		public static int rl_download_read = 0x7f0a06bb;
		public static int rl_epub3_contents_layout = 0x7f0a06bc;
		public static int rl_epub_contents_layout = 0x7f0a06bd;
		public static int rl_experience_info = 0x7f0a06be;
		public static int rl_fb_fans = 0x7f0a06bf;
		public static int rl_format_epub = 0x7f0a06c0;
		public static int rl_format_media = 0x7f0a06c1;
		public static int rl_format_pdf = 0x7f0a06c2;
		public static int rl_full_accumulationRate = 0x7f0a06c3;
		public static int rl_google_iap = 0x7f0a06c4;
		public static int rl_hami_personal_data_collection_notice = 0x7f0a06c5;
		public static int rl_hami_privacy_policy = 0x7f0a06c6;
		public static int rl_hami_terms_conditions = 0x7f0a06c7;
		public static int rl_info_author = 0x7f0a06c8;
		public static int rl_info_category = 0x7f0a06c9;
		public static int rl_info_format = 0x7f0a06ca;
		public static int rl_info_publishdate = 0x7f0a06cb;
		public static int rl_info_publisher = 0x7f0a06cc;
		public static int rl_init_password = 0x7f0a06cd;
		public static int rl_input_hint = 0x7f0a06ce;
		public static int rl_line_life = 0x7f0a06cf;
		public static int rl_manager_password = 0x7f0a06d0;
		public static int rl_memory_management = 0x7f0a06d1;
		public static int rl_mission_empty_layout = 0x7f0a06d2;
		public static int rl_msg_container = 0x7f0a06d3;
		public static int rl_navigation = 0x7f0a06d4;
		public static int rl_no_exchange = 0x7f0a06d5;
		public static int rl_notify_management = 0x7f0a06d6;
		public static int rl_now_accumulationRate = 0x7f0a06d7;
		public static int rl_pass_for_check = 0x7f0a06d8;
		public static int rl_pitch = 0x7f0a06d9;
		public static int rl_privacy_policy = 0x7f0a06da;
		public static int rl_push_msg_center = 0x7f0a06db;
		public static int rl_qa = 0x7f0a06dc;
		public static int rl_reader_tool_setting = 0x7f0a06dd;
		public static int rl_record_empty_layout = 0x7f0a06de;
		public static int rl_reset_password = 0x7f0a06df;
		public static int rl_set_password = 0x7f0a06e0;
		public static int rl_system_setting = 0x7f0a06e1;
		public static int rl_terms_conditions = 0x7f0a06e2;
		public static int rl_toolbar_back = 0x7f0a06e3;
		public static int rl_update_booklist = 0x7f0a06e4;
		public static int rl_web_buy_book = 0x7f0a06e5;
		public static int rl_web_login_page_control = 0x7f0a06e6;
		public static int rlback = 0x7f0a06e7;
		public static int rlbackground = 0x7f0a06e8;
		public static int root_layout = 0x7f0a06e9;
		public static int rotateloading = 0x7f0a06ea;
		public static int rotation_lock = 0x7f0a06eb;
		public static int rotation_setting = 0x7f0a06ec;
		public static int rotation_slipButton = 0x7f0a06ed;
		public static int rtl = 0x7f0a06f0;
		public static int rvAudioMain = 0x7f0a06f2;
		public static int rvBook = 0x7f0a06f3;
		public static int rvBookMain = 0x7f0a06f4;
		public static int rvMain = 0x7f0a06f5;
		public static int rvOmiaMain = 0x7f0a06f6;
		public static int rv_main_menu = 0x7f0a06f7;
		public static int rv_menu = 0x7f0a06f8;
		public static int rv_recommend_list = 0x7f0a06f9;
		public static int rv_subject_list = 0x7f0a06fa;
		public static int rv_track_list = 0x7f0a06fb;
		public static int sb_reader_tool_seekbar = 0x7f0a0700;
		public static int scrapped_view = 0x7f0a0702;
		public static int screen = 0x7f0a0703;
		public static int scrollView = 0x7f0a0707;
		public static int scrollView1 = 0x7f0a0708;
		public static int scroll_tool_view = 0x7f0a0709;
		public static int scroller = 0x7f0a070b;
		public static int scrollview = 0x7f0a070d;
		public static int search = 0x7f0a070e;
		public static int search_clear = 0x7f0a0712;
		public static int search_empty_hami = 0x7f0a0715;
		public static int search_empty_message = 0x7f0a0716;
		public static int search_fl = 0x7f0a0717;
		public static int search_flipper = 0x7f0a0718;
		public static int search_keyword = 0x7f0a071a;
		public static int search_list = 0x7f0a071b;
		public static int search_result = 0x7f0a071e;
		public static int search_title = 0x7f0a0720;
		public static int seekbar = 0x7f0a0723;
		public static int seekbarContainer = 0x7f0a0724;
		public static int selectColorBtn = 0x7f0a0725;
		public static int semicircular_l = 0x7f0a0729;
		public static int semicircular_r = 0x7f0a072a;
		public static int seperator = 0x7f0a072b;
		public static int series_arrow = 0x7f0a072c;
		public static int setpassword_flipper = 0x7f0a072d;
		public static int shelf_category_list_layout = 0x7f0a0730;
		public static int shelf_list_item_v5_1 = 0x7f0a0731;
		public static int shelf_list_item_v5_2 = 0x7f0a0732;
		public static int shelf_list_item_v5_3 = 0x7f0a0733;
		public static int shelf_list_view = 0x7f0a0734;
		public static int show_memo_back_btn = 0x7f0a073a;
		public static int show_memo_bookname_text = 0x7f0a073b;
		public static int show_memo_chapter_text = 0x7f0a073c;
		public static int show_memo_delete_btn = 0x7f0a073d;
		public static int show_memo_drawline_layout = 0x7f0a073e;
		public static int show_memo_edit_view = 0x7f0a073f;
		public static int show_memo_image_text = 0x7f0a0740;
		public static int show_memo_note_header = 0x7f0a0741;
		public static int show_memo_time_text = 0x7f0a0742;
		public static int show_memo_view_comment_et = 0x7f0a0743;
		public static int show_memo_view_comment_sv = 0x7f0a0744;
		public static int singleChoice = 0x7f0a0747;
		public static int software = 0x7f0a0750;
		public static int sort_format_all = 0x7f0a0751;
		public static int sort_format_epub = 0x7f0a0752;
		public static int sort_format_pdf = 0x7f0a0753;
		public static int sort_layout = 0x7f0a0754;
		public static int sort_not_category = 0x7f0a0755;
		public static int sort_not_download = 0x7f0a0756;
		public static int sort_order_download = 0x7f0a0757;
		public static int sort_order_read = 0x7f0a0758;
		public static int sort_pkg_all = 0x7f0a0759;
		public static int sort_pkg_normal = 0x7f0a075a;
		public static int sort_separate = 0x7f0a075b;
		public static int spin_kit = 0x7f0a0760;
		public static int splash_image = 0x7f0a0761;
		public static int splash_layout = 0x7f0a0762;
		public static int sso_account_select_iv = 0x7f0a076c;
		public static int sso_account_select_tv = 0x7f0a076d;
		public static int sso_main_layout = 0x7f0a076e;
		public static int stamp_1 = 0x7f0a076f;
		public static int stamp_2 = 0x7f0a0770;
		public static int stamp_3 = 0x7f0a0771;
		public static int stamp_4 = 0x7f0a0772;
		public static int stamp_5 = 0x7f0a0773;
		public static int stamp_6 = 0x7f0a0774;
		public static int stamp_7 = 0x7f0a0775;
		public static int startHandle = 0x7f0a0778;
		public static int subContainer = 0x7f0a0782;
		public static int sub_Container = 0x7f0a0783;
		public static int sub_container = 0x7f0a0784;
		public static int subscribe_list_item_v5_1 = 0x7f0a0787;
		public static int subscribe_list_item_v5_2 = 0x7f0a0788;
		public static int subscribe_list_item_v5_3 = 0x7f0a0789;
		public static int tab_audio_container = 0x7f0a078d;
		public static int tab_audio_indicator = 0x7f0a078e;
		public static int tab_audio_title = 0x7f0a078f;
		public static int tab_book_container = 0x7f0a0790;
		public static int tab_book_indicator = 0x7f0a0791;
		public static int tab_book_title = 0x7f0a0792;
		public static int tab_container = 0x7f0a0793;
		public static int tab_layout = 0x7f0a0794;
		public static int tab_omia_container = 0x7f0a0795;
		public static int tab_omia_indicator = 0x7f0a0796;
		public static int tab_omia_title = 0x7f0a0797;
		public static int tab_tips_count = 0x7f0a0798;
		public static int textBack = 0x7f0a07a8;
		public static int textBookMark = 0x7f0a07a9;
		public static int textContainer = 0x7f0a07aa;
		public static int textEnd = 0x7f0a07ab;
		public static int textMenu = 0x7f0a07ac;
		public static int textScrollView = 0x7f0a07ad;
		public static int textStart = 0x7f0a07b0;
		public static int textTitle = 0x7f0a07b1;
		public static int textTitleChapter = 0x7f0a07b2;
		public static int textView1 = 0x7f0a07b4;
		public static int textView2 = 0x7f0a07b5;
		public static int textView3 = 0x7f0a07b6;
		public static int text_size_10 = 0x7f0a07ba;
		public static int text_size_48 = 0x7f0a07bb;
		public static int text_size_seekBar = 0x7f0a07bc;
		public static int themeSwitch = 0x7f0a07c4;
		public static int thumbnail_generator_content_layout = 0x7f0a07c5;
		public static int tipView = 0x7f0a07c7;
		public static int title = 0x7f0a07c8;
		public static int title_msg_img = 0x7f0a07ca;
		public static int title_msg_layout = 0x7f0a07cb;
		public static int title_msg_tv = 0x7f0a07cc;
		public static int tl = 0x7f0a07ce;
		public static int toolMainLayout = 0x7f0a07d0;
		public static int toolbar = 0x7f0a07d1;
		public static int toolbar_title = 0x7f0a07d2;
		public static int top_border = 0x7f0a07d5;
		public static int top_center = 0x7f0a07d6;
		public static int trackContainer = 0x7f0a07d9;
		public static int tracks = 0x7f0a07da;
		public static int trial_un_login_btn = 0x7f0a07e5;
		public static int trial_un_login_content = 0x7f0a07e6;
		public static int trial_un_login_imgView = 0x7f0a07e7;
		public static int trial_un_login_layout = 0x7f0a07e8;
		public static int trial_un_rent_btn = 0x7f0a07e9;
		public static int trial_un_rent_content = 0x7f0a07ea;
		public static int trial_un_rent_imgView = 0x7f0a07eb;
		public static int trial_un_rent_layout = 0x7f0a07ec;
		public static int trial_un_rent_title = 0x7f0a07ed;
		public static int triangle = 0x7f0a07ee;
		public static int tvAboutCopyRight = 0x7f0a07ef;
		public static int tvAboutVersion = 0x7f0a07f0;
		public static int tvEndTime = 0x7f0a07f1;
		public static int tvLike = 0x7f0a07f2;
		public static int tvMissionCategory = 0x7f0a07f3;
		public static int tvOnlineDate = 0x7f0a07f4;
		public static int tvPersonalAreaArticleCount = 0x7f0a07f5;
		public static int tvPersonalAreaAvailableSpace = 0x7f0a07f6;
		public static int tvPersonalAreaBookCount = 0x7f0a07f7;
		public static int tvPersonalAreaSpaceInfo = 0x7f0a07f8;
		public static int tvPersonalAreaUsedSpace = 0x7f0a07f9;
		public static int tvReadLater = 0x7f0a07fa;
        public static final int tvSetAllHaveRead=0x7f0a07fb;
		public static int tvStartTime = 0x7f0a07fc;
		public static int tvTitleEndTime = 0x7f0a07fd;
		public static int tvTitleStartTime = 0x7f0a07fe;
		public static int tvType = 0x7f0a07ff;
		public static int tv_3d_book = 0x7f0a0800;
		public static int tv_3d_book_size = 0x7f0a0801;
		public static int tv_account_text = 0x7f0a0802;
		public static int tv_all = 0x7f0a0803;
		public static int tv_all_ar_files = 0x7f0a0804;
		public static int tv_all_ar_files_size = 0x7f0a0805;
		public static int tv_all_size = 0x7f0a0806;
		public static int tv_app_version = 0x7f0a0807;
		public static int tv_apple_id_notice = 0x7f0a0808;
		public static int tv_ar_article = 0x7f0a0809;
		public static int tv_ar_article_size = 0x7f0a080a;
		public static int tv_ar_bookcase = 0x7f0a080b;
		public static int tv_ar_bookcase_size = 0x7f0a080c;
		public static int tv_article = 0x7f0a080d;
		public static int tv_article_desc = 0x7f0a080e;
		public static int tv_article_size = 0x7f0a080f;
		public static int tv_article_source = 0x7f0a0810;
		public static int tv_audio_book_item_title = 0x7f0a0811;
		public static int tv_award_points = 0x7f0a0812;
		public static int tv_book_loading_name = 0x7f0a0813;
		public static int tv_booklist_item_book_name = 0x7f0a0814;
		public static int tv_booklist_item_publish_time = 0x7f0a0815;
		public static int tv_category = 0x7f0a0816;
		public static int tv_chapter_name = 0x7f0a0817;
		public static int tv_cht_login = 0x7f0a0818;
		public static int tv_company = 0x7f0a0819;
		public static int tv_company_name = 0x7f0a081a;
		public static int tv_content = 0x7f0a081b;
		public static int tv_daynight_mode_subtitle_1 = 0x7f0a081c;
		public static int tv_daynight_mode_title_1 = 0x7f0a081d;
		public static int tv_desc = 0x7f0a081e;
		public static int tv_divider = 0x7f0a081f;
		public static int tv_end_divider = 0x7f0a0820;
		public static int tv_experience_deadline = 0x7f0a0821;
		public static int tv_experience_register = 0x7f0a0822;
		public static int tv_expired_date = 0x7f0a0823;
		public static int tv_expired_days = 0x7f0a0824;
		public static int tv_file_length = 0x7f0a0825;
		public static int tv_import_book_comment = 0x7f0a0826;
		public static int tv_intro = 0x7f0a0827;
		public static int tv_last_memory = 0x7f0a0828;
		public static int tv_mail = 0x7f0a0829;
		public static int tv_name = 0x7f0a082a;
		public static int tv_notify_subtitle_1 = 0x7f0a082b;
		public static int tv_notify_subtitle_2 = 0x7f0a082c;
		public static int tv_notify_subtitle_3 = 0x7f0a082d;
		public static int tv_notify_title_1 = 0x7f0a082e;
		public static int tv_notify_title_2 = 0x7f0a082f;
		public static int tv_notify_title_3 = 0x7f0a0830;
		public static int tv_one_month = 0x7f0a0831;
		public static int tv_one_month_size = 0x7f0a0832;
		public static int tv_one_week = 0x7f0a0833;
		public static int tv_one_week_size = 0x7f0a0834;
		public static int tv_one_year = 0x7f0a0835;
		public static int tv_one_year_size = 0x7f0a0836;
		public static int tv_package_name = 0x7f0a0837;
		public static int tv_page_no = 0x7f0a0838;
		public static int tv_phone = 0x7f0a0839;
		public static int tv_pkg_contents = 0x7f0a083a;
		public static int tv_pkg_name = 0x7f0a083b;
		public static int tv_pkg_new = 0x7f0a083c;
		public static int tv_product_name = 0x7f0a083d;
		public static int tv_purpose = 0x7f0a083e;
		public static int tv_reader_tool_format_btn_audio = 0x7f0a083f;
		public static int tv_reader_tool_format_btn_epub = 0x7f0a0840;
		public static int tv_reader_tool_format_btn_pdf = 0x7f0a0841;
		public static int tv_reader_tool_list_item_icon_collect = 0x7f0a0842;
		public static int tv_reader_tool_setting_scale_lock = 0x7f0a0843;
		public static int tv_reader_tool_setting_scale_number = 0x7f0a0844;
		public static int tv_serial_number = 0x7f0a0845;
		public static int tv_serial_number_container = 0x7f0a0846;
		public static int tv_shelf_contents = 0x7f0a0847;
		public static int tv_shelf_name = 0x7f0a0848;
		public static int tv_sort_type = 0x7f0a0849;
		public static int tv_ssid = 0x7f0a084a;
		public static int tv_sso_login_select = 0x7f0a084b;
		public static int tv_three_month = 0x7f0a084d;
		public static int tv_three_month_size = 0x7f0a084e;
		public static int tv_tips_dialog_msg_v5 = 0x7f0a084f;
		public static int tv_title = 0x7f0a0850;
		public static int tv_trial_ticket = 0x7f0a0851;
		public static int tv_update_booklist = 0x7f0a0852;
		public static int tv_use_bright_fontcolor_subtitle_2 = 0x7f0a0853;
		public static int tv_use_bright_fontcolor_title_2 = 0x7f0a0854;
		public static int tv_wifi_status = 0x7f0a0855;
		public static int txAlbumTitle = 0x7f0a0856;
		public static int txAudioText = 0x7f0a0857;
		public static int txAudioTrack = 0x7f0a0858;
		public static int txBookName = 0x7f0a0859;
		public static int txCheckNewVersion = 0x7f0a085a;
		public static int txCookies = 0x7f0a085b;
		public static int txCurTime = 0x7f0a085c;
		public static int txCurrentVersion = 0x7f0a085d;
		public static int txCurrentVersionLabel = 0x7f0a085e;
		public static int txDescription = 0x7f0a085f;
		public static int txDuration = 0x7f0a0860;
		public static int txEditFollow = 0x7f0a0861;
		public static int txEditRecord = 0x7f0a0862;
		public static int txLabel = 0x7f0a0863;
		public static int txMainLabel = 0x7f0a0864;
		public static int txMainLabel1 = 0x7f0a0865;
		public static int txMainLabel2 = 0x7f0a0866;
		public static int txMainLabel3 = 0x7f0a0867;
        public static final int txMore=0x7f0a0868;
		public static int txName = 0x7f0a0869;
		public static int txNext = 0x7f0a086a;
		public static int txOmiaMainLabel = 0x7f0a086b;
		public static int txOmiaSubLabel = 0x7f0a086c;
		public static int txProgress = 0x7f0a086d;
		public static int txSpace = 0x7f0a086e;
		public static int txSpeed = 0x7f0a086f;
		public static int txSubLabel = 0x7f0a0870;
		public static int txSubLabel1 = 0x7f0a0871;
		public static int txSubLabel2 = 0x7f0a0872;
		public static int txSubLabel3 = 0x7f0a0873;
		public static int txTextContent = 0x7f0a0874;
		public static int txTimeInfo = 0x7f0a0875;
		public static int txTotalTime = 0x7f0a0876;
		public static int txTrackName = 0x7f0a0877;
		public static int txUpdateVersion = 0x7f0a0878;
		public static int tx_baseline = 0x7f0a0879;
		public static int tx_book_filesize = 0x7f0a087a;
		public static int tx_booklist_item_authorORpublisher = 0x7f0a087b;
		public static int tx_bookshelf_book_count = 0x7f0a087c;
		public static int tx_bookshelf_cancel_delete = 0x7f0a087d;
		public static int tx_bookshelf_delete = 0x7f0a087e;
		public static int tx_chapter_category = 0x7f0a087f;
		public static int tx_checkpass_err_message = 0x7f0a0880;
		public static int tx_coupon_notify_line1 = 0x7f0a0881;
		public static int tx_coupon_notify_line2 = 0x7f0a0882;
		public static int tx_exchange_code = 0x7f0a0883;
		public static int tx_exchange_msg = 0x7f0a0884;
		public static int tx_format_epub = 0x7f0a0885;
		public static int tx_format_media = 0x7f0a0886;
		public static int tx_format_pdf = 0x7f0a0887;
		public static int tx_init_message = 0x7f0a0888;
		public static int tx_init_password = 0x7f0a0889;
		public static int tx_input_hint = 0x7f0a088a;
		public static int tx_item_filter_by_all = 0x7f0a088b;
		public static int tx_item_filter_by_book = 0x7f0a088c;
		public static int tx_item_filter_by_magzine = 0x7f0a088d;
		public static int tx_item_sort_by_type1 = 0x7f0a088e;
		public static int tx_item_sort_by_type2 = 0x7f0a088f;
		public static int tx_item_sort_by_type3 = 0x7f0a0890;
		public static int tx_line_down = 0x7f0a0891;
		public static int tx_line_up = 0x7f0a0892;
		public static int tx_manage_message = 0x7f0a0893;
		public static int tx_manage_password = 0x7f0a0894;
		public static int tx_middle = 0x7f0a0895;
		public static int tx_mission_exchange_content = 0x7f0a0896;
		public static int tx_mission_exchange_date = 0x7f0a0897;
		public static int tx_mission_exchange_input = 0x7f0a0898;
		public static int tx_mission_points = 0x7f0a0899;
		public static int tx_msg = 0x7f0a089a;
		public static int tx_origin_password = 0x7f0a089b;
		public static int tx_points = 0x7f0a089c;
		public static int tx_reset_message = 0x7f0a089d;
		public static int tx_reset_password = 0x7f0a089e;
        public static int HScrollView=0x7f0a089f;
        public static int VScrollView=0x7f0a08a0;
        public static int about_img=0x7f0a08a1;
        public static int act_web_login_activity_webview=0x7f0a08a2;
        public static int action_copy=0x7f0a08a3;
        public static int action_iv=0x7f0a08a4;
        public static int action_register=0x7f0a08a5;
        public static int action_tv=0x7f0a08a6;
        public static int add_all_display_img=0x7f0a08a7;
        public static int add_all_display_text=0x7f0a08a8;
        public static int add_all_sort=0x7f0a08a9;
        public static int add_bookmark_a=0x7f0a08aa;
        public static int add_bookmark_img=0x7f0a08ab;
        public static int add_category_sort=0x7f0a08ac;
        public static int add_category_sort_img=0x7f0a08ad;
        public static int add_comment=0x7f0a08ae;
        public static int add_cut_display_img=0x7f0a08af;
        public static int add_cut_display_text=0x7f0a08b0;
        public static int add_cut_sort=0x7f0a08b1;
        public static int add_note_display_img=0x7f0a08b2;
        public static int add_note_display_text=0x7f0a08b3;
        public static int add_note_sort=0x7f0a08b4;
        public static int add_time_sort=0x7f0a08b5;
        public static int add_time_sort_img=0x7f0a08b6;
        public static int add_tuya_display_img=0x7f0a08b7;
        public static int add_tuya_display_text=0x7f0a08b8;
        public static int add_tuya_sort=0x7f0a08b9;
        public static int arrow_down=0x7f0a08ba;
        public static int arrow_up=0x7f0a08bb;
        public static int article_finish_btn=0x7f0a08bc;
        public static int article_finish_content=0x7f0a08bd;
        public static int article_finish_imgView=0x7f0a08be;
        public static int article_finish_layout=0x7f0a08bf;
        public static int article_list=0x7f0a08c0;
        public static int article_recommand_text=0x7f0a08c1;
        public static int audioContainer=0x7f0a08c2;
        public static int audio_book_category_list=0x7f0a08c3;
        public static int audio_book_cover_layout=0x7f0a08c4;
        public static int audio_book_cover_shadow=0x7f0a08c5;
        public static int audio_book_empty_layout=0x7f0a08c6;
        public static int audio_book_img_category_all=0x7f0a08c7;
        public static int audio_book_img_category_shadow=0x7f0a08c8;
        public static int audio_book_listV=0x7f0a08c9;
        public static int audio_book_loading=0x7f0a08ca;
        public static int author=0x7f0a08cb;
        public static int autoLayout=0x7f0a08cc;
        public static int auutoBtn=0x7f0a08cd;
        public static int awards_desc=0x7f0a08ce;
        public static int awards_notice=0x7f0a08cf;
        public static int awards_points=0x7f0a08d0;
        public static int backContainer=0x7f0a08d1;
        public static int back_btn=0x7f0a08d2;
        public static int banner_image=0x7f0a08d3;
        public static int blog_article_empty_layout=0x7f0a08d4;
        public static int blog_article_reader_back_btn=0x7f0a08d5;
        public static int blog_article_reader_contents_layout=0x7f0a08d6;
        public static int blog_article_reader_empty_layout=0x7f0a08d7;
        public static int blog_article_reader_loading_view=0x7f0a08d8;
        public static int blueBtn=0x7f0a08d9;
        public static int blueLayout=0x7f0a08da;
        public static int bookContainer=0x7f0a08db;
        public static int bookName_TxV=0x7f0a08dc;
        public static int bookProgress_TxV=0x7f0a08dd;
        public static int book_downloaded=0x7f0a08de;
        public static int book_empty=0x7f0a08df;
        public static int book_empty_layout=0x7f0a08e0;
        public static int book_img=0x7f0a08e1;
        public static int book_info_operation_tips=0x7f0a08e2;
        public static int book_listV=0x7f0a08e3;
        public static int book_name=0x7f0a08e4;
        public static int book_read_finish_btn=0x7f0a08e5;
        public static int book_shelf_loading=0x7f0a08e6;
        public static int bookcover=0x7f0a08e7;
        public static int bookcover_container=0x7f0a08e8;
        public static int bookcover_viewpager=0x7f0a08e9;
        public static int bookshelf_content=0x7f0a08ea;
        public static int bookshelf_toolbar_container=0x7f0a08eb;
        public static int bottom_tool_content_layout=0x7f0a08ec;
        public static int bottom_tool_layout=0x7f0a08ed;
        public static int bottom_tool_scrollView=0x7f0a08ee;
        public static int btDeleteAll=0x7f0a08ef;
        public static final int btGoBack=0x7f0a08f0;
        public static int btGoNote=0x7f0a08f1;
        public static final int btMore=0x7f0a08f2;
        public static int btReDownload=0x7f0a08f3;
        public static int btnClose=0x7f0a08f4;
        public static int btnConfirmPrivacy=0x7f0a08f5;
        public static int btn_LaunchAR=0x7f0a08f6;
        public static int btn_article_reload=0x7f0a08f7;
        public static int btn_auto_login=0x7f0a08f8;
        public static int btn_cancel_reset=0x7f0a08f9;
        public static int btn_click_epaper_mode=0x7f0a08fa;
        public static int btn_confirm=0x7f0a08fb;
        public static int btn_confirm_reset=0x7f0a08fc;
        public static int btn_description=0x7f0a08fd;
        public static int btn_download_read=0x7f0a08fe;
        public static int btn_exchange_moreinfo=0x7f0a08ff;
        public static int btn_get_focus=0x7f0a0900;
        public static int btn_import_book_next=0x7f0a0901;
        public static int btn_import_book_ok=0x7f0a0902;
        public static int btn_init_confirm=0x7f0a0903;
        public static int btn_login=0x7f0a0904;
        public static int btn_login_FB=0x7f0a0905;
        public static int btn_login_Google=0x7f0a0906;
        public static int btn_login_apple=0x7f0a0907;
        public static int btn_login_cht=0x7f0a0908;
        public static int btn_login_edu=0x7f0a0909;
        public static int btn_login_lbs=0x7f0a090a;
        public static int btn_login_member=0x7f0a090b;
        public static int btn_login_sms=0x7f0a090c;
        public static int btn_manage_clear=0x7f0a090d;
        public static int btn_manage_reset=0x7f0a090e;
        public static int btn_notify_audio_statusbar=0x7f0a090f;
        public static int btn_notify_discount=0x7f0a0910;
        public static int btn_notify_unread=0x7f0a0911;
        public static int btn_push_msg=0x7f0a0912;
        public static int btn_push_msg_count=0x7f0a0913;
        public static int btn_reader_page_left=0x7f0a0914;
        public static int btn_reader_page_right=0x7f0a0915;
        public static int btn_screen_capture=0x7f0a0916;
        public static int btn_shelf_category_close=0x7f0a0917;
        public static int btn_show_own_login=0x7f0a0918;
        public static int btn_shrink=0x7f0a0919;
        public static int btn_subject=0x7f0a091a;
        public static int btn_sync_last_read=0x7f0a091b;
        public static int btn_sync_note=0x7f0a091c;
        public static int btn_tts_play=0x7f0a091d;
        public static int btn_tts_speed=0x7f0a091e;
        public static int btn_tts_stop=0x7f0a091f;
        public static int btn_use_bright_fontcolor=0x7f0a0920;
        public static int button_action=0x7f0a0921;
        public static int button_download_book=0x7f0a0922;
        public static int button_go_next_chapter=0x7f0a0923;
        public static int button_order_url=0x7f0a0924;
        public static int cancelBtn=0x7f0a0925;
        public static int category=0x7f0a0926;
        public static int categoryContainer=0x7f0a0927;
        public static int category_list=0x7f0a0928;
        public static int category_list_layout=0x7f0a0929;
        public static int category_separate=0x7f0a092a;
        public static int category_text=0x7f0a092b;
        public static int chapter_cover=0x7f0a092c;
        public static int chapter_info_container=0x7f0a092d;
        public static int chapter_recycler=0x7f0a092e;
        public static int chapter_title_mid=0x7f0a092f;
        public static int chapter_title_up=0x7f0a0930;
        public static int checkBox=0x7f0a0931;
        public static int cl_wifi_setting=0x7f0a0932;
        public static int colorMainLayout=0x7f0a0933;
        public static int commentLabelBar=0x7f0a0934;
        public static int constraintLayout_block2=0x7f0a0935;
        public static int container=0x7f0a0936;
        public static int content_container=0x7f0a0937;
        public static int cover_container=0x7f0a0938;
        public static int cover_shadow=0x7f0a0939;
        public static int cropLayout=0x7f0a093a;
        public static int cutBtn=0x7f0a093b;
        public static int cutLine=0x7f0a093c;
        public static int cutMarkLayout=0x7f0a093d;
        public static int deleteBtn=0x7f0a093e;
        public static int deleteLine=0x7f0a093f;
        public static int delete_3d_book=0x7f0a0940;
        public static int delete_Layout_all=0x7f0a0941;
        public static int delete_Layout_onemonth=0x7f0a0942;
        public static int delete_Layout_oneweek=0x7f0a0943;
        public static int delete_Layout_oneyear=0x7f0a0944;
        public static int delete_Layout_threemonth=0x7f0a0945;
        public static int delete_all=0x7f0a0946;
        public static int delete_all_ar_files=0x7f0a0947;
        public static int delete_ar_article=0x7f0a0948;
        public static int delete_ar_bookcase=0x7f0a0949;
        public static int delete_article=0x7f0a094a;
        public static int delete_one_month=0x7f0a094b;
        public static int delete_one_week=0x7f0a094c;
        public static int delete_one_year=0x7f0a094d;
        public static int delete_three_month=0x7f0a094e;
        public static int description=0x7f0a094f;
        public static int description_in_container=0x7f0a0950;
        public static int description_out_container=0x7f0a0951;
        public static int display_Img=0x7f0a0952;
        public static int dl_icon_cotainer=0x7f0a0953;
        public static int dot_list=0x7f0a0954;
        public static int downloadListView=0x7f0a0955;
        public static int drawing_action=0x7f0a0956;
        public static int edInput=0x7f0a0957;
        public static int ed_init_pass=0x7f0a0958;
        public static int ed_manage_pass=0x7f0a0959;
        public static int ed_origin_pass=0x7f0a095a;
        public static int ed_pass_for_check=0x7f0a095b;
        public static int ed_reset_pass=0x7f0a095c;
        public static int edit_note_drawline_layout=0x7f0a095d;
        public static int endHandle=0x7f0a095e;
        public static int epub3_book_actionbarex=0x7f0a095f;
        public static int epub3_layout=0x7f0a0960;
        public static int epub3_previewPager=0x7f0a0961;
        public static int epub3_render_layout=0x7f0a0962;
        public static int epub_chapter_text=0x7f0a0963;
        public static int epub_note_back_btn=0x7f0a0964;
        public static int epub_note_save_btn=0x7f0a0965;
        public static int epub_pagetext=0x7f0a0966;
        public static int epub_reader_bookmark=0x7f0a0967;
        public static int epub_reader_edit_note_et=0x7f0a0968;
        public static int epub_reader_main_layout=0x7f0a0969;
        public static int epub_reader_show_note_view_comment_et=0x7f0a096a;
        public static int epub_reader_show_note_view_comment_sv=0x7f0a096b;
        public static int epub_show_note_back_btn=0x7f0a096c;
        public static int epub_show_note_bookname_text=0x7f0a096d;
        public static int epub_show_note_chapter_text=0x7f0a096e;
        public static int epub_show_note_delete_btn=0x7f0a096f;
        public static int epub_show_note_mark_text=0x7f0a0970;
        public static int epub_show_note_time_text=0x7f0a0971;
        public static int epub_vertical_view_pager=0x7f0a0972;
        public static int epub_viewPager=0x7f0a0973;
        public static int et_content=0x7f0a0974;
        public static int et_mail=0x7f0a0975;
        public static int et_phone=0x7f0a0976;
        public static int et_purpose=0x7f0a0977;
        public static int follow_book_empty_layout=0x7f0a0978;
        public static int format=0x7f0a0979;
        public static int format_av=0x7f0a097a;
        public static int format_pdf=0x7f0a097b;
        public static int fragment_autologin=0x7f0a097c;
        public static int fragment_header_title=0x7f0a097d;
        public static int fragment_loading=0x7f0a097e;
        public static int fragment_loading_fail=0x7f0a097f;
        public static int fragment_loading_timeout=0x7f0a0980;
        public static int fragment_mydocument_header=0x7f0a0981;
        public static int fullContainer=0x7f0a0982;
        public static int gallery_actionbar=0x7f0a0983;
        public static int gift_name=0x7f0a0984;
        public static int greenBtn=0x7f0a0985;
        public static int greenLayout=0x7f0a0986;
        public static int header_layout=0x7f0a0987;
        public static int hide_image=0x7f0a0988;
        public static int iapBtnBuy=0x7f0a0989;
        public static int iapBtnIntroGoogleLinks=0x7f0a098a;
        public static int iapBtnIntroUpdate=0x7f0a098b;
        public static int iapBtnMore=0x7f0a098c;
        public static int iapImgBottomBanner=0x7f0a098d;
        public static int iapImgIntroArrow1=0x7f0a098e;
        public static int iapImgIntroArrow2=0x7f0a098f;
        public static int iapProList=0x7f0a0990;
        public static int iapProListLoading=0x7f0a0991;
        public static int iapTextCurrenyCode=0x7f0a0992;
        public static int iapTextIntroContents1=0x7f0a0993;
        public static int iapTextIntroContents2=0x7f0a0994;
        public static int iapTextIntroTitle1=0x7f0a0995;
        public static int iapTextName=0x7f0a0996;
        public static int iapTextPrice=0x7f0a0997;
        public static int iapTextSubTitle=0x7f0a0998;
        public static int iapUpdateLoading=0x7f0a0999;
        public static int iapViewIntroContents1=0x7f0a099a;
        public static int iapViewIntroContents2=0x7f0a099b;
        public static int iapViewIntroTitle1=0x7f0a099c;
        public static int iapViewIntroTitle2=0x7f0a099d;
        public static int iapViewIntroTitle3=0x7f0a099e;
        public static int iapViewIntroTitle4=0x7f0a099f;
        public static int icon_catalogue=0x7f0a09a0;
        public static int image_note_delete_btn=0x7f0a09a1;
        public static int image_openbook_btn=0x7f0a09a2;
        public static int img=0x7f0a09a3;
        public static int imgAudioClose=0x7f0a09a4;
        public static int imgAudioCover=0x7f0a09a5;
        public static int imgAudioFollow=0x7f0a09a6;
        public static int imgAudioRankinging=0x7f0a09a7;
        public static int imgAudioText=0x7f0a09a8;
        public static int imgAudioTrack=0x7f0a09a9;
        public static int imgBack=0x7f0a09aa;
        public static int imgBackward15s=0x7f0a09ab;
        public static int imgBookCover=0x7f0a09ac;
        public static int imgBookFollow=0x7f0a09ad;
        public static int imgBookRanking=0x7f0a09ae;
        public static int imgClose=0x7f0a09af;
        public static int imgCover=0x7f0a09b0;
        public static int imgCover1=0x7f0a09b1;
        public static int imgCover2=0x7f0a09b2;
        public static int imgCover3=0x7f0a09b3;
        public static int imgEdit=0x7f0a09b4;
        public static int imgEditFollow=0x7f0a09b5;
        public static int imgEditRecord=0x7f0a09b6;
        public static int imgFavor=0x7f0a09b7;
        public static int imgFollow=0x7f0a09b8;
        public static int imgFormatPDF=0x7f0a09b9;
        public static int imgForward15s=0x7f0a09ba;
        public static int imgIcon=0x7f0a09bb;
        public static int imgInfo=0x7f0a09bc;
        public static int imgLaunchAR=0x7f0a09bd;
        public static int imgMaximize=0x7f0a09be;
        public static int imgMinimize=0x7f0a09bf;
        public static int imgNext=0x7f0a09c0;
        public static int imgOmiaCover=0x7f0a09c1;
        public static int imgOmiaFollow=0x7f0a09c2;
        public static int imgOmiaPlay=0x7f0a09c3;
        public static int imgOmiaRanking=0x7f0a09c4;
        public static int imgPlayPause=0x7f0a09c5;
        public static int imgPrev=0x7f0a09c6;
        public static int imgQrCode=0x7f0a09c7;
        public static int imgScrollDown=0x7f0a09c8;
        public static int imgScrollUp=0x7f0a09c9;
        public static int img_arrow_bookchapter=0x7f0a09ca;
        public static int img_booklist_default_icon=0x7f0a09cb;
        public static int img_bookshelf_edit=0x7f0a09cc;
        public static final int img_category_all=0x7f0a09cd;
        public static int img_category_shadow=0x7f0a09ce;
        public static int img_down=0x7f0a09cf;
        public static int img_download_read=0x7f0a09d0;
        public static int img_item_filter_by_all=0x7f0a09d1;
        public static int img_item_filter_by_book=0x7f0a09d2;
        public static int img_item_filter_by_magzine=0x7f0a09d3;
        public static int img_item_sort_by_type1=0x7f0a09d4;
        public static int img_item_sort_by_type2=0x7f0a09d5;
        public static int img_item_sort_by_type3=0x7f0a09d6;
        public static int img_lbs=0x7f0a09d7;
        public static int img_member=0x7f0a09d8;
        public static int img_mission_points=0x7f0a09d9;
        public static int img_pitch_pad=0x7f0a09da;
        public static int img_pitch_phone=0x7f0a09db;
        public static int img_up=0x7f0a09dc;
        public static int indicator=0x7f0a09dd;
        public static int introduction=0x7f0a09de;
        public static int introduction_progressBar=0x7f0a09df;
        public static int isRent=0x7f0a09e0;
        public static int item_book_img=0x7f0a09e1;
        public static int item_chk=0x7f0a09e2;
        public static int item_cover=0x7f0a09e3;
        public static int item_filter_by_all=0x7f0a09e4;
        public static int item_filter_by_book=0x7f0a09e5;
        public static int item_filter_by_magzine=0x7f0a09e6;
        public static int item_follow=0x7f0a09e7;
        public static int item_iv_multi=0x7f0a09e8;
        public static int item_iv_pdf=0x7f0a09e9;
        public static int item_iv_video=0x7f0a09ea;
        public static int item_list_author=0x7f0a09eb;
        public static int item_list_base_back=0x7f0a09ec;
        public static int item_list_base_front=0x7f0a09ed;
        public static int item_list_cover=0x7f0a09ee;
        public static int item_list_front=0x7f0a09ef;
        public static int item_list_name=0x7f0a09f0;
        public static int item_list_state=0x7f0a09f1;
        public static int item_name=0x7f0a09f2;
        public static int item_read_state_iv=0x7f0a09f3;
        public static int item_series_arrow=0x7f0a09f4;
        public static int item_sort_by_type1=0x7f0a09f5;
        public static int item_sort_by_type2=0x7f0a09f6;
        public static int item_sort_by_type3=0x7f0a09f7;
        public static int item_summary=0x7f0a09f8;
        public static int ivDelete=0x7f0a09f9;
        public static int iv_account_icon=0x7f0a09fa;
        public static int iv_action_icon=0x7f0a09fb;
        public static int iv_app_icon=0x7f0a09fc;
        public static int iv_arrow=0x7f0a09fd;
        public static int iv_article_icon=0x7f0a09fe;
        public static int iv_article_loading_animation=0x7f0a09ff;
        public static int iv_article_loading_back_btn=0x7f0a0a00;
        public static int iv_audio_book_item_cover=0x7f0a0a01;
        public static int iv_audio_book_item_follow=0x7f0a0a02;
        public static int iv_booklist_item_cover=0x7f0a0a03;
        public static int iv_booklist_item_downloaded=0x7f0a0a04;
        public static int iv_booklist_item_new_icon=0x7f0a0a05;
        public static int iv_booklist_item_selected=0x7f0a0a06;
        public static int iv_booklist_item_shopping_cart=0x7f0a0a07;
        public static int iv_booklist_item_subscrption=0x7f0a0a08;
        public static int iv_close=0x7f0a0a09;
        public static int iv_cover=0x7f0a0a0a;
        public static int iv_download_status=0x7f0a0a0b;
        public static int iv_mission_empty=0x7f0a0a0c;
        public static int iv_mission_loading=0x7f0a0a0d;
        public static int iv_pic=0x7f0a0a0e;
        public static int iv_reader_back_btn=0x7f0a0a0f;
        public static int iv_reader_tool_btn=0x7f0a0a10;
        public static int iv_reader_tool_color_mode_day=0x7f0a0a11;
        public static int iv_reader_tool_color_mode_night=0x7f0a0a12;
        public static int iv_reader_tool_color_mode_paper=0x7f0a0a13;
        public static int iv_reader_tool_list_item_icon_bookmark=0x7f0a0a14;
        public static int iv_reader_tool_list_item_icon_collect=0x7f0a0a15;
        public static int iv_reader_tool_setting_btn_brightness_down=0x7f0a0a16;
        public static int iv_reader_tool_setting_btn_brightness_up=0x7f0a0a17;
        public static int iv_reader_tool_setting_btn_day_night=0x7f0a0a18;
        public static int iv_reader_tool_setting_btn_direction=0x7f0a0a19;
        public static int iv_reader_tool_setting_btn_reset_scale=0x7f0a0a1a;
        public static int iv_reader_tool_setting_btn_textsize_down=0x7f0a0a1b;
        public static int iv_reader_tool_setting_btn_textsize_up=0x7f0a0a1c;
        public static int iv_reader_tool_setting_btn_vertical=0x7f0a0a1d;
        public static int iv_record_empty=0x7f0a0a1e;
        public static int iv_record_loading=0x7f0a0a1f;
        public static int iv_subscribe_btn=0x7f0a0a20;
        public static int iv_unread=0x7f0a0a21;
        public static int iv_update_booklist=0x7f0a0a22;
        public static int kollect_dailog_btn_left=0x7f0a0a23;
        public static int kollect_dailog_btn_right=0x7f0a0a24;
        public static int kollect_dailog_title=0x7f0a0a25;
        public static int kollect_dailog_view=0x7f0a0a26;
        public static int label_author=0x7f0a0a27;
        public static int label_filter=0x7f0a0a28;
        public static int label_format=0x7f0a0a29;
        public static int label_publishdate=0x7f0a0a2a;
        public static int label_publisher=0x7f0a0a2b;
        public static int label_sort=0x7f0a0a2c;
        public static int laySwipe=0x7f0a0a2d;
        public static int layer_keepScale=0x7f0a0a2e;
        public static int layer_night=0x7f0a0a2f;
        public static int layer_ratation=0x7f0a0a30;
        public static int layer_text_size=0x7f0a0a31;
        public static int layer_vertical=0x7f0a0a32;
        public static int layout=0x7f0a0a33;
        public static int layoutQrCode=0x7f0a0a34;
        public static int layoutQrCodeBackground=0x7f0a0a35;
        public static int layoutSearchBack=0x7f0a0a36;
        public static int layout_arrow=0x7f0a0a37;
        public static int layout_blog_recommend_list=0x7f0a0a38;
        public static int layout_book_chapter_info=0x7f0a0a39;
        public static int layout_booklist_item_selected=0x7f0a0a3a;
        public static int layout_bookshelf_filter=0x7f0a0a3b;
        public static int layout_close=0x7f0a0a3c;
        public static int layout_download_item=0x7f0a0a3d;
        public static int layout_lbs=0x7f0a0a3e;
        public static int layout_member=0x7f0a0a3f;
        public static int layout_mission_awards=0x7f0a0a40;
        public static int layout_mission_item=0x7f0a0a41;
        public static int layout_related_article=0x7f0a0a42;
        public static int layout_related_info=0x7f0a0a43;
        public static int update=0x7f0a0a44;
        public static int update_msg_bar=0x7f0a0a45;
        public static int vertical_setting=0x7f0a0a46;
        public static int viewPager2=0x7f0a0a47;
        public static int view_reader_book_mark_child_Layout=0x7f0a0a48;
        public static int view_reader_book_note_front=0x7f0a0a49;
        public static int view_reader_book_paint_front=0x7f0a0a4a;
        public static int vp=0x7f0a0a4b;
        public static int yellowBtn=0x7f0a0a4c;
        public static int yellowLayout=0x7f0a0a4d;
        public static int zoomin_image=0x7f0a0a4e;
        public static int zoomin_note_bookname=0x7f0a0a4f;
        public static int zoomin_note_scrollview=0x7f0a0a50;
        public static int zoomin_note_scrollview_layout=0x7f0a0a51;
        public static int zoomin_note_text=0x7f0a0a52;
        public static int zoomin_note_time=0x7f0a0a53;
        public static int zoomin_view_layout=0x7f0a0a54;
    }


    public static final class layout {
        public static int act_ppdf_viewer=0x7f0d0000;
        public static int act_searchactivity=0x7f0d0001;
        public static int activity_dialog=0x7f0d0002;
        public static int activity_exchange_otp=0x7f0d0003;
        public static int activity_login_dialog=0x7f0d0004;
        public static int activity_login_dialog_cz1000=0x7f0d0005;
        public static int activity_main_v5=0x7f0d0006;
        public static int activity_mission_content=0x7f0d0007;
        public static int activity_network=0x7f0d0008;
        public static int activity_series_bookinfo_v5=0x7f0d0009;
        public static int activity_splash=0x7f0d000a;
        public static int activity_versioncheck=0x7f0d000b;
        public static int activity_web_login=0x7f0d000c;
        public static int article_loading_layout=0x7f0d000d;
        public static int audio_book_footer_item=0x7f0d000e;
        public static int audio_book_header_item=0x7f0d000f;
        public static int audio_book_item=0x7f0d0010;
        public static int audio_speed_menu=0x7f0d0011;
        public static int banner_pager_item_v5=0x7f0d0012;
        public static int banner_pager_main_v5=0x7f0d0013;
        public static int blog_article_footer_item=0x7f0d0014;
        public static int blog_article_header_item=0x7f0d0015;
        public static int blog_article_reader_layout=0x7f0d0016;
        public static int book_comment_action=0x7f0d0017;
        public static int book_setting_action=0x7f0d0018;
        public static int bookshelf_cloud_sort=0x7f0d0019;
        public static int bookshelf_local_sort=0x7f0d001a;
        public static int cloud_shelf_item=0x7f0d001b;
        public static int dialog_kollect_white=0x7f0d001c;
        public static int dialog_privacy_statement=0x7f0d001d;
        public static int downloaded_book_footer_item=0x7f0d001e;
        public static int downloaded_book_footer_item2=0x7f0d001f;
        public static int downloaded_book_header_item=0x7f0d0020;
        public static int epub_image_zoomin_view=0x7f0d0021;
        public static int epub_reader_edit_note_view=0x7f0d0022;
        public static int epub_reader_show_edit_note_view=0x7f0d0023;
        public static int epub_reader_vertical_content_layout=0x7f0d0024;
        public static int footer_track_list=0x7f0d0025;
        public static int fr_track_introduction=0x7f0d0026;
        public static int fr_track_list=0x7f0d0027;
        public static int fragment_about_pad=0x7f0d0028;
        public static int fragment_about_phone=0x7f0d0029;
        public static int fragment_audio_album=0x7f0d002a;
        public static int fragment_audio_album_pad=0x7f0d002b;
        public static int fragment_audio_book=0x7f0d002c;
        public static int fragment_audio_player=0x7f0d002d;
        public static int fragment_audio_tracktext=0x7f0d002e;
        public static int fragment_blog_article=0x7f0d002f;
        public static int fragment_bookshelf=0x7f0d0030;
        public static int fragment_bookshelf_edit_v5=0x7f0d0031;
        public static int fragment_bookshelf_filter_pad_v5=0x7f0d0032;
        public static int fragment_bookshelf_filter_v5=0x7f0d0033;
        public static int fragment_bookshelf_toolbar_v5=0x7f0d0034;
        public static int fragment_cloud_5=0x7f0d0035;
        public static int fragment_contact_us=0x7f0d0036;
        public static int fragment_coupon_v5=0x7f0d0037;
        public static int fragment_daynightmode_setting=0x7f0d0038;
        public static int fragment_downloaded_history=0x7f0d0039;
        public static int fragment_downloaded_shelf=0x7f0d003a;
        public static int fragment_favorite_type=0x7f0d003b;
        public static int fragment_favorite_type_cz1000=0x7f0d003c;
        public static int fragment_google_iap_v5=0x7f0d003d;
        public static int fragment_importbook_v5=0x7f0d003e;
        public static int fragment_login=0x7f0d003f;
        public static int fragment_login_pad=0x7f0d0040;
        public static int fragment_main_footer_v5=0x7f0d0041;
        public static int fragment_main_header_v5_3=0x7f0d0042;
        public static int fragment_mainpage_v5=0x7f0d0043;
        public static int fragment_mission=0x7f0d0044;
        public static int fragment_mission_awards_any=0x7f0d0045;
        public static int fragment_mission_awards_discount=0x7f0d0046;
        public static int fragment_mission_awards_gift=0x7f0d0047;
        public static int fragment_mission_awards_point=0x7f0d0048;
        public static int fragment_mission_awards_specify=0x7f0d0049;
        public static int fragment_mission_awards_trial=0x7f0d004a;
        public static int fragment_missionrecord=0x7f0d004b;
        public static int fragment_module_advertisement=0x7f0d004c;
        public static int fragment_module_audio_recyclerview=0x7f0d004d;
        public static int fragment_module_blog=0x7f0d004e;
        public static int fragment_module_blog_pad=0x7f0d004f;
        public static int fragment_module_book_recyclerview=0x7f0d0050;
        public static int fragment_module_booklist=0x7f0d0051;
        public static int fragment_module_category=0x7f0d0052;
        public static int fragment_module_common=0x7f0d0053;
        public static int fragment_module_common_layout=0x7f0d0054;
        public static int fragment_module_followed=0x7f0d0055;
        public static int fragment_module_limit=0x7f0d0056;
        public static int fragment_module_new_arrival=0x7f0d0057;
        public static int fragment_module_omia_layout=0x7f0d0058;
        public static int fragment_module_omia_recyclerview=0x7f0d0059;
        public static int fragment_module_popular=0x7f0d005a;
        public static int fragment_module_read_usual=0x7f0d005b;
        public static int fragment_msg=0x7f0d005c;
        public static int fragment_mydocument=0x7f0d005d;
        public static int fragment_mydocument_1picture_layout=0x7f0d005e;
        public static int fragment_mydocument_1picture_layout_pad=0x7f0d005f;
        public static int fragment_mydocument_editdrawline=0x7f0d0060;
        public static int fragment_mydocument_editmemo=0x7f0d0061;
        public static int fragment_mydocument_foot=0x7f0d0062;
        public static int fragment_notify_download_pad=0x7f0d0063;
        public static int fragment_notify_download_phone_5=0x7f0d0064;
        public static int fragment_notify_management=0x7f0d0065;
        public static int fragment_notify_message=0x7f0d0066;
        public static int fragment_official_website=0x7f0d0067;
        public static int fragment_personal_area_storage_limit=0x7f0d0068;
        public static int fragment_pkg_list_v5=0x7f0d0069;
        public static int fragment_qrcode=0x7f0d006a;
        public static int fragment_search_v5=0x7f0d006b;
        public static int fragment_series_bookinfo_description_v5=0x7f0d006c;
        public static int fragment_series_bookinfo_format_v5=0x7f0d006d;
        public static int fragment_series_bookinfo_subscribe_msg_v5=0x7f0d006e;
        public static int fragment_series_bookinfo_v5=0x7f0d006f;
        public static int fragment_setpassword_v5=0x7f0d0070;
        public static int fragment_setting_v5=0x7f0d0071;
        public static int fragment_shelf_category_list_layout=0x7f0d0072;
        public static int fragment_shelf_list_v5=0x7f0d0073;
        public static int image_note_zoomin_view=0x7f0d0074;
        public static int import_book_comment_layout=0x7f0d0075;
        public static int imported_book_footer_item=0x7f0d0076;
        public static int imported_book_header_item=0x7f0d0077;
        public static int item_banner_select=0x7f0d0078;
        public static int item_blog_article_v5=0x7f0d0079;
        public static int item_blog_recommend_list=0x7f0d007a;
        public static int item_bookshelf_list=0x7f0d007b;
        public static int item_bookshelf_list_v5=0x7f0d007c;
        public static int item_category_list=0x7f0d007d;
        public static int item_contact_us_subject_list=0x7f0d007e;
        public static int item_downloaded_book=0x7f0d007f;
        public static int item_iap_product=0x7f0d0080;
        public static int item_mission_activity_download_list_adapter=0x7f0d0081;
        public static int item_mission_activity_list_adapter=0x7f0d0082;
        public static int item_mission_awards_list_adapter=0x7f0d0083;
        public static int item_mission_exchange_list_adapter=0x7f0d0084;
        public static int item_mission_exchange_record_list_adapter=0x7f0d0085;
        public static int item_search_result_list_v5=0x7f0d0086;
        public static int item_series_bookinfo_chapter_content_v5=0x7f0d0087;
        public static int item_series_bookinfo_chatper_header_v5=0x7f0d0088;
        public static int item_series_bookinfo_cover_v5=0x7f0d0089;
        public static int item_series_cover=0x7f0d008a;
        public static int item_sort_action=0x7f0d008b;
        public static int item_track_list=0x7f0d008c;
        public static int layout_blog_recommend_list=0x7f0d008d;
        public static int layout_page=0x7f0d008e;
        public static int module_adv_pagerview=0x7f0d008f;
        public static int module_alltype_item=0x7f0d0090;
        public static int module_alltype_item_v2_space=0x7f0d0091;
        public static int module_edit_menu=0x7f0d0092;
        public static int module_follow_full_footer_item=0x7f0d0093;
        public static int module_follow_full_footer_item_omia=0x7f0d0094;
        public static int module_follow_full_header_item=0x7f0d0095;
        public static int module_full_adapter_footer_item=0x7f0d0096;
        public static int module_full_adapter_header_item=0x7f0d0097;
        public static int module_header_item=0x7f0d0098;
        public static int module_listenlast_item=0x7f0d0099;
        public static int module_omia_item=0x7f0d009a;
        public static int module_readlast_item=0x7f0d009b;
        public static int mydoc_filter_child_item=0x7f0d009c;
        public static int mydoc_filter_layout=0x7f0d009d;
        public static int mydocument_sort_action=0x7f0d009e;
        public static int navigation_activity=0x7f0d009f;
        public static int navigation_view=0x7f0d00a0;
        public static int operation_tips_view=0x7f0d00a1;
        public static int pkg_listview_item_v5=0x7f0d00a2;
        public static int popup_horizontal=0x7f0d00a3;
        public static int popup_vertical=0x7f0d00a4;
        public static int push_list_item=0x7f0d00a5;
        public static int reader_actionbar=0x7f0d00a6;
        public static int reader_book_description_edit_layout=0x7f0d00a7;
        public static int reader_chapter_popup=0x7f0d00a8;
        public static int reader_download_format_view=0x7f0d00a9;
        public static int reader_end_layout=0x7f0d00aa;
        public static int reader_epub3_activity_layout=0x7f0d00ab;
        public static int reader_epub3_render_layout=0x7f0d00ac;
        public static int reader_epub_activity_layout=0x7f0d00ad;
        public static int reader_popup_epub=0x7f0d00ae;
        public static int reader_popup_epub_blog=0x7f0d00af;
        public static int reader_statistic_layout=0x7f0d00b0;
        public static int reader_tool_layout_v5=0x7f0d00b1;
        public static int reader_turn_page_alert=0x7f0d00b2;
        public static int recommand_article_tab=0x7f0d00b3;
        public static int selection_drag_layer=0x7f0d00b4;
        public static int shelf_category_list_layout_v5=0x7f0d00b5;
        public static int shelf_list_item_v5=0x7f0d00b6;
        public static int shelf_listview_item_v5=0x7f0d00b7;
        public static int show_memo_note_view=0x7f0d00b8;
        public static int sso_multiple_account_listview_item=0x7f0d00b9;
        public static int subview_input_password_v5=0x7f0d00ba;
        public static int toolbar_series_bookinfo_v5=0x7f0d00bb;
        public static int view_audioplayer_minibar=0x7f0d00bc;
        public static int view_mission_exchange_moreinfo=0x7f0d00bd;
        public static int view_pdf_paintbar=0x7f0d00be;
        public static int view_pdf_paintbar_dropdown=0x7f0d00bf;
        public static int view_pdf_toolbar=0x7f0d00c0;
        public static int view_quick_popup=0x7f0d00c1;
        public static int view_quick_popup_c=0x7f0d00c2;
        public static int view_reader_book_catalog_child=0x7f0d00c3;
        public static int view_reader_book_info=0x7f0d00c4;
        public static int view_reader_book_mark_child=0x7f0d00c5;
        public static int view_reader_book_mark_list=0x7f0d00c6;
        public static int view_reader_book_note_child=0x7f0d00c7;
        public static int view_reader_book_note_list=0x7f0d00c8;
        public static int view_reader_book_paint_child=0x7f0d00c9;
        public static int view_reader_book_paint_list=0x7f0d00ca;
        public static int view_reader_quick_menu=0x7f0d00cb;
        public static int view_reader_quick_tool=0x7f0d00cc;
        public static int viewer_article_read_finish=0x7f0d00cd;
        public static int viewer_article_read_finish_v5=0x7f0d00ce;
        public static int viewer_book_read_finish=0x7f0d00cf;
        public static int viewer_reader_loading=0x7f0d00d0;
        public static int viewer_scroll_bottom_tool=0x7f0d00d1;
        public static int viewer_un_login_read_finish=0x7f0d00d2;
        public static int viewer_un_rent_read=0x7f0d00d3;
        public static int vip_detail_list_item_v5=0x7f0d00d4;

        private layout() {
        }
    }

    public static final class raw {
        public static final int db_1738339211=0x7f110000;

        private raw() {
        }
    }

    public static final class string {
        public static int trial_un_rent_btn = 2131887169;
        public static int trial_un_rent_btn_v2 = 2131887170;
        public static int tvPersonalAreaSpaceInfo = 2131887171;
        public static int under_age_of_18 = 2131887172;
        public static int understand = 2131887173;
        public static int unknow_network = 2131887174;
        public static int update_booklist_message = 2131887175;
        public static int view_pageNo = 2131887176;
        public static int welcome_image = 2131887177;
        public static int world_book_day_lbs_mission_notify_dlg_lbtn = 2131887178;
        public static int world_book_day_lbs_mission_notify_dlg_msg = 2131887179;
        public static int world_book_day_lbs_mission_notify_dlg_rbtn = 2131887180;
        public static int world_book_day_notify_dialog_left_btn = 2131887181;
        public static int world_book_day_notify_dialog_right_btn = 2131887182;
        public static int Confirm=0x7f12044f;
        public static int GO=0x7f120450;
        public static int InsufficientStorage=0x7f120451;
        public static int NO=0x7f120452;
        public static int PersonalAreaArticleCount=0x7f120453;
        public static int PersonalAreaAvailableSpace=0x7f120454;
        public static int PersonalAreaBookCount=0x7f120455;
        public static int PersonalAreaUsedSpace=0x7f120456;
        public static int YES=0x7f120457;
        public static int action_audio_error=0x7f120458;
        public static int action_booklist_api_fail=0x7f120459;
        public static int action_click=0x7f12045a;
        public static int action_close=0x7f12045b;
        public static int action_download=0x7f12045c;
        public static int action_keyword=0x7f12045d;
        public static int action_lbs_login=0x7f12045e;
        public static int action_lbs_qrcode_login=0x7f12045f;
        public static int action_lbs_qrcode_scan=0x7f120460;
        public static int action_leave_audiobook_text=0x7f120461;
        public static int action_mission_execute=0x7f120462;
        public static int action_mission_open=0x7f120463;
        public static int action_mission_record_coupon=0x7f120464;
        public static int action_mission_record_exchange=0x7f120465;
        public static int action_mission_record_point=0x7f120466;
        public static int action_next_track=0x7f120467;
        public static int action_notify_off=0x7f120468;
        public static int action_notify_on=0x7f120469;
        public static int action_open=0x7f12046a;
        public static int action_pause_track=0x7f12046b;
        public static int action_play_track=0x7f12046c;
        public static int action_prev_track=0x7f12046d;
        public static int action_readtime=0x7f12046e;
        public static int action_remove_all=0x7f12046f;
        public static int action_userinput=0x7f120470;
        public static int activity_network_disconnect=0x7f120471;
        public static int activity_versioncheck_found=0x7f120472;
        public static int activity_versioncheck_latest=0x7f120473;
        public static int allow_privacy_check=0x7f120474;
        public static int allow_privacy_check_no=0x7f120475;
        public static int allow_privacy_check_yes=0x7f120476;
        public static int app_name_for_api=0x7f120477;
        public static int app_name_hami=0x7f120478;
        public static int app_scheme_txt=0x7f120479;
        public static int app_setting_version_txt=0x7f12047a;
        public static int app_store_score_go_score=0x7f12047b;
        public static int app_store_score_introduction=0x7f12047c;
        public static int app_store_score_no_score=0x7f12047d;
        public static int app_webview_scheme_txt=0x7f12047e;
        public static int ar_book_device_not_match_requirement=0x7f12047f;
        public static int article_article_freed_read_limit_msg=0x7f120480;
        public static int article_read_finish_download_btn=0x7f120481;
        public static int article_read_finish_download_content=0x7f120482;
        public static int article_read_finish_open_btn=0x7f120483;
        public static int article_read_finish_open_content=0x7f120484;
        public static int audio_player_error_stop_message=0x7f120485;
        public static int book_author=0x7f120486;
        public static int book_chapter_action_download_book=0x7f120487;
        public static int book_chapter_state_downloading=0x7f120488;
        public static int book_from=0x7f120489;
        public static int book_import_is_deleted_comment_text=0x7f12048a;
        public static int book_import_need_password_fail_msg=0x7f12048b;
        public static int book_import_need_password_msg=0x7f12048c;
        public static int book_info_download=0x7f12048d;
        public static int book_info_edit_tips_msg=0x7f12048e;
        public static int book_info_edit_tips_write_later=0x7f12048f;
        public static int book_info_edit_tips_write_now=0x7f120490;
        public static int book_info_get_error=0x7f120491;
        public static int booklist_api_error_toast=0x7f120492;
        public static int bookshelf_download_sortby_bookname=0x7f120493;
        public static int bookshelf_download_sortby_downloadtime=0x7f120494;
        public static int bookshelf_download_sortby_readtime=0x7f120495;
        public static int bookshelf_edit_delete_btn_text=0x7f120496;
        public static int bookshelf_edit_hide_btn_text=0x7f120497;
        public static int bookshelf_history_sortby_bookname=0x7f120498;
        public static int bookshelf_history_sortby_dataorder=0x7f120499;
        public static int bookshelf_type_analysis=0x7f12049a;
        public static int bookshelf_type_downloaded=0x7f12049b;
        public static int bookshelf_type_history=0x7f12049c;
        public static int bookshelf_type_import=0x7f12049d;
        public static int bookshelf_type_my_document=0x7f12049e;
        public static int bookshelf_type_subscribe=0x7f12049f;
        public static int bugsense_key=0x7f1204a0;
        public static int category_all=0x7f1204a1;
        public static int category_appstart=0x7f1204a2;
        public static int category_ar_bookcase=0x7f1204a3;
        public static int category_audiobook=0x7f1204a4;
        public static int category_audiobook_album=0x7f1204a5;
        public static int category_audiobook_category=0x7f1204a6;
        public static int category_audiobook_play=0x7f1204a7;
        public static int category_blog=0x7f1204a8;
        public static int category_blog_category=0x7f1204a9;
        public static int category_booklist=0x7f1204aa;
        public static int category_booklist40_api=0x7f1204ab;
        public static int category_booklist50_buy_api=0x7f1204ac;
        public static int category_booklist50_rent_api=0x7f1204ad;
        public static int category_bookshelf=0x7f1204ae;
        public static int category_buy=0x7f1204af;
        public static int category_cagegory_all=0x7f1204b0;
        public static int category_cagegory_book_readtime=0x7f1204b1;
        public static int category_chapter_lastpage=0x7f1204b2;
        public static int category_daynight_mode_option1=0x7f1204b3;
        public static int category_daynight_mode_option2=0x7f1204b4;
        public static int category_download=0x7f1204b5;
        public static int category_download_record=0x7f1204b6;
        public static int category_error_record=0x7f1204b7;
        public static int category_fcm_blogid=0x7f1204b8;
        public static int category_fcm_bookid=0x7f1204b9;
        public static int category_fcm_omia=0x7f1204ba;
        public static int category_fcm_openurl=0x7f1204bb;
        public static int category_fictionpkg=0x7f1204bc;
        public static int category_gcm=0x7f1204bd;
        public static int category_lbs=0x7f1204be;
        public static int category_lbs_qrcode=0x7f1204bf;
        public static int category_message=0x7f1204c0;
        public static int category_mission=0x7f1204c1;
        public static int category_mission_activity=0x7f1204c2;
        public static int category_mission_award=0x7f1204c3;
        public static int category_mission_record=0x7f1204c4;
        public static int category_normalpkg=0x7f1204c5;
        public static int category_notify_audio_statusbar=0x7f1204c6;
        public static int category_notify_promotion=0x7f1204c7;
        public static int category_notify_unread=0x7f1204c8;
        public static int category_recommend=0x7f1204c9;
        public static int category_recommendbuy=0x7f1204ca;
        public static int category_search=0x7f1204cb;
        public static int category_setting=0x7f1204cc;
        public static int category_trial=0x7f1204cd;
        public static int check_18x_password_dlg_title=0x7f1204ce;
        public static int counpon_new_pkg_wait_message=0x7f1204cf;
        public static int coupon_error_code_201=0x7f1204d0;
        public static int coupon_error_code_202=0x7f1204d1;
        public static int coupon_error_code_203=0x7f1204d2;
        public static int coupon_error_code_204=0x7f1204d3;
        public static int coupon_error_code_205=0x7f1204d4;
        public static int coupon_error_code_206=0x7f1204d5;
        public static int coupon_error_code_207=0x7f1204d6;
        public static int coupon_error_code_208=0x7f1204d7;
        public static int coupon_error_code_209=0x7f1204d8;
        public static int coupon_error_code_210=0x7f1204d9;
        public static int coupon_error_code_404=0x7f1204da;
        public static int coupon_error_code_500=0x7f1204db;
        public static int coupon_error_message_201=0x7f1204dc;
        public static int coupon_error_message_202=0x7f1204dd;
        public static int coupon_error_message_203=0x7f1204de;
        public static int coupon_error_message_204=0x7f1204df;
        public static int coupon_error_message_205=0x7f1204e0;
        public static int coupon_error_message_206=0x7f1204e1;
        public static int coupon_error_message_207=0x7f1204e2;
        public static int coupon_error_message_208=0x7f1204e3;
        public static int coupon_error_message_209=0x7f1204e4;
        public static int coupon_error_message_210=0x7f1204e5;
        public static int coupon_error_message_404=0x7f1204e6;
        public static int coupon_error_message_500=0x7f1204e7;
        public static int coupon_exchange_success_btn=0x7f1204e8;
        public static int coupon_is_exchanging=0x7f1204e9;
        public static int coupon_success_code_200=0x7f1204ea;
        public static int coupon_success_message_200=0x7f1204eb;
        public static int current_app_version_txt=0x7f1204ec;
        public static int dialog_login_v1_right_btn=0x7f1204ed;
        public static int dialog_login_v2_right_btn=0x7f1204ee;
        public static int dialog_rent_v2_right_btn=0x7f1204ef;
        public static int download_finish_msg=0x7f1204f0;
        public static int download_request_fail_msg=0x7f1204f1;
        public static int download_storage_space_error_msg=0x7f1204f2;
        public static int download_unzip_fail_msg=0x7f1204f3;
        public static int download_user_order_fail_msg=0x7f1204f4;
        public static int edit_cancel=0x7f1204f5;
        public static int experience_dialog_limit_login=0x7f1204f6;
        public static int experience_dialog_limit_msg_1=0x7f1204f7;
        public static int experience_dialog_limit_quit=0x7f1204f8;
        public static int experience_dialog_timeout_logout=0x7f1204f9;
        public static int experience_dialog_timeout_msg=0x7f1204fa;
        public static int experience_toast_lbs_enable=0x7f1204fb;
        public static int experience_toast_no_favorite=0x7f1204fc;
        public static int external_sd_card_no_book=0x7f1204fd;
        public static int fail_open_setting_permission_for_brightness=0x7f1204fe;
        public static int footer_btn_audio=0x7f1204ff;
        public static int footer_btn_blog=0x7f120500;
        public static int footer_btn_mission=0x7f120501;
        public static int footer_btn_setting=0x7f120502;
        public static int footer_btn_shelf=0x7f120503;
        public static int free_trial_magazine=0x7f120504;
        public static int free_trial_recommendbuy=0x7f120505;
        public static int ga_trackingId_display=0x7f120506;
        public static int hint_open_dynamic_permission_for_storage=0x7f120507;
        public static int hint_open_setting_permission_for_brightness=0x7f120508;
        public static int hint_user_need_open_permission_in_app_setting=0x7f120509;
        public static int iap_dialog_btn_login=0x7f12050a;
        public static int iap_error_msg_connect_google_fail=0x7f12050b;
        public static int iap_error_msg_get_product_fail=0x7f12050c;
        public static int iap_error_msg_is_bought_default_pkg=0x7f12050d;
        public static int iap_error_msg_is_bought_fiction_pkg=0x7f12050e;
        public static int iap_error_msg_is_locked=0x7f12050f;
        public static int iap_error_msg_is_rent_default_pkg=0x7f120510;
        public static int iap_error_msg_is_rent_fiction_pkg=0x7f120511;
        public static int iap_error_msg_send_order_fail=0x7f120512;
        public static int iap_error_msg_un_login_google=0x7f120513;
        public static int iap_intro_contents_1=0x7f120514;
        public static int iap_intro_contents_2=0x7f120515;
        public static int iap_intro_contents_3=0x7f120516;
        public static int iap_intro_title_1=0x7f120517;
        public static int iap_intro_title_2=0x7f120518;
        public static int iap_msg_success=0x7f120519;
        public static int iap_page_title=0x7f12051a;
        public static int intro_login_btn=0x7f12051b;
        public static int intro_login_title=0x7f12051c;
        public static int intro_rent_btn=0x7f12051d;
        public static int intro_rent_title=0x7f12051e;
        public static int is_18=0x7f12051f;
        public static int is_18_alert=0x7f120520;
        public static int kbook_alert=0x7f120521;
        public static int kbook_alert_add_to_monthly=0x7f120522;
        public static int kbook_alert_go_to_bookstore_buy=0x7f120523;
        public static int kbook_alert_go_to_rent=0x7f120524;
        public static int kbook_alert_go_to_rent_v2=0x7f120525;
        public static int kbook_alert_go_to_rent_v3=0x7f120526;
        public static int kbook_alert_no_login=0x7f120527;
        public static int kbook_alert_no_login_v2=0x7f120528;
        public static int kbook_alert_no_login_v3=0x7f120529;
        public static int label_audio=0x7f12052a;
        public static int label_audio_info=0x7f12052b;
        public static int label_audiobook_books=0x7f12052c;
        public static int label_audiobook_text=0x7f12052d;
        public static int label_audiobook_track=0x7f12052e;
        public static int label_blog_article=0x7f12052f;
        public static int label_blog_omia_article=0x7f120530;
        public static int label_book=0x7f120531;
        public static int label_book_info=0x7f120532;
        public static int label_chapter=0x7f120533;
        public static int label_recommend=0x7f120534;
        public static int lbtn_notify_user_turnoff_data_saver=0x7f120535;
        public static int login_warning_privacy_text1=0x7f120536;
        public static int login_warning_privacy_text2=0x7f120537;
        public static int low_memory_msg=0x7f120538;
        public static int mainpage_module_blog=0x7f120539;
        public static int mainpage_module_charts=0x7f12053a;
        public static int mainpage_module_followed=0x7f12053b;
        public static int mainpage_module_header_more=0x7f12053c;
        public static int mainpage_module_listen_last=0x7f12053d;
        public static int mainpage_module_new_arrival=0x7f12053e;
        public static int mainpage_module_omia=0x7f12053f;
        public static int mainpage_module_read_last=0x7f120540;
        public static int mainpage_module_read_usual=0x7f120541;
        public static int mainpage_module_recent_buy=0x7f120542;
        public static int mainpage_module_recommend_book=0x7f120543;
        public static int mainpage_module_recommend_buy=0x7f120544;
        public static int mainpage_module_recommend_magz=0x7f120545;
        public static int mainpage_module_time_limited_download=0x7f120546;
        public static int mainpage_module_top6=0x7f120547;
        public static int mission_awards_date=0x7f120548;
        public static int mission_awards_expired_date=0x7f120549;
        public static int mission_category_activity_list=0x7f12054a;
        public static int mission_category_exchange=0x7f12054b;
        public static int mission_category_my_awards=0x7f12054c;
        public static int mission_clean_all_activity_title=0x7f12054d;
        public static int mission_clean_all_award_title=0x7f12054e;
        public static int mission_copy_sn_text_to_clipboard=0x7f12054f;
        public static int mission_doexchange_confirm=0x7f120550;
        public static int mission_doexchange_fail_msg=0x7f120551;
        public static int mission_doexchange_point_not_enough=0x7f120552;
        public static int mission_doexchange_success_msg=0x7f120553;
        public static int mission_guest_guide_to_login_btn_cancel=0x7f120554;
        public static int mission_guest_guide_to_login_btn_login=0x7f120555;
        public static int mission_header_btn_record=0x7f120556;
        public static int mission_record_category_coupon=0x7f120557;
        public static int mission_record_category_exchange=0x7f120558;
        public static int mission_record_category_point=0x7f120559;
        public static int msg_notify_user_turnoff_data_saver=0x7f12055a;
        public static int mydoc_filter_all_text=0x7f12055b;
        public static int mydoc_filter_book_text=0x7f12055c;
        public static int mydoc_filter_bookmark_text=0x7f12055d;
        public static int mydoc_filter_cut_text=0x7f12055e;
        public static int mydoc_filter_date_text=0x7f12055f;
        public static int mydoc_filter_note_text=0x7f120560;
        public static int mydoc_filter_tuya_text=0x7f120561;
        public static int no_18=0x7f120562;
        public static int not_download=0x7f120563;
        public static int overlays_detected_warning_left_btn=0x7f120564;
        public static int overlays_detected_warning_pad=0x7f120565;
        public static int overlays_detected_warning_phone=0x7f120566;
        public static int overlays_detected_warning_right_btn=0x7f120567;
        public static int pkg_all=0x7f120568;
        public static int pkg_main_title_buy_book=0x7f120569;
        public static int pkg_main_title_default_pkg_guest=0x7f12056a;
        public static int pkg_main_title_recommend_book_rent=0x7f12056b;
        public static int pkg_main_title_recommend_book_un_rent=0x7f12056c;
        public static int pkg_normal=0x7f12056d;
        public static int pkg_sub_title_buy_book=0x7f12056e;
        public static int pkg_sub_title_default_pkg_guest=0x7f12056f;
        public static int pkg_sub_title_recommend_book_rent=0x7f120570;
        public static int pkg_sub_title_recommend_book_un_rent=0x7f120571;
        public static int preference_app_version=0x7f120572;
        public static int privacy_statement_company_cht=0x7f120573;
        public static int privacy_statement_company_she=0x7f120574;
        public static int privacy_statement_terms_pad=0x7f120575;
        public static int rbtn_notify_user_turnoff_data_saver=0x7f120576;
        public static int reader_book_collected_not_found_msg=0x7f120577;
        public static int reader_book_cover_error=0x7f120578;
        public static int reader_book_import_not_found_msg=0x7f120579;
        public static int reader_book_not_found_msg=0x7f12057a;
        public static int reader_button_no=0x7f12057b;
        public static int reader_button_ok=0x7f12057c;
        public static int reader_download_dialog_text_completed=0x7f12057d;
        public static int reader_download_dialog_text_downloading=0x7f12057e;
        public static int reader_download_dialog_text_start=0x7f12057f;
        public static int reader_format_tool_audio=0x7f120580;
        public static int reader_format_tool_epub=0x7f120581;
        public static int reader_format_tool_pdf=0x7f120582;
        public static int reader_loading_loading=0x7f120583;
        public static int reader_loading_streaming=0x7f120584;
        public static int reader_need_sdcard=0x7f120585;
        public static int reader_quick_menu_book_cut=0x7f120586;
        public static int reader_quick_menu_order_by_chapter=0x7f120587;
        public static int reader_quick_menu_order_by_time=0x7f120588;
        public static int reader_statistic_cut_text=0x7f120589;
        public static int reader_theme_day=0x7f12058a;
        public static int reader_theme_night=0x7f12058b;
        public static int reader_theme_paper=0x7f12058c;
        public static int reader_tips_tts_is_no_installed=0x7f12058d;
        public static int reader_tool_list_item_collect=0x7f12058e;
        public static int reader_tool_list_item_uncollect=0x7f12058f;
        public static int reader_trailbook_fail=0x7f120590;
        public static int recommend_article_package_name_vip=0x7f120591;
        public static int recommend_article_source=0x7f120592;
        public static int search_empty_message=0x7f120593;
        public static int search_online_api_fail=0x7f120594;
        public static int search_online_user_cancel=0x7f120595;
        public static int search_result_count=0x7f120596;
        public static int series_bookinfo_btn_downloading=0x7f120597;
        public static int series_bookinfo_btn_dr_download=0x7f120598;
        public static int series_bookinfo_btn_dr_read=0x7f120599;
        public static int set_18x_password_clear_success=0x7f12059a;
        public static int set_18x_password_set_success=0x7f12059b;
        public static int set_18x_password_wrong_char_size=0x7f12059c;
        public static int set_18x_password_wrong_pass=0x7f12059d;
        public static int setting_PersonalAreaAvailableSpace=0x7f12059e;
        public static int setting_lastUpdateTime=0x7f12059f;
        public static int setting_lbs_is_on=0x7f1205a0;
        public static int setting_login=0x7f1205a1;
        public static int setting_login_lbs_btn=0x7f1205a2;
        public static int setting_login_lbs_btn_isOn=0x7f1205a3;
        public static int setting_login_lbs_dialog_btn_go=0x7f1205a4;
        public static int setting_login_lbs_dialog_msg=0x7f1205a5;
        public static int setting_logout=0x7f1205a6;
        public static int setting_page_account=0x7f1205a7;
        public static int setting_page_day_mode=0x7f1205a8;
        public static int setting_page_experience_deadline=0x7f1205a9;
        public static int setting_page_hami_hami_terms_conditions=0x7f1205aa;
        public static int setting_page_hami_personal_data_collection_notice=0x7f1205ab;
        public static int setting_page_hami_privacy_policy=0x7f1205ac;
        public static int setting_page_is_rent=0x7f1205ad;
        public static int setting_page_notify_management=0x7f1205ae;
        public static int setting_page_privacy_policy=0x7f1205af;
        public static int setting_page_service_provision=0x7f1205b0;
        public static int slide_menu_bookshelf_collecting=0x7f1205b1;
        public static int slide_menu_plz_login=0x7f1205b2;
        public static int sort_download_time=0x7f1205b3;
        public static int sort_epub=0x7f1205b4;
        public static int sort_no_category=0x7f1205b5;
        public static int sort_no_download=0x7f1205b6;
        public static int sort_pdf=0x7f1205b7;
        public static int sort_read_time=0x7f1205b8;
        public static int sso_production_serviceSystemId=0x7f1205b9;
        public static int sso_production_serviceSystemKey=0x7f1205ba;
        public static int sso_production_urlType=0x7f1205bb;
        public static int sso_stage_serviceSystemId=0x7f1205bc;
        public static int sso_stage_serviceSystemKey=0x7f1205bd;
        public static int sso_stage_urlType=0x7f1205be;
        public static int success_open_setting_permission_for_brightness=0x7f1205bf;
        public static int tips_dialog_cancel_subscrption=0x7f1205c0;
        public static int tips_dialog_delete=0x7f1205c1;
        public static int tips_dialog_loading=0x7f1205c2;
        public static int tips_dialog_subscrption=0x7f1205c3;
        public static int title_notity_download=0x7f1205c4;
        public static int toast_notify_turn_on_gps_message=0x7f1205c5;
        public static int tool_logout_cancel=0x7f1205c6;
        public static int tool_logout_confirm=0x7f1205c7;
        public static int tool_logout_tip=0x7f1205c8;

        private string() {
        }
    }

    public static final class style {
        public static int ActionBarProgressBar = 2131951616;
        public static int AlertDialog = 2131951617;
        public static int AlertDialogTitle = 2131951620;
        public static int Animations = 2131951630;
        public static int Animations_PopDownMenu = 2131951631;
        public static int Animations_PopDownMenu_Center = 2131951632;
        public static int Animations_PopDownMenu_Left = 2131951633;
        public static int Animations_PopDownMenu_Reflect = 2131951634;
        public static int Animations_PopDownMenu_Right = 2131951635;
        public static int Animations_PopUpMenu = 2131951636;
        public static int Animations_PopUpMenu_Center = 2131951637;
        public static int Animations_PopUpMenu_Left = 2131951638;
        public static int Animations_PopUpMenu_Reflect = 2131951639;
        public static int Animations_PopUpMenu_Right = 2131951640;
        public static int AppBaseTheme = 2131951641;
        public static int AppTheme = 2131951642;
        public static int BookDescStyle = 2131951919;
        public static int BookInfoTheme = 2131951920;
        public static int BookTitleStyle = 2131951921;
        public static int DPText = 2131951925;
        public static int DPTextTheme = 2131951926;
        public static int DownloadRecordAlertDialog = 2131951927;
        public static int ExchangeDialog = 2131951928;
        public static int HTCFlyer_Reader_Drawer_Height = 2131951977;
        public static int HeaderArrowTextView = 2131951978;
        public static int HeaderMessageCountTextView = 2131951979;
        public static int HeaderNewPkgCountTextView = 2131951980;
        public static int KollectDialog = 2131951981;
        public static int ListItemStyle = 2131951982;
        public static int ListTextViewStyle = 2131951983;
        public static int MessageCountTextView = 2131952004;
        public static int MissionBackButton = 2131952005;
        public static int MydocumentDialog = 2131952006;
        public static int OnlineDateTextView = 2131952007;
        public static int PrivacyStatementDialog = 2131952022;
        public static int Reader_Loading_ProgressBar_Vertical = 2131952023;
        public static int Reader_Popup_Animation = 2131952025;
        public static int Reader_QuickMenu_ProgressBar_Vertical = 2131952024;
        public static int SearchTheme = 2131952043;
        public static int SettingDialogTheme = 2131952044;
        public static int ShelfBookInfoDialog = 2131952107;
        public static int ShelfCategoryListLayout = 2131952108;
        public static int SplashTheme = 2131952157;
        public static int TabMessageCountTextView = 2131952158;
        public static int ThemeDialog = 2131952390;
        public static int ThemeNoTitleBar_White = 2131952391;
        public static int Theme_PageIndicatorDefaults = 2131952389;
        public static int TitleStyle = 2131952506;
        public static int TranslucentNoTitleBar = 2131952507;
        public static int Widget = 2131952508;
        public static int Widget_Button_Custom_Toggle = 2131952582;
        public static int Widget_CirclePageIndicator = 2131952583;
        public static int activityTranslucentTheme = 2131952896;
        public static int alertDialogCus = 2131952897;
        public static int alertDialogTransparent = 2131952898;
        public static int articleAlertButton = 2131952899;
        public static int articleAlertImage = 2131952900;
        public static int articleAlertImageLayout = 2131952901;
        public static int articleAlertText = 2131952902;
        public static int articleAlertTextLarge = 2131952903;
        public static int couponAlertIcon = 2131952910;
        public static int couponBtns = 2131952911;
        public static int couponConfirmBtn50 = 2131952912;
        public static int couponExChangeCode50 = 2131952913;
        public static int couponExChangeMessage50 = 2131952914;
        public static int couponExchangeBtn = 2131952915;
        public static int couponExchangeBtnLayout = 2131952916;
        public static int couponExchangingTextSize = 2131952917;
        public static int couponInputText = 2131952918;
        public static int couponInputText50 = 2131952919;
        public static int couponMsgContentTextSize = 2131952920;
        public static int couponMsgTitleTextSize = 2131952921;
        public static int couponNotifyLine1 = 2131952922;
        public static int couponNotifyLine2 = 2131952923;
        public static int couponOneDayTitle = 2131952924;
        public static int couponTopPadding = 2131952925;
        public static int myDialogTheme = 2131952927;
        public static int noAnimTheme = 2131952928;
        public static int ptr_header = 2131952929;
        public static int ptr_headerContainer = 2131952930;
        public static int ptr_last_updated = 2131952931;
        public static int ptr_spinner = 2131952932;
        public static int ptr_text = 2131952933;
        public static int ptr_textwrapper = 2131952934;
        public static int readingState = 2131952935;
        public static int rentHistoryButton = 2131952936;
        public static int rentHistoryImage = 2131952937;
        public static int rentHistoryText = 2131952938;
        public static int rtl_RecyclerTabLayout = 2131952939;
        public static int rtl_RecyclerTabLayout_Tab = 2131952940;
        public static int setInitPasswordConfirmBtn50 = 2131952941;
        public static int setInitPasswordEditText50 = 2131952942;
        public static int setResetPasswordCancelBtn50 = 2131952943;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] AbsListView = {2130968750, 2130968809, 2130969037, 2130969120, 2130969121, 2130969405, 2130969788, 2130969854, 2130969874, 2130970014, 2130970148};
        public static int[] ActionBar = {2130968663, 2130968670, 2130968671, 2130968947, 2130968948, 2130968949, 2130968950, 2130968951, 2130968952, 2130968997, 2130969018, 2130969019, 2130969061, 2130969204, 2130969212, 2130969220, 2130969221, 2130969226, 2130969249, 2130969273, 2130969410, 2130969576, 2130969653, 2130969661, 2130969662, 2130969818, 2130969904, 2130969908, 2130970065, 2130970080};
        public static int[] CircleFlowIndicator = {2130968619, 2130968621, 2130968771, 2130969116, 2130969246, 2130969247, 2130969671};
        public static int[] CirclePageIndicator = {2130968772, 2130969127, 2130969599, 2130969619, 2130969672, 2130969858, 2130969896, 2130969897};
        public static int[] DragSortListView = {2130968829, 2130968852, 2130969032, 2130969033, 2130969034, 2130969035, 2130969053, 2130969131, 2130969132, 2130969133, 2130969479, 2130969687, 2130969688, 2130969689, 2130969852, 2130969859, 2130970147, 2130970170};
        public static int[] FlowLayout = {2130969224, 2130969284, 2130969388, 2130970175};
        public static int[] FlowLayout_LayoutParams = {2130969315, 2130969374};
        public static int[] ImageScaleView = {2130969466};
        public static int[] ListView = {2130969021, 2130969183, 2130969202, 2130969600, 2130969601};
        public static int[] PinterestLikeAdapterView = {2130969639, 2130969640, 2130969641, 2130969642};
        public static int[] TitlePageIndicator = {2130968832, 2130969182, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969801, 2130969802, 2130970008, 2130970028, 2130970075, 2130970128};
        public static int[] View = {android.R.attr.theme, android.R.attr.focusable, 2130968582, 2130968632, 2130968830, 2130968946, 2130969050, 2130969055, 2130969117, 2130969118, 2130969119, 2130969128, 2130969130, 2130969168, 2130969169, 2130969201, 2130969235, 2130969245, 2130969262, 2130969293, 2130969305, 2130969309, 2130969414, 2130969485, 2130969490, 2130969582, 2130969583, 2130969584, 2130969585, 2130969586, 2130969591, 2130969602, 2130969605, 2130969606, 2130969609, 2130969610, 2130969612, 2130969614, 2130969616, 2130969691, 2130969696, 2130969698, 2130969699, 2130969767, 2130969769, 2130969770, 2130969775, 2130969776, 2130969777, 2130969778, 2130969779, 2130969780, 2130969781, 2130969782, 2130969783, 2130969784, 2130969785, 2130969786, 2130969787, 2130969860, 2130969959, 2130969964, 2130970011, 2130970034, 2130970150, 2130970151, 2130970157, 2130970158, 2130970174, 2130970181};
        public static int[] ViewGroup = {2130968626, 2130968635, 2130968637, 2130968641, 2130968831, 2130968833, 2130969014, 2130969307, 2130969637, 2130969865};
        public static int[] ViewPagerIndicator = {2130970184, 2130970185, 2130970186, 2130970187};
        public static int[] WaterfallView = {2130968921};
        public static int[] rtl_RecyclerTabLayout = {2130969751, 2130969752, 2130969753, 2130969754, 2130969755, 2130969756, 2130969757, 2130969758, 2130969759, 2130969760, 2130969761, 2130969762};
        public static int AbsListView_cacheColorHint = 0;
        public static int AbsListView_choiceMode = 1;
        public static int AbsListView_drawSelectorOnTop = 2;
        public static int AbsListView_fastScrollAlwaysVisible = 3;
        public static int AbsListView_fastScrollEnabled = 4;
        public static int AbsListView_listSelector = 5;
        public static int AbsListView_scrollingCache = 6;
        public static int AbsListView_smoothScrollbar = 7;
        public static int AbsListView_stackFromBottom = 8;
        public static int AbsListView_textFilterEnabled = 9;
        public static int AbsListView_transcriptMode = 10;
        public static int ActionBar_background = 0;
        public static int ActionBar_backgroundSplit = 1;
        public static int ActionBar_backgroundStacked = 2;
        public static int ActionBar_contentInsetEnd = 3;
        public static int ActionBar_contentInsetEndWithActions = 4;
        public static int ActionBar_contentInsetLeft = 5;
        public static int ActionBar_contentInsetRight = 6;
        public static int ActionBar_contentInsetStart = 7;
        public static int ActionBar_contentInsetStartWithNavigation = 8;
        public static int ActionBar_customNavigationLayout = 9;
        public static int ActionBar_displayOptions = 10;
        public static int ActionBar_divider = 11;
        public static int ActionBar_elevation = 12;
        public static int ActionBar_height = 13;
        public static int ActionBar_hideOnContentScroll = 14;
        public static int ActionBar_homeAsUpIndicator = 15;
        public static int ActionBar_homeLayout = 16;
        public static int ActionBar_icon = 17;
        public static int ActionBar_indeterminateProgressStyle = 18;
        public static int ActionBar_itemPadding = 19;
        public static int ActionBar_logo = 20;
        public static int ActionBar_navigationMode = 21;
        public static int ActionBar_popupTheme = 22;
        public static int ActionBar_progressBarPadding = 23;
        public static int ActionBar_progressBarStyle = 24;
        public static int ActionBar_she_ab_title = 25;
        public static int ActionBar_subtitle = 26;
        public static int ActionBar_subtitleTextStyle = 27;
        public static int ActionBar_title = 28;
        public static int ActionBar_titleTextStyle = 29;
        public static int CircleFlowIndicator_activeColor = 0;
        public static int CircleFlowIndicator_activeType = 1;
        public static int CircleFlowIndicator_centered = 2;
        public static int CircleFlowIndicator_fadeOut = 3;
        public static int CircleFlowIndicator_inactiveColor = 4;
        public static int CircleFlowIndicator_inactiveType = 5;
        public static int CircleFlowIndicator_radius = 6;
        public static int CirclePageIndicator_centered1 = 0;
        public static int CirclePageIndicator_fillColor = 1;
        public static int CirclePageIndicator_orientation = 2;
        public static int CirclePageIndicator_pageColor = 3;
        public static int CirclePageIndicator_radius1 = 4;
        public static int CirclePageIndicator_snap = 5;
        public static int CirclePageIndicator_strokeColor = 6;
        public static int CirclePageIndicator_strokeWidth = 7;
        public static int DragSortListView_click_remove_id = 0;
        public static int DragSortListView_collapsed_height = 1;
        public static int DragSortListView_drag_enabled = 2;
        public static int DragSortListView_drag_handle_id = 3;
        public static int DragSortListView_drag_scroll_start = 4;
        public static int DragSortListView_drag_start_mode = 5;
        public static int DragSortListView_drop_animation_duration = 6;
        public static int DragSortListView_fling_handle_id = 7;
        public static int DragSortListView_float_alpha = 8;
        public static int DragSortListView_float_background_color = 9;
        public static int DragSortListView_max_drag_scroll_speed = 10;
        public static int DragSortListView_remove_animation_duration = 11;
        public static int DragSortListView_remove_enabled = 12;
        public static int DragSortListView_remove_mode = 13;
        public static int DragSortListView_slide_shuffle_speed = 14;
        public static int DragSortListView_sort_enabled = 15;
        public static int DragSortListView_track_drag_sort = 16;
        public static int DragSortListView_use_default_controller = 17;
        public static int FlowLayout_LayoutParams_layout_breakLine = 0;
        public static int FlowLayout_LayoutParams_layout_horizontalSpacing = 1;
        public static int FlowLayout_horizontalSpacing = 0;
        public static int FlowLayout_itemSpacing = 1;
        public static int FlowLayout_lineSpacing = 2;
        public static int FlowLayout_verticalSpacing = 3;
        public static int ImageScaleView_matrixType = 0;
        public static int ListView_dividerHeight = 0;
        public static int ListView_footerDividersEnabled = 1;
        public static int ListView_headerDividersEnabled = 2;
        public static int ListView_overScrollFooter = 3;
        public static int ListView_overScrollHeader = 4;
        public static int PinterestLikeAdapterView_plaColumnNumber = 0;
        public static int PinterestLikeAdapterView_plaColumnPaddingLeft = 1;
        public static int PinterestLikeAdapterView_plaColumnPaddingRight = 2;
        public static int PinterestLikeAdapterView_plaLandscapeColumnNumber = 3;
        public static int TitlePageIndicator_clipPadding1 = 0;
        public static int TitlePageIndicator_footerColor1 = 1;
        public static int TitlePageIndicator_footerIndicatorHeight = 2;
        public static int TitlePageIndicator_footerIndicatorStyle = 3;
        public static int TitlePageIndicator_footerIndicatorUnderlinePadding = 4;
        public static int TitlePageIndicator_footerLineHeight1 = 5;
        public static int TitlePageIndicator_footerPadding = 6;
        public static int TitlePageIndicator_selectedBold1 = 7;
        public static int TitlePageIndicator_selectedColor1 = 8;
        public static int TitlePageIndicator_textColor1 = 9;
        public static int TitlePageIndicator_textSize1 = 10;
        public static int TitlePageIndicator_titlePadding1 = 11;
        public static int TitlePageIndicator_topPadding = 12;
        public static int ViewGroup_addStatesFromChildren = 0;
        public static int ViewGroup_alwaysDrawnWithCache = 1;
        public static int ViewGroup_animateLayoutChanges = 2;
        public static int ViewGroup_animationCache = 3;
        public static int ViewGroup_clipChildren = 4;
        public static int ViewGroup_clipToPadding = 5;
        public static int ViewGroup_descendantFocusability = 6;
        public static int ViewGroup_layoutAnimation = 7;
        public static int ViewGroup_persistentDrawingCache = 8;
        public static int ViewGroup_splitMotionEvents = 9;
        public static int ViewPagerIndicator_vpiCirclePageIndicatorStyle = 0;
        public static int ViewPagerIndicator_vpiTabPageIndicatorStyle = 1;
        public static int ViewPagerIndicator_vpiTabTextStyle = 2;
        public static int ViewPagerIndicator_vpiTitlePageIndicatorStyle = 3;
        public static int View_accessibilityFocusable = 2;
        public static int View_alpha = 3;
        public static int View_android_focusable = 1;
        public static int View_android_theme = 0;
        public static int View_clickable = 4;
        public static int View_contentDescription = 5;
        public static int View_drawingCacheQuality = 6;
        public static int View_duplicateParentState = 7;
        public static int View_fadeScrollbars = 8;
        public static int View_fadingEdge = 9;
        public static int View_fadingEdgeLength = 10;
        public static int View_filterTouchesWhenObscured = 11;
        public static int View_fitsSystemWindows = 12;
        public static int View_focusable = 13;
        public static int View_focusableInTouchMode = 14;
        public static int View_hapticFeedbackEnabled = 15;
        public static int View_id = 16;
        public static int View_importantForAccessibility = 17;
        public static int View_isScrollContainer = 18;
        public static int View_keepScreenOn = 19;
        public static int View_layerType = 20;
        public static int View_layoutDirection = 21;
        public static int View_longClickable = 22;
        public static int View_minHeight = 23;
        public static int View_minWidth = 24;
        public static int View_nextFocusDown = 25;
        public static int View_nextFocusForward = 26;
        public static int View_nextFocusLeft = 27;
        public static int View_nextFocusRight = 28;
        public static int View_nextFocusUp = 29;
        public static int View_onClick = 30;
        public static int View_overScrollMode = 31;
        public static int View_padding = 32;
        public static int View_paddingBottom = 33;
        public static int View_paddingEnd = 34;
        public static int View_paddingLeft = 35;
        public static int View_paddingRight = 36;
        public static int View_paddingStart = 37;
        public static int View_paddingTop = 38;
        public static int View_requiresFadingEdge = 39;
        public static int View_rotation = 40;
        public static int View_rotationX = 41;
        public static int View_rotationY = 42;
        public static int View_saveEnabled = 43;
        public static int View_scaleX = 44;
        public static int View_scaleY = 45;
        public static int View_scrollX = 46;
        public static int View_scrollY = 47;
        public static int View_scrollbarAlwaysDrawHorizontalTrack = 48;
        public static int View_scrollbarAlwaysDrawVerticalTrack = 49;
        public static int View_scrollbarDefaultDelayBeforeFade = 50;
        public static int View_scrollbarFadeDuration = 51;
        public static int View_scrollbarSize = 52;
        public static int View_scrollbarStyle = 53;
        public static int View_scrollbarThumbHorizontal = 54;
        public static int View_scrollbarThumbVertical = 55;
        public static int View_scrollbarTrackHorizontal = 56;
        public static int View_scrollbarTrackVertical = 57;
        public static int View_scrollbars = 58;
        public static int View_soundEffectsEnabled = 59;
        public static int View_tag = 60;
        public static int View_textAlignment = 61;
        public static int View_textDirection = 62;
        public static int View_theme = 63;
        public static int View_transformPivotX = 64;
        public static int View_transformPivotY = 65;
        public static int View_translationX = 66;
        public static int View_translationY = 67;
        public static int View_verticalScrollbarPosition = 68;
        public static int View_visibility = 69;
        public static int WaterfallView_columns = 0;
        public static int rtl_RecyclerTabLayout_rtl_tabBackground = 0;
        public static int rtl_RecyclerTabLayout_rtl_tabIndicatorColor = 1;
        public static int rtl_RecyclerTabLayout_rtl_tabIndicatorHeight = 2;
        public static int rtl_RecyclerTabLayout_rtl_tabMaxWidth = 3;
        public static int rtl_RecyclerTabLayout_rtl_tabMinWidth = 4;
        public static int rtl_RecyclerTabLayout_rtl_tabPadding = 5;
        public static int rtl_RecyclerTabLayout_rtl_tabPaddingBottom = 6;
        public static int rtl_RecyclerTabLayout_rtl_tabPaddingEnd = 7;
        public static int rtl_RecyclerTabLayout_rtl_tabPaddingStart = 8;
        public static int rtl_RecyclerTabLayout_rtl_tabPaddingTop = 9;
        public static int rtl_RecyclerTabLayout_rtl_tabSelectedTextColor = 10;
        public static int rtl_RecyclerTabLayout_rtl_tabTextAppearance = 11;

        private styleable() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2132082690;
        public static int data_extraction_rules_old = 2132082691;
        public static int file_provider_paths = 2132082692;
        public static int network_security_config = 2132082694;

        private xml() {
        }
    }
}
