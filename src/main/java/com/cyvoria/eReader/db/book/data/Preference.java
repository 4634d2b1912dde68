/*
 * Names preference keys, most of them flags for one-time operation tips, and describes one stored
 * preference row: a user id, a key name and five free-form string slots.
 */
package com.cyvoria.eReader.db.book.data;

public class Preference {

	@Deprecated
	public static final String NAME_PUSH_MSG_STATUS = "push_msg_status";
	/**
	 * Each constant's value is its own name in lower case without the NAME_ prefix, for example
	 * NAME_OPERATION_TIPS_MISSION gives "operation_tips_mission". Values must stay distinct,
	 * because two keys with the same string would share one setting.
	 */
	public static final String NAME_OPERATION_TIPS_UNLOGIN = "operation_tips_unlogin";
	public static final String NAME_OPERATION_TIPS_BLOG = "operation_tips_blog";
	public static final String NAME_OPERATION_TIPS_AUDIO_BOOK_ALBUM = "operation_tips_audio_book_album";
	public static final String NAME_OPERATION_TIPS_AUDIO_BOOK_PLAYER = "operation_tips_audio_book_player";
	public static final String NAME_OPERATION_TIPS_BOOK_LIST = "operation_tips_book_list";
	public static final String NAME_OPERATION_TIPS_AR_SCENE17_01 = "operation_tips_ar_scene17_01";
	public static final String NAME_OPERATION_TIPS_AR_SCENE17_02 = "operation_tips_ar_scene17_02";
	public static final String NAME_OPERATION_TIPS_BOOK_AR_GIRL = "operation_tips_book_ar_girl";
	public static final String NAME_OPERATION_TIPS_BOOK_INFO_AR = "operation_tips_book_info_ar";
	public static final String NAME_OPERATION_TIPS_BOOK_INFO_BOOK = "operation_tips_book_info_book";
	public static final String NAME_OPERATION_TIPS_BOOK_INFO_SERIES = "operation_tips_book_info_series";
	public static final String NAME_OPERATION_TIPS_READER_BOOK = "operation_tips_reader_book";
	/**
	 * Each _PAD constant is a separate key from its base constant, so the two tips are tracked on
	 * their own.
	 */
	public static final String NAME_OPERATION_TIPS_READER_BOOK_PAD = "operation_tips_reader_book_pad";
	public static final String NAME_OPERATION_TIPS_READER_ARTICLE = "operation_tips_reader_article";
	public static final String NAME_OPERATION_TIPS_READER_ARTICLE_PAD = "operation_tips_reader_article_pad";
	public static final String NAME_OPERATION_TIPS_BOOK_SHELF_AR = "operation_tips_book_shelf_ar";
	public static final String NAME_OPERATION_TIPS_BOOK_SHELF_DOWNLOADED = "operation_tips_book_shelf_downloaded";
	public static final String NAME_OPERATION_TIPS_BOOK_SHELF_IMPORT = "operation_tips_book_shelf_import";
	public static final String NAME_OPERATION_TIPS_RECOMMEND_ARTICLE = "operation_tips_recommend_article";
	public static final String NAME_OPERATION_TIPS_EPUB_TTS = "operation_tips_epub_tts";
	public static final String NAME_OPERATION_TIPS_MISSION = "operation_tips_mission";
	public static final String NAME_OPERATION_TIPS_DOWNLOAD_MANAGER = "operation_tips_download_manager";

    /**
     * userId and name together identify one preference entry.
     */
    public String userId;
    public String name;
    /**
     * The class gives these slots no meaning or type. Whatever reads a key must parse its own
     * data.
     */
    public String data_1;
    public String data_2;
    public String data_3;
    public String data_4;
    public String data_5;
}
