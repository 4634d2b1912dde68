/*
 * Shows a popup above a button that lists up to three formats of a book (PDF, EPUB and media),
 * each row showing a check mark, a downloading label or a file size taken from its FormatState.
 * show stores the three states, hides the rows of formats that do not exist, sizes the popup to
 * the number of visible rows, places it and dims what lies behind it. While the popup is open,
 * updateFormat refreshes one row from a new state, or closes the popup if that format appeared or
 * disappeared. Row clicks forward the stored download state to the OnClickFormatListener.
 */
package com.cyvoria.eReader.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;

public class SeriesBookInfoFormatViewV5 extends PopupWindow implements View.OnClickListener {

	/**
	 * Mutable per-format state; each update overload sets one field and returns the same instance,
	 * so calls can be chained.
	 */
	public static class FormatState {
		public static enum FILE_FORMAT {
			PDF,EPUB,MEDIA
		}
		public static enum DOWNLOAD_STATE {
			NONE, DOWNLOADING, DOWNLOADED
		}
		public FILE_FORMAT format = FILE_FORMAT.PDF;
		public DOWNLOAD_STATE state = DOWNLOAD_STATE.NONE;
		public String size = "0"; // byte単位
		public boolean isExist = false;
		
		public FormatState(FILE_FORMAT format, DOWNLOAD_STATE state, String byteSize, boolean isExist) {
			this.format = format;
			this.state = state;
			this.size = byteSize;
			this.isExist = isExist;
		}

		public FormatState update(FILE_FORMAT format) {
			this.format = format;
			return this;
		}
		
		public FormatState update(DOWNLOAD_STATE state) {
			this.state = state;
			return this;
		}

		public FormatState update(String size) {
			this.size = size;
			return this;
		}
		
		public FormatState update(boolean isExist) {
			this.isExist = isExist;
			return this;
		}
		
		/**
		 * byte単位からKBかMBに変換してString型で出力する
		 * @return MBサイズのときは"*.*MB"の形式で表示
		 */
		public String getSize(){
			// Stays "0.0KB" if parsing throws, for example when size is null or not a number.
			String result = "0.0KB";
			try{
				float tmpMB = Float.parseFloat(size) / (1024.0f * 1024.0f);
				if(tmpMB < 1.0f){
					// Integer division truncates to whole kilobytes: "512000" gives 500 and
					// "500.0KB", and "1500" gives "1.0KB". A size with a decimal point fails
					// parseLong here and leaves "0.0KB".
					float tmpKB = (float)(Long.parseLong(size) / 1024L);
					result = tmpKB + "KB";
				}else{
					String tmpSize = tmpMB + "";
					int startIndex = tmpSize.indexOf(".");
					// Keeps the integer part and one digit after the point without rounding:
					// "1572864" is 1.5 and gives "1.5MB", and 2.99 MB shows as "2.9MB".
					result = tmpSize.substring(0, startIndex) + tmpSize.substring(startIndex, startIndex+2) + "MB";
				}
			}catch(Exception e){
			}
			return result;
		}
	}

	/**
	 * Row labels shown in place of the size for downloaded and downloading formats.
	 */
	private static String downloadedStr = "✓";
	private static String downloading = "下載中";

	private View rootLayout;

	private RelativeLayout RlFormatPDF, RlFormatePub, RlFormatMedia;
	private ImageView ImgPitchPhone;
	private ImageView ImgPitchPad;
	private TextView TxFormatPDF, TxFormatePub, TxFormatMedia;

	/**
	 * States last passed to show or accepted by updateFormat; onClick reads their download state
	 * from here.
	 */
	private FormatState FormatPDF, FormatePub, FormatMedia;

	private OnClickFormatListener listener;
	private int colorNotDownloaded, colorIsDownloaded;

	private int layout_w, layout_h;
	private Context mContext;

	LayoutInflater inflater;

