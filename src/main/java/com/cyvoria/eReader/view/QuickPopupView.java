/*
 * Wraps caller content in an inflated root layout holding a vertical or horizontal scroll view and
 * two arrow images, and places the popup beside an anchor rectangle on screen. The constructor
 * inflates the root and reads the screen size, and initView builds the content container inside
 * the chosen scroll view. A public showAt turns a view into a window rectangle and shows the
 * window hidden. When the content container's size changes, its onSizeChanged hook records the
 * root size and calls showPopupPosition. That method runs countTopPosition, which picks the arrow
 * and may shrink rootHeight, then countLeftPosition, which reads that arrow and sets its margin,
 * and finally calls update().
 */
package com.cyvoria.eReader.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;

/**
 * A popup window with an optional arrow pointing at the anchor view.
 */
public class QuickPopupView extends PopupWindow {

    public enum QuickOrientation {
        HORIZONTAL,
        VERTICAL
    }
    /**
     * Used only by showAt(View, QuickPosition), which turns the anchor view into a thin strip at
     * its top, vertical centre or bottom edge.
     */
    public enum QuickPosition {
        TOP,
        CENTER,
        BOTTOM
    }
    /**
     * AUTO_UP and AUTO_DOWN try one side of the anchor, then the other, then its centre line; UP
     * and DOWN always start on the named side, and the later clamping in countTopPosition may
     * still move or shrink the popup.
     */
    public enum QuickPositionPriority {
        AUTO_UP,
        AUTO_DOWN,
        UP,
        DOWN
    }
    // View position use the parent View.
    private Rect viewLocation;
    // Use the user-setting Rect;
    private Rect mLocation;
    /**
     * Decides in initView which scroll view is kept; with a null value neither is chosen and
     * mScrollView stays null.
     */
    private QuickOrientation mOrientation;
    private QuickPositionPriority mPriority;
    private Context context;
    private ViewGroup mRootView;
    private LinearLayout mChildLayout;
    private ImageView mArrow;
    private ImageView arrowUp;
    private ImageView arrowDown;
    private WindowManager mWindowManager;
    /**
     * When false both arrows are GONE from initView on, and countLeftPosition never changes their
     * visibility.
     */
    private boolean isShowArrow;
    /**
     * The scroll view kept by initView; the background setters and setRootView work on it.
     */
    private ViewGroup mScrollView;
    private ViewGroup vScrollView;
    private ViewGroup hScrollView;
    /**
     * A positive value is a fixed size from the constructor that overrides the measured size in
     * showPopupPosition; otherwise it stays MATCH_PARENT (-1), meaning no fixed size.
     */
    private int default_rootWidth = LayoutParams.MATCH_PARENT;
    private int default_rootHeight = LayoutParams.MATCH_PARENT;
    /**
     * Current popup size; MATCH_PARENT (-1) is a sentinel for not yet measured, tested by
     * onSizeChanged and the private showAt. countTopPosition and countLeftPosition may shrink
     * these values, and the shrunk value carries over to later shows.
     */
    private int rootWidth = LayoutParams.MATCH_PARENT;
    private int rootHeight = LayoutParams.MATCH_PARENT;
    /**
     * Refreshed on each private showAt, so each placement uses the display size current at that
     * show.
     */
    private int screenWidth = LayoutParams.MATCH_PARENT;
    private int screenHeight = LayoutParams.MATCH_PARENT;
    /**
     * Each holds {width, height} of the arrow view, which is half the image's own size;
     * countLeftPosition uses the width to centre the arrow on the anchor.
     */
    private int[] mAarrowUpSize;
    private int[] mAarrowDownSize;

