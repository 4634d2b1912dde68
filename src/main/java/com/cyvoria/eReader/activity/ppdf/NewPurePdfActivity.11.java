package com.cyvoria.eReader.activity.ppdf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.db.book.data.BookMemo;
import com.cyvoria.eReader.db.book.data.Log;
import com.cyvoria.eReader.fragment.personal.MyDocumentMemoFragment;
import com.cyvoria.eReader.fragment.reader.ReaderQuickMenuFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.KBFacebookSDK;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.MyDocumentMemoDialog;
import com.cyvoria.eReader.viewer.purepdf.PPdfBook;
import com.cyvoria.eReader.viewer.view.ImageViewerActionBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

public class NewPurePdfActivity extends BaseReaderActivity implements DownloadLogic.DownloadingListener, LoaderManager.LoaderCallbacks<Cursor>, OnFragmentAction {

	protected static boolean DEBUG;

	protected ImageViewerActionBar galleryBar;

	protected boolean openGallery;

	protected boolean actionBarExCloseing;

	protected ArrayList<Integer> trialPagesList;

	protected boolean isCollected;

	protected boolean isArticle;

	protected boolean isImportBook;

	protected boolean isEDM;

	protected boolean isCatalog;

	protected boolean isRecommend;

	protected boolean isChangeChapter;

	protected boolean isRightDirection;

	protected int currentPage = 0;

	protected Handler mHandler;

