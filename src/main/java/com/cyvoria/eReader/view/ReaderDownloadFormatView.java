/*
 * Builds a three-button format bar (audio, EPUB, PDF) by inflating a layout into this
 * RelativeLayout, and turns each button tap into an integer event code for one registered
 * ReaderFormatOnClickListener. Only the one-argument constructor calls init(). The attribute-set
 * constructor leaves the button fields null, so anyone using it must call the public init() before
 * any setter. All three buttons start disabled. Callers then mark each one enabled or checked,
 * which swaps its background selector and re-enables it.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.cyvoria.eReader.R;

public class ReaderDownloadFormatView extends RelativeLayout implements View.OnClickListener {
    Button epubBtn;
    
    Button pdfBtn;

    Button audioBtn;
    
    Context mContext;
    
    private LayoutInflater mInflater;

    private RelativeLayout mFormatView;
    
    /**
     * May be null. Taps are then ignored, because the anonymous listener reads this field at tap
     * time rather than when init() runs.
     */
    private ReaderFormatOnClickListener clickListener;
    
    public ReaderDownloadFormatView(Context context) {
        super(context);
        mContext = context;
        init();
    }
    
    public ReaderDownloadFormatView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mContext = context;
    }
    
    /**
     * Codes passed to ReaderFormatOnClickListener.onClick: audio is 0, EPUB is 1 and PDF is 2.
     */
    static public final int CLICK_EVENT_AUDIO = 0;
    static public final int CLICK_EVENT_EPUB = 1;
    static public final int CLICK_EVENT_PDF = 2;
    /**
     * Each call inflates and adds a new copy of the layout and rebinds the three button fields to
     * that copy.
     */
    public void init() {
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the XML root's layout params are not applied; the view
        // is attached only by addView at the end of init().
        mFormatView = (RelativeLayout) mInflater.inflate(R.layout.reader_download_format_view, null);
        audioBtn = (Button) mFormatView.findViewById(R.id.reader_download_format_audio);
        epubBtn = (Button) mFormatView.findViewById(R.id.reader_download_format_epub);
        pdfBtn = (Button) mFormatView.findViewById(R.id.reader_download_format_pdf);

         
        OnClickListener onClickListener = new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Buttons are matched by identity against the fields, so this listener only reacts
                // to the views bound in this init() call.
                if(v == audioBtn) {
                    if(clickListener == null)
                        return;             
                    
                    clickListener.onClick(CLICK_EVENT_AUDIO);
                }else if(v == epubBtn) {
                    if(clickListener == null)
                        return;
                    
                    clickListener.onClick(CLICK_EVENT_EPUB);
                }else if(v == pdfBtn) {
                    if(clickListener == null)
                        return;
                    
                    clickListener.onClick(CLICK_EVENT_PDF);
                }
            }
        };
        
        // The null checks cover a layout lacking one of the ids; the setters below do not check
        // and would throw in that case.
        if(audioBtn != null) {
            audioBtn.setOnClickListener(onClickListener);
        }
        if(epubBtn != null) {
            epubBtn.setOnClickListener(onClickListener);
        }
        if(pdfBtn != null) {
            pdfBtn.setOnClickListener(onClickListener);
        }
 
        // Every button starts disabled before the bar is attached; a caller must enable or check
        // the formats that are available.
        setEpubBtnDisable();
        setPDFBtnDisable();
        setAudioBtnDisable();
        addView(mFormatView);
    }
    
    public void setEpubBtnVisibility(int visibility){
    	epubBtn.setVisibility(visibility);
    }//setEpubBtnVisibility
    
    public void setPDFBtnVisibility(int visibility){
    	pdfBtn.setVisibility(visibility);
    }//setPDFBtnVisibility
    
    public void setAudioBtnVisibility(int visibility){
    	audioBtn.setVisibility(visibility);
    }
    
    /**
     * Only disables the button; the background set by an earlier enable or check call stays as it
     * is.
     */
    public void setEpubBtnDisable(){
    	epubBtn.setEnabled(false);
    }
    
    public void setPDFBtnDisable(){
    	pdfBtn.setEnabled(false);
    }
    
    public void setAudioBtnDisable(){
    	audioBtn.setEnabled(false);
    }
    
    /**
     * The enable and checked variants differ only in the selector drawable they apply; both leave
     * the button enabled.
     */
    public void setEpubBtnEnable(){
    	epubBtn.setBackgroundResource(R.drawable.toolbar_epub_selector);
    	epubBtn.setEnabled(true);
    }
    
    public void setPDFBtnEnable(){
    	pdfBtn.setBackgroundResource(R.drawable.toolbar_pdf_selector);
    	pdfBtn.setEnabled(true);	
    }
    
    public void setAudioBtnEnable(){
    	audioBtn.setBackgroundResource(R.drawable.toolbar_audio_selector);
    	audioBtn.setEnabled(true);	
    }
    
    public void setEpubBtnChecked(){
    	epubBtn.setBackgroundResource(R.drawable.toolbar_epub_checked_selector);
    	epubBtn.setEnabled(true);
    }
    
    public void setPDFBtnChecked(){
    	pdfBtn.setBackgroundResource(R.drawable.toolbar_pdf_checked_selector);
    	pdfBtn.setEnabled(true);	
    }
    
    public void setAudioBtnChecked(){
    	audioBtn.setBackgroundResource(R.drawable.toolbar_audio_checked_selector);
    	audioBtn.setEnabled(true);	
    }
    
    
    /**
     * Replaces any earlier listener. Passing null silences the buttons.
     */
    public void setFormatOnClickListener(ReaderFormatOnClickListener clickListener){
    	this.clickListener = clickListener;
    }//setFormatOnClickListener
        
	/**
	 * Empty; taps on the buttons go through the anonymous listener set up in init(), not through
	 * this method.
	 */
	@Override
	public void onClick(View v) {
		
	}
	
	public static interface  DownloadMultiFormatListener{
		void OnDownloadEpub();

		void OnDownloadPdf();
		
		void OnDownloadAudio();
	}
	
	/**
	 * targetId receives one of the CLICK_EVENT_* codes.
	 */
	public static interface ReaderFormatOnClickListener{
		void onClick(int targetId);
	}
}
