package com.cyvoria.eReader.activity.epub;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.fragment.app.FragmentTransaction;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.downloader.streaming.DownloadTaskProgressEvent;
import com.cyvoria.eReader.fragment.reader.ReaderQuickMenuFragment;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.events.ActionEvent.ReaderToolViewShowEvent;
import com.cyvoria.eReader.view.ReaderQuickMenuView;
import com.cyvoria.eReader.view.ReaderToolViewV5;
import com.cyvoria.eReader.viewer.epub.ChapterItem;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;
import com.squareup.otto.Subscribe;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewEpubReaderActivity extends BaseReaderActivity implements OnFragmentAction {
	
	private String mBookId;

	private String mUserID;

	private int mBookFormat;

	/**
	 * These are static, so they keep the screen size from the previous instance. That is how a
	 * relaunch after rotation is detected.
	 */
	private static int mWidth, mHeight;

	private BookSetting mBookSettingData;

	protected ReaderToolViewV5 mToolView;

	private ReaderQuickMenuFragment mQuickMenuFragment;

	private Handler mHandler;

	private boolean mIsImportBook = false;
	private boolean mIsBookLife = false;
	private String mDirection = "ltr";

	private int mBookLogShelfType;

	private int mDeviceWidth = 0;
	private float mDeviceDensity = 0.0f;

	protected FrameLayout popLayout;
	private ImageView mPageLeftIv;
	private ImageView mPageRightIv;

	private boolean mIsLastPage = false;

	// 背景loading頁
	protected ReaderLoadingView loadingView;
	private int mDownloadingProgress = 0;

	// 免TAB 到某個 DrawLine
	private long mAssignDrawlineId = -1;

	// 上一次有效頁碼
	private int mCurrentPosition = -1;

	// 當次頁碼
	private int mCurrentChapter = 0;

	// 從未開啟
	private boolean mIsNeverOpen = false;

	// global -------------------------------------------------------------------
	private void sendActivityMessage(int what, int arg1, int arg2, Object obj) {
		// obtainMessage takes a pooled Message that is already bound to mHandler.
		Message msg = mHandler.obtainMessage();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;
		mHandler.sendMessage(msg);
	}

	/**
	 * Only store books filter chapters. Imported and book-life books never block. A null chapter
	 * is blocked only for store books.
	 */
	private boolean checkIsFilterChapter(ChapterItem chapterItem) {
		boolean block = false;

		if (mIsImportBook) {
			block = false; // Import
		} else if (mIsBookLife) {
			// book-life
			block = false;
		} else {
			// eBookStore
			if (chapterItem != null) {
				List<String> list = new ArrayList<String>();
				list.add("目錄");
				list.add("Index");
				list.add("index");
				block = list.contains(chapterItem.getNavLabel());
				list.clear();
			} else {
				block = true;
			}
		}
		return block;
	}

	protected ArrayList<Integer> getRecommendBookCanReadChapterList() {
		return BookLogic.getInstance().getBookLimitationCanReadListByChapter(mBookId);
	}

	private BookInfo getBookInfo() {
		return BookLogic.getInstance().getBookInfo(getUserId_2(), mBookId);
	}

	protected BookSetting getBookSettingData() {
		return BookLogic.getInstance().getBookSetting();
	}

	protected void updateBookSettingData(BookSetting setting) {
		BookLogic.getInstance().updateBookSetting(setting);
	}

	private int getLastReadChapter() {
		return BookLogic.getInstance().getLastReadChapter(mBookId);
	}

	private double getLastReadPercent() {
		return BookLogic.getInstance().getLastReadPercent(mBookId);
	}

	protected void updateReadState(final String chapterId, final double rate) {
		// Each call gets its own executor, so the writes from two calls are not ordered against
		// each other. shutdown() still lets the submitted task run.
		ExecutorService exe = Executors.newSingleThreadExecutor();
		exe.submit(() -> {
            BookLogic.getInstance().updateBookLastReadTimeByRate(mBookId, chapterId, rate);
        });
		exe.shutdown();
	}

	protected void updateBookAccumulationRate(final double rate) {
		ExecutorService exe = Executors.newSingleThreadExecutor();
		exe.submit(() -> BookDBManager.getInst().updateBookAccumulationRate(mUserID, mBookId, rate));
		exe.shutdown();
	}

	protected String getBookExtractDirPath(String userID, boolean createDir) {
		return BookManager.getInstance().getBookExtractDirPath(userID, createDir);
	}

	protected boolean bookMetaIsFinish(String bookId) {
		return DownloadLogic.getInstance().bookMetaIsFinish(bookId);
	}

	protected boolean isChapterDownloaded(int chapter) {
		return DownloadLogic.getInstance().isChapterDownloaded(mBookId, chapter);
	}

	private void startDownloadEDMChapter(int chapter) {
		DownloadLogic.getInstance().startOnlyChapterStreamingByTrial(getUserId_2(), mBookId, chapter, mBookLogShelfType);
	}

	private void startDownloadArticleChapter(int chapter) {
		DownloadLogic.getInstance().startOnlyChapterStreaming(getUserId_2(), mBookId, chapter, mBookLogShelfType);
	}

	private void startDownloadChapter(int chapter) {
		DownloadLogic.getInstance().startChapterStreaming(getUserId_2(), mBookId, chapter, mBookLogShelfType);
	}

	private boolean isEPub3() {
		// Only format 0 counts as not EPUB 3; any other value counts as EPUB 3.
		return mBookFormat != 0;
	}

	private void initDeviceSize(boolean bookChanged) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((WindowManager) HBApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
		// This width is in dp, not pixels. For example, 1080 px at density 2.625 gives 411.
		mDeviceWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
		mDeviceDensity = displayMetrics.density;

		// 如果手機方向有改變，就要重新 create activity --> Pending intent
		if (mWidth <= 0 || mHeight <= 0 || bookChanged) {
			mWidth = displayMetrics.widthPixels;
			mHeight = displayMetrics.heightPixels;
		} else if (mWidth != displayMetrics.widthPixels || mHeight != displayMetrics.heightPixels) {
			Intent intent = new Intent(NewEpubReaderActivity.this, NewEpubReaderActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("bookid", mBookId);
			intent.putExtras(bundle);
			AlarmManager mgr = (AlarmManager) NewEpubReaderActivity.this.getSystemService(Context.ALARM_SERVICE);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses any pending intent already scheduled
			// here and replaces its extras. Only "bookid" is carried over to the new instance.
			mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100, PendingIntent.getActivity(NewEpubReaderActivity.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			mWidth = displayMetrics.widthPixels;
			mHeight = displayMetrics.heightPixels;
			finish();

		}
	}

	// reader loading page-------------------------------------------------------------------
	public void initLoadingView() {
		String background = mBookSettingData.getBackgroundColor();
		loadingView = new ReaderLoadingView(this, background);
		setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
		loadingView.setReaderLoadingViewListener(new ReaderLoadingView.ReaderLoadingViewListener() {

			@Override
			public void press(ReaderLoadingView.ReaderLoadingViewType readerLoadingViewType) {
				switch (readerLoadingViewType) {
				case PRESS_BACK:
					finish();
					break;
				case PRESS_TIMEOUT:
				case PRESS_FAIL: {
					// On a timeout or failure, retry resets the bar and restarts the download at
					// the current chapter.
					if (loadingView != null) {
						loadingView.setProgress(0);
					}
					int chapter = mCurrentChapter;
					startDownloadAllChapter(chapter);
					setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
					showLoadingView(true);
				}
					break;
				default:
					break;
				}
			}
		});
	}

	private void setLoadingViewBG(String background) {
		if (loadingView != null) {
			ReaderLoadingView.ReaderLoadingViewBgStyle style = ReaderLoadingView.ReaderLoadingViewBgStyle.WHITE;
			// Switching on a null String throws NullPointerException, so background must not be
			// null. Matching is exact and case-sensitive, and unknown colours keep WHITE.
			switch (background) {
			case "#F4F4F4":
				style = ReaderLoadingView.ReaderLoadingViewBgStyle.WHITE;
				break;
			case "#252525":
				style = ReaderLoadingView.ReaderLoadingViewBgStyle.EPUB_NIGHT_MODE;
				break;
			case "#ECE1CB":
				style = ReaderLoadingView.ReaderLoadingViewBgStyle.EPUB_PAPER_MODE;
				break;
			default:
				break;
			}
			loadingView.setReaderLoadingBgStyle(style);
		}
	}

	public void closeLoadingView() {
		// The loading view is removed 500 ms later, not at once.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
                popLayout.removeView(loadingView);
			}
		}, 500);
	}

	private void setLoadingViewProgress(final int progress) {
		if (loadingView != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					loadingView.setProgress(progress);
				}
			});
		}
	}

	private void setLoadingViewStatus(final ReaderLoadingView.ReaderLoadingViewStatus status) {
		if (loadingView != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					loadingView.setReaderLoadingStatus(status);
				}
			});
		}
	}

	/**
	 * This removes everything in popLayout before adding the loading view. Only a real download
	 * resets and restarts the simulated progress.
	 */
	private void showLoadingView(boolean isDownloading) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ViewGroup.LayoutParams vp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                popLayout.removeAllViews();
                popLayout.addView(loadingView, vp);
			}
		});

		if (isDownloading) {
			mDownloadingProgress = 0;
			DownloadingProgress();
		}
	}

	private void openLoadingError(final DownloadLogic.DownloadErrorType error) {
		if (loadingView != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ReaderLoadingView.ReaderLoadingViewStatus status = ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_FAIL;
					if (error == DownloadLogic.DownloadErrorType.DOWNLOAD_TIMEOUT) {
						status = ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_TIMED_OUT;
					}
					loadingView.setReaderLoadingStatus(status);
				}
			});
		}
	}

	/**
	 * Unlike openLoadingError, this also puts the loading view back into popLayout. The status is
	 * set through another post, so it is applied one handler turn later.
	 */
	private void showLoadingErrorView(final DownloadLogic.DownloadErrorType error) {
		if (loadingView != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					ReaderLoadingView.ReaderLoadingViewStatus status = ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_FAIL;
					if (error == DownloadLogic.DownloadErrorType.DOWNLOAD_TIMEOUT) {
						status = ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_TIMED_OUT;
					}
					setLoadingViewStatus(status);
					showLoadingView(false);
				}
			});
		}
	}

	/**
	 * This fakes progress while the real events are slow. It adds 1 every 100 ms and stops after
	 * showing 89, about 9 seconds from 0. It also stops as soon as loadingView is null.
	 */
	private void DownloadingProgress() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (loadingView != null) {
					loadingView.setProgress(mDownloadingProgress);
					mDownloadingProgress++;
					if (mDownloadingProgress < 90) {
						DownloadingProgress();
					}
				}
			}
		}, 100);
	}

	// Event -----------------------------------------------------------------------------------
	@Subscribe
	public void downloadProgressChanged(DownloadTaskProgressEvent event) {
		if (loadingView != null && event != null) {
			// The catch also covers a null mBookId, which would throw on equals.
			try {
				if(mBookId.equals(event.getBookId())) {
					// Chapter 0 fills the bar from 0 to 20 and every later chapter fills it from
					// 20 to 100. For example, 50 percent of chapter 0 shows 10, and 50 percent of
					// chapter 3 shows 60.
					final int mPercentage = event.getChapter() == 0 ? (int) (event.getPercentage() * 0.2) : ((int) (event.getPercentage() * 0.8) + 20);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The bar only moves forward, so a real event never pulls it below the
							// value the simulated ticker has already reached.
							if (loadingView != null && mDownloadingProgress < mPercentage) {
								loadingView.setProgress(mPercentage);
								mDownloadingProgress = mPercentage;
							}
						}
					});
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Subscribe
	public void onReaderToolViewShow(ReaderToolViewShowEvent event) {
		// Alpha 0 only hides the page arrows; they stay in the layout and still receive touches.
		if (event.show) {
			mPageLeftIv.setAlpha(1.0f);
			mPageRightIv.setAlpha(1.0f);
		} else {
			mPageLeftIv.setAlpha(0.0f);
			mPageRightIv.setAlpha(0.0f);
		}
	}

	private void openBookErrorMsg() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// When the position has no chapter id, the dialog falls back to chapter "1".
				// Integer.valueOf throws if the id is not numeric.
				String errorResourceID = getChapterIdFromPosition(mCurrentPosition);
				if (errorResourceID == null) {
					errorResourceID = "1";
				}

				BookLogic.BookErrorType type = mIsImportBook ? BookLogic.BookErrorType.ImportBookError : BookLogic.BookErrorType.BookError;
				BookLogic.getInstance().openBookErrorDialog(NewEpubReaderActivity.this, getUserId_2(), mBookId, Integer.valueOf(errorResourceID), mBookFormat, type);
			}
		});
	}

	private void openBookChapterError() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				String errorResourceID = getChapterIdFromPosition(mCurrentPosition);
				// The chapter error dialog is skipped entirely when the position has no chapter
				// id.
				if (errorResourceID != null) {
					BookLogic.getInstance().openBookErrorDialog(NewEpubReaderActivity.this, getUserId_2(), mBookId, Integer.valueOf(errorResourceID), mBookFormat, BookLogic.BookErrorType.ChapterError);
				}
			}
		});
	}

	// menu --------------------------------------------------------------------
	private boolean isShowHeaderMenu() {
		return (mToolView != null && mToolView.isShown());
	}

	/**
	 * Drawline tags are hidden while the header bar is shown, and shown again when it closes.
	 */
	private void toggleHeaderMenu() {
		if (isShowHeaderMenu()) {
			closeHeaderBar();
			showDrawlineTag();
		} else {
			showHeaderBar();
			hideDrawlineTag();
		}
	}

	private void showHeaderBar() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mToolView != null) {
					if (mIsLastPage) {
						mToolView.show(false);
					} else {
						mToolView.show(true);
					}
				}
			}
		});
	}

	private void closeHeaderBar() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mToolView != null) {
					if (mToolView.isShown()) {
						mToolView.close();
					}
				}
			}
		});
	}

	private void showQuickMenu(final boolean openBookInfo) {
		if (mQuickMenuFragment == null) {
			mQuickMenuFragment = new ReaderQuickMenuFragment();
			Bundle bundle = new Bundle();
			bundle.putString("bookId", mBookId);
			bundle.putInt("format", 0);
			bundle.putBoolean("isImportBook", mIsImportBook);
			bundle.putBoolean("isOpenEditModel", mIsImportBook);
			bundle.putBoolean("isOpenBookInfo", openBookInfo);
			bundle.putBoolean("isNeverOpen", mIsNeverOpen);
			bundle.putInt("popupId", R.id.popLayout);
			mQuickMenuFragment.setArguments(bundle);

			mQuickMenuFragment.setQuickMenuListener(new ReaderQuickMenuFragment.QuickMenuListener() {

				@Override
				public void closeQuickMenu() {
                    getSupportFragmentManager().popBackStack();
					checkBookMark();
					if (mQuickMenuFragment != null) {
						mQuickMenuFragment.destroyLoader();
					}
					// Clearing the reference makes the next showQuickMenu build a new fragment
					// with fresh arguments such as isNeverOpen.
					mQuickMenuFragment = null;
				}

				@Override
				public int getNowChapter() {
					// The position is mapped in reverse for non-book-life books in vertical mode,
					// and for book-life books read right to left.
					int position = getRealPosition(mCurrentPosition, (!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl")));
					String chapterId = getChapterIdFromPosition(position);
					return chapterId != null ? Integer.valueOf(chapterId).intValue() : 1;
				}

				@Override
				public void selected(final ReaderQuickMenuView.QuickMenuItem item, final ReaderQuickMenuView.SelectedCursorItem selected) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							int position = getPositionFromChapter(selected.chapter);

							if (position != -1) {
								position = getRealPosition(position, (!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl")));

								final int chapter = position;
								double percent = 0.0f;
								if (item == ReaderQuickMenuView.QuickMenuItem.MARK) {
									percent = selected.percent;
								} else if (item == ReaderQuickMenuView.QuickMenuItem.NOTE) {
									// A note in the current chapter or a neighbouring one gets its
									// percent now. A note further away is stored in
									// mAssignDrawlineId and the percent stays 0.
									if (Math.abs(mCurrentPosition - position) <= 1) {
										double per = getPercentInChapterByDrawlineId(position, selected._id);
										percent = per;
									} else {
										mAssignDrawlineId = selected._id;
									}
								}

								// Staying in the same chapter only turns the page; any other
								// position loads a new chapter.
								if (position == mCurrentPosition) {
									changeRenderViewPage(chapter, percent);
								} else {
									changeChapter(chapter, percent);
								}
							}
						}
					}, 100);
				}
			});
		}

		// The fragment may already exist, but a second copy is never added while one tagged
		// "quick_menu" is attached.
		if (getSupportFragmentManager().findFragmentByTag("quick_menu") != null) {
			return;
		}

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.popLayout, mQuickMenuFragment, "quick_menu");
		transaction.addToBackStack(null);
		// With state loss allowed, the transaction is dropped if it is committed after state was
		// saved and the activity is then recreated.
		transaction.commitAllowingStateLoss();
		// This runs the transaction now, so the menu is attached before the header bar is closed.
		getSupportFragmentManager().executePendingTransactions();
		closeHeaderBar();
	}

}
