/*
 * A sliding toolbar for drawing over a page: it keeps the current tool (pen or eraser), brush,
 * color and opacity, and reports them to a PaintBarListener. Clicks on the bar's pen and color
 * buttons build a PdfPaintBarDropdownView and show it in a QuickPopupView anchored above that
 * button. The dropdown writes the user's choice straight into the outer selection fields and then
 * dismisses the popup. Each popup's dismiss listener calls refreshPaintBarView, which redraws the
 * bar icons and passes all four settings to changeSetting. The undo, delete, save and cancel
 * buttons go straight to the listener. showPaintBar and closePaintBar slide the bar in and out
 * from the right and share one timestamp that throttles them.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.cyvoria.eReader.R;

/**
 * The selection fields and isAlphaOpen are shared with the inner dropdown class, which reads them
 * to draw itself and writes them when a choice is clicked.
 */
public class PdfPaintBarView extends FrameLayout implements View.OnClickListener {

	private PaintBarListener mListener;
	/**
	 * Start time of the last show or close slide, in milliseconds. Both methods ignore calls
	 * within 800 ms of it; a show at 1000 followed by a close at 1500 does nothing, because 500 is
	 * under 800.
	 */
	private long animationTime;
	private ImageButton cancel_Btn;
	private ImageButton pen_Btn;
	private ImageButton undo_Btn;
	private ImageButton color_Btn;
	private ImageButton delete_Btn;
	private ImageButton save_Btn;

	/**
	 * Popup that the inner dropdown dismisses after a pick. The pen, color and opacity clicks
	 * replace it with a new instance, so a dismiss always reaches whichever popup was built last.
	 */
	private QuickPopupView mPopupView;

	/**
	 * Holds the color popup that an opacity toggle replaces, so the delayed runnable can dismiss
	 * it once the new one is up.
	 */
	private QuickPopupView oldPopupView;
	private PaintType mPaintType;
	private PaintBrushType mBrushType;
	private PaintColorType mColorType;
	private PaintAlphaValue mAlphaValue;
	private Context context;
	/**
	 * Whether the opacity choices are expanded in the color dropdown. It must be set before a
	 * dropdown is constructed, because the dropdown's constructor draws itself from it.
	 */
	private boolean isAlphaOpen;

	public PdfPaintBarView(Context context) {
		super(context);
		init(context);
	}

	public PdfPaintBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * The layout has to be inflated into this view before any findViewById call, or the buttons
	 * would be null.
	 */
	private void init(Context context) {
		this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_pdf_paintbar, this, true);
        
        // Defaults until showPaintBar or setPaintBar supply a selection: pen, first brush, yellow,
        // full opacity.
        mPaintType = PaintType.PEN;
        mBrushType = PaintBrushType.Brush_1;
        mColorType = PaintColorType.YELLOW;
        mAlphaValue = PaintAlphaValue.ALPHA_100;
		
		// find setting buttons
		cancel_Btn = (ImageButton)findViewById(R.id.panit_bar_cancel_Btn);
		pen_Btn = (ImageButton)findViewById(R.id.panit_bar_pen_Btn);
		color_Btn = (ImageButton)findViewById(R.id.panit_bar_color_Btn);
		undo_Btn = (ImageButton)findViewById(R.id.panit_bar_undo_Btn);
		delete_Btn  = (ImageButton)findViewById(R.id.panit_bar_delete_Btn);
		save_Btn = (ImageButton)findViewById(R.id.panit_bar_save_Btn);

		// add listener
		cancel_Btn.setOnClickListener(this);
		pen_Btn.setOnClickListener(this);
		color_Btn.setOnClickListener(this);
		undo_Btn.setOnClickListener(this);
		delete_Btn.setOnClickListener(this);
		save_Btn.setOnClickListener(this);

