/*
 * Full-screen black panel that shows one picture with pinch and double-tap zoom, plus a back
 * button. init inflates the layout, attaches the gesture filter to the image and makes this view
 * the button's click handler. A picture arrives either as a bitmap the panel keeps and later
 * recycles, or from a URL loaded by ShePicasso, which falls back to ImageLoader on error. Closing
 * through the button or clearBitmap releases the picture and then notifies the listener.
 */
package com.cyvoria.eReader.viewer.epub;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.imageloader.ImageLoader;
import com.cyvoria.eReader.util.imageloader.ShePicasso;
import com.squareup.picasso.Callback;

public class EpubZoomInView extends LinearLayout implements
		View.OnClickListener {
	private ImageView zoominV;
	private Button backBtn;
	private EpubZoomInListener mListener;
    private Bitmap zooIn_bmp;
	
	public EpubZoomInView(Context context) {
		super(context);
		init(context);
	}

	public EpubZoomInView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
    
	/**
	 * Called when the panel closes, after its picture has been released.
	 */
	public interface EpubZoomInListener {
		public void onFinish();
	}
	
	public void setListener (EpubZoomInListener listener){
		mListener = listener;
	}

	private void init(Context context){
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.epub_image_zoomin_view, this, true);
		
		zoominV = (ImageView)findViewById(R.id.zoomin_image);
		backBtn = (Button)findViewById(R.id.btGoBack);
		this.setBackgroundColor(Color.BLACK);
		
		// The filter copies the image's current matrix when built, so it is created only after the
		// ImageView has been found.
		EpubZoomInGestureFilter mf = new EpubZoomInGestureFilter(zoominV);
		
		zoominV.setOnTouchListener(mf);
		backBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		// The ImageView is emptied before the bitmap is recycled, so it never draws a recycled
		// bitmap.
		zoominV.setImageBitmap(null);
		if(zooIn_bmp!=null && zooIn_bmp.isRecycled()==false){
			zooIn_bmp.recycle();
			zooIn_bmp = null;
		}
		System.gc();
		
		if(mListener!=null){
			mListener.onFinish();
		}
	}
	
    /**
     * Keeps bmp so it can be recycled on close; FIT_CENTER discards any matrix zoom left from the
     * previous picture.
     */
    public void setBitmap(Bitmap bmp){
    	zooIn_bmp = bmp;
    	zoominV.setScaleType(ImageView.ScaleType.FIT_CENTER);
    	zoominV.setImageBitmap(zooIn_bmp);
    	
    }
    
    public void setBitmapByUrl(String url){
        
    	// Releases any earlier picture before the new load starts.
    	destory();
    	
        ShePicasso.getInstance().load(url)
    								            .fit()
    								            .centerInside()
                                                .placeholder(R.drawable.cover_back_bg)
    								            .into(zoominV, new Callback() {
    								                @Override
    								                public void onSuccess() {
    								                	
    								                }
    								 
    								                @Override
    								                public void onError() {
    								                   SystemManager.dbgLog("View", "ShePicasso onError");
                                                       // On failure the image is reloaded at screen size,
                                                       // with height passed before width; the cast requires
                                                       // the context to be an Activity.
                                                       Display mDisplay = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
                                                       DisplayMetrics metrics = new DisplayMetrics();
                                                       mDisplay.getMetrics(metrics);

                                                       int width = metrics.widthPixels;
                                                       int height = metrics.heightPixels;

                                                       ImageLoader mImageLoader = ImageLoader.getInstance(getContext());
                                                       mImageLoader.DisplayImage(url, R.drawable.cover_back_bg ,zoominV,new float[]{height,width});

                                                }
    								            }); 
    }
    
    /**
     * Detaches the drawable's callback and recycles the kept bitmap before notifying the listener.
     */
    public void clearBitmap(){
		Drawable d = zoominV.getDrawable();
		if(d!=null)d.setCallback(null);
		zoominV.setImageBitmap(null);
		
		if(zooIn_bmp!=null && zooIn_bmp.isRecycled()==false){
			zooIn_bmp.recycle();
		}
		if(mListener!=null){
			mListener.onFinish();
		}
    }
    
    /**
     * Releases the picture the same way as clearBitmap but without notifying the listener, and
     * clears the bitmap reference.
     */
    public void destory(){
    	Drawable d = zoominV.getDrawable();
		if(d!=null)d.setCallback(null);
		zoominV.setImageBitmap(null);

		if(zooIn_bmp!=null && zooIn_bmp.isRecycled() == false){
			zooIn_bmp.recycle();
		}
		zooIn_bmp=null;
    }

}
