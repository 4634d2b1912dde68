/*
 * Shows a full-screen tutorial image chosen by a TipsType and walks the user through fixed chains
 * of these images. The host sets the type, and optionally the listener, before the view is built.
 * onCreateView then makes a main-looper Handler, looks up the views and calls refreshView, which
 * posts the image choice to the main thread. Each accepted tap calls closeCurrentTips, which
 * either moves mCurrentType to the next tip of a chain and refreshes again, or hides the layout
 * and calls the listener's onDismiss. refreshView also asks PersonalLogic whether the user skipped
 * a tip, and records each tip as shown.
 */
package com.cyvoria.eReader.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.SystemManager;

public class OperationTipsFragment extends BaseFragment {
    private View rootView;
    private RelativeLayout mRootLayout;
    private ImageView mContentImage;
    private Handler mHandler;
    private OperationTipsListener mListener;
    /**
     * Each posted refresh reads this when it runs, not when it is posted, and closeCurrentTips
     * advances it in place. It must be non-null before the first tap, since a switch on a null
     * enum throws NullPointerException.
     */
    private TipsType mCurrentType;    // 目前開啟的教學

    /**
     * Time of the last tap that was acted on. Taps dropped by the 500 ms guard do not update it,
     * so taps at 1000, 1300 and 1600 ms act on the first and third (1600 − 1000 = 600).
     */
    private long mLastTouchTime = 0;
	/**
	 * Starts true and is only ever cleared, by checkWindowSize while the view is created.
	 */
	private boolean isLongPad = true; // 長寬比高

    public OperationTipsFragment() {
    }

    /**
     * Takes no arguments. The tip comes through setTipsType and the dismiss callback through
     * setListener.
     */
    public static OperationTipsFragment newInstance() {
        return new OperationTipsFragment();
    }

    /**
     * Only stores the type and does not refresh. A type set after onCreateView is not drawn until
     * closeCurrentTips triggers the next refreshView.
     */
    public void setTipsType(TipsType tipsType) {
        mCurrentType = tipsType;
    }

    public void setListener(OperationTipsListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Uses the main looper so that the work refreshView posts touches the views on the UI
        // thread. refreshView returns early while this is still null.
        mHandler = new Handler(Looper.getMainLooper());
        rootView = inflater.inflate(R.layout.operation_tips_view, container, false);
		checkWindowSize();
        findView();

        // Shows the tip given to setTipsType. If none was given, nothing is shown, because
        // refreshView returns on a null type.
        refreshView();
        return rootView;
    }

