package com.cyvoria.eReader.activity.ppdf;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.data.BookMemo;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.fragment.reader.ReaderQuickMenuFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.view.PdfPaintBarView;
import com.cyvoria.eReader.view.PdfToolBarView;
import com.cyvoria.eReader.view.QuickPopupView;
import com.cyvoria.eReader.view.ReaderQuickMenuView;
import com.cyvoria.eReader.view.crop.CropImageView;
import com.cyvoria.eReader.view.crop.HighlightView;
import com.cyvoria.eReader.view.draw.DrawViewEx;
import com.cyvoria.eReader.viewer.ppdf.PDFViewer;
import com.cyvoria.eReader.viewer.ppdf.PdfExtendLayout;
import com.cyvoria.eReader.widget.CommentLabelBar;
import java.util.HashMap;

/**
 * Reader screen for PDF books. It layers bookmarks, doodles (tuya) and memo masks over the
 * PDFViewer page, and hosts the quick menu and tips fragments.
 */
public class NewPurePdfActivity extends BaseReaderActivity implements DownloadLogic.DownloadingListener, LoaderManager.LoaderCallbacks<Cursor>, OnFragmentAction {

    /**
     * Memo data keyed by the mask view drawn for it. This map must change together with
     * memoListById and commentLabelBar; initBookMemoInfo clears all three, and DELETE removes the
     * entry from all three.
     */
    private HashMap<ImageView, BookMemo> memoList;

    /**
     * The same memos keyed by String.valueOf(_id), the same key that commentLabelBar uses for its
     * labels.
     */
    private HashMap<String, BookMemo> memoListById;

	/**
	 * layout
	 */
	protected PdfExtendLayout pdf_extend_layout;

    protected QuickPopupView toolBarPopup;
    protected ImageView mMarkView;
    protected RelativeLayout cutMarkLayout;
    protected RelativeLayout cropLayout;
    protected FrameLayout readerAlertLayout;
    protected CommentLabelBar commentLabelBar;
    protected PdfPaintBarView drawToolLayout;
    protected DrawViewEx drawViewEx;
    private CropImageView cutView;

    // 辅助对象

    protected PDFViewer pdfViewer;
    protected ImageView displayImgV;

    protected ImageView mBookmark_l_ImgV;
    protected ImageView mBookmark_r_ImgV;

    protected String mBookID;           // 书籍ID
    protected String mTuyaFileName;     // 涂鸦名字
    protected int mTuyaSeqId;           // 涂鸦ID

    protected BookInfo mBookInfo;

    protected Handler mHandler;
    protected boolean isChangeChapter;

    private OperationTipsFragment mOperationTipsFragment;
    protected ReaderQuickMenuFragment mQuickMenuFragment;

    // 数据对象

    protected int currentPage = 0;

    // 辅助变量

    private boolean mIsNeverOpen;
    /**
     * True while the paint tool is open. closeCrop sets it back to false.
     */
    protected boolean filterViewPagerOnTouch = false;
    protected boolean isRightDirection;

    protected boolean isCollected = false;          // 是否收藏
    protected boolean isImportBook = false;         // 是否为本地书籍
    protected boolean isArticle = false;