    /**
     * Constructor
     *
     * @param context
     * @param orientation
     * @param showArrow
     * @param pos
     */
    @SuppressWarnings("deprecation")
    public QuickPopupView(Context context, QuickOrientation orientation,
                          QuickPositionPriority pos, boolean showArrow, int width,
                          int height) {
        // initialize the PopupWindow
        super(context);
        this.context = context;
        mOrientation = orientation;
        mPriority = pos;
        isShowArrow = showArrow;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout's root layout params are dropped; the
        // PopupWindow gets its size from the WRAP_CONTENT calls below instead.
        mRootView = (ViewGroup) inflater.inflate(R.layout.view_quick_popup,
                                            null);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // The super calls bypass this class's overrides: the overridden setContentView would use
        // mChildLayout and setBackgroundDrawable would use mScrollView, and neither exists until
        // initView runs at the end of this constructor.
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        super.setContentView(mRootView);
        super.setBackgroundDrawable(dw);
        this.setWidth(LayoutParams.WRAP_CONTENT);
        this.setHeight(LayoutParams.WRAP_CONTENT);
        this.setAnimationStyle(android.R.anim.fade_in);
        initView(width, height);
    }

    public QuickPopupView(Context context, QuickOrientation orientation,
                          QuickPositionPriority pos, boolean showArrow) {
        // WRAP_CONTENT (-2) is not positive, so initView keeps the scroll view wrapping and leaves
        // default_rootWidth and default_rootHeight at -1.
        this(context, orientation, pos, showArrow,
             LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Init the all views and it's width&height
     *
     * @param width
     * @param height
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initView(int width, int height) {
        arrowUp = (ImageView) mRootView.findViewById(R.id.img_up);
        arrowDown = (ImageView) mRootView.findViewById(R.id.img_down);
        Drawable arrorDrawableUp = context.getResources().getDrawable(
                R.drawable.edit_triangle_up);
        Drawable arrorDrawabldeDown = context.getResources().getDrawable(
                R.drawable.edit_triangle_down);

        // Halving the intrinsic size sets the view size: for example, a 40x20 image gives a 20x10
        // arrow view.
        mAarrowUpSize = new int[]{arrorDrawableUp.getIntrinsicWidth() / 2,
                arrorDrawableUp.getIntrinsicHeight() / 2};
        mAarrowDownSize = new int[]{arrorDrawabldeDown.getIntrinsicWidth() / 2,
                arrorDrawabldeDown.getIntrinsicHeight() / 2};
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                mAarrowUpSize[0], mAarrowUpSize[1]);
        arrowUp.setLayoutParams(layoutParams1);
        arrowUp.setImageDrawable(arrorDrawableUp);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                mAarrowDownSize[0], mAarrowDownSize[1]);
        arrowDown.setLayoutParams(layoutParams2);
        arrowDown.setImageDrawable(arrorDrawabldeDown);
        // Both arrows are hidden here, and countLeftPosition only changes arrow visibility when
        // isShowArrow is true.
        if (!isShowArrow) {
            arrowUp.setVisibility(View.GONE);
            arrowDown.setVisibility(View.GONE);
        }

        int w = LayoutParams.WRAP_CONTENT;
        int h = LayoutParams.WRAP_CONTENT;
        // A positive size makes the scroll view fill its parent on that axis and records the fixed
        // size; 0, WRAP_CONTENT (-2) and MATCH_PARENT (-1) keep it wrapping.
        if (width > 0) {
            w = LayoutParams.MATCH_PARENT;
            default_rootWidth = width;
        }
        if (height > 0) {

            h = LayoutParams.MATCH_PARENT;

            default_rootHeight = height;
        }

        LinearLayout.LayoutParams scrollViewLp = new LayoutParams(w, h);
        // A weight of 1 lets the scroll view take leftover space along its parent's axis when that
        // parent is a LinearLayout.
        scrollViewLp.weight = 1;
        vScrollView = (ScrollView) mRootView.findViewById(R.id.VScrollView);
        hScrollView = (HorizontalScrollView) mRootView
                .findViewById(R.id.HScrollView);

        // The raw constructor sizes, WRAP_CONTENT by default, size the content container inside
        // the scroll view, which is a FrameLayout and so needs FrameLayout params.
        FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(
                width, height);

        // Init Content View
        mChildLayout = new MyListenerView(context);

        // Only the chosen scroll view stays visible and gets the container; the other keeps its
        // place in the root until setRootView removes both.
        if (mOrientation == QuickOrientation.VERTICAL) {
            hScrollView.setVisibility(View.GONE);
            vScrollView.setLayoutParams(scrollViewLp);
            vScrollView.addView(mChildLayout, layoutParams3);
            mChildLayout.setOrientation(LinearLayout.VERTICAL);
            mScrollView = vScrollView;
        } else if (mOrientation == QuickOrientation.HORIZONTAL) {
            vScrollView.setVisibility(View.GONE);
            hScrollView.setLayoutParams(scrollViewLp);
            hScrollView.addView(mChildLayout, layoutParams3);
            mChildLayout.setOrientation(LinearLayout.HORIZONTAL);
            mScrollView = hScrollView;
        }
    }