	private void openEditMemoNote(String indexId) {
		BookMemo ebookMemo = memoListById.get(indexId);
		MyDocumentData currentMemo = new MyDocumentData();
		currentMemo.setIndexId(indexId);
		currentMemo.setBookid(ebookMemo.getBookId());
		currentMemo.setUserid(ebookMemo.getUserId());
		currentMemo.setContent(ebookMemo.getContents());

		StringBuilder sb = new StringBuilder();
		getChapterInfo(currentPage, sb);
		String chapterName = sb.toString();

		currentMemo.setChaptername(chapterName);
		currentMemo.setNote(ebookMemo.getNote());
		currentMemo.setChapter(String.valueOf(ebookMemo.getChapter()));
		// Memo 頁碼需要+1
		currentMemo.setPageno(String.valueOf(currentPage + 1));
		currentMemo.setLastModifiedTime(ebookMemo.getLastModifiedTime());
		currentMemo.setFilename(ebookMemo.fileName);
		currentMemo.setBookname(mBookInfo.getBook_name());

		if(SystemManager.getInstance().isPad()) {
			Dialog editNoteDialog = new MyDocumentMemoDialog(NewPurePdfActivity.this, R.style.MydocumentDialog, currentMemo, false, false, new MyDocumentMemoDialog.MemoEditNoteDialogListener() {
				@Override
				public void onSave() {
					BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.MEMO);
				}
				@Override
				public void onFinish() {
					// Closing the memo pops the back stack and reloads the memo info for the page
					// still on screen.
					getSupportFragmentManager().popBackStack();
					initBookMemoInfo(currentPage);
				}
				@Override
				public void onDelete() {
					// do nothing.
				}
			});
			editNoteDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			editNoteDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			editNoteDialog.show();
		} else {
			MyDocumentMemoFragment memoFragment = new MyDocumentMemoFragment();
			Bundle bundle = new Bundle();
			bundle.putString("type", "Memo");
			bundle.putString("BookId", currentMemo.getBookid());
			bundle.putString("Chapter", currentMemo.getChapter());
			bundle.putString("UserId", currentMemo.getUserid());
			bundle.putString("PageNo", currentMemo.getPageno());
			bundle.putString("indexId", currentMemo.getIndexId());
			bundle.putString("Content", currentMemo.getContent());
			bundle.putString("ChapterName", currentMemo.getChaptername());
			bundle.putString("getNote", currentMemo.getNote());
			bundle.putString("LastModifiedTime", currentMemo.getLastModifiedTime());
			bundle.putString("fileName", currentMemo.getFilename());
			bundle.putString("bookName", mBookInfo.getBook_name());
			// 從書中點選開啟動作
			bundle.putBoolean("isOpenBookOrInfo", true);
			memoFragment.setArguments(bundle);
			memoFragment.setEditNoteDialogListener(new MyDocumentMemoFragment.MemoEditNoteListener() {

				@Override
				public void onSave() {
					BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.MEMO);
				}

				@Override
				public void onFinish(){
					getSupportFragmentManager().popBackStack();
					initBookMemoInfo(currentPage);
				}

				@Override
				public void onDelete(){
					// do nothing.
				}
			});
			addFragment(memoFragment, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out,R.anim.right_out);
		}
	}

	private ExecutorService init_executor;
	private LinkedBlockingQueue<Runnable> init_queue;

	private class InitExtendInfoThread implements Runnable  {

		public int pageIndex;

		public InitExtendInfoThread(int pageIndex) {
			this.pageIndex = pageIndex;
		}

		@Override
		public void run() {
			try {
				// The task only proceeds if the viewer is still on its page, and again after the
				// 250 ms pause, so a page the user has already flipped past does not load its
				// extra info.
				if( getViewerPageIndex() == pageIndex ) {
					Thread.sleep(250);
					// 頁碼顯示
					initBookExtendInfo(pageIndex);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public boolean equals(Object object) {
			return ( (object instanceof InitExtendInfoThread) &&
					( ((InitExtendInfoThread)object).pageIndex == this.pageIndex ));
		}
	}

	private ExecutorService log_executor;
	// 儲存閱讀紀錄Thread
	private class SaveReadingLogThread implements Runnable {

		private int pageIndex;
		public SaveReadingLogThread(int pageIndex) {
			this.pageIndex = pageIndex;
		}

		@Override
		public void run() {
			try {

				int mCurPage = pageIndex;
				// The float cast avoids integer division. For example, index 49 of 200 pages gives
				// 50 / 200 = 0.25.
				float sps = (float) (mCurPage + 1) / pdfTotalPages;
				int chapter = getChapterInfo(pageIndex, null);

				BookLogic.getInstance().updateBookLastReadTimeByPage(mBookID, "" + chapter, "" + (mCurPage + 1), sps);

				// 儲存該章節閱讀時間
				saveChapterLog(chapter);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private ExecutorService streaming_executor;

	private LinkedBlockingQueue<Runnable> streaming_queue;

	private void addDownloadThread(int targetPage) {

		// Waiting downloads are cleared before the collected check, so a collected book also
		// cancels anything still queued.
		streaming_queue.clear();

		if(isCollected) {
			return;
		}
		if(isEDM) {
			streaming_executor.execute(new DownloadThread(articleChapter, false));
		} else if(isRecommend) {
			// Subtracting 1 cancels the +1 in getChapterInfo, so the chapter is looked up with
			// targetPage itself as the page number.
			int chapter = getChapterInfo(targetPage - 1, null);
			streaming_executor.execute(new DownloadThread(chapter, false));
		} else if((isArticle || isCatalog) && !isChangeChapter) {
			streaming_executor.execute(new DownloadThread(articleChapter, false));
		} else {
			streaming_executor.execute(new DownloadThread(targetPage, true));
		}
	}

	private void addSaveReadingLogThread(int targetPage) {
		// The reading log is skipped only for collected books that are not on the chapter shelf.
		if(!isBookChapterShelf() && isCollected) return;
		log_executor.execute(new SaveReadingLogThread(targetPage));
	}

	private synchronized void addInitBookExtendInfoThread(int targetPage) {

		clearToolBar(true);

		InitExtendInfoThread task = new InitExtendInfoThread(targetPage);

		// A request for a page already waiting is dropped. Any other request clears the waiting
		// tasks first, so only the newest page is handled.
		if(!init_queue.contains(task)) {
			init_queue.clear();
			init_executor.execute(task);
		}
	}

	protected void openGallery() {

		if(isBookChapterShelf()) return;

		// init Loader
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// 初始化LoadCursor
				LoaderManager.getInstance(NewPurePdfActivity.this).restartLoader(10, null, NewPurePdfActivity.this);
			}
		});

		Animation anim = AnimationUtils.loadAnimation(this, R.anim.chapter_gallery_top_in);
		galleryBar.setVisibility(View.VISIBLE);
		galleryBar.startAnimation(anim);
		openGallery = true;

	}

	protected void closeGallery(int status) {

		// This guard blocks repeated closes. It is cleared 200 ms after the animation ends, so
		// calls made during that time are ignored.
		if(actionBarExCloseing) return;

		this.actionBarExCloseing = true;

		Animation anim = AnimationUtils.loadAnimation(this, R.anim.chapter_gallery_top_out);

		// status 1 closes with a fade-out instead
		if(status == 1) {
			anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		}

		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				galleryBar.setVisibility(View.GONE);
				// Release gallery loader
				LoaderManager.getInstance(NewPurePdfActivity.this).destroyLoader(10);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						actionBarExCloseing = false;
					}
				}, 200);
			}
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationStart(Animation animation) { }
		});

		galleryBar.startAnimation(anim);
	}

	protected ReaderQuickMenuFragment mQuickMenuFragment;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 99 is the cover picker. A missing or non-image URI only shows the error toast.
		if(data != null && requestCode == 99) {
			Uri filePath = data.getData();
			if (filePath!=null && ReaderQuickMenuFragment.isImageDocument(filePath)) {
				if (null != mQuickMenuFragment) {
					mQuickMenuFragment.updateBookCover(this, mWorkingDirectory, filePath);
				}
			} else {
				Toast.makeText(NewPurePdfActivity.this, getString(R.string.reader_book_cover_error), Toast.LENGTH_SHORT).show();
			}
		}
		else if(requestCode == REQUESTCODE_ASK_PERMISSION_SETTING){

			//檢查"系統設定" 權限是否開啟
			if(Settings.System.canWrite(this)){
				Toast.makeText(HBApplication.getAppContext(), getString(R.string.success_open_setting_permission_for_brightness), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(HBApplication.getAppContext(), getString(R.string.fail_open_setting_permission_for_brightness), Toast.LENGTH_LONG).show();
			}
		}

		// Every result is also passed to the Facebook callback manager, whatever the request code.
		if(KBFacebookSDK.getInstance().getCallBackManager() != null){
			KBFacebookSDK.getInstance().getCallBackManager().onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	private HashMap<String, BookMemo> memoListById;

	private boolean checkPushServerIsOpen() {

		boolean isPushServerOpen = UserPreferencesManager.getInstance().getPushServer();
		if(isPushServerOpen) {
			//do nothing
		} else {

			String subContent = "\n\n裝置『推播通知』功能未開啟，無法設定新刊追蹤!立即開啟?";
			String message = getString(R.string.kbook_alert) + subContent;
			CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(NewPurePdfActivity.this, R.style.ShelfBookInfoDialog,  message, getString(R.string.edit_cancel), getString(R.string.Confirm), new CustomAlertDialogBuilder.CustomAlertDialogListener(){

				@Override
				public void onLeftBtnOnClick() {
					// do nothing.
				}

				@Override
				public void onRightBtnOnClick() {
					//push Server
					UserPreferencesManager.getInstance().savePushServer(true);
					CommunicationsManager.getInstance().sendPushServer();

					setBookNotify();

				}
			});
			alertDialog.setCancelable(false);
			alertDialog.show();

		}
		// This returns the setting as read on entry. It stays false even if the user turns push on
		// in the dialog, and that path goes on to the series-notify prompt.
		return isPushServerOpen;
	}

	private void setBookNotify() {

		String seriesBookName = BookLogic.getInstance().getSeriesBookNameByISBN(mBookInfo.getBook_ISBN());

		String subContent = "\n\n是否想要收到「" + seriesBookName + "」系列的新刊通知？";
		String message = getString(R.string.kbook_alert) + subContent;
		CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(NewPurePdfActivity.this, R.style.ShelfBookInfoDialog,  message, "否", "是", new CustomAlertDialogBuilder.CustomAlertDialogListener(){

			@Override
			public void onLeftBtnOnClick() {
				// Do nothing.
			}

			@Override
			public void onRightBtnOnClick() {
				BookLogic.getInstance().subscribeBook(mBookID, mBookInfo.getBook_name(), mBookInfo.getBook_ISBN());
			}
		});
		alertDialog.setCancelable(true);
		alertDialog.show();

	}

	protected String 	mBookID, mPackageId, mWorkingDirectory, mReadChapterTime;

	protected PPdfBook mBook;

	protected int logChapter;

	protected int logPageHit;

	protected int articleChapter;

	protected BookInfo mBookInfo;

	protected void saveChapterLog(int chapter) {

		// Chapter numbers below 1 are ignored and leave the running count untouched.
		if(chapter < 1) return;

		// A logChapter of -1 means no chapter is being timed yet. The first valid chapter starts
		// the clock with a hit count of 0.
		if(logChapter == -1) {
			mReadChapterTime = String.valueOf(System.currentTimeMillis());
			logPageHit = 0;
			logChapter = chapter;
		}
		else {
			// When the chapter changes, the hits gathered so far are logged under the previous
			// chapter. For example: start, same chapter, same chapter gives 2 hits, then a new
			// chapter records them.
			if(logChapter != chapter) {
				recordReadLog(logChapter, logPageHit);
			} else {
				logPageHit++;
			}
			logChapter = chapter;
		}
	}

	protected void recordReadLog(final int chapter,  final int sum) {

		try {
			if(mReadChapterTime == null ||  "".equals(mReadChapterTime))  return;
			if(mBookID == null || mBookID.length() == 0) return;

			Log log = BookLogManager.getInstance().saveDefaultLog(4);
			log.setBookId(mBookID);
			log.setStartTime(mReadChapterTime);

			long endTime = System.currentTimeMillis();

			// Elapsed milliseconds since the chapter started. A start time that is not numeric
			// throws here, and the catch below swallows it.
			long time = endTime - Long.parseLong(mReadChapterTime);

			log.setEndTime(String.valueOf(endTime));
			log.setChapter(String.valueOf(chapter));
			log.setPageHit(String.valueOf(sum));

			// Import Book
			if(isImportBook) {
				log.setIsImport("1");
			} else {
				log.setIsImport("0");
			}

			if(mPackageId != null) {
				log.setPackageId(mPackageId);
			} else {
				log.setPackageId("");
			}

			if(mBookInfo != null && mBookInfo.getBook_category() != null) {
				log.setCategoryId(mBookInfo.getBook_category());
			} else {
				log.setCategoryId("");
			}

			// The start time and hit count are reset before the Firebase event, so the next
			// chapter is timed from here even when chapter is 0.
			mReadChapterTime = String.valueOf(System.currentTimeMillis());

			logPageHit = 0;

			// Firebase read-time event
			HBApplication.setFirebaseLogEvent(getString(R.string.category_cagegory_book_readtime) + "_" + mBookID, getString(R.string.action_readtime), String.valueOf(chapter), time);

			// Chapter 0 still sends the Firebase read-time event but is never stored as a reading
			// log.
			if(chapter == 0) return;

			BookLogManager.getInstance().insertReadingLog(log);

		} catch (Exception e){
			e.printStackTrace();
		}

	}

	protected int getChapterInfo(int pageIndex, StringBuilder chapter) {
		// The index is 0-based and the lookup takes a 1-based page number. The builder may be null
		// when only the chapter number is needed.
		return BookLogic.getInstance().getChapterByPage(mBookID, pageIndex + 1, chapter);
	}

	@Override
	public void addFragment(Fragment fragment, int... animation) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.ppdf_popLayout, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
		// The transaction runs at once, so the fragment is in place on return. The back stack
		// entry lets popBackStack in onFinish remove it.
		manager.executePendingTransactions();
	}

	private void initTrailPageLimit() {

		trialPagesList = BookLogic.getInstance().getBookLimitationCanReadListByPage(mBookID);

	}

	private static void Log(String tag, String msg) {

		// Output is written only when DEBUG is set.
		if(DEBUG) {
			LogUtil.d(tag, msg);
		}
	}

	private static int REQUESTCODE_ASK_PERMISSION_SETTING = 1001;

	private boolean mIsNeverOpen;

	private boolean mIsShowEditTips;

	protected void checkIsShowEditTips() {
		// Edit tips are shown only when the book is not already flagged with a warning.
		mIsShowEditTips = mBookInfo.getIsWarning()? false : true;
	}

	protected void updateIsShowEditTips(boolean mIsShowEditTips) {
		String userName = SystemManager.getInstance().getCurrentUser();
		BookDBManager.getInst().updateBookDownloadedIsWarning(userName, mBookID, mIsShowEditTips);
	}

	private CustomAlertDialogBuilder mEditTipsDialog;

	protected synchronized void showBookInfoEditTips() {

		if(!isImportBook) return;
		if(!mIsShowEditTips) return;
		if(mEditTipsDialog != null) return;

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Checked again inside the post because several posts can be queued before the
				// first one creates the dialog.
				if(mEditTipsDialog != null) return;
				openQuickMenu(true);
				mEditTipsDialog = new CustomAlertDialogBuilder(NewPurePdfActivity.this, R.style.ShelfBookInfoDialog,
						getString(R.string.book_info_edit_tips_msg), getString(R.string.book_info_edit_tips_write_later), getString(R.string.book_info_edit_tips_write_now),
						new CustomAlertDialogBuilder.CustomAlertDialogListener() {
					@Override
					public void onLeftBtnOnClick() {
						// update 是否在顯示提醒紀錄
						if(!mIsNeverOpen) {
							updateIsShowEditTips(true);
						}
						if(mEditTipsDialog != null) {
							mEditTipsDialog.dismiss();
						}
						// Write later also removes the quick menu opened above and releases its
						// loader.
						getSupportFragmentManager().popBackStack();
						if (null != mQuickMenuFragment) {
							mQuickMenuFragment.destroyLoader();
						}
						mQuickMenuFragment = null;
					}
 
					@Override
					public void onRightBtnOnClick() {
						// update 是否在顯示提醒紀錄
						if(!mIsNeverOpen) {
							updateIsShowEditTips(true);
						}
						if(mEditTipsDialog != null) {
							mEditTipsDialog.dismiss();
						}
					}
				});
				mEditTipsDialog.setCancelable(false);
				mEditTipsDialog.show();
				// Cleared after showing so the tip appears at most once for this activity.
				mIsShowEditTips = false;
			}
		});
	}

	public void setDirection() {

		// flip
		isRightDirection = !isRightDirection;

		if (isRightDirection) {
			File file = new File(mWorkingDirectory + "/meta.xml");
			if (file.exists()) {
				file.delete();
			}
		} else {
			// save PPdf
			mBook.saveDirection("0");
		}

		// reload
		initPreviewPager();
		initLoader();
		initBookMark();
		moveToPage(currentPage);

		updateBookDescript();

	}

}
