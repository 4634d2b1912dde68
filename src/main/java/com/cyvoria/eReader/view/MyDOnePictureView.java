/*
 * Builds one card in the personal documents list from a MyDocumentData entry, inflating a phone or
 * pad layout and filling it entirely inside the constructor. The entry's type string picks which
 * area shows. Memos, cuts, paints and bookmarks use the picture/memo area, while the two draw-line
 * note types use the highlighted-text area. Pictures come from a local file under a per-type
 * directory. Memo, paint and bookmark entries without a file fall back to a sync download when a
 * sync id exists. A tap hands the entry to the supplied MyDocNoteClickListener according to its
 * type, and a null entry shows only an empty placeholder with no tap handling.
 */
package com.cyvoria.eReader.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.fragment.personal.MyDocumentFragment;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.syncNotes.SyncNotesPicasso;

import java.util.Locale;

public class MyDOnePictureView extends LinearLayout {
	
	RelativeLayout mydocumentLayout;
	LinearLayout pictureMemoLayout;
	LinearLayout drawlineNoteLayout;
	ImageView picture;
	ImageView tagImg;
	TextView tagText;
	ImageView emptyImg;
	TextView memoText;
	TextView noteText;
	TextView drawlineText;
	
	TextView mTvTagBookName;
	TextView mChapterName;
	TextView mPageText;
	
	AlertDialog mImageViewDialog;
	String imgSrc="";
	
	MyDocumentFragment.MyDocNoteClickListener mClickListener;
	Context mContext;