	/**
	 * The context must be an Activity, because it is cast to one to read the display metrics.
	 */
	public SeriesBookInfoFormatViewV5(Context context) {
		super(context);
		this.mContext = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		rootLayout = inflater.inflate(R.layout.fragment_series_bookinfo_format_v5, null);

		RlFormatPDF = (RelativeLayout) rootLayout.findViewById(R.id.rl_format_pdf);
		RlFormatePub = (RelativeLayout) rootLayout.findViewById(R.id.rl_format_epub);
		RlFormatMedia = (RelativeLayout) rootLayout.findViewById(R.id.rl_format_media);
		TxFormatPDF = (TextView) rootLayout.findViewById(R.id.tx_format_pdf);
		TxFormatePub = (TextView) rootLayout.findViewById(R.id.tx_format_epub);
		TxFormatMedia = (TextView) rootLayout.findViewById(R.id.tx_format_media);
		ImgPitchPad = (ImageView) rootLayout.findViewById(R.id.img_pitch_pad);
		ImgPitchPhone  = (ImageView) rootLayout.findViewById(R.id.img_pitch_phone);
			
		this.setContentView(rootLayout);

		colorNotDownloaded = Color.parseColor("#CCCCCC");
		colorIsDownloaded = Color.parseColor("#3399CC");
		
		RlFormatPDF.setOnClickListener(this);
		RlFormatePub.setOnClickListener(this);
		RlFormatMedia.setOnClickListener(this);

		DisplayMetrics dm = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The initial size matches what show computes for three rows, since 0.8777778 is 0.2777778
		// × 3.16 and 3.16 is 3 + 0.16. On a pad whose shorter side is 1200px, the width is 440 and
		// the height is 0.20833333 × 440 × 3.16 ≈ 289. On a phone 1080px wide, the width is 604
		// and the height is 530.
		if (SystemManager.getInstance().isPad()) {
			ImgPitchPhone.setVisibility(View.GONE);

			layout_w = (int) (Math.min(dm.widthPixels, dm.heightPixels) * 1.1f / 3f);
			layout_h = (int) (0.20833333f * layout_w * 3.16f);
		} else {
			ImgPitchPad.setVisibility(View.GONE);
			layout_w = (int) (dm.widthPixels * 0.56f);
			layout_h = (int) (0.8777778f * layout_w);
		}
		setWidth(layout_w);
		setHeight(layout_h);

		// Touchable, outside-touchable and focusable, together with a background drawable, let the
		// popup take focus and receive touches outside its content.
		this.setTouchable(true);
		this.setOutsideTouchable(true);
		this.setFocusable(true);
	    this.setBackgroundDrawable(new BitmapDrawable(mContext.getResources()));
	    this.update();
	    
	    getContentView().setFocusableInTouchMode(true);
	    getContentView().setFocusable(true);
	    this.setAnimationStyle(R.style.AppBaseTheme);
	}