    /**
     * Show the popup hidden for the given anchor rectangle; it is positioned
     * once the content has been measured.
     *
     * @param parent
     * @param rect
     */
    private void showAt(View parent, Rect rect) {
        // Saved for showPopupPosition, which runs later from onSizeChanged rather than inside this
        // call.
        mLocation = rect;
        DisplayMetrics metrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // The window is shown at 0,0 and the root is made INVISIBLE, so the content gets measured
        // without an unplaced popup flashing on screen; showPopupPosition makes it visible again.
        this.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
        mRootView.setVisibility(View.INVISIBLE);
        // Content measured by an earlier show may keep its size, so no size change follows: place
        // the popup now; a size change still places it again.
        if (rootWidth != LayoutParams.MATCH_PARENT && rootHeight != LayoutParams.MATCH_PARENT) {
            showPopupPosition(0, 0);
        }
    }

    /**
     * Compute the best positon of PopupWindow and arrow. <br>
     * Call this method after complete to fill the PopupWindow.
     *
     * @param changeWidth
     * @param changeHeight
     */
    private synchronized void showPopupPosition(int changeWidth, int changeHeight) {
        mRootView.setVisibility(View.VISIBLE);
        int top;
        // The delta is added first, but a positive fixed size below replaces the result outright.
        rootWidth += changeWidth;
        rootHeight += changeHeight;

        if (default_rootWidth > 0) {
            rootWidth = default_rootWidth;
        }
        if (default_rootHeight > 0) {
            rootHeight = default_rootHeight;
        }

        // Order matters: countTopPosition sets mArrow and may shrink rootHeight, and
        // countLeftPosition reads mArrow, positions it and may shrink rootWidth before update()
        // receives both values.
        top = countTopPosition(mLocation);
        int left = countLeftPosition(mLocation);

        this.update(left, top, rootWidth, rootHeight);
    }

    /**
     * Compute the Top<br>
     * If you want to adjust more details, change here.
     *
     * @param rect
     * @return
     */
    private int countTopPosition(Rect rect) {
        int top = 0;

        // Example: with screenHeight 1000, rootHeight 300 and an anchor spanning 200..250, the
        // space above gives -100, which is below 1, so the popup goes below at 250 with the up
        // arrow, because 250 + 300 fits within 1000.
        if (mPriority == QuickPositionPriority.AUTO_UP) {
            mArrow = arrowDown;
            top = rect.top - rootHeight;
            if (top < 1) {
                mArrow = arrowUp;
                top = rect.bottom;
                if (rootHeight + top > screenHeight) {
                    mArrow = arrowDown;
                    // When neither side fits, the popup starts at the anchor's vertical centre and
                    // overlaps it.
                    top = rect.centerY();
                }
            }
        } else if (mPriority == QuickPositionPriority.AUTO_DOWN) {
            // AUTO_DOWN is the mirror case: below first, then above, then the centre line with the
            // up arrow.
            mArrow = arrowUp;
            top = rect.bottom;
            if (rootHeight + top > screenHeight) {
                mArrow = arrowDown;
                top = rect.top - rootHeight;
                if (top < 1) {
                    mArrow = arrowUp;
                    top = rect.centerY();
                }
            }
        } else if (mPriority == QuickPositionPriority.UP) {
            mArrow = arrowDown;
            top = rect.top - rootHeight;
        } else if (mPriority == QuickPositionPriority.DOWN) {
            mArrow = arrowUp;
            top = rect.bottom;
        }
        // If rootHeight >= screenHeight, fit the popup on the side of the anchor with more room.
        if (rootHeight >= screenHeight) {
            // For a popup at least as tall as the screen, the half of the screen holding the
            // anchor's centre picks the side; the height is cut to the room between the anchor and
            // the screen edge, keeping one pixel clear.
            if (rect.centerY() > screenHeight / 2) {
                mArrow = arrowDown;
                top = 1;
                rootHeight = rect.top - top;
            } else {
                mArrow = arrowUp;
                top = rect.bottom;
                rootHeight = screenHeight - top - 1;
            }
        } else {
            // If top<1, means the Popup should at the top.
            if (top < 1) {
                // Example: UP with anchor top 200 and rootHeight 300 gives top -100, so top
                // becomes 1 and rootHeight 199. The arrow chosen above is kept unchanged in this
                // branch.
                top = 1;
                rootHeight = rect.top - top;
            } else if (rootHeight + top > screenHeight) {
                // Overflow past the bottom moves the popup just below the anchor and cuts its
                // height to fit above the screen's bottom edge.
                top = rect.bottom;
                rootHeight = screenHeight - top - 1;
            }
        }

        return top;
    }

