/*
 * Renders one chapter of an EPUB book in a WebView and relays its events to the host reader
 * through three listener interfaces. Loading runs in two passes. initView builds the WebView and
 * the JS client, and startLoad loads an empty page so that the first onPageFinished can record the
 * view size. loadPage then rewrites the chapter HTML and loads it, the JS client reports page
 * widths back, and the page count is computed before the saved reading position is restored. In
 * vertical reading mode a ViewPager covers the WebView and shows PNG snapshots of each WebView
 * page, produced one at a time by a priority queue. Percent helpers convert between book percent,
 * chapter percent and page numbers, and a small popup drives text-to-speech.
 */
package com.cyvoria.eReader.viewer.newepub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.viewpager.widget.ViewPager;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.PopupAnimation;
import com.cyvoria.eReader.util.cypto.ContentProtecter;
import com.cyvoria.eReader.view.LargeImageScrollView;
import com.cyvoria.eReader.viewer.ppdf.PDFViewPager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

import zk.android.queue.PriorityQueueManager;
import zk.android.queue.QueueItem;

/**
 * FrameLayout host whose children are the WebView, the vertical pager layout added on top of it in
 * vertical mode, and the TTS menu button; view changes are posted to mHandler, which runs on the
 * main looper.
 */
public class NewEPubRenderView extends FrameLayout {

	/** content **/
	private Handler  											mHandler;
	
	/** view **/
	private NewEPubWebView 										mWebView;
	private ImageView  											mBtnPopupMenu;
	private ImageView  											mPopupBtnTTSPlay;
	private ImageView  											mPopupBtnTTSStop;
	private ImageView  											mPopupBtnTTSSpeed;
	private PopupWindow 										mPopupWindow;
	/**
	 * Rebuilt on every setHighLightTagList callback and holds only entries whose id and offset
	 * both parsed to non-negative numbers; it stays null until the first callback, and both lookup
	 * methods check for that.
	 */
	private ArrayList<HighLightTagObj> 							mHighLightTagList;
	
	/** data **/
	private NewEPubJSClient 									mJSClient;
	// debug
	private boolean												mIsDebug = false;
	// 最近閱讀書籍聯想功能
	private boolean 											mIsRecommendBookHaveReadLimit = false;
	// 資料
	private BookSetting 										mBookSettingData;
	private NewEPubChapterData 									mChapterData;
	/**
	 * Selects the BookLife paths: page-type classification, side margins, font and table
	 * transforms, and the direction-dependent mapping between pager index and page.
	 */
	private boolean												mIsBookLife;
	// 基本資訊
	private int 												mPosition;
	/**
	 * Compared case-insensitively against "rtl" and "ltr"; for BookLife books it decides whether
	 * vertical pager indices run in reverse page order.
	 */
	private String												mDirection = "ltr";
	private String 												mHtmlFileUrl;
	private String 												mHtmlPath;
	/**
	 * Set by loadPage, for BookLife books only, to the href of the first link element containing
	 * "css"; it is not cleared between loads.
	 */
	private String 												mLinkHref = "";
	private boolean 											mIsEPub3         = false;
	/**
	 * Imported books skip ContentProtecter handling and cover padding, and their first chapter may
	 * be captured as a cover thumbnail.
	 */
	private boolean 											mIsImportBook    = false;
	/**
	 * Combined with the chapter title in isCoverPage, and enables the automatic cover capture for
	 * imported books.
	 */
	private boolean 											mIsFirstChapter  = false;
	private boolean 											mIsNightMode 	 = false;
	/**
	 * Becomes true on the first onPageFinished and is never cleared in this class, so
	 * initScreenSize loads the empty measuring page only once per view instance.
	 */
	private boolean 											mIsInitScreenSize = false;
	/**
	 * Set once the JS client has reported widths and the WebView has computed its page count; it
	 * gates page-change reporting, onChangeChapter and startFirstChangePage.
	 */
	private boolean 											mIsCalculatePageCount = false;
	// 螢幕寬高
	private int                                                 mScreenWidth  = 0;
	private int                                                 mScreenHeight = 0;
	// 直的翻頁模式
	private View                                                mVerticalContentLayout;
	private EPubVerticalPreviewAdapter                          mVerticalPreviewAdapter;
	private PDFViewPager                                        mVerticalViewPager;
	private VerticalPageImageGenerator                          mVerticalGenerateQueueManager;
	/**
	 * Kept so that onJumpPageFinished can call onPageSelected directly when setCurrentItem would
	 * not change the item.
	 */
	private ViewPager.OnPageChangeListener                      mOnPageChangeListener;
	private boolean                                             mIsInitVerticalPreview  = false;
	/**
	 * True once the pager has moved by any pixels during a drag; it suppresses the body click that
	 * the finger lift would otherwise raise.
	 */
	private boolean                                             mIsVerticalScrolled     = false;
	/**
	 * Index of the selected ViewPager item, not the reading page: for non-BookLife vertical
	 * layouts and BookLife rtl layouts, the reading page is getRealPosition of this index plus
	 * one.
	 */
	private int                                                 mVerticalCurrentPosition = 0;
	// 頁面類型
	private PageType                                            mPageType = PageType.NONE;
	/**
	 * Only loadPage assigns a value, and only for BookLife books; for other books it stays at
	 * NONE.
	 */
	public enum PageType {
		NONE,
		COVER,		// 封面
		TOC,		// 目次
		CONTENTS,	// 一般內容
		TITLE_PAGE,	// 扉頁
		FMATTER,	//全彩本文	
		COLOPHONE   //版權頁
	}
	// 大圖
	private String mLargeImage = "";
	// 大圖捲動位置的監聽
	private LargeImagePositionListener mLargeImagePositionListener;
	/**
	 * Receives the scroll position reported by the vertical adapter's large-image scroll view; it
	 * must be set before vertical mode builds the pager, because the forwarding callback calls it
	 * without a null check.
	 */
	public interface LargeImagePositionListener {
		void setLargeImagePosition(LargeImageScrollView.CurrentPosition position);
	}
	public void setLargeImagePositionListener(LargeImagePositionListener listener) {
		this.mLargeImagePositionListener = listener;
	}
	/************ variable ************/
	
	/** listener **/
	private NewEPubRenderPageEventListener 						mPageEventListener;
	private NewEPubRenderDataProcessListener 					mDataProcessListener;
	private NewEPubSelectionListener 							mSelectionListener;
	/**
	 * Touches on vertical preview pages arrive here. If the touched pager page is the one the
	 * WebView is currently on, the event goes to the WebView so that selection gestures act on the
	 * live page; otherwise a clean single-finger lift counts as a body tap.
	 */
	private EPubVerticalPreviewAdapter.EPubVerticalPreviewPageListener mVerticalPageListener = new EPubVerticalPreviewAdapter.EPubVerticalPreviewPageListener() {

		@Override
		public void onPageTouchEvent(MotionEvent event) {
			//直排 & 已經初始頁面
			if (isVerticalMode() && mIsInitVerticalPreview && mWebView != null) {
				if ((!mIsBookLife 
						&& isVerticalMode())
					|| (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) {
					// 只有在當前點選的頁面才需要處理
					if (getRealPosition(mVerticalCurrentPosition) + 1 == mWebView.getCurrentPage()) {
						mWebView.onTouchEvent(event);
						return;
					}
				}
				// BookLife ltr 處理
				if (mIsBookLife && mDirection.equalsIgnoreCase("ltr")) {
					// 只有在當前點選的頁面才需要處理
					if (mVerticalCurrentPosition + 1 == mWebView.getCurrentPage()) {
						mWebView.onTouchEvent(event);
						return;
					}
				}
				
				// Reached for pages that show only a snapshot; a lift after a drag, or with more
				// than one pointer, is ignored.
				if (mPageEventListener != null 
						&& !mIsVerticalScrolled 
						&& (event.getPointerCount() == 1)
						&& (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
					mPageEventListener.onClickBody();
				}
				
			}
			
		}
		
	};
	/**
	 * Callbacks from the JavaScript bridge; the page-width and jump results are re-posted to
	 * mHandler before they touch any views.
	 */
	private NewEPubJSClient.NewEPubJSListener 					mJSListener = new NewEPubJSClient.NewEPubJSListener() {

		@Override
		public void onInitContentWidthDone(final float pageWidth, final float contentWidth, final boolean isSinglePage) {
			// 未讀取到正確的頁寬時，重新讀取頁面
			if (!isCoverPage() && pageWidth == 0) {
				loadPage();
				return;
			}

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mWebView == null) return;
					
					// Covers pass the content width in both positions, so their pagination depends
					// on the content width alone.
					if (isCoverPage()) {
						mWebView.calculatePageCount(contentWidth, contentWidth, isSinglePage, isVerticalMode());
					} else {
						mWebView.calculatePageCount(pageWidth, contentWidth, isSinglePage, isVerticalMode());
					}
					mIsCalculatePageCount = true;
					
					// Horizontal layouts and covers can be positioned at once. Vertical layouts
					// first build the pager, which reports onPageInitFinished itself 300 ms later.
					if (isCoverPage() || !isVerticalMode()) {
						if (mPageEventListener != null) {
							mPageEventListener.onPageInitFinished(mPosition);
						}
						startFirstChangePage();
					} else {
						initVerticalMode();
					}

				}
			});
			
			// loadPage restored the chapter file for parsing; once the WebView holds the content,
			// ContentProtecter is applied to the file again.
			obfuscate(mHtmlFileUrl);