	/**
	 * Divides the default display's height by its width. For example, 1920 x 1080 gives 1920 /
	 * 1080 ≈ 1.78 and keeps isLongPad true, while 1024 x 768 gives about 1.33 and clears it.
	 * heightPixels is an int divided by a float, so the division is done in floating point.
	 */
	private void checkWindowSize() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		float screenWidth = (float)dm.widthPixels;
		float ratio = dm.heightPixels / screenWidth;
		if (ratio < 1.5F) {
			isLongPad = false;
		}
	}

    private void findView() {
        mRootLayout = (RelativeLayout) rootView.findViewById(R.id.operation_tips_root_layout);
        mContentImage = (ImageView) mRootLayout.findViewById(R.id.operation_tips_content_image);

        // 點擊事件
        mRootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP acts, so a tap advances once. Returning true for every action,
                // ACTION_DOWN included, makes this view receive the rest of the gesture and keeps
                // the touch from views behind the tutorial.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:

                        // Drops an up that comes within 500 ms of the last accepted one, so a
                        // quick double tap cannot jump past a tip.
                        if (System.currentTimeMillis() - mLastTouchTime < 500) {
                            return true;
                        }

                        mLastTouchTime = System.currentTimeMillis();

                        closeCurrentTips();

                        break;
                }

                return true;
            }
        });
    }

    /**
     * 關掉目前正在開啟的教學
     */
    public void closeCurrentTips() {
        // The chains are these explicit transitions, not enum order: BOOK_LIST_CATEGORIES →
        // BOOK_LIST_SUBSCRIBE, UNLOGIN → BOOK_LIST_PKG, BOOK_SHELF_MANAGE → BOOK_SHELF_SORT →
        // BOOK_SHELF_DELETE → BOOK_SHELF_AR, and AR_BOOK_SHELF_1 → 2 → 3 → 4.
        switch (mCurrentType) {
            case BOOK_LIST_CATEGORIES:
                mCurrentType = TipsType.BOOK_LIST_SUBSCRIBE;
                // Posts the next image while the layout stays visible, so one tip replaces the
                // other on screen.
                refreshView();

                break;

            case UNLOGIN:
                mCurrentType = TipsType.BOOK_LIST_PKG;
                refreshView();

                break;

            case BOOK_SHELF_MANAGE:
                mCurrentType = TipsType.BOOK_SHELF_SORT;
                refreshView();

                break;

            case BOOK_SHELF_SORT:
                mCurrentType = TipsType.BOOK_SHELF_DELETE;
                refreshView();

                break;

            case BOOK_SHELF_DELETE:
                mCurrentType = TipsType.BOOK_SHELF_AR;
                refreshView();

                break;

            case AR_BOOK_SHELF_1:
                mCurrentType = TipsType.AR_BOOK_SHELF_2;
                refreshView();

                break;

            case AR_BOOK_SHELF_2:
                mCurrentType = TipsType.AR_BOOK_SHELF_3;
                refreshView();

                break;

            case AR_BOOK_SHELF_3:
                mCurrentType = TipsType.AR_BOOK_SHELF_4;
                refreshView();

                break;

            // Every type with no successor ends here, including the last tip of each chain. For
            // example, BOOK_SHELF_AR or AR_BOOK_SHELF_4 hides the layout and reports dismissal.
            default:
                if (mRootLayout != null) {
                    mRootLayout.setVisibility(View.GONE);
                }

                // 關閉 OperationTipsFragment
                if (mListener != null) {
                    // Hiding leaves the fragment in place; removing it is left to the listener.
                    mListener.onDismiss();
                }

                break;
        }
    }

    /**
     * 切換教學圖片
     */
    private void refreshView() {
        // Returns silently before onCreateView has run, since there is no handler or image yet,
        // and also when no type is set.
        if (mHandler == null ||
            mCurrentType == null || mContentImage == null) return;


        // Posted rather than run inline, so the image is chosen on the main thread, using the
        // mCurrentType value at the moment the runnable runs.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Clears the previous picture first, so a skipped tip does not leave the old image
                // on screen while the chain moves on.
                mContentImage.setImageDrawable(null);

                // -1 means no image. Every TipsType constant has a case below, so imageId stays -1
                // only when the tip is in the skip list.
                int imageId = -1;

                // 檢查使用者有沒有選擇略過此教學, 有略過就不顯示並往下一個教學
                if (!PersonalLogic.getInstance().checkOperationTipsSkipList(mCurrentType)) {

                    // Each case picks the _pad drawable when SystemManager reports a pad, and the
                    // phone drawable otherwise. The *_PAD types go through the same test, so
                    // READER_BOOK_PAD on a phone gets cue_09h.
                    switch (mCurrentType) {
                        case BOOK_LIST_PKG:
                            if (SystemManager.getInstance().isPad()) {
                                imageId = R.drawable.cue_01_pad;
                            } else {
                                imageId = R.drawable.cue_01;
                            }
                            break;
                        case BOOK_LIST_CATEGORIES:
                            if (SystemManager.getInstance().isPad()) {
                                imageId = R.drawable.cue_02_pad;
                            } else {
                                imageId = R.drawable.cue_02;
                            }
                            break;
                        case BOOK_LIST_SUBSCRIBE:
                            if (SystemManager.getInstance().isPad()) {
                                imageId = R.drawable.cue_14_pad;
                            } else {
                                imageId = R.drawable.cue_14;
                            }
                            break;
                        case BOOK_INFO_LIST_SERIES:
                        // Both book-info list types share one image.
                        case BOOK_INFO_LIST_BOOK:
                            if (SystemManager.getInstance().isPad()) {
                                imageId = R.drawable.cue_03_pad;
                            } else {
                                imageId = R.drawable.cue_03;
                            }
                            break;
                        case BOOK_INFO_LIST_AR:
                            if (SystemManager.getInstance().isPad()) {
                                imageId = R.drawable.tips_ar06_pad;
                            } else {
                                imageId = R.drawable.tips_ar06;
                            }
                            break;
                        case BOOK_SHELF_IMPORT:
                            if (SystemManager.getInstance().isPad()) {
                                imageId = R.drawable.tips_import_pad;
                            } else {
                                imageId = R.drawable.tips_import;
                            }
                            break;
                        case BOOK_SHELF_MANAGE:
                            if (SystemManager.getInstance().isPad()) {
                                imageId = R.drawable.cue_04_pad;
                            } else {
                                imageId = R.drawable.cue_04;
                            }
                            break;
                        case BOOK_SHELF_SORT:
                            if (SystemManager.getInstance().isPad()) {
                                imageId = R.drawable.cue_05_pad;
                            } else {
                                imageId = R.drawable.cue_05;
                            }
                            break;
                        case BOOK_SHELF_DELETE:
                            if (SystemManager.getInstance().isPad()) {
                                imageId = R.drawable.cue_06_pad;
                            } else {
                                imageId = R.drawable.cue_06;
                            }
                            break;
                        case BOOK_SHELF_AR:
                            if (SystemManager.getInstance().isPad()) {
                                imageId = R.drawable.tips_book_shelf_ar_pad;
                            } else {
                                imageId = R.drawable.tips_book_shelf_ar;
                            }
                            break;
                        case AR_BOOK_SHELF_1:
                                if (SystemManager.getInstance().isPad()) {
                                    imageId = R.drawable.tips_book_shelf_01_pad;
                                } else {
                                    imageId = R.drawable.tips_book_shelf_01;
                                }
                                break;
                        case AR_BOOK_SHELF_2:
                                if (SystemManager.getInstance().isPad()) {
                                    imageId = R.drawable.tips_book_shelf_02_pad;
                                } else {
                                    imageId = R.drawable.tips_book_shelf_02;
                                }
                                break;
                        case AR_BOOK_SHELF_3:
                                if (SystemManager.getInstance().isPad()) {
                                    imageId = R.drawable.tips_book_shelf_03_pad;
                                } else {
                                    imageId = R.drawable.tips_book_shelf_03;
                                }
                                break;
                        case AR_BOOK_SHELF_4:
                                if (SystemManager.getInstance().isPad()) {
                                    imageId = R.drawable.tips_book_shelf_04_pad;
                                } else {
                                    imageId = R.drawable.tips_book_shelf_04;
                                }
                                break;
                        case AR_BOOK_GIRL:
                            if (SystemManager.getInstance().isPad()) {
                                imageId = R.drawable.tips_photobook_pad;
                            } else {
                                imageId = R.drawable.tips_photobook;
                            }
                            break;
                        case MISSION:
                            if (SystemManager.getInstance().isPad()) {
                                imageId = R.drawable.cue_07_pad;
                            } else {
                                imageId = R.drawable.cue_07;
                            }
                            break;
                        case AUDIO_BOOK_ALBUM:
                            if (SystemManager.getInstance().isPad()) {
                                imageId = R.drawable.cue_16_pad;
                            } else {
                                imageId = R.drawable.cue_16;
                            }
                            break;
                        case AUDIO_BOOK_PLAYER:
                            if (SystemManager.getInstance().isPad()) {
                                imageId = R.drawable.cue_17_pad;
                            } else {
                                imageId = R.drawable.cue_17;
                            }
                            break;
                        case BLOG:
                            if (SystemManager.getInstance().isPad()) {
                                imageId = R.drawable.cue_08_pad;
                            } else {
                                imageId = R.drawable.cue_08;
                            }
                            break;
                        case RECOMMEND_ARTICLE:
                            if (SystemManager.getInstance().isPad()) {
                                imageId = R.drawable.cue_12_pad;
                            } else {
                                imageId = R.drawable.cue_12;
                            }
                            break;
                        case READER_ARTICLE:
                        // These four reader types share cue_09. They are the only ones later drawn
                        // with FIT_XY.
                        case READER_BOOK:
                        case EPUB_READER_ARTICLE:
                        case EPUB_READER_BOOK:
                            if (SystemManager.getInstance().isPad()) {
                                imageId = R.drawable.cue_09_pad;
                            } else {
                                imageId = R.drawable.cue_09;
                            }
                            break;
                        case EPUB_TTS:
                            if (SystemManager.getInstance().isPad()) {
                                imageId = R.drawable.cue_13_pad;
                            } else {
                                imageId = R.drawable.cue_13;
                            }
                            break;
                        case READER_ARTICLE_PAD:
                        case READER_BOOK_PAD:
                        case EPUB_READER_ARTICLE_PAD:
                        case EPUB_READER_BOOK_PAD:
                            if (SystemManager.getInstance().isPad()) {
                                imageId = R.drawable.cue_09h_pad;
                            } else {
                                imageId = R.drawable.cue_09h;
                            }
                            break;
                        case DOWNLOAD_MANAGER_BTN:
                            if (SystemManager.getInstance().isPad()) {
                                imageId = R.drawable.cue_10_pad;
                            } else {
                                imageId = R.drawable.cue_10;
                            }
                            break;
                        case DOWNLOAD_MANAGER_LIST:
                            if (SystemManager.getInstance().isPad()) {
                                imageId = R.drawable.cue_11_pad;
                            } else {
                                imageId = R.drawable.cue_11;
                            }
                            break;
                        case UNLOGIN:
                            if (SystemManager.getInstance().isPad()) {
                                imageId = R.drawable.cue_15_pad;
                            } else {
                                imageId = R.drawable.cue_15;
                            }
                            break;
                        case AR_SCENE17_01:
                            if (SystemManager.getInstance().isPad()) {
                                imageId = R.drawable.tips_ar_scene17_01_pad;
                            } else {
                                imageId = R.drawable.tips_ar_scene17_01;
                            }

                            break;
                        case AR_SCENE17_02:
                            if (SystemManager.getInstance().isPad()) {
                                imageId = R.drawable.tips_ar_scene17_02_pad;
                            } else {
                                imageId = R.drawable.tips_ar_scene17_02;
                            }

                            break;
                    }
				}
                // On the skip path the else branch hands over to closeCurrentTips. For example, a
                // skipped BOOK_SHELF_MANAGE advances to BOOK_SHELF_SORT and posts another refresh,
                // which shows cue_05 unless that tip is skipped too. A skipped type with no
                // successor dismisses at once. The show-over record after the if/else reads
                // mCurrentType afterwards, so on the skip path it records the type that
                // closeCurrentTips advanced to.
                if (imageId != -1) {
                    switch (mCurrentType) {
                        case READER_ARTICLE:
                        case READER_BOOK:
                        case EPUB_READER_ARTICLE:
                        case EPUB_READER_BOOK:
                            // FIT_XY stretches the image to the whole view for the four reader
                            // tips. Every other tip, the *_PAD reader ones included, keeps its
                            // aspect ratio with FIT_CENTER.
                            mContentImage.setScaleType(ImageView.ScaleType.FIT_XY);
                            break;
                        default:
                            mContentImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            break;
                    }

                    mContentImage.setImageResource(imageId);

                    // 顯示教學
                    mRootLayout.setVisibility(View.VISIBLE);

                } else {
                    // 沒有項目可以顯示了, 關閉教學
                    closeCurrentTips();
                }

                // 紀錄顯示完畢
                PersonalLogic.getInstance().updateOperationTipsIsShowOver(mCurrentType);
            }
        });
    }


    /**
     * 教學圖片種類
     */
    public enum TipsType {

        /**
         * Declaration order has no effect in this code. The chains come from the explicit switch
         * in closeCurrentTips, and each constant has its own case in refreshView.
         */
        BOOK_LIST_PKG, BOOK_LIST_CATEGORIES, BOOK_LIST_SUBSCRIBE, BOOK_INFO_LIST_SERIES,
        BOOK_INFO_LIST_BOOK, BOOK_INFO_LIST_AR, BOOK_SHELF_IMPORT, BOOK_SHELF_MANAGE,
        BOOK_SHELF_SORT, BOOK_SHELF_DELETE, BOOK_SHELF_AR,
        AR_BOOK_SHELF_1, AR_BOOK_SHELF_2, AR_BOOK_SHELF_3, AR_BOOK_SHELF_4, AR_BOOK_GIRL,
        MISSION, AUDIO_BOOK_ALBUM, AUDIO_BOOK_PLAYER, BLOG, RECOMMEND_ARTICLE,
        READER_ARTICLE, READER_BOOK, EPUB_READER_ARTICLE, EPUB_READER_BOOK, EPUB_TTS,
        READER_ARTICLE_PAD, READER_BOOK_PAD, EPUB_READER_ARTICLE_PAD, EPUB_READER_BOOK_PAD,
        DOWNLOAD_MANAGER_BTN, DOWNLOAD_MANAGER_LIST,
        UNLOGIN, AR_SCENE17_01, AR_SCENE17_02,
    }

    /**
     * {@link com.cyvoria.eReader.fragment.OperationTipsFragment} Listener
     */
    public interface OperationTipsListener {
        /**
         * Called by closeCurrentTips, after it hides the layout, when the current tip has no
         * successor.
         */
        void onDismiss();
    }
}