    /**
     * Compute the Left position<br>
     * If you want to adjust more details, change here.
     *
     * @param rect
     * @return
     */
    private int countLeftPosition(Rect rect) {
        int left = 0;
        int[] arrowSize = null;
        if (mArrow == arrowUp) {
            arrowSize = mAarrowUpSize;
        } else
            arrowSize = mAarrowDownSize;

        // With arrowRightMargin as computed next, the starting left works out to centerX -
        // rootWidth / 2, because both the halfWidth terms and the arrowSize[0] / 2 terms cancel.
        // Example: screenWidth 1080, rootWidth 400, arrow width 20, centerX 100 gives halfWidth
        // 680, margin -590 and left -100.
        int halfWidth = screenWidth - rootWidth;
        int arrowRightMargin = rect.centerX() - halfWidth
                - (arrowSize[0] / 2);
        // Normal left.
        left = halfWidth + (arrowSize[0] / 2 + arrowRightMargin - rootWidth / 2);
        // Continuing the example, left -100 becomes 1 and the margin becomes 100 - 1 - 10 = 89, so
        // the arrow's centre (1 + 89 + 10) sits at x 100.
        if (left <= 0) {
            left = 1;
            arrowRightMargin = rect.centerX() - left - (arrowSize[0] / 2);
        } else if (left + rootWidth >= screenWidth) {
            left = halfWidth - 1;
            if (left + rootWidth >= screenWidth) {
                left = left - (left + rootWidth - screenWidth) - 1;
            }
            arrowRightMargin = rect.centerX() - left - (arrowSize[0] / 2);
        } else if (left + arrowRightMargin < rect.centerX()) {

            int arrowleft = left + arrowRightMargin;
            left = left + (rect.centerX() - arrowleft);

            if (left + rootWidth > screenWidth) {
                left = left - (left + rootWidth - screenWidth) - 1;
            }
            arrowRightMargin = rect.centerX() - left - (arrowSize[0] / 2);
        }
        if (left <= 0) {
            left = 1;
            arrowRightMargin = rect.centerX() - left - (arrowSize[0] / 2);
        }
        // Whenever a popup centred on the anchor fits strictly inside the screen, centring wins
        // over every adjustment above.
        if (rect.centerX() + rootWidth / 2 < screenWidth
                && rect.centerX() - rootWidth / 2 > 0) {
            left = rect.centerX() - rootWidth / 2;
            arrowRightMargin = rect.centerX() - left - (arrowSize[0] / 2);
        }
        // If rootWidth >= screenWidth, shrink it to fit the screen.
        if (rootWidth >= screenWidth) {
            rootWidth = screenWidth - 2;
        }
        // With a fixed height the arrows are hidden; otherwise only the
        // active arrow is shown.
        if (isShowArrow && default_rootHeight > 0) {
            arrowUp.setVisibility(View.GONE);
            arrowDown.setVisibility(View.GONE);
        } else if (isShowArrow) {
            arrowUp.setVisibility(View.INVISIBLE);
            arrowDown.setVisibility(View.INVISIBLE);
        }
        if (isShowArrow && mArrow != null) {
            mArrow.setVisibility(View.VISIBLE);
        }
        // Adjusts the margin by how far the anchor's centre lies beyond the right edge or before
        // the left edge of the screen.
        if (rect.centerX() > screenWidth) {
            arrowRightMargin = arrowRightMargin
                    - (rect.centerX() - screenWidth);
        } else if (rect.centerX() < 0) {
            arrowRightMargin = arrowRightMargin - rect.centerX();
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                arrowSize[0], arrowSize[1]);
        // The left margin offsets the arrow inside the root layout, measured from the popup's left
        // edge.
        lp.leftMargin = arrowRightMargin;
        // mArrow is whichever arrow countTopPosition last picked, which is why that method must
        // run first.
        mArrow.setLayoutParams(lp);
        return left;
    }