	/**
	 * Does nothing if the anchor or any of the three states is null.
	 */
	public void show(View parent, boolean isPad, FormatState pdf,FormatState epub,FormatState media) {
		if (parent == null || pdf == null || epub == null || media == null) return;
		FormatPDF = pdf;
		FormatePub = epub;
		FormatMedia = media;
		int[] location = new int[2];
		parent.getLocationOnScreen(location);
		int buttonLeft = location[0];
		int buttonTop = location[1];
		int buttonWidth = parent.getWidth();
		
		// Counts visible rows: it starts at 3 and loses one for each missing format, so it ranges
		// from 0 to 3.
		int clickNum = 3;

		// Row rule, repeated for each format: a downloaded format shows the check mark in
		// colorIsDownloaded, a downloading one shows the label in colorNotDownloaded, and any
		// other state shows getSize(). Rows of missing formats are GONE.
		if (FormatPDF.isExist) {
			if(FormatPDF.state == FormatState.DOWNLOAD_STATE.DOWNLOADED){
				TxFormatPDF.setTextColor(colorIsDownloaded);
				TxFormatPDF.setText(downloadedStr);
			}else if(FormatPDF.state == FormatState.DOWNLOAD_STATE.DOWNLOADING){
				TxFormatPDF.setTextColor(colorNotDownloaded);
				TxFormatPDF.setText(downloading);
			}else{
				TxFormatPDF.setTextColor(colorNotDownloaded);
				TxFormatPDF.setText(FormatPDF.getSize());
			}
			RlFormatPDF.setVisibility(View.VISIBLE);
		}else {
			RlFormatPDF.setVisibility(View.GONE);
			clickNum -= 1;
		}
		if (FormatePub.isExist) {
			if(FormatePub.state == FormatState.DOWNLOAD_STATE.DOWNLOADED){
				TxFormatePub.setTextColor(colorIsDownloaded);
				TxFormatePub.setText(downloadedStr);
			}else if(FormatePub.state == FormatState.DOWNLOAD_STATE.DOWNLOADING){
				TxFormatePub.setTextColor(colorNotDownloaded);
				TxFormatePub.setText(downloading);
			}else{
				TxFormatePub.setTextColor(colorNotDownloaded);
				TxFormatePub.setText(FormatePub.getSize());
			}
			RlFormatePub.setVisibility(View.VISIBLE);
		}else {
			RlFormatePub.setVisibility(View.GONE);
			clickNum -= 1;
		}
		if (FormatMedia.isExist) {
			if(FormatMedia.state == FormatState.DOWNLOAD_STATE.DOWNLOADED){
				TxFormatMedia.setTextColor(colorIsDownloaded);
				TxFormatMedia.setText(downloadedStr);
			}else if(FormatMedia.state == FormatState.DOWNLOAD_STATE.DOWNLOADING){
				TxFormatMedia.setTextColor(colorNotDownloaded);
				TxFormatMedia.setText(downloading);
			}else{
				TxFormatMedia.setTextColor(colorNotDownloaded);
				TxFormatMedia.setText(FormatMedia.getSize());
			}
			RlFormatMedia.setVisibility(View.VISIBLE);
		}else {
			RlFormatMedia.setVisibility(View.GONE);
			clickNum -= 1;
		}
		
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		float extraH = 0.16f;
		
		// The height is one row height per visible row plus 0.16 of a row. A phone popup 604px
		// wide with two rows gets 0.2777778 × 2.16 × 604 ≈ 362; with no rows only the 0.16 part
		// remains, about 26.
		if (SystemManager.getInstance().isPad()) {
			layout_w = (int) (Math.min(dm.widthPixels, dm.heightPixels) * 1.1f / 3f);
			layout_h = (int) (0.20833333f * layout_w * (clickNum + extraH));

		} else {
			layout_w = (int) (dm.widthPixels * 0.56f);
			layout_h = (int) ((0.2777778f*(clickNum+extraH) * layout_w));
		}
		
		
		// Aligns the popup's right edge 10dp inside the anchor's right edge and its bottom 10dp
		// above the anchor's top. For an anchor at left 800 and 200 wide, with 10dp = 30px and a
		// popup 604 wide, x = 800 + 200 - 30 - 604 = 366.
		int locationX = buttonLeft + buttonWidth
				- SystemManager.getInstance().convertDpToPixel(10f) - layout_w;
		int locationY = buttonTop - layout_h
				- SystemManager.getInstance().convertDpToPixel(10f);
		setWidth(layout_w);
		setHeight(layout_h);
		this.showAtLocation(parent, Gravity.TOP | Gravity.LEFT, locationX, locationY);

		// ポップアップウィンドウの外側を暗くする
		View container = (View) getContentView().getParent().getParent();
		// This runs after showAtLocation because the content view's grandparent, whose window
		// layout params get the dim flag, exists only once the popup is shown.
		WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams p = (WindowManager.LayoutParams)container.getLayoutParams();
		p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		p.dimAmount = 0.5f;
		wm.updateViewLayout(container, p);
	}

	public void setOnClickFormatListener(OnClickFormatListener listener) {
		this.listener = listener;
	}
	
