/*
 * Top toolbar for the reader. It inflates reader_actionbar, finds its buttons and sends every tap
 * through one anonymous listener, which reports a CLICK_* code and the tapped view to a single
 * ReaderHeaderViewOnClickListener. The track-or-buy button is the exception: while isMonthly is
 * false it opens the book store through SystemManager instead of reporting, and only a TRUCK
 * status sets isMonthly. Other setters hide or restyle buttons by book kind. Imported books lose
 * the track/buy and share buttons, and classical documents lose most controls. Every constructor
 * runs init(), so all button fields are set once the view exists.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.manager.SystemManager;

/**
 *
 * 閱讀器上方bar
 *
 */
public class ReaderHeaderView extends RelativeLayout implements View.OnClickListener {
    Context mContext;

    private RelativeLayout mBarView;

    private LayoutInflater mInflater;

    private View backBtn;

    private View trackOrBuyBtn;

    private View menuBtn;

    private View reportBtn;

    private View settingBtn;

    private View reader_actionbar_layout_seek;

    private View formatBtn;

    private View fbShareBtn;

    /**
     * Defaults to false. It becomes true only when setReaderBuyOrTruckStatus receives TRUCK, and
     * nothing here resets it.
     */
    private boolean isMonthly ;

    private boolean isTrail;

    /**
     * Action codes reported through ReaderHeaderViewOnClickListener.onClick, one per button.
     */
    public static final int CLICK_BACK = 0;

    public static final int CLICK_TRACK_OR_BUY = 1;

    public static final int CLICK_MENU = 2;

    public static final int CLICK_REPORT = 3;

    public static final int CLICK_SETTING = 4;

    public static final int CLICK_FORMAT = 5;

    public static final int CLICK_FB_SHARE = 6;
    
    private ReaderHeaderViewOnClickListener listener;
    
    /**
     * Values accepted by setPublishImage.
     */
    static public final int PUBLISH_UNTRACK = 0;
    static public final int PUBLISH_TRACKED = 1;
    static public final int PUBLISH_BUY = 2;
    
