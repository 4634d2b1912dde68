/*
 * Holds the display state of an open book: viewport size, zoom limits, current zoom and pan, and
 * the current page. Subclasses supply the PageProvider, which receives the resulting scale and
 * offset calls and does the rendering. BookRenderView.setBookViewer calls setActionView, which
 * must run before setViewPort because it creates the gesture detector. setPageIndex recomputes the
 * fit scale for each page and either resets to fit or restores the kept zoom and pan; keepSetting
 * then applies the saved BookSetting, which must be set whenever keepScaleSetting is true.
 */
package com.cyvoria.eReader.viewer;

import android.app.Dialog;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.db.book.data.BookSetting;

public abstract class BookViewer implements View.OnTouchListener
{
	protected HamiBook book;
	protected View view;
	private PdfOnGestureListener gestureListener;
	protected PdfGestureFilter2 gestureDetector;
	public int vWidth, vHeight;
	public float fitScale;
	public float SCALE_MIN = 0.2f, SCALE_MAX = 4.0f;
	protected int offsetx, offsety;
	protected float scaleRatio = 1.0f;
	protected float scaleKeep = 1.0f; // 用來記錄使用者手動縮放 & 拖移
	protected PageProvider pageProvider;
	private boolean keepScaleSetting = false;
	private BookSetting settingData;
	protected OnRenderListener renderListener;
	protected Dialog mEndDialog;

	public BookViewer(PdfOnGestureListener gl)
	{
		this(gl, 0);
	}

	public BookViewer(PdfOnGestureListener gl, int preload)
	{
		this.gestureListener = gl;
		// createPageProvider is called from this constructor, so a subclass override runs before
		// that subclass's own field initialisers.
		gl.setViewer(this);
		this.pageProvider = createPageProvider();
		this.vWidth = this.vHeight = 0;
	}
	
	public abstract PageProvider createPageProvider();

	public void setActionView(View View)
	{
		this.view = View;
		gestureDetector = new PdfGestureFilter2(View.getContext(), gestureListener);
		View.setOnTouchListener(this);
		View.setLongClickable(true);
	}
	
	public void setRenderViewAction(RenderViewAction action){
		pageProvider.setRenderViewAction(action);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Before setActionView there is no detector, and touches are consumed without effect.
		if (gestureDetector != null) {
			return gestureDetector.onTouchEvent(event);
		} else {
			return true;
		}
	}
	
	

	public boolean setPageIndex(int index)
	{
		// Clamps the index into 0..total-1, e.g. -2 becomes 0 and 12 with 10 pages becomes 9.
		index  = Math.min(book.getTotalPageNum()-1, Math.max(0,index));
		
		int pageNo = book.getPageNo(index);
		
		if(this.isLandscape() && pageNo != 0)	{
			pageNo = (pageNo % 2);
		}
		
		boolean b = pageProvider.setPageIndex(index);
		if(!b){
			Toast.makeText(HBApplication.getAppContext(), "檔案格式損毀，請重新下載！", Toast.LENGTH_LONG).show();
			return b;
		}
		
		fitScale = fitPageScale();
		
		if (keepScaleSetting) {
			// 需要記住縮放狀態，設定每頁之縮放比例
			scaleRatio = fitScale * scaleKeep;
			// With scaleKeep at or below 1 the kept zoom is no larger than fitting, so the page is
			// reset to fit.
			if (scaleRatio <= fitScale) {
				// replace fitScale with a ratio between SCALE_MIN & SCALE_MAX
				fitPage();
			} else {
				pageProvider.scale(scaleRatio);
			}
			
			// 需要記住縮放狀態，設定每頁畫面位置
			int[] left = pageProvider.getLeftTopPivot();
			if (book.isPageRightDirection()) {
				pan(-left[0], -left[1]);
				
			} else {
				// Aligns the page's right edge: dx is the scaled page width minus the right edge
				// of the current render.
				int pageX = left[0] + pageProvider.getRenderSize()[0];
				int dx = (int) (pageProvider.getPageSize()[0] * scaleRatio - pageX);
				pan(dx, -left[1]);
			}
			
		} else {
			// 不需要記住縮放狀態：如電子書
			fitPage();
		}

		if(isKeepScaleSetting())keepSetting();
		
		return b;
	}
	
	
	public HamiBook getHamiBook()
	{
		return book;
	}

	public float fitPageScale()
	{
		int[] psize = pageProvider.getPageSize();
		// Without a page size or a laid-out viewport it returns 0 and leaves the zoom limits
		// unchanged.
		if (psize == null || vWidth <= 0 || vHeight <= 0)
			return 0.0f;
		psize[0] = Math.max(psize[0], 1);
		psize[1] = Math.max(psize[1], 1);
		float sw = (float) vWidth / psize[0];
		float sh = (float) vHeight / psize[1];
		// E.g. a 1080x1920 view and an 800x1200 page give sw 1.35 and sh 1.6, so the page fits at
		// 1.35 and SCALE_MAX becomes 5.4; views under 600 in both sizes allow 8x instead.
		fitScale = sw < sh ? sw : sh;
		SCALE_MIN = fitScale; // 縮小有一定限度
		SCALE_MAX = fitScale * ((vWidth < 600 && vHeight < 600) ? 8 : 4); // 放大限度
		pageProvider.setScaleMax(SCALE_MAX);
		pageProvider.setScaleMin(SCALE_MIN);

		return fitScale;
	}