    /**
     * Tips are skipped for a collected article outside the VIP shelf. They are also skipped once
     * PersonalLogic reports that this tips type has already been shown.
     */
    private void showOperationTips() {
        boolean isVipShelf = getIsVipShelf();
        if (isArticle && isCollected && !isVipShelf) {
            return;
        }
        final OperationTipsFragment.TipsType tipsType = getTipsType(isVipShelf);
        if (!PersonalLogic.getInstance().isOperationTipsIsShowOver(tipsType)) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The post can run after the activity has started finishing, so check
                        // first. commitAllowingStateLoss lets the commit go through after state
                        // has been saved.
                        if (!isFinishing() && !isDestroyed() && getSupportFragmentManager() != null) {
                            readerAlertLayout.setVisibility(View.VISIBLE);
                            FragmentTransaction fragTran = getSupportFragmentManager().beginTransaction();
                            mOperationTipsFragment = new OperationTipsFragment();
                            mOperationTipsFragment.setTipsType(tipsType);
                            mOperationTipsFragment.setListener(new OperationTipsFragment.OperationTipsListener() {
                                @Override
                                public void onDismiss() {
                                    // The tips fragment was added with addToBackStack, so popping
                                    // the stack removes it. The book info edit tips are shown only
                                    // after this dismiss.
                                    getSupportFragmentManager().popBackStack();
                                    mOperationTipsFragment = null;
                                    readerAlertLayout.setVisibility(View.GONE);
                                    showBookInfoEditTips();
                                }
                            });
                            fragTran.add(R.id.ppdf_reader_alert_layout, mOperationTipsFragment);
                            fragTran.addToBackStack(null);
                            fragTran.commitAllowingStateLoss();
                        }
                    }
                });
            }
        }
    }

	private void openQuickMenu(boolean isOpenBookInfo) {
		// The fragment and its listener are built once and kept until closeQuickMenu sets them
		// back to null.
		if (mQuickMenuFragment == null) {
			mQuickMenuFragment = new ReaderQuickMenuFragment();

			Bundle quickMenuBundle = new Bundle();
			quickMenuBundle.putString("bookId", mBookID);
			quickMenuBundle.putInt("format", mBookInfo.getFormat());
			quickMenuBundle.putBoolean("isImportBook", isImportBook);
			quickMenuBundle.putBoolean("isOpenEditModel", isImportBook);
			quickMenuBundle.putBoolean("isOpenBookInfo", isOpenBookInfo);
			quickMenuBundle.putBoolean("isNeverOpen", mIsNeverOpen);
			quickMenuBundle.putInt("popupId", R.id.ppdf_popLayout);
			mQuickMenuFragment.setArguments(quickMenuBundle);
			
			mQuickMenuFragment.setQuickMenuListener(new ReaderQuickMenuFragment.QuickMenuListener() {
				@Override
				public void closeQuickMenu() {
					getSupportFragmentManager().popBackStack();
					if (mQuickMenuFragment != null) {
						mQuickMenuFragment.destroyLoader();
					}
					mQuickMenuFragment = null;
					closeBookExtendInfo();
					addInitBookExtendInfoThread(currentPage);
					
					// 释放内存
					System.gc();
				}
				
				@Override
				public int getNowChapter() {
					// BookLogic takes 1-based page numbers and currentPage is 0-based.
					return BookLogic.getInstance().getBookPageInChapter(mBookID, currentPage + 1);
				}
				
				@Override
				public void selected(ReaderQuickMenuView.QuickMenuItem item, ReaderQuickMenuView.SelectedCursorItem selectedCursorItem) {
					if (selectedCursorItem != null) {
						// Converts the 1-based pageNo back to a 0-based index, e.g. pageNo 5 moves
						// to index 4.
						int index = selectedCursorItem.pageNo - 1;
						isChangeChapter = true;
						moveToPage(index);
					}
				}
			});
		}
		// Stops a second transaction from stacking the same fragment when the menu is already
		// showing.
		if (getSupportFragmentManager().findFragmentByTag("quick_menu") != null) {
			return;
		}
		FragmentTransaction fragTran = getSupportFragmentManager().beginTransaction();
		fragTran.replace(R.id.ppdf_popLayout, mQuickMenuFragment, "quick_menu");
		fragTran.addToBackStack(null);
		fragTran.commitAllowingStateLoss();
		// Runs the transaction now so the menu is attached before the tool bar is cleared.
		getSupportFragmentManager().executePendingTransactions();
		clearToolBar(true);
	}

    private void closeToolBar() {
        if (toolBarPopup != null) {
            // toolBarPopup is set to null only when this post runs. Until then, openToolBar still
            // sees the old popup and returns early.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (toolBarPopup != null) {
                        toolBarPopup.removeAllViews();
                        toolBarPopup.dismiss();
                    }
                    toolBarPopup = null;
                }
            });
        }
    }

    private void refreshTuya() throws Exception {
        // Trial users get no doodle layer refresh.
        if (PersonalLogic.getInstance().isTrialUser()) {
            return;
        }

        PointF point = pdfViewer.getScreenPoint();
        float scaleNum = pdfViewer.getScaleRatio();

        drawViewEx.setScaleNum(scaleNum);
        // The drawing layer is shifted by the negated viewport origin and scaled by the same
        // ratio, so strokes stay over the same spot on the page.
        drawViewEx.setTranslat(-point.x, -point.y);
        drawViewEx.postInvalidate();
    }

    private void initPDFDisplay() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                displayImgV.setVisibility(View.VISIBLE);
            }
        });
    }
    private void closePDFDisplay() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                displayImgV.setVisibility(View.GONE);
                // The view is hidden before its bitmap is recycled, so the recycled bitmap is
                // never drawn.
                PDFViewer.recycleBmp(displayImgV);
            }
        });

    }

    private void initBookMarkInfo(int nowPage) {
        mBookmark_r_ImgV.setVisibility(View.GONE);
        mBookmark_l_ImgV.setVisibility(View.GONE);
        // && binds tighter than ||. Bookmarks stay hidden for trial users reading an article, and
        // for non-articles when the user is not logged in or is an experience user.
        if (isArticle && PersonalLogic.getInstance().isTrialUser()
                || !isArticle && (!PersonalLogic.getInstance().isLogin() || PersonalLogic.getInstance().isExperience())) {
            // 书签保持隐藏
        } else {
            int page = BookLogic.getInstance().getBookPageInChapter(mBookID, nowPage + 1);
            // The bookmark is looked up by chapter and by 1-based page.
            boolean isExisted = BookLogic.getInstance().checkBookMarkExist(SystemManager.getInstance().getCurrentUser(), mBookID, page, nowPage + 1);
            if (isRightDirection) {
                mBookmark_r_ImgV.setImageResource(isExisted ? R.drawable.bookmark_done : R.drawable.bookmark_none);
                mBookmark_r_ImgV.setVisibility(View.VISIBLE);
            } else {
                mBookmark_l_ImgV.setImageResource(isExisted ? R.drawable.bookmark2_done : R.drawable.bookmark2_none);
                mBookmark_l_ImgV.setVisibility(View.VISIBLE);
            }
        }

        // 刷新书签
        refreshBookMark();
    }
    private void closeBookMark() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isRightDirection) {
                    mBookmark_r_ImgV.setImageResource(R.drawable.bookmark_none);
                    mBookmark_r_ImgV.setVisibility(View.GONE);
                } else {
                    mBookmark_l_ImgV.setImageResource(R.drawable.bookmark2_none);
                    mBookmark_l_ImgV.setVisibility(View.GONE);
                }
            }
        });
    }

    private void refreshBookMark() {
        mBookmark_r_ImgV.setVisibility(View.GONE);
        mBookmark_l_ImgV.setVisibility(View.GONE);
        if (isArticle && PersonalLogic.getInstance().isTrialUser()
                || !isArticle && (!PersonalLogic.getInstance().isLogin() || PersonalLogic.getInstance().isExperience())) {
            // 书签保持隐藏
        } else {
            ImageView targetMarkImgV = mBookmark_l_ImgV;
            try {
                if (isRightDirection) {
                    targetMarkImgV = mBookmark_r_ImgV;
                    // Right-to-left reading uses the right icon and the right corner. Any
                    // exception from the viewer hides the icon.
                    if (pdfViewer.isOnRightSide(30) && pdfViewer.isOnTopSide(30)) {
                        targetMarkImgV.setVisibility(View.VISIBLE);
                    } else {
                        targetMarkImgV.setVisibility(View.GONE);
                    }
                } else {
                    if (pdfViewer.isOnLeftSide(30) && pdfViewer.isOnTopSide(30)) {
                        targetMarkImgV.setVisibility(View.VISIBLE);
                    } else {
                        targetMarkImgV.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                targetMarkImgV.setVisibility(View.GONE);
            }
        }
    }

    private void initBookTuYaInfo(int nowPage) {

        try {

            String phoneNum = SystemManager.getInstance().getCurrentUser();

            PointF size = pdfViewer.getPdfPageSize();
            // Reset before the query so that a page with no doodle record does not keep the
            // previous page's file and seqId.
            mTuyaFileName = "";
            mTuyaSeqId = 0;

            //从数据库里查询到当前页涂鸦文件
            Cursor cursor = BookLogic.getInstance().getPaintPathLastSeqId(phoneNum, mBookID,
                    String.valueOf(nowPage + 1));
            if (cursor != null) {
                // Only the first row is used.
                if (cursor.moveToFirst()) {
                    mTuyaFileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
                    mTuyaSeqId = cursor.getInt(cursor.getColumnIndexOrThrow("seqId"));
                }
                cursor.close();
            }

            String file = PersonalLogic.getInstance().getPersonalBookPaintDir() + mTuyaFileName + "_tuya";
            int width = (int) size.x;
            int height = (int) size.y;
            // The drawing view is initialised only for a positive page size.
            if (size.x > 0 && size.y > 0) {
                drawViewEx.init(file, width, height);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError oe) {
            oe.printStackTrace();
            renderCatchError(nowPage, oe);
        }
    }
    private void closeBookTuYa() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                drawViewEx.clear();
            }
        });
    }

    protected void openToolBar() {
        // Only one tool bar at a time. closeToolBar clears this field asynchronously.
        if (toolBarPopup != null) {
            return;
        }

        if (toolBarPopup == null) {
            cutView.setOnSelectItemListener(new CropImageView.OnSelectItemListener() {

                @Override
                public void onSelect(HighlightView view, int position) {
                    // Item position 1 of the crop view closes cropping and drops the selection.
                    if (position == 1) {
                        closeCrop();
                        mMarkView = null;
                    }
                }
            });

            toolBarPopup = new QuickPopupView(this, QuickPopupView.QuickOrientation.HORIZONTAL, QuickPopupView.QuickPositionPriority.AUTO_UP, true, ViewGroup.LayoutParams.WRAP_CONTENT,
                    SystemManager.getInstance().convertDpToPixel(64.0F));

            PdfToolBarView toolBarView = new PdfToolBarView(this, mMarkView != null);
            toolBarView.setToolBarListener(new PdfToolBarView.ToolBarListener() {
                @Override
                public void selectTool(View view, PdfToolBarView.ToolType toolType) {
                    if (toolType == PdfToolBarView.ToolType.CUT) {
                        // 裁剪工具在此不做处理
                    } else if (toolType == PdfToolBarView.ToolType.PAINT) {

                        // closeCrop sets filterViewPagerOnTouch to false, so it must run before
                        // the flag is set to true here.
                        closeCrop();
                        filterViewPagerOnTouch = true;
                        drawToolLayout.setVisibility(View.VISIBLE);
                        if (drawViewEx.isUndoEmpty()) {
                            drawToolLayout.setUndoEnabled(false);
                        }
                        if (drawViewEx.isPaintingEmpty()) {
                            drawToolLayout.setUndoEnabled(false);
                        }

                        // 日志记录
                        BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.PAINT,
                                BookLogManager.MyDocSubType.PAINT_TOOL, false);

                    } else if (toolType == PdfToolBarView.ToolType.NOTE) {

                        // 保存当前编辑中的批注
                        try {
                            // Saving the memo being edited is best-effort. Any exception is logged
                            // and the page's memos are still reloaded.
                            BookMemo titleLabelBean = (BookMemo) mMarkView.getTag();
                            if (titleLabelBean != null) {
                                saveMemoScreen(titleLabelBean, mMarkView);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        closeCrop();
                        mMarkView = null;
                        initBookMemoInfo(currentPage);

                        // 日志记录
                        BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.MEMO,
                                BookLogManager.MyDocSubType.MEMO_TOOL_NOTE, false);
                    } else if (toolType == PdfToolBarView.ToolType.DELETE) {
                        BookMemo titleLabelBean = (BookMemo) mMarkView.getTag();
                        if (titleLabelBean != null) {
                            // Only memos with a positive _id are deleted from the database. Others
                            // are only removed from the screen and the maps.
                            if (titleLabelBean._id > 0) {
                                BookLogic.getInstance().deleteBookMemoInfo(getContentResolver(), SystemManager.getInstance().getCurrentUser(), mBookID, titleLabelBean._id);
                            }
                            cutMarkLayout.removeView(mMarkView);
                            memoList.remove(mMarkView);
                            memoListById.remove(String.valueOf(titleLabelBean._id));
                            commentLabelBar.removeLabel(String.valueOf(titleLabelBean._id));

                            mMarkView = null;
                        }
                        closeCrop();
                    }
                }

                @Override
                public void selectColor(View view, PdfToolBarView.ColorType colorType, String color) {
                }
            });
            // With a memo selected, the bar is in modify mode and shows the memo's color. Touching
            // outside dismisses it and clears the selection.
            if (mMarkView != null) {
                toolBarPopup.setOutsideTouchable(true);
                toolBarPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        closeCrop();
                        mMarkView = null;
                    }
                });
                toolBarView.isModify(true);
                BookMemo titleLabelBean = memoList.get(mMarkView);
                if (titleLabelBean != null) {
                    toolBarView.setColor(titleLabelBean.maskColor);
                }
            }
            toolBarPopup.addChildView(toolBarView);
        }
        // A new selection anchors the bar at the page center. An existing memo anchors it at the
        // memo's view.
        if (mMarkView == null) {
            if (toolBarPopup != null) {
                toolBarPopup.showAt(pdf_extend_layout, QuickPopupView.QuickPosition.CENTER);
            }
        } else {
            toolBarPopup.showAt(mMarkView);
        }
    }

    private void closeCrop() {
        // The flag is reset at once, while the view changes are posted to the handler.
        filterViewPagerOnTouch = false;
        closeToolBar();

        mHandler.post(new Runnable() {
            @Override
            public void run() {

                if (mMarkView != null) {
                    mMarkView.setVisibility(View.VISIBLE);
                }
                cropLayout.setVisibility(View.GONE);

            }
        });
    }

    protected BookMemo getEditBookMemo(String color) {

        BookMemo titleLabelBean = null;
        // With no selection, a new memo is created for this page (1-based) with its chapter, and
        // its view is added to cutMarkLayout.
        if (mMarkView == null) {
            try {
                String mobileNumber = SystemManager.getInstance().getCurrentUser();
                mMarkView = new ImageView(this);

                titleLabelBean = new BookMemo(mobileNumber, mBookID);
                titleLabelBean.pageNo = currentPage + 1;
                titleLabelBean.chapter = BookLogic.getInstance().getBookPageInChapter(mBookID, titleLabelBean.pageNo);
                titleLabelBean.setMaskColor("5");
                // 计算外接矩形
                calculateBookMemoRect(titleLabelBean);
                mMarkView.setId(-1);
                cutMarkLayout.addView(mMarkView);
                titleLabelBean.maskColor = color;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // An existing memo is recolored in place, so the object in memoList changes too.
            titleLabelBean = memoList.get(mMarkView);
            titleLabelBean.maskColor = color;
        }

        mMarkView.setTag(titleLabelBean);
        return titleLabelBean;
    }

    protected void initBookMemoInfo(int nowPage) {

        // Drops the selection and rebuilds every memo view, map entry and label from the database.
        mMarkView = null;
        cutMarkLayout.setVisibility(View.VISIBLE);
        cutMarkLayout.removeAllViews();
        memoList.clear();
        memoListById.clear();
        commentLabelBar.resetItem();
        commentLabelBar.setVisibility(View.GONE);

        String phoneNum = SystemManager.getInstance().getCurrentUser();
        int pageNo = currentPage + 1;
        // Memos are loaded for the 1-based currentPage.
        for (BookMemo titleLabelBean : BookLogic.getInstance().getBookMemoInfo(getContentResolver(), phoneNum, mBookID, pageNo)) {
            ImageView v = new ImageView(this);
            String colorString = titleLabelBean.maskColor;
            colorString = getMemoTextureResourceId(colorString);
            // A fully transparent color gets a dotted outline so the mask stays visible.
            if ("#00000000".equals(colorString)) {
                v.setBackgroundResource(R.drawable.pdf_cut_dotted);
            } else {
                v.setBackgroundColor(Color.parseColor(colorString));
            }
            v.setTag(titleLabelBean);

            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // 记录被点击的批注视图
                    mMarkView = (ImageView) v;
                    // Returning false only records the view as selected and leaves the event to
                    // other handlers.
                    return false;
                }
            });
            cutMarkLayout.addView(v);
            memoList.put(v, titleLabelBean);
            memoListById.put(String.valueOf(titleLabelBean._id), titleLabelBean);
        }
        // refreshBookMemo runs only when the page has at least one memo.
        if (memoList.size() > 0) {
            try {
                refreshBookMemo();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