	/**
	 * 表示中のポップアップの各ボタンの状態を更新する
	 * 表示中のポップアップと、更新対象のボタンの有効無効状態が違う場合はポップアップを閉じる
	 * @param formate
	 */
	public void updateFormat(FormatState formate) {
		// Only the row matching formate.format changes. When existence is unchanged the stored
		// state is always replaced, but the row is redrawn, using the same rules as show, only if
		// the format exists.
		if (!isShowing()) return;
		
		if (formate.format == FormatState.FILE_FORMAT.PDF) {
			if(FormatPDF.isExist != formate.isExist){
				// ボタンの有効無効状態が違うので画面サイズが変わってしまう為ポップアップを閉じる
				this.dismiss();
			}else{
				FormatPDF = formate;
				if(formate.isExist){
					if(FormatPDF.state == FormatState.DOWNLOAD_STATE.DOWNLOADED){
						TxFormatPDF.setTextColor(colorIsDownloaded);
						TxFormatPDF.setText(downloadedStr);
					}else if(FormatPDF.state == FormatState.DOWNLOAD_STATE.DOWNLOADING){
						TxFormatPDF.setTextColor(colorNotDownloaded);
						TxFormatPDF.setText(downloading);
					}else{
						TxFormatPDF.setTextColor(colorNotDownloaded);
						TxFormatPDF.setText(FormatPDF.getSize());
					}
				}
			}
		}
		if (formate.format == FormatState.FILE_FORMAT.EPUB) {
			if(FormatePub.isExist != formate.isExist){
				// ボタンの有効無効状態が違うので画面サイズが変わってしまう為ポップアップを閉じる
				this.dismiss();
			}else{
				FormatePub = formate;
				if(formate.isExist){
					if(FormatePub.state == FormatState.DOWNLOAD_STATE.DOWNLOADED){
						TxFormatePub.setTextColor(colorIsDownloaded);
						TxFormatePub.setText(downloadedStr);
					}else if(FormatePub.state == FormatState.DOWNLOAD_STATE.DOWNLOADING){
						TxFormatePub.setTextColor(colorNotDownloaded);
						TxFormatePub.setText(downloading);
					}else{
						TxFormatePub.setTextColor(colorNotDownloaded);
						TxFormatePub.setText(FormatePub.getSize());
					}
				}
			}
		}
		if (formate.format == FormatState.FILE_FORMAT.MEDIA) {
			if(FormatMedia.isExist != formate.isExist){
				// ボタンの有効無効状態が違うので画面サイズが変わってしまう為ポップアップを閉じる
				this.dismiss();
			}else{
				FormatMedia = formate;
				if(formate.isExist){
					if(FormatMedia.state == FormatState.DOWNLOAD_STATE.DOWNLOADED){
						TxFormatMedia.setTextColor(colorIsDownloaded);
						TxFormatMedia.setText(downloadedStr);
					}else if(FormatMedia.state == FormatState.DOWNLOAD_STATE.DOWNLOADING){
						TxFormatMedia.setTextColor(colorNotDownloaded);
						TxFormatMedia.setText(downloading);
					}else{
						TxFormatMedia.setTextColor(colorNotDownloaded);
						TxFormatMedia.setText(FormatMedia.getSize());
					}
				}
			}
		}
	}

	/**
	 * Dispatches by row id, and clicks do nothing without a listener. The state passed is the one
	 * last stored by show or updateFormat.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.rl_format_pdf) {
			if (listener != null) {
				listener.onClickPDF(FormatPDF.state);
			}
		}
		if (v.getId() == R.id.rl_format_epub) {
			if (listener != null) {
				listener.onClickePub(FormatePub.state);
			}
		}
		if (v.getId() == R.id.rl_format_media) {
			if (listener != null) {
				listener.onClickMedia(FormatMedia.state);
			}
		}
	}

	/**
	 * ポップアップのフォーマットボタンをクリックしたイベント用リスナ
	 * 注：未対応状態のフォーマットだとボタンが表示されないので、未対応フォーマットのイベントは発生しない
	 */
	public interface OnClickFormatListener {
		public void onClickPDF(FormatState.DOWNLOAD_STATE state);
		public void onClickePub(FormatState.DOWNLOAD_STATE state);
		public void onClickMedia(FormatState.DOWNLOAD_STATE state);
	}

}
