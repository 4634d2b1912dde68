/*
 * Keeps the app's user settings and login state in Android SharedPreferences, reached through one
 * lazily created shared instance. Most values live in a plain preference file, many under keys
 * that end in the current account, a member id or a book id. The session id, email, MSISDN, the
 * two protection passwords and several notification and AR strings live in an encrypted file
 * instead, stored as "####" plus the value. The constructor opens both files and fetchData loads
 * the cached fields. When an encrypted entry is still empty, its reader moves any plain-file value
 * into it and blanks the plain copy. Setters write to disk at once; some getters reread disk while
 * others return the cached field.
 */
package com.cyvoria.eReader.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.data.IapUnSendData;
import com.cyvoria.eReader.fragment.setting.LoginFragment;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.ShePair;
import com.scottyab.aescrypt.AESCrypt;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class UserPreferencesManager {
	
	/**
	 * Login provider codes 1 to 7, kept in mTPAID and persisted under PREF_LASTLOGIN_TPAID;
	 * getTPAId reports 0, which is none of these, while the account is guest or empty.
	 */
	public static final int TPAID_SHE = 1;
	public static final int TPAID_FACEBOOK = 2;
	public static final int TPAID_GOOGLE = 3;
	public static final int TPAID_WEIBO = 4;
	public static final int TPAID_CHT = 5;
	public static final int TPAID_EXP = 6;
	public static final int TPAID_APPLE = 7;
	
	/**
	 * Marker for the logged-out state, used as the account, the session id and the email;
	 * isDataAvailable compares it ignoring case, while isSessionExist and getTPAId compare it
	 * exactly.
	 */
	public static final String SESSION_GUEST = "guest"; 
	
	/**
	 * Key prefixes completed with mAccount, so each account keeps its own pending purchase list
	 * and its own locked package list, and switching accounts switches lists.
	 */
	public static final String UN_SEND_IAP_TOKEN = "un_send_iap_token_";
	public static final String IAP_LOCKED_PKG = "iap_locked_pkg_";

	/** 舊版資料解密用的密碼 */
	private static final String DATA_KEY = "YOUR_DATA_KEY";
	/**
	 * CSS-style colour with 0.3 alpha, returned by fetchData and getHighLightLastColor whenever no
	 * highlight colour has been saved.
	 */
	private static final String DEFAULT_HIGHLIGHT_COLOR = "rgba(82,209,246,0.3)";

	/**
	 * The one shared instance, created on the first getInstance call and never replaced.
	 */
	private static UserPreferencesManager prefMgr;
	
	/**
	 * Current account; many keys below append it, so changing it changes which stored values those
	 * getters and setters reach.
	 */
	private String mAccount = SESSION_GUEST;
	/**
	 * Public and writable from outside, but getEmail, _getEmail and the saveData overloads
	 * overwrite it, so a direct write is not persisted unless saveData follows.
	 */
	public String mEmail = "";
	/**
	 * Public cache of the login provider code; getTPAId replaces it with the stored value on every
	 * call, so a direct assignment alone does not survive.
	 */
	public int mTPAID = 0;
	public String mShelfSub = "";
	
	public enum ShelfType{
		Cloud, Carry, None
	}
	
	public enum ShelfMode{
		Hami, Mr
	}
	
	public enum DownloadFormat{
		Runtime_ask, epub, pdf
	}
	
	/**
	 * Fallback for getDownloadFormat when a book has no stored format; it stays Runtime_ask until
	 * setDownloadDefaultFormat picks epub or pdf by device type.
	 */
	public DownloadFormat mDefaultDownloadFormat = DownloadFormat.Runtime_ask;
	
	public String mVersion = "";
	/**
	 * Cache of book list versions keyed by the caller's pivot-date key, which is also used
	 * unchanged as the preference key in mSP.
	 */
	public Map<String, String> mBookListVersion = new HashMap<>();
	/**
	 * -1 means unknown; fetchData loads it, setAppVersionCode changes it in memory only, and
	 * clearData refreshes it from the installed package.
	 */
	public int mAppVersionCode = -1;
	
	public int mReaderVipAlert = 0;
	/**
	 * Launch count held as text and persisted by saveData; fetchData defaults it to "" while
	 * getAPPTimes defaults to "0" and maps "" to 0.
	 */
	public String mAPPTimes = "0";
	public int mReaderAlert = 0;
	public int mArticleReaderAlert = 0;
	public int mShelfEditAlert = 0;
	public long mFirstStartAppTime = 0;
	public String mLastEpubHighLightColor = ""; 
	/**
	 * Cached session id, guest until fetchData resolves it; setSessionID mirrors it into the
	 * encrypted file as "####" plus the value.
	 */
	private String mSessionId = SESSION_GUEST;
	
	private String mReloginUrl = "";
	private String mLoginInfo = "";
	/**
	 * Persisted by saveData together with the login fields and loaded by fetchData, defaulting to
	 * true.
	 */
	public boolean mIsAlertEmail = true;
 
	/**
	 * Encrypted file opened in the constructor; each value here is "####" plus the real text, and
	 * an empty entry means unset, which sends the readers to the plain file.
	 */
	SharedPreferences mEncryptedSp = null;

	Context mContext;
	/**
	 * Plain file named PREF_HEADER; holds everything outside mEncryptedSp, including the blanked
	 * plain copies of values moved into the encrypted file.
	 */
	SharedPreferences mSP;
	/**
	 * These flags are cached copies; their getters reread disk under the current account before
	 * returning, and their setters commit before returning.
	 */
	public boolean mIsPushServer = true;
	public boolean mIsAuto3GLogin = true;
	public boolean mIsAutoSync = true;
	public boolean mIsMyDocSyncServer = false;
	public boolean mIsLastReadSyncServer = false;
	public boolean mIsLastReadSyncAlert = false;
	/**
	 * Score prompt state loaded once by fetchData; the getters return these cached values and the
	 * setters update disk and cache together.
	 */
	private long mAppStoreScoreSaveTime = 0;
	private boolean mAppStoreScoreFirstIsScored = false;
	private boolean mAppStoreScoreLastIsScored = false;
	
	private boolean mIsShowImportBookComment = true;

	/**
	 * Last selections in various lists; several getters below reload them from disk each call, so
	 * these fields mostly hold the most recent value read or written.
	 */
	private String mWebArticleLastSelectedTypeId = "0";
	private String mVipArticleLastSelectedTypeId = "0";
	private String mCloudLastSelectedTypeId = "0";
	private String mBookShelfLastSelectedTypeId = "0";
	private String mBookShelfLastSelectedCategory = "-1";
	private int mMyDocumentLastSelectedFilter = 0;
	private int mMyDocumentLastSelectedSort = 0;
	private long mWebArticleTypeLastUpdateTime = 0;
	private long mVipArticleTypeLastUpdateTime = 0;
	private String mMsisdn = "";
	private String mSN = "";
	private boolean mSubNoOther = false;
	private String mGCMMessage = "";
	
	/**
	 * Lazily creates the instance under the class lock, so the first caller pays for opening both
	 * files, keystore access and fetchData; later callers get the same object.
	 */
	public static synchronized UserPreferencesManager getInstance() {
		if (prefMgr == null) {
			prefMgr = new UserPreferencesManager();
		}
		return prefMgr;
	}
	
	/**
	 * Order matters here. The plain file and the key must exist before the encrypted file is
	 * opened, and fetchData needs both stores. If the encrypted file cannot be opened, it is
	 * deleted with the master key, and creation is tried once more with a new key. Deleting it
	 * discards every migrated value: session, email, MSISDN, passwords and notification strings.
	 * Their legacy plain copies were blanked during migration, so those values stay empty until
	 * they are set again.
	 */
	private UserPreferencesManager() {
		mContext = HBApplication.getAppContext();
		mSP = mContext.getSharedPreferences(PREF_HEADER, Context.MODE_PRIVATE);
		
		MasterKey mk = getMasterKey();
		
		mEncryptedSp = getEncryptedSharedPreferences(mk);
		if(mEncryptedSp == null) {
			deleteSharedPreferences();
			mEncryptedSp = getEncryptedSharedPreferences(getMasterKey());
		}
		
		fetchData();
	}
	
	/**
	 * Builds an AES-256-GCM master key under the library's default alias, the same alias
	 * deleteSharedPreferences removes. Any exception from loading the Android keystore or from the
	 * builder is printed and null is returned, which makes the following create call return null
	 * too.
	 */
	private MasterKey getMasterKey() {
		MasterKey mk = null;
		try {
			KeyStore mKeyStore = KeyStore.getInstance("AndroidKeyStore");
			mKeyStore.load(null);
			
			mk = new MasterKey
					.Builder(mContext)
					.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
					.build();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mk;
	}
	
	/**
	 * Returns null when the file cannot be created with the given key, a null key included. The
	 * caller uses that null to decide whether to delete the file and retry.
	 */
	private SharedPreferences getEncryptedSharedPreferences(MasterKey mk) {
		SharedPreferences esp = null;
		try {
			esp = EncryptedSharedPreferences.create(
					mContext,
					PREF_HEADER_ENCRYPTED,
					mk,
					EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
					EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return esp;
	}
	
	private void deleteSharedPreferences() {
		mContext.deleteSharedPreferences(PREF_HEADER_ENCRYPTED);
		// A key the keystore can no longer use stays unusable, so it goes too and getMasterKey
		// builds a new one.
		try {
			KeyStore mKeyStore = KeyStore.getInstance("AndroidKeyStore");
			mKeyStore.load(null);
			mKeyStore.deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Changes only the cached value; it reaches disk with the next saveData call.
	 */
	public void setAppVersionCode(int versionCode){
		mAppVersionCode = versionCode;
	}
	/**
	 * This flag is read and written in the encrypted file, not in mSP; see setPrefIsEncrypted.
	 */
	private static final String PREF_IS_ENCRYPTED			= "is_encryped";
	private static final String PREF_LASTLOGIN_ACC 			= "last_login_acc";
	private static final String PREF_LASTLOGIN_TPAID 		= "last_login_tpaid";
	private static final String PREF_LASTLOGIN_SESSIONID 	= "last_login_sessionId";
	private static final String PREF_LASTLOGIN_RELOGINURL 	= "last_login_reloginUrl";
	private static final String PREF_LASTLOGIN_INFO 		= "last_login_info";
	private static final String PREF_LASTLOGIN_MSISDN 		= "lastlogin_msisdn";
	private static final String PREF_LASTLOGIN_EMAIL 		= "last_login_email";
	/**
	 * Completed with mAccount, so push consent is remembered separately for each account.
	 */
	private static final String PREF_LASTLOGIN_ISPUSHSERVER = "last_login_is_push_";
 
	private static final String PREF_LASTLOGIN_MEMBERSN 	= "last_login_memberSN";
	private static final String PREF_LASTLOGIN_SUBNOOTHER 	= "last_login_subNoOther";
	private static final String PREF_LASTLOGIN_VERSION 		= "last_login_version";
	private static final String PREF_LASTLOGIN_SHELFSUB 	= "last_login_shelfsub";
	private static final String PREF_BOOK_LIST_LAST_UPDATE = "book_list_last_update_";
	private static final String PREF_PIS_READING_REPORT_SYNCTIME = "pis_reading_report_synctime";
	private static final String PREF_PIS_UPGRADE_SUCCESS = "pis_upgrade_success";
	private static final String PREF_APP_VERSION_CODE = "app_version_code";
	private static final String PREF_OPEN_APP_TIMES = "open_app_times";
	private static final String PREF_LASTLOGIN_LASTREADSYNCALERT = "last_login_is_lastreadsyncalert_";
	private static final String PREF_LASTLOGIN_LASTREADSYNCSERVER = "last_login_is_lastreadsync_";
	private static final String PREF_LASTLOGIN_ISMYDOCSYNCSERVER = "last_login_is_mydocsync_";
    private static final String PREF_AUTO_SYNC = "last_auto_sync";
	private static final String PREF_AUTO_3GLOGIN = "last_auto_login_use_3g";
	private static final String PREF_ARTICLE_FREE_READ_LIST = "app_article_free_read_lst";
	private static final String PREF_ARTICLE_READ_LIMIT = "app_article_read_limit";
	private static final String PREF_SELECTED_ARTICLE_CATEGORY = "selected_article_category";
	private static final String PREF_SERVER_TIME = "app_server_time";

	/**
	 * Separate file that the reader hand-off methods open with MODE_MULTI_PROCESS, so each
	 * getSharedPreferences call there picks up changes written by another process.
	 */
	public static final String PREF_BOOKSHELF_READER_HEADER			= "com.cyvoria.bookshelf.reader.eink";

	/**
	 * Name of the plain file; many methods open it directly through getSharedPreferences instead
	 * of mSP, and both reach the same file.
	 */
	public static final String PREF_HEADER 						= "com.she.hami.reader.eink";
	public static final String PREF_HEADER_ENCRYPTED 			= "com.she.hami.reader.eink.encrypted";
	private static final String PREF_IS_ALERT_EMAIL 			= "is_alert_email";
	private static final String PREF_READER_ALERT 				= "reader_alert";
	private static final String PREF_SHELF_EDIT_ALERT 			= "shelf_edit_alert";
	private static final String PREF_APP_IS_FIRST_TIME_LAUNCHED = "app_is_first_time_launched";
	private static final String PREF_FIRST_START_APP_TIME 		= "first_start_app_time";
	private static final String PREF_LAST_EPUB_HIGHLIGHT_COLOR 	= "last_epub_highlight_color";
	private static final String PREF_READER_VIP_ALERT 			= "reader_vip_alert";
	private static final String PREF_READER_IS_OPEN 			= "reader_is_open";
	private static final String PREF_READER_IS_OPEN_BOOKID 		= "pdf_reader_is_open_bookId";
	private static final String PREF_ARTICLE_READER_ALERT 		= "article_reader_alert";
	private static final String PREF_USER_NOTES_LAST_MODIFIED_TIME = "user_notes_last_modified_time_"; 
	private static final String PREF_USER_LAST_READ_LAST_MODIFIED_TIME = "user_last_read_last_modified_time_"; 	
	/** 更新的 user_last_read_lastModifiedTime 時間到遠端DB後的時間 */
	private static final String PREF_POST_USER_LAST_READ_LAST_MODIFIED_TIME = "post_user_last_read_last_modified_time_"; 
	private static final String PREF_APP_STORE_SCORE_SAVE_TIME = "app_store_score_save_time";
	private static final String PREF_APP_STORE_SCORE_FIRST_SCORED = "app_store_score_first_scored";
	private static final String PREF_APP_STORE_SCORE_LAST_SCORED = "app_store_score_last_scored";

	private static final String PREF_NETWORK_OFFLINE_TIME = "network_offline_time";
	private static final String PREF_IS_RENEW_CONTRACT_CONFIRM = "is_renew_contract_confirm";
	private static final String	PREF_IS_PRIVACY_CONFIRM = "is_privacy_confirm";
	private static final String PREF_READER_TO_OPEN_BOOK = "reader_to_open_book";
	private static final String PREF_USER_LAST_SHELF_POSITION = "user_last_shelf_position_";

	private static final String PREF_USER_LAST_SELECTED_PKG = "user_last_selected_pkg_";
	private static final String PREF_USER_LAST_SELECTED_CATEGORY = "user_last_selected_category_";
	
	private static final String PREF_LBS_LOGIN_TPU_USERNAME = "lbs_login_tpu_username";
	
	private static final String PREF_READER_IS_OPEN_COLLECTED_ARTICLE_ID = "pdf_reader_is_open_collected_article_id";
	private static final String PREF_READER_IS_OPEN_COLLECTED_ARTICLE_ID_INDEX = "pdf_reader_is_open_collected_article_id_index";
	private static final String PREF_READER_IS_OPEN_COLLECTED_ARTICLE_LIST = "pdf_reader_is_open_collected_article_list";
	private static final String PREF_IS_NOTIFY_DISCOUNT = "is_notify_discount";
	/**
	 * Holds the same text as PREF_USER_NOTES_LAST_MODIFIED_TIME, so the per-account and per-book
	 * note timestamps share one key space and differ only by the appended suffix.
	 */
	private static final String PREF_USER_NOTES_LAST_MODIFIED_TIME_ = "user_notes_last_modified_time_";
	private static final String PREF_LAST_TIME_GET_OMIA = "last_time_get_omia";

	private static final String PREF_NIGHT_MODE_USE_BRIGHT_FONTCOLOR = "night_mode_use_bright_font_color";

	private static final String PREF_AR_GUIDED_TOUR_BN_LOGO = "ar_guided_tour_bn_logo";
	private static final String PREF_AR_GUIDED_TOUR_SERVICE_CHECK = "ar_guided_tour_service_check";
	private static final String PREF_AR_GUIDED_TOUR_SERVICE_URL = "ar_guided_tour_service_url";
	private static final String PREF_IS_AR_SUPPORTED = "is_ar_supported";
	private static final String PREF_IS_18_ALERT = "is_18_alert_";
	private static final String PREF_TTS_FUNCTION = "tts_function";
	private static final String PREF_CLOUD_LAST_SELECTED_TYPE = "cloud_last_selected_type_";
	private static final String PREF_BOOK_SHELF_LAST_SELECTED_TYPE = "book_shelf_last_selected_type_";
	private static final String PREF_BOOK_SHELF_LAST_SELECTED_CATEGORY = "book_shelf_last_selected_category_";
	private static final String PREF_SET_18_PROTECT_PASSWORD = "set_18_protect_password";
	private static final String PREF_SET_18_PROTECT_UNIVERSAL_PASSWORD = "set_18_protect_universal_password";
	private static final String PREF_AR_BOOKCASE_DOWNLOAD_ID = "ar_bookcase_download_id";
	private static final String PREF_AUDIO_BOOK_LAST_PLAY_PARAM = "audio_book_last_play_param";
	private static final String PREF_AUDIO_BOOK_LAST_PLAY_INDEX = "audio_book_last_play_index";
	private static final String PREF_AUDIO_BOOK_LAST_PLAY_TIME = "audio_book_last_play_time";
	private static final String PREF_READ_AR_LOCAL_FILE = "read_ar_local_file";
	private static final String PREF_LAST_TIME_BOUGHT_BOOK = "last_time_bought_book";
	private static final String PREF_AR_BOOKSHELF_SELECTED = "ar_bookshelf_selected";
	private static final String PREF_SWITCH_EPAPER_MODE = "switch_epaper_mode";
	private static final String PREF_PAGE_TURNING_ANIMATION = "page_turning_animation";
	private static final String PREF_AR_3DBOOK_OPENED_BOOKID = "ar_3dbook_opened_bookid";
	private static final String PREF_SCREEN_CAPTURE_FUN_ONOFF = "last_time_mkg_fun";
	private static final String PREF_ALLOW_PP = "allow_pp";
	private static final String PREF_ASUS_CZ1000_LAYOUT_TYPE = "asus_cz1000_layout_type";
	private static final String PREF_SETTING_COMPANY_NAME = "setting_company_name";

	
	/**
	 * Sets mMsisdn from the encrypted file when its entry is non-empty: a "####" value loses the
	 * prefix and any other value yields "". Only an empty encrypted entry sends it to the plain
	 * file, where "@@@@" marks AES text decrypted with DATA_KEY and anything else is taken as is.
	 * A found value is written to the encrypted file as "####" plus the value and the plain copy
	 * is blanked, so this move happens once. Example: plain "x1" becomes encrypted "####x1" and
	 * plain "".
	 */
	public void _getMsisdn() {
		String ms = "";
		
		String tmp = mEncryptedSp.getString(PREF_LASTLOGIN_MSISDN, "");
		if(tmp.length() == 0) {
			tmp = mSP.getString(PREF_LASTLOGIN_MSISDN, "");
			if(tmp.length() == 0) {
				ms = tmp;
			} else if(tmp.startsWith("@@@@")) {
				tmp = tmp.substring(4);
				try {
					ms = AESCrypt.decrypt(DATA_KEY, tmp);
					mEncryptedSp.edit().putString(PREF_LASTLOGIN_MSISDN, "####" + ms).commit();
					mSP.edit().putString(PREF_LASTLOGIN_MSISDN, "").commit();
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
					// On a decrypt failure the cached MSISDN is kept and neither file changes, so
					// the same plain value is tried again on the next call.
					ms = mMsisdn;
				}
			} else {
				ms = tmp;
				mEncryptedSp.edit().putString(PREF_LASTLOGIN_MSISDN, "####" + ms).commit();
				mSP.edit().putString(PREF_LASTLOGIN_MSISDN, "").commit();
			}
			
		} else {
			if(tmp.startsWith("####")) {
				ms = tmp.substring(4);
			}
		}
		
		mMsisdn = ms;
	}
	
	/**
	 * Two-file lookup like _getMsisdn, with "%%%%" marking AES text in the plain file. An empty
	 * plain value becomes guest and is moved across only while the session is guest; otherwise the
	 * email stays empty and nothing is written. A plain value of guest is moved across as is.
	 * Because it reads mSessionId, fetchData must resolve the session first.
	 */
	private void _getEmail() {
		String em = "";
		
		String tmp = mEncryptedSp.getString(PREF_LASTLOGIN_EMAIL, "");
		if(tmp.length() == 0) {
			tmp = mSP.getString(PREF_LASTLOGIN_EMAIL, "");
			if(tmp == null || tmp.length() == 0) {
				if(mSessionId.equalsIgnoreCase(SESSION_GUEST)) {
					em = SESSION_GUEST;
					mEncryptedSp.edit().putString(PREF_LASTLOGIN_EMAIL, "####" + em).commit();
					mSP.edit().putString(PREF_LASTLOGIN_EMAIL, "").commit();
				} else {
					em = "";	
				}
				
			} else if(tmp.equalsIgnoreCase(SESSION_GUEST)) {
				em = SESSION_GUEST;
				mEncryptedSp.edit().putString(PREF_LASTLOGIN_EMAIL, "####" + em).commit();
				mSP.edit().putString(PREF_LASTLOGIN_EMAIL, "").commit();
				
			} else if(tmp.startsWith("%%%%")) {
				tmp = tmp.substring(4);
				try {
					em = AESCrypt.decrypt(DATA_KEY, tmp);
					mEncryptedSp.edit().putString(PREF_LASTLOGIN_EMAIL, "####" + em).commit();
					mSP.edit().putString(PREF_LASTLOGIN_EMAIL, "").commit();
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
					// A failed decrypt keeps the cached email and leaves both files unchanged, so
					// the plain value is retried on the next call.
					em = mEmail;
				}
				
			} else {
				em = tmp;
				mEncryptedSp.edit().putString(PREF_LASTLOGIN_EMAIL, "####" + em).commit();
				mSP.edit().putString(PREF_LASTLOGIN_EMAIL, "").commit();
			}
		} else {
			if(tmp.startsWith("####")) {
				em = tmp.substring(4);  
			}
		}
		
		mEmail = em;
	}
	
	/**
	 * Two-file lookup for the session id. The plain read defaults to guest, so an absent plain
	 * entry is moved across as guest. "@@@@" values are Base64 with NO_WRAP, decoded with the
	 * platform default charset; "%%%%" values are AES text decrypted with DATA_KEY; any other
	 * value is copied. Each successful branch writes "####" plus the id to the encrypted file and
	 * blanks the plain entry.
	 */
	private void _getSessionId() {
		String si = "";
		
		String tmp = mEncryptedSp.getString(PREF_LASTLOGIN_SESSIONID, "");
		if(tmp.length() == 0) {
			tmp = mSP.getString(PREF_LASTLOGIN_SESSIONID, SESSION_GUEST);
			if(tmp == null || tmp.length() == 0 || tmp.equalsIgnoreCase(SESSION_GUEST)) {
				si = SESSION_GUEST;
				mEncryptedSp.edit().putString(PREF_LASTLOGIN_SESSIONID, "####" + si).commit();
				mSP.edit().putString(PREF_LASTLOGIN_SESSIONID, "").commit();
				
			} else if(tmp.startsWith("@@@@")) {
				tmp = tmp.substring(4);
				si = new String(Base64.decode(tmp, Base64.NO_WRAP));
				mEncryptedSp.edit().putString(PREF_LASTLOGIN_SESSIONID, "####" + si).commit();
				mSP.edit().putString(PREF_LASTLOGIN_SESSIONID, "").commit();
			} else if(tmp.startsWith("%%%%")) {
				tmp = tmp.substring(4);
				try {
					si = AESCrypt.decrypt(DATA_KEY, tmp);
					mEncryptedSp.edit().putString(PREF_LASTLOGIN_SESSIONID, "####" + si).commit();
					mSP.edit().putString(PREF_LASTLOGIN_SESSIONID, "").commit();
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
					// A failed decrypt keeps the cached id, which is guest right after
					// construction, and leaves the plain entry in place for a later retry.
					si = mSessionId;
				}	
			} else {
				si = tmp;
				mEncryptedSp.edit().putString(PREF_LASTLOGIN_SESSIONID, "####" + si).commit();
				mSP.edit().putString(PREF_LASTLOGIN_SESSIONID, "").commit();
			}
		} else {
			if(tmp.startsWith("####")) {
				si = tmp.substring(4);
			}
		}
		
		mSessionId = si;
	}
	
	/**
	 * Loads the cached fields from disk. mAccount is read first because the push and article-type
	 * keys below append it; the session is resolved before the email because _getEmail checks
	 * mSessionId. Missing values take the defaults written here, some of which differ from the
	 * standalone getters: TPAID -1 here against 0 in getTPAId, app times "" against "0", version
	 * "" against "0" in getLastVersion.
	 */
	void fetchData() {
		mAccount = mSP.getString(PREF_LASTLOGIN_ACC, SESSION_GUEST);
		mTPAID = mSP.getInt(PREF_LASTLOGIN_TPAID, -1);
		mShelfSub = mSP.getString(PREF_LASTLOGIN_SHELFSUB, "");

		
		mVersion = mSP.getString(PREF_LASTLOGIN_VERSION, "");
		
		_getSessionId();
		_getEmail();
		_getMsisdn();
		
		mReloginUrl = mSP.getString(PREF_LASTLOGIN_RELOGINURL, "");
		mLoginInfo = mSP.getString(PREF_LASTLOGIN_INFO, "");
		mAPPTimes = mSP.getString(PREF_OPEN_APP_TIMES, "");
		mIsAlertEmail = mSP.getBoolean(PREF_IS_ALERT_EMAIL, true);
		
		mAppVersionCode = mSP.getInt(PREF_APP_VERSION_CODE, -1);
		
		// Defaults to on for an account that has never stored a choice.
		mIsPushServer = mSP.getBoolean(PREF_LASTLOGIN_ISPUSHSERVER + mAccount, true);//預設開啟
		
		mIsAuto3GLogin = mSP.getBoolean(PREF_AUTO_3GLOGIN, true);//預設開啟
		
		mReaderAlert = mSP.getInt(PREF_READER_ALERT, 0);
		
		mShelfEditAlert = mSP.getInt(PREF_SHELF_EDIT_ALERT, 0);
		
		mIsAutoSync = mSP.getBoolean(PREF_AUTO_SYNC, true);//預設開啟
		
		mFirstStartAppTime = mSP.getLong(PREF_FIRST_START_APP_TIME, 0);
		
		mLastEpubHighLightColor = mSP.getString(PREF_LAST_EPUB_HIGHLIGHT_COLOR, DEFAULT_HIGHLIGHT_COLOR);
		
		mReaderVipAlert = mSP.getInt(PREF_READER_VIP_ALERT, 0);
		
		mArticleReaderAlert = mSP.getInt(PREF_ARTICLE_READER_ALERT, 0);
		
		mAppStoreScoreSaveTime = mSP.getLong(PREF_APP_STORE_SCORE_SAVE_TIME, 0);
		
		mAppStoreScoreFirstIsScored = mSP.getBoolean(PREF_APP_STORE_SCORE_FIRST_SCORED, false);
		
		mAppStoreScoreLastIsScored = mSP.getBoolean(PREF_APP_STORE_SCORE_LAST_SCORED, false);
		
		mIsShowImportBookComment = mSP.getBoolean(PREF_IMPORT_BOOK_COMMENT, true);
		
		// Defaults to "-1" here, overriding the field initialiser "0"; the article type getters
		// use the same "-1" default.
		mWebArticleLastSelectedTypeId = mSP.getString(PREF_WEB_ARTICLE_LAST_SELECTED_TYPE + mAccount, "-1");
		
		mVipArticleLastSelectedTypeId = mSP.getString(PREF_VIP_ARTICLE_LAST_SELECTED_TYPE + mAccount, "-1");
		
		mMyDocumentLastSelectedFilter = mSP.getInt(PREF_MY_DOCUMENT_LAST_SELECTED_FILTER, 0);
		
		mMyDocumentLastSelectedSort = mSP.getInt(PREF_MY_DOCUMENT_LAST_SELECTED_SORT, 0);
		
		mWebArticleTypeLastUpdateTime = mSP.getLong(PREF_WEB_ARTICLE_TYPE_LAST_UPDATE_TIME, 0);
		
		mVipArticleTypeLastUpdateTime = mSP.getLong(PREF_VIP_ARTICLE_TYPE_LAST_UPDATE_TIME, 0);
		
		mSN = mSP.getString(PREF_LASTLOGIN_MEMBERSN, "");
		mSubNoOther = mSP.getBoolean(PREF_LASTLOGIN_SUBNOOTHER, false);
	}
	
	/**
	 * Puts the login fields back to the logged-out state and persists them through saveData, which
	 * writes the guest session as "####guest" and stores "" for the now empty email and MSISDN.
	 * mTPAID keeps its value, but getTPAId still reports 0 because the account is guest. The
	 * version code is refreshed from the installed package, or set to -1 when that lookup fails.
	 */
	public void clearData(){
		mAccount = SESSION_GUEST;
		mEmail = "";
		mShelfSub = "";
		mVersion = "";
		try {
			mAppVersionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			mAppVersionCode = -1;
		}
		
		mSessionId = SESSION_GUEST;
		mReloginUrl = "";
		mLoginInfo = "";
		mMsisdn = "";
		mSN = "";
		mSubNoOther = false;
		saveData();
	}
	
	public void saveData(String account, String sessionId, String reloginUrl, String loginInfo, String email, int tpaid, String msisdn, String sn, String subNo) {
		if(sn == null) sn = "";
		if(subNo == null || subNo.length() == 0) subNo = "N";
		
		try {
			mAccount = URLDecoder.decode(account, "utf-8");
			mEmail = URLDecoder.decode(email, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		mSessionId = sessionId;
		mReloginUrl = reloginUrl;
		mLoginInfo = loginInfo; 
		mTPAID = tpaid;
		mMsisdn = msisdn;
		mSN = sn;
		mSubNoOther = subNo.equals("Y");
		
		saveData();
	}
	
	/**
	 * @param bnLogo [BN logo]
	 * @param service_check [是否請求 ar 伴讀服務]
	 * @param service_url [ar 伴讀服務網址]
	 */
	public void saveDataArGuidedTour(String bnLogo, String service_check, String service_url) {
		// All three values go into one editor and one commit, so they are written together.
		mSP.edit()
		.putString(PREF_AR_GUIDED_TOUR_BN_LOGO, bnLogo)
		.putString(PREF_AR_GUIDED_TOUR_SERVICE_CHECK, service_check)
		.putString(PREF_AR_GUIDED_TOUR_SERVICE_URL, service_url)
		.commit();
	}
	
	public String getDataArGuidedTourBnLogo() {
    	return mSP.getString(PREF_AR_GUIDED_TOUR_BN_LOGO, "");
    }
	
	//是否請求 ar 伴讀服務 0:否 1:是
	public String getDataArGuidedTourServiceCheck() {
    	return mSP.getString(PREF_AR_GUIDED_TOUR_SERVICE_CHECK, "0");
    }
	
	public String getDataArGuidedTourServiceUrl() {
    	return mSP.getString(PREF_AR_GUIDED_TOUR_SERVICE_URL, "");
    }
	
	//檢查booklist 更新訊息
	public void saveBookListVersion(String bookListPivotDate, String bookListVersion) {
		// The caller's key is used as is, without a prefix, so it shares the namespace of every
		// other key in mSP.
		mBookListVersion.put(bookListPivotDate, bookListVersion);
		mSP.edit().putString(bookListPivotDate, bookListVersion).commit();
		Log.d("UserPreferencesManager", "syncBookList saveVersion value=" + bookListVersion);
	}
	public String getLastBookListVersion(String bookListPivotDateKey) {
		// Always reloads from disk before returning, so the cache never serves a stale version;
		// the result is "" when the key was never saved.
		mBookListVersion.put(bookListPivotDateKey, mSP.getString(bookListPivotDateKey, ""));
		return mBookListVersion.get(bookListPivotDateKey);
	}
	
    /**
     * Persists through the full saveData, which also rewrites every login field and the encrypted
     * email, session and MSISDN.
     */
    public void saveAPPTimes(String times){
    	mAPPTimes = times;
    	saveData();
    }

	/**
	 * Same as the nine-argument overload minus MSISDN, member SN and sub flag, which keep their
	 * cached values when saveData persists.
	 */
	public void saveData(String account, String sessionId, String reloginUrl, String loginInfo, String email, int tpaid) {
		try {
			mAccount = URLDecoder.decode(account, "utf-8");
			mEmail = URLDecoder.decode(email, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		mSessionId = sessionId;
		mReloginUrl = reloginUrl;
		mLoginInfo = loginInfo; 
		mTPAID = tpaid;
		
		saveData();
	}
	
	public void saveHighLightLastColor(String lastColor) {
		// Empty text is ignored so the last real colour survives. A null passes this test, and
		// putString with null removes the key, so later reads return DEFAULT_HIGHLIGHT_COLOR.
		if ("".equals(lastColor)) {
			return;
		}
		
		mLastEpubHighLightColor = lastColor;
		mSP.edit().putString(PREF_LAST_EPUB_HIGHLIGHT_COLOR, mLastEpubHighLightColor).commit();
	}
	
	public String getHighLightLastColor() {
		// Rereads disk on each call and refreshes the cache with the result.
		mLastEpubHighLightColor = mSP.getString(PREF_LAST_EPUB_HIGHLIGHT_COLOR, DEFAULT_HIGHLIGHT_COLOR);
		return mLastEpubHighLightColor;
	}
	
	public void setFirstStartAppTime(long time) {
		mFirstStartAppTime = time;
		// Milliseconds or seconds are up to the caller; the getter returns 0 while nothing has
		// been saved.
		mSP.edit().putLong(PREF_FIRST_START_APP_TIME, mFirstStartAppTime).commit();
	}
	
	public long getFirstStartAppTime() {
		mFirstStartAppTime = mSP.getLong(PREF_FIRST_START_APP_TIME, 0);
		return mFirstStartAppTime;
	}
	
	public void savePushServer(boolean isPushServer) {
		mIsPushServer = isPushServer;
		// Keyed by the current mAccount, so the account must be set before saving or the choice
		// lands under another account's key.
		mSP.edit().putBoolean(PREF_LASTLOGIN_ISPUSHSERVER + mAccount, mIsPushServer).commit();
	}
	
	public boolean getPushServer() {
		mIsPushServer = mSP.getBoolean(PREF_LASTLOGIN_ISPUSHSERVER + mAccount, true);
		return mIsPushServer;
	}
	
	
	public void saveAuto3GLogin(boolean isAuto3GLogin) {
		mIsAuto3GLogin = isAuto3GLogin;
		mSP.edit().putBoolean(PREF_AUTO_3GLOGIN, mIsAuto3GLogin).commit();
	}
	
	public boolean getAuto3GLogin() {
		// Global rather than per account, and defaults to true.
		mIsAuto3GLogin = mSP.getBoolean(PREF_AUTO_3GLOGIN, true);
		return mIsAuto3GLogin;
	}
	
	public String getLastVersion() {
		// Defaults to "0" here while fetchData caches "" for the same missing key.
		mVersion = mSP.getString(PREF_LASTLOGIN_VERSION, "0");
		return mVersion;
	}
	
	/**
	 * @param isMyDocSyncServer the mIsMyDocSyncServer to set
	 */
	public void saveMyDocSyncServer(boolean isMyDocSyncServer) {
		mIsMyDocSyncServer = isMyDocSyncServer;
		// Per-account key; the getter defaults to false for an account with no stored choice.
		mSP.edit().putBoolean(PREF_LASTLOGIN_ISMYDOCSYNCSERVER + mAccount, mIsMyDocSyncServer).commit();
	}
	
	/**
	 * @return the mIsMyDocSyncServer
	 */
	public boolean getMyDocSyncServer() {
		mIsMyDocSyncServer = mSP.getBoolean(PREF_LASTLOGIN_ISMYDOCSYNCSERVER + mAccount, false);
		return mIsMyDocSyncServer;
	}
	
	/**
	 * @param isLastReadSyncServer the mIsLastReadSyncServer to set
	 */
	public void saveLastReadSyncServer(boolean isLastReadSyncServer) {
		mIsLastReadSyncServer = isLastReadSyncServer;
		// Per-account key, committed synchronously before the cache is used.
		mSP.edit().putBoolean(PREF_LASTLOGIN_LASTREADSYNCSERVER + mAccount, mIsLastReadSyncServer).commit();
	}
	
	/**
	 * @return the mIsLastReadSyncServer
	 */
	public boolean getLastReadSyncServer() {
		
		//沒有 LBS 登入帳號時預設同步
		String lBSLoginTPUUsername = getInstance().getLBSLoginTPUUsername();
		
		// An account with no stored choice defaults to true only when getLBSLoginTPUUsername gives
		// null or empty. That getter returns LoginFragment.UUID in place of an empty stored name,
		// so the default depends on that value; a stored per-account choice overrides it.
		boolean isLBSLogin = (lBSLoginTPUUsername==null || lBSLoginTPUUsername.isEmpty()) ? true : false;
		mIsLastReadSyncServer = mSP.getBoolean(PREF_LASTLOGIN_LASTREADSYNCSERVER + mAccount, isLBSLogin);
		return mIsLastReadSyncServer;
	}
	
	/**
	 * @param isLastReadSyncAlert the mIsLastReadSyncAlert to set
	 */
	public void saveLastReadSyncAlert(boolean isLastReadSyncAlert) {
		mIsLastReadSyncAlert = isLastReadSyncAlert;
		mSP.edit().putBoolean(PREF_LASTLOGIN_LASTREADSYNCALERT + mAccount, mIsLastReadSyncAlert).commit();
	}
	
	/**
	 * @return the mIsLastReadSyncAlert
	 */
	public boolean getLastReadSyncAlert() {
		// Per-account flag reread from disk on each call, false when never stored.
		mIsLastReadSyncAlert = mSP.getBoolean(PREF_LASTLOGIN_LASTREADSYNCALERT + mAccount, false);
		return mIsLastReadSyncAlert;
	}
	
	/**
	 * Reloads via _getSessionId when the cache is null, empty or the literal in the check. If the
	 * reload still finds none of these usable, the session becomes guest, is written to the
	 * encrypted file and the plain copy is blanked. A cached guest value is returned as is,
	 * without a reload.
	 */
	public String getSessionId() {
		if (mSessionId == null
				|| mSessionId.equals("")
				|| mSessionId.equals("無")) {// 判斷是否有sessionId
			_getSessionId();
			if (mSessionId == null
					|| mSessionId.equals("")
					|| mSessionId.equals("無")
					|| mSessionId.equalsIgnoreCase(SESSION_GUEST)) {// 還是null表示原本沒有登入
				mSessionId = SESSION_GUEST;
				mEncryptedSp.edit().putString(PREF_LASTLOGIN_SESSIONID, "####" + mSessionId).commit();
				mSP.edit().putString(PREF_LASTLOGIN_SESSIONID, "").commit();
			}
		}
		return mSessionId;
	}

	/**
	 * Reads disk only when the cache is null or empty, assigning the stored account inside the
	 * condition; when that is empty as well, the account becomes guest and is committed. A null
	 * cache with a stored name returns that name without writing.
	 */
	public String getAccount() {
		if((mAccount == null || "".equals(mAccount))
			&& 
			 "".equals( (mAccount = mSP.getString(PREF_LASTLOGIN_ACC, "")))
		 ) {
			mAccount = SESSION_GUEST;
			mSP.edit().putString(PREF_LASTLOGIN_ACC, mAccount).commit();
		}
		return mAccount;
	}

	/**
	 * Reloads via _getEmail when the cache is empty. If it is still empty, a guest account gets
	 * guest as its email; in every case "####" plus the value is written, so a non-guest account
	 * stores "####" alone, which later reads back as "".
	 */
	public String getEmail() {
		if(mEmail == null || "".equals(mEmail)) {
			_getEmail();
			if(mEmail == null || "".equals(mEmail)) {
				if (SESSION_GUEST.equals(mAccount)) {
					mEmail = SESSION_GUEST;
				}
				mEncryptedSp.edit().putString(PREF_LASTLOGIN_EMAIL, "####" + mEmail).commit();
				mSP.edit().putString(PREF_LASTLOGIN_EMAIL, "").commit();
			}
		}
		return mEmail;
	}

	/**
	 * For an empty or guest account, 0 is written first; the stored value, default 0, is then read
	 * back and cached on every call.
	 */
	public int getTPAId() {
		if ("".equals(mAccount) || SESSION_GUEST.equals(mAccount)) {
			mTPAID = 0;
			mSP.edit().putInt(PREF_LASTLOGIN_TPAID, mTPAID).commit();
		}
		mTPAID = mSP.getInt(PREF_LASTLOGIN_TPAID, 0);
		return mTPAID;
	}

	public String getLoginInfo() {
		if(mLoginInfo == null || "".equals(mLoginInfo))
			mLoginInfo = mSP.getString(PREF_LASTLOGIN_INFO, "");
		return mLoginInfo;
	}

    /**
     * The count is stored as text: "" maps to 0, other text is parsed, and a non-numeric value
     * throws NumberFormatException.
     */
    public int getAPPTimes(){
    	mAPPTimes = mSP.getString(PREF_OPEN_APP_TIMES, "0");
    	if(mAPPTimes.equals("")) return 0;
    	
    	return Integer.parseInt(mAPPTimes);
    }
 
	/**
	 * Commits the provider code and both file entries before updating the cache: the plain file
	 * receives the email as given and the encrypted file "####" plus the email.
	 */
	public void saveEmail(String email, int tpaid) {
		mSP.edit().putInt(PREF_LASTLOGIN_TPAID, tpaid).commit();
		mEncryptedSp.edit().putString(PREF_LASTLOGIN_EMAIL, "####" + email).commit();
		mSP.edit().putString(PREF_LASTLOGIN_EMAIL, email).commit();
		mEmail = email;
		mTPAID = tpaid;
	}
	
	public void saveReaderAlert(int reader_alert) {
		// Counter cached and committed together; fetchData loads it with a default of 0.
		mReaderAlert = reader_alert;
		mSP.edit().putInt(PREF_READER_ALERT, mReaderAlert).commit();
	}
	
	public void saveReaderVipAlert(int reader_vip_alert) {
		mReaderVipAlert = reader_vip_alert;
		mSP.edit().putInt(PREF_READER_VIP_ALERT, mReaderVipAlert).commit();
	}
	
	/**
	 * setEmail, setSessionID and setMsisdn store "####" plus the cached value, or "" when it is
	 * null or empty, which the readers treat as unset; each also blanks the plain copy.
	 */
	private void setEmail() {
		String tmp = "";
		if(mEmail != null && mEmail.length() != 0) {
			tmp = "####" + mEmail;
		}
		
		mEncryptedSp.edit().putString(PREF_LASTLOGIN_EMAIL, tmp).commit();
		mSP.edit().putString(PREF_LASTLOGIN_EMAIL, "").commit();
	}
	
	private void setSessionID() {
		String tmp = "";
		if(mSessionId != null && mSessionId.length() != 0) {
			tmp = "####" + mSessionId;
		}
		
		mEncryptedSp.edit().putString(PREF_LASTLOGIN_SESSIONID, tmp).commit();
		mSP.edit().putString(PREF_LASTLOGIN_SESSIONID, "").commit();
	}
	
	private void setMsisdn() {
		String tmp = "";
		if(mMsisdn != null && mMsisdn.length() != 0) {
			tmp = "####" + mMsisdn;
		}
		
		mEncryptedSp.edit().putString(PREF_LASTLOGIN_MSISDN, tmp).commit();
		mSP.edit().putString(PREF_LASTLOGIN_MSISDN, "").commit();
	}

	/**
	 * The plain login fields go in one commit; the email, session and MSISDN then follow through
	 * their helpers, each with its own commits on the encrypted and plain files.
	 */
	public void saveData() {
		mSP.edit()
			.putString(PREF_LASTLOGIN_ACC, mAccount)
			.putInt(PREF_LASTLOGIN_TPAID, mTPAID)
			.putString(PREF_LASTLOGIN_RELOGINURL, mReloginUrl)
			.putString(PREF_LASTLOGIN_INFO, mLoginInfo)
			.putString(PREF_OPEN_APP_TIMES, mAPPTimes)
			.putBoolean(PREF_IS_ALERT_EMAIL, mIsAlertEmail)
			.putInt(PREF_APP_VERSION_CODE, mAppVersionCode)
			.putString(PREF_LASTLOGIN_MEMBERSN, mSN)
			.putBoolean(PREF_LASTLOGIN_SUBNOOTHER, mSubNoOther)
			.commit();
		
		setEmail();
		setSessionID();
		setMsisdn();
	}

	/**
	 * Lower-cases with Locale.TAIWAN before comparing, so "Guest" or "GUEST" also counts as no
	 * login; isSessionExist below compares case-sensitively.
	 */
	public boolean isDataAvailable() {
		if(mAccount != null && !SESSION_GUEST.equals(mAccount.toLowerCase(Locale.TAIWAN)) && !"".equals(mAccount))
			return true;
		else
			return false;
	}
	
	public boolean isSessionExist() {
		// True only for a non-null id that is neither empty nor exactly guest.
		if(mSessionId != null && !SESSION_GUEST.equals(mSessionId) && !mSessionId.equals("")) return true;
		else return false;
	}

	public String getLastUpdateTime(){
		// These helpers open separately named files, not mSP, so saveData and clearData never
		// touch their values.
		SharedPreferences sp = HBApplication.getAppContext().getSharedPreferences("update booklist", Context.MODE_PRIVATE);
		return sp.getString("lastUpdateTime_from4.0", "");
	}

	public void setLastUpdateTime(String time) {
		HBApplication.getAppContext().getSharedPreferences("update booklist", Context.MODE_PRIVATE).edit()
								.putString("lastUpdateTime_from4.0", time)
								.commit();
	}
	
	public void setLastRecommendType(String lastRecommendType) {
		HBApplication.getAppContext().getSharedPreferences("bookshelf", Context.MODE_PRIVATE).edit()
									.putString("lastRecommendType", lastRecommendType)
									.commit();
	}
	
	public String getLastRecommendType() {
		SharedPreferences sp = HBApplication.getAppContext().getSharedPreferences("bookshelf", Context.MODE_PRIVATE);
		// Returns null when no type has been saved.
		return sp.getString("lastRecommendType", null);
	}
	
	public void setLastBookShelf(String lastBookshelf) {
		HBApplication.getAppContext().getSharedPreferences("bookshelf", Context.MODE_PRIVATE).edit()
											.putString("lastBookshelf", lastBookshelf)
											.commit();

	}
	
	public String getLastBookShelf() {
		SharedPreferences sp = HBApplication.getAppContext().getSharedPreferences("bookshelf", Context.MODE_PRIVATE);
		// Returns null when no bookshelf has been saved.
		return sp.getString("lastBookshelf", null);
	}
	
	public void setLastUpdate(String bookID, String lastUpdate) {
		// Per-book key "lastUpdate_" plus the book id in the same separate file; the getter
		// defaults to "0".
		HBApplication.getAppContext().getSharedPreferences("update booklist", Context.MODE_PRIVATE).edit()
									.putString("lastUpdate_" + bookID, lastUpdate)
									.commit();
		SystemManager.dbgLog("UserPreferencesManager", "setLastUpdate=" + lastUpdate);
	}
	
	public String getLastUpdate(String bookID) {
		SharedPreferences sp = HBApplication.getAppContext().getSharedPreferences("update booklist", Context.MODE_PRIVATE);
		return sp.getString("lastUpdate_" + bookID, "0");
	}
	
	public void setMinimalVersion(float version){
		// Float values kept in their own file; both version getters default to 0.
		HBApplication.getAppContext().getSharedPreferences("pis api", Context.MODE_PRIVATE).edit()
									.putFloat("minimalVersion", version)
									.commit();
	}
	
	public float getMinimalVersion(){
		return HBApplication.getAppContext().getSharedPreferences("pis api", Context.MODE_PRIVATE).getFloat("minimalVersion", 0);
	}
	
	public void setLatestVersion(float version){
		HBApplication.getAppContext().getSharedPreferences("pis api", Context.MODE_PRIVATE).edit()
										.putFloat("latestVersion", version)
										.commit();
	}
	
	public float getLatestVersion(){
		return HBApplication.getAppContext().getSharedPreferences("pis api", Context.MODE_PRIVATE).getFloat("latestVersion", 0);
	}
	
	public void setSessionFail(boolean isFail){
		// A single flag in its own file, false until set.
		HBApplication.getAppContext().getSharedPreferences("session_key_status", Context.MODE_PRIVATE).edit()
										 .putBoolean("session_fail", isFail)
										 .commit();
	}
	
	public boolean getSessionIsFail(){
		return HBApplication.getAppContext().getSharedPreferences("session_key_status", Context.MODE_PRIVATE).getBoolean("session_fail", false);
	}
	
	
	public void setReaderIsOpen(String readerIsOpenBookId){
		// The open flag and book id are committed one after the other through a MODE_MULTI_PROCESS
		// handle, so another process calling getReaderIsOpen rereads the changed file.
		SharedPreferences readerPrefs = HBApplication.getAppContext().getSharedPreferences(PREF_HEADER,
				Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
				readerPrefs.edit().putBoolean(PREF_READER_IS_OPEN,true).commit();
				readerPrefs.edit().putString(PREF_READER_IS_OPEN_BOOKID, readerIsOpenBookId).commit();
	}
	
	public void setReaderIsClose(){
		// Clears the flag and stores "" as the book id, the same value the id getter returns when
		// nothing is stored.
		SharedPreferences readerPrefs = HBApplication.getAppContext().getSharedPreferences(PREF_HEADER,
				Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
				readerPrefs.edit().putBoolean(PREF_READER_IS_OPEN,false).commit();
				readerPrefs.edit().putString(PREF_READER_IS_OPEN_BOOKID, "").commit();
	}
	
	public boolean getReaderIsOpen(){
		return HBApplication.getAppContext().getSharedPreferences(PREF_HEADER, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).getBoolean(PREF_READER_IS_OPEN, false);
	}
	
	public String getReaderIsOpenBookId(){
		return HBApplication.getAppContext().getSharedPreferences(PREF_HEADER, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).getString(PREF_READER_IS_OPEN_BOOKID, "");
	}
	
	public void setPisReadingRepoetSyncTime(String bookId){
		// Stamps the current time in milliseconds under prefix, underscore, book id; the overload
		// below stores a given time instead, and the getter returns 0 for a book never synced.
		HBApplication.getAppContext().getSharedPreferences(PREF_HEADER, Context.MODE_PRIVATE).edit()
		 .putLong(PREF_PIS_READING_REPORT_SYNCTIME+"_"+bookId, System.currentTimeMillis())
		 .commit();
	}
	
	public void setPisReadingRepoetSyncTime(String bookId ,long syncTime){
		HBApplication.getAppContext().getSharedPreferences(PREF_HEADER, Context.MODE_PRIVATE).edit()
		 .putLong(PREF_PIS_READING_REPORT_SYNCTIME+"_"+bookId,syncTime)
		 .commit();
	}
	
	public long getPisReadingRepoetSyncTime(String bookId){
		return HBApplication.getAppContext().getSharedPreferences(PREF_HEADER, Context.MODE_PRIVATE).getLong(PREF_PIS_READING_REPORT_SYNCTIME+"_"+bookId, 0);
	}
	
	public void setPisUpgradeSuccess(String accountId, boolean isSuccess){
		// Per-account key built as prefix, underscore, account id; false until set.
		HBApplication.getAppContext().getSharedPreferences(PREF_HEADER, Context.MODE_PRIVATE).edit()
		 .putBoolean(PREF_PIS_UPGRADE_SUCCESS+"_"+accountId, isSuccess)
		 .commit();
	}
	
	public boolean getPisUpgradeSuccess(String accountId){
		return HBApplication.getAppContext().getSharedPreferences(PREF_HEADER, Context.MODE_PRIVATE).getBoolean(PREF_PIS_UPGRADE_SUCCESS+"_"+accountId, false);
	}
	
	public void saveGCMToken (String token){
		// Empty text is skipped; a null reaches putString, which removes the key, so getGCMToken
		// then returns "".
		if(!"".equals(token)){
			LogUtil.i("UserPreferencesManager", "儲存GCM Token");
			HBApplication.getAppContext().getSharedPreferences(UserPreferencesManager.PREF_HEADER, Context.MODE_PRIVATE).edit().putString(UserPreferencesManager.PROPERTY_REG_ID, token).commit();
		}
	}
	
	public void clearGCMToken (){
		LogUtil.i("UserPreferencesManager", "清除GCM Token ");
		// Stores "" instead of removing the key; the getter returns "" in both cases.
		HBApplication.getAppContext().getSharedPreferences(UserPreferencesManager.PREF_HEADER, Context.MODE_PRIVATE).edit().putString(UserPreferencesManager.PROPERTY_REG_ID, "").commit();
	}
	
	public String getGCMToken (){
		return HBApplication.getAppContext().getSharedPreferences(UserPreferencesManager.PREF_HEADER, Context.MODE_PRIVATE).getString(UserPreferencesManager.PROPERTY_REG_ID, "");
	}
	
	public void saveAPPVersion (int version){
		HBApplication.getAppContext().getSharedPreferences(UserPreferencesManager.PREF_HEADER, Context.MODE_PRIVATE).edit().putInt(UserPreferencesManager.PROPERTY_APP_VERSION,version).commit();
	}
	
	public int getAppVersion (){
		// Integer.MIN_VALUE signals that no version was ever saved.
		return HBApplication.getAppContext().getSharedPreferences(UserPreferencesManager.PREF_HEADER, Context.MODE_PRIVATE).getInt(UserPreferencesManager.PROPERTY_APP_VERSION,Integer.MIN_VALUE);
	}
	
	public static final String PROPERTY_REG_ID = "property_reg_id";
	public static final String PROPERTY_APP_VERSION = "property_app_version";
	public static final String COLLECT_ANIMATION_PLAYED = "collect_animation_played";
	
	
	private static final String PREF_IMPORT_BOOK_COMMENT = "import_book_comment";
	private static final String PREF_WEB_ARTICLE_LAST_SELECTED_TYPE = "web_article_last_selected_type_";
	private static final String PREF_VIP_ARTICLE_LAST_SELECTED_TYPE = "vip_article_last_selected_type_";
	private static final String PREF_MY_DOCUMENT_LAST_SELECTED_FILTER = "my_document_last_selected_filter";
	private static final String PREF_MY_DOCUMENT_LAST_SELECTED_SORT = "my_document_last_selected_SORT";
	private static final String PREF_APP_ON_FOCUS_TIME = "app_on_focus_time";
	private static final String PREF_WEB_ARTICLE_TYPE_LAST_UPDATE_TIME = "web_article_type_last_update_time";
	private static final String PREF_VIP_ARTICLE_TYPE_LAST_UPDATE_TIME = "vip_article_type_last_update_time";
	private static final String PREF_ANDROID_FILE_CACHE_PATH = "android_file_cache_path";

	public void setCollectAcimationPlayed(boolean played) {
		HBApplication.getAppContext().getSharedPreferences(UserPreferencesManager.PREF_HEADER, Context.MODE_PRIVATE).edit().putBoolean(COLLECT_ANIMATION_PLAYED, played).commit();
	}

	public boolean getCollectAcimationPlayed() {
		return true;
	}
	
	//0：未驗證,1：支援, -1：不支援
	public int isARSupported() {
		return 0;
	}
	
	public void setARSupported(boolean isSupported) {
		// 支援 = true 不支援 = false...
		mSP.edit().putInt(PREF_IS_AR_SUPPORTED, isSupported ? 1 : -1).apply();
	}
	
	public void saveArticleReaderAlert(int alert) {
		// Cached and committed together; fetchData loads it with a default of 0.
		mArticleReaderAlert = alert;
		mSP.edit().putInt(PREF_ARTICLE_READER_ALERT, mArticleReaderAlert).commit();
	}
	
	private static final String PREF_USER_IS_RENT_HISTORY = "user_is_rent_history";
	
	public void setIsExistRentHistory(String bookId, boolean isExistRentHistory) {
		// Per-book flag keyed as prefix, underscore, book id; the getter returns false until it is
		// set.
		HBApplication
				.getAppContext()
				.getSharedPreferences(UserPreferencesManager.PREF_HEADER,
						Context.MODE_PRIVATE)
				.edit()
				.putBoolean(PREF_USER_IS_RENT_HISTORY + "_" + bookId,
						isExistRentHistory).commit();
	}

	public boolean getIsExistRentHistory(String bookId) {
		return HBApplication
				.getAppContext()
				.getSharedPreferences(UserPreferencesManager.PREF_HEADER,
						Context.MODE_PRIVATE)
				.getBoolean(PREF_USER_IS_RENT_HISTORY + "_" + bookId, false);
	}
	
	private static final String PREF_USER_IS_UNRENT_PRESS = "user_is_unrent_press";
	
	public void setIsUnRentPress(String bookId, boolean isUnRentPress) {
		// Same per-book key pattern as the rent history flag, with its own prefix.
		HBApplication
				.getAppContext()
				.getSharedPreferences(UserPreferencesManager.PREF_HEADER,
						Context.MODE_PRIVATE)
				.edit()
				.putBoolean(PREF_USER_IS_UNRENT_PRESS + "_" + bookId,
						isUnRentPress).commit();
	}

	public boolean getIsUnRentPress(String bookId) {
		return HBApplication
				.getAppContext()
				.getSharedPreferences(UserPreferencesManager.PREF_HEADER,
						Context.MODE_PRIVATE)
				.getBoolean(PREF_USER_IS_UNRENT_PRESS + "_" + bookId, false);
	}
	
	private static final String PREF_USER_TUYA_TOOL_STATUS = "user_tuya_tool_status";
	
	public void setTuYaToolStatusByUser(String bookId, String brushType,
			String colorType, String alphaValue) {
		// Three commits, one per value, under keys ending in _BrushType, _ColorType and
		// _AlphaValue after the book id.
		SharedPreferences sp = HBApplication.getAppContext()
				.getSharedPreferences(UserPreferencesManager.PREF_HEADER,
						Context.MODE_PRIVATE);
		sp.edit()
				.putString(PREF_USER_TUYA_TOOL_STATUS + "_" + bookId
						+ "_BrushType", brushType).commit();
		sp.edit()
				.putString(PREF_USER_TUYA_TOOL_STATUS + "_" + bookId
						+ "_ColorType", colorType).commit();
		sp.edit()
				.putString(PREF_USER_TUYA_TOOL_STATUS + "_" + bookId
						+ "_AlphaValue", alphaValue).commit();

	}

	// 如果沒保存過塗鴉工具狀態，不回傳值
	public String[] getTuYaToolStatusByUser(String bookId) {
		SharedPreferences sp = HBApplication.getAppContext()
				.getSharedPreferences(UserPreferencesManager.PREF_HEADER,
						Context.MODE_PRIVATE);
		String brushType = sp.getString(PREF_USER_TUYA_TOOL_STATUS + "_"
				+ bookId + "_BrushType", null);
		String colorType = sp.getString(PREF_USER_TUYA_TOOL_STATUS + "_"
				+ bookId + "_ColorType", null);
		String alphaValue = sp.getString(PREF_USER_TUYA_TOOL_STATUS + "_"
				+ bookId + "_AlphaValue", null);
		
		
		
		// Returns null unless all three values are present, so a book with only some values saved
		// gets no settings at all.
		if (brushType == null || colorType == null || alphaValue == null) {
			return null;
		}
		
		return new String[]{brushType,colorType,alphaValue};
	}
	
	public void setAppStoreScoreSaveTime(long mAppStoreScoreTime) {
		// Disk is written before the cache; the getter returns the cached value loaded by
		// fetchData and never rereads the file.
		mSP.edit().putLong(PREF_APP_STORE_SCORE_SAVE_TIME, mAppStoreScoreTime).commit();
		mAppStoreScoreSaveTime = mAppStoreScoreTime;
	}
	
	public long getAppStoreScoreSaveTime() {
		return mAppStoreScoreSaveTime;
	}
	
	public void setAppStoreScoreFirstIsScored(boolean mAppStoreScoreIsScored) {
		// Both score flags follow the same pattern: commit first, then cache, with getters serving
		// only the cache.
		mSP.edit().putBoolean(PREF_APP_STORE_SCORE_FIRST_SCORED, mAppStoreScoreIsScored).commit();
		this.mAppStoreScoreFirstIsScored = mAppStoreScoreIsScored;
	}
	
	public boolean getAppStoreScoreFirstIsScored() {
		return mAppStoreScoreFirstIsScored;
	}
	
	public void setAppStoreScoreLastIsScored(boolean mAppStoreScoreIsScored) {
		mSP.edit().putBoolean(PREF_APP_STORE_SCORE_LAST_SCORED, mAppStoreScoreIsScored).commit();
		this.mAppStoreScoreLastIsScored = mAppStoreScoreIsScored;
	}
	
	public boolean getAppStoreScoreLastIsScored() {
		return mAppStoreScoreLastIsScored;
	}
	
	public boolean getIsShowImportBookComment() {
		// Loaded once in fetchData with a default of true; the setter keeps cache and disk
		// together.
		return mIsShowImportBookComment;
	}
	
	public void setIsShowImportBookComment(boolean mIsShowImportBookComment) {
		mSP.edit().putBoolean(PREF_IMPORT_BOOK_COMMENT, mIsShowImportBookComment).commit();
		this.mIsShowImportBookComment = mIsShowImportBookComment;
	}
	
	public String getWebArticleLastSelectedTypeId() {
		// Rereads disk each call under the current account, defaulting to "-1".
		mWebArticleLastSelectedTypeId = mSP.getString(PREF_WEB_ARTICLE_LAST_SELECTED_TYPE + mAccount, "-1");
		return mWebArticleLastSelectedTypeId;
	}

	public void setWebArticleLastSelectedTypeId(String mWebArticleLastSelectedTypeId) {
		// Per-account key, so a selection made before a login is not visible afterwards under the
		// new account.
		mSP.edit().putString(PREF_WEB_ARTICLE_LAST_SELECTED_TYPE + mAccount, mWebArticleLastSelectedTypeId).commit();
		this.mWebArticleLastSelectedTypeId = mWebArticleLastSelectedTypeId;
	}

	public String getVipArticleLastSelectedTypeId() {
		mVipArticleLastSelectedTypeId = mSP.getString(PREF_VIP_ARTICLE_LAST_SELECTED_TYPE + mAccount, "-1");
		return mVipArticleLastSelectedTypeId;
	}

	public void setVipArticleLastSelectedTypeId(String mVipArticleLastSelectedTypeId) {
		mSP.edit().putString(PREF_VIP_ARTICLE_LAST_SELECTED_TYPE + mAccount, mVipArticleLastSelectedTypeId).commit();
		this.mVipArticleLastSelectedTypeId = mVipArticleLastSelectedTypeId;
	}
	
	public int getMyDocumentLastSelectedFilterPosition() {
		// Returns the value cached at construction or by the setter, without rereading disk; the
		// sort position works the same way.
		return mMyDocumentLastSelectedFilter;
	}

	public void setMyDocumentLastSelectedFilterPosition(int mMyDocumentLastSelectedFilter) {
		mSP.edit().putInt(PREF_MY_DOCUMENT_LAST_SELECTED_FILTER, mMyDocumentLastSelectedFilter).commit();
		this.mMyDocumentLastSelectedFilter = mMyDocumentLastSelectedFilter;
	}

	public int getMyDocumentLastSelectedSortPosition() {
		return mMyDocumentLastSelectedSort;
	}

	public void setMyDocumentLastSelectedSortPosition(int mMyDocumentLastSelectedSort) {
		mSP.edit().putInt(PREF_MY_DOCUMENT_LAST_SELECTED_SORT, mMyDocumentLastSelectedSort).commit();
		this.mMyDocumentLastSelectedSort = mMyDocumentLastSelectedSort;
	}
	
	public void setAppOnFocusTime(long time) {
		// Not cached; the getter reads disk each time and returns 0 when unset.
		mSP.edit().putLong(PREF_APP_ON_FOCUS_TIME, time).commit();
	}
	
	public long getAppOnFocusTime() {
		return mSP.getLong(PREF_APP_ON_FOCUS_TIME, 0);
	}
	

	public long getWebArticleTypeLastUpdateTime() {
		// The article type update times are cached by fetchData with default 0 and returned from
		// memory; setters commit, then update the cache.
		return mWebArticleTypeLastUpdateTime;
	}

	public void setWebArticleTypeLastUpdateTime(long mWebArticleTypeLastUpdateTime) {
		mSP.edit().putLong(PREF_WEB_ARTICLE_TYPE_LAST_UPDATE_TIME, mWebArticleTypeLastUpdateTime).commit();
		this.mWebArticleTypeLastUpdateTime = mWebArticleTypeLastUpdateTime;
	}
	
	public long getVipArticleTypeLastUpdateTime() {
		return mVipArticleTypeLastUpdateTime;
	}

	public void setVipArticleTypeLastUpdateTime(long mVipArticleTypeLastUpdateTime) {
		mSP.edit().putLong(PREF_VIP_ARTICLE_TYPE_LAST_UPDATE_TIME, mVipArticleTypeLastUpdateTime).commit();
		this.mVipArticleTypeLastUpdateTime = mVipArticleTypeLastUpdateTime;
	}
	
	public void saveAndroidFileCachePath(String path) {
		// Getter returns "" when no path has been saved.
		mSP.edit().putString(PREF_ANDROID_FILE_CACHE_PATH, path).commit();
	}
	
	public String getAndroidFileCachePath() {
		return mSP.getString(PREF_ANDROID_FILE_CACHE_PATH, "");
	}
	
	//下載書籍格式
	public void setDownloadFormat(String bookID, DownloadFormat type) {
		// Stores the enum ordinal, so the order of DownloadFormat defines the stored meaning:
		// Runtime_ask is 0, epub 1, pdf 2.
		HBApplication
				.getAppContext()
				.getSharedPreferences(UserPreferencesManager.PREF_HEADER,
						Context.MODE_PRIVATE)
				.edit()
				.putInt("user_download_format" + "_" + bookID,
						type.ordinal()).commit();
	}
	
	/**
	 * Chooses pdf on a pad and epub otherwise according to SystemManager, makes it the fallback
	 * for getDownloadFormat, and stores it under the key built from mAccount.
	 */
	public void setDownloadDefaultFormat() {
		if (SystemManager.getInstance().isPad()) {
			mDefaultDownloadFormat = DownloadFormat.pdf;
		} else {
			mDefaultDownloadFormat = DownloadFormat.epub;
		}
		setDownloadFormat(mAccount, mDefaultDownloadFormat);
	}
	
	/**
	 * Maps the stored ordinal back by scanning values(). The -1 default, or any number outside 0
	 * to 2, matches nothing and yields mDefaultDownloadFormat. Example: a stored 1 returns epub.
	 */
	public DownloadFormat getDownloadFormat(String bookID) {
		int ordinalId = HBApplication
				.getAppContext()
				.getSharedPreferences(UserPreferencesManager.PREF_HEADER,
						Context.MODE_PRIVATE)
				.getInt("user_download_format" + "_" + bookID, -1);
		
		DownloadFormat[] ds = DownloadFormat.values();
		DownloadFormat result = null;
		for (int i = 0 ; i < ds.length ; i++) {
			if (ds[i].ordinal() == ordinalId) {
				result = ds[i];
				break;
			}
		}
		if (result == null) {
			result = mDefaultDownloadFormat;
		}
				
		return result;
	}
	
	public void clearReaderToOpenBookId () {
		// putString with null removes the key, so getReaderToOpenBookId then returns null.
		setReaderToOpenBook(null);
	}
	
	public String getReaderToOpenBookId () {
		SharedPreferences readerPrefs = HBApplication.getAppContext().getSharedPreferences(PREF_BOOKSHELF_READER_HEADER, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		// Uses the multi-process file; null means no book is waiting to be opened.
		return readerPrefs.getString(PREF_READER_TO_OPEN_BOOK,null);
	}
	
	public void setReaderToOpenBook(String bookId){
		SharedPreferences readerPrefs = HBApplication.getAppContext().getSharedPreferences(PREF_BOOKSHELF_READER_HEADER, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		readerPrefs.edit().putString(PREF_READER_TO_OPEN_BOOK,bookId).commit();
	}
	
	/**
	 * 保存正在被開啟的連載作品資訊
	 * @param articleIdIndex -1為無正在開的文章 其他為index
	 */
	public void setReaderIsOpenCollectedArticleInfo(int articleIdIndex, String collectedId){
		// Id and index go into one commit through the multi-process file; a null id removes the id
		// key.
		SharedPreferences readerPrefs = HBApplication.getAppContext().getSharedPreferences(PREF_BOOKSHELF_READER_HEADER, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		readerPrefs.edit().putString(PREF_READER_IS_OPEN_COLLECTED_ARTICLE_ID, collectedId).putInt(PREF_READER_IS_OPEN_COLLECTED_ARTICLE_ID_INDEX, articleIdIndex).commit();
	}
	
	/*
	 * 取得連載作品id的index
	 */
	public int getReaderIsOpenCollectedArticleIdIndex(){
		SharedPreferences readerPrefs = HBApplication.getAppContext().getSharedPreferences(PREF_BOOKSHELF_READER_HEADER, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		// Defaults to -1, the same value the javadoc of the setter uses for no open article.
		return readerPrefs.getInt(PREF_READER_IS_OPEN_COLLECTED_ARTICLE_ID_INDEX, -1);
	}
	
	/*
	 * 取得正在被開啟的連載作品id
	 */
	public String getReaderIsOpenCollectedArticleId(){
		SharedPreferences readerPrefs = HBApplication.getAppContext().getSharedPreferences(PREF_BOOKSHELF_READER_HEADER, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		// Returns null when no article is open, including after the list setter resets it.
		return readerPrefs.getString(PREF_READER_IS_OPEN_COLLECTED_ARTICLE_ID, null);
	}
	
	/**
	 * 設置開啟連載作品的id list
	 */
	public void setReaderIsOpenCollectedArticleList(ArrayList<String> collecedIdList){
		// Resets any open article to index -1 and no id before the new list is stored.
		setReaderIsOpenCollectedArticleInfo(-1, null);
		StringBuilder sb = new StringBuilder();
		if (collecedIdList != null) {
			for (int i = 0; i < collecedIdList.size(); i++) {
				String id = collecedIdList.get(i);
				// Ids are joined with commas and no trailing comma, so [a, b] becomes "a,b"; a
				// null or empty list stores "".
				if (i == (collecedIdList.size()-1)) {
					sb.append(id);
				} else {
					sb.append(id).append(",");
				}
			}
		}
		SharedPreferences readerPrefs = HBApplication.getAppContext().getSharedPreferences(PREF_BOOKSHELF_READER_HEADER, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		readerPrefs.edit().putString(PREF_READER_IS_OPEN_COLLECTED_ARTICLE_LIST, sb.toString()).commit();
	}
	
	/**
	 * 取得開啟連載作品的id list
	 */
	public ArrayList<String> getReaderIsOpenCollectedArticleList(){
		SharedPreferences readerPrefs = HBApplication.getAppContext().getSharedPreferences(PREF_BOOKSHELF_READER_HEADER, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		String[] articleIds = readerPrefs.getString(PREF_READER_IS_OPEN_COLLECTED_ARTICLE_LIST, "").split(",");
		ArrayList<String> idList = new ArrayList<String>();
		// Splitting "" gives one empty element, which this test turns into an empty list; "a,b"
		// gives [a, b].
		if (articleIds.length > 1 || (articleIds.length == 1 && !articleIds[0].isEmpty())) {
			idList.addAll(Arrays.asList(articleIds));
		}
		return idList;
	}
	
	public String getUserNotesLastModifiedTime() {
		// Account form of the notes timestamp, defaulting to "0"; the book-id overloads use a
		// prefix with the same text.
		return mSP.getString(PREF_USER_NOTES_LAST_MODIFIED_TIME + mAccount, "0");
	}

	public void setUserNotesLastModifiedTime(String mUserNotesModifiedTime) {		//遠端Server更新的 user_notes_lastModifiedTime
		mSP.edit().putString(PREF_USER_NOTES_LAST_MODIFIED_TIME + mAccount, mUserNotesModifiedTime).commit();
	}
	
	public String getUserNotesLastModifiedTime(String bookId) {
		return mSP.getString(PREF_USER_NOTES_LAST_MODIFIED_TIME_ + bookId, "0");
	}

	public void setUserNotesLastModifiedTime(String bookId, String mUserNotesModifiedTime) {		//遠端Server更新的 user_notes_lastModifiedTime
		mSP.edit().putString(PREF_USER_NOTES_LAST_MODIFIED_TIME_ + bookId, mUserNotesModifiedTime).commit();
	}
	
	public String getUserLastReadLastModifiedTime() {
		// The account and book overloads share one prefix constant, so only the appended suffix
		// separates them.
		return mSP.getString(PREF_USER_LAST_READ_LAST_MODIFIED_TIME + mAccount, "0");
	}

	public void setUserLastReadLastModifiedTime(String mUserLastReadModifiedTime) {		//遠端Server更新的 user_last_read_lastModifiedTime
		mSP.edit().putString(PREF_USER_LAST_READ_LAST_MODIFIED_TIME + mAccount, mUserLastReadModifiedTime).commit();
	}
	
	public String getUserLastReadLastModifiedTime(String bookId) {
		return mSP.getString(PREF_USER_LAST_READ_LAST_MODIFIED_TIME + bookId, "0");
	}

	public void setUserLastReadLastModifiedTime(String bookId, String mUserLastReadModifiedTime) {		//遠端Server更新的 user_last_read_lastModifiedTime
		mSP.edit().putString(PREF_USER_LAST_READ_LAST_MODIFIED_TIME + bookId, mUserLastReadModifiedTime).commit();
	}
	
	public String getPostUserLastReadLastModifiedTime() {
		// A single global key, not per account; defaults to "0".
		return mSP.getString(PREF_POST_USER_LAST_READ_LAST_MODIFIED_TIME, "0");
	}

	public void setPostUserLastReadLastModifiedTime(String modifiedTime) {		//更新的 user_last_read_lastModifiedTime 時間到遠端DB後的時間
		mSP.edit().putString(PREF_POST_USER_LAST_READ_LAST_MODIFIED_TIME, modifiedTime).commit();
	}
	
	public void is18Alert(boolean is18Alert){
		//true代表設為18禁 false代表取消18禁
			mSP.edit().putBoolean(PREF_IS_18_ALERT, is18Alert).commit();
	}
	
	/**
	 * A global flag, false until is18Alert stores a value.
	 */
	public boolean get18Alert(){
		//true代表設為18禁 false代表取消18禁
		return mSP.getBoolean(PREF_IS_18_ALERT, false);
	}
	
	public boolean getTTSFunction(){
		// Text-to-speech defaults to on until a value is stored.
		return mSP.getBoolean(PREF_TTS_FUNCTION, true);
	}
	
	public void setTTSFunction(boolean ttsFunctoin){
		mSP.edit().putBoolean(PREF_TTS_FUNCTION, ttsFunctoin).commit();
	}
	
	/**
	 * Adds a comma only after something has been written, so ["3", "5"] gives "3,5" and a leading
	 * empty id adds nothing; the key ends in the current account.
	 */
	public void setSelectedArticleCategory(ArrayList<String> idList) {
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < idList.size(); i++) {
			sb.append(sb.length() == 0 ? "" : ",");
			sb.append(idList.get(i));
		}
		
		mSP.edit().putString(PREF_SELECTED_ARTICLE_CATEGORY + mAccount, sb.toString()).commit();
	}

	/**
	 * Splits the stored list and drops empty parts, so "" yields an empty list and "3,,5" yields
	 * [3, 5].
	 */
	public ArrayList<String> getSelectedArticleCategory() {
		String articleCategoryIdString = mSP.getString(PREF_SELECTED_ARTICLE_CATEGORY + mAccount, "");
		ArrayList<String> categoryIdList = new ArrayList<String>();
		
		String[] categoryIds = articleCategoryIdString.split(",");
		for (int i = 0; i < categoryIds.length; i++) {
			if (!"".equals(categoryIds[i])) {
				categoryIdList.add(categoryIds[i]);
			}
		}
		return categoryIdList;
	}
	
	public void copyGuestSelectedArticleCategory() {
		// This literal equals PREF_SELECTED_ARTICLE_CATEGORY plus guest, so the guest's selection
		// is copied into the current account's key; nothing is written when the guest has none.
		String articleCategoryIdString = mSP.getString("selected_article_categoryguest", "");
		if (!"".equals(articleCategoryIdString)) {
			ArrayList<String> categoryIdList = new ArrayList<String>();
			
			String[] categoryIds = articleCategoryIdString.split(",");
			for (int i = 0; i < categoryIds.length; i++) {
				if (!"".equals(categoryIds[i])) {
					categoryIdList.add(categoryIds[i]);
				}
			}
			setSelectedArticleCategory(categoryIdList);
		}
	}
	
	public String getAppServerTime() {
		// Held as epoch seconds in text; without a stored value it returns the device's current
		// time in seconds.
		return mSP.getString(PREF_SERVER_TIME, System.currentTimeMillis()/1000 + "");
	}
	
	public void setAppServerTime(String time) {
		mSP.edit().putString(PREF_SERVER_TIME, time).commit();
	}
	
	public int getArticleReadLimit() {
		// Defaults to 10 free articles a month when no limit has been stored.
		return mSP.getInt(PREF_ARTICLE_READ_LIMIT, 10);
	}
	
	public void setArticleReadLimit(int limit) {
		mSP.edit().putInt(PREF_ARTICLE_READ_LIMIT, limit).commit();
	}
	
	/** 是否超過當月文章免費閱讀次數上限 */
	public boolean isArticleFreeReadLimitReached() {
		// Turns the server time from seconds into milliseconds and takes the month, 0 to 11, in
		// the device's default time zone. That month's ids, each followed by a comma, are counted
		// against the limit. Example: "4,8,15," splits into three ids, so with a limit of 3 the
		// result is true. A non-numeric server time throws NumberFormatException.
		int maxReadLimit = getArticleReadLimit();
		long astNow = Long.valueOf(getAppServerTime()) * 1000;
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(astNow);
		
		int currentMonth = calendar.get(Calendar.MONTH);
		String articleFreeReadIdList = mSP.getString(PREF_ARTICLE_FREE_READ_LIST + "_" + currentMonth, "");
		
		if (articleFreeReadIdList == null || articleFreeReadIdList.length() < 1)
			return false;
		
		String[] articleIdArray = articleFreeReadIdList.split(",");
		if (articleIdArray.length >= maxReadLimit)
			return true;
		
		return false;
	}
	
	/**
	 * 設定是否可免費閱讀
	 * @param articleId
	 * @return boolean 是否可閱讀
	 */
	public boolean setArticleFreeRead(String articleId) {
		// Records a free read for the current month and reports whether the article may be read.
		// All twelve month lists are loaded, changed in memory and written back. Each list holds
		// ids each followed by a comma, for example "7,9,"; an id already present, tested as id
		// plus comma, is allowed without being counted again.
		int maxReadLimit = getArticleReadLimit();
		long astNow = Long.valueOf(getAppServerTime()) * 1000;
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(astNow);
		
		int currentMonth = calendar.get(Calendar.MONTH);
		
		ArrayList<String> idListArray = new ArrayList<String>();
		for (int i = 0; i < 12; i++) {
			String idList = mSP.getString(PREF_ARTICLE_FREE_READ_LIST + "_" + i, "");
			idListArray.add(idList);
		}
		
		String articleFreeReadIdList = idListArray.get(currentMonth);
		boolean enableRead = true;
		
		// When the current month has no list yet, every month is blanked, so the first read in a
		// new month erases the other months' lists when they are written back below.
		if (articleFreeReadIdList == null || articleFreeReadIdList.length() < 1) {
			idListArray.clear();
			for (int i = 0; i < 12; i++) {
				idListArray.add(i, "");
			}
		}
			
		String[] articleIdArray = articleFreeReadIdList.split(",");
		int readArticleCount = articleIdArray.length;
		
		String isContained = articleId + ","; 
		// Example with limit 10 and list "7,9,": article 12 is absent and the count 2 is under 10,
		// so the list becomes "7,9,12," and the method returns true.
		if(!articleFreeReadIdList.contains(isContained)) {
			if (readArticleCount < maxReadLimit) {
				articleFreeReadIdList = articleFreeReadIdList + articleId + ",";
				idListArray.remove(currentMonth);
				idListArray.add(currentMonth, articleFreeReadIdList);
			} else {
				enableRead = false;
			}
		}
		
		// Writes all twelve keys with one commit each, including months that did not change.
		for (int i=0; i<12; i++) {
			String idList = idListArray.get(i);
			mSP.edit().putString(PREF_ARTICLE_FREE_READ_LIST + "_" + i, idList).commit();
		}
		return enableRead;
	}
	
	/** Clear SharedPreference，目前設定檔在FeedApiURL，測試站可強制清除之前的快取資料 */
	public void clearArticleFreeRead() {
		// Acts only when FeedApiURL reports the test site, and clears just the current month,
		// computed the same way as in the limit check.
		if(FeedApiURL.isTest()) {
			long astNow = Long.valueOf(getAppServerTime()) * 1000;
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(astNow);
			
			int currentMonth = calendar.get(Calendar.MONTH);
			mSP.edit().putString(PREF_ARTICLE_FREE_READ_LIST + "_" + currentMonth, "").commit();
		}
	}
	
	public void saveUserLastShelfPosition(int position) {
		// Written with apply under a key ending in the current account; the getter returns 1 for
		// an account without a saved position.
		mSP.edit().putInt(PREF_USER_LAST_SHELF_POSITION+ mAccount, position).apply();
	}
	

	/**
	 * return default 1.
	 */
	public int getUserLastShelfPosition() {
	   return mSP.getInt(PREF_USER_LAST_SHELF_POSITION+ mAccount, 1);	
	}
	
	public void saveUserLastSelectedPkg(String pkgId, String pkgName) {
		// Stored as id;name, so a name that contains ";" does not read back, since the getter
		// needs exactly two parts.
		mSP.edit().putString(PREF_USER_LAST_SELECTED_PKG+ mAccount, pkgId+";"+pkgName).apply();
	}

	//已選取的PkgID;PkgName, Default為10001:月讀包全部書刊
	public ShePair getUserLastSelectedPkg() {
		// Uses the fixed default package unless the stored text splits on ";" into exactly two
		// parts. Trailing empty parts are dropped by split, so "P1;" yields one part and both
		// defaults, while ";Name" keeps the default id with that name.
		String selectedPkgString = mSP.getString(PREF_USER_LAST_SELECTED_PKG+ mAccount, "");
		String pkgId = "PKG_10001";
		String pkgName = "月讀包全部書刊";
		
		if (!selectedPkgString.isEmpty()) {
			String[] selectedPair = selectedPkgString.split(";");

			if (selectedPair != null && selectedPair.length == 2) {
				pkgId = (selectedPair[0] == null || selectedPair[0].isEmpty()) ? pkgId : selectedPair[0];
				pkgName = (selectedPair[1] == null) ? pkgName : selectedPair[1];
			}
		}

		ShePair result = new ShePair(pkgId, pkgName);
		
		return result;
	}
	
	public void saveUserLastSelectedCategory(String cetegoryId, String category) {
		mSP.edit().putString(PREF_USER_LAST_SELECTED_CATEGORY + mAccount, cetegoryId+";"+category).apply();
	}

	public ShePair getUserLastSelectedCategory() {
		// Same parsing as the package getter, with defaults of id "-1" and an empty name.
		String selectedCatString = mSP.getString(PREF_USER_LAST_SELECTED_CATEGORY + mAccount, "");
		String categoryId = "-1";
		String category = "";
		
		if (!"".equals(selectedCatString)) {
			String[] selectedPair = selectedCatString.split(";");

			if (selectedPair != null && selectedPair.length == 2) {
				categoryId = (selectedPair[0] == null || "".equals(selectedPair[0])) ? categoryId : selectedPair[0];
				category = (selectedPair[1] == null) ? category : selectedPair[1];
			}
		}

		ShePair result = new ShePair(categoryId, category);
		
		return result;
	}
	
	private static final String PREF_DEMO_VIDEO_URL= "demo_video_url";
	
	public String getDemoVideoUrl(){
		return mSP.getString(PREF_DEMO_VIDEO_URL, "");
	}
	
	public void saveDemoVideoUrl (String url){
		// A null URL is stored as "", which is also what the getter returns when nothing is saved.
		if(url == null) url = "";
		mSP.edit().putString(PREF_DEMO_VIDEO_URL, url).commit();
	}
	
	private static final String PREF_IS_DEMO_SHOW= "is_demo_show";

	public boolean getIsDemoShow(){
		// False until a value is stored.
		return mSP.getBoolean(PREF_IS_DEMO_SHOW, false);
	}
	
	public void saveDemoShow (boolean isShow){
		mSP.edit().putBoolean(PREF_IS_DEMO_SHOW, isShow).commit();
	}
	
	
	private static final String PREF_SHOW_NC17_CATE= "show_nc17_cate";
	
	public void saveShowNC17Category(boolean isShow) {
		// Uses getAccount rather than the raw field, so an empty account is first resolved, and
		// may be persisted as guest, before the key is built.
		mSP.edit().putBoolean(PREF_SHOW_NC17_CATE + getAccount(), isShow).commit();
	}

	public boolean getShowNC17Category() {
		return mSP.getBoolean(PREF_SHOW_NC17_CATE + getAccount(), false);
	}
	
	private static final String PREF_CHECK_MERGE_ACC= "check_merge_acc";
	
	public void saveCheckMergeACC(String acc) {
		// The value stored is the account itself, so the getter returns either that account or ""
		// when it was never saved.
		mSP.edit().putString(PREF_CHECK_MERGE_ACC + acc, acc).commit();
	}

	public String getCheckMergeACC(String acc) {
		return mSP.getString(PREF_CHECK_MERGE_ACC + acc, "");
	}
	
	private static final String PREF_IS_MERGE_OLDDATA= "is_merge_old_date";
	
	public void saveIsMergingOldData(boolean isMerging) {
		// A single global flag, false until set.
		mSP.edit().putBoolean(PREF_IS_MERGE_OLDDATA, isMerging).commit();
	}

	public boolean getIsMergingOldData() {
		return mSP.getBoolean(PREF_IS_MERGE_OLDDATA, false);
	}
	
	private static final String PREF_MERGE_OLD_BOOKS= "merge_old_book";
	
	public void saveNeedMergeOldBooks(String acc, boolean isMergeing) {
		// Per-account flags keyed by the account passed in, not mAccount; both default to false.
		mSP.edit().putBoolean(PREF_MERGE_OLD_BOOKS + acc, isMergeing).commit();
	}

	public boolean getNeedMergeOldBooks(String acc) {
		return mSP.getBoolean(PREF_MERGE_OLD_BOOKS + acc, false);
	}
	
	private static final String PREF_MERGE_OLD_NOTES= "merge_old_note";
	
	public void saveNeedMergeOldNotes(String acc, boolean isMergeing) {
		mSP.edit().putBoolean(PREF_MERGE_OLD_NOTES + acc, isMergeing).commit();
	}

	public boolean getNeedMergeOldNotes(String acc) {
		return mSP.getBoolean(PREF_MERGE_OLD_NOTES + acc, false);
	}
	
	public String getSN(){
		// Reads disk, not the cached mSN; they agree once saveData has committed.
		return mSP.getString(PREF_LASTLOGIN_MEMBERSN, "");
	}
	
	public boolean getSubNo(){
		return mSP.getBoolean(PREF_LASTLOGIN_SUBNOOTHER, false);
	}
	
	public void saveIsAppFirstTimeLaunched(boolean isAppFirstTimeLaunched) {
		// Defaults to true, so a fresh install counts as a first launch until false is saved.
		mSP.edit().putBoolean(PREF_APP_IS_FIRST_TIME_LAUNCHED, isAppFirstTimeLaunched).commit();
	}
	
	public boolean getIsAppFirstTimeLaunched() {
		return mSP.getBoolean(PREF_APP_IS_FIRST_TIME_LAUNCHED, true);
	}
	
	public void setCloudLastSelectedTypeId(String id, String mCloudLastSelectedTypeId) {
		// Key order is prefix, account, caller id; the bookshelf category keys put the id before
		// the account, so each pair of getter and setter must keep its own order.
		mSP.edit().putString(PREF_CLOUD_LAST_SELECTED_TYPE + mAccount + id, mCloudLastSelectedTypeId).commit();
		this.mCloudLastSelectedTypeId = mCloudLastSelectedTypeId;
	}
	
	public String getCloudLastSelectedTypeId(String id) {
		mCloudLastSelectedTypeId = mSP.getString(PREF_CLOUD_LAST_SELECTED_TYPE + mAccount+ id, "0");
		return mCloudLastSelectedTypeId;
	}
	
	public String getBookShelfLastSelectedTypeId() {
		// Rereads disk under the current account, defaulting to "0".
		mBookShelfLastSelectedTypeId = mSP.getString(PREF_BOOK_SHELF_LAST_SELECTED_TYPE + mAccount, "0");
		return mBookShelfLastSelectedTypeId;
	}
	
	public String getBookShelfLastSelectedCategory(String id) {
		// Key is prefix, caller id, then account; default "-1".
		mBookShelfLastSelectedCategory = mSP.getString(PREF_BOOK_SHELF_LAST_SELECTED_CATEGORY + id+ mAccount, "-1");
		return mBookShelfLastSelectedCategory;
	}
	
	public void setBookShelfLastSelectedTypeId(String mBookShelfLastSelectedTypeId) {
		mSP.edit().putString(PREF_BOOK_SHELF_LAST_SELECTED_TYPE + mAccount, mBookShelfLastSelectedTypeId).commit();
		this.mBookShelfLastSelectedTypeId = mBookShelfLastSelectedTypeId;
	}
	
	public void setBookShelfLastSelectedCategory(String id, String mBookShelfLastSelectedCategory) {
		mSP.edit().putString(PREF_BOOK_SHELF_LAST_SELECTED_CATEGORY + id + mAccount, mBookShelfLastSelectedCategory).commit();
		this.mBookShelfLastSelectedCategory = mBookShelfLastSelectedCategory;
	}
	
	/**
	 * 門神保護密碼
	 * @param num
	 */
	public void set18ProtectMiMa(String num) {
		// Stores the password in the encrypted file as "####" plus the value, or "" to clear it,
		// and blanks any plain-file copy.
		String tmp = "";
		if(num != null && num.length() != 0) {
			tmp = "####" + num;
		}
		mEncryptedSp.edit().putString(PREF_SET_18_PROTECT_PASSWORD, tmp).commit();
		mSP.edit().putString(PREF_SET_18_PROTECT_PASSWORD, "").commit();
	}
	
	/**
	 * Same two-file lookup as _getMsisdn, except that a plain-file value without the "%%%%" AES
	 * marker is treated as Base64 with NO_WRAP and decoded. A failed decrypt returns "" and
	 * changes neither file, so the next call tries again. An encrypted value lacking "####" reads
	 * as "".
	 */
	public String get18ProtectMiMa() {
		String pwd = "";
		
		String tmp = mEncryptedSp.getString(PREF_SET_18_PROTECT_PASSWORD, "");
		if(tmp.length() == 0) {
			tmp = mSP.getString(PREF_SET_18_PROTECT_PASSWORD, "");
			if(tmp.length() == 0) {
				pwd = tmp;
			} else if(tmp.startsWith("%%%%")) {	
				tmp = tmp.substring(4);
				try {
					pwd = AESCrypt.decrypt(DATA_KEY, tmp);
					mEncryptedSp.edit().putString(PREF_SET_18_PROTECT_PASSWORD, "####" + pwd).commit();
					mSP.edit().putString(PREF_SET_18_PROTECT_PASSWORD, "").commit();
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
				}
			} else {
				pwd = new String(Base64.decode(tmp, Base64.NO_WRAP));
				mEncryptedSp.edit().putString(PREF_SET_18_PROTECT_PASSWORD, "####" + pwd).commit();
				mSP.edit().putString(PREF_SET_18_PROTECT_PASSWORD, "").commit();
			}
			
		} else {
			if(tmp.startsWith("####")) {
				pwd = tmp.substring(4);
			}
		}	
		
		return pwd;
	}
	
	/**
	 * 萬能密碼
	 * @param num
	 */
	public void setUniversalMiMa(String num) {
		// Same storage rule as set18ProtectMiMa under its own key.
		String tmp = "";
		if(num != null && num.length() != 0) {
			tmp = "####" + num;
		}
		mEncryptedSp.edit().putString(PREF_SET_18_PROTECT_UNIVERSAL_PASSWORD, tmp).commit();
		mSP.edit().putString(PREF_SET_18_PROTECT_UNIVERSAL_PASSWORD, "").commit();
	}
	
	/**
	 * Same lookup and plain-file handling as get18ProtectMiMa, under the universal password key.
	 */
	public String getUniversalMiMa() {
		String pwd = "";
		
		String tmp = mEncryptedSp.getString(PREF_SET_18_PROTECT_UNIVERSAL_PASSWORD, "");
		if(tmp.length() == 0) {
			tmp = mSP.getString(PREF_SET_18_PROTECT_UNIVERSAL_PASSWORD, "");
			if(tmp.length() == 0) {
				pwd = tmp;
			} else if(tmp.startsWith("%%%%")) {
				tmp = tmp.substring(4);
				try {
					pwd = AESCrypt.decrypt(DATA_KEY, tmp);
					mEncryptedSp.edit().putString(PREF_SET_18_PROTECT_UNIVERSAL_PASSWORD, "####" + pwd).commit();
					mSP.edit().putString(PREF_SET_18_PROTECT_UNIVERSAL_PASSWORD, "").commit();
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
				}
			} else {
				pwd = new String(Base64.decode(tmp, Base64.NO_WRAP));
				mEncryptedSp.edit().putString(PREF_SET_18_PROTECT_UNIVERSAL_PASSWORD, "####" + pwd).commit();
				mSP.edit().putString(PREF_SET_18_PROTECT_UNIVERSAL_PASSWORD, "").commit();
			}
			
		} else {
			if(tmp.startsWith("####")) {
				pwd = tmp.substring(4);
			}
		}	
		
		return pwd;
	}
	
	private static final String PREF_NOTIFICATION_VERSION = "notification_version";
	
	/**
	 * Same encrypted storage as the passwords: "####" plus the value, "" to clear, and the plain
	 * copy blanked.
	 */
	public void setNotificationVersion(String mVersion) {
		String tmp = "";
		if(mVersion != null && mVersion.length() != 0) {
			tmp = "####" + mVersion;
		}
		mEncryptedSp.edit().putString(PREF_NOTIFICATION_VERSION, tmp).commit();
		mSP.edit().putString(PREF_NOTIFICATION_VERSION, "").commit();
	}
	
	/**
	 * Same lookup as the password getters; plain values without "%%%%" are decoded as Base64 and
	 * then moved into the encrypted file.
	 */
	public String getNotificationVersion() {
		String version = "";
		
		String tmp = mEncryptedSp.getString(PREF_NOTIFICATION_VERSION, "");
		if(tmp.length() == 0) {
			tmp = mSP.getString(PREF_NOTIFICATION_VERSION, "");
			if(tmp.length() == 0) {
				version = tmp;
			} else if(tmp.startsWith("%%%%")) {
				tmp = tmp.substring(4);
				try {
					version = AESCrypt.decrypt(DATA_KEY, tmp);
					mEncryptedSp.edit().putString(PREF_NOTIFICATION_VERSION, "####" + version).commit();
					mSP.edit().putString(PREF_NOTIFICATION_VERSION, "").commit();
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
				}
			} else {
				version = new String(Base64.decode(tmp, Base64.NO_WRAP));
				mEncryptedSp.edit().putString(PREF_NOTIFICATION_VERSION, "####" + version).commit();
				mSP.edit().putString(PREF_NOTIFICATION_VERSION, "").commit();
			}
			
		} else {
			if(tmp.startsWith("####")) {
				version = tmp.substring(4);
			}
		}	
		
		return version;
	}
	
	private static final String PREF_NOTIFICATION_DAY = "notification_day";
	
	public void setNotificationDay(int mDay) {
		// Plain-file int; the getter defaults to 1.
		mSP.edit().putInt(PREF_NOTIFICATION_DAY, mDay).commit();
	}
	
	public int getNotificationDay() {
		return mSP.getInt(PREF_NOTIFICATION_DAY, 1);
	}

	private static final String PREF_NOTIFICATION_LINK = "notification_link";
	
	/**
	 * Encrypted storage with the "####" prefix, like the notification version.
	 */
	public void setNotificationLink(String mLink) {
		String tmp = "";
		if(mLink != null && mLink.length() != 0) {
			tmp = "####" + mLink;
		}
		mEncryptedSp.edit().putString(PREF_NOTIFICATION_LINK, tmp).commit();
		mSP.edit().putString(PREF_NOTIFICATION_LINK, "").commit();
	}
	
	/**
	 * Same lookup and plain-file handling as getNotificationVersion, under the link key.
	 */
	public String getNotificationLink() {
		String link = "";
		
		String tmp = mEncryptedSp.getString(PREF_NOTIFICATION_LINK, "");
		if(tmp.length() == 0) {
			tmp = mSP.getString(PREF_NOTIFICATION_LINK, "");
			if(tmp.length() == 0) {
				link = tmp;
			} else if(tmp.startsWith("%%%%")) {
				tmp = tmp.substring(4);
				try {
					link = AESCrypt.decrypt(DATA_KEY, tmp);
					mEncryptedSp.edit().putString(PREF_NOTIFICATION_LINK, "####" + link).commit();
					mSP.edit().putString(PREF_NOTIFICATION_LINK, "").commit();
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
				}
			} else {
				link = new String(Base64.decode(tmp, Base64.NO_WRAP));
				mEncryptedSp.edit().putString(PREF_NOTIFICATION_LINK, "####" + link).commit();
				mSP.edit().putString(PREF_NOTIFICATION_LINK, "").commit();
			}
			
		} else {
			if(tmp.startsWith("####")) {
				link = tmp.substring(4);
			}
		}	
		
		return link;
	}
	private static final String PREF_NOTIFICATION_WORD = "notification_word";
	/**
	 * Same encrypted storage and lookup pattern as the notification link, under its own key.
	 */
	public void setPrefNotificationWord(String mName) {
		String tmp = "";
		if(mName != null && mName.length() != 0) {
			tmp = "####" + mName;
		}
		mEncryptedSp.edit().putString(PREF_NOTIFICATION_WORD, tmp).commit();
		mSP.edit().putString(PREF_NOTIFICATION_WORD, "").commit();
	}
	
	public String getPrefNotificationWord() {
		String name = "";
		
		String tmp = mEncryptedSp.getString(PREF_NOTIFICATION_WORD, "");
		if(tmp.length() == 0) {
			tmp = mSP.getString(PREF_NOTIFICATION_WORD, "");
			if(tmp.length() == 0) {
				name = tmp;
			} else if(tmp.startsWith("%%%%")) {
				tmp = tmp.substring(4);
				try {
					name = AESCrypt.decrypt(DATA_KEY, tmp);
					mEncryptedSp.edit().putString(PREF_NOTIFICATION_WORD, "####" + name).commit();
					mSP.edit().putString(PREF_NOTIFICATION_WORD, "").commit();
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
				}
			} else {
				name = new String(Base64.decode(tmp, Base64.NO_WRAP));
				mEncryptedSp.edit().putString(PREF_NOTIFICATION_WORD, "####" + name).commit();
				mSP.edit().putString(PREF_NOTIFICATION_WORD, "").commit();
			}
			
		} else {
			if(tmp.startsWith("####")) {
				name = tmp.substring(4);
			}
		}	
		
		return name;
	}
	private static final String PREF_NOTIFICATION_PUSHWORD = "notification_pushword";
	/**
	 * Same encrypted storage and lookup pattern as the other notification strings.
	 */
	public void setPrefNotificationPushword(String mPushword) {
		String tmp = "";
		if(mPushword != null && mPushword.length() != 0) {
			tmp = "####" + mPushword;
		}
		mEncryptedSp.edit().putString(PREF_NOTIFICATION_PUSHWORD, tmp).commit();
		mSP.edit().putString(PREF_NOTIFICATION_PUSHWORD, "").commit();
	}
	
	public String getPrefNotificationPushword() {
		String pushword = "";
		
		String tmp = mEncryptedSp.getString(PREF_NOTIFICATION_PUSHWORD, "");
		if(tmp.length() == 0) {
			tmp = mSP.getString(PREF_NOTIFICATION_PUSHWORD, "");
			if(tmp.length() == 0) {
				pushword = tmp;
			} else if(tmp.startsWith("%%%%")) {
				tmp = tmp.substring(4);
				try {
					pushword = AESCrypt.decrypt(DATA_KEY, tmp);
					mEncryptedSp.edit().putString(PREF_NOTIFICATION_PUSHWORD, "####" + pushword).commit();
					mSP.edit().putString(PREF_NOTIFICATION_PUSHWORD, "").commit();
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
				}
			} else {
				pushword = new String(Base64.decode(tmp, Base64.NO_WRAP));
				mEncryptedSp.edit().putString(PREF_NOTIFICATION_PUSHWORD, "####" + pushword).commit();
				mSP.edit().putString(PREF_NOTIFICATION_PUSHWORD, "").commit();
			}
			
		} else {
			if(tmp.startsWith("####")) {
				pushword = tmp.substring(4);
			}
		}	
		
		return pushword;
	}
	
	private static final String PREF_AR_BOOK_LIST = "ar_booklist";
	
	/**
	 * The AR book list text is kept in the encrypted file with the same prefix rules.
	 */
	public void setPrefArBookList(String mName) {
		String tmp = "";
		if(mName != null && mName.length() != 0) {
			tmp = "####" + mName;
		}
		mEncryptedSp.edit().putString(PREF_AR_BOOK_LIST, tmp).commit();
		mSP.edit().putString(PREF_AR_BOOK_LIST, "").commit();
	}
	
	/**
	 * Same two-file lookup; a plain value without "%%%%" is decoded as Base64.
	 */
	public String getPrefArBookList() {
		String name = "";
		
		String tmp = mEncryptedSp.getString(PREF_AR_BOOK_LIST, "");
		if(tmp.length() == 0) {
			tmp = mSP.getString(PREF_AR_BOOK_LIST, "");
			if(tmp.length() == 0) {
				name = tmp;
			} else if(tmp.startsWith("%%%%")) {
				tmp = tmp.substring(4);
				try {
					name = AESCrypt.decrypt(DATA_KEY, tmp);
					mEncryptedSp.edit().putString(PREF_AR_BOOK_LIST, "####" + name).commit();
					mSP.edit().putString(PREF_AR_BOOK_LIST, "").commit();
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
				}
			} else {
				name = new String(Base64.decode(tmp, Base64.NO_WRAP));
				mEncryptedSp.edit().putString(PREF_AR_BOOK_LIST, "####" + name).commit();
				mSP.edit().putString(PREF_AR_BOOK_LIST, "").commit();
			}
			
		} else {
			if(tmp.startsWith("####")) {
				name = tmp.substring(4);
			}
		}	
		
		return name;
	}
	
	private static final String PREF_LBS_AR_BOOKCASE = "lbs_ar_bookcase";
	
	/**
	 * Same encrypted storage and lookup pattern as the AR book list, under its own key.
	 */
	public void setPrefLbsArBookcase(String mName) {
		String tmp = "";
		if(mName != null && mName.length() != 0) {
			tmp = "####" + mName;
		}
		mEncryptedSp.edit().putString(PREF_LBS_AR_BOOKCASE, tmp).commit();
		mSP.edit().putString(PREF_LBS_AR_BOOKCASE, "").commit();
	}
	
	public String getPrefLbsArBookcase() {
		String name = "";
		
		String tmp = mEncryptedSp.getString(PREF_LBS_AR_BOOKCASE, "");
		if(tmp.length() == 0) {
			tmp = mSP.getString(PREF_LBS_AR_BOOKCASE, "");
			if(tmp.length() == 0) {
				name = tmp;
			} else if(tmp.startsWith("%%%%")) {
				tmp = tmp.substring(4);
				try {
					name = AESCrypt.decrypt(DATA_KEY, tmp);
					mEncryptedSp.edit().putString(PREF_LBS_AR_BOOKCASE, "####" + name).commit();
					mSP.edit().putString(PREF_LBS_AR_BOOKCASE, "").commit();
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
				}
			} else {
				name = new String(Base64.decode(tmp, Base64.NO_WRAP));
				mEncryptedSp.edit().putString(PREF_LBS_AR_BOOKCASE, "####" + name).commit();
				mSP.edit().putString(PREF_LBS_AR_BOOKCASE, "").commit();
			}
			
		} else {
			if(tmp.startsWith("####")) {
				name = tmp.substring(4);
			}
		}	
		
		return name;
	}
	
	private static final String PREF_LBS_AR_BOOK_LIST = "lbs_ar_book_list";
	
	/**
	 * Same encrypted storage and lookup pattern, under the LBS AR book list key.
	 */
	public void setPrefLbsArBookList(String mName) {
		String tmp = "";
		if(mName != null && mName.length() != 0) {
			tmp = "####" + mName;
		}
		mEncryptedSp.edit().putString(PREF_LBS_AR_BOOK_LIST, tmp).commit();
		mSP.edit().putString(PREF_LBS_AR_BOOK_LIST, "").commit();
	}
	
	public String getPrefLbsArBookList() {
		String name = "";
		
		String tmp = mEncryptedSp.getString(PREF_LBS_AR_BOOK_LIST, "");
		if(tmp.length() == 0) {
			tmp = mSP.getString(PREF_LBS_AR_BOOK_LIST, "");
			if(tmp.length() == 0) {
				name = tmp;
			} else if(tmp.startsWith("%%%%")) {
				tmp = tmp.substring(4);
				try {
					name = AESCrypt.decrypt(DATA_KEY, tmp);
					mEncryptedSp.edit().putString(PREF_LBS_AR_BOOK_LIST, "####" + name).commit();
					mSP.edit().putString(PREF_LBS_AR_BOOK_LIST, "").commit();
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
				}
			} else {
				name = new String(Base64.decode(tmp, Base64.NO_WRAP));
				mEncryptedSp.edit().putString(PREF_LBS_AR_BOOK_LIST, "####" + name).commit();
				mSP.edit().putString(PREF_LBS_AR_BOOK_LIST, "").commit();
			}
			
		} else {
			if(tmp.startsWith("####")) {
				name = tmp.substring(4);
			}
		}	
		
		return name;
	}
	public void setBookListLastUpdate(String bookId,String bookList,String lastCatid,String lastUpdate){
		// Key joins book id, list and category with underscores, so "b1", "L", "7" give
		// book_list_last_update_b1_L_7; the getter defaults to "0".
		HBApplication.getAppContext().getSharedPreferences("update booklist", Context.MODE_PRIVATE)
		.edit()
		.putString(PREF_BOOK_LIST_LAST_UPDATE+bookId+"_"+bookList+"_"+lastCatid, lastUpdate)
		.apply();
	}
	
	public String getBookListLastUpdate(String bookId,String bookList,String lastCatid){
		return HBApplication.getAppContext().getSharedPreferences("update booklist", Context.MODE_PRIVATE)
						.getString(PREF_BOOK_LIST_LAST_UPDATE+bookId+"_"+bookList+"_"+lastCatid, "0");
	}
	
	private static final String PREF_IS_FIRST_TIME_SET_FOOTER_ITEM  = "is_first_time_set_footer_item";
	/**是否第一次設置footer的items*/
	public boolean isFooterItemSelectedFirstTime() {
		// Defaults to false until the setter stores a value.
		return mSP.getBoolean(PREF_IS_FIRST_TIME_SET_FOOTER_ITEM, false);
	}
	
	public void setFooterItemSelectedFirstTime(boolean init) {
		mSP.edit().putBoolean(PREF_IS_FIRST_TIME_SET_FOOTER_ITEM, init).commit();
	}
	
	private static final String PREF_IS_NEED_TO_CHECK_PIS_READING_REPORT = "is_need_to_check_pis_reading_report";
	// 0 = No need,  1 = 忩客帳號狀態下需檢查, 2 = 會員帳號狀態下需檢查
	public boolean isNeedToCheckPISReadingReport() {
		// The stored int records which login state requested the check, 1 for guest and 2 for
		// member, so the check is due only while PersonalLogic reports that same state. Example: a
		// 2 saved while logged in reads false after logout.
		int isNeed = mSP.getInt(PREF_IS_NEED_TO_CHECK_PIS_READING_REPORT, 0);
		if (PersonalLogic.getInstance().isLogin()) {//會員帳號登入狀態
			return (isNeed == 2);
		}
		return (isNeed == 1);
	}
	
	/** 儲存需要再檢查是否PIS閱讀紀錄成功刪除的狀態 */
	public void setNeedToCheckPISReadingReport() {
		// Overwrites the value with 1 or 2 according to the current login state; no method here
		// sets it back to 0.
		int isNeed = mSP.getInt(PREF_IS_NEED_TO_CHECK_PIS_READING_REPORT, 0);
		if (PersonalLogic.getInstance().isLogin()) {//是否為會員帳號登入狀態
			mSP.edit().putInt(PREF_IS_NEED_TO_CHECK_PIS_READING_REPORT, 2).commit();
		} else {//忩客帳號登入狀態
			mSP.edit().putInt(PREF_IS_NEED_TO_CHECK_PIS_READING_REPORT, 1).commit();
		}
	}
	
	private static final String PREF_HAMIBOOK_STORE_URL = "hamibook_store_url";
	
	public String getStoreEntryUrl() {
		// These entry URLs are plain-file strings written with apply; each getter returns "" until
		// one is saved.
		return mSP.getString(PREF_HAMIBOOK_STORE_URL, "");
	}
	
	public void setStoreEntryUrl(String storeEntryUrl) {
		mSP.edit().putString(PREF_HAMIBOOK_STORE_URL, storeEntryUrl).apply();
	}
	
	private static final String PREF_HAMIBOOK_SALE_URL = "hamibook_sale_url";
	
	public String getSaleEntryUrl() {
		return mSP.getString(PREF_HAMIBOOK_SALE_URL, "");
	}
	
	public void setSaleEntryUrl(String saleEntryUrl) {
		mSP.edit().putString(PREF_HAMIBOOK_SALE_URL, saleEntryUrl).apply();
	}
	
	private static final String PREF_HAMIBOOK_DEVICE_LIMIT_URL = "devicelimiturl";
	
	public String getDeviceLimitUrl() {
		return mSP.getString(PREF_HAMIBOOK_DEVICE_LIMIT_URL, "");
	}
	
	public void setDeviceLimitUrl(String deviceLimitUrl) {
		mSP.edit().putString(PREF_HAMIBOOK_DEVICE_LIMIT_URL, deviceLimitUrl).apply();
	}
	
	private static final String PREF_HAMIBOOK_FAQ_URL = "faqurl";
	
	public String getFaqUrl() {
		return mSP.getString(PREF_HAMIBOOK_FAQ_URL, "");
	}
	
	public void setFaqUrl(String faqUrl) {
		mSP.edit().putString(PREF_HAMIBOOK_FAQ_URL, faqUrl).apply();
	}

	private static final String PREF_HAMIBOOK_SEARCH_URL = "searchurl";
	
	public String getSearchUrl() {
		return mSP.getString(PREF_HAMIBOOK_SEARCH_URL, "");
	}
	
	public void setSearchUrl(String searchUrl) {
		mSP.edit().putString(PREF_HAMIBOOK_SEARCH_URL, searchUrl).apply();
	}
	
	private static final String PREF_HAMIBOOK_TERMS_URL = "termsurl";
	
	public String getTermsUrl() {
		return mSP.getString(PREF_HAMIBOOK_TERMS_URL, "");
	}
	
	public void setTermsUrl(String termsUrl) {
		mSP.edit().putString(PREF_HAMIBOOK_TERMS_URL, termsUrl).apply();
	}
	
	private static final String PREF_GCM_MESSAGE = "gcm_message";
	
	public String getGCMMessage() {
		// Rereads disk, default "", and refreshes the cache with the result.
		mGCMMessage = mSP.getString(PREF_GCM_MESSAGE, "");
		return mGCMMessage;
	}
	
	public void setGCMMessage(String gcmMessage) {
		// Commits first, then updates the cache.
		mSP.edit().putString(PREF_GCM_MESSAGE, gcmMessage).commit();
		this.mGCMMessage = gcmMessage;
	}
	
	private static final String PREF_ARTICLE_CLOSE_AND_DELETE = "article_close_and_delete";
	public void setArticleIDWaitForDelete ( String pref, String articleId){
		// Key is prefix plus the caller's label; "" means no article is waiting.
		mSP.edit().putString(PREF_ARTICLE_CLOSE_AND_DELETE + pref, articleId).apply();
	}
	
	public String getArticleIDWaitForDelete(String pref){
		return mSP.getString(PREF_ARTICLE_CLOSE_AND_DELETE + pref, "");
	}
	
	private static final String PREF_MISSION_CATEGORY_LAST_SELECTED ="mission_category_last_selected";
	
	public void setMissionCategoryLastSelected (String memberId, String cateId){
		// Per-member key; the getter defaults to "0".
		mSP.edit().putString(PREF_MISSION_CATEGORY_LAST_SELECTED + memberId, cateId).commit();
	}
	
	public String getMissionCategoryLastSelected (String memberId){
		return mSP.getString(PREF_MISSION_CATEGORY_LAST_SELECTED + memberId, "0");
	}
	
	private static final String PREF_BLOG_CATEGORY_LAST_SELECTED = "blog_category_last_selected";
	public void setBlogCategoryLastSelected(String categoryId) {
		mSP.edit().putString(PREF_BLOG_CATEGORY_LAST_SELECTED + SystemManager.getInstance().getCurrentUser(), categoryId).apply();
	}
	
	public String getBlogArticleLastSelectedTypeId() {
		return mSP.getString(PREF_BLOG_CATEGORY_LAST_SELECTED + mAccount, "-1");
	}
	
	private static final String PREF_MISSION_AUTH_COOKIE_XSRF_TOKEN = "mission_auth_cookie_xsrf_token";
	
	public boolean setMissionXSRFTOKEN (String memberId, String token){
		// Rejects an empty member id or token with false and writes nothing; otherwise returns the
		// commit result.
		if(memberId == null || memberId.length() == 0) return false;
		if(token == null || token.length() == 0) return false;
		return mSP.edit().putString(PREF_MISSION_AUTH_COOKIE_XSRF_TOKEN + memberId, token).commit();
	}
	
	private static final String PREF_MISSION_AUTH_COOKIE_HAMI_SESSIONS = "mission_auth_cookie_hami_sessions";
	
	public boolean setMissionHamiSessions (String memberId, String token){
		// Same rules as setMissionXSRFTOKEN under its own prefix.
		if(memberId == null || memberId.length() == 0) return false;
		if(token == null || token.length() == 0) return false;
		return mSP.edit().putString(PREF_MISSION_AUTH_COOKIE_HAMI_SESSIONS + memberId, token).commit();
	}
	
	public String getMissionXSRFTOKEN(String memberId){
		// Both cookie getters return "" when nothing is stored for that member.
		return mSP.getString(PREF_MISSION_AUTH_COOKIE_XSRF_TOKEN + memberId, "");
	}
	
	public String getMissionHamiSessions(String memberId){
		return mSP.getString(PREF_MISSION_AUTH_COOKIE_HAMI_SESSIONS + memberId, "");
	}
	
	private static final String PREF_MISSION_AUTHENTICATION_X_CSRF_TOKEN = "mission_authentication_x_csrf_token";
	private static final String PREF_MISSION_AUTHENTICATION_X_AUTH_TOKEN = "mission_authentication_x_auth_token";
	/**
	 * note: memberId can't be null
	 * @param memberId 
	 * @param xCSRFToken
	 * @param xAuthToken
	 * @return the saved token, null if any argument is empty
	 */
	public MissionToken setMissionAuthToken (String memberId, String xCSRFToken, String xAuthToken ){
		// Any empty argument returns null before anything is written; the two tokens are then
		// committed separately and returned in a new MissionToken.
		if(memberId == null || memberId.length() == 0) return null;
		if(xCSRFToken == null || xCSRFToken.length() == 0) return null;
		if(xAuthToken == null || xAuthToken.length() == 0) return null;
		mSP.edit().putString(PREF_MISSION_AUTHENTICATION_X_CSRF_TOKEN + memberId, xCSRFToken).commit();
		mSP.edit().putString(PREF_MISSION_AUTHENTICATION_X_AUTH_TOKEN + memberId, xAuthToken).commit();
		MissionToken result = new MissionToken();
		result.setX_CSRF_TOKEN(xCSRFToken).setX_AUTH_TOKEN(xAuthToken);
		return result;
	}
	
	public void clearMissionAuthToken (String memberId){
		// Stores "" rather than removing the keys, which getMissionAuthToken treats the same as
		// missing.
		if(memberId == null || memberId.length() == 0) return;
		mSP.edit().putString(PREF_MISSION_AUTHENTICATION_X_CSRF_TOKEN + memberId, "").commit();
		mSP.edit().putString(PREF_MISSION_AUTHENTICATION_X_AUTH_TOKEN + memberId, "").commit();
	}
	
	/**
	 * note: memberId can't be null
	 * @param memberId
	 * @return the stored token, null if none is stored
	 */
	public MissionToken getMissionAuthToken (String memberId){
		// Returns a token only when both parts are non-empty; a single blank part gives null.
		if(memberId == null || memberId.length() == 0) return null;
		String xCSRFToken = mSP.getString(PREF_MISSION_AUTHENTICATION_X_CSRF_TOKEN + memberId,"");
		String xAuthToken = mSP.getString(PREF_MISSION_AUTHENTICATION_X_AUTH_TOKEN + memberId,"");
		if(xCSRFToken == null || xCSRFToken.length() == 0) return null;
		if(xAuthToken == null || xAuthToken.length() == 0) return null;
		MissionToken result = new MissionToken();
		result.setX_CSRF_TOKEN(xCSRFToken).setX_AUTH_TOKEN(xAuthToken);
		return result;
	}
	
	private static final String PREF_MISSION_IS_GETTING_AUTHTOKEN = "mission_is_getting_authtoken";
	
	public void setIsGettingMissionAuthToken (String memberId,boolean isGetting){
		// Per-member flag, false until set.
		mSP.edit().putBoolean(PREF_MISSION_IS_GETTING_AUTHTOKEN + memberId, isGetting).commit();
	}
	
	public boolean getIsGettingMissionAuthToken (String memberId){
		return mSP.getBoolean(PREF_MISSION_IS_GETTING_AUTHTOKEN+memberId, false);
	}
	
	/**
	 * Pair of CSRF and auth tokens, both starting as ""; each setter returns this so the calls
	 * chain.
	 */
	public static class MissionToken{
		private String X_CSRF_TOKEN = "";
		private String X_AUTH_TOKEN = "";
		
		public String getX_CSRF_TOKEN() {
			return X_CSRF_TOKEN;
		}
		public String getX_AUTH_TOKEN() {
			return X_AUTH_TOKEN;
		}

		public MissionToken setX_CSRF_TOKEN(String x_CSRF_TOKEN) {
			X_CSRF_TOKEN = x_CSRF_TOKEN;
			return this;
		}
		public MissionToken setX_AUTH_TOKEN(String x_AUTH_TOKEN) {
			X_AUTH_TOKEN = x_AUTH_TOKEN;
			return this;
		}
		
	}
	
	private static final String PREF_MISSION_POINTS = "mission_points";
	
	public void setMissionPoints (String memberId,int points){
		// Per-member point counts, both defaulting to 0 in their getters.
		mSP.edit().putInt(PREF_MISSION_POINTS + memberId, points).commit();
	}
	
	public void setMissionExpiringPoints (String memberId,int expiringpoints){
		// The key constant is declared further down; as a compile-time constant String it is
		// usable before its declaration line.
		mSP.edit().putInt(PREF_MISSION_EXPIRING_POINTS + memberId, expiringpoints).commit();
	}
	private static final String PREF_MISSION_POINTS_EXPIRATION_DATE = "mission_points_expiration_date";
	
	public void setPrefMissionPointsExpirationDate (String memberId, long date){
		// Per-member long value, 0 when never set.
		mSP.edit()
			.putLong(PREF_MISSION_POINTS_EXPIRATION_DATE + memberId,date)
			.commit();
	}
	
	public int getMissionPoints(String memberId){
		return mSP.getInt(PREF_MISSION_POINTS + memberId, 0);
	}
	
	public int getMissionExpiringPoints(String memberId){
		return mSP.getInt(PREF_MISSION_EXPIRING_POINTS + memberId, 0);
	}
	
	public long getMissionPointExpirationDate(String memberId){
		return mSP.getLong(PREF_MISSION_POINTS_EXPIRATION_DATE+memberId,0);
	}
	
	
	private static final String PREF_MISSION_EXPIRING_POINTS = "mission_expiring_points";
	private static final String PREF_MISSION_EXCHANGE_RECORD = "mission_exchange_record";
	public void setMissionExchangeRecord (String memberId,String record){
		// Per-member string; the getter defaults to "0".
		mSP.edit().putString(PREF_MISSION_EXCHANGE_RECORD + memberId, record).commit();
	}
	
	public String getMissionExchangeRecord (String memberId){
		return mSP.getString(PREF_MISSION_EXCHANGE_RECORD+memberId, "0");
	}
	
	private static final String PREF_NOTIFICATION_MONITER_SERVICE_AUTH = "notification_moniter_service_auth";
	public void setShowPermissionAuthForMoniterNotificationOrNot (boolean isShowed){
		// A global flag, false until set.
		mSP.edit().putBoolean(PREF_NOTIFICATION_MONITER_SERVICE_AUTH, isShowed).commit();
	}
	public boolean hasShowedPermissionAuthForMoniterNotification (){
		return mSP.getBoolean(PREF_NOTIFICATION_MONITER_SERVICE_AUTH, false);
	}
	
	private static final String PREF_IS_7DAYS_EVALUATION_USER = "is_7days_evaluation_user";
	public void setIs7DaysEvaluationUser (String memberId, boolean is7Davs){
		// Per-member flag, false until set.
		mSP.edit().putBoolean(PREF_IS_7DAYS_EVALUATION_USER+memberId, is7Davs).commit();
	}
	public boolean Is7DaysEvaluationUser (String memberId){
		return mSP.getBoolean(PREF_IS_7DAYS_EVALUATION_USER+memberId, false);
	}

	private static final String PREF_EXPERIENCE_DEADLINE = "experience_deadline";
	private static final String PREF_EXPERIENCE_COUNTDOWN = "experience_countdown";
	private static final String PREF_EXPERIENCE_BRANCHID = "experience_branchid";
	private static final String PREF_EXPERIENCE_COMPANYID = "experience_companyid";
	private static final String PREF_EXPERIENCE_UNITCODE = "experience_unitcode";
	private static final String PREF_EXPERIENCE_RUNID = "experience_runid";
	private static final String PREF_EXPERIENCE_USETYPE = "experience_usetype";
	
	public void setExperienceDeadline (String deadline){
		// Commits the deadline, then stores a countdown in seconds as the deadline minus the
		// current epoch seconds. Example: a deadline 3600 seconds ahead stores "3600", a past one
		// a negative number, and a null or empty one "". A non-numeric deadline throws
		// NumberFormatException after the deadline itself was committed.
		mSP.edit().putString(PREF_EXPERIENCE_DEADLINE, deadline).commit();
		String countDown = "";
		if(deadline != null && deadline.length() > 0)
			countDown = "" + (Long.parseLong(deadline) - (System.currentTimeMillis()/1000));
		setExperienceCountDown(countDown);
	}
	public String getExperienceDeadline(){
		return mSP.getString(PREF_EXPERIENCE_DEADLINE, "");
	}
	public void setExperienceCountDown (String countDown){
		mSP.edit().putString(PREF_EXPERIENCE_COUNTDOWN, countDown).commit();
	}
	public String getExperienceCountDown(){
		return mSP.getString(PREF_EXPERIENCE_COUNTDOWN, "");
	}
	public void setExperienceBranchID (String branchid){
		// The experience ids are global plain strings, each defaulting to "".
		mSP.edit().putString(PREF_EXPERIENCE_BRANCHID, branchid).commit();
	}
	public String getExperienceBranchID (){
		return mSP.getString(PREF_EXPERIENCE_BRANCHID, "");
	}
	public void setExperienceCompanyID (String companyid){
		mSP.edit().putString(PREF_EXPERIENCE_COMPANYID, companyid).commit();
	}
	public String getExperienceCompanyID (){
		return mSP.getString(PREF_EXPERIENCE_COMPANYID, "");
	}
	public void setExperienceUnitCode (String unitcode){
		mSP.edit().putString(PREF_EXPERIENCE_UNITCODE, unitcode).commit();
	}
	public String getExperienceUnitCode (){
		return mSP.getString(PREF_EXPERIENCE_UNITCODE, "");
	}
	public void setExperienceRunID (String unitcode){
		mSP.edit().putString(PREF_EXPERIENCE_RUNID, unitcode).commit();
	}
	public String getExperienceRunID (){
		return mSP.getString(PREF_EXPERIENCE_RUNID, "");
	}
	public void setExperienceUseType (String unitcode){
		mSP.edit().putString(PREF_EXPERIENCE_USETYPE, unitcode).commit();
	}
	public String getExperienceUseType (){
		return mSP.getString(PREF_EXPERIENCE_USETYPE, "");
	}
	
	private static final String PREF_COUPON_NEW_PACKAGE = "coupon_new_package";
	public void setCouponNewPackage(String memberId, String packageId){
		// Per-member string, "" when unset.
		mSP.edit().putString(PREF_COUPON_NEW_PACKAGE+memberId, packageId).commit();
	}
	public String getCouponNewPackage(String memberId){
		return mSP.getString(PREF_COUPON_NEW_PACKAGE+memberId, "");
	}
	
	/**
	 * 設置客製化歡迎畫面資料夾名稱
	 * @param tag 資料夾名稱
	 */
	@Deprecated
	public void setWelcomeDir(String tag) {
		// Plain string, "" when unset.
		mSP.edit().putString(PREF_CUSTOM_WELCOME_DIR, tag).commit();
	}
	/**
	 * 獲取客製化歡迎畫面資料夾名稱
	 */
	@Deprecated
	public String getWelcomeDir() {
		return mSP.getString(PREF_CUSTOM_WELCOME_DIR, "");
	}
	private static final String PREF_CUSTOM_WELCOME_DIR = "custom_welcome_dir";
	
	private static final String PREF_DL_HISTORY_SIZE = "dl_history_size";
	
	public void setDlHistorySize(int size) {
		// Written with apply; the getter defaults to 6000.
		mSP.edit().putInt(PREF_DL_HISTORY_SIZE, size).apply();
	}
	
	public int getDLHistorySize() {
		return mSP.getInt(PREF_DL_HISTORY_SIZE, 6000);
	}
	
	public void addUnSendIapToken ( IapUnSendData data) {
		// Skips data without an item id or token. IapUnSendData.ListAddData merges it into the
		// current account's list, which is written back only when the result is non-empty.
		if(data.itemId == null || data.itemId.length() == 0) return;
		if(data.token == null || data.token.length() == 0) return;
		List<IapUnSendData> list = IapUnSendData.ListAddData(data, getUnSendIapTokenList());
		if(list != null && list.size() != 0){
			mSP.edit().putString(UN_SEND_IAP_TOKEN + mAccount, IapUnSendData.ListToString(list)).apply();
		}
	}
	public void delUnSendIapToken ( IapUnSendData data){
		if(data.itemId == null || data.itemId.length() == 0) return;
		if(data.token == null || data.token.length() == 0) return;
		// When deletion leaves nothing, the key is removed instead of storing an empty list.
		List<IapUnSendData> list = IapUnSendData.ListDelData(data, getUnSendIapTokenList());
		if(list != null && list.size() != 0){
			mSP.edit().putString(UN_SEND_IAP_TOKEN + mAccount, IapUnSendData.ListToString(list)).apply();
		}else{
			mSP.edit().remove(UN_SEND_IAP_TOKEN + mAccount).apply();
		}
	}
	public void clearUnSendIapToken (){
		// Clears only the current account's list, since the key ends in mAccount.
		mSP.edit().remove(UN_SEND_IAP_TOKEN + mAccount).apply();
	}
	
	public List<IapUnSendData> getUnSendIapTokenList(){
		// An absent list is read as "" and handed to IapUnSendData.StringToList.
		String listToStr = mSP.getString(UN_SEND_IAP_TOKEN + mAccount, "");
		return IapUnSendData.StringToList(listToStr);	
	}
	
	public void addIapLockedPkg( String pkgId ){
		// Ignores empty ids and ids already present; otherwise appends with a comma, so "p1,p2"
		// plus p3 gives "p1,p2,p3".
		if(pkgId == null || pkgId.length() == 0) return;
		String[] list = getIapLockedPkg();
		if(list != null && list.length > 0 && Arrays.asList(list).contains(pkgId)) return;
		String value = "";
		if(list != null && list.length > 0){
			value = TextUtils.join(",",list);
		}
		value += (value.length() > 0 ? "," : "") + pkgId;
		mSP.edit().putString(IAP_LOCKED_PKG + mAccount, value).apply();
	}
	
	public void delIapLockedPkg( String pkgId ){
		// Rebuilds the list without every copy of the id, and removes the key when nothing is
		// left, e.g. "p1" minus p1.
		if(pkgId == null || pkgId.length() == 0) return;
		String[] list = getIapLockedPkg();
		if(list == null || list.length == 0) return;
		if(!Arrays.asList(list).contains(pkgId)) return;	
		String result = "";
		for(String pkg : list){
			if(!pkg.equals(pkgId)){
				result += result.length() > 0 ? "," : "";
				result += pkg;
			}
		}
		if(result.length() == 0){
			mSP.edit().remove(IAP_LOCKED_PKG + mAccount).apply();
		}else{
			mSP.edit().putString(IAP_LOCKED_PKG + mAccount, result).apply();
		}		
	}
	
	public void clearIapLockedPkg (){
		// Removes the current account's list only.
		mSP.edit().remove(IAP_LOCKED_PKG + mAccount).apply();
	}
	
	public String[] getIapLockedPkg ( ){
		String value = mSP.getString(IAP_LOCKED_PKG + mAccount, "");
		// Returns null, not an empty array, when nothing is stored.
		if(value.length() > 0) return value.split(",");
		return null;
	}
	
	private static final String PREF_AUDIO_BOOK_CAGEGORY_LAST_SELECTED = "audio_book_category_last_selected_";
	/********
	 * 設置 audio book 最後選取之類別
	 * @param catId 
	 */
	public void setAudioBookCategoryLastSelected(String catId) {
		// Written with apply; the getter defaults to "-1".
		mSP.edit().putString(PREF_AUDIO_BOOK_CAGEGORY_LAST_SELECTED + SystemManager.getInstance().getCurrentUser(), catId).apply();
	}
	/*************
	 * 獲取 audio book 最後選取之類別
	 */
	public String getAudioBookLastSelectedCategory() {
		return mSP.getString(PREF_AUDIO_BOOK_CAGEGORY_LAST_SELECTED + mAccount, "-1");
	}
	
	private static final String PREF_AUDIO_BOOKLIST_BY_CATEGORY_LASTUPDATE = "audio_booklist_by_category_lastupdate";
	/********
	 * 設置 audio book 更新時間
	 */
	public void setAudioBookListLastUpdate(String bookId,String bookList,String lastCatid,String lastUpdate){
		// The parts are appended without separators; the getter returns "" when absent.
		mSP.edit().putString(PREF_AUDIO_BOOKLIST_BY_CATEGORY_LASTUPDATE+bookId+bookList+lastCatid, lastUpdate).commit();
	}
	/********
	 * 獲取 audio book 更新時間
	 */
	public String getAudioBookListLastUpdate(String bookId,String bookList,String lastCatid){
		return mSP.getString(PREF_AUDIO_BOOKLIST_BY_CATEGORY_LASTUPDATE+bookId+bookList+lastCatid, "");
	}
	
	private static final String PREF_IS_NOTIFY_UNREAD = "is_notify_unread";
	
	public boolean getIsNotifyUnread () {
		// Both notification toggles default to on and are written with apply.
		return mSP.getBoolean(PREF_IS_NOTIFY_UNREAD, true);
	}
	public void setIsNotifyUnread (boolean isTrue){
		mSP.edit().putBoolean(PREF_IS_NOTIFY_UNREAD, isTrue).apply();
	}
	
	public boolean getIsNotifyDiscount () {
		return mSP.getBoolean(PREF_IS_NOTIFY_DISCOUNT, true);
	}
	public void setIsNotifyDiscount (boolean isTrue){
		mSP.edit().putBoolean(PREF_IS_NOTIFY_DISCOUNT, isTrue).apply();
	}
	
	private static final String PREF_IS_NOTIFY_AUDIO_STSTUSBAR = "is_notify_audio_ststusbar";
	
	public boolean getIsNotifyAudioStatusbar () {
		// Defaults to on; written with apply.
		return mSP.getBoolean(PREF_IS_NOTIFY_AUDIO_STSTUSBAR, true);
	}
	public void setIsNotifyAudioStatusbar (boolean isTrue){
		mSP.edit().putBoolean(PREF_IS_NOTIFY_AUDIO_STSTUSBAR, isTrue).apply();
	}
	
	private static final String PREF_PUSH_SYNC_TIME = "push_sync_time";
	
	public void setPushSyncTime(String tag, String syncTime) {
		// Key is prefix plus the caller's tag; "" when absent.
		mSP.edit().putString(PREF_PUSH_SYNC_TIME + tag, syncTime).apply();
	}
	
	public String getPushSyncTime(String tag) {
		return mSP.getString(PREF_PUSH_SYNC_TIME + tag, "");
	}
	
	private static final String PREF_NOTIFY_UNDER_DATA_SAVER = "under_data_saver";
	
	public void setDataSaverNotified(String tag, boolean under) {
		// Per-tag flag, false until set.
		mSP.edit().putBoolean(PREF_NOTIFY_UNDER_DATA_SAVER + tag, under).apply();
	}
	
	public boolean getDataSaverNotified(String tag) {
		return mSP.getBoolean(PREF_NOTIFY_UNDER_DATA_SAVER + tag, false);
	}
	
	private static final String PREF_NOTIFICATION_DIA_VERSION = "notification_dia_version";
	
	public void setNotificationDiaVersion(String notificationVersion) {
		// This group of dialog values is held in the plain file and written with apply; strings
		// default to "" and booleans to false.
		mSP.edit().putString(PREF_NOTIFICATION_DIA_VERSION, notificationVersion).apply();
	}
	
	public String getNotificationDiaVersion() {
		return mSP.getString(PREF_NOTIFICATION_DIA_VERSION, "");
	}
	
	private static final String PREF_NOTIFICATION_DIA_STARTTIME = "notification_dia_starttime";
	
	public void setNotificationDiaStartTime(String starttime) {
		mSP.edit().putString(PREF_NOTIFICATION_DIA_STARTTIME, starttime).apply();
	}
	
	public String getNotificationDiaStartTime() {
		return mSP.getString(PREF_NOTIFICATION_DIA_STARTTIME, "");
	}
	
	private static final String PREF_NOTIFICATION_DIA_ENDTIME = "notification_dia_endtime";
	
	public void setNotificationDiaEndTime(String endtime) {
		mSP.edit().putString(PREF_NOTIFICATION_DIA_ENDTIME, endtime).apply();
	}
	
	public String getNotificationDiaEndTime() {
		return mSP.getString(PREF_NOTIFICATION_DIA_ENDTIME, "");
	}
	
	private static final String PREF_NOTIFICATION_DIA_PUSHTITLE = "notification_dia_pushtitle";
	
	public void setNotificationDiaPushTitle(String pushTitle) {
		mSP.edit().putString(PREF_NOTIFICATION_DIA_PUSHTITLE, pushTitle).apply();
	}
	
	public String getNotificationDiaPushTitle() {
		return mSP.getString(PREF_NOTIFICATION_DIA_PUSHTITLE, "");
	}
	
	private static final String PREF_NOTIFICATION_DIA_PUSHNOTE = "notification_dia_pushnote";
	
	public void setNotificationDiaPushNote(String pushNote) {
		mSP.edit().putString(PREF_NOTIFICATION_DIA_PUSHNOTE, pushNote).apply();
	}
	
	public String getNotificationDiaPushNote() {
		return mSP.getString(PREF_NOTIFICATION_DIA_PUSHNOTE, "");
	}
	
	private static final String PREF_NOTIFICATION_DIA_PUSHCLICK = "notificationi_dia_pushclick";
	
	public void setNotificationDiaPushClick(String pushClick) {
		mSP.edit().putString(PREF_NOTIFICATION_DIA_PUSHCLICK, pushClick).apply();
	}
	
	public String getNotificationDiaPushClick() {
		return mSP.getString(PREF_NOTIFICATION_DIA_PUSHCLICK, "");
	}
	
	private static final String PREF_NOTIFICATION_DIA_DIALOG_NOTE_USER = "notification_dia_dialog_note_user";
	
	public void setNotificationDiaDialogNoteForUser(String dialogNoteUser) {
		mSP.edit().putString(PREF_NOTIFICATION_DIA_DIALOG_NOTE_USER, dialogNoteUser).apply();
	}
	
	public String getNotificationDiaDialogNoteForUser() {
		return mSP.getString(PREF_NOTIFICATION_DIA_DIALOG_NOTE_USER, "");
	}
	
	private static final String PREF_NOTIFICATION_DIA_DIALOG_NOTE_GUEST = "notification_dia_dialog_note_guest";
	
	public void setNotificationDiaDialogNoteForGuest(String dialogNoteGuest) {
		mSP.edit().putString(PREF_NOTIFICATION_DIA_DIALOG_NOTE_GUEST, dialogNoteGuest).apply();
	}
	
	public String getNotificationDiaDialogNoteForGuest() {
		return mSP.getString(PREF_NOTIFICATION_DIA_DIALOG_NOTE_GUEST, "");
	}
	
	private static final String PREF_NOTIFICATION_DIA_DIALOG_CLICK = "notification_dia_dialog_click";
	
	public void setNotificationDiaDialogClick(String dialogClick) {
		mSP.edit().putString(PREF_NOTIFICATION_DIA_DIALOG_CLICK, dialogClick).apply();
	}
	
	public String getNotificationDiaDialogClick() {
		return mSP.getString(PREF_NOTIFICATION_DIA_DIALOG_CLICK, "");
	}
	
	private static final String PREF_NOTIFICATION_DIA_MISSION_CLICK = "notification_dia_mission_click";
	
	public void setNotificationDiaMissionClick(String missionClick) {
		mSP.edit().putString(PREF_NOTIFICATION_DIA_MISSION_CLICK, missionClick).apply();
	}
	
	public String getNotificationDiaMissionClick() {
		return mSP.getString(PREF_NOTIFICATION_DIA_MISSION_CLICK, "");
	}
	
	private static final String PREF_NOTIFICATION_DIA_IS_NOTIFIED = "notification_dia_is_notified";
	
	public void setNotificationDiaIsNotified(boolean isNotified) {
		mSP.edit().putBoolean(PREF_NOTIFICATION_DIA_IS_NOTIFIED, isNotified).apply();
	}
	
	public boolean getNotificationDiaIsNotified() {
		return mSP.getBoolean(PREF_NOTIFICATION_DIA_IS_NOTIFIED, false);
	}
	
	private static final String PREF_NOTIFICATION_DIA_IS_SHOW_DIALOG = "notification_dia_is_show_dialog";
	
	public void setNotificationDiaIsShowDialog(boolean isShowDialog) {
		mSP.edit().putBoolean(PREF_NOTIFICATION_DIA_IS_SHOW_DIALOG, isShowDialog).apply();
	}
	
	public boolean getNotificationDiaIsShowDialog() {
		return mSP.getBoolean(PREF_NOTIFICATION_DIA_IS_SHOW_DIALOG, false);
	}
	
	private static final String PREF_NOTIFICATION_DIA_DIALOG_NOTE_LOGIN = "notification_dia_dialog_note_login";
	
	public void setNotificationDiaDialogNoteLogin(String dialogNoteLogin) {
		mSP.edit().putString(PREF_NOTIFICATION_DIA_DIALOG_NOTE_LOGIN, dialogNoteLogin).apply();
	}
	
	public String getNotificationDiaDialogNoteLogin() {
		return mSP.getString(PREF_NOTIFICATION_DIA_DIALOG_NOTE_LOGIN, "");
	}
	
	private static final String PREF_NOTIFICATION_DIA_URL = "notification_dia_dialog_url";
	
	public void setNotificationDiaDialogUrl(String dialogUrl) {
		mSP.edit().putString(PREF_NOTIFICATION_DIA_URL, dialogUrl).apply();
	}
	
	public String getNotificationDiaDialogUrl() {
		return mSP.getString(PREF_NOTIFICATION_DIA_URL, "");
	}
	
	public void setLBSLoginTPUUsername(String username) {
		mSP.edit().putString(PREF_LBS_LOGIN_TPU_USERNAME, username).apply();
	}
	
	public String getLBSLoginTPUUsername() {
		// An empty stored name is replaced by LoginFragment.UUID, so callers get that value
		// instead of "" while nothing is saved.
		String tpuUsername = mSP.getString(PREF_LBS_LOGIN_TPU_USERNAME, "");
		
		if (tpuUsername.isEmpty()) {
			return LoginFragment.UUID;
		}
		
		return tpuUsername;
	}
	
	private static final String PREF_WEBVIEW_COOKIES_NOTIFIED = "webview_cookies_notified";
	
	public void setShowWebViewCookiesNotified(boolean isNotified) {
		// False until set; written with apply.
		mSP.edit().putBoolean(PREF_WEBVIEW_COOKIES_NOTIFIED, isNotified).apply();
	}
	
	public boolean getShowWebViewCookiesNotified() {
		return mSP.getBoolean(PREF_WEBVIEW_COOKIES_NOTIFIED, false);
	}
	
	public void setARBookcaseDownloadId(long id) {
		// Long id, 0 when none has been saved.
		mSP.edit().putLong(PREF_AR_BOOKCASE_DOWNLOAD_ID, id).apply();
	}
	
	public long getARBookcaseDownloadId() {
		return mSP.getLong(PREF_AR_BOOKCASE_DOWNLOAD_ID, 0);
	}
	
	// 儲存格式: startTime%playTime%duration
	public void setAudioBookLastPlayParam(String bookId, String startTime, String playTime, String duration) {
		// Stores "startTime%playTime%duration" only when all three are non-empty, for example
		// "10%25%300"; if any is missing, "" is stored instead.
		String value = "";
		if (startTime != null && startTime.length() != 0 && playTime != null && playTime.length() != 0
				&& duration != null && duration.length() != 0) {
			value = startTime + "%" + playTime + "%" + duration;
		}
		mSP.edit().putString(PREF_AUDIO_BOOK_LAST_PLAY_PARAM + bookId, value).apply();
	}
	
	// 儲存格式: startTime%playTime%duration
	public String getAudioBookLastPlayParam(String bookId) {
		// Returns the joined text as stored, or "" when nothing is saved; callers split on "%".
		return mSP.getString(PREF_AUDIO_BOOK_LAST_PLAY_PARAM + bookId, "");
	}
	
	public void setAudioBookLastPlayIndex(String bookId, int index) {
		
		// Per-book index; the getter returns -1 when nothing is saved.
		mSP.edit().putInt(PREF_AUDIO_BOOK_LAST_PLAY_INDEX + bookId, index).apply();
	}
	
	public int getAudioBookLastPlayIndex(String bookId) {
		return mSP.getInt(PREF_AUDIO_BOOK_LAST_PLAY_INDEX + bookId, -1);
	}
	
	public void setAudioBookLastPlayTime(String bookId, long time) {
		// Per-book long, 0 when nothing is saved.
		mSP.edit().putLong(PREF_AUDIO_BOOK_LAST_PLAY_TIME + bookId, time).apply();
	}
	
	public long getAudioBookLastPlayTime(String bookId) {
		return mSP.getLong(PREF_AUDIO_BOOK_LAST_PLAY_TIME + bookId, 0);
	}
	
	public void setReadARLocalFile(boolean isReadARLocalFile) {
		// A global flag, false until set.
		mSP.edit().putBoolean(PREF_READ_AR_LOCAL_FILE, isReadARLocalFile).apply();
	}
	
	public boolean getReadARLocalFile() {
		return mSP.getBoolean(PREF_READ_AR_LOCAL_FILE, false);
	}
	
	public void setLastTimeBoughtBook(int time) {
		// Stored as an int, 0 when unset.
		mSP.edit().putInt(PREF_LAST_TIME_BOUGHT_BOOK, time).apply();
	}
	
	public int getLastTimeBoughtBook() {
		return mSP.getInt(PREF_LAST_TIME_BOUGHT_BOOK, 0);
	}
	// Deal with AR Bookshelf
	public void setARBookshelfSelected(String memberId, int value) {
		// Per-member int; the getter returns -1 when nothing is saved.
		mSP.edit().putInt(PREF_AR_BOOKSHELF_SELECTED + memberId, value).apply();
	}
	public int getARBookshelfSelected(String memberId) {
		return mSP.getInt(PREF_AR_BOOKSHELF_SELECTED + memberId, -1);
	}
	// Deal with E-paper Mode
	public void setPrefEPaperMode(boolean eMode) {
		mSP.edit().putBoolean(PREF_SWITCH_EPAPER_MODE, eMode).apply();		
	}
	public boolean getPrefEPaperMode(){
		// Defaults to true until a value is stored.
		return mSP.getBoolean(PREF_SWITCH_EPAPER_MODE, true);
	}
	
	// Deal with Page turning animation
	public void setPrefPageTurningAnimation(boolean ptAnim) {
		mSP.edit().putBoolean(PREF_PAGE_TURNING_ANIMATION, ptAnim).apply();
	}
	public boolean getPrefPageTurningAnimation() {
		// Defaults to false.
		return mSP.getBoolean(PREF_PAGE_TURNING_ANIMATION, false);
	}
	
	// 已開啟的 AR 組裝書 bookId
	public void setPrefAr3dbookOpenedBookID(String AR3DBookBookid) {
		// Plain string written with apply, "" when unset.
		mSP.edit().putString(PREF_AR_3DBOOK_OPENED_BOOKID, AR3DBookBookid).apply();		
	}
	
 	public String getPrefAr3dbookOpenedBookID() {
 		return mSP.getString(PREF_AR_3DBOOK_OPENED_BOOKID, "");
	}
 	
 	public void setPrefScreenCaptureFunOnOff(boolean isOn) {
		// Defaults to true; written with apply.
		mSP.edit().putBoolean(PREF_SCREEN_CAPTURE_FUN_ONOFF, isOn).apply();		
	}
 	
 	public boolean getPrefScreenCaptureFunOnOff() {
 		return mSP.getBoolean(PREF_SCREEN_CAPTURE_FUN_ONOFF, true);
	}
 	
 	public void setPrefAllowPP(boolean allow) {
		// Defaults to false; written with apply.
		mSP.edit().putBoolean(PREF_ALLOW_PP, allow).apply();		
	}
 	
 	public boolean getPrefAllowPP() {
 		return mSP.getBoolean(PREF_ALLOW_PP, false);
	}
 	
	 // ASUS CZ1000 是否為pad 判斷
 	public void setASUS_CZ1000_IS_Pad (boolean ASUS_CZ1000_LAYOUT_TYPE) {
		// Committed synchronously, unlike most neighbouring setters; defaults to false.
		mSP.edit().putBoolean(PREF_ASUS_CZ1000_LAYOUT_TYPE, ASUS_CZ1000_LAYOUT_TYPE).commit();
	}
 	public boolean getASUS_CZ1000_IS_Pad () {
 		return mSP.getBoolean(PREF_ASUS_CZ1000_LAYOUT_TYPE, false);
	}
 	
 	public void setNetworkOfflineTime( long time ) {
		// Long time, 0 when unset.
		mSP.edit().putLong(PREF_NETWORK_OFFLINE_TIME, time).apply();
 	}
 	public long getNetworkOfflineTime() {
 		return mSP.getLong(PREF_NETWORK_OFFLINE_TIME, 0);
	}
 	
 	private static final String PREF_IS_FAMILY = "is_family";
 	public void setIsFamily( String memberId, Boolean isFamily ) {
		// The Boolean is unboxed for putBoolean, so a null argument throws NullPointerException.
		mSP.edit().putBoolean(PREF_IS_FAMILY+memberId, isFamily).apply();
	} 
 	
 	public boolean getIsFamily( String memberId ) {
		return mSP.getBoolean(PREF_IS_FAMILY+memberId, false);
	}
 	
 	private static final String PREF_FAMILY_ID = "family_id";
 	public void setFamilyId( String memberId, String familyId ) {
		// Per-member string, "" when unset.
		mSP.edit().putString(PREF_FAMILY_ID+memberId, familyId).apply();
	} 
 	
 	public String getFamilyId( String memberId ) {
		return mSP.getString(PREF_FAMILY_ID+memberId, "");
	}
 	
 	private static final String PREF_IS_FAMILY_MEMBER_AVAILABLE = "is_family_member_available";
 	public void setIsFamilyMemberAvailable( boolean isAvailable ) {
		// A global flag, false until set.
		mSP.edit().putBoolean(PREF_IS_FAMILY_MEMBER_AVAILABLE, isAvailable).apply();
	} 
 	
 	public boolean getIsFamilyMemberAvailable() {
		return mSP.getBoolean(PREF_IS_FAMILY_MEMBER_AVAILABLE, false);
	}
 	
 	private static final String PREF_IS_CATEGORY_RECENT_BUY_AVAILABLE = "is_category_recent_buy_available";
 	public void setCategoryRecentBuyAvailable( String listType, boolean isAvailable ) {
		// Keyed by list type, false until set.
		mSP.edit().putBoolean(PREF_IS_CATEGORY_RECENT_BUY_AVAILABLE+listType, isAvailable).apply();
	} 
 	
 	public boolean getCategoryRecentBuyAvailable( String listType ) {
		return mSP.getBoolean(PREF_IS_CATEGORY_RECENT_BUY_AVAILABLE+listType, false);
	}
 	
 	private static final String PREF_GET_BOOKS_TIME_LIMIT = "get_books_time_limit";
 	/**
 	 * 只要會觸發 getBooks 就紀錄一份 sharePrefance，可用來確認上次呼叫的時間
 	 * @param memberId
 	 * @param catId
 	 * @param listType
 	 */
 	public void setPrefGetBooksTimeLimit( String memberId, String catId, String listType ) {
 		// Records the current time in milliseconds under member, category and list type joined
 		// without separators; the getter returns -1 when nothing was recorded for that
 		// combination.
 		long currentMills = System.currentTimeMillis();
 		mSP.edit().putLong( PREF_GET_BOOKS_TIME_LIMIT+memberId+catId+listType, currentMills ).commit();
	} 
 	public long getPrefGetBooksTimeLimit( String memberId, String catId, String listType ) {
 		
 		return mSP.getLong( PREF_GET_BOOKS_TIME_LIMIT+memberId+catId+listType, -1 );
 	}
 	
 	private static final String PREF_IS_READ_USUAL_ON = "is_read_usual_on";
 	public void setPrefIsReadUsualOn( String memberId, boolean isOn ) {
		// These home section toggles are per member, committed synchronously, and default to
		// false.
		mSP.edit().putBoolean(PREF_IS_READ_USUAL_ON+memberId, isOn).commit();
	} 
 	
 	public boolean getPrefIsReadUsualOn( String memberId ) {
		return mSP.getBoolean(PREF_IS_READ_USUAL_ON+memberId, false);
	}
 	
 	private static final String PREF_IS_POPULAR_ON = "is_popular_on";
 	public void setPrefIsPopularOn( String memberId, boolean isOn ) {
		mSP.edit().putBoolean(PREF_IS_POPULAR_ON+memberId, isOn).commit();
	} 
 	
 	public boolean getPrefIsPopularOn( String memberId ) {
		return mSP.getBoolean(PREF_IS_POPULAR_ON+memberId, false);
	}
 	
 	private static final String PREF_IS_NEW_ARRIVAL_ON = "is_new_arrival_on";
 	public void setPrefIsNewArrivalOn( String memberId, boolean isOn ) {
		mSP.edit().putBoolean(PREF_IS_NEW_ARRIVAL_ON+memberId, isOn).commit();
	} 
 	
 	public boolean getPrefIsNewArrivalOn( String memberId ) {
		return mSP.getBoolean(PREF_IS_NEW_ARRIVAL_ON+memberId, false);
	}
 	
 	private static final String PREF_IS_BANNER_ON = "is_banner_on";
 	public void setPrefIsBannerOn( String memberId, boolean isOn ) {
		mSP.edit().putBoolean(PREF_IS_BANNER_ON+memberId, isOn).commit();
	} 
 	
 	public boolean getPrefIsBannerOn( String memberId ) {
		return mSP.getBoolean(PREF_IS_BANNER_ON+memberId, false);
	}
 	
 	public void setPrefLastTimeGetOmia( String memberId, long curTime ) {
		// Per-member long, 0 when unset.
		mSP.edit().putLong( PREF_LAST_TIME_GET_OMIA + memberId, curTime ).commit();
	} 
 	public long getPrefLastTimeGetOmia( String memberId ) {
 		return mSP.getLong( PREF_LAST_TIME_GET_OMIA+memberId, 0 );
	}
 	
 	private static final String PREF_LAST_TIME_GET_BLOG = "last_time_get_omia";
 	public void setPrefLastTimeGetBlog( String memberId, String categoryID, long curTime ) {
		mSP.edit().putLong( PREF_LAST_TIME_GET_BLOG + memberId + categoryID, curTime ).commit();
	} 
 	public long getPrefLastTimeGetBlog( String memberId, String categoryID ) {
 		return mSP.getLong( PREF_LAST_TIME_GET_BLOG+memberId+categoryID, 0 );
	}
 	
 	private static final String PREF_LAST_TIME_GET_AUDIO = "last_time_get_audio";
 	public void setPrefLastTimeGetAudio( String memberId, String categoryID, long curTime ) {
		// Key appends member id and category id; 0 when unset.
		mSP.edit().putLong( PREF_LAST_TIME_GET_AUDIO + memberId + categoryID, curTime ).commit();
	} 
 	public long getPrefLastTimeGetAudio( String memberId, String categoryID ) {
 		return mSP.getLong( PREF_LAST_TIME_GET_AUDIO+memberId+categoryID, 0 );
	}
 	
 	private static final String PREF_USER_HAS_VIRTUAL_PKG = "user_has_virtual_pkg";
 	/** Virtual Package 狀態 */
 	public void setPrefUserHasVirtualPkg( String memberId, String status ) {
		// Per-member string, "" when unset.
		mSP.edit().putString(PREF_USER_HAS_VIRTUAL_PKG + memberId, status).commit();
	} 
 	public String getPrefUserHasVirtualPkg( String memberId ) {
 		return mSP.getString(PREF_USER_HAS_VIRTUAL_PKG + memberId, "");
	}
 	
 	private static final String PREF_PERMISSION_DENY_LIST = "permission_deny_list";
 	/** 被拒絕的權限清單 */
 	public void setPrefPermissionDenyList( HashSet<String> status ) {
		// Commits the given set; the getter returns null when nothing was saved.
		mSP.edit().putStringSet(PREF_PERMISSION_DENY_LIST, status).commit();
	}
 	
 	public Set<String> getPrefPermissionDenyList() {
 		return mSP.getStringSet(PREF_PERMISSION_DENY_LIST, null);
	}
 	
 	private static final String PREF_IS_CLEAR_BOOK = "is_clear_book";
 	/** 1=>清空書櫃閥值Action 0:不清空*/
 	public void setPrefIsClearBook( String status ) {
 		// Only "1", compared ignoring case, stores true; null or any other text stores false. The
 		// getter defaults to true before any save.
 		mSP.edit().putBoolean(PREF_IS_CLEAR_BOOK, (status!=null && status.equalsIgnoreCase("1"))).commit();
	} 
 	
 	public boolean getPrefIsClearBook() {
 		return mSP.getBoolean(PREF_IS_CLEAR_BOOK, true);
 	}
 	
 	private static final String PREF_IS_UPDATE_BOOK40 = "is_update_book40";
 	/** 1=>更新 0:不更新*/
 	public void setPrefIsUpdateBook40( String status ) {
 		// A null status counts as true here, so only non-null text other than "1" stores false.
 		mSP.edit().putBoolean(PREF_IS_UPDATE_BOOK40, (status==null || status.equalsIgnoreCase("1"))).commit();
	} 
 	
 	public boolean getPrefIsUpdateBook40() {
 		return mSP.getBoolean(PREF_IS_UPDATE_BOOK40, true);
 	}
 	
 	private static final String	PREF_IS_423_CONTEST = "is_423_contest";
 	/** 開啟閱讀節活動 */
 	public void setPrefIs423Contest( String status ) {
 		// Only "1" stores true; the getter defaults to false.
 		mSP.edit().putBoolean(PREF_IS_423_CONTEST, (status!=null && status.equalsIgnoreCase("1"))).commit();
	} 
 	
 	public boolean getPrefIs423Contest() {
 		return mSP.getBoolean(PREF_IS_423_CONTEST, false);
 	}
 	
 	private static final String	PREF_IS_423_QUESTIONNAIRE_DONE = "is_423_questionnaire_done";
 	/** 是否已提示遊戲問卷通知 */
 	public void setPrefIs423QuestNotifyDialogPopup( boolean isPopup ) {
 		// Committed synchronously; false until set.
 		mSP.edit().putBoolean(PREF_IS_423_QUESTIONNAIRE_DONE, isPopup).commit();
	} 
 	
 	public boolean getPrefIs423QuestNotifyDialogPopup() {
 		return mSP.getBoolean(PREF_IS_423_QUESTIONNAIRE_DONE, false);
 	}
 	
	public void setPrefIsEncrypted( boolean isEncrypted ) {
 		// This flag lives in the encrypted file and is written with apply.
 		mEncryptedSp.edit().putBoolean(PREF_IS_ENCRYPTED, isEncrypted).apply();
	}
 	
 	public boolean getPrefIsEncrypted() {
 		return mEncryptedSp.getBoolean(PREF_IS_ENCRYPTED, false);
 	}
 	
 	public boolean getPrefIsPrivacyConfirm(){
 		// A global flag in the plain file, false until set.
 		return mSP.getBoolean(PREF_IS_PRIVACY_CONFIRM, false);
 	}
 	
 	public void setPrefIsPrivacyConfirm(boolean isPrivacyConfirm){
 		mSP.edit().putBoolean(PREF_IS_PRIVACY_CONFIRM, isPrivacyConfirm).commit();
 	}
 	
 	private static final String PRIVACY_DECLARANT = "privacy_declarant";
 	public int getPrivacyDeclarant(){
 		// Int defaulting to 0.
 		return mSP.getInt(PRIVACY_DECLARANT, 0);
 	}
 	
 	public void setPrivacyDeclarant(int privacyDeclarant){
 		mSP.edit().putInt(PRIVACY_DECLARANT, privacyDeclarant).commit();
 	}
 	
 	public void setNightModeUseBrightFontcolor(String mId, boolean isUse){
 		// Keyed by the given id, false until set.
 		mSP.edit().putBoolean(PREF_NIGHT_MODE_USE_BRIGHT_FONTCOLOR + mId, isUse).apply();
 	}
 	
 	public boolean getNightModeUseBrightFontcolor(String mId){
 		return mSP.getBoolean(PREF_NIGHT_MODE_USE_BRIGHT_FONTCOLOR + mId, false);
 	}
 	
 	private static final String PREF_IS_PAID_USER = "is_paid_user";
 	/** 是否為付費用戶 */
 	public void setPaidUser(String memberId, boolean isPaidUser) {
 		// Per-member flag, false until set.
 		mSP.edit().putBoolean(PREF_IS_PAID_USER + memberId, isPaidUser).apply();
 	}
 	public boolean isPaidUser(String memberId) {
 		return mSP.getBoolean(PREF_IS_PAID_USER + memberId, false);
 	}
 	
 	private static final String PREF_IS_TRIAL_USER = "is_trial_user";
 	/** 是否為試用用戶 */
 	public void setTrialUser(String memberId, boolean isTrialUser) {
 		// Per-member flag; the getter defaults to true.
 		mSP.edit().putBoolean(PREF_IS_TRIAL_USER + memberId, isTrialUser).apply();
 	}
 	public boolean isTrialUser(String memberId) {
 		return mSP.getBoolean(PREF_IS_TRIAL_USER + memberId, true);
 	}
 	
 	private static final String PREF_HAS_DEFAULTPKG = "has_default_pkg";
 	/** 是否已取得包月首次開通的包月包 */
 	public void setHasDefaultPkg(String memberId, boolean hasDefaultPkg) {
 		// Per-member flag; the getter defaults to true.
 		mSP.edit().putBoolean(PREF_HAS_DEFAULTPKG + memberId, hasDefaultPkg).apply();
 	}
 	public boolean hasDefaultPkg(String memberId) {
 		return mSP.getBoolean(PREF_HAS_DEFAULTPKG + memberId, true);
 	}
 	
	private static final String PREF_USER_PKG_CATEGORIES = "user_pkg_categories";
	
	/** 設定使用者依據選擇包月包之分類 */
 	public void setUserPkgCategories(String tpaid, String memberId, Set<String> catIdList) {
 		// Key appends the provider code and member id with no separator; the getter returns null
 		// when nothing is saved.
 		mSP.edit().putStringSet(PREF_USER_PKG_CATEGORIES + tpaid + memberId, catIdList).apply();
 	}
 	
 	/** 取得使用者依據選擇包月包之分類 */
 	public Set<String> getUserPkgCategories(String tpaid, String memberId) {
 		return mSP.getStringSet(PREF_USER_PKG_CATEGORIES + tpaid + memberId, null);
 	}
 	
 	private static final String PREF_OPERATION_TIPS_IS_SHOW = "operation_tips_is_show";

 	public void setOperationTipsIsShowOver(String memberId, boolean isOver) {
 		// Per-member flag, false until set.
 		mSP.edit().putBoolean(PREF_OPERATION_TIPS_IS_SHOW + memberId, isOver).apply();
 	}
 	
 	/** 是否已閱讀過閱讀頁操作說明 */
 	public boolean getOperationTipsIsShowOver(String memberId) {
 		return mSP.getBoolean(PREF_OPERATION_TIPS_IS_SHOW + memberId, false);
 	}
 	
 	public int getPrefIsConfirmRenewContact(String memberId) {
 		// Per-member int, 0 when unset.
 		return mSP.getInt(PREF_IS_RENEW_CONTRACT_CONFIRM + memberId, 0);
 	}
 	
 	public void setPrefIsConfirmRenewContact(String memberId, int isConfirm) {
 		mSP.edit().putInt(PREF_IS_RENEW_CONTRACT_CONFIRM + memberId, isConfirm).commit();
 	}
 	
 	public boolean getPrefIsReaderTwoPageMode() {
 		// The key constant is declared further down; being a compile-time constant it is usable
 		// here.
 		return mSP.getBoolean(PREF_READER_IS_TWO_PAGE_MODE, false);
 	}
 	
 	public void setPrefIsReaderTwoPageMode(boolean isTwoPage) {
 		mSP.edit().putBoolean(PREF_READER_IS_TWO_PAGE_MODE, isTwoPage).commit();
 	}
 	
 	private static final String PREF_TTS_SPEECH_RATE = "tts_speech_rate";
 	private static final String PREF_READER_IS_TWO_PAGE_MODE = "is_two_page_mode";
 	
 	public float getPrefTTSSpeechRate() {
 		// Defaults to 1.0f.
 		return mSP.getFloat(PREF_TTS_SPEECH_RATE, 1.0f);
 	}

 	public void setPrefTTSSpeechRate(float speechRate) {
 		mSP.edit().putFloat(PREF_TTS_SPEECH_RATE, speechRate).commit();
 	}

 	public String getSettingCompanyName() {
 		// Plain string, "" when unset.
 		return mSP.getString(PREF_SETTING_COMPANY_NAME, "");
 	}

 	public void setSettingCompanyName(String companyName) {
 		mSP.edit().putString(PREF_SETTING_COMPANY_NAME, companyName).commit();
 	}
 	
 	private static final String PREF_HOME_DATA_LAST_UPDATE_TIME = "home_data_last_update_time";
 	
 	public void setHomeDataLastUpdateTime(String memberId, long milliSec) {
 		// Per-member time in milliseconds; the getter returns 0 when nothing is saved.
 		mSP.edit().putLong(PREF_HOME_DATA_LAST_UPDATE_TIME + memberId, milliSec).commit();
 	}
 	public long getHomeDataLastUpdateTime(String memberId) {
 		
 		return mSP.getLong(PREF_HOME_DATA_LAST_UPDATE_TIME + memberId, 0);
 	}
}
