/*
 * Shows one saved image note full screen: the image, loaded from a directory chosen by the note
 * type, plus a bottom panel with the note text, book name and date, and a header with buttons. A
 * gesture filter on the image reports zoom state and single taps, which hide or restore the panel
 * and header. Flings on the panel animate its height, expanding it toward the screen height or
 * collapsing it back to 150 dp. Two flags shared by the fling handler, the panel's touch listener
 * and the open animation's end decide whether the panel's own content may scroll. Button taps go
 * to the ICommentPopEvent listener, except note editing on tablets, which uses an embedded editor.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.syncNotes.SyncNotesPicasso;
import com.cyvoria.eReader.util.StringUtil;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;

import java.io.File;
import java.lang.ref.SoftReference;

public class imageNoteZoomInView extends LinearLayout implements View.OnClickListener {
	private Context mContext;
	private RelativeLayout rootLayout, headerLayout;

	private ScrollView noteScrollView;
	private LinearLayout noteScrollViewLayout;
	private ShowEditNoteView.ICommentPopEvent mListener;
	private int screenWidth, screenHeight;
	private String imgSrc;
	private ImageView zoominV, hideV;
	private TextView mNoteTime;
	private TextView mNoteConten, mNoteBookName;
	/**
	 * Package-private so that only these three buttons, and not the back button, can be reached
	 * from the package.
	 */
	Button btnNote, btnDelete, btnOpenBook;
	private Button backBtn;
	private EditNoteView mEditNoteView;
	/**
	 * Bitmap this view owns and recycles in clearBitmap and destory; set by refresh or setBitmap.
	 */
	private Bitmap zooIn_bmp;
	/**
	 * True while a single tap has hidden the panel and header, so the next tap shows them again.
	 */
	boolean onSingleTaphideToolBar = false;
	/**
	 * Latest note text, updated on each save so that the tablet editor reopens with it rather than
	 * with the text from setView.
	 */
	String mSaveNote;
	/**
	 * True while the panel is collapsed or not fully expanded; the panel's touch listener then
	 * consumes every event, so its content does not scroll.
	 */
	private boolean scrollViewClick = true;
	/**
	 * True after a fling has opened the panel; it stops a second open and allows a close.
	 */
	private boolean scrollViewOpen = false;
	int ScrollViewMarginTop = 400;
	/**
	 * Screen height in dp, not pixels, set in setView and turned back to pixels with
	 * convertDpToPixel.
	 */
	int DeviceHeight;

	public void init() {

	}

	public interface ZoomInListener {
		public void onFinish();
	}

	/**
	 * Neither this constructor nor the next inflates anything; setView must run before any method
	 * that touches the child views.
	 */
	public imageNoteZoomInView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	public imageNoteZoomInView(Context context) {
		super(context);
		this.mContext = context;
	}

	public imageNoteZoomInView(Context context,
			final MyDocumentData data, final ShowEditNoteView.ICommentPopEvent mListener) {
		super(context);
		this.mContext = context;
		setView(data, mListener);
	}

	/**
	 * Inflates the layout into this view, binds every child, then wires the gesture, button and
	 * editor callbacks, so it must run once before the other methods.
	 */
	public void setView(final MyDocumentData data, final ShowEditNoteView.ICommentPopEvent mListener) {
		LayoutInflater.from(getContext()).inflate(
				R.layout.image_note_zoomin_view, this);
		this.mListener = mListener;
		rootLayout = (RelativeLayout) findViewById(R.id.zoomin_view_layout);
		headerLayout = (RelativeLayout) findViewById(R.id.header_layout);
		zoominV = (ImageView) findViewById(R.id.zoomin_image);
		hideV = (ImageView) findViewById(R.id.hide_image);
		backBtn = (Button) findViewById(R.id.btGoBack);
		noteScrollView = (ScrollView) findViewById(R.id.zoomin_note_scrollview);
		noteScrollViewLayout = (LinearLayout) findViewById(R.id.zoomin_note_scrollview_layout);
		btnNote = (Button) findViewById(R.id.btGoNote);
		mNoteTime = (TextView) findViewById(R.id.zoomin_note_time);
		mNoteConten = (TextView) findViewById(R.id.zoomin_note_text);
		mNoteBookName = (TextView) findViewById(R.id.zoomin_note_bookname);
		mEditNoteView = (EditNoteView) findViewById(R.id.mydoc_editnote_view);
		btnDelete = (Button) findViewById(R.id.image_note_delete_btn);
		btnOpenBook = (Button) findViewById(R.id.image_openbook_btn);

		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		// Tablets keep only 80% of the height, so the expanded panel there stops lower than on
		// phones.
		if (SystemManager.getInstance().isPad())
			DeviceHeight = (int) (dm.heightPixels * 0.8 / dm.density);
		else
			DeviceHeight = (int) (dm.heightPixels / dm.density);
		
		Log.d("MyDoc", "dm.density: " + dm.density);

		// set Image resource
		if (data.getType().equals("Cut")) {
			imgSrc = BookManager.getInstance().getPersonalBookCutDir()
					+ data.getFilename();
		} else if (data.getType().equals("Memo")) {
			imgSrc = BookManager.getInstance().getPersonalBookMemoDir()
					+ data.getFilename();
		} else if (data.getType().equals("Paint")) {
			imgSrc = BookManager.getInstance().getPersonalBookPaintDir()
					+ data.getFilename();
		}

		// load image note to textview
		mSaveNote = data.getNote();
		mNoteConten.setText(data.getNote());

		// load book name to textview
		mNoteBookName.setText(data.getBookname());

		// load last modified time to textview
		try {
			// The stored time is parsed as seconds and multiplied by 1000 for milliseconds, so
			// "1500000000" becomes 1500000000000; text that is not a number leaves the date blank.
			String lastModifiedTime = StringUtil.getStrTime2(
					Long.valueOf(data.getLastModifiedTime()) * 1000,
					"yyyy/MM/dd");
			mNoteTime.setText(lastModifiedTime);
		} catch (NumberFormatException ex) {
			mNoteTime.setText("");
		}

		// load note scrollview high
		Log.d("MyDoc",
				"noteScrollView Height: " + noteScrollView.getMeasuredHeight());

		// connect to image path
		String path = "file://" + imgSrc;
		zoominV.setScaleType(ImageView.ScaleType.FIT_CENTER);
		SyncNotesPicasso.getInstance().loadFile(path, zoominV, true);
		setBackgroundColor(Color.BLACK);
		// Zoom callbacks: back at original size the panel returns; while zooming or at max size
		// the panel and header hide, so the image gets the whole screen.
		imageNoteGestureFilter detector = new imageNoteGestureFilter(zoominV,
				new imageNoteGestureFilter.imageZoomInListener() {

					@Override
					public void onOriginalSize() {
						ShowNoteView();
					};

					@Override
					public void onZooming() {
						HideNoteView();
						hideV.setVisibility(View.GONE);
					};

					@Override
					public void onMaxSize() {
						HideNoteView();
						hideV.setVisibility(View.GONE);
					};

					@Override
					public void onSingleTap(boolean click) {
						if (click) {
							if (!onSingleTaphideToolBar) {
								HideNoteView();
								hideV.setVisibility(View.GONE);
							} else {
								ShowNoteView();
							}
							onSingleTaphideToolBar = !onSingleTaphideToolBar;
						}
					}

				});

		// delete btn click handler
		btnDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onDeleteBtn();
			}
		});

		// edit note btn click handler
		btnNote.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (SystemManager.getInstance().isPad()) {
					// PAD
					mEditNoteView.refresh(mSaveNote);
					mEditNoteView.setVisibility(View.VISIBLE);
				} else {
					// phone
					if (mListener != null)
						mListener.openEditNoteView();
				}
			}
		});

		btnOpenBook.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mListener.openBookOrInfo();
			}
		});

		// On save the new text goes to the listener, is kept in mSaveNote and shown in the panel
		// before the embedded editor hides.
		mEditNoteView.setView(data.getNote(), new EditNoteView.EditNoteEvent() {

			@Override
			public void onSavebtn(String editNoteText) {
				if (mListener != null)
					mListener.onSavebtn(editNoteText);
				mSaveNote = editNoteText;
				mNoteConten.setText(editNoteText);
				mEditNoteView.setVisibility(View.GONE);
			}

			@Override
			public void onGoBackBtn() {
				mEditNoteView.setVisibility(View.GONE);
			}
		});

		zoominV.setOnTouchListener(detector);
		backBtn.setOnClickListener(this);
		zoominV.setOnClickListener(this);
		noteScrollView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The detector sees every event before the flag check, so flings still open or
				// close the panel while its content is blocked from scrolling.
				boolean scrollDetectorResult = scrollDetector.onTouchEvent(event);
				if (scrollViewClick) { // if true, block close scrollview touch event(openAnimation.onAnimationEnd)
					return true;
				} else {
					return scrollDetectorResult;
				}
			}
		});
	}

	/**
	 * Shows a placeholder first and keeps it when the file is missing or decoding throws; the
	 * image is decoded to at most screen size.
	 */
	public void refresh() {
		if (imgSrc == null || zoominV == null) {
			return;
		}
		zoominV.setImageBitmap(null);
		zoominV.setImageResource(R.drawable.cover_white_bg);

		try {
			File img_file = new File(imgSrc);
			if (img_file.exists()) {
				zooIn_bmp = BitmapUtil.decodeFile(screenWidth, screenHeight,
						imgSrc);
				SoftReference<Bitmap> bitmapsoftfef = new SoftReference<Bitmap>(
						zooIn_bmp);
				zoominV.setScaleType(ImageView.ScaleType.FIT_CENTER);
				zoominV.setImageBitmap(bitmapsoftfef.get());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Updates only the note text and date of an already bound view; the image, book name and
	 * callbacks stay as they were.
	 */
	public void setView(MyDocumentData data) {
		// load image note to textview
		mSaveNote = data.getNote();
		mNoteConten.setText(data.getNote());

		// load last modified time to textview
		try {
			String lastModifiedTime = StringUtil.getStrTime2(
					Long.valueOf(data.getLastModifiedTime()) * 1000,
					"yyyy/MM/dd");
			mNoteTime.setText(lastModifiedTime);
		} catch (NumberFormatException ex) {
			mNoteTime.setText("");
		}
	}

	public void setBitmap(Bitmap bitmap) {
		zooIn_bmp = bitmap;
		zoominV.setScaleType(ImageView.ScaleType.FIT_CENTER);
		zoominV.setImageBitmap(zooIn_bmp);
	}

	/**
	 * Recycles the bitmap, then reports a back action to the listener, so the caller treats it
	 * like the back button.
	 */
	public void clearBitmap() {

		zoominV.setImageBitmap(null);
		if (zooIn_bmp != null && !zooIn_bmp.isRecycled()) {
			zooIn_bmp.recycle();
		}

		if (mListener != null)
			mListener.onGoBackBtn();

	}

	/**
	 * Unlike clearBitmap, sends no callback and drops the field, so a later call skips recycling.
	 */
	public void destory() {
		zoominV.setImageBitmap(null);
		if (zooIn_bmp != null && !zooIn_bmp.isRecycled()) {
			zooIn_bmp.recycle();
		}
		zooIn_bmp = null;

	}

	public void openScrollView() {

		// Zero arguments are unspecified measure specs, so the text reports the height it wants,
		// not one limited by the panel.
		mNoteConten.measure(0, 0);
		// 130 px of room for the other panel rows plus the text height; the panel never opens
		// below 150 dp.
		final int mheight = 130 + mNoteConten.getMeasuredHeight();
		int height = 0;
		// scrollview has min height, closeHeight
		if (mheight < convertDpToPixel(150)) {
			height = convertDpToPixel(150);
		} else {
			height = mheight;
		}

		// change scrollview height
		if (convertDpToPixel(DeviceHeight) - mheight < convertDpToPixel(50)) { // remain height is less than 50 dp
			if (SystemManager.getInstance().isPad())
				height = convertDpToPixel(DeviceHeight - 50);
			else
				height = convertDpToPixel(DeviceHeight - 75);
		}
		Log.d("MyDoc",
				"onAnimationEnd...mheight: " + mheight + ",height:" + height
						+ "," + mNoteConten.getMeasuredHeight());
		final Animation openAnimation = new OpenAnimation(noteScrollView,
				convertDpToPixel(150), height);
		openAnimation.setDuration(500L);
		openAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				RelativeLayout.LayoutParams params;
				// Only a panel tall enough to hit the cap becomes full size below a 49 dp top
				// margin and lets its content scroll; a shorter panel keeps scrollViewClick true.
				if (convertDpToPixel(DeviceHeight) - mheight < convertDpToPixel(50)) {
					// set scrollview top margin
					params = new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT);

					params.setMargins(0, convertDpToPixel(49), 0, 0);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					noteScrollView.setLayoutParams(params);

					scrollViewClick = false;
				}
			}
		});
		noteScrollView.startAnimation(openAnimation);

	}

	public void closeScrollView() {

		// Reuses the text height measured in openScrollView; the cap here subtracts 50 dp on both
		// device kinds.
		int mheight = 130 + mNoteConten.getMeasuredHeight();
		int height = 0;
		if (mheight < convertDpToPixel(150)) {
			height = convertDpToPixel(150);
		} else {
			height = mheight;
		}

		// change scrollview height
		if (convertDpToPixel(DeviceHeight) - height < convertDpToPixel(50)) { // remain height is less than 50 dp
			height = convertDpToPixel(DeviceHeight) - convertDpToPixel(50);
		}
		// Animates from the open height back to the 150 dp collapsed height.
		final Animation closeAnimation = new OpenAnimation(noteScrollView,
				height, convertDpToPixel(150));
		closeAnimation.setDuration(500L);
		noteScrollView.startAnimation(closeAnimation);

	}

	public void ShowNoteView() {
		Animation alpha = new AlphaAnimation(0, 1);
		alpha.setDuration(200);
		// The fade runs only for a view that is hidden, so repeated calls don't restart it.
		if (!noteScrollView.isShown()) {
			noteScrollView.setAnimation(alpha);
			noteScrollView.setVisibility(View.VISIBLE);
		}

		if (!headerLayout.isShown()) {
			headerLayout.setAnimation(alpha);
			headerLayout.setVisibility(View.VISIBLE);
		}

	}

	public void HideNoteView() {
		Animation alpha = new AlphaAnimation(1, 0);
		alpha.setDuration(200);
		if (noteScrollView.isShown()) {
			noteScrollView.setAnimation(alpha);
			noteScrollView.setVisibility(View.GONE);
		}

		if (headerLayout.isShown()) {
			headerLayout.setAnimation(alpha);
			headerLayout.setVisibility(View.GONE);
		}

		// Resets the panel to its collapsed 150 dp bottom layout and clears both flags, so the
		// next reveal starts closed.
		RelativeLayout.LayoutParams params;
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				convertDpToPixel(150));
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		noteScrollView.setLayoutParams(params);
		scrollViewClick = true;
		scrollViewOpen = false;

	}

	/*
	 * OpenAnimation: animates the view height from startHeight to endHeight
	 */
	private class OpenAnimation extends Animation {
		private int startHeight, endHeight;
		private View view;

		public OpenAnimation(View view, int target_height, int end_height) {
			this.view = view;
			startHeight = target_height;
			endHeight = end_height;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Every frame, including the last, writes a height; the last height set stays on the view.
			if (interpolatedTime <= 1.0f) {
				// Height moves linearly from start to end: from 300 to 1130 at t = 0.5, newheight
				// is (300 - 1130) * 0.5 = -415, so the height is 715.
				int newheight = (int) ((startHeight - endHeight) * interpolatedTime);
				int height = startHeight - newheight;
				view.getLayoutParams().height = height;
				view.requestLayout();

			}

		}

	};

	public int convertDpToPixel(float dp) {
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		// Pixels are dp scaled by densityDpi over 160 and truncated; 150 dp at 480 dpi gives 450.
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}

	@Override
	public void onClick(View v) {

		// Of the views this listener is set on, only the back button has a branch here; clicks on
		// the image do nothing.
		if (v.getId() == R.id.btGoBack) {
			System.gc();
			if (mListener != null)
				mListener.onGoBackBtn();
		}

	}
	
	/**
	 * Created when the field is initialised, before any constructor body, and used only by the
	 * panel's touch listener.
	 */
	GestureDetector scrollDetector = new GestureDetector(
			new GestureDetector.OnGestureListener() {

				@Override
				public boolean onDown(MotionEvent e) {
					return false;
				}

				@Override
				public void onShowPress(MotionEvent e) {

				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					
					return false;
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2,
						float distanceX, float distanceY) {
					// While the panel is blocked, scrolls are reported as consumed.
					if (scrollViewClick)
				    	return true; // if true, block open close scrollview touch event (scrollDetector and TouchListener both will accept event)
					else
						return false;
				}

				@Override
				public void onLongPress(MotionEvent e) {

				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					float distance = e2.getY() - e1.getY();
					long diffTime = e2.getEventTime() - e1.getEventTime();
					Log.d("scrollDetector", scrollViewClick+", onFling e1:"
							+ e1.getEventTime() + ",e2:" + e2.getEventTime() 
							+ ",diffTime:"+ diffTime + ",getScrollY:"+noteScrollView.getScrollY()+",scrollViewOpen:"+scrollViewOpen);
					
					// An upward swipe (e2 above e1, as 800 to 500 gives -300) opens a closed
					// panel. A downward swipe closes an open one only if it took under 200 ms and
					// the content is scrolled to the top, so a slow drag or a drag within the text
					// does not close it.
					if (distance < 0 && !scrollViewOpen) {
						openScrollView();
						scrollViewOpen = true;
					} else if (distance > 0 && diffTime < 200 && scrollViewOpen && noteScrollView.getScrollY() == 0) {
						closeScrollView();
						scrollViewClick = true;
						scrollViewOpen = false;
					}
					return true;
				}

			});
}
