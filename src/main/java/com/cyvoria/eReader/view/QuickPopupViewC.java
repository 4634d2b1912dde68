/*
 * Shows a popup window that wraps caller-supplied views in a vertical or horizontal scroll view
 * and places it above or below an anchor rectangle, with an optional triangle arrow pointing at
 * the anchor's horizontal center. The constructor inflates the layout and builds an inner relative
 * layout that receives all content. The public showAt variants turn a view into a
 * window-coordinate rectangle and show the window at the origin with its content invisible.
 * Positioning waits until the popup's size is known: on the first show the inner layout's
 * size-change callback records the measured size, and later shows re-measure at once. Each
 * placement computes the vertical position first, which picks the arrow, then the horizontal
 * position, which sizes and offsets that arrow, and finally moves the window.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.view.QuickPopupView.QuickOrientation;
import com.cyvoria.eReader.view.QuickPopupView.QuickPosition;
import com.cyvoria.eReader.view.QuickPopupView.QuickPositionPriority;

public class QuickPopupViewC extends PopupWindow {
	
	private QuickOrientation mOrientation;
	private QuickPopupView.QuickPositionPriority mPriority;
	private View 			   mRootView;
	private View 			   mScrollView;
	private RelativeLayout 	   mChildLayout;
	private ImageView arrowUp;
	private ImageView arrowDown;
	/**
	 * Arrow chosen by countTopPosition for the current placement; countLeftPosition reads it to
	 * pick the size array and sets its margin.
	 */
	private ImageView mArrow;


	/**
	 * Fixed popup size from the constructor, or -1 when wrapping content; when positive it
	 * replaces the measured size on every placement.
	 */
	private int	default_rootWidth  	   = -1;
	private int	default_rootHeight 	   = -1;

	/**
	 * Cached popup size used for placement; -1 until the first size callback, and trimmed by the
	 * clamping in countTopPosition and countLeftPosition.
	 */
	private int	rootWidth  	   		   = -1;
	private int	rootHeight 	   	       = -1;

	private int screenWidth 	       = -1;
	private int screenHeight 		   = -1;

	/**
	 * Arrow sizes in pixels, width then height.
	 */
	private int[] mAarrowUpSize;
	private int[] mAarrowDownSize;
	
	private boolean isShowArrow;
	
	private Rect mLocation;
	private Rect viewLocation;
	private Context context;
	
	private WindowManager mWindowManager;
	
	
	public QuickPopupViewC(Context context, QuickOrientation mOrientation, QuickPositionPriority mPriority , boolean isShowArrow) {
		// Both sizes default to wrap content, so no fixed width or height is recorded and the
		// popup is measured from its children.
		this(context, mOrientation, mPriority, isShowArrow, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 0);
	}
	
	public QuickPopupViewC(Context context, QuickOrientation mOrientation, QuickPositionPriority mPriority , boolean isShowArrow, int popTop) {
		this(context, mOrientation, mPriority, isShowArrow, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, popTop);
	}
	
	public QuickPopupViewC(Context context, QuickOrientation mOrientation, QuickPositionPriority mPriority, boolean isShowArrow, int width, int height, int popTop) {
		// The window's own background, size and content are set through super because the
		// overridden setters redirect to the scroll view and inner layout, which do not exist
		// until initView runs. The transparent drawable keeps the window itself invisible, so only
		// the scroll view's background shows.
		super(context);
		this.context = context;
		this.mOrientation = mOrientation;
		this.mPriority    = mPriority;
		this.isShowArrow  = isShowArrow;
		
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRootView = mInflater.inflate(R.layout.view_quick_popup_c, null);
		
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		screenWidth = mWindowManager.getDefaultDisplay().getWidth();
		screenHeight = mWindowManager.getDefaultDisplay().getHeight();
		
		ColorDrawable dw = new ColorDrawable(0x00000000);
		
		super.setContentView(mRootView);
		super.setBackgroundDrawable(dw);
		super.setWidth(LayoutParams.WRAP_CONTENT);
		super.setHeight(LayoutParams.WRAP_CONTENT);
		super.setAnimationStyle(android.R.style.Animation_Toast);
		
		initView(width, height, popTop);
	}
	
	private void initView(int width, int height, int popTop) {
		
		arrowUp = (ImageView) mRootView.findViewById(R.id.img_up);
		arrowDown = (ImageView) mRootView.findViewById(R.id.img_down);
		
		Drawable up = context.getResources().getDrawable(R.drawable.edit_triangle_up);
		Drawable down = context.getResources().getDrawable(R.drawable.edit_triangle_down);
		
		// The up arrow is a fixed 16 dp square, while the down arrow is half its drawable's
		// intrinsic size.
		mAarrowUpSize = new int[] {SystemManager.getInstance().convertDpToPixel(16.0F), SystemManager.getInstance().convertDpToPixel(16.0F)};
		mAarrowDownSize = new int[] {down.getIntrinsicWidth() / 2, down.getIntrinsicHeight() / 2};
		
		RelativeLayout.LayoutParams arrowPara1 = new RelativeLayout.LayoutParams(mAarrowUpSize[0], mAarrowUpSize[1]);
		arrowUp.setLayoutParams(arrowPara1);
		arrowUp.setImageDrawable(up);
		
		RelativeLayout.LayoutParams arrowPara2= new RelativeLayout.LayoutParams(mAarrowDownSize[0], mAarrowDownSize[1]);
		arrowDown.setLayoutParams(arrowPara2);
		arrowDown.setImageDrawable(down);
		
		// Hidden arrows stay GONE, because countLeftPosition changes arrow visibility only when
		// isShowArrow is true.
		if (!isShowArrow) {
			arrowUp.setVisibility(View.GONE);
			arrowDown.setVisibility(View.GONE);
		}
		
		// a fixed size makes the scroll view fill the popup in that direction
		RelativeLayout.LayoutParams para;
		if (width > 0) {
			default_rootWidth = width;
			para = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}else {
			para = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		
		// A positive height rebuilds the params so the scroll view matches the parent vertically
		// while keeping the width choice made above; width 0 with height 300 gives wrap content by
		// match parent.
		if (height > 0) {
			default_rootHeight = height;
			para = new RelativeLayout.LayoutParams(width>0?LayoutParams.MATCH_PARENT:LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		
		para.setMargins(0, popTop, 0, 0);
		
		ViewGroup VScrollView = (ViewGroup) mRootView.findViewById(R.id.VScrollView);
		ViewGroup HScrollView = (HorizontalScrollView) mRootView.findViewById(R.id.HScrollView);
		
		// The inner layout gets the raw width and height, so the wrap-content defaults pass
		// through unchanged; setWidth and setHeight later replace these params.
		final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
		mChildLayout = new MyListenerView(context);
		// If the orientation is neither value, no scroll view is chosen, the inner layout is never
		// attached and the background setters do nothing.
		if (mOrientation == QuickOrientation.VERTICAL) {
			HScrollView.setVisibility(View.GONE);
			VScrollView.setLayoutParams(para);
			VScrollView.addView(mChildLayout, layoutParams);
			mScrollView = VScrollView;
		}
		else if(mOrientation == QuickOrientation.HORIZONTAL){
			VScrollView.setVisibility(View.GONE);
			HScrollView.setLayoutParams(para);
			HScrollView.addView(mChildLayout, layoutParams);
			mScrollView = HScrollView;
		}
	}
	
	/**
	 * Holds all content; its size changes drive positioning, because the popup's real size is only
	 * known after layout.
	 */
	private class MyListenerView extends RelativeLayout {
		public MyListenerView(Context context) {
			super(context);
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			int dWidth = w - oldw;
			// The first callback finds the cached size unset and takes the whole root's measured
			// size; later callbacks add the change in this layout's size to the cache. Content
			// growing from 200 to 260 pixels wide passes 60, turning a cached width of 240 into
			// 300.
			boolean changed = rootWidth == -1;
			changed |= (rootHeight == -1);
			if (changed) {
				rootWidth = mRootView.getMeasuredWidth();
				rootHeight = mRootView.getMeasuredHeight();
				showPopupPosition(0, 0);
			}else {
				showPopupPosition(dWidth, h - oldh);
			}
		}
	}
	
	/**
	 * The display size is read again on every show, because it can change between shows. The root
	 * stays invisible until it is positioned.
	 */
	private void showAt(View parent, Rect location) {
		this.mLocation = location;
		screenWidth = mWindowManager.getDefaultDisplay().getWidth();
		screenHeight = mWindowManager.getDefaultDisplay().getHeight();
		QuickPopupViewC.this.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
		mRootView.setVisibility(View.INVISIBLE);
		// On the first show the size is still unknown and placement waits for MyListenerView; the
		// cache is never reset to -1 afterwards, so each later show re-measures and places at
		// once.
		if (rootWidth != -1 && rootHeight != -1) {
			rootWidth = mRootView.getMeasuredWidth();
			rootHeight = mRootView.getMeasuredHeight();
			showPopupPosition(0, 0);
		}
	}
	
	/**
	 * The deltas are added before the fixed sizes apply, so a fixed width or height wins over
	 * measured growth. Top must be computed before left because countTopPosition chooses mArrow;
	 * passing -1 to update keeps the window's current width and height.
	 */
	private synchronized void showPopupPosition(final int left, final int top) {
		mRootView.setVisibility(View.VISIBLE);
		rootWidth += left;
		rootHeight += top;
		if (default_rootWidth > 0) {
			rootWidth = default_rootWidth;
		}
		
		if (default_rootHeight > 0) {
			rootHeight = default_rootHeight;
		}
		
		final int top_ = countTopPosition(mLocation);
		final int left_ = countLeftPosition(mLocation);
		QuickPopupViewC.this.update(left_, top_, -1, -1);
	}
	
	private int countTopPosition(Rect location) {// 距离顶部的距离
		int top = 0;
		// AUTO_UP tries above the anchor and falls back to below when top would land under 1;
		// anchor top 300 with height 400 gives -100, so the popup starts at the anchor's bottom
		// instead. AUTO_DOWN mirrors this against the screen bottom.
		if (mPriority == QuickPositionPriority.AUTO_UP) {
			mArrow = arrowDown;
			top = (location.top - rootHeight);
			if (top < 1) {
				mArrow = arrowUp;
				top = location.bottom;
			}
		}else if (mPriority == QuickPositionPriority.AUTO_DOWN) {
			mArrow = arrowUp;
			top = location.bottom;
			if ((top + rootHeight) > screenHeight) {
				mArrow = arrowDown;
				top = location.top - rootHeight;
			}
		}else if (mPriority == QuickPositionPriority.UP) {
			mArrow = arrowDown;
			top = location.top - rootHeight;
		}else if (mPriority == QuickPositionPriority.DOWN) {
			mArrow = arrowUp;
			top = location.bottom;
		}
		
		// A popup at least as tall as the screen goes to the side with more room, judged by the
		// anchor's vertical center, and rootHeight is cut to the space left there; otherwise a
		// position that still overflows is clamped to the top or moved below the anchor with the
		// height trimmed to fit.
		if (rootHeight >= screenHeight) {
			if (location.centerY() > screenHeight / 2) {
				mArrow = arrowDown;
				top = 1;
				rootHeight = location.top - 1;
			}else {
				mArrow = arrowUp;
				top = location.bottom;
				rootHeight = screenHeight - top- 1;
			}
		} else {
			if (top < 1) {// 顶部以外
				top = 1;
				rootHeight = location.top - 1;
			} else if ((top + rootHeight) > screenHeight) {// 底部以外
				top = location.bottom;
				rootHeight = screenHeight - top - 1;
			}
		}
		return top;
	}
	
	private int countLeftPosition(Rect location) {// 距离左边的距离
		int[] arrowSize;
		if ( mArrow == arrowUp ) {
			arrowSize = mAarrowUpSize;
		}else {
			arrowSize = mAarrowDownSize;
		}
		
		// The two formulas reduce to left = centerX - rootWidth / 2. With screen 1080, popup 400,
		// arrow 32 and centerX 100, arrowLeft is -596 and left is -100, so the next branch sets
		// left to 1 and arrowLeft to 83, putting the arrow's middle at x 100.
		int screenXcenter = location.centerX();
		int arrowLeft = screenXcenter - (screenWidth - rootWidth) - arrowSize[0] / 2;
		int left = (screenWidth - rootWidth) + (arrowSize[0] / 2 + arrowLeft - rootWidth / 2);
		
		if (left <= 0) {// 左边以外
			left = 1;
			arrowLeft = screenXcenter - 1 - arrowSize[0] / 2;
		}else if((left + rootWidth) >= screenWidth){ //右边以外
			
			// The popup is pinned one pixel inside the right edge; with centerX 1000 and the sizes
			// above, left becomes 679 and arrowLeft 305, so the arrow still points at x 1000.
			left = (screenWidth - rootWidth) - 1;
			if ((left + rootWidth) >= screenWidth) {
				int dis = left + rootWidth - screenWidth;
				left -= dis + 1;
			}
			arrowLeft = screenXcenter - left - arrowSize[0] / 2;
		}else if(left + arrowLeft < screenXcenter){
			// Shifts the popup right until left plus arrowLeft equals the anchor center, then
			// pulls it back if its right edge passes the screen.
			left = left + (screenXcenter - (left + arrowLeft));
			if ((left + rootWidth) > screenWidth) {
				int dis = left + rootWidth - screenWidth;
				left -= dis + 1;
			}
			arrowLeft = screenXcenter - left - arrowSize[0] / 2;
		}

		if (left <= 0) {// 左边以外
			left = 1;
			arrowLeft = screenXcenter - 1 - arrowSize[0] / 2;
		}
		
		// Whenever a centered popup fits strictly inside the screen, centering overrides the
		// adjustments above and the arrow sits at the popup's middle; centerX 540 and width 400
		// give left 340 and arrowLeft 184.
		if (rootWidth / 2 + screenXcenter < screenWidth 
				&& screenXcenter - rootWidth / 2 > 0) {
			left = screenXcenter - rootWidth / 2;
			arrowLeft = screenXcenter - left - arrowSize[0] / 2;
		}

		// The width is reduced only after left is computed, so left is based on the unreduced
		// width.
		if (rootWidth >= screenWidth) {
			rootWidth = screenWidth - 2;
		}

		// With a fixed height the unused arrow is GONE and takes no space; otherwise it is
		// INVISIBLE and keeps its room. Either way the chosen arrow is then made visible.
		if (isShowArrow && default_rootHeight > 0) {
			arrowUp.setVisibility(View.GONE);
			arrowDown.setVisibility(View.GONE);
		}else {
			if (isShowArrow) {
				arrowUp.setVisibility(View.INVISIBLE);
				arrowDown.setVisibility(View.INVISIBLE);
			}
		}

		if (isShowArrow && mArrow != null) {
			mArrow.setVisibility(View.VISIBLE);
		}

		// An anchor center beyond either screen edge pulls the arrow margin back by the overshoot.
		if (screenXcenter > screenWidth) {
			arrowLeft -= (screenXcenter - screenWidth);
		} else if (screenXcenter < 0) {
			arrowLeft -= screenXcenter;
		}
		
		// The arrow's params are rebuilt each time, so its size follows the current size array
		// even after a custom arrow image is set.
		RelativeLayout.LayoutParams arrowPara = new RelativeLayout.LayoutParams(arrowSize[0], arrowSize[1]);
		arrowPara.leftMargin = arrowLeft;
		mArrow.setLayoutParams(arrowPara);

		return left;
	}
	
	@Override
	public void setContentView(View contentView) {
		// The root stays the window content; the caller's view replaces all earlier content inside
		// the inner layout.
		super.setContentView(mRootView);
		mChildLayout.removeAllViews();
		mChildLayout.addView(contentView);
	}
	
	public void setContentView(View contentView, RelativeLayout.LayoutParams params) {
		super.setContentView(mRootView);
		mChildLayout.removeAllViews();
		mChildLayout.addView(contentView, params);
	}
	
	public void setBackgroundResource(int backgroundResId) {
		// Backgrounds go on the scroll view, so the transparent window background from the
		// constructor stays.
		if (mScrollView != null) {
			mScrollView.setBackgroundResource(backgroundResId);
		}
	}
	
	@Override
	public void setBackgroundDrawable(Drawable background) {
		if (mScrollView != null) {
			mScrollView.setBackground(background);
		}
	}
	
	public void setBackgroundColor(int color) {
		if (mScrollView != null) {
			mScrollView.setBackgroundColor(color);
		}
	}
	
	public void setArrowUpImageResource(int resid) {
		Drawable drawable = context.getResources().getDrawable(resid);
		setArrowUpImageDrawable(drawable);
	}

	public void setArrowUpImageBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null) {
			return;
		}

		// A custom arrow is shown at half its pixel size, as in the drawable setters, unlike the
		// default 16 dp up arrow.
		mAarrowUpSize = new int[] {bitmap.getWidth()/2, bitmap.getHeight()/2};
		RelativeLayout.LayoutParams arrowPara1 = new RelativeLayout.LayoutParams(mAarrowUpSize[0], mAarrowUpSize[1]);
		arrowUp.setLayoutParams(arrowPara1);
		arrowUp.setImageBitmap(bitmap);
	}

	public void setArrowUpImageDrawable(Drawable d) {
		if (d == null) {
			return;
		}

		mAarrowUpSize = new int[] {d.getIntrinsicWidth()/2, d.getIntrinsicHeight()/2};
		RelativeLayout.LayoutParams arrowPara1 = new RelativeLayout.LayoutParams(mAarrowUpSize[0], mAarrowUpSize[1]);
		arrowUp.setLayoutParams(arrowPara1);
		arrowUp.setImageDrawable(d);
	}
	
	public void setArrowDownImageResource(int resid) {
		Drawable drawable = context.getResources().getDrawable(resid);
		setArrowDownImageDrawable(drawable);
	}

	public void setArrowDownImageBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}

		mAarrowDownSize = new int[] {bitmap.getWidth()/2, bitmap.getHeight()/2};
		RelativeLayout.LayoutParams arrowPara1 = new RelativeLayout.LayoutParams(mAarrowDownSize[0], mAarrowDownSize[1]);
		arrowDown.setLayoutParams(arrowPara1);
		arrowDown.setImageBitmap(bitmap);
	}

	public void setArrowDownImageDrawable(Drawable d) {
		if (d == null) {
			return;
		}

		mAarrowDownSize = new int[] {d.getIntrinsicWidth()/2, d.getIntrinsicHeight()/2};
		RelativeLayout.LayoutParams arrowPara1 = new RelativeLayout.LayoutParams(mAarrowDownSize[0], mAarrowDownSize[1]);
		arrowDown.setLayoutParams(arrowPara1);
		arrowDown.setImageDrawable(d);
	}
	
	public void removView(View view) {
		mChildLayout.removeView(view);
	}
	
	public void addChildView(View view) {
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		mChildLayout.addView(view, param);
	}
	
	public void addChildView(View view, RelativeLayout.LayoutParams param) {
		mChildLayout.addView(view, param);
	}
	
	public void addChildView(int layoutResID) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View child = inflater.inflate(layoutResID, null);
		mChildLayout.addView(child);
	}
	
	public void showAt(View parent) {
		if (parent == null) {
			return;
		}

		// A view whose location can't be read shows nothing.
		viewLocation = locateView(parent);
		if (viewLocation == null) {
			return;
		}
		showAt(parent, viewLocation);
	}

	public void showAt(View parent, int xOffset, int yOffset) {
		if (parent == null) {
			return;
		}

		viewLocation = locateView(parent);
		if (viewLocation == null) {
			return;
		}
		// Shifting all four edges moves the anchor without changing its size.
		viewLocation.left += xOffset;
		viewLocation.right += xOffset;
		viewLocation.top += yOffset;
		viewLocation.bottom += yOffset;
		showAt(parent, viewLocation);
	}
	
	public void showAt(View parent, QuickPosition position) {
		if (parent == null) {
			return;
		}

		viewLocation = locateView(parent);
		if (viewLocation == null) {
			return;
		}
		// The anchor shrinks to a one-pixel strip at the chosen edge or middle, so placement above
		// or below measures from that line; a view spanning 200 to 300 with CENTER uses 250 to
		// 251. Any other position shows nothing.
		if (position == QuickPosition.TOP) {
			Rect Rect = new Rect(viewLocation.left,
					viewLocation.top, viewLocation.right,
					viewLocation.top + 1);
			showAt(parent, Rect);
		} else if (position == QuickPosition.CENTER) {
			Rect Rect = new Rect(viewLocation.left,
					viewLocation.centerY(), viewLocation.right,
					viewLocation.centerY() + 1);
			showAt(parent, Rect);
		} else if (position == QuickPosition.BOTTOM) {
			Rect Rect = new Rect(viewLocation.left,
					viewLocation.bottom, viewLocation.right,
					viewLocation.bottom + 1);
			showAt(parent, Rect);
		}
	}
	
	@Override
	public void setWidth(int width) {
		// These size the inner content layout, not the window, which keeps wrap content;
		// FrameLayout params match the ones initView gave it.
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
		mChildLayout.setLayoutParams(param);
	}
	
	@Override
	public void setHeight(int height) {
		// Sets only the height; the width goes back to wrap content.
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, height);
		mChildLayout.setLayoutParams(param);
	}
	
	public void setHeight(int width, int height) {
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width, height);
		mChildLayout.setLayoutParams(param);
	}

	/**
	 * Returns the view's bounds in its window's coordinates, or null for a null view or when the
	 * lookup throws.
	 */
	public static Rect locateView(View v) {
		int[] loc_int = new int[2];
		if (v == null)
			return null;
		try {
			v.getLocationInWindow(loc_int);
		} catch (Exception e) 
		{
			return null;
		}
		Rect location = new Rect();
		location.left = loc_int[0];
		location.top = loc_int[1];
		location.right = location.left + v.getWidth();
		location.bottom = location.top + v.getHeight();
		return location;
	}
}