	/**
	 * 回復原狀，即固定比例
	 * */
	public void fitPage()
	{
		// For a positive scaleRatio the product scaleRatio * SCALE_MIN / (scaleRatio + 1) is below
		// SCALE_MIN, so scale() clamps it to exactly SCALE_MIN, e.g. 2 with minimum 0.5 gives
		// 0.33, raised to 0.5.
		float scale = SCALE_MIN / (scaleRatio + 1.0f);
		scale(scale);
	}

	public void scale(float ratio)
	{
		// 縮放有最大最小限制
		scaleRatio *= ratio;
		scaleRatio = Math.min(scaleRatio, SCALE_MAX);
		scaleRatio = Math.max(scaleRatio, SCALE_MIN);
		if (scaleRatio == 0.0f)
			return;

		pageProvider.scale(scaleRatio);
		// scaleKeep is the zoom relative to fit, e.g. 2.7 over a minimum of 1.35 gives 2, which
		// setPageIndex multiplies by the next page's fit scale.
		scaleKeep = scaleRatio / SCALE_MIN;
	}

	public void pan(int dx, int dy)
	{
		// Offsets are absolute, not added to the previous pan.
		offsetx = dx;
		offsety = dy;
		pageProvider.offset(dx, dy);
	}

	/**
	 * Render View is landscape
	 * */
	public boolean isLandscape()
	{
		return vWidth > vHeight;
	}

	/**
	 * Set view width, height.
	 * 
	 * */
	public void setViewPort(int w, int h)
	{
		vWidth = w;
		vHeight = h;
		gestureDetector.setTouchRect(new RectF(0, 0, w, h));
	}

	public int[] getViewPort()
	{
		int[] vSize = new int[2];
		vSize[0] = vWidth;
		vSize[1] = vHeight;
		return vSize;
	}

	public void render()
	{
		pageProvider.renderPage();
	}

	public boolean isRendering()
	{
		return pageProvider.isRendering();
	}

	public PageProvider getPageProvider()
	{
		return pageProvider;
	}

	public float getScaleRatio()
	{
		return scaleRatio;
	}

	public float getScaleKeep()
	{
		return scaleKeep;
	}
	
	public void setScaleKeep(float scaleKeep){
		this.scaleKeep = scaleKeep;
	}

	public boolean hasPrevPage()
	{
		// If the current page number is not in the book's table, getPageIndex gives -1, so this
		// reports a previous page.
		return book.getPageIndex(pageProvider.getPageNo()) != 0;
	}

	public boolean hasNextPage()
	{
		int totalNum = book.getTotalPageNum();
		return (book.getPageIndex(pageProvider.getPageNo())+1) < totalNum;
	}

	/**
	 * Render prev page
	 * 
	 * @return page index, or -1 if there is no previous page.
	 * */
	public int prevPage()
	{
		Log.i("BookViewer", "prevPage");
		int prevPageIndex = -1;
		if ( hasPrevPage() )
		{
			prevPageIndex = book.getPageIndex(pageProvider.getPageNo()) - 1;
			setPageIndex(prevPageIndex);
		}
		else
		{
			Toast.makeText(HBApplication.getAppContext(), "已經是頁首", Toast.LENGTH_SHORT).show();
		}
		return prevPageIndex;
	}

	/**
	 * Render next page
	 * 
	 * @return page index, or -1 if there is no next page.
	 * */
	public int nextPage()
	{
		Log.i("BookViewer", "nextPage");
		int nextPageIndex = -1;
		if ( hasNextPage() )
		{
			nextPageIndex = book.getPageIndex(pageProvider.getPageNo()) + 1;
			setPageIndex(nextPageIndex);
		}
		else
		{
			if (mEndDialog != null)
				mEndDialog.show();
		}
		
		return nextPageIndex;
	}
	
	
	public void setEndDialog(Dialog dialog){
		mEndDialog = dialog; 
	}
	
	public void setOnRenderListener( OnRenderListener listener )
	{
		this.renderListener = listener;
	}
	
	protected void onRenderCompleted()
	{
		if ( renderListener != null )
		{
			// Locking on the provider keeps the rendered image from being swapped while the
			// listener receives it.
			synchronized ( pageProvider )
			{
				renderListener.onRenderCompleted( pageProvider.getRenderedImg() );
			}
		}
	}
	
	protected void onPreRender()
	{
		if ( renderListener != null )
			renderListener.onPreRender();
	}

	public void release()
	{
		pageProvider.release();
		book = null;
	}
	
	public void setKeepScaleSetting( boolean setting )
	{
		this.keepScaleSetting = setting;
	}

	public boolean isKeepScaleSetting()
	{
		return keepScaleSetting;
	}

	public void setHamiBook(HamiBook hamiBook)
	{
		this.book = hamiBook;
	}
	
	public void setSettingData(BookSetting setData) {
		settingData = setData;
	}
	
	public void keepSetting() {
		// The factor is saved over current scale, so scale() multiplies scaleRatio up or down to
		// the saved value, subject to the clamp; the pan is the saved offset minus the provider's
		// current pivot.
		float scale = settingData.getScaleRatio()/getScaleRatio();
		this.setScaleKeep(settingData.getScaleRatio());
		scale(scale);
		pan((int)(settingData.getOffsetX()-getPageProvider().getPivot()[0]), (int)(settingData.getOffsetY()-getPageProvider().getPivot()[1]));
	}
	
	
	
	
}
