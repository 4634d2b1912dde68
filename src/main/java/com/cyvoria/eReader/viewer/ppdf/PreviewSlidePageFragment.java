/*
 * Shows one pre-rendered slide page image read from a file path, with a loading overlay while the
 * file is missing or loading is requested, and an optional layer for a view supplied by the
 * caller. create builds the views at once through setImagePath and stores the same settings as
 * arguments. onCreateView reads those arguments back, puts the image and extension layer into a
 * new FrameLayout root and calls refreshBitmap. refreshBitmap, showLoadingView, closeLoadingView
 * and addExtendChildView change the root's children only after onCreateView has created it. A path
 * containing END_PAGE gets neither an image nor the overlay.
 */
package com.cyvoria.eReader.viewer.ppdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView.ReaderLoadingViewStatus;

import java.io.File;

/**
 * preview the pdf slide page
 * 
 **/
public class PreviewSlidePageFragment extends BaseFragment {
	public static final String TAG = "PreviewSlidePageFragment";
	/**
	 * Argument keys mirroring the settings passed to create.
	 */
	private static final String PATH = "imagePath";
	private static final String LOADING_BG_COLOR = "loadingBgColor";
	private static final String BG_COLOR = "backgroundColor";
	private static final String OPEN_EXTEND_VIEW = "openExtendView";
	private String imagePath;
	private ImageView previewImage;
	private ReaderLoadingView loadingV;
	private FrameLayout extendLayout;
	/**
	 * Set by addExtendChildView to at least 400 dp; while positive, the extension layer is
	 * attached with centered gravity.
	 */
	private int extendLayoutHeight;
	private Bitmap bmp;
	private View childInExtendView;
	private boolean isShowLoading;
	private int screenWidth;
	private int screenHeight;
	private ViewGroup rootView;
	public static final String END_PAGE = "END_PAGE";
	private int loadingBgColor = Color.WHITE;
	private int backgroundColor = Color.TRANSPARENT;
	private boolean openExtendView;

