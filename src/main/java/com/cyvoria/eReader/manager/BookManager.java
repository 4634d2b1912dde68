/*
 * Keeps the app's on-disk layout for books: one base folder (the external app directory plus a
 * hidden project folder) with fixed subfolders for books, extracted content, covers, personal
 * notes, fonts, AR models and imports. The constructor and setCacheDir both call initDirs, which
 * rebuilds every path field from a root and creates the folders. Most getters then recreate their
 * folder before returning its path. setCacheDir can move an older project folder into place and
 * rewrite cover paths stored in the book database, so paths read before it runs may point to the
 * old location. Book-id queries go through BookDBManager.
 */
package com.cyvoria.eReader.manager;

import android.content.Context;
import android.database.Cursor;

import androidx.core.util.Pair;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@SuppressWarnings("ConstantConditions")
public class BookManager {
	public static final int DOWNLOAD_MAX_SIZE = 15;

	// --Singleton--
	private static BookManager bookMgr = null;

	/**
	 * Lazily builds the single instance from the application context; synchronized so two first
	 * callers cannot create two instances.
	 */
	public static synchronized BookManager getInstance() {
		if (bookMgr == null)
			bookMgr = new BookManager(HBApplication.getAppContext());
		return bookMgr;
	}

	/**
	 * 设置缓存目录
	 */
	public void setCacheDir(Context context) {

		// cachePath is the external cache directory and filePath the directory above it, or the
		// fallbacks in the helpers below; the project folder ends up under filePath.
		String cachePath = getExternalCacheDir(context);
		String filePath = getExternalDir(context);
		//保证和目前的文件路径一致
		if (filePath.equals(UserPreferencesManager.getInstance().getAndroidFileCachePath())){

			// The stored root already matches, so nothing is moved and only the path fields are
			// rebuilt.
			initDirs(filePath);
			return;
		}

		// cacheDir and targetDir name the same folder under the cache root; baseDir is whatever
		// folder the last initDirs call set.
		File cacheDir = new File(cachePath + "/" + mProjectDir);
		File baseDir = new File(mBookBaseDir);
		File fileDir = new File(filePath + "/" + mProjectDir);
		File targetDir = new File(cachePath + "/" + mProjectDir);

		// Three cases, tried in order: the target folder already exists (adopt it, without saving
		// the preference), no folder under the cache root (rename the current base folder), or a
		// folder under the cache root (rename that one).
		if (fileDir.exists()) {
			initDirs(filePath);

		} else if (!cacheDir.exists()) {
			// Only a successful rename saves the new root and rewrites cover paths; if renameTo
			// fails, for example across file systems, the fields keep their old values and nothing
			// is saved, so the next call tries again.
			if (baseDir.renameTo(fileDir)) {
				UserPreferencesManager.getInstance().saveAndroidFileCachePath(filePath);
				// mBookBaseDir is read here as the old prefix before initDirs overwrites it with
				// the new root.
				BookDBManager.getInst().turnImportBookCoverPath(mBookBaseDir, filePath + "/" + mProjectDir);
				initDirs(filePath);
			}
		} else {
			if (targetDir.renameTo(fileDir)) {
				UserPreferencesManager.getInstance().saveAndroidFileCachePath(filePath);
				// Example: with cachePath /sd/Android/data/pkg/cache and filePath
				// /sd/Android/data/pkg, cover paths under /sd/Android/data/pkg/cache/.hamibookEx/
				// are switched to /sd/Android/data/pkg/.hamibookEx/.
				BookDBManager.getInst().turnImportBookCoverPath(cachePath + "/" + mProjectDir, filePath + "/" + mProjectDir);
				initDirs(filePath);
			}
		}
	}

	/**
	 * Uses the external cache directory, or, when that is null because shared storage is
	 * unavailable, a path built under the external files directory; requireNonNull throws if that
	 * is null too.
	 */
	private String getExternalCacheDir(Context context) {
		String cachePath;
		if (context.getExternalCacheDir() != null) {
			cachePath = context.getExternalCacheDir().getAbsolutePath();
		} else {
			cachePath = Objects.requireNonNull(context.getExternalFilesDir(null)).getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/cache";
		}
		return cachePath;
	}

	/**
	 * Takes the parent of the external cache directory, so the project folder sits beside cache
	 * rather than inside it; the fallback mirrors the one above without the trailing cache
	 * segment.
	 */
	private String getExternalDir(Context context) {

		String filePath;
		if (context.getExternalCacheDir() != null) {
			filePath = Objects.requireNonNull(context.getExternalCacheDir().getParentFile()).getAbsolutePath();
		} else {
			filePath = Objects.requireNonNull(context.getExternalFilesDir(null)).getAbsolutePath() + "/Android/data/" + context.getPackageName();
		}

		return filePath;
	}