    /**
     * Get the rectangle of the view in its window, or null if it cannot be
     * located.
     *
     * @param view
     * @return
     */
    public static Rect locateView(View view) {
        int[] location = new int[2];
        try {
            // Coordinates are relative to the view's window, and size comes from the view's
            // current width and height, so a view that has not yet been laid out gives an empty
            // rectangle.
            view.getLocationInWindow(location);
        } catch (Exception e) {
            // Any exception yields null, and every public showAt then returns without showing
            // anything.
            return null;
        }
        Rect rect = new Rect();
        rect.left = location[0];
        rect.top = location[1];
        rect.right = rect.left + view.getWidth();
        rect.bottom = rect.top + view.getHeight();

        return rect;
    }

    /**
     * Set the content view to the PopupWindow.
     */
    @Override
    public void setContentView(View view) {

        // Should call to initialize the children views.
        super.setContentView(mRootView);
        // Replaces all earlier content, unlike addChildView, which appends; the PopupWindow's own
        // content stays the wrapping root.
        mChildLayout.removeAllViews();
        mChildLayout.addView(view);
    }

    /**
     * Set the content view to the PopupWindow with layoutParams.
     */
    public void setContentView(View view, LayoutParams lp) {

        super.setContentView(mRootView);
        mChildLayout.removeAllViews();
        mChildLayout.addView(view, lp);

    }

    /**
     * Set the RootView to the PopupWindow without the scroll views.
     */
    public void setRootView(View view) {
        // Both scroll views leave the root, and emptying the chosen one detaches mChildLayout from
        // it; without that, adding mChildLayout to the root would fail because it would still have
        // a parent.
        mRootView.removeView(vScrollView);
        mRootView.removeView(hScrollView);
        mScrollView.removeAllViews();
        LinearLayout.LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        final float defaultHight;
        // The height threshold is 350dp on a pad and 300dp otherwise, converted to pixels.
        if (SystemManager.getInstance().isPad()) {
            defaultHight = SystemManager.getInstance().convertDpToPixel(350);
        } else {
            defaultHight = SystemManager.getInstance().convertDpToPixel(300);
        }
        // default_rootHeight is -1 without a fixed height, so the weight is set only when a fixed
        // height of at least the threshold was given.
        if (defaultHight <= default_rootHeight) {
            lp.weight = 1;
        }

        // The container becomes the root's second child, in the slot the scroll views are removed
        // from.
        mRootView.addView(mChildLayout, 1, lp);
        mChildLayout.addView(view);
    }

    /**
     * Set the RootView to the PopupWindow with layoutParams and background
     * resource.
     *
     * @param view
     * @param lp
     * @param resId
     */
    public void setRootView(View view, LayoutParams lp, int resId) {
        mRootView.removeView(vScrollView);
        mRootView.removeView(hScrollView);
        mScrollView.removeAllViews();
        LinearLayout.LayoutParams lp1 = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp1.weight = 1;
        // The explicit parent check detaches mChildLayout from whatever holds it, including the
        // root after an earlier setRootView call.
        if (mChildLayout.getParent() != null) {
            ((ViewGroup) mChildLayout.getParent()).removeView(mChildLayout);
        }

        mRootView.addView(mChildLayout, 1, lp1);
        mChildLayout.addView(view, lp);
        mChildLayout.setBackgroundResource(resId);
    }