		// This first popup has no child and no dismiss listener. It exists so that setVisibility
		// has a popup to dismiss before any button has been clicked.
		mPopupView = new QuickPopupView(context, QuickPopupView.QuickOrientation.VERTICAL, QuickPopupView.QuickPositionPriority.AUTO_DOWN, false);
		mPopupView.setOutsideTouchable(true);

	}

	// ====================================================================================
	// Public Interfaces
	// ====================================================================================

	public void showPaintBar(PaintType type, PaintBrushType brush, PaintColorType color, PaintAlphaValue alpha) {
		// delay more than 0.8 sec, you can animate normally
		if ((System.currentTimeMillis() - animationTime) < 800)
			return;

		// Slides in from the bar's own width to zero over 500 ms. If the bar is already visible,
		// the call changes nothing, including the passed selection.
		if (getVisibility() != View.VISIBLE) {
			// setting animation
			Animation translateAnimation = new TranslateAnimation(getWidth(), 0, 0, 0);
			translateAnimation.setDuration(500);

			// set animationTime
			this.setVisibility(View.VISIBLE);
			this.setAnimation(translateAnimation);
			this.animationTime = System.currentTimeMillis();

			// The icons are not redrawn here; refreshPaintBarView only runs when a popup is
			// dismissed.
			mPaintType = type;
			mBrushType = brush;
			mColorType = color;
			mAlphaValue = alpha;
		}
	}
	
	/**
	 * Replaces brush, color and opacity but not the pen or eraser type. It neither redraws the
	 * icons nor notifies the listener.
	 */
	public void setPaintBar(PaintBrushType brush, PaintColorType color, PaintAlphaValue alpha) {
		mBrushType = brush;
		mColorType = color;
		mAlphaValue = alpha;
	}

	public void closePaintBar() {
		// delay more than 0.8 sec, you can animate normally
		if ((System.currentTimeMillis() - animationTime) < 800)
			return;
		
		// A bar that is GONE also passes this check, so it is set INVISIBLE and animated out.
		if(this.getVisibility() != View.INVISIBLE) {
			// setting animation
			Animation translateAnimation = new TranslateAnimation(0, getWidth(), 0, 0);
			translateAnimation.setDuration(500);
			
			// set animationTime
			this.setVisibility(View.INVISIBLE);
			this.setAnimation(translateAnimation);
			this.animationTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Takes a View visibility constant such as View.VISIBLE or View.GONE.
	 */
	public void setUndoVisibility(int v) {
		undo_Btn.setVisibility(v);
	}
	
	public void setUndoEnabled(boolean enable) {
		undo_Btn.setEnabled(enable);
	}
	
	public void setDeleteEnabled(boolean enable) {
		delete_Btn.setEnabled(enable);
	}
	
	public void setDeleteVisibility(int v) {
		delete_Btn.setVisibility(v);
	}
	
	public void setSaveVisibility(int v) {
		save_Btn.setVisibility(v);
	}

	public void setPaintBarListener(PaintBarListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		// The pen and color branches each build a new dropdown and popup, so every opening starts
		// from the current selection fields.
		if (pen_Btn == v) {
			PdfPaintBarDropdownView paintBar = new PdfPaintBarDropdownView(context);
			paintBar.showPenTool();
			
			mPopupView = new QuickPopupView(context, QuickPopupView.QuickOrientation.VERTICAL, QuickPopupView.QuickPositionPriority.AUTO_DOWN, false);
			mPopupView.setOnDismissListener(mDismissListener);
			mPopupView.setOutsideTouchable(true);
			mPopupView.addChildView(paintBar);
			mPopupView.showAt(pen_Btn, QuickPopupView.QuickPosition.TOP);
		} 
		else if (color_Btn == v) {
			// Reset before the dropdown is constructed, so the color popup always opens with the
			// opacity choices collapsed.
			isAlphaOpen = false;
			
			PdfPaintBarDropdownView paintBar = new PdfPaintBarDropdownView(context);
			paintBar.showColorTool();
			
			mPopupView = new QuickPopupView(context, QuickPopupView.QuickOrientation.VERTICAL, QuickPopupView.QuickPositionPriority.AUTO_DOWN, false);
			mPopupView.setOnDismissListener(mDismissListener);
			mPopupView.setOutsideTouchable(true);
			mPopupView.addChildView(paintBar);
			mPopupView.showAt(color_Btn, QuickPopupView.QuickPosition.TOP);
		} 
		else if (undo_Btn == v) {
			// The listener is optional. Without one, undo, delete, save and cancel clicks have no
			// effect.
			if(mListener != null)
				mListener.selectUndo(this);
		} 
		else if (delete_Btn == v) {
			if(mListener != null)
				mListener.selectDelete(this);
		} 
		else if (save_Btn == v) {
			if(mListener != null)
				mListener.selectSave(this);
		} 
		else if (cancel_Btn == v) {
			if(mListener != null)
				mListener.selectCancel(this);
		} 
		else if (v.getId() == R.id.panit_bar_popup_opacity_selected) {
			// The dropdown's opacity_selected view has this outer view as its click listener, so
			// the click arrives here by id. Flipping the flag before building the new dropdown
			// lets its constructor show or hide the three other opacity choices.
			isAlphaOpen = !isAlphaOpen;
			
			PdfPaintBarDropdownView paintBar = new PdfPaintBarDropdownView(context);
			paintBar.showColorTool();
			
			// A second toggle within the 100 ms swap window, while the old popup is still showing,
			// ends here after the flag has already been flipped.
			if(oldPopupView != null && oldPopupView.isShowing())
				return;
			// The current color popup is kept aside so the new one can appear first. Dismissing
			// the old one then fires mDismissListener, which refreshes the bar and notifies the
			// listener.
			oldPopupView = mPopupView;
			
			mPopupView = new QuickPopupView(context, QuickPopupView.QuickOrientation.VERTICAL, QuickPopupView.QuickPositionPriority.AUTO_DOWN, false);
			mPopupView.setOnDismissListener(mDismissListener);
			mPopupView.setOutsideTouchable(true);
			mPopupView.addChildView(paintBar);
			mPopupView.showAt(color_Btn, QuickPopupView.QuickPosition.TOP);
			// dismiss the previous popup once the new one is shown
			this.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(oldPopupView != null && oldPopupView.isShowing())
						oldPopupView.dismiss();
				}
			}, 100);
		}
	}
	
	/**
	 * Only the tool and the color are shown on the bar; brush and opacity appear only inside the
	 * dropdown. All four are still passed to changeSetting.
	 */
	public void refreshPaintBarView() {
		if(mPaintType == PaintType.PEN) {
			pen_Btn.setBackgroundResource(R.drawable.sketch_pen_nor);
		} else {
			pen_Btn.setBackgroundResource(R.drawable.sketch_eraser_nor);
		}
		
		if(mColorType == PaintColorType.RED) {
			color_Btn.setBackgroundResource(R.drawable.sketch_r_sel);
		} else if(mColorType == PaintColorType.YELLOW) {
			color_Btn.setBackgroundResource(R.drawable.sketch_y_sel);
		} else if(mColorType == PaintColorType.BLUE) {
			color_Btn.setBackgroundResource(R.drawable.sketch_b_sel);
		} else if(mColorType == PaintColorType.GREEN) {
			color_Btn.setBackgroundResource(R.drawable.sketch_g_sel);
		}
		
		if(mListener != null)
			mListener.changeSetting(this, mPaintType, mBrushType, mColorType, mAlphaValue);
	}
	
	/**
	 * Shared by every popup built in onClick, so the listener hears the settings whenever a popup
	 * closes, whether by a pick or by an outside touch.
	 */
	private PopupWindow.OnDismissListener mDismissListener = new PopupWindow.OnDismissListener() {
		@Override
		public void onDismiss() {
			refreshPaintBarView();
		}
	};
	
	/**
	 * Any visibility change, including the ones made by showPaintBar and closePaintBar, closes the
	 * current popup.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if(mPopupView != null)
			mPopupView.dismiss();
	}
	
	
	// ====================================================================================
	// Listener
	// ====================================================================================
	public interface PaintBarListener {
		void move(View view);
		/**
		 * Called only from refreshPaintBarView, with the four selection fields as they stand after
		 * a popup closes.
		 */
		void changeSetting(View view, PaintType type, PaintBrushType brush, PaintColorType color, PaintAlphaValue tag);
		void selectUndo(View view);
		void selectDelete(View view);
		void selectSave(View view);
		void selectCancel(View view);
	}
	
	// ====================================================================================
	// Enums
	// ====================================================================================
	public enum PaintType {
		PEN,
		ERASER
	}
	public enum PaintColorType {
		RED,
		YELLOW,
		BLUE,
		GREEN
	}
	public enum PaintBrushType {
		Brush_1, 
		Brush_2, 
		Brush_3, 
		Brush_4
	}
	/**
	 * Each value matches one opacity button in the dropdown: 100, 75, 50 or 25.
	 */
	public enum PaintAlphaValue {
		ALPHA_100, 
		ALPHA_75, 
		ALPHA_50, 
		ALPHA_25
	}
	
	
	// ====================================================================================
	// Definition
	// ====================================================================================
	private class PdfPaintBarDropdownView extends FrameLayout implements View.OnClickListener {
		
		/**
		 * Popup content with two panels, pen and color. Both start hidden, and the creator shows
		 * one through showPenTool or showColorTool.
		 */
		private LinearLayout pen_layout;
		private ImageView pen_selected;
		private ImageButton pen_brush_1_Btn;
		private ImageButton pen_brush_2_Btn;
		private ImageButton pen_brush_3_Btn;
		private ImageButton pen_brush_4_Btn;
		private ImageButton pen_select_Btn;
		
		/**
		 * Frames behind the brush buttons. Exactly one gets the highlight drawable, chosen from
		 * mBrushType.
		 */
		private ImageView pen_brush_1_frame;
		private ImageView pen_brush_2_frame;
		private ImageView pen_brush_3_frame;
		private ImageView pen_brush_4_frame;
		
		private LinearLayout color_layout;
		private ImageView color_selected;
		private ImageButton color_r_Btn;
		private ImageButton color_y_Btn;
		private ImageButton color_b_Btn;
		private ImageButton color_g_Btn;
		
		private ImageView color_r_frame;
		private ImageView color_y_frame;
		private ImageView color_b_frame;
		private ImageView color_g_frame;
		
		/**
		 * Shows the current opacity and acts as the toggle that expands or collapses the other
		 * three choices.
		 */
		private ImageView opacity_selected;
		private ImageButton opacity_100;
		private ImageButton opacity_75;
		private ImageButton opacity_50;
		private ImageButton opacity_25;
		
		// ====================================================================================
		// Initialization
		// ====================================================================================
		public PdfPaintBarDropdownView(Context context) {
			super(context);
			init(context);
		}

		public PdfPaintBarDropdownView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(context);
		}

		/**
		 * The refresh at the end reads the outer fields, isAlphaOpen included, as they are at
		 * construction time.
		 */
		private void init(Context context) {
	        LayoutInflater.from(context).inflate(R.layout.view_pdf_paintbar_dropdown, this, true);
			
			pen_layout = (LinearLayout) findViewById(R.id.panit_bar_popup_pen_layout);
			findPenToolView();
			initPenToolView();
			
			color_layout = (LinearLayout) findViewById(R.id.panit_bar_popup_color_layout);
			findColorToolView();
			initColorToolView();
			
			pen_layout.setVisibility(View.GONE);
			color_layout.setVisibility(View.GONE);
			
			refreshPaintBarDropdownView();
		}
		
		private void findPenToolView() {
			pen_selected = (ImageView)findViewById(R.id.panit_bar_popup_pen_selected);
			pen_brush_1_Btn = (ImageButton)findViewById(R.id.panit_bar_popup_pen_brush_1_Btn);
			pen_brush_1_frame = (ImageView)findViewById(R.id.panit_bar_popup_pen_brush_1_frame);
			pen_brush_2_Btn = (ImageButton)findViewById(R.id.panit_bar_popup_pen_brush_2_Btn);
			pen_brush_2_frame = (ImageView)findViewById(R.id.panit_bar_popup_pen_brush_2_frame);
			pen_brush_3_Btn = (ImageButton)findViewById(R.id.panit_bar_popup_pen_brush_3_Btn);
			pen_brush_3_frame = (ImageView)findViewById(R.id.panit_bar_popup_pen_brush_3_frame);
			pen_brush_4_Btn = (ImageButton)findViewById(R.id.panit_bar_popup_pen_brush_4_Btn);
			pen_brush_4_frame = (ImageView)findViewById(R.id.panit_bar_popup_pen_brush_4_frame);
			pen_select_Btn = (ImageButton)findViewById(R.id.panit_bar_popup_pen_select_Btn);
		}
		
		private void initPenToolView() {
			pen_brush_1_Btn.setOnClickListener(this);
			pen_brush_2_Btn.setOnClickListener(this);
			pen_brush_3_Btn.setOnClickListener(this);
			pen_brush_4_Btn.setOnClickListener(this);
			pen_select_Btn.setOnClickListener(this);
		}
		
		private void findColorToolView() {
			color_selected = (ImageView)findViewById(R.id.panit_bar_popup_color_selected);
			color_r_Btn = (ImageButton)findViewById(R.id.panit_bar_popup_color_r_Btn);
			color_r_frame = (ImageView)findViewById(R.id.panit_bar_popup_color_r_frame);
			color_y_Btn = (ImageButton)findViewById(R.id.panit_bar_popup_color_y_Btn);
			color_y_frame = (ImageView)findViewById(R.id.panit_bar_popup_color_y_frame);
			color_b_Btn = (ImageButton)findViewById(R.id.panit_bar_popup_color_b_Btn);
			color_b_frame = (ImageView)findViewById(R.id.panit_bar_popup_color_b_frame);
			color_g_Btn = (ImageButton)findViewById(R.id.panit_bar_popup_color_g_Btn);
			color_g_frame = (ImageView)findViewById(R.id.panit_bar_popup_color_g_frame);
			
			opacity_selected = (ImageView)findViewById(R.id.panit_bar_popup_opacity_selected);
			opacity_100 = (ImageButton)findViewById(R.id.panit_bar_popup_opacity_100);
			opacity_75 = (ImageButton)findViewById(R.id.panit_bar_popup_opacity_75);
			opacity_50 = (ImageButton)findViewById(R.id.panit_bar_popup_opacity_50);
			opacity_25 = (ImageButton)findViewById(R.id.panit_bar_popup_opacity_25);
		}
		
		private void initColorToolView() {
			color_r_Btn.setOnClickListener(this);
			color_y_Btn.setOnClickListener(this);
			color_b_Btn.setOnClickListener(this);
			color_g_Btn.setOnClickListener(this);
			
			opacity_100.setOnClickListener(this);
			opacity_75.setOnClickListener(this);
			opacity_50.setOnClickListener(this);
			opacity_25.setOnClickListener(this);
			// Routed to the outer view, which rebuilds the whole popup instead of redrawing this
			// one in place.
			opacity_selected.setOnClickListener(PdfPaintBarView.this);
		}

		
		// ====================================================================================
		// Public Interfaces
		// ====================================================================================
		
		public void showPenTool() {
			pen_layout.setVisibility(View.VISIBLE);
			color_layout.setVisibility(View.GONE);
		}
		
		public void showColorTool() {
			pen_layout.setVisibility(View.GONE);
			color_layout.setVisibility(View.VISIBLE);
		}

		
		// ====================================================================================
		// Protocol OnClickListener method
		// ====================================================================================
		@Override
		public void onClick(View v) {
			// The visible panel decides which buttons are checked. In the pen panel, any click,
			// even one matching no button, closes the popup.
			if(pen_layout.getVisibility() == View.VISIBLE) {
				if(pen_brush_1_Btn == v) {
					mBrushType = PaintBrushType.Brush_1;
				} else if(pen_brush_2_Btn == v) {
					mBrushType = PaintBrushType.Brush_2;
				} else if(pen_brush_3_Btn == v) {
					mBrushType = PaintBrushType.Brush_3;
				} else if(pen_brush_4_Btn == v) {
					mBrushType = PaintBrushType.Brush_4;
				} else if(pen_select_Btn == v) {
					// The select button toggles between pen and eraser instead of setting a fixed
					// type.
					if(mPaintType == PaintType.PEN) {
						mPaintType = PaintType.ERASER;
					} else {
						mPaintType = PaintType.PEN;
					}
				}
				
				// Dismissing triggers the outer dismiss listener, which redraws the bar and sends
				// the new settings to the listener.
				mPopupView.dismiss();
			} else if(color_layout.getVisibility() == View.VISIBLE && v != opacity_selected){
				if(color_r_Btn == v) {
					mColorType = PaintColorType.RED;
				} else if(color_y_Btn == v) {
					mColorType = PaintColorType.YELLOW;
				} else if(color_b_Btn == v) {
					mColorType = PaintColorType.BLUE;
				} else if(color_g_Btn == v) {
					mColorType = PaintColorType.GREEN;
				} else if(v == opacity_100) {
					mAlphaValue = PaintAlphaValue.ALPHA_100;
				} else if(v == opacity_75) {
					mAlphaValue = PaintAlphaValue.ALPHA_75;
				} else if(v == opacity_50) {
					mAlphaValue = PaintAlphaValue.ALPHA_50;
				} else if(v == opacity_25) {
					mAlphaValue = PaintAlphaValue.ALPHA_25;
				}
				
				mPopupView.dismiss();
			}
			// Redraws this dropdown's own views from the updated fields after the choice is
			// stored.
			refreshPaintBarDropdownView();
		}
		
		
		// ====================================================================================
		// Private Methods
		// ====================================================================================
		
		private void refreshPaintBarDropdownView() {
			// pen_selected shows the active tool, and pen_select_Btn shows the tool a click would
			// switch to.
			if(mPaintType == PaintType.PEN) {
				pen_selected.setBackgroundResource(R.drawable.sketch_pen_btn);
				pen_select_Btn.setBackgroundResource(R.drawable.sketch_eraser);
			} else {
				pen_selected.setBackgroundResource(R.drawable.sketch_eraser_btn);
				pen_select_Btn.setBackgroundResource(R.drawable.sketch_pen);
			}
			
			// Every frame is cleared to transparent before one is highlighted, so a stale
			// highlight never stays from the last selection.
			pen_brush_1_frame.setBackgroundColor(0x00000000);
			pen_brush_2_frame.setBackgroundColor(0x00000000);
			pen_brush_3_frame.setBackgroundColor(0x00000000);
			pen_brush_4_frame.setBackgroundColor(0x00000000);
			if(mBrushType == PaintBrushType.Brush_1) {
				pen_brush_1_frame.setBackgroundResource(R.drawable.sketch_brushframe);
			} else if(mBrushType == PaintBrushType.Brush_2) {
				pen_brush_2_frame.setBackgroundResource(R.drawable.sketch_brushframe);
			} else if(mBrushType == PaintBrushType.Brush_3) {
				pen_brush_3_frame.setBackgroundResource(R.drawable.sketch_brushframe);
			} else if(mBrushType == PaintBrushType.Brush_4) {
				pen_brush_4_frame.setBackgroundResource(R.drawable.sketch_brushframe);
			}
			
			
			// The same clear-then-mark step is used for the color frames, and color_selected shows
			// the chosen color.
			color_r_frame.setBackgroundColor(0x00000000);
			color_y_frame.setBackgroundColor(0x00000000);
			color_b_frame.setBackgroundColor(0x00000000);
			color_g_frame.setBackgroundColor(0x00000000);
			if(mColorType == PaintColorType.RED) {
				color_selected.setBackgroundResource(R.drawable.sketch_r_on);
				color_r_frame.setBackgroundResource(R.drawable.sketch_colorframe);
			} else if(mColorType == PaintColorType.YELLOW) {
				color_selected.setBackgroundResource(R.drawable.sketch_y_on);
				color_y_frame.setBackgroundResource(R.drawable.sketch_colorframe);
			} else if(mColorType == PaintColorType.BLUE) {
				color_selected.setBackgroundResource(R.drawable.sketch_b_on);
				color_b_frame.setBackgroundResource(R.drawable.sketch_colorframe);
			} else if(mColorType == PaintColorType.GREEN) {
				color_selected.setBackgroundResource(R.drawable.sketch_g_on);
				color_g_frame.setBackgroundResource(R.drawable.sketch_colorframe);
			}
			
			// All four opacity buttons are hidden first. When the choices are expanded, the three
			// not currently chosen are shown; with ALPHA_50, that is 25, 75 and 100, while
			// opacity_selected shows the 50 image.
			opacity_25.setVisibility(View.GONE);
			opacity_50.setVisibility(View.GONE);
			opacity_75.setVisibility(View.GONE);
			opacity_100.setVisibility(View.GONE);
			
			if(PaintAlphaValue.ALPHA_100 == mAlphaValue) {
				if(isAlphaOpen) {
					opacity_25.setVisibility(View.VISIBLE);
					opacity_50.setVisibility(View.VISIBLE);
					opacity_75.setVisibility(View.VISIBLE);
				}
				opacity_selected.setBackgroundResource(R.drawable.sketch_100_on);
			} else if(PaintAlphaValue.ALPHA_75 == mAlphaValue) {
				if(isAlphaOpen) {
					opacity_25.setVisibility(View.VISIBLE);
					opacity_50.setVisibility(View.VISIBLE);
					opacity_100.setVisibility(View.VISIBLE);
				}
				opacity_selected.setBackgroundResource(R.drawable.sketch_75_on);
			} else if(PaintAlphaValue.ALPHA_50 == mAlphaValue) {
				if(isAlphaOpen) {
					opacity_25.setVisibility(View.VISIBLE);
					opacity_75.setVisibility(View.VISIBLE);
					opacity_100.setVisibility(View.VISIBLE);
				}
				opacity_selected.setBackgroundResource(R.drawable.sketch_50_on);
			} else if(PaintAlphaValue.ALPHA_25 == mAlphaValue) {
				if(isAlphaOpen) {
					opacity_50.setVisibility(View.VISIBLE);
					opacity_75.setVisibility(View.VISIBLE);
					opacity_100.setVisibility(View.VISIBLE);
				}
				opacity_selected.setBackgroundResource(R.drawable.sketch_25_on);
			}
		}
	}
}