	@SuppressWarnings("WeakerAccess")
	protected BookManager(Context context) {
		// mProjectDir must be set before initDirs, which builds every path from it; initDirs then
		// overwrites mBookImportDir, while mBookImportDirForUser and mBookImportDirName stay fixed
		// at this root.
		String path = getExternalDir(context);
		mProjectDir = ".hamibookEx/";
		mBookImportDir = mProjectDir + "/HamiBook_Import/";
		mBookImportDirForUser = path+"/HamiBook_Import/";
		mBookImportDirName = mBookImportDirForUser;
		initDirs(path);
	}

	/**
	 * Resets all path fields from the given root, then creates each folder; mBookBaseDir is
	 * assigned first because the others derive from it. Example: path /sd/app gives base
	 * /sd/app/.hamibookEx/ and books at /sd/app/.hamibookEx/books/.
	 */
	private void initDirs(String path) {
		mSdCardPath = path;
		mBookBaseDir = mSdCardPath + "/" + mProjectDir;
		mBookImportDir = mBookBaseDir + "HamiBook_Import/";
		mBookStorageDir = mBookBaseDir + "books/";
		mBookExtractDir = mBookBaseDir + "extracts/";
		mBookCoverCacheDir = mBookBaseDir + "cache/cover/";
		mBookCoverCacheDirRecommend = mBookBaseDir + "cache/cover/recommend";
		mBookTrashDir = mBookBaseDir + "trash/";
		mPersonalDir = mBookBaseDir + "personal/";
		mWelcomeDir = mBookBaseDir + "welcome/";
		mLazyListDir = mBookBaseDir + "cache/LazyList/";
		mFontsDir = mBookBaseDir + "fonts/";
		mDumpPath = mSdCardPath + "/" + mProjectDir + "hamibook_db4";
		mCollectArticleDir = mBookBaseDir + "collect/";
		mBookARModelDir = mBookBaseDir + "ar_models/";
		mBookARBookcaseDir = mBookBaseDir + "ar_models/bookcases/";
		mBookARMaterialDir = mBookBaseDir + "ar_models/materials/";
		mBookARTestingDir = mBookBaseDir + "ar_models/testing/";
		mLBSARBookcaseDir = mBookBaseDir + "ar_models/lbsbookcases/";
		mBookARCPReaderDir = mBookBaseDir + "ar_models/cpreader/";
		// These are bare folder names; the personal getters append them to mPersonalDir with a
		// trailing slash.
		mPersonalMemo = "memo";
		mPersonalCut = "cut";
		mPersonalPaint = "paint";
		mPersonalMark = "mark";

		// These three folders have no field and are only created here.
		String tmpPath = mBookBaseDir + "tmp/";
		String cachePath = mBookBaseDir + "cache/";
		String actionPath = mBookBaseDir + "cache/actions/";

		// mkdirs creates missing parents, so the order of these calls does not matter.
		createDir(mBookARModelDir);
		createDir(mBookARBookcaseDir);
		createDir(mBookARMaterialDir);
		createDir(mBookARTestingDir);
		createDir(mLBSARBookcaseDir);
		createDir(mBookARCPReaderDir);
		createDir(mBookBaseDir);
		createDir(mBookStorageDir);
		createDir(mBookExtractDir);
		createDir(mBookCoverCacheDir);
		createDir(mBookCoverCacheDirRecommend);
		createDir(mBookTrashDir);
		createDir(mPersonalDir);
		createDir(mWelcomeDir);
		createDir(mLazyListDir);
		createDir(mCollectArticleDir);
		createDir(mBookImportDir);
		createDir(mFontsDir);
		createDir(tmpPath);
		createDir(cachePath);
		createDir(actionPath);
		createDir(mBookImportDirForUser);

	}

	private final String mProjectDir;