	public MyDOnePictureView(Context context, final MyDocumentData myD,MyDocumentFragment.MyDocNoteClickListener listener) {
		super(context);
		mContext = context;
		mClickListener = listener;
		LayoutInflater inflater = LayoutInflater.from(context);
		// The phone layout is used only when both the e-ink-as-pad flag and isPad() are false; the
		// same test decides the pad-only padding further down.
		if(!StaticResource.IS_EINK_AS_PAD && !SystemManager.getInstance().isPad()){
			inflater.inflate(R.layout.fragment_mydocument_1picture_layout, this);
		}else{
			inflater.inflate(R.layout.fragment_mydocument_1picture_layout_pad, this);
		}
		
		mydocumentLayout = (RelativeLayout)findViewById(R.id.mydocument_layout);
		pictureMemoLayout = (LinearLayout)findViewById(R.id.mydocument_picture_memo_layout);
		drawlineNoteLayout = (LinearLayout)findViewById(R.id.mydocument_drawline_note_layout);
		picture = (ImageView)findViewById(R.id.mydocument_picture);
		tagImg = (ImageView)findViewById(R.id.mydocument_picture_tag_img);
		tagText = (TextView)findViewById(R.id.mydocument_picture_tag_text);
		emptyImg = (ImageView)findViewById(R.id.mydocument_empty);
		memoText = (TextView)findViewById(R.id.mydocument_picture_memo);
		noteText = (TextView)findViewById(R.id.mydocument_drawline_note);
		drawlineText = (TextView)findViewById(R.id.mydocument_drawline);
		
		mTvTagBookName = (TextView)findViewById(R.id.mydocument_picture_tag_book_name_text);
		mChapterName = (TextView)findViewById(R.id.mydocument_book_chapter_name_text);
		mPageText = (TextView)findViewById(R.id.mydocument_book_page_text);
		
		// Chapter and page views start hidden, and only the BookMark branch reveals them, even
		// though their text is set below for every type.
		emptyImg.setVisibility(View.GONE);
		mChapterName.setVisibility(View.GONE);
		mPageText.setVisibility(View.GONE);
		
		// A null entry gets the placeholder image, plus 5dp padding on each side on pads, and
		// returns without a click listener.
		if(myD == null){
			emptyImg.setVisibility(View.VISIBLE);
			if(StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad()){
				mydocumentLayout.setPadding(SystemManager.getInstance().convertDpToPixel(5),
						SystemManager.getInstance().convertDpToPixel(5),
						SystemManager.getInstance().convertDpToPixel(5),
						SystemManager.getInstance().convertDpToPixel(5));
			}
		}else{
			//tag text
			if(myD.getLastModifiedTime()!=null){
				// The stored time is in seconds, so it is multiplied by 1000 to get the
				// milliseconds that the %tb (abbreviated month) and %td (two-digit day)
				// conversions expect. For example, 86400 becomes 86400000.
				String month = String.format(Locale.US, "%tb",Long.valueOf(Long.valueOf(myD.getLastModifiedTime())*1000));
				String date = String.format(Locale.US, "%td",Long.valueOf(Long.valueOf(myD.getLastModifiedTime())*1000));
				tagText.setText(month+" "+date);
			}
			//tag book name
			mTvTagBookName.setText(myD.getBookname());
			
			if(myD.getType().equals("Memo")){//Memo use clip
				pictureMemoLayout.setVisibility(View.VISIBLE);
				drawlineNoteLayout.setVisibility(View.GONE);
				tagImg.setBackgroundResource(R.drawable.clip);
				if(myD.getFilename()!=null&&!"".equals(myD.getFilename())){
					imgSrc="file://"+ BookManager.getInstance().getPersonalBookMemoDir()+myD.getFilename();
					SyncNotesPicasso.getInstance().loadFile(imgSrc, picture, true);
				}else{
					// A sync status of "0" never triggers a download. Any other status with a
					// non-empty sync id fetches and saves the image as a BookMemo note.
					if(!"0".equals(myD.getSyncStatus())){
						String syncId = myD.getSyncId();
						if(syncId!=null&&!"".equals(syncId)){
							SyncNotesPicasso.getInstance().loadAndSaveImage(syncId,BookDBManager.SyncNoteType.BookMemo, picture);
						}
					}
				}
			}else if(myD.getType().equals("Cut")){//Cut also use clip
				pictureMemoLayout.setVisibility(View.VISIBLE);
				drawlineNoteLayout.setVisibility(View.GONE);
				tagImg.setBackgroundResource(R.drawable.clip);
				// Cut images are read only from the local cut directory. There is no sync download
				// branch, and loadFile runs with whatever imgSrc holds.
				if(myD.getFilename()!=null){
					imgSrc="file://"+BookManager.getInstance().getPersonalBookCutDir()+myD.getFilename();
				}
				SyncNotesPicasso.getInstance().loadFile(imgSrc, picture, true);
			}else if(myD.getType().equals("Paint")){
				pictureMemoLayout.setVisibility(View.VISIBLE);
				drawlineNoteLayout.setVisibility(View.GONE);
				tagImg.setBackgroundResource(R.drawable.painting);
				if(myD.getFilename()!=null&&!"".equals(myD.getFilename())){
					imgSrc="file://"+BookManager.getInstance().getPersonalBookPaintDir()+myD.getFilename();
					SyncNotesPicasso.getInstance().loadFile(imgSrc, picture, true);
				}else{
					if(!"0".equals(myD.getSyncStatus())){
						String syncId = myD.getSyncId();
						if(syncId!=null&&!"".equals(syncId)){
							// Paint follows the memo rule but downloads under the BookTuYa sync
							// type.
							SyncNotesPicasso.getInstance().loadAndSaveImage(syncId, BookDBManager.SyncNoteType.BookTuYa, picture);
						}
					}
				}
				
			}else if(myD.getType().equals("DrawLineNote")||
					myD.getType().equals("ArticleDrawLineNote")){
				// Draw-line types show no picture. Their content and note are filled in by the
				// text section below.
				tagImg.setBackgroundResource(R.drawable.highlight);
				drawlineNoteLayout.setVisibility(View.VISIBLE);
				pictureMemoLayout.setVisibility(View.GONE);
				
			}else if(myD.getType().equals("BookMark")){
				pictureMemoLayout.setVisibility(View.VISIBLE);
				if(myD.getFilename()!=null&&!"".equals(myD.getFilename())){
					imgSrc="file://"+BookManager.getInstance().getPersonalBookMarkDir()+myD.getFilename();
					SyncNotesPicasso.getInstance().loadFile(imgSrc, picture, true);
				}else{
					String syncId;
					// The sync id is assigned inside the condition, so it is read only when the
					// status is not "0".
					if(!"0".equals(myD.getSyncStatus()) && (syncId = myD.getSyncId())!=null&&!"".equals(syncId)){
						SyncNotesPicasso.getInstance().loadAndSaveImage(syncId, BookDBManager.SyncNoteType.BookMark, picture);
					//on phone, hide the picture area when there is no image to show
					}else if(!StaticResource.IS_EINK_AS_PAD && !SystemManager.getInstance().isPad()
							&& !SystemManager.getInstance().isPad768()){
						pictureMemoLayout.setVisibility(View.GONE);
					}
				}
				// Bookmarks are the only type that shows chapter name and page position.
				mChapterName.setVisibility(View.VISIBLE);
				mPageText.setVisibility(View.VISIBLE);
				tagImg.setBackgroundResource(R.drawable.bookmarks);
				drawlineNoteLayout.setVisibility(View.GONE);
				if(StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad()){
					// On pads the picture area gets 20dp of bottom padding instead of being
					// hidden.
					pictureMemoLayout.setPadding(0, 0, 0, SystemManager.getInstance().convertDpToPixel(20));
				}
			}
			
			//text layout
			if(pictureMemoLayout.getVisibility() == View.VISIBLE){
				if(myD.getNote()!=null&&!myD.getNote().equals(""))
					memoText.setText(myD.getNote());
				else
					memoText.setVisibility(GONE);
			}
			if(drawlineNoteLayout.getVisibility() == View.VISIBLE){
				if(myD.getContent()!=null&&!myD.getContent().equals("")){
					Spannable spannable = new SpannableString(myD.getContent());
		            // Each recognised rgba string maps to an ARGB colour with the same red, green
		            // and blue bytes. For example, rgba(255,222,0,…) becomes ff de 00 in
		            // "#76ffde00", and the span covers the whole content.
		            if(myD.getColor()!=null && myD.getColor().equals("rgba(255,222,0,0.3)")){
		            	spannable.setSpan(new BackgroundColorSpan(Color.parseColor("#76ffde00")), 0, myD.getContent().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		            }else if(myD.getColor()!=null && myD.getColor().equals("rgba(82,209,246,0.3)")){
		            	spannable.setSpan(new BackgroundColorSpan(Color.parseColor("#7652d1f6")), 0, myD.getContent().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		            }else if(myD.getColor()!=null && myD.getColor().equals("rgba(255,121,249,0.3)")){
		            	spannable.setSpan(new BackgroundColorSpan(Color.parseColor("#76ff79f9")), 0, myD.getContent().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		            }else if(myD.getColor()!=null && myD.getColor().equals("rgba(199,237,108,0.3)")){
		            	spannable.setSpan(new BackgroundColorSpan(Color.parseColor("#76c7ed6c")), 0, myD.getContent().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		            }else{//default color
		            	// Unknown or null colours fall back to the same colour as the
		            	// rgba(82,209,246,…) case.
		            	spannable.setSpan(new BackgroundColorSpan(Color.parseColor("#7652d1f6")), 0, myD.getContent().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		            }
		            drawlineText.setText(spannable);
				}
				if(myD.getNote()!=null&&!myD.getNote().equals("")){
					noteText.setText(myD.getNote());
				}else{
					noteText.setVisibility(GONE);
					// With the note hidden, the highlighted text is capped at seven lines.
					drawlineText.setMaxLines(7);
				}
			}
			//chapter name and page text. if bookmark
			if(myD.getChaptername()!=null)
				mChapterName.setText(myD.getChaptername());
			// Formats "0" and "7" show percentages, and every other format shows page numbers.
			if(!"0".equals(myD.getFormat()) && !"7".equals(myD.getFormat())){
				// A page-in-chapter value of zero or more shows the chapter page. A negative value
				// falls back to the whole-book page number, prefixed with 全書. A non-numeric string
				// makes parseInt throw.
				if(myD.getPageInChapter() != null && Integer.parseInt(myD.getPageInChapter()) >= 0){
					mPageText.setText("第"+myD.getPageInChapter()+"頁");
				}else {
					mPageText.setText("全書第"+myD.getPageno()+"頁");
				}
			}else{
				// A negative in-chapter percent means the whole-book percent is shown instead. The
				// value is printed with one decimal, for example 12.345 becomes "12.3%".
				if(myD.getPercentInChapter()<0){
					mPageText.setText(String.format("全書%.01f",myD.getPercent()) + "%");
				}else{
					mPageText.setText(String.format("%.01f",myD.getPercentInChapter())+"%");
				}
			}
			// Bookmarks open the book, memos open the memo view, and cuts and paints open the
			// image view. Every other type, including both draw-line types, goes to the draw-line
			// edit view.
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(myD.getType().equals("BookMark"))
						mClickListener.onOpenBook(myD);
					else if(myD.getType().equals("Memo"))
						mClickListener.onShowMemoNoteView(myD);
					else if(myD.getType().equals("Cut"))
						mClickListener.onShowImageNoteView(myD);
					else if(myD.getType().equals("Paint"))
						mClickListener.onShowImageNoteView(myD);
					else
						mClickListener.onShowDrawLineEditView(myD);
				}
			});
		}
	}
}