    @SuppressLint("NewApi")
    public void setBackgroundResource(int resId) {
        // The null check covers calls made before initView assigns mScrollView; the background
        // goes on the scroll view, not on the window.
        if (mScrollView != null) {
            mScrollView.setBackgroundResource(resId);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void setBackgroundDrawable(Drawable d) {
        // The window background itself is set once, transparent, through the super call in the
        // constructor.
        if (mScrollView != null) {
            mScrollView.setBackground(d);
        }
    }

    @SuppressLint("NewApi")
    public void setBackgroundColor(int colorRes) {
        if (mScrollView != null) {
            mScrollView.setBackgroundColor(colorRes);
        }
    }

    /**
     * Set the up-arrow of image coordinate point of reference.
     *
     * @param resId
     */
    public void setArrowUpImageResource(int resId) {
        setArrowUpImageDrawable(context.getResources().getDrawable(resId));
    }

    /**
     * Set the up-arrow of image coordinate point of reference .
     *
     * @param bitmap
     */
    public void setArrowUpImageBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null)
            return;
        // The new size replaces the one countLeftPosition uses for the arrow margin, so it affects
        // placement from the next show on.
        mAarrowUpSize = new int[]{bitmap.getWidth() / 2,
                bitmap.getHeight() / 2};
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                mAarrowUpSize[0], mAarrowUpSize[1]);
        arrowUp.setLayoutParams(layoutParams);
        arrowUp.setImageBitmap(bitmap);
    }

    /**
     * Set the up-arrow image from a drawable.
     *
     * @param drawable
     */
    public void setArrowUpImageDrawable(Drawable drawable) {
        if (drawable == null)
            return;
        // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables without an intrinsic
        // size, which would give the arrow a zero size.
        mAarrowUpSize = new int[]{drawable.getIntrinsicWidth() / 2,
                drawable.getIntrinsicHeight() / 2};
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                mAarrowUpSize[0], mAarrowUpSize[1]);
        arrowUp.setLayoutParams(layoutParams);
        arrowUp.setImageDrawable(drawable);
    }

    /**
     * Set the down-arrow of image coordinate point of reference.
     *
     * @param resId
     */
    public void setArrowDownImageResource(int resId) {
        setArrowDownImageDrawable(context.getResources().getDrawable(resId));
    }

    /**
     * Set the down-arrow of image coordinate point of reference .
     *
     * @param bitmap
     */
    public void setArrowDownImageBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return;
        mAarrowDownSize = new int[]{bitmap.getWidth() / 2,
                bitmap.getHeight() / 2};
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                mAarrowDownSize[0], mAarrowDownSize[1]);
        arrowDown.setLayoutParams(layoutParams);
        arrowDown.setImageBitmap(bitmap);
    }

    public void setArrowDownImageDrawable(Drawable drawable) {
        if (drawable == null)
            return;
        mAarrowDownSize = new int[]{drawable.getIntrinsicWidth() / 2,
                drawable.getIntrinsicHeight() / 2};
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                mAarrowDownSize[0], mAarrowDownSize[1]);
        arrowDown.setLayoutParams(layoutParams);
        arrowDown.setImageDrawable(drawable);
    }

    /**
     * Set current view to the popup window
     *
     * @param child
     */
    public void addChildView(View child) {
        // Appends to existing children; with both sizes WRAP_CONTENT each child keeps its own size
        // inside the container.
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mChildLayout.addView(child, lp2);
    }

    public void addChildView(View child, LayoutParams lp) {
        mChildLayout.addView(child, lp);
    }

    /**
     * Set current layout to the popup window
     *
     * @param layoutId
     */
    public void addChildView(int layoutId) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout's root params are dropped and the container
        // supplies default params when the view is added.
        View child = inflater.inflate(layoutId, null);
        mChildLayout.addView(child);
    }

    /**
     * Remove all of the childrens in the popup window.
     */
    public void removeAllViews() {
        if (mChildLayout != null) {
            mChildLayout.removeAllViews();
        }
    }

    /**
     * Show the PopupWindow next to the parent view.
     *
     * @param parent
     */
    @SuppressLint("DefaultLocale")
    public void showAt(View parent) {
        if (parent == null)
            return;
        // The anchor rectangle is kept in viewLocation, and a null parent or an unlocatable view
        // means nothing is shown.
        viewLocation = QuickPopupView.locateView(parent);
        if (viewLocation == null)
            return;
        showAt(parent, viewLocation);

    }

    /**
     * Show the popup in the location of the parent view according to the X and
     * Y offset.
     *
     * @param parent
     * @param offsetX
     * @param offsetY
     */
    public void showAt(View parent, int offsetX, int offsetY) {
        if (parent == null)
            return;
        viewLocation = QuickPopupView.locateView(parent);
        if (viewLocation == null)
            return;
        // All four edges move together, so the anchor keeps its size and only its position
        // changes.
        viewLocation.left += offsetX;
        viewLocation.right += offsetX;
        viewLocation.top += offsetY;
        viewLocation.bottom += offsetY;
        showAt(parent, viewLocation);
    }

    /**
     * Show the PopupWindow at top, centre or bottom of the parent view.
     *
     * @param parent
     * @param position
     */
    public void showAt(View parent, QuickPosition position) {
        if (parent == null)
            return;
        viewLocation = QuickPopupView.locateView(parent);
        if (viewLocation == null)
            return;
        // TOP uses a 2px strip along the view's top edge, so the popup is placed against that edge
        // rather than around the whole view. A null position shows nothing.
        if (position == QuickPosition.TOP) {
            Rect rect = new Rect(viewLocation.left, viewLocation.top,
                                 viewLocation.right, viewLocation.top + 2);
            showAt(parent, rect);
        } else if (position == QuickPosition.CENTER) {
            // CENTER and BOTTOM use 1px strips at the view's vertical centre and just below its
            // bottom edge.
            Rect rect = new Rect(viewLocation.left, viewLocation.centerY(),
                                 viewLocation.right, viewLocation.centerY() + 1);
            showAt(parent, rect);
        } else if (position == QuickPosition.BOTTOM) {
            Rect rect = new Rect(viewLocation.left, viewLocation.bottom,
                                 viewLocation.right, viewLocation.bottom + 1);
            showAt(parent, rect);
        }

    }

    /**
     * Set the size of the PopupWindow's children view
     *
     * @param width
     * @param height
     */
    public void setHeight(int width, int height) {
        // FrameLayout params fit the scroll view that holds the container after initView.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                width, height);
        mChildLayout.setLayoutParams(layoutParams);

    }

    /**
     * A LinearLayout whose size changes feed back into placement; it is the container that all
     * content methods fill.
     */
    private class MyListenerView extends LinearLayout {
        public MyListenerView(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth,
                                     int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // Only the width delta is passed on; a later height change leaves rootHeight as
            // measured at first placement, unless a fixed height overrides it.
            int changeWidth = width - oldWidth;

            // If the width&height not initialize, set the rootWidth
            // and rootHeight to Parent' frame;
            boolean initWidth = rootWidth == LayoutParams.MATCH_PARENT;
            // After the two negations, initWidth and initHeihgt mean the size is already known, so
            // the first branch runs while either value is still the -1 sentinel.
            boolean initHeihgt = rootHeight == LayoutParams.MATCH_PARENT;
            initWidth = !initWidth;
            initHeihgt = !initHeihgt;
            if (!initWidth || !initHeihgt) {
                // The first placement takes the root's measured size as the popup size.
                rootWidth = mRootView.getMeasuredWidth();
                rootHeight = mRootView.getMeasuredHeight();
                showPopupPosition(0, 0);
            } else {
                // Once both sizes are known, only the width change is added to the stored size.
                showPopupPosition(changeWidth, 0);
            }

        }

    }

}