	private String mSdCardPath;
	private String mDbPath = "/data/data/com.she.eReader.eink/databases/hamibook_db4.db";
	private String mDumpPath;
	private String mBookBaseDir;
	private String mBookStorageDir;
	private String mBookExtractDir;
	private String mBookTrashDir;
	private String mBookCoverCacheDir;
	private String mBookCoverCacheDirRecommend;
	private String mPersonalDir;
	private String mWelcomeDir;
	private String mBookImportDir;
	/**
	 * Set only in the constructor, so setCacheDir does not change it.
	 */
	private String mBookImportDirName;
	private String mBookImportDirForUser;
	private String mLazyListDir;
	private String mFontsDir;
	private String mCollectArticleDir;
	private String mBookARModelDir;
	private String mBookARBookcaseDir;
	private String mBookARMaterialDir;
	private String mBookARTestingDir;
	private String mLBSARBookcaseDir;
	private String mBookARCPReaderDir;
	private String mPersonalMemo;
	private String mPersonalCut;
	private String mPersonalPaint;
	private String mPersonalMark;

	public String getSDCardPath() {
		return this.mSdCardPath;
	}

	public File getSDCardPathFile() {
		return new File(mSdCardPath);
	}

	/**
	 * Creates the folder and any missing parents when absent; the mkdirs result is not checked, so
	 * callers receive the path even if creation failed.
	 */
	public void createDir(String path) {
		File dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
	}

	// --file path--
	public String getBasePath() {
		return mBookBaseDir;
	}

	public String getDBPath() { return mDbPath; }

	public String getDumpPath() {
		return this.mDumpPath;
	}

	/**
	 * The file name is appended directly, since the base folder already ends with a slash.
	 */
	public String getDumpBookListPath(String strFileName) {
		return this.mBookBaseDir + strFileName;
	}

	/**
	 * Builds the extract path without touching the disk, so existence checks leave no empty
	 * folders; trial books sit under trial/, e.g. extracts/trial/123 versus extracts/123.
	 */
	public String getBookExtractDirPathNoCreate(String bookId, boolean trial) {
		if (trial) return mBookExtractDir + "trial/" + bookId;
		return mBookExtractDir + bookId;
	}

	/**
	 * Same layout as the no-create version, but makes sure the folder exists before returning.
	 */
	public String getBookExtractDirPath(String bookId, boolean trial) {
		if (trial) return getBookExtractTrialDirPath(bookId);

		String tPath = mBookExtractDir + bookId;
		createDir(tPath);
		return tPath;
	}

	private String getBookExtractTrialDirPath(String bookId) {
		String tPath = mBookExtractDir + "trial/" + bookId;
		createDir(tPath);
		return tPath;
	}

	public String getBookARModelDir() {
		String stringPath = this.mBookARModelDir;
		createDir(stringPath);
		return stringPath;
	}

	public String getBookARBookcaseDir() {
		String stringPath = this.mBookARBookcaseDir;
		createDir(stringPath);
		return stringPath;
	}

	public String getLBSARBookcaseDir() {
		String stringPath = this.mLBSARBookcaseDir;
		createDir(stringPath);
		return stringPath;
	}

	/**
	 * mBookARCPReaderDir ends with a slash, so this creates cpreader/<reader>.
	 */
	public String getBookARCPReaderDir(String reader) {
		String stringPath = this.mBookARCPReaderDir + reader;
		createDir(stringPath);
		return stringPath;
	}

	public String getBookARMaterialDir() {
		String stringPath = this.mBookARMaterialDir;
		createDir(stringPath);
		return stringPath;
	}

	public String getBookARTestingDir() {
		String stringPath = this.mBookARTestingDir;
		createDir(stringPath);
		return stringPath;
	}

	/**
	 * Both branches give <extract path>/book3d; the trial branch creates the book folder first,
	 * while mkdirs covers it in the other.
	 */
	public String getBookAR3DPicturesDir(String bookId, boolean trial) {
		String string3DPath;
		if (trial) string3DPath = getBookExtractTrialDirPath(bookId) + "/book3d";
		else
			string3DPath = mBookExtractDir + bookId + "/book3d";
		createDir(string3DPath);
		return string3DPath;
	}

	public String getBookTractDir() {
		String tPath = this.mBookExtractDir;
		createDir(tPath);
		return tPath;
	}

	public String getBookTrashDir() {
		String tPath = this.mBookTrashDir;
		createDir(tPath);
		return tPath;
	}

	/**
	 * Articles are keyed by articleId alone under collect/vip/.
	 */
	public String getCollectVipArticleDir(String bookId, String articleId) {
		String articlePath = this.mCollectArticleDir + "vip/"
				+ articleId;
		createDir(articlePath);
		return articlePath;
	}

	public String getCollectWebArticleDir(String bookId, String articleId) {
		String articlePath = this.mCollectArticleDir + "web/"
				+ articleId;
		createDir(articlePath);
		return articlePath;
	}

