package com.cyvoria.eReader.activity.ppdf;
import android.database.Cursor;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.data.BookMemo;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.ReaderAlertView;
import com.cyvoria.eReader.viewer.purepdf.PPdfBook;
import com.cyvoria.eReader.viewer.view.ChapterGalleryAdapter;
import com.cyvoria.eReader.viewer.view.ImageViewerActionBar;
import com.cyvoria.eReader.widget.CommentLabelBar;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NewPurePdfActivity extends BaseReaderActivity implements DownloadLogic.DownloadingListener,
		LoaderManager.LoaderCallbacks<Cursor>, OnFragmentAction {
	protected static boolean DEBUG = false;
	public static final String TAG = NewPurePdfActivity.class.getSimpleName();

	/** Book general */
	protected String mWorkingDirectory;
	protected String mUserID;
	protected String mBookID;
	protected int articleChapter;
	protected PPdfBook mBook;
	protected boolean isArticle;
	protected boolean isRecommend;
	protected boolean isEDM;
	protected boolean isImportBook;
	protected boolean isRightDirection;
	protected boolean isCollected;
	protected int minReadIndex;
	protected int maxReadIndex;
	protected int minReadPageIndex;
	protected int currentPage = 0;
	protected int tmpPageNo;
	protected int lastReadingPage = 0;
	protected boolean isChangeChapter;

	protected List<String> mPreviewList;
	protected CommentLabelBar commentLabelBar;
	private HashMap<ImageView, BookMemo> memoList;
	private HashMap<String, BookMemo> memoListById;
	protected Handler mHandler;
	protected FrameLayout readerAlertLayout;
	protected ReaderAlertView mReaderAlertView;
	protected boolean isAlert;
	protected ImageViewerActionBar galleryBar;
	protected boolean actionBarExCloseing;
	protected ImageView mBookmark_l_ImgV;
	protected ImageView mBookmark_r_ImgV;
	protected Toast mToast;
	/** Trial pages */
	protected ArrayList<Integer> trialPagesList;

	protected void initBookPageInfo() throws Exception {
		String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		if (android_id == null) {
			// ANDROID_ID can be null; this fixed name is then passed to PPdfBook as the key.
			android_id = "springhouse"; // failed use this name as key
		}

		mBook = new PPdfBook(mBookID, mWorkingDirectory, android_id);
		mPreviewList = mBook.getThumbList();
		isRightDirection = mBook.isPageRightDirection();

		// A book with zero or negative pages shows the error message and stops opening by
		// throwing.
		if (mBook.getTotalPageNum() <= 0) {
			openBookErrorMsg();
			throw new Exception("The book total page < 0");
		}

		// get last read Page info.
		StringBuffer buffer = new StringBuffer();
		mBook.getPageIndexLocation(currentPage, buffer);
	}
	
	protected void initReaderAlert(boolean isRecord) {
		// VIP shelves and normal shelves keep separate alert preferences.
		boolean isVipShelf = getIsVipShelf();
		int isShowAlert = 0;
		if (getIsVipShelf()) {
			isShowAlert = UserPreferencesManager.getInstance().mReaderVipAlert;
		} else {
			isShowAlert = UserPreferencesManager.getInstance().mReaderAlert;
		}
		// The alert view is built only when the chosen preference is 0.
		if (isShowAlert == 0) {
			mReaderAlertView = new ReaderAlertView(NewPurePdfActivity.this, isRecord, true, isVipShelf, new ReaderAlertView.readerAletrListen() {
				@Override
				public void cancelAlert() {
					// Dismissal removes the view, hides its layout and sets isAlert, then shows
					// the book info tips.
					if (mReaderAlertView != null)
						readerAlertLayout.removeView(mReaderAlertView);
					mReaderAlertView = null;
					readerAlertLayout.setVisibility(View.GONE);
					showBookInfoEditTips();
					isAlert = true;
					System.gc();
				}
			});

		}
	}

	/**
	 * initReadingPage
	 * 
	 * reset minReadPageIndex & minReadIndex & maxReadIndex & currentPage
	 */
	private void initReadingPage() throws Exception {
		// Start from the last read page; each filter below may override it.
		currentPage = lastReadingPage;
		Cursor c;

		// 文章章節
		if (isArticle == true) {
			int endPage = -1;
			if (articleChapter < 1) {
				openBookChapterError();
				throw new Exception("The book article Chapter < 1");
			}
			c = BookDBManager.getInst().getChapterAllItemNoMask(mBookID, articleChapter);
			if (c != null) {
				if (c.moveToFirst()) {
					try {
						// pageNo in the chapter rows is 1-based and currentPage is 0-based. For
						// example, pageNo 5 becomes index 4.
						minReadPageIndex = currentPage = c.getInt(c.getColumnIndexOrThrow("pageNo")) - 1;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (c.moveToLast()) {
					try {
						endPage = c.getInt(c.getColumnIndexOrThrow("pageNo")) - 1;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				c.close();
			}
			// If the cursor is null or has no rows, minReadPageIndex keeps its earlier value and
			// endPage stays -1, and both are passed on as they are.
			int start = mBook.getPageIndex(minReadPageIndex);
			int end = mBook.getPageIndex(endPage);

			mBook.filterPageList(start, end);
			mPreviewList = mBook.getThumbList();

			// The last thumbnail is swapped for the "END_PAGE" marker, so the list keeps its size.
			// With 10 entries, indices 0..8 are readable pages and 9 is the marker. The list must
			// not be empty here, since remove(size - 1) would get -1.
			mPreviewList.remove(mPreviewList.size() - 1);
			mPreviewList.add("END_PAGE");

			minReadIndex = 0;
			// Size minus two is the last real page. With 10 entries, maxReadIndex is 8.
			maxReadIndex = mPreviewList.size() - 2;

			// For a collected article, a positive tmpPageNo (1-based) replaces the chapter's first
			// page as the start.
			if(isCollected&&tmpPageNo>0){
				currentPage = tmpPageNo-1;
			}
			
			if (DEBUG) {
				Log(TAG, "minReadIndex=" + minReadIndex + ", maxReadIndex=" + maxReadIndex);
			}
		}
		// 相關推薦：試閱TRIAL
		if (isRecommend == true) {
			initTrailPageLimit();

			// With no trial pages, isRecommend is cleared, so the all-pages branch below runs
			// instead. That branch must stay after this one.
			if (trialPagesList.size() < 1) {
				isRecommend = false;
			} else {
				mBook.filterPageList(trialPagesList);
				mPreviewList = mBook.getThumbList();
				mPreviewList.remove(mPreviewList.size() - 1);
				mPreviewList.add("END_PAGE");

				if (DEBUG) {
					for (int i = 0; i < trialPagesList.size(); i++) {
						Log(TAG, "trialPagesList =" + String.valueOf(trialPagesList.get(i)));
					}
					Log(TAG, "mPreviewList=" + mPreviewList.size() + ", trialPagesList=" + trialPagesList.size());
					for (int i = 0; i < mPreviewList.size(); i++) {
						Log(TAG, "mPreviewList =" + mPreviewList.get(i));
					}
				}

				// If the current page is not a trial entry, reading starts at the first trial
				// entry, turned into a 0-based index.
				if (trialPagesList.contains(currentPage) == false) {
					currentPage = trialPagesList.get(0) - 1;
				}

				minReadIndex = 0;
				maxReadIndex = mPreviewList.size() - 2;
			}
		}
		// Edm頁
		if (isEDM) {
			int startPage = -1, endPage = -1;
			if (articleChapter < 1) {
				openBookChapterError();
				throw new Exception("The book article Chapter < 1");
			}

			c = BookDBManager.getInst().getChapterAllItemNoMask(mBookID, articleChapter);
			if (c != null) {
				if (c.moveToFirst()) {
					try {
						startPage = c.getInt(c.getColumnIndexOrThrow("pageNo")) - 1;
						currentPage = startPage;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (c.moveToLast()) {
					try {
						endPage = c.getInt(c.getColumnIndexOrThrow("pageNo")) - 1;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				c.close();
			}
			int start = mBook.getPageIndex(startPage);
			int end = mBook.getPageIndex(endPage);

			mBook.filterPageList(start, end);
			mPreviewList = mBook.getThumbList();

			mPreviewList.remove(mPreviewList.size() - 1);
			mPreviewList.add("END_PAGE");

			minReadIndex = 0;
			maxReadIndex = mPreviewList.size() - 2;

			if (DEBUG) {
				Log(TAG, "minReadIndex=" + minReadIndex + ", maxReadIndex=" + maxReadIndex);
			}
		}
		// All pages
		if (isRecommend == false && isArticle == false && isEDM == false) {
			// A chapter's first page sets the start only when there is no saved page (currentPage
			// <= 0).
			if (articleChapter > 0 && currentPage <= 0) {
				c = BookDBManager.getInst().getChapterAllItemNoMask(mBookID, articleChapter);
				if (c != null) {
					if (c.moveToFirst()) {
						try {
							currentPage = c.getInt(c.getColumnIndexOrThrow("pageNo")) - 1;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					c.close();
				}
			}

			mBook.filterAllPageList();
			mPreviewList = mBook.getThumbList();
			mPreviewList.remove(mPreviewList.size() - 1);
			mPreviewList.add("END_PAGE");

			minReadIndex = 0;
			maxReadIndex = mPreviewList.size() - 2;
		}
	}


	protected void initGallery() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				galleryBar.getChapterBrowser().setVisibility(View.VISIBLE);

				galleryBar.getChapterBrowser().setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(final AdapterView<?> parent, final View view, final int position,
							final long id) {
						// Taps are ignored while the action bar is closing.
						if (actionBarExCloseing)
							return;
						
						// Item ids are 1-based page numbers, hence selectPage = chapId - 1.
						int currentItem = (int) galleryBar.getChapterBrowser().getSelectedItemId();
						int chapId = (int) galleryBar.getChapterBrowser().getAdapter().getItemId(position);
						
						final int selectPage = chapId - 1;
						
						isChangeChapter = true;

						final ChapterGalleryAdapter cAdapter = (ChapterGalleryAdapter) galleryBar
								.getChapterBrowser().getAdapter();
						// touch layout 1: preview
						if (cAdapter.getTouchLayout() == 1) {
							// A first tap on an item only selects it. Tapping the selected item
							// again jumps to that page and closes the gallery.
							if (currentItem == chapId) {
								moveToPage(selectPage);
								closeGallery(cAdapter.getTouchLayout());
							} else {
								cAdapter.setSelected(chapId);

								// After 400 ms the chapter highlight is refreshed from
								// currentPage, turned back to a 1-based page number.
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										int page = currentPage + 1;

										String chapterId = BookLogic.getInstance().getChapterIdByPage(
												mBookID, page);
										cAdapter.setChapterId(chapterId);
										cAdapter.notifyDataSetChanged();
									}
								}, 400);
							}
						} else {
							closeGallery(cAdapter.getTouchLayout());
						}
					}
				});

				ChapterGalleryAdapter adapter;
				// In trial mode the gallery gets its own PPdfBook instance, not the filtered
				// mBook. If that fails, setAdapter receives null.
				if (isRecommend) {
					try {
						String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
						if (android_id == null) {
							android_id = "springhouse"; // failed use this name as key
						}
						PPdfBook book = new PPdfBook(mBookID, mWorkingDirectory, android_id);
						adapter = new ChapterGalleryAdapter(NewPurePdfActivity.this, null,
								2, 1, book);
					} catch (Exception e) {
						e.printStackTrace();
						adapter = null;
					}
				} else {
					adapter = new ChapterGalleryAdapter(NewPurePdfActivity.this,
							null, 2, 1, mBook);
				}
				galleryBar.setAdapter(adapter, new ImageViewerActionBar.GalleryListener() {
					@Override
					public void onSwipeUp() {
						closeGallery(0);
					}
				});
			}
		});
	}

	private void initBookMark() {
		// only the bookmark icon on the reading-direction side is clickable
		(isRightDirection ? mBookmark_r_ImgV : mBookmark_l_ImgV).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleBookMark();
			}
		});
	}

	private void toggleBookMark() {
		if (PersonalLogic.getInstance().isLogin() == false) {
			// The previous toast is cancelled so repeated taps do not queue messages.
			if (mToast != null) {
				mToast.cancel();
			}
			mToast = Toast.makeText(this, getString(R.string.slide_menu_plz_login),
					Toast.LENGTH_LONG);
			mToast.show();
			return;
		} else if(PersonalLogic.getInstance().isExperience()){
			showToast(getResources().getString(R.string.experience_toast_no_favorite));
			return;
		}

		String userID = SystemManager.getInstance().getCurrentUser();
		// BookLogic works with 1-based page numbers.
		int pageNo = currentPage + 1;
		int chapterPageno = BookLogic.getInstance().getBookPageInChapter(mBookID, pageNo);
		boolean bookMarkPage = BookLogic.getInstance().checkBookMarkExist(userID, mBookID,
				chapterPageno, pageNo);
		if (bookMarkPage == false) {
			// The same millisecond label names the copied image file and is stored with the
			// bookmark row, which links the two.
			String timeLabel = System.currentTimeMillis() + "";
			String dst = BookManager.getInstance().getPersonalBookMarkDir() + timeLabel;

			// copy file
			int pageIndex = mBook.getPageIndex(currentPage);
			FileUtil.copyFileFast(mPreviewList.get(pageIndex), dst);

			// insert DB

			BookLogic.getInstance().insertBookMark(userID, mBookID, chapterPageno, pageNo, timeLabel);
		} else {
			// Removing a bookmark deletes its file first, then the user's bookmark row.
			BookLogic.getInstance().deleteBookMarkFileByPage(mBookID, chapterPageno, pageNo);
			BookLogic.getInstance().deleteCurrentUserBookmarkByPage(mBookID, chapterPageno, pageNo);
		}

		// Log my_bookshelf_book_pop_bookmark
		BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.BOOKMARK,
				BookLogManager.MyDocSubType.BOOKMARK_TOOL, true);
		// Bookmark state is reloaded for the current page before the icons are redrawn.
		initBookMarkInfo(this.currentPage);
		refreshBookMark();
	}

	private void initBookMemo() {
		memoList = new HashMap<ImageView, BookMemo>();
		memoListById = new HashMap<String, BookMemo>();

		commentLabelBar.setOnLabelClickListener(new CommentLabelBar.OnLabelClickListener() {
			@Override
			public void onLabelClick(String label) {
				if (PersonalLogic.getInstance().isLogin() == false) {
					if (mToast != null) {
						mToast.cancel();
					}
					mToast = Toast.makeText(NewPurePdfActivity.this,
							getString(R.string.slide_menu_plz_login), Toast.LENGTH_LONG);
					mToast.show();
					return;
				} else if(PersonalLogic.getInstance().isExperience()){
					showToast(getResources().getString(R.string.experience_toast_no_favorite));
					return;
				}

				openEditMemoNote(label);

				// Log my_bookshelf_book_pop_bookmark_color_notes
				BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.MEMO,
						BookLogManager.MyDocSubType.MEMO_COLOR_NOTE, false);
			}
		});
	}

	private void openBookErrorOrPwdMsg() {
		// Posting through mHandler lets callers show the dialog and then return or throw at once.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					String text = getString(R.string.kbook_alert) + "\n\n檔案毀損或是需要輸入密碼";
					CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(NewPurePdfActivity.this,
							R.style.ShelfBookInfoDialog, text, "取消", "刪除", "輸入密碼",
							new CustomAlertDialogBuilder.MultiBtnCustomAlertDialogListener() {
								@Override
								public void onLeftBtnOnClick() {
									finish();
								}

								@Override
								public void onRightBtnOnClick() {
									String userId = SystemManager.getInstance().getCurrentUser();
									DownloadLogic.getInstance().cancelDownload(userId, mBookID);
									finish();
								}

								@Override
								public void onCenterBtnOnClick() {
									openInputPasswordDialog(false);
								}
							});
					// The dialog cannot be dismissed without a choice. Left closes the reader,
					// right cancels the download and closes, and center asks for the password.
					alertDialog.setCancelable(false);
					alertDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void openBookChapterError() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The chapter for the error dialog is looked up from currentPage when the posted
				// task runs.
				int chapterID = getChapterInfo(currentPage, null);
				BookLogic.getInstance().openBookErrorDialog(NewPurePdfActivity.this, mUserID, mBookID,
						chapterID, 5,
						BookLogic.BookErrorType.ChapterError);
			}
		});
	}
	
	private void openBookNotFoundMsg() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				BookLogic.getInstance().openBookNotFoundDialog(NewPurePdfActivity.this, mUserID, mBookID,
						articleChapter, isImportBook, isCollected);
			}
		});
	}

}
