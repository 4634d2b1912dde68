package com.cyvoria.eReader;

// Resource identifiers for dimension and drawable values.
public final class R {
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
    }
}