	/**
	 * Views are built here through setImagePath; onCreateView relies on previewImage already
	 * existing.
	 */
	public static PreviewSlidePageFragment create(Context context, String path,
			int backgroundColor, int loadingBgColor, boolean openExtendView) {
		PreviewSlidePageFragment fragment = new PreviewSlidePageFragment();
		fragment.setImagePath(context, path, backgroundColor, loadingBgColor,
				openExtendView);
		Bundle args = new Bundle();
		args.putString(PATH, path);
		args.putInt(BG_COLOR, backgroundColor);
		args.putInt(LOADING_BG_COLOR, loadingBgColor);
		args.putBoolean(OPEN_EXTEND_VIEW, openExtendView);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		DisplayMetrics outMetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) getActivity()
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(outMetrics);
		screenWidth = outMetrics.widthPixels;
		screenHeight = outMetrics.heightPixels;
		// Values from the arguments override the fields set by setImagePath; a missing bundle only
		// prints a stack trace.
		try {
			imagePath = getArguments().getString(PATH);
			backgroundColor = getArguments().getInt(BG_COLOR);
			loadingBgColor = getArguments().getInt(LOADING_BG_COLOR);
			openExtendView = getArguments().getBoolean(OPEN_EXTEND_VIEW);
		} catch (Exception e) {
			e.printStackTrace();
		}
		rootView = new FrameLayout(getActivity());
		LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// The image goes in first so the extension layer and loading overlay draw above it.
		rootView.addView(previewImage, param);
		if (null != extendLayout) {
			if (null != childInExtendView) {
				// The child is attached only to an empty layer, so a later view creation does not
				// add it twice.
				if (extendLayout.getChildCount() < 1) {
					if (extendLayout.getChildCount() < 1) {
						extendLayout.addView(childInExtendView);
					}
				}
			}
			rootView.removeView(extendLayout);
			// Both branches fill the parent; a positive height only adds centered gravity.
			if (extendLayoutHeight > 0) {
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				params.gravity = Gravity.CENTER;
				rootView.addView(extendLayout, params);
			} else {
				rootView.addView(extendLayout, param);
			}
		}
		refreshBitmap();
		return rootView;
	}

	public void setLoadingBgColor(int loadingBgColor) {
		this.loadingBgColor = loadingBgColor;
	}

	public void setImagePath(Context context, String path,
			int backgroundColor, int loadingBgColor, boolean openExtendView) {
		previewImage = new ImageView(context);
		loadingV = new ReaderLoadingView(context, loadingBgColor);
		this.loadingBgColor = loadingBgColor;
		this.backgroundColor = backgroundColor;
		this.openExtendView = openExtendView;
		imagePath = path;
		if (openExtendView) {
			extendLayout = new FrameLayout(context);
		}
		previewImage.setBackgroundColor(backgroundColor);
		loadingV.setBackButtonVisibility(View.GONE);
		// The loading view starts hidden and without its back button.
		loadingV.setReaderLoadingStatus(ReaderLoadingViewStatus.DISPLAY_NONE);
	}

	public void refreshBitmap() {
		if (null == rootView) {
			return;
		}
		// The overlay is removed first so each branch below starts without it and can add it again
		// without a parent conflict.
		rootView.removeView(loadingV);
		if (null != imagePath && imagePath.indexOf(END_PAGE) > -1) {
			return;
		}
		final File file = new File(imagePath);
		if (isShowLoading) {
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			rootView.addView(loadingV, params);
		} else if (file.exists()) {
			// An image that is already shown is kept, so repeated refreshes do not decode the file
			// again.
			if (null != previewImage
					&& null != previewImage.getDrawable()) {
				return;
			}
			// The decoded bitmap is reused unless it was recycled; screen width and height are
			// passed to BitmapUtil.decodeFile.
			if (null == bmp || bmp.isRecycled()) {
				bmp = BitmapUtil.decodeFile(screenWidth, screenHeight, imagePath);
			}
			previewImage.setImageBitmap(bmp);
		} else {
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			rootView.addView(loadingV, params);
		}
	}

	public ImageView getImageView() {
		return previewImage;
	}

	public ReaderLoadingView getLoadingView() {
		return loadingV;
	}

	public boolean isPageExist() {
		final File file = new File(imagePath);
		return file.exists();
	}

	public String getImagePath() {
		return imagePath;
	}

	/**
	 * The loading view is moved to the top of the root for either value of show; the stored flag
	 * decides what the next refreshBitmap does.
	 */
	public void showLoadingView(boolean show) {
		isShowLoading = show;
		if (null != bmp && !bmp.isRecycled()) {
			if (!isShowLoading) {
				loadingV.setReaderLoadingStatus(ReaderLoadingViewStatus.DISPLAY_NONE);
			}
		}
		if (null == rootView) {
			return;
		}
		rootView.removeView(loadingV);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		rootView.addView(loadingV, params);
	}

	/**
	 * Before onCreateView has run, this only clears the flag and does not recycle the loading
	 * view.
	 */
	public void closeLoadingView() {
		isShowLoading = false;
		if (null == rootView) {
			return;
		}
		loadingV.recycle();
		rootView.removeView(loadingV);
	}

	public FrameLayout getExtendView() {
		return extendLayout;
	}

	/**
	 * Synchronized so concurrent calls do not interleave the view swaps; the height is raised to
	 * at least 400 dp, e.g. 300 px at density 2 becomes 800 px.
	 */
	public synchronized void addExtendChildView(View view, int height) {
		isShowLoading = false;
		extendLayoutHeight = height;
		int param = 400;
		param = SystemManager.getInstance().convertDpToPixel(param);
		if (extendLayoutHeight < param) {
			extendLayoutHeight = param;
		}
		childInExtendView = view;
		if (null != extendLayout && null != childInExtendView) {
			// The child is replaced when the layer is empty or its laid-out height differs from
			// the requested height, not from the raised one.
			if (extendLayout.getChildCount() < 1
					|| extendLayout.getHeight() != height) {
				extendLayout.removeAllViews();
				extendLayout.addView(childInExtendView);
				if (null != rootView && extendLayoutHeight > 0) {
					rootView.removeView(loadingV);
					// The layer is detached and added again so it sits on top of the image, with
					// the loading overlay removed.
					rootView.removeView(extendLayout);
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT);
					params.gravity = Gravity.CENTER;
					rootView.addView(extendLayout, params);
					rootView.removeView(loadingV);
				}
			}
		}
	}

}