    /**
     * Once true, setReaderBuyOrTruckStatus returns immediately, so status updates cannot re-style
     * or hide the track-or-buy button.
     */
    private boolean isImport;
    private boolean isTrialBook;
    public ReaderHeaderView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.mContext = context;
        init();
    }

    public ReaderHeaderView(Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);
        this.mContext = context;
        init();
    }

    public ReaderHeaderView(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    private void init() {
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mBarView = (RelativeLayout) mInflater.inflate(R.layout.reader_actionbar, null);
        // The bar must be attached before the lookups below, because findViewById on this view
        // searches only its own children.
        addView(mBarView);
        
        reader_actionbar_layout_seek = findViewById(R.id.reader_actionbar_layout_seek);
        backBtn = findViewById(R.id.reader_actionbar_back);
        trackOrBuyBtn = findViewById(R.id.reader_actionbar_publish);
        menuBtn = findViewById(R.id.reader_actionbar_menu);
        reportBtn = findViewById(R.id.reader_actionbar_report);
        settingBtn = findViewById(R.id.reader_actionbar_setting);
        formatBtn = findViewById(R.id.reader_actionbar_download_format);
        fbShareBtn = findViewById(R.id.reader_actionbar_fb_share);
        OnClickListener onClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {

                // With no listener registered, every button does nothing, including the book store
                // redirect for track-or-buy.
                if(listener == null)
                    return;

                if(v == backBtn) {                  
                    listener.onClick(CLICK_BACK, v);
                }else if(v == trackOrBuyBtn) {
                	// Without a monthly (TRUCK) status, the button opens the store directly and
                	// the listener never hears CLICK_TRACK_OR_BUY.
                	if(!isMonthly){
                		//go to bookstore to buy
                		SystemManager.getInstance().gotoBookStore(mContext);
                	}else{
                    listener.onClick(CLICK_TRACK_OR_BUY, v);
                	}
                }else if(v == menuBtn) {
                    listener.onClick(CLICK_MENU, v);
                }else if(v == reportBtn) {
                    listener.onClick(CLICK_REPORT, v);
                }else if(v == settingBtn) {
                    listener.onClick(CLICK_SETTING, v);
                }else if(v == formatBtn) {
                	listener.onClick(CLICK_FORMAT, v);
                }else if(v == fbShareBtn){
                	listener.onClick(CLICK_FB_SHARE, v);
                }
                
            }
        };

        backBtn.setOnClickListener(onClickListener);
        trackOrBuyBtn.setOnClickListener(onClickListener);
        menuBtn.setOnClickListener(onClickListener);
        reportBtn.setOnClickListener(onClickListener);
        settingBtn.setOnClickListener(onClickListener);
        formatBtn.setOnClickListener(onClickListener);
        fbShareBtn.setOnClickListener(onClickListener);
        // The share button starts hidden, and no method in this class makes it visible again.
        fbShareBtn.setVisibility(View.GONE);
    }

    public void displaySeekBar(boolean isShow){
    	reader_actionbar_layout_seek.setVisibility(isShow ? VISIBLE : GONE);
    }
    
    /**
     * UNTRACK and TRACKED share one selector and differ only in selected state. Any other value,
     * such as PUBLISH_BUY (2), gets the buy selector and keeps the previous selected state.
     */
    public void setPublishImage(int nBook){
    	if(isTrail)
    		return ;
    		
    	if(nBook == PUBLISH_UNTRACK){			
            trackOrBuyBtn.setBackgroundResource(R.drawable.toolbar_book_selector);
            trackOrBuyBtn.setSelected(false);
    	}else if(nBook == PUBLISH_TRACKED){			
    		trackOrBuyBtn.setBackgroundResource(R.drawable.toolbar_book_selector);
    		trackOrBuyBtn.setSelected(true);
    	}else{
    		trackOrBuyBtn.setBackgroundResource(R.drawable.toolbar_buy_selector);
    	}//if
    }//setPublishImage
    
    
    public void setReaderHeaderViewOnClickListener(ReaderHeaderViewOnClickListener listener){
        this.listener = listener;
    }//setReaderHeaderViewOnClickListener
    
    /**
     * NONE hides the button. BUY and TRUCK only change its background and do not make a hidden
     * button visible again.
     */
    public void setReaderBuyOrTruckStatus(BookLogic.ReaderBuyOrTruckStatus status) {
    	if(isImport)
    		return;
    	
        switch(status) {
            case NONE:
            	trackOrBuyBtn.setVisibility(View.GONE);
                break;
            case BUY:
            	trackOrBuyBtn.setBackgroundResource(R.drawable.toolbar_buy_selector);
                break;
            case TRUCK:
            	trackOrBuyBtn.setBackgroundResource(R.drawable.toolbar_book_selector);
                isMonthly = true;
            	break;
        }
    }
    
    /**
     * Passing false only clears the flag; buttons already hidden stay hidden.
     */
    public void setIsImportBook(boolean isImport) {
    	this.isImport = isImport;
    	if(isImport){
    		trackOrBuyBtn.setVisibility(View.GONE);
    		fbShareBtn.setVisibility(View.GONE);
    	}
	}
    
    /**
     * Hides the seek area and the track/buy, report, menu and share buttons. Back, setting and
     * format stay as they are.
     */
    public void isClassicalDocument(){
    	reader_actionbar_layout_seek.setVisibility(View.GONE);
    	trackOrBuyBtn.setVisibility(View.GONE);
    	reportBtn.setVisibility(View.GONE);
    	menuBtn.setVisibility(View.GONE);
    	fbShareBtn.setVisibility(View.GONE);
    }
    
    /**
     * Only shows the format button; its visibility before this call comes from the layout.
     */
    public void enableDownloadBtn(){
    	formatBtn.setVisibility(View.VISIBLE);
    }
  
    /**
     * actionID receives one of the CLICK_* codes, and v is the tapped view.
     */
    public static interface  ReaderHeaderViewOnClickListener{
        void onClick(int actionID, View v);
    }
    
    /**
     * Empty; button taps are handled by the anonymous listener created in init().
     */
    @Override
    public void onClick(View v) {

    }

}