	/**
	 * This import folder sits directly under the root, unlike getBookImportDir, which is inside
	 * the project folder.
	 */
	public String getDirBookImportForUser() {
		String tPath = this.mBookImportDirForUser;
		createDir(tPath);
		return tPath;
	}

	public String getBookImportDir() {
		String tPath = this.mBookImportDir;
		createDir(tPath);
		return tPath;
	}

	public String getBookImportDirName() {
		return this.mBookImportDirName;
	}

	public String getPersonalDir() {
		String tPath = mPersonalDir;
		createDir(tPath);
		return tPath;
	}

	public String getPersonalBookCutDir() {
		String tPath = mPersonalDir + mPersonalCut + "/";
		createDir(tPath);
		return tPath;
	}

	public String getPersonalBookMemoDir() {
		String tPath = mPersonalDir + mPersonalMemo + "/";
		createDir(tPath);
		return tPath;
	}

	public String getPersonalBookPaintDir() {
		String tPath = mPersonalDir + mPersonalPaint + "/";
		createDir(tPath);
		return tPath;
	}

	public String getPersonalBookMarkDir() {
		String tPath = mPersonalDir + mPersonalMark + "/";
		createDir(tPath);
		return tPath;
	}

	public String getBookCacheDir() {
		String tPath = this.mBookStorageDir;
		createDir(tPath);
		return tPath;
	}

	public String getBookCoverCacheDir() {
		String tPath = this.mBookCoverCacheDir;
		createDir(tPath);
		return tPath;
	}

	public String getRecommendBookCoverCacheDir() {
		String tPath = this.mBookCoverCacheDirRecommend;
		createDir(tPath);
		return tPath;
	}

	/**
	 * Lives in internal app storage, not under the base folder, so setCacheDir never moves it;
	 * bookId 123 gives <filesDir>/123/pi, each level created in turn.
	 */
	public String getEPubBookVerticalImageDir(String bookId) {
		final String IMAGE_PATH_TEMPLATE = "pi";
		String imagePath = HBApplication.getAppContext().getFilesDir().getPath() + File.separator + bookId;
		createDir(imagePath);
		imagePath = imagePath + File.separator + IMAGE_PATH_TEMPLATE;
		createDir(imagePath);
		return imagePath;
	}

	@Deprecated
	public String getWelcomeDir() {
		String tPath = mWelcomeDir;
		createDir(tPath);
		return tPath;
	}

	public String getLazyListDir() {
		String tPath = mLazyListDir;
		createDir(tPath);
		return tPath;
	}

	public String getFontsDir() {
		String tPath = mFontsDir;
		createDir(tPath);
		return tPath;
	}

	public String getPersonalCut() {
		return mPersonalCut;
	}

	public String getPersonalMemo() {
		return mPersonalMemo;
	}

	public String getPersonalPaint() {
		return mPersonalPaint;
	}

	public String checkLastUpdateTime(int intOriginLastUpdateTime) {
		return "";
	}

	public List<String> getBookIdsByCustomCategoryId(String strCustomCategoryId) {

		// Collects ids in the current user's custom category, skipping null and empty ids; an
		// empty cursor yields an empty list, and the cursor is closed before returning.
		List<String> bookIDs = new ArrayList<>();
		SystemManager mgr = SystemManager.getInstance();
		String currentUser = mgr.getCurrentUser();

		Cursor cursor = BookDBManager.getInst().getBookIdsByCustomCategoryId(currentUser,strCustomCategoryId);
		if (cursor.moveToFirst()) {
			do {

				String sid = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
				if (sid != null && !"".equals(sid)) {
					bookIDs.add(sid);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return bookIDs;
	}

	public BookInfo getBookInfo(String strBookId, String appName) {
		return null;
	}

	public void deleteBookById(String strBookId, String appName) {
	}


	/**
	 * A book counts as present only if its extract folder exists and FileUtil finds at least one
	 * file in it; the no-create path keeps this check from making the folder.
	 */
	public boolean isBookFileExist(String bookId,boolean trial) {
		String path = getBookExtractDirPathNoCreate(bookId, trial);
		File file = new File(path);
		if (!file.exists()) return false;
		ArrayList<Pair<String, String>> list = new ArrayList<>();
		return FileUtil.getFileFromForder(file.listFiles(), list).size() > 0;
	}

	public void deleteBookList(List<String> bids, String appName) {
	}

	public void moveAndDeleteBookList(List<String> bids, String appName) {

	}

	public String getSeriesBookNameByISBN(String isbn) {
		return null;
	}
}