			// 書摘.
			if(mIsImportBook && mIsFirstChapter) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// 若已經有封面圖時, 不重轉換封面圖.
						BookInfo bookInfo = getBookInfo();
						if(bookInfo!=null && ("".equals(bookInfo.getBook_cover()) || (bookInfo.getBook_cover()==null) )) {
							mWebView.setDrawingCacheEnabled(true);
							mWebView.buildDrawingCache(true);
							Bitmap bmCatch = mWebView.getDrawingCache(true);
							// 若不為空把他存為封面(小圖).
							if(bmCatch != null){
								try {
									String imgUrl = mHtmlPath+"autoMakeCover.png";
									//獲取寬高
									WindowManager wm = (WindowManager) contextRef.get().getSystemService(Context.WINDOW_SERVICE);
									Display display = wm.getDefaultDisplay();
									DisplayMetrics dm = new DisplayMetrics();
									display.getMetrics(dm);
									float density  = dm.density;
									FileOutputStream out = new FileOutputStream(imgUrl);
									// The scale depends on screen density. A phone at density 3
									// gets 0.35 and at density 2 gets 0.525; a pad at density 1
									// would get 0.75, which is capped to 0.7.
									float ratio = 0f;
									if(SystemManager.getInstance().isPad()) {
										ratio = (float)((3.0f/density)*0.25);
									} else {
										ratio = (float)((3.0f/density)*0.35);
									}
									if(ratio>=0.7f) ratio=0.7f;
									//計算緊縮後的寬高
									int bmWidth   = (int) ((bmCatch.getWidth())*ratio);
									int bmHeight  = (int) ((bmCatch.getHeight())*ratio);
									//縮放圖檔
									Bitmap resizeBmp = Bitmap.createScaledBitmap(bmCatch, bmWidth, bmHeight, true);
									resizeBmp.compress(Bitmap.CompressFormat.PNG, 25, out);
									out.close();
									//存入資料庫
									BookDBManager.getInst().updateBookDetailCoverURL(bookInfo.getBook_id(), "file://" + imgUrl);
									if(bmCatch != null && !bmCatch.isRecycled()) {
										bmCatch.recycle();
										bmCatch = null;
									}
									if(resizeBmp != null && !resizeBmp.isRecycled()) {
										resizeBmp.recycle();
										resizeBmp = null;
									}
								} catch (NullPointerException ne) {
									ne.printStackTrace();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							}
							mWebView.setDrawingCacheEnabled(false);
						}
					}
				}, 1800);
			}
		}

		@Override
		public void setContentWidthReturn(float size) {
			if(mWebView != null) {
				mWebView.setContentWidth(size);
			}
		}

		@Override
		public void selectionChangedReturn(String selectionText, String selectionID, String startNode, String startOffset,
				String endNode, String endOffset) {
			if(mWebView != null) {
				mWebView.onSelectionChanged(selectionText, selectionID, startNode, startOffset, endNode, endOffset);
			}
		}

		@Override
		public void setHightLightContent(String obj, boolean isEditMode) {
			if (mSelectionListener != null) {
				// percent is the book position from getPagePercent with EPUB3 counts, and
				// percentIn is the chapter fraction before the current page (page 3 of 10 gives
				// 0.2). Both are stored as percentages, with negative values clamped to zero.
				double percent = getCurrentPagePercent();
				double percentIn = (double) (getCurrentPage()-1) / getPageCount();

				SelectionObj selectionObj = new SelectionObj(mPosition);
				selectionObj.setObj(obj);
				selectionObj.setChapter( Integer.valueOf(mChapterData.getChapterId()) );
				selectionObj.setPercent(  percent > 0 ? percent*100 : 0);
				selectionObj.setPercentInChapter(percentIn > 0 ? percentIn*100 : 0);

				if (isEditMode) {
					mSelectionListener.onSetSelectionNote(mPosition, selectionObj);
				} else {
					// A highlight whose color equals the object's delete color is passed on as a
					// removal request rather than as a new highlight.
					if (selectionObj.getColor().equals(selectionObj.getDelColor()) ) {
						mSelectionListener.onRemoveSelectionHighLight(mPosition, selectionObj);
					} else {
						mSelectionListener.onSetSelectionHighLight(mPosition, selectionObj);
					}
				}
			}
		}

		@Override
		public void onClickBody() {
			if (mPageEventListener != null) {
				mPageEventListener.onClickBody();
			}
		}

		@Override
		public void onClickLink(String linkUrl) {
			// anchor 導頁處理
			if (linkUrl.contains("#") && !linkUrl.contains("http")) {
				String[] fileTagArray   = linkUrl.split("/");
				String fileTag          = fileTagArray[fileTagArray.length-1];

				String[] fileAndTagArray = fileTag.split("#");
				// A tag with more than one "#", or with nothing after it, does not split into
				// exactly two parts, and the link is not followed.
				if (mJSClient != null && fileAndTagArray.length == 2) {
					if (!mChapterData.getHtmlFileName().contains(fileAndTagArray[0])) {
						if (mPageEventListener != null) {
							NewEpubReaderActivity.jumpTAG = new Pair<>(fileAndTagArray[0], fileAndTagArray[1]);
							mPageEventListener.onClickLink(mPosition, fileAndTagArray[0], fileAndTagArray[1]);
						}
					} else {
						mJSClient.jumpTag(fileAndTagArray[1]);
					}
				}
			} else {
				if (mPageEventListener != null) {
					mPageEventListener.onClickLink(mPosition, linkUrl, "");
				}
			}
		}

		@Override
		public void onClickImg(String imgPath) {
			if (mPageEventListener != null) {
				mPageEventListener.onClickImg(mPosition, imgPath);
			}
		}

		@Override
		public void onPlayAudio(String path, String extension) {
			if (mPageEventListener != null) {
				mPageEventListener.onPlayAudio(mPosition, path, extension);
			}
		}

		@Override
		public void onPlayVideo(String path, String extension) {
			if (mPageEventListener != null) {
				mPageEventListener.onPlayVideo(mPosition, path, extension);
			}
		}
		
		@Override
		public void onShowToast(int errorType) {
			if (mPageEventListener != null) {

				mPageEventListener.onShowToastMsg(errorType);
			}
		}

		@Override
		public void setHighLightTagList(String[] highLightList) {
			// Each entry has the form "id,offset". An offset with a decimal part is truncated, so
			// "12,345.6" yields id 12 and offset 345. If either number fails to parse, it keeps -1
			// and the entry is skipped.
			mHighLightTagList = new ArrayList<HighLightTagObj>();
			if (highLightList != null && highLightList.length > 0) {
				for (int i = 0; i < highLightList.length; i++) {
					String[] obj = highLightList[i].split(",");
					if (obj != null && obj.length >= 2 && obj[0] != null && obj[1] != null) {
						long   	id      = -1;
						int    	offsetLeft = -1;
						try {
							id 			= Long.valueOf(obj[0]);
							if(obj[1].contains(".")){
								String str = obj[1];
								offsetLeft = Integer.valueOf( str.substring(0, str.indexOf(".")) );
							}
							else offsetLeft = Integer.valueOf(obj[1]);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (id >= 0 && offsetLeft >= 0) {
							mHighLightTagList.add(new HighLightTagObj(id, offsetLeft));
						}
					}
				}
			}
			// 單頁模式下處理
			if (isVerticalMode() && !isCoverPage()) {
				// 直軸模式下延遲後再指定頁面
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// In vertical mode the page is positioned 300 ms after the highlights
						// arrive, and the restore-done notice follows that positioning; in other
						// modes the notice is sent at once.
						startFirstChangePage();
						if(mSelectionListener != null) {
							mSelectionListener.onRestoryHighLightDone(mPosition);
						}
					}
				}, 300);
			} else if (mSelectionListener != null) {
				mSelectionListener.onRestoryHighLightDone(mPosition);
			}
			
		}

		@Override
		public void onReturnPageStartWord(String word) {
			if (mPageEventListener != null) {
				mPageEventListener.onClickTTSPlay(mPosition, word);
			}
		}

		@Override
		public void onJumpPageFinished(final int curPage) {
			Log.d("JS_TEST", "onJumpPageFinished" + " curPage = " + curPage + ", real = " + getRealPosition(curPage));
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (isVerticalMode()) {
									
							// curPage is a 0-based WebView page. In reversed layouts it is
							// mirrored into a pager index. With a single page the pager is already
							// on item 0, so onPageSelected is called directly to produce the
							// snapshot.
							if ((!mIsBookLife 
									&& isVerticalMode()) 
								|| (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) {
								// 只有一頁時直接通知頁面選取
								if (mWebView.getPageCount() == 1
									&& (getRealPosition(curPage)) == 0) {
									mOnPageChangeListener.onPageSelected(0);
								} else {
									mVerticalViewPager.setCurrentItem(getRealPosition(curPage), false);
								}

							} else {
								// In BookLife ltr layouts the pager index equals the page index,
								// and onPageSelected is called explicitly in case setCurrentItem
								// did not change the item.
								mVerticalViewPager.setCurrentItem(curPage, false);
								mOnPageChangeListener.onPageSelected(curPage);
							}
						} else {
							mWebView.changePage(curPage, false);
						}
					}
				});
			}
		}
		
	};
	/**
	 * Relays selection gestures and highlight edits from the WebView to the JS client; search,
	 * translate and copy requests go to the selection listener instead.
	 */
	private NewEPubWebView.NewEPubWebViewSelectionListener 		mWebViewSelectionListener = new NewEPubWebView.NewEPubWebViewSelectionListener() {

		@Override
		public void startTouch(float x, float y) {
			if (mJSClient != null) {
				mJSClient.startTouch(x, y);
			}
		}

		@Override
		public void setStartPos(float x, float y, boolean isMove) {
			if (mJSClient != null) {
				mJSClient.setStartPos(x, y, isMove);
			}	
		}

		@Override
		public void setEndPos(float x, float y, boolean isMove) {
			if (mJSClient != null) {
				mJSClient.setEndPos(x, y, isMove);
			}
		}
		
		@Override
		public void onLongTouch() {
			if (mJSClient != null) {
				mJSClient.onLongTouch();
			}
		}

		@Override
		public void flipCarets() {
			if (mJSClient != null) {
				mJSClient.flipCarets();
			}
		}

		@Override
		public void clearSelection() {
			if (mJSClient != null) {
				mJSClient.clearSelection();
			}
		}
		
		@Override
		public void startMove(float x, float y) {
			if (mJSClient != null) {
				mJSClient.startMove(x, y);
			}
		}

		@Override
		public void endMove(float x, float y) {
			if (mJSClient != null) {
				mJSClient.endMove(x, y);
			}
		}

		@Override
		public void setSelectionHighLight(SelectionObj object) {
			if (mJSClient != null) {
				// The second argument is "true" only for notes; highlight and removal both pass
				// "false" and differ only in the object's contents.
				mJSClient.reSetHighLight(object.toArrayString(), "false");
			}
		}

		@Override
		public void setSelectionNote(SelectionObj object) {
			if (mJSClient != null) {
				mJSClient.reSetHighLight(object.toArrayString(), "true");
			}
		}

		@Override
		public void removeSelectionHighLight(SelectionObj object) {
			if (mJSClient != null) {
				mJSClient.reSetHighLight(object.toArrayString(), "false");
			}
		}
		
		@Override
		public void SearchKeyword(String text) {
			if (mSelectionListener != null) {
				mSelectionListener.SearchKeyword(text);
			}
		}
		
		@Override
		public void TranslationKeyword(String text) {
			if (mSelectionListener != null) {
				mSelectionListener.TranslationKeyword(text);
			}
		}
				
		@Override
		public void CopyKeyword(String text) {
			if (mSelectionListener != null) {
				mSelectionListener.CopyKeyword(text);
			}
		}

	};
	/**
	 * Gives the WebView and the JS client the measured size, in pixels and in density-independent
	 * units, and receives their page changes and edge-scroll events.
	 */
	private NewEPubRenderInsideListener                            mRenderListener = new NewEPubRenderInsideListener() {

		@Override
		public int getScreenWidth() {
			return mScreenWidth;
		}

		@Override
		public int getScreenHeight() {
			return mScreenHeight;
		}

		@Override
		public int getPageWidth() {
			return getDensityIndependentValue(mScreenWidth);
		}

		@Override
		public int getPageHeight() {
			return getDensityIndependentValue(mScreenHeight);
		}

		@Override
		public void onPageChange(int page) {

			 // 頁數計算完成後才觸發
			 if (mIsInitScreenSize && mIsCalculatePageCount) {

				 double pagePercent      = 0;
				 double pagePercentInChapter = 0;

				 // For page 0 both values stay 0; otherwise, for example, page 3 of 10 gives an
				 // in-chapter fraction of 0.2.
				 if (page > 0) { pagePercentInChapter = getPercentInChapter(page, getPageCount());  }

				 if (page > 0) { pagePercent = getPagePercent(page); }

				 if (mPageEventListener != null) {
					 mPageEventListener.onPageChange(mPosition, page, getPageCount(),
							 pagePercentInChapter, pagePercent);
				 }
			 }
		}

		@Override
		public void onScrollLeftEnd() {
			if (mPageEventListener != null) {
				mPageEventListener.onScrollLeftEnd(mPosition);
			}
		}

		@Override
		public void onScrollRightEnd() {
			if (mPageEventListener != null) {
				mPageEventListener.onScrollRightEnd(mPosition);
			}
		}

		@Override
		public boolean isOnVerticalMode() {
			return isVerticalMode();
		}
		
	};
	private NewEPubGestureFilter.NewEPubGestureListener 		mGestureListener = new NewEPubGestureFilter.NewEPubGestureListener() {

		@Override
		public void onSwipe(NewEPubGestureFilter.GestureType direction) {
			if (mPageEventListener != null) {
				mPageEventListener.onSwipe(mPosition, direction);
			}
		}

		@Override
		public void onDown(float x, float y) {
			
		}

		@Override
		public void onSingleTap(float x, float y) {
			// 封面只允許點一下出現工具列
			if(isCoverPage()){
				if (mPageEventListener != null) {
					mPageEventListener.onClickBody();
				}
			} else {
				//工具列顯示狀態下，只關閉工具列
				if (mDataProcessListener != null && mDataProcessListener.isShowTools()) {
					if (mPageEventListener != null) {
						mPageEventListener.onCloseTools();
					}
				} else if (mWebView != null) {
					if (mWebView.isInSelectionMode()) {
						mWebView.onEndSelectionMode();
					} else {
						if (mJSClient != null) {
							mJSClient.onSingleTouch();
						}
					}
				}
			}
		}

		@Override
		public void onDoubleTap(float x, float y) {
			if (mPageEventListener != null) {
				mPageEventListener.onCloseTools();
			}
			if (mJSClient != null) {
				// Tap coordinates are converted to density-independent units, and in horizontal
				// mode the current page's start offset from the WebView is added before the click
				// is sent to JavaScript.
				int absX = getDensityIndependentValue((int)x);
				int absY = getDensityIndependentValue((int)y);
				if (!isVerticalMode()) absX += mWebView.getCurrentPageStartXY();
				mJSClient.sendOnClick(absX, absY);
			}
		}

		@Override
		public void onLongPress(float rawX, float rawY) {
			
			//直軸直接開始選取
			if (isVerticalMode()) {
				if (mPageEventListener != null) {
					mPageEventListener.onCloseTools();
				}
				if (mJSClient != null) {
					mJSClient.onLongTouch();
				}				
			//橫軸需登入且非體驗會員才能選取
			} else {
				// Outside vertical mode, selection needs a logged-in account that is not an
				// experience account; other users get the LBS dialog instead.
				if(PersonalLogic.getInstance().isLogin() && !PersonalLogic.getInstance().isExperience()) {
					if (mPageEventListener != null) {
						mPageEventListener.onCloseTools();
					}
					if (mJSClient != null) {
						mJSClient.onLongTouch();
					}
				} else {
					if (mPageEventListener != null) {
						//highlight不開放
						mPageEventListener.onShowLBSDialogMsg();
					}
				}
			}
		}
		
		
	};
	
	
	private View.OnClickListener                                mPopupMenuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view == mBtnPopupMenu) {
				if (mPageEventListener != null) {
					mPageEventListener.onClickTTSMenu(mPosition);
				}
				togglePopupMenu();
			} else if (view == mPopupBtnTTSPlay) {

				// The page-start-word request spans the visible area in density-independent units.
				// Horizontal mode uses x from 10 to the width, vertical mode uses x from width
				// minus 35 down to 0, and y spans 0 to the height. The reply comes back through
				// onReturnPageStartWord, which calls onClickTTSPlay.
				getCurrentPage();
				float endX = getDensityIndependentValue(mScreenWidth);
				float endY = getDensityIndependentValue(mScreenHeight);

				float startX;
				float startY;

				if (isVerticalMode()) {
					startX = endX-35;
					startY = endY;
					endX = 0;
				} else {
					startX = 10;
					startY = endY;
				}
				if (mJSClient != null) {
					mJSClient.getPageStartWord(startX, 0, endX, startY);
				}
			} else if (view == mPopupBtnTTSStop) {
				setTTSPlayBtnToPlay();
				if (mPageEventListener != null) {
					mPageEventListener.onClickTTSStop(mPosition);
				}
			} else if (view == mPopupBtnTTSSpeed) {

				// The speed button stays disabled until the delayed step re-enables it 500 ms
				// later.
				mPopupBtnTTSSpeed.setEnabled(false);

				boolean needResetTTS = false;
				// If speech is playing, a play tap is simulated and the icon is reset. After the
				// new rate is saved, a second simulated tap 500 ms later plays again and shows the
				// pause icon.
				if (mDataProcessListener.isTTSPlaying()) {
					mPopupBtnTTSPlay.performClick();
					setTTSPlayBtnToPlay();
					needResetTTS = true;
				}
				// Speeds cycle through the parallel lists. 1.5 sits at index 2, so the next rate
				// is 2.0; 0.8 at index 5 wraps to 1.0; a saved rate not in the list gives index
				// -1, which also moves to 1.0.
				float ttsSpeedRate = UserPreferencesManager.getInstance().getPrefTTSSpeechRate();
				int currentIndex = mTtsSeppdRateList.indexOf(ttsSpeedRate);
				int nextIndex = (currentIndex + 1) % mTtsSeppdImageList.size();
				mPopupBtnTTSSpeed.setImageResource(mTtsSeppdImageList.get(nextIndex));
				Float nextRate = mTtsSeppdRateList.get(nextIndex);
				UserPreferencesManager.getInstance().setPrefTTSSpeechRate(nextRate);
				if (mPageEventListener != null) {
					mPageEventListener.onClickTtsSpeed(nextRate);
				}
				boolean finalNeedResetTTS = needResetTTS;
				if (mPopupBtnTTSPlay != null) {
					mHandler.postDelayed(() -> {
						if (finalNeedResetTTS) {
							mPopupBtnTTSPlay.performClick();
							setTTSPlayBtnToPause();
						}
						mPopupBtnTTSSpeed.setEnabled(true);

					}, 500);
				}
			}
		}
	};
	
	/**
	 * Parallel lists filled by initTTSMenu: the icon at each index belongs to the rate at the same
	 * index, so both lists must keep the same order and length.
	 */
	private List<Integer> mTtsSeppdImageList = new ArrayList<Integer>();
	private List<Float>   mTtsSeppdRateList  = new ArrayList<Float>();
	
	/**
	 * Implemented by the host reader; page-related calls carry this view's chapter position so the
	 * host can tell views apart. onShowDialogMsg receives one of the MSG_TYPE values, as loadPage
	 * shows with MSG_TYPE_OPEN_BOOK_ERROR.
	 */
	public interface NewEPubRenderPageEventListener {
		int MSG_TYPE_IS_FIRST_PAGE = 0;         //第一頁
		int MSG_TYPE_ORDER_BOOK_SUCCESS = 1;    // 訂書成功
		int MSG_TYPE_ORDER_BOOK_FAIL = 2;       // 訂書失敗
		int MSG_TYPE_CANCEL_ORDER_BOOK_SUCCESS = 3; // 取消訂書成功
		int MSG_TYPE_CANCEL_ORDER_BOOK_FAIL = 4;    // 取消訂書失敗
		int MSG_TYPE_IS_JOIN_DOWNLOAD = 5;      // 加入下載佇列
		int MSG_TYPE_GET_COVER_FAIL = 6;        // 取得封面失敗
		int MSG_TYPE_IS_UN_LOGIN = 7;           // 會員登入異常與體驗會員導頁設定
		int MSG_TYPE_VERTICAL_NO_SUPPORT_HIGHLIGHT = 8;  // 直排不提供highlight
		int MSG_TYPE_ORDER_BOOK_FAIL_NOT_FOUND = 9; // 引用書籍消失或略過刪除
		int MSG_TYPE_OPEN_BOOK_ERROR = 20; // 書籍損毀或者無法被轉檔
		void onPageChange(int position, int page, int totalPage, double percentInChapter, double percent);
		void onScrollLeftEnd(int position);
		void onScrollRightEnd(int position);
		void onPageInitFinished(int position);
		void onPageFinished(int position);
		void onClickBody();
		void onClickLink(int position, String linkUrl, String anchorName);
		void onClickImg(int position, String imgPath);
		void onPlayAudio(int position, String path, String extension);
		void onPlayVideo(int position, String path, String extension);
		void onShowToastMsg(int errorType);
		void onShowDialogMsg(int type);
		void onShowLBSDialogMsg();
		void onClickTTSMenu(int position);
		void onClickTTSPlay(int position, String word);
		void onClickTTSStop(int position);
		void onClickTtsSpeed(float spdRate);
		void onSwipe(int position, NewEPubGestureFilter.GestureType direction);
		boolean isForward();
		void onCloseTools();
	}
	
	/**
	 * Implemented inside this class by mRenderListener and handed to both the WebView and the JS
	 * client.
	 */
	public interface NewEPubRenderInsideListener {
		int getScreenWidth();
		int getScreenHeight();
		int getPageWidth();
		int getPageHeight();
		void onPageChange(int page);
		void onScrollLeftEnd();
		void onScrollRightEnd();
		boolean isOnVerticalMode();
	} 
	
	/**
	 * Queried for book-level data that this view cannot compute itself; the position arguments
	 * passed here are always this view's mPosition.
	 */
	public interface NewEPubRenderDataProcessListener {
		int getChapterIndex(int position, boolean isEPub3);
		int getChapterCount(boolean isEPub3);
		String getBookCoverUrl();
		double getReadingPercent(int postion);
		
		boolean isShowTools();
		boolean checkIsChapterDownloaded(int postion);
		boolean isTTSPlaying();
		boolean isCanPlayTTS();
	} 
	
	public interface NewEPubSelectionListener {
		void onSetSelectionHighLight(int position, SelectionObj obj);
		void onSetSelectionNote(int position, SelectionObj obj);
		void onRemoveSelectionHighLight(int position, SelectionObj obj);
		void onRestoryHighLightDone(int position);
		void SearchKeyword(String text);//搜尋
		void TranslationKeyword(String text);//翻譯
		void CopyKeyword(String text);//複製
	}
	
		
	/**
	 * offsetLeft is the pixel offset reported by JavaScript; dividing it by the page size gives
	 * the page, as getPageByDrawlineId does.
	 */
	private class HighLightTagObj {
		public long id;
		public int offsetLeft; // 單頁模式改用offset
		public HighLightTagObj(long id, int offsetLeft) {
			this.id         = id;
			this.offsetLeft = offsetLeft;
		}
	}
	
	/************ public function ************/
	
	public NewEPubRenderView(Context context) {
		// Only a weak reference to the context is kept, and the handler is bound to the main
		// looper so that posted work runs on the UI thread.
		super(context);
		contextRef = new WeakReference<>(context); 
		initHandler();
	}

	public NewEPubRenderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		contextRef = new WeakReference<>(context); 
		initHandler();
	}

	/**
	 * Stores the chapter parameters only; nothing is created until initView. setListener should
	 * run before initView, because the delayed load checks mDataProcessListener.
	 */
	public void init(
			int                      position, 
			boolean                  isEpub3, 
			boolean                  isImportBook,
			boolean                  isFirstChapter,
			String                   htmlPath, 
			NewEPubChapterData       chapterData, 
			BookSetting              bookSettingData,
			boolean                  isBookLife,
			String                   direction,
			boolean 				 isRecommendBookHaveReadLimit) {
		
		mPosition           = position;
		mIsEPub3            = isEpub3;
		mHtmlPath           = htmlPath;
		mChapterData        = chapterData;
		mIsBookLife         = isBookLife;
		mIsImportBook       = isImportBook;
		mIsFirstChapter     = isFirstChapter;
		mBookSettingData    = bookSettingData;
		mDirection          = direction;
		mIsRecommendBookHaveReadLimit = isRecommendBookHaveReadLimit;

		mIsDebug = false;
		
	}

	private WeakReference<Context> contextRef;
	public void setListener(NewEPubRenderPageEventListener pageEventListener,
			NewEPubRenderDataProcessListener dataProcessListener,
			NewEPubSelectionListener selectionListener) {
		mPageEventListener    = pageEventListener;
		mDataProcessListener  = dataProcessListener;
		mSelectionListener    = selectionListener;
	}
	
	public void initView() {
		// init
		this.removeAllViews();
		mWebView      = new NewEPubWebView(contextRef.get(), mRenderListener, mWebViewSelectionListener, mGestureListener, mChapterData.getBookId(), mChapterData.getChapterId(), mIsBookLife, mDirection);
		mJSClient     = new NewEPubJSClient(mWebView, mHandler, mJSListener, mRenderListener, mIsBookLife, mDirection);
		// Set WebViewClient
		mWebView.setWebViewClient(new mWebViewClient());
		// Set Disable Scroll Bar
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(false);
		// Set Disable Zoom
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setAllowFileAccess(true);
		// Set WebChromeClient
		mWebView.setWebChromeClient(new mWebChromeClient());
		webSettings.setPluginState(WebSettings.PluginState.ON);

		// BookLife pages get 5 dp margins on the left and right sides.
		if (mIsBookLife) {
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			params.leftMargin = SystemManager.getInstance().convertDpToPixel(5);
			params.rightMargin = SystemManager.getInstance().convertDpToPixel(5);
			addView(mWebView, params);
		} else {
			addView(mWebView);
		}

		// Start loading only when the chapter is downloaded
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// After 100 ms the host is asked whether the chapter is downloaded; if it is not,
				// nothing loads, and the host must call startLoad later.
				if (mDataProcessListener != null && mDataProcessListener.checkIsChapterDownloaded(mPosition)) {
					startLoad();
				}
			}

		}, 100);
	}

	/**
	 * Entry point for loading; it only starts the measuring pass, and loadPage follows from
	 * onPageFinished.
	 */
	public void startLoad() {
		initScreenSize();
	}
	
	/**
	 * Swaps in new settings and chapter data, then rebuilds the WebView through initView.
	 */
	public void refreshData(BookSetting bookSettingData,
			NewEPubChapterData chapterData) {
		mBookSettingData = bookSettingData;
		mChapterData     = chapterData;
		initView();
	}
	
	public boolean isNightMode() { return mIsNightMode; }
	
	public void setNightMode(boolean isNightMode) {
		mIsNightMode = isNightMode;
	}
	
	/************ private function ************/
	
	/**
	 * 初始化螢幕寬高，讀取完成後觸發 loadPage()
	 */
	private void initScreenSize() {
		// Once the size has been recorded this returns at once, so the empty measuring page is
		// loaded only once.
		if (this.mIsInitScreenSize) { return; }
		// 初始化 挖一個假網頁進來讀取
		String htmlpage = "<head></head><body></body>";
		loadHtml(htmlpage);
	}

	/**
	 * Prepares and loads the current chapter. It resets the vertical pager state, restores the
	 * chapter file through ContentProtecter, classifies BookLife pages, inspects the markup with
	 * jsoup for image-only pages, rewrites the HTML and passes it to loadHtml. It reads
	 * mChapterData, mBookSettingData and mHtmlPath, so init must have run first;
	 * onInitContentWidthDone calls it again when the page width comes back as 0.
	 */
	public void loadPage() {
		mVerticalCurrentPosition = 0;
		//clear
		if (mVerticalPreviewAdapter != null) 
			mVerticalPreviewAdapter.clearAllPage();
		// Removing the pager layout and dropping the adapter means a reload starts from the bare
		// WebView; initVerticalMode creates them again after the widths arrive.
		if (mVerticalContentLayout != null) {
			removeView(mVerticalContentLayout);
		}
		mVerticalContentLayout = null;
		mVerticalPreviewAdapter = null;
		
		BufferedReader bufferedReader = null;
		mHtmlFileUrl  = "file://" + mHtmlPath + mChapterData.getHtmlFileName();
		
		mJSClient.setHtmlFileName(mChapterData.getHtmlFileName());
		mWebView.setHtmlFileName(mChapterData.getHtmlFileName());
		try {
			URL myFileUrl = new URL(mHtmlFileUrl);
			File file     = new File(myFileUrl.getFile());
			// 防呆 - 章節為單純圖檔 (jpg or png) 時直接顯示
			if (file.getName().endsWith(".jpg") || file.getName().endsWith(".png")) {
				String html = "<body><img src=\""+file.getPath()+"\"/></body>";
				mWebView.loadDataWithBaseURL("file://" + mHtmlPath, html, "", "utf-8", null);
				return;
			}
			// deobfuscate
			ContentProtecter contentProtecter = ContentProtecter.getInstance(myFileUrl.getFile(), true, (int)file.length());
			if(!mIsImportBook && contentProtecter != null) {
			    if(!contentProtecter.deObfuscate()) {
			        if (mPageEventListener != null) {
                        mPageEventListener.onShowDialogMsg(NewEPubRenderPageEventListener.MSG_TYPE_OPEN_BOOK_ERROR);
					}
                }

			}
			// init body class
			if (mIsBookLife) {
				// 直橫排
				boolean isV = false;
				// isV becomes true when the root html element's class contains "vrtl"; a parse
				// failure leaves it false.
				try {
					// 取出 html 的 class 判斷是否為直排
					Document doc = Jsoup.parse(file, "UTF-8", "");
					Element a = doc.select("html").first();
					String classType = a.attr("class");
					if (classType != null && classType.length() > 0) {
						isV = classType.contains("vrtl");
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The page type comes from substrings of the file URL, tested in this order:
				// "p-titlepage", "p-fmatter", "p-toc", "p-colophon", "p-cover". For p-toc and for
				// the fallback, a vrtl page becomes TOC or CONTENTS, and any other page is flagged
				// as colophon. The p-colophon branch sets the colophon flags but leaves mPageType
				// unchanged.
				if (mHtmlFileUrl.contains("p-titlepage")){
					// 標題頁
					mJSClient.setTitlePage(true);
					mWebView.setTitlePage(true);
					setPageType(PageType.TITLE_PAGE);
				} else if (mHtmlFileUrl.contains("p-fmatter")){
					//全彩本文
					setPageType(PageType.FMATTER);
				}else if (mHtmlFileUrl.contains("p-toc")){
					if (isV) {
						// 全文目次 (直軸)
						setPageType(PageType.TOC);
					} else {
						// 版權頁
						mJSClient.setColophonPage(true);
						mWebView.setColophonPage(true);
						setPageType(PageType.COLOPHONE);
					}
				} else if (mHtmlFileUrl.contains("p-colophon")){
					// 版權頁
					mJSClient.setColophonPage(true);
					mWebView.setColophonPage(true);
				} else if (mHtmlFileUrl.contains("p-cover")){
					// 封面
					setPageType(PageType.COVER);
				} else {
					if (isV) {
						setPageType(PageType.CONTENTS);
					} else {
						// 版權頁
						mJSClient.setColophonPage(true);
						mWebView.setColophonPage(true);
						setPageType(PageType.COLOPHONE);
					}
				}

			} else {
				// 封面不動
				if (!mIsImportBook) {
					// Non-imported books get full-image padding on the cover. With the recommend
					// read limit, the cover is cover.xhtml or chapter id "1"; without it, the
					// cover is cover.xhtml or position 0.
					if (mIsRecommendBookHaveReadLimit){
						if (mHtmlFileUrl.endsWith("/cover.xhtml") || mChapterData.getChapterId().equalsIgnoreCase("1")) {
							mJSClient.setCssFullImagePaddingStyle();
						}
					} else if (mHtmlFileUrl.endsWith("/cover.xhtml") || mPosition ==0) {
						mJSClient.setCssFullImagePaddingStyle();
					}
				}
			}

			// 直軸模式下，若頁面只有單一圖片則標記為圖片頁
			if (mIsBookLife ? mBookSettingData.isBLVertical() : mBookSettingData.isVertical()) {
				if (!isCoverPage()) {
					mJSClient.setContentImage(false);
					mJSClient.setImageLinkMap(false);
					mJSClient.setIsLinkOnSVG(false);
					Document doc = Jsoup.parse(file, "UTF-8");
					Elements svg = doc.select("svg");
					// A page counts as image-only when it has exactly one svg holding one image or
					// one img, or no single svg but exactly one img, and it also has no body text
					// and no p elements. BookLife pages are then marked as image link maps, and it
					// is noted whether any a element exists. Other books are marked as content
					// images, which triggers the relayout further down.
					if (svg != null && svg.size() == 1) {
						Elements images = svg.first().select("image");
						Elements svg2 = svg.first().select("img");
						if ((images != null && images.size() == 1) || (svg2 != null && svg2.size() == 1)) {
							Elements paragraphs = doc.select("p");
							Elements links = doc.select("a");
							if (doc.body().ownText().length() == 0 && (paragraphs == null || paragraphs.size() == 0)) {
								if (mIsBookLife) {
									mJSClient.setImageLinkMap(true);
									if (links != null && links.size() > 0) {
										mJSClient.setIsLinkOnSVG(true);
									}
								} else {
									mJSClient.setContentImage(true);
								}
							}
						}
					} else {
						Elements images = doc.select("img");
						if (images != null && images.size() == 1) {
							Elements paragraphs = doc.select("p");
							if (doc.body().ownText().length() == 0 && (paragraphs == null || paragraphs.size() == 0)) {
								if (mIsBookLife) {
									mJSClient.setImageLinkMap(true);
								} else {
									mJSClient.setContentImage(true);
								}
							}
						}
					}
				}
			}
			
			// find max large image
			mLargeImage = "";
			// Runs only for BookLife image-map pages without links. Each svg child checked here
			// must carry numeric width and height, and the first landscape one wins. For width
			// 1600, height 1200 and xlink:href "../image/p01.jpg", the result is mHtmlPath plus
			// "image/p01.jpg".
			if (mJSClient.isImageLinkMap() && !mJSClient.isLinkOnSVG()) {
				try {
					Document doc2 = Jsoup.parse(file, "UTF-8", "");
					Elements svg = doc2.select("svg");
					out:
					for (Element element : svg) {
						Iterator<Node> it = element.childNodes().iterator();
						while (it.hasNext()) {
							Node node = it.next();
							// 沒有 width height
							if (node.attributes().size() == 1) {
								continue;
							}
							int width = Integer.parseInt(node.attr("width"));
							int height = Integer.parseInt(node.attr("height"));
							String xlink = node.attr("xlink:href");
							if (width > height ) {
								mLargeImage = mHtmlPath + "image/" + xlink.split("image/")[1];
								break out;
							}
						}
						
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			// find target css link
			if (mIsBookLife) {
				Document doc2 =  Jsoup.parse(file, "UTF-8");
				Elements links = doc2.select("link");
				if (links != null && links.size() > 0) {
					for (Element element : links) {
						String href = element.attr("href");
						if (href != null && href.contains("css")) {
							mLinkHref = href;
							break;
						}
					}
				}
			}
			
			// The rewrites work line by line, so a pattern split across two lines is not matched.
			// "<head>" is replaced by the head markup from getHtmlHead. Line-height and top and
			// bottom margin declarations are renamed to an unknown property, so the browser
			// ignores them. The fixed viewport meta tag is replaced by a device-width one inserted
			// before "</head>", and empty title tags are expanded.
			bufferedReader = new BufferedReader(new FileReader(file));
			StringBuffer stringBuffer = new StringBuffer();
			String line;
			line = bufferedReader.readLine();
			String css = mJSClient.getHtmlHead(mPosition,mBookSettingData);
            
            while (line != null) {
            	line = line.replace("autoplay=\"autoplay\"", "");
            	line = line.replace("<p></p>", "");
            	line = line.replace("<head>", css);
            	line = line.replace("line-height:","gggg:");
            	line = line.replace("margin-top:","gggg:");    
            	line = line.replace("margin-bottom:","gggg:"); 
            	line = line.replace("<meta name=\"viewport\" content=\"width=768, height=1024\" />", "");	
            	// For BookLife books, any line containing "<meta" is dropped whole, together with
            	// any other markup on that line; the device-width viewport is still added
            	// afterwards, because the "</head>" replacement runs later.
            	if (mIsBookLife && line.contains("<meta")) {
            		// remove all meta tag for book life book.
            		line = "";
            	}
            	// &nbsp; 改為全形空白
            	line = line.replaceAll("&nbsp;", "　");
            	line = line.replace("</head>", "<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; user-scalable=0;\"></head>"); //other meta
            	line = line.replaceAll("<title/>","<title></title>");	// remove syntax error
            	line = line.replaceAll("<title />","<title></title>");	// remove syntax error
            	stringBuffer.append(line);
            	stringBuffer.append("\n");
            	line = bufferedReader.readLine();
            }
            String html = stringBuffer.toString();

			// 直軸模式下重新排版content img
			if (!mIsBookLife && mBookSettingData.isVertical() && !isCoverPage() && mJSClient.isContentImage()) {
				Document doc2 =  Jsoup.parse(html);
				Elements svg = doc2.select("svg");
				String imageUrl = "";
				Element element = null;
				if (svg != null && svg.size() == 1) {
					Elements images = svg.first().select("image");
					Elements svg2 = svg.first().select("img");
					if ((images != null && images.size() == 1) || (svg2 != null && svg2.size() == 1)) {
						element = svg.first();
						if (images != null && images.size() == 1) {
							element = images.first();
						} else {
							element = svg2.first();
						}
						imageUrl = element.attr("xlink:href");
						if (imageUrl.length() <= 0) {
							imageUrl = element.attr("src");
						}
						doc2.body().empty();
						Element div = doc2.createElement("div");
						div.attr("id", "div_img_container");
						Element img = doc2.createElement("img");
						img.attr("id", "img_center");
						img.attr("src", imageUrl);
						div.appendChild(img);
						doc2.body().appendChild(div);
						html = doc2.toString();
					}
				} else {
					Elements images = doc2.select("img");
					if ( images != null && images.size() == 1 ) {
						element = images.first();
						imageUrl = element.attr("src");
						doc2.body().empty();
						Element div = doc2.createElement("div");
						div.attr("id", "div_img_container");
						Element img = doc2.createElement("img");
						img.attr("id", "img_center");
						img.attr("src", imageUrl);
						div.appendChild(img);
						doc2.body().appendChild(div);
						html = doc2.toString();
					}
				}
			}
            // BookLife HTML passes through four string transforms in this order; the first two
            // reparse the document with jsoup and serialise it again.
            if (mIsBookLife) {
            	html = changeBLFontLevel(html);
            	html = changeFontClass(html);
            	html = wrapPunctuation(html);
            	html = adjustTableDiagonal(html);
			}

            loadHtml(html);
            
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(bufferedReader != null)
				FileUtil.safeClose(bufferedReader);
		}
	}
	
	/**
	 * Posts the load to the main thread. The base URL is the book folder, so relative image and
	 * style paths resolve against it.
	 */
	private void loadHtml(final String html) {
		
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mWebView.loadDataWithBaseURL("file://" + mHtmlPath, html,
							"text/html", "utf-8", null);
				}
			});
		}
	}
	
	private void setCssPadding() {
		if (isCoverPage()) {
			
			String coverPath = "";
			if (mDataProcessListener != null && 
					mDataProcessListener.getBookCoverUrl() != null &&
					!mDataProcessListener.getBookCoverUrl().equals("")) {
				coverPath = mHtmlPath + mDataProcessListener.getBookCoverUrl();
			} else {
				BookInfo bookInfo = getBookInfo();
				if (bookInfo != null && bookInfo.getBook_cover() != null) {
					coverPath = bookInfo.getBook_cover().replace("file://", "");
				} else {
					coverPath = mHtmlPath + "images/cover.jpg"; 
				}
			}
			
			File coverFile = new File(coverPath);
			boolean isSetFullWidth = false;
			
			if (coverFile.exists()) {
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					options.inSampleSize = 8;
					options.inPurgeable = true;
					options.inInputShareable = true;
					// With inJustDecodeBounds only the image header is read and no pixel data is
					// allocated; isSetFullWidth is set whether or not decoding succeeds.
					options.inJustDecodeBounds = true;	

					BitmapFactory.decodeFile(coverPath, options);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
				isSetFullWidth = true;
			}
	
			if (isSetFullWidth) {
				mJSClient.setCssFullImagePaddingStyle();
			} else {
				mJSClient.setCssDefaultImagePaddingStyle();
			}
			
		} else {
			mJSClient.setCssDefaultImagePaddingStyle();
		}
	}

	private void initHandler() {
		mHandler = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * Both converters return 0 when the WebView or the context is gone; callers that divide by the
	 * result, such as getPageByDrawlineId, need the view to be set up.
	 */
	private int getDensityIndependentValue(int value) {
		if (mWebView != null && contextRef.get() != null) {
			return (int) mWebView.getDensityIndependentValue(value, contextRef.get());
		} else {
			return 0;
		}
	}
	
	private int getDensityDependentValue(int value) {
		if (mWebView != null && contextRef.get() != null) {
			return (int) mWebView.getDensityDependentValue(value, contextRef.get());
		} else {
			return 0;
		}
	}
	
	/**
	 * Only a non-BookLife first chapter whose title exactly equals the literal cover title counts
	 * as a cover.
	 */
	private boolean isCoverPage() {
		// BookLife 沒有封面頁
		if (mIsBookLife) {
			return false;
		}
		return mIsFirstChapter && mChapterData.getChapterTitle().equals("封面");
	}
	
	/************ webview ************/
	
	// Notify WebView on Finish OnCreateLayout
	public void onChangeChapter() {
		// Sends the current page to the WebView's page-change path again after a chapter switch,
		// converting the pager index to a 1-based page the same way getCurrentPage does; it does
		// nothing before the page count is known.
		if (mIsCalculatePageCount) {	
			// 直排 & 已經初始頁面
			if (isVerticalMode() && mWebView != null) {			 
				if ((!mIsBookLife 
						&& isVerticalMode()) 
					|| (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) {
					int currentIndex = getRealPosition(mVerticalCurrentPosition) + 1;
					mWebView.sendOnPageChange(currentIndex);
				} else {
					mWebView.sendOnPageChange(mVerticalCurrentPosition + 1);
				}
			} else if (mWebView != null) {
				mWebView.sendOnPageChange();
			}
		}
	}
	
	// Change WebView Page
	public void changePage(double percent) {
		 // percent is the position within this chapter, from 0 to 100. In vertical mode the
		 // 0-based page becomes a pager index, reversed for non-BookLife and BookLife rtl layouts.
		 // A move to a neighbouring item animates, a longer jump does not, and selecting the
		 // current item again only regenerates its snapshot. Horizontal layouts page the WebView
		 // directly and announce the change.
		 int page = getPageByPercentInChapter(percent);
		 
		 // 直排 & 已經初始頁面
		 if (isVerticalMode() && !isCoverPage()) {
			 if (mVerticalViewPager == null) return;
			 if ((!mIsBookLife 
				 && isVerticalMode())
				 || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) {
				 // Example with 5 pages: page 1 maps to pager index 3.
				 page = getRealPosition(page);
				 if (page != mVerticalCurrentPosition) {
					 int delta = Math.abs(mVerticalCurrentPosition - page);
					 mVerticalViewPager.setCurrentItem(page, delta <= 1 ? true : false);
				 } else {
					 generateVerticalPageImage(page);
				 }
			 } else if (mIsBookLife && mDirection.equalsIgnoreCase("ltr")) {
				 if (page != mVerticalCurrentPosition) {
					 int delta = Math.abs(mVerticalCurrentPosition - page);
					 mVerticalViewPager.setCurrentItem(page, delta <= 1 ? true : false);
				 } else {
					 generateVerticalPageImage(page);
				 }
			 }
		 } else if (mWebView != null) {
			 mWebView.changePage(page, false);
			 mWebView.sendOnPageChange();
		 }
	}
	
	/** call activity data method **/

	private int getChapterCount(boolean isEPub3) {
		if (mDataProcessListener != null) {
			return mDataProcessListener.getChapterCount(isEPub3);
		} else {
			return 0;
		}
	}
	
	private int getChapterIndex(boolean isEPub3) {
		if (mDataProcessListener != null) {
			return mDataProcessListener.getChapterIndex(mPosition, isEPub3);
		} else {
			return 0;
		}
	}
	
	/** page control **/

	/**
	 * 取得目前書比例 * 注意此function最後Return是沒有%，從0.xxxx 開始
	 * 
	 * @return Current WebView Page Percent
	 */
	public double getPagePercent(int page) {
		// Returns a fraction, not a percent. It uses non-EPUB3 counts and one less than the
		// reported chapter count: with 11 chapters the count is 10, so each chapter spans 0.1, and
		// chapter index 3, page 2 of 5 gives 0.3 + 0.02 = 0.32. The last page of the last chapter
		// returns exactly 1.
		int chapterCount = getChapterCount(false) - 1;
		int chapterIndex = getChapterIndex(false);
		int pageCount = getPageCount();
		float chapterPercent = 1.0f / chapterCount;

		double currentChapterPercent = chapterIndex * chapterPercent;
		double pagePercent = ((chapterPercent / pageCount) * (page - 1));
		if (chapterCount == (chapterIndex + 1) && pageCount == (page)) {
			currentChapterPercent = 1;
			pagePercent = 0;
		}

		return currentChapterPercent + pagePercent;
	}

	/**
	 * 取得目前書比例 * 注意此function最後Return是沒有%，從0.xxxx 開始
	 * 
	 * @return Current WebView Page Percent
	 */
	public double getPagePercent(int page, boolean isEPub3) {
		// Same calculation with the full chapter count for the given EPUB kind: with 10 chapters,
		// index 9 on page 4 of 4 returns 1, and index 2 on page 1 returns 0.2.
		int chapterCount = getChapterCount(isEPub3);
		int chapterIndex = getChapterIndex(isEPub3);
		int pageCount = getPageCount();
		float chapterPercent = 1.0f / chapterCount;

		double currentChapterPercent = chapterIndex * chapterPercent;
		double pagePercent = ((chapterPercent / pageCount) * (page - 1));
		if (chapterCount == (chapterIndex + 1) && pageCount == (page)) {
			currentChapterPercent = 1;
			pagePercent = 0;
		}

		return currentChapterPercent + pagePercent;
	}


	/**
	 * 依全書比例取得章內第幾頁
	 */
	public int getPageByPercent(double percentFromBook, boolean isEpub3) {
		// Returns a 1-based page for a whole-book percent from 0 to 100. Example with 4 chapters:
		// 37.5 falls in chapter index 1, each chapter spanning 25, which leaves 12.5. With 5 pages
		// each page spans 5, so 2.5 pages gives page index 2 and the method returns 3. A remainder
		// above 0.99998 is rounded up to absorb floating-point error.
		if (percentFromBook >= 100) return getPageCount();
		
		int allChapterCount 	= getChapterCount(isEpub3);
		int currentChapter  	= getChapterByPercent(percentFromBook, isEpub3) - 1; // ture chapter is 0 base.
		 
		// how many percent width uesd by chapter.
		double perChapterRange  = (double)100 / allChapterCount;
		// how many percent remind used by this chapter.
		double thisChapterRange  	= percentFromBook - (perChapterRange * currentChapter);
		// how many page total by this chapter.
		int pageCount           = getPageCount();
		// how many percent width should uesd by per page on this chapter.
		double perPageRange     	= perChapterRange/pageCount;
		// let see how many page should show on.
		double currentPage  	= thisChapterRange/perPageRange;
		// 若百分比位於兩頁百分比正中間, 會回不到正確頁次.
		int page = (int)(currentPage);
		if((currentPage-page)>0.9999800f) {
			// 已經近一頁了
			page++;
		}
		// 則是chapter base 所以要+1.
		return  page+1;
	}

	/**
	 * 依章內比例取得第幾頁 (0 base)
	 */
	public int getPageByPercentInChapter(double percentFromChapter) {
		// Turns a chapter percent into a 0-based page. Both sides are truncated to 12 decimals
		// with US formatting, so the parsed string always uses a dot, and the result is the last
		// page whose start fraction is not above the target. Example: 50 with 4 pages gives 0.5;
		// the starts are 0, 0.25, 0.5 and 0.75, so the result is page 2. Zero, a negative percent
		// or a chapter with no pages gives 0; if parsing failed, the default of 1 would select the
		// last page.
		double percentFromChapterFormated = 1;
		NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
		numberFormat.setRoundingMode(RoundingMode.DOWN);
		numberFormat.setMaximumFractionDigits(12);
		try{
		    percentFromChapterFormated = Double.valueOf(numberFormat.format(percentFromChapter/100));
		} catch (NumberFormatException e) {}

		int page = 0;
		int pageCount = getPageCount();
		// Sometimes it has no page
		if (percentFromChapterFormated > 0 && pageCount > 0) {
		double pagePercent = Double.valueOf(numberFormat.format(1.0 / pageCount));
		for (int currentPage = 0; currentPage < pageCount; currentPage++) {
			double currentPercent = Double.valueOf(numberFormat.format(currentPage * pagePercent));
			if (currentPercent <= percentFromChapterFormated) page = currentPage;
			else break;
		}
		}
		return page;
	}

	/**
	 * 依全書比例取得第幾章
	 */
	public int getChapterByPercent(double percentFromBook, boolean isEpub3) {
		// Returns a 1-based chapter number. Example with 4 chapters: 30 gives 30 / 25 = 1.2,
		// truncated to 1; the product 25 × 1.2 gives back 30, which passes the final test and
		// raises the result to 2. A fraction above 0.99999 is rounded up first, so 49.9999999
		// still counts as chapter 3.
		int allChapterCount 	= getChapterCount(isEpub3);
		// how many percent width uesd by chapter.
		double perChapterRange  = (double)(100F / allChapterCount);
		// let see how many chapter should show on.
		double currentChapter  	= percentFromBook/perChapterRange;
		// 若百分比位於兩頁百分比正中間, 會回不到正確頁次.
		int chapter = (int)(currentChapter);
		if((currentChapter-chapter)>0.99999) {
			// 已經近一章了
			chapter++;
		}
		double currentChapterPercent = perChapterRange * currentChapter;
		if(percentFromBook >= (int) currentChapterPercent || Math.abs(percentFromBook - currentChapterPercent) <= 0.00001f ){
			chapter++;
		}
		// 則是chapter base 所以要+1.
		return  chapter;
	}
		
	/**
	 * Get Current Book Percent
	 * @return Current Book Percent  
	 */
	public double getCurrentPagePercent() {
		// Uses EPUB3 chapter counts, unlike the page-change path, which uses the single-argument
		// overload.
		return getPagePercent(getCurrentPage(), true);
	}
	
	/**
	 * Get Next Page Book Percent
	 * @return Next Page Book Percent  
	 */
	public double getNextPagePercent() {

		return getPagePercent(getCurrentPage() + 1, true);
	}

	/**
	 * Get Current Page in Chapter
	 * @return Current Page (1 base)
	 */
	public int getCurrentPage() {
		// Returns a 1-based page. In reversed vertical layouts the pager index is mirrored, so
		// with 5 pages index 0 is page 5. BookLife ltr uses the index plus one, horizontal mode
		// asks the WebView, and before the WebView exists the result is 1.
		int page = 1;
		
		if ((!mIsBookLife 
			&& isVerticalMode()) 
			|| (mIsBookLife && isVerticalMode() && mDirection.equalsIgnoreCase("rtl"))) {
			page = getRealPosition(mVerticalCurrentPosition) + 1;
		} else if (mIsBookLife && isVerticalMode() && mDirection.equalsIgnoreCase("ltr")) {
			page = mVerticalCurrentPosition + 1;
		} else if (mWebView != null) {
			page = mWebView.getCurrentPage();
		}
		return page;
	}
	
	/**
	 * Get Page Count
	 * @return Page Count
	 */
	public int getPageCount() {
		if (mWebView != null) {
			return mWebView.getPageCount();
		} else {
			return 0;
		}
	}
	
	/**
	 * 判斷WebView是否為最左邊頁
	 * @return isScrollLeftmostPage
	 */
	public boolean isWebViewScrollLeftmostPage() {
		// Without a WebView both edge checks report true, as if the view were already at the edge.
		if (mWebView != null) {
			return mWebView.isScrollLeftmostPage();
		} else {
			return true;
		}
	}
	
	/**
	 * 判斷WebView是否為最右邊頁
	 * @return isScrollRightmostPage
	 */
	public boolean isWebViewScrollRightmostPage() {
		if (mWebView != null) {
			return mWebView.isScrollRightmostPage();
		} else {
			return true;
		}
	}
	
	/**
	 * Return is Complete Load
	 * @return mIsInitScreenSize
	 */
	public boolean isInitScreenSize() {
		return this.mIsInitScreenSize;
	}

	/**
	 * Return web view is in selection mode
	 * @return
	 */
	public boolean isInSelectionMode() {
		if (mWebView != null) {
			return mWebView.isInSelectionMode();
		} else {
			return true;
		}
	}
	
	/**
	 * Return is on ver. mode
	 * @return
	 * (單頁 ? 直軸 : 橫軸)
	 */
	private boolean isVerticalMode() {
		// BookLife books read their own vertical flag; without settings the view counts as
		// horizontal.
		return (mBookSettingData != null)  
				&& (mIsBookLife ? mBookSettingData.isBLVertical() : mBookSettingData.isVertical());
	}
	
	/**
	 * 取得目前WebView Cahce圖片
	 * @return 
	 * 目前WebView Cahce圖片
	 */
	public Bitmap getCurrentPageCatch() {
		// Returns the scaled snapshot from getDrawingCacheBitmap, which also overwrites
		// autoMakeCover.png in the book folder; the result is null without a WebView or context,
		// or when the capture fails.
		if (mWebView != null && contextRef.get() != null) {
			return getDrawingCacheBitmap();
		} else {
			return null;
		}
	}

	/************ vertical mode ************/
	
	private void initVerticalMode() {
		// Builds the snapshot pager on top of the WebView once the page count is known, replacing
		// any previous queue manager.
		mVerticalGenerateQueueManager = new VerticalPageImageGenerator();
		
		if (mDataProcessListener != null && mHandler != null) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					// create layout
					LayoutInflater inflater = LayoutInflater.from(getContext());  
			    	mVerticalContentLayout = inflater.inflate(R.layout.epub_reader_vertical_content_layout, null); 
			    	addView(mVerticalContentLayout);
			    	
			    	// The adapter is sized from the WebView's page count, so this must run after
			    	// calculatePageCount; touches on its pages come back through
			    	// mVerticalPageListener.
			    	mVerticalPreviewAdapter = new EPubVerticalPreviewAdapter(
			    													getContext(), 
			    													mWebView.getPageCount(),
			    													mBookSettingData,
			    													mVerticalPageListener,
			    													mIsBookLife,
																	mLargeImage, mDirection);
			    	
			    	// find view
			    	mVerticalViewPager = (PDFViewPager) mVerticalContentLayout.findViewById(R.id.epub_vertical_view_pager);
			    	mVerticalViewPager.setAdapter(mVerticalPreviewAdapter);
			    	mVerticalPreviewAdapter.setViewPager(mVerticalViewPager);
					mVerticalPreviewAdapter.setLargeImageScrollViewListener(new LargeImageScrollView.LargeImageScrollViewListener() {
						@Override
						public void setPosition(LargeImageScrollView.CurrentPosition position) {
							mLargeImagePositionListener.setLargeImagePosition(position);
						}
					});
			    	
			    	if (mIsBookLife) {
			    		mVerticalViewPager.setBookLifePagerListener(new PDFViewPager.BookLifePagerListener() {
	
							@Override
							public boolean isLargeImage() {
								return !mLargeImage.equals("");
							}

							@Override
							public boolean isFmatter() {
								return getPageType() == PageType.FMATTER;
							}

							@Override
							public boolean isTitlePage() {
								return getPageType() == PageType.TITLE_PAGE;
							}
			    		});
			    	}
			    	
	
			    	mVerticalViewPager.setPDFViewPagerListener(new PDFViewPager.PDFViewPagerListener() {
						
						@Override
						public boolean isOnRightSide() { return true; }
						
						@Override
						public boolean isOnLeftSide() { return true; }
						
						@Override
						public boolean filterOnTouch() { return false; }
	
						@Override
						public boolean pagerCanScroll() { return true; }
			    	});
			    	
			    	// The listener is also kept in mOnPageChangeListener so that
			    	// onJumpPageFinished can trigger a selection directly. Selecting a page
			    	// records its index and queues snapshot generation; any pixel movement marks a
			    	// drag, which clears when the pager leaves the dragging state.
			    	mVerticalViewPager.setOnPageChangeListener(mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
						
						@Override
						public void onPageSelected(int position) {
							mVerticalCurrentPosition = position;
							generateVerticalPageImage(mVerticalCurrentPosition);
						}
						
						@Override
						public void onPageScrolled(int position, float positionOffset,
								int positionOffsetPixels) {
							if (positionOffsetPixels > 0) {
								mIsVerticalScrolled = true;
							}
						}
						
						@Override
						public void onPageScrollStateChanged(int state) {
							if (state != ViewPager.SCROLL_STATE_DRAGGING) {
								mIsVerticalScrolled = false;
							}
						}
					});
			    	
			    	mIsInitVerticalPreview = true;

					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (mPageEventListener != null) {
								mPageEventListener.onPageInitFinished(mPosition);
							}
						}
					},300);
				}
				
			});
		}
	}
	
	/**
	 * Mirrors a 0-based index across the page count: with 5 pages, 0 and 4 swap, as do 1 and 3.
	 * The same formula turns a pager index into a page and a page into a pager index; it returns 0
	 * without a WebView.
	 */
	private int getRealPosition(int position) {
		return (mWebView != null) ? 
				(mWebView.getPageCount() - 1) - position : 0;
	}
	
	/**
	 * Queues the page before the given index, and the generator then chains: generating index − 1
	 * queues index + 1, which in turn queues the index itself, as the delta check at the end of
	 * generate shows. Each add stops pending items, so only the newest chain runs. When the index
	 * is the selected one, its 1-based page is sent to the WebView at once.
	 */
	private void generateVerticalPageImage(int position) {
		mVerticalGenerateQueueManager.add(position - 1);
		
		if (position == mVerticalCurrentPosition) {
			if ((!mIsBookLife 
				&& isVerticalMode()) 
				|| (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) {
				mWebView.sendOnPageChange(getRealPosition(position) + 1);
			} else {
				mWebView.sendOnPageChange(position + 1);
			}
		}
	}
	
	/**
	 * Posted to the main thread; if the adapter has no page object for that index, the image is
	 * not shown.
	 */
	private void showVerticalPageImage(final int position, final String path) {
		if (mVerticalPreviewAdapter != null && mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					EPubVerticalPreviewPage page = mVerticalPreviewAdapter.getPage(position);
					if (page != null) {
						page.showPageImage(path);
					}
				}
			});
		}
	}

	/**
	 * Queues only the selected index, which is generated directly without the chain through its
	 * neighbours.
	 */
	public void resumeVerticalViewPager() {
		if (!isCoverPage() && isVerticalMode() && mIsInitVerticalPreview ) {
			mVerticalGenerateQueueManager.add(mVerticalCurrentPosition);
		}
	}

	public void pauseVerticalViewPager() {
		if (!isCoverPage() && isVerticalMode()) {
			if (mVerticalPreviewAdapter != null) {
				mVerticalPreviewAdapter.clearAllPage();
			}
		}
	}
	
	private String getVerticalDirPath() {
		return BookManager.getInstance().getEPubBookVerticalImageDir(mChapterData.getBookId());
	}
	
	/**
	 * Names each snapshot by the SHA-1 of the chapter id followed by the page index, written as 40
	 * lowercase hex digits with leading zeros kept (byte 0x0a becomes "0a"). If SHA-1 is
	 * unavailable, the plain joined string is used. Chapter id "12" with page 3 hashes the string
	 * "123".
	 */
	private String getVerticalImagePath(int page) {
		String name = mChapterData.getChapterId() + page;
		String mdName = name;
		MessageDigest md;
		try {
			md = MessageDigest.getInstance( "SHA1");
			byte[] digest     = md.digest(name.getBytes());
			StringBuilder sb  = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				int character = b & 0xFF;
				if (character < 0x10) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(character));
			}
			mdName = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return getVerticalDirPath() + File.separator + mdName;
	}
	
	/**
	 * Wraps a PriorityQueueManager that runs one snapshot job per queued index; generateFailCount
	 * is shared by all jobs and counts consecutive retries for blank or missing images.
	 */
	private class VerticalPageImageGenerator {
		private PriorityQueueManager    mQueueManger;
		private int 					generateFailCount = 0;
		
		public VerticalPageImageGenerator() {
			mQueueManger = new PriorityQueueManager();
		}
		
		/**
		 * Stops every queued and running item before adding a new one, so only the latest request
		 * survives. The priority joins the index, "000" and the clock digits after the fourth:
		 * index 2 with the clock string 123456789012 gives 200056789012.
		 */
		public void add(int position) {  
			mQueueManger.stopAllItems();
			String temp    = String.valueOf(System.currentTimeMillis()+1);
			temp = temp.substring(4, temp.length());
			item queueItem = new item(Long.parseLong(position+"000" + temp), position);
			mQueueManger.addQueueItem(queueItem);
		}
		
		public class item extends QueueItem {
			
			private boolean isStopGenerate = false;
			private int  position;
			private long id = -1;
			private Bitmap catchHiddenBmp;
			private Bitmap resizedBitmap;

			public item(long priority, int position, Bitmap catchHiddenBmp) {
				super(priority);
				this.position = position;
				this.catchHiddenBmp = catchHiddenBmp;
			}
			
			/**
			 * This is the constructor add uses, and it also records the priority as id; the other
			 * one stores a bitmap and leaves id at -1.
			 */
			public item(long priority,int position) {
				super(priority);
				this.id = priority;
				this.position = position;
			}

			@Override
			protected void execute() throws Exception {
				generate(position);
			}

			/**
			 * Only sets a flag, which generate checks between its slow steps before it abandons
			 * the job.
			 */
			@Override
			protected void stopQueueItem() throws Exception {
				isStopGenerate = true;
			}

			private void clearBitmap(){
				if (catchHiddenBmp != null && !catchHiddenBmp.isRecycled()){
					catchHiddenBmp.recycle();
					catchHiddenBmp = null;
				}
				if (resizedBitmap != null && !resizedBitmap.isRecycled()){
					resizedBitmap.recycle();
					resizedBitmap = null;
				}
			}

			private boolean checkIsStopGenerate() {
				if (isStopGenerate) {
					return true;
				} else {
					return false;
				}
			}
			
			/**
			 * Moves the WebView to the requested page, mirrored for reversed layouts, with
			 * animation only for the selected index. Unless the hashed file already exists, it
			 * waits 500 ms, captures the drawing cache and writes it as an RGB_565 copy in PNG
			 * form.
			 */
			private void generate(int position) {
				if (mWebView != null && !checkIsStopGenerate()) {

					String path = getVerticalImagePath(position);

					if (position < 0 || position >= mWebView.getPageCount()) {
						// do nothing
					} else {
						if ((!mIsBookLife
								&& isVerticalMode())
								|| (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) {

							int realPosition = getRealPosition(position);
							mWebView.changePage(realPosition, (position == mVerticalCurrentPosition) ? true : false);
						} else {
							mWebView.changePage(position, (position == mVerticalCurrentPosition) ? true : false);
						}

						// isSameColor starts true and is cleared only when a fresh capture has two
						// neighbouring pixels that differ, so a file that already existed keeps it
						// true.
						boolean isSameColor = true;
						if (!(new File(path).exists())) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							if (checkIsStopGenerate()) return;

							mWebView.setDrawingCacheEnabled(true);
							catchHiddenBmp = mWebView.getDrawingCache(true);
							if (catchHiddenBmp != null) {
								try {
									FileOutputStream out;
									resizedBitmap = catchHiddenBmp.copy(Bitmap.Config.RGB_565, false);

									// Check is single-color page
									long startTime = System.currentTimeMillis();
									int width = resizedBitmap.getWidth();
									int height = resizedBitmap.getHeight();
									int size = width * height;
									int pixels[] = new int[size];
									resizedBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
									out:
									for (int i = 0; i < size - 1; i++) {
										if (pixels[i] != pixels[i + 1]) {
											isSameColor = false;
											break out;
										}
									}
									long endTime = System.currentTimeMillis();

									// Write to path
									mWebView.setDrawingCacheEnabled(false);
									if (resizedBitmap != null) {
										if (checkIsStopGenerate()) {
											clearBitmap();
											return;
										}

										out = new FileOutputStream(path);
										resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
										out.close();
									}
								} catch (NullPointerException ne) {
									ne.printStackTrace();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
								clearBitmap();
							}

						}
						File imgFile = new File(path);
						// 圖檔不存在，或為單色且檔案過小時重新產生 (最多 6 次)
						if (imgFile.exists() && (!isSameColor || (generateFailCount >= 6 || imgFile.length() > 15000))) {
							showVerticalPageImage(position, path);
						} else {
							generateFailCount++;
							if (imgFile.exists()) {
								imgFile.delete();
							}
							// 片面的截圖，重新跑一次，確保圖片有被產生！
							mVerticalGenerateQueueManager.add(position);
							return;
						}
					}
					// Success resets the retry counter, and then neighbours are queued: after the
					// page before the selected one comes the page after it, and after that the
					// selected page itself.
					generateFailCount = 0;

					if (checkIsStopGenerate()) return;

					// 多產生預覽的頁
					int delta = mVerticalCurrentPosition - position;
					if (delta == -1)
						mVerticalGenerateQueueManager.add(mVerticalCurrentPosition);
					else if (delta == 1)
						mVerticalGenerateQueueManager.add(mVerticalCurrentPosition + 1);
				}
			}
		}
		
	}	
	
	/************ First Change Page ************/
	
	private void startFirstChangePage() {
		// 頁數計算完成後才指定頁面
		if (mIsCalculatePageCount) {
			// Sets up the TTS menu first. It then either consumes a pending anchor jump for this
			// file from the activity's static jumpTAG, or restores the saved reading percent,
			// which changePage treats as a percent within this chapter. Finally it reports
			// onPageFinished. Clearing jumpTAG means the jump fires in one chapter only.
			initTTSMenu();
			
			// if has chapter tag then change
			if (NewEpubReaderActivity.jumpTAG != null && NewEpubReaderActivity.jumpTAG.first != null
					&& mChapterData.getHtmlFileName().equalsIgnoreCase(NewEpubReaderActivity.jumpTAG.first)) {
				mJSClient.jumpTag(NewEpubReaderActivity.jumpTAG.second);
				NewEpubReaderActivity.jumpTAG = null;
			} else {
				if (mDataProcessListener != null) {
					changePage(mDataProcessListener.getReadingPercent(mPosition));
					
				} else {
					changePage(0);
				}
			}
			
			if (mPageEventListener != null) {
				mPageEventListener.onPageFinished(mPosition);
			}
			
		}
	}
	
	/**
	 * Lets the host trigger the pending anchor jump when this chapter is already loaded; the tag
	 * is consumed only when its file name matches this chapter, ignoring case.
	 */
	public void onNotifyJumpTag() {
		if (NewEpubReaderActivity.jumpTAG != null && NewEpubReaderActivity.jumpTAG.first != null
				&& mChapterData.getHtmlFileName().equalsIgnoreCase(NewEpubReaderActivity.jumpTAG.first)) {
			mJSClient.jumpTag(NewEpubReaderActivity.jumpTAG.second);
			NewEpubReaderActivity.jumpTAG = null;
		}
	}
	
	/**
	 * Sends links opened from outside through the same JS link handler, so they follow the same
	 * anchor and jumpTAG rules.
	 */
	public void openLink(String url) {
		if (mJSListener != null) {
			mJSListener.onClickLink(url);
		}
	}
	
	/**
	 * Returns the ids of highlights whose offset lies inside the current page. The page size is
	 * the height for non-BookLife vertical and BookLife rtl layouts and the width otherwise, in
	 * density-independent units; page 3 with a 400-unit page covers offsets 800 to 1199. An empty
	 * or missing list gives an empty result.
	 */
	public ArrayList<Long> getCurrectPageHighLightID() {
		ArrayList<Long> list = new ArrayList<Long>();
		if (mHighLightTagList != null && mWebView != null) {

			int usePixel = -1;
			if ((!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) {
				usePixel           = (mScreenHeight);
			} else {
				usePixel           = (mScreenWidth);
			}
			if (mHighLightTagList.size() <= 0 || usePixel <= 0) {
				return list;
			}
			// find current page range
			int usePixels = (( getCurrentPage() - 1) * getDensityIndependentValue(usePixel));
			int width = (getDensityIndependentValue(usePixel));
			for (int i = 0; i < mHighLightTagList.size(); i++) {
				if (mHighLightTagList.get(i) != null) {
					int offsetLeft = mHighLightTagList.get(i).offsetLeft;
					if (offsetLeft >= usePixels && offsetLeft < usePixels + width) {
						list.add(mHighLightTagList.get(i).id);
					}
				}
			}
			
		}

		return list;
	}
	
	/**
	 * Finds the 1-based page of a highlight by dividing its offset by the page size, so offset
	 * 1500 with a 400-unit page gives page 4. An unknown id or an empty list gives 1.
	 */
	public int getPageByDrawlineId(final long id) {
		if (mHighLightTagList == null || mHighLightTagList.size() <= 0) return 1;
		
		int usePixel = -1;
		if ((!mIsBookLife 
			&& isVerticalMode()) 
			|| (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) {
			usePixel           = (mScreenHeight);
		} else {
			usePixel           = (mScreenWidth);
		}
		usePixel = getDensityIndependentValue(usePixel);
		
		for (int i = 0; i < mHighLightTagList.size(); i++) {
			if (mHighLightTagList.get(i) != null && mHighLightTagList.get(i).id == id) {
				return 1 + (mHighLightTagList.get(i).offsetLeft / usePixel);
			}
		}
		return 1;
	}
	
	/**
	 * Clears the WebView's content, history and caches but keeps the instance attached to this
	 * layout.
	 */
	public void clearWebView() {
		if (mWebView != null) {
			mWebView.stopLoading();
			mWebView.clearView();
			mWebView.clearHistory();
			mWebView.clearCache(true);
			mWebView.clearMatches();
			mWebView.clearFormData();
			mWebView.freeMemory();
		}
	}

	/**
	 * 取得 Book Info
	 * @return 
	 * Book Info
	 */
	private BookInfo getBookInfo(){
		
		// Looks up the book info for the current user and this chapter's book id through
		// BookLogic; callers check for a null result.
		BookInfo bookInfo = null;
		bookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), mChapterData.getBookId());
		
		return bookInfo;
	}

	/**
	 * 將章節檔案重新混淆
	 */
	private void obfuscate(String url) {

		// Imported books are never protected, which matches loadPage restoring only non-imported
		// books. An empty URL is ignored and a malformed one is logged.
		if (mIsImportBook) {
		    return;
        }

		try {
			if ("".equals(url)) return;
            URL myFileUrl = new URL(url);
            File file = new File(myFileUrl.getFile());
            ContentProtecter contentProtecter = ContentProtecter.getInstance(myFileUrl.getFile(), true, (int) file.length());
            contentProtecter.obfuscate();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fraction of the chapter that lies before the given 1-based page: page 1 gives 0, and page 6
	 * of 10 gives 0.5.
	 */
	private double getPercentInChapter(int page, int realPageCount) {
		return (double) (page - 1) / realPageCount;
	}

	/**
	 * 將目前頁面highlight的資訊回傳restory
	 * @param postCurrentPage
	 */
	public void restoryHighLight(ArrayList<String> postCurrentPage) {
			if (mJSClient != null) {
				mJSClient.restoryHighLight(postCurrentPage);
		}
		
	}

	/**
	 * 取得目前WebView畫面並縮小存為 autoMakeCover.png
	 */
	private Bitmap getDrawingCacheBitmap() {
		// Uses the same scaling as the cover capture: 3 / density times 0.25 on pads or 0.35 on
		// phones, capped at 0.7. The full-size cache bitmap is recycled and the scaled one
		// returned; if an exception occurs, the result may be null.
		mWebView.setDrawingCacheEnabled(true);
		mWebView.buildDrawingCache(true);
		Bitmap bmCatch = mWebView.getDrawingCache(true);
		Bitmap resizeBmp = null;
		if (bmCatch != null) {
			try {
				String imgUrl = mHtmlPath + "autoMakeCover.png";
				//獲取寬高
				WindowManager wm = (WindowManager) contextRef.get().getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				DisplayMetrics dm = new DisplayMetrics();
				display.getMetrics(dm);
				float density  = dm.density;
				FileOutputStream out = new FileOutputStream(imgUrl);
				float ratio = 0f;
				if (SystemManager.getInstance().isPad()) {
					ratio = (float)((3.0f/density)*0.25);
				} else {
					ratio = (float)((3.0f/density)*0.35);
				}
				if (ratio >= 0.7f) ratio = 0.7f;
				//縮放圖檔
				resizeBmp = Bitmap.createScaledBitmap(bmCatch, (int) (bmCatch.getWidth() * ratio),
						(int) (bmCatch.getHeight() * ratio), true);
				resizeBmp.compress(Bitmap.CompressFormat.PNG, 25, out);
				out.close();
				if (bmCatch != null && !bmCatch.isRecycled()) {
					bmCatch.recycle();
				}
			} catch (NullPointerException ne) {
				ne.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		mWebView.setDrawingCacheEnabled(false);
		return resizeBmp;
	}

	/**
	 * The first finished load is the empty measuring page: it records the layout size, chooses the
	 * padding style and starts loadPage. Every later finished load, which is the real chapter,
	 * asks the JS client to apply its CSS setup.
	 */
	private class mWebViewClient extends WebViewClient {
		
		@Override
		public void onPageFinished(WebView view, final String url) {
			if (!mIsInitScreenSize) {
				mIsCalculatePageCount = false;
				mIsInitScreenSize = true;
				// getWidth and getHeight give this FrameLayout's size in pixels, so the layout
				// must already be measured when the empty page finishes loading.
				mScreenWidth         = getWidth();
				mScreenHeight        = getHeight();
				setCssPadding();
				loadPage();

			} else {
				mJSClient.sendInitCSS();
			}
		}
	}
	
	private class mWebChromeClient extends WebChromeClient {
	}
	
	/**
	 * These icon setters do nothing when TTS is unavailable or before initTTSMenu has created the
	 * views; the image change itself is posted to the main thread.
	 */
	public void setTTSPlayBtnToPlay() {
		if (!isCanPlayTTS()) return;
		if (mPopupBtnTTSPlay != null){
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mPopupBtnTTSPlay.setImageResource(R.drawable.tts_play_btn);
				}
			});
		}
	}

	public void setTTSPlayBtnToPause() {
		if (!isCanPlayTTS()) return;
		if (mPopupBtnTTSPlay != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mPopupBtnTTSPlay.setImageResource(R.drawable.tts_pause_btn);
				}
			});
		}
	}
	
	public void setTTSMenuToPlaying() {
		if (!isCanPlayTTS()) return;
		if (mBtnPopupMenu != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mBtnPopupMenu.setImageResource(R.drawable.tts_voice);
				}
			});
		}
	}
	
	public void setTTSMenuToNoPlay() {
		if (!isCanPlayTTS()) return;
		if (mBtnPopupMenu != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mBtnPopupMenu.setImageResource(R.drawable.tts_no_voice);
				}
			});
		}
		
	}
	
	/**
	 * Brings the play icon in line with the current TTS state, then shows the popup anchored to
	 * the menu button through PopupAnimation.
	 */
	private void togglePopupMenu() {
		if (!isCanPlayTTS()) return;
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (mDataProcessListener != null) {
					if (mDataProcessListener.isTTSPlaying()) {
						setTTSPlayBtnToPause();
					} else {
						setTTSPlayBtnToPlay();
					}
					
				}
				PopupAnimation.showAtLocationByTop(mPopupWindow, mBtnPopupMenu);
			}
		});
		
	}
	
	private boolean isCanPlayTTS() {
		return (mDataProcessListener != null) && mDataProcessListener.isCanPlayTTS();
	}
	
	/**
	 * Creates a 40 dp menu button at the bottom left, 12 dp from the left edge and 46 dp from the
	 * bottom, plus a 40 × 150 dp popup with play, stop and speed buttons, and fills the speed
	 * lists. Covers get no menu.
	 */
	private void initTTSMenu() {
		if (!isCanPlayTTS()) return;
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (!isCoverPage() && contextRef.get() != null) {
					// popup button
					mBtnPopupMenu = new ImageView(contextRef.get());
					mBtnPopupMenu.setImageResource(R.drawable.tts_no_voice);
					mBtnPopupMenu.setVisibility(View.VISIBLE);
					int size = getDensityDependentValue(40);
					FrameLayout.LayoutParams menuLayoutParams = new FrameLayout.LayoutParams(size, size);
					// layout param
					menuLayoutParams.gravity                  = Gravity.BOTTOM | Gravity.LEFT;
					menuLayoutParams.leftMargin               = getDensityDependentValue(12);
					menuLayoutParams.bottomMargin             = getDensityDependentValue(46);
					
					NewEPubRenderView.this.addView(mBtnPopupMenu, menuLayoutParams);
					
					// popup
					mPopupWindow = PopupAnimation.getPopupAnimation(  
		            										contextRef.get(),
		            										R.layout.reader_popup_epub, 
		            										getDensityDependentValue(40),
		            										getDensityDependentValue(150));
		            
					View contentView = mPopupWindow.getContentView();  
					mPopupBtnTTSPlay  = (ImageView) contentView.findViewById(R.id.btn_tts_play);
					mPopupBtnTTSStop  = (ImageView) contentView.findViewById(R.id.btn_tts_stop);
					mPopupBtnTTSSpeed = (ImageView) contentView.findViewById(R.id.btn_tts_speed);

					int tts_speed_10 = R.drawable.speed_10;
					int tts_speed_12 = R.drawable.speed_12;
					int tts_speed_15 = R.drawable.speed_15;
					int tts_speed_20 = R.drawable.speed_20;
					int tts_speed_05 = R.drawable.speed_05;
					int tts_speed_08 = R.drawable.speed_08;

					mTtsSeppdImageList.clear();
					mTtsSeppdImageList.add(tts_speed_10);
					mTtsSeppdImageList.add(tts_speed_12);
					mTtsSeppdImageList.add(tts_speed_15);
					mTtsSeppdImageList.add(tts_speed_20);
					mTtsSeppdImageList.add(tts_speed_05);
					mTtsSeppdImageList.add(tts_speed_08);

					mTtsSeppdRateList.clear();
					mTtsSeppdRateList.add(1.0f);
					mTtsSeppdRateList.add(1.2f);
					mTtsSeppdRateList.add(1.5f);
					mTtsSeppdRateList.add(2.0f);
					mTtsSeppdRateList.add(0.5f);
					mTtsSeppdRateList.add(0.8f);

					// The speed icon starts from the saved rate; a rate that is not one of the six
					// falls back to the 1.0 icon.
					HashMap<Float, Integer> spdMap = new HashMap<>();
					for (int index = 0; index < mTtsSeppdRateList.size(); index++) {
						spdMap.put(mTtsSeppdRateList.get(index), mTtsSeppdImageList.get(index));
					}
					Integer currentIcon = spdMap.getOrDefault(UserPreferencesManager.getInstance().getPrefTTSSpeechRate(), tts_speed_10);
					if (currentIcon != null) mPopupBtnTTSSpeed.setImageResource(currentIcon);

					mBtnPopupMenu.setOnClickListener(mPopupMenuClickListener);
					mPopupBtnTTSPlay.setOnClickListener(mPopupMenuClickListener);
					mPopupBtnTTSStop.setOnClickListener(mPopupMenuClickListener);
					mPopupBtnTTSSpeed.setOnClickListener(mPopupMenuClickListener);
				}
			}
		});
	}
	
	/**
	 * In vertical mode LEFT moves to the next pager item and RIGHT to the previous one, animated
	 * according to the page-turning preference; otherwise the WebView scrolls by itself.
	 */
	public void scrollOnePage(PageScrollDirection direction) {
		boolean animate = UserPreferencesManager.getInstance().getPrefPageTurningAnimation();
		if (isVerticalMode() && mVerticalViewPager != null) {
			if (direction == PageScrollDirection.LEFT) {
				mVerticalViewPager.setCurrentItem(mVerticalCurrentPosition + 1, animate);
			} else if (direction == PageScrollDirection.RIGHT) {
				mVerticalViewPager.setCurrentItem(mVerticalCurrentPosition - 1, animate);
			}
		} else {
			mWebView.scrollOnePage(direction);
		}
	}

	public enum PageScrollDirection {
		LEFT, RIGHT
	}
	
	/**
	 * Replaces the marker classes mfont and gfont with an inline font-family style, serif and sans
	 * families respectively, overwriting any existing style attribute. The loop visits every
	 * element and the helper also recurses into children, so once an element's marker class is
	 * removed, later visits find nothing to change.
	 */
	private String changeFontClass(String html)
	{
		Document document = Jsoup.parse(html);
		Elements ltr = document.select("*");
		if (ltr != null && ltr.size() > 0) {
			for (Element element : ltr) {
				Elements ltrs = element.children();
				String fontClass = element.attr("class");
				if (fontClass.contains("mfont"))
				{
					element.removeClass("mfont");
					element.attr("style", "font-family: 'dfpt_serif';");
				}
				else if (fontClass.contains("gfont"))
				{
					element.removeClass("gfont");
					element.attr("style", "font-family: 'dfpt_sans';");
				}
				// setp into chidren
				if (ltrs != null && ltrs.size() > 0) {
					_changeFontClass(ltrs);
				}
			}
		}
		return document.toString();
	}

	private void _changeFontClass(Elements element)
	{
		for (Element ltr : element) {
			Elements ltrs = ltr.children();
			String fontClass = ltr.attr("class");
			if (fontClass.contains("mfont"))
			{
				ltr.removeClass("mfont");
				ltr.attr("style", "font-family: dfpt_serif;");
			}
			else if (fontClass.contains("gfont"))
			{
				ltr.removeClass("gfont");
				ltr.attr("style", "font-family: dfpt_sans;");
			}
			// setp into chidren
			if (ltrs != null && ltrs.size() > 0) {
				_changeFontClass(ltrs);
			}
		}
	}

	/**
	 * Adds a font-size class to the first div.main according to the JS client's font level, from
	 * font-060per at level 1 to font-180per at level 11; level "7" gives font-100per. At level 6,
	 * one device model identified by its Build fields gets font-087per instead of font-090per. The
	 * document is serialised again only when a div.main exists.
	 */
	private String changeBLFontLevel(String html) {
		String level = mJSClient.getFontLevel();
		Document document = Jsoup.parse(html);
		Elements mainElements = document.select("div.main");
		if (mainElements != null && mainElements.size() > 0) {
			Element first = mainElements.first();
			if (first != null) {
				String className = first.attr("class");
				switch (level) {
					case "1":
						className += " font-060per";
						break;
					case "2":
						className += " font-070per";
						break;
					case "3":
						className += " font-075per";
						break;
					case "4":
						className += " font-080per";
						break;
					case "5":
						className += " font-085per";
						break;
					case "6":
						if (Build.MODEL.contains("Pixel 6 Pro") && Build.DEVICE.contains("raven") && Build.BRAND.contains("google")) {
							//Pixel 6 Pro使用87%调整
							className += " font-087per";
						} else {
							className += " font-090per";
						}
						break;
					case "7":
						className += " font-100per";
						break;
					case "8":
						className += " font-110per";
						break;
					case "9":
						className += " font-120per";
						break;
					case "10":
						className += " font-140per";
						break;
					case "11":
						className += " font-180per";
						break;
				}
				first.attr("class", className);
				html = document.toString();
			}
		}
		return html;
	}

	/**
	 * Wraps every full-width wave dash in a span with class coverFontSetting, working on the raw
	 * HTML string.
	 */
	private String wrapPunctuation(String html) {
		return html.replace("～", "<span class=\"coverFontSetting\">～</span>");
	}

	/**
	 * Renames every occurrence of "shape2" to a variant chosen by device class and font level,
	 * grouped as 1–2, 3–4, 5–7, 8–9 and all other levels; for example, level 6 on a phone yields
	 * shape2_phone_567.
	 */
	private String adjustTableDiagonal(String html) {
		int level = Integer.parseInt(mJSClient.getFontLevel());
		boolean isPad = SystemManager.getInstance().isPad();
		if (isPad) {
			switch (level) {
				case 1:
				case 2:
					html = html.replace("shape2", "shape2_pad_12");
					break;
				case 3:
				case 4:
					html = html.replace("shape2", "shape2_pad_34");
					break;
				case 5:
				case 6:
				case 7:
					html = html.replace("shape2", "shape2_pad_567");
					break;
				case 8:
				case 9:
					html = html.replace("shape2", "shape2_pad_89");
					break;
				default:
					html = html.replace("shape2", "shape2_pad_1011");
					break;
			}
		} else {
			switch (level) {
				case 1:
				case 2:
					html = html.replace("shape2", "shape2_phone_12");
					break;
				case 3:
				case 4:
					html = html.replace("shape2", "shape2_phone_34");
					break;
				case 5:
				case 6:
				case 7:
					html = html.replace("shape2", "shape2_phone_567");
					break;
				case 8:
				case 9:
					html = html.replace("shape2", "shape2_phone_89");
					break;
				default:
					html = html.replace("shape2", "shape2_phone_1011");
					break;
			}
		}
		return html;
	}

	public boolean isLargeImage() {
		return !mLargeImage.equals("");
	}

	public PageType getPageType() {
		return mPageType;
	}

	private void setPageType(PageType pageType) {
		mPageType = pageType;
	}

}
