/*
 * Pans and pinch-zooms the picture of one ImageView by editing a Matrix from touch events, and
 * toggles a zoom on double tap. Each touch first refreshes the scale bounds when the drawable has
 * changed, then offers the event to a GestureDetector for double taps, and otherwise runs a
 * NONE/DRAG/ZOOM state machine. Moves rebuild matrix from savedMatrix, the snapshot taken when a
 * finger goes down, so offsets stay relative to the start of the gesture. The result goes through
 * checkLimit, which clamps scale and translation so the picture stays centred or edge-aligned
 * within the view.
 */
package com.cyvoria.eReader.viewer.epub;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/** ImageView 縮放處理 */
public class EpubZoomInGestureFilter implements View.OnTouchListener{

	private ImageView imgView;
	/**
	 * Seeds both matrices from the view's current image matrix, so a double tap before any touch
	 * has a base matrix to scale from.
	 */
	public EpubZoomInGestureFilter(ImageView image){
		imgView =image;
		matrix.set(imgView.getImageMatrix());
		savedMatrix.set(matrix);
	}

	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();


	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;

	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	int image_x,image_y,view_x,view_y;
	/**
	 * Lower and upper scale bounds; both stay -1 until the first touch reads them from the image
	 * matrix of a new drawable.
	 */
	float minScale=-1;
	float maxScale=-1;
	boolean isRight = false;
	boolean isLeft = false;
	private Drawable lastDrawable;

	GestureDetector gDetector = new GestureDetector(
			new MySimpleGesture());
	protected boolean isZoomIn = true;

   public boolean onTouch(View v, MotionEvent event) {

	   	final ImageView view = (ImageView) v;

	   	// Handle initial zoom to fit
	   	Drawable drawable = view.getDrawable();
	   	if (lastDrawable == null || lastDrawable != drawable) {

	   		Matrix currentMatrix = view.getImageMatrix();
	   		float[] values = new float[9];
	   		currentMatrix.getValues(values);
	   		// The scale of a newly shown drawable becomes the minimum, and the maximum is three
	   		// times it, e.g. 0.5 gives 1.5.
	   		minScale = values[Matrix.MSCALE_X];
	   		maxScale = minScale * 3;
	   		lastDrawable = drawable;
	   	}

	   	// A double tap is consumed here and skips the drag and zoom handling below.
	   	if(gDetector.onTouchEvent(event)){
	   		return true;
	   }

	   image_x=view.getDrawable().getIntrinsicWidth();
       image_y=view.getDrawable().getIntrinsicHeight();
       view_x=view.getWidth();
       view_y=view.getHeight();
       switch (event.getAction() & MotionEvent.ACTION_MASK) {
       // Down事件
       case MotionEvent.ACTION_DOWN:
   		// Re-reading the view's matrix picks up changes made by FIT_CENTER or a double tap since
   		// the last gesture.
   		matrix.set(view.getImageMatrix());
   		savedMatrix.set(matrix);
           // 紀錄點擊點位置
           start.set(event.getX(), event.getY());
           mode = DRAG;
           break;
       // Up、pointer Up事件
       case MotionEvent.ACTION_UP: //Touch Up
           mode = NONE;
           isRight=false;
           isLeft=false;
           break;
       case MotionEvent.ACTION_POINTER_UP: //2nd finger lifted
           mode = NONE;
           isRight=false;
           isLeft=false;
           break;
       // 滑動事件
       case MotionEvent.ACTION_MOVE:
               if (mode == DRAG) {
                 getInLimit(view.getImageMatrix());
                   // Restarting from savedMatrix keeps dx and dy relative to the finger-down point
                   // rather than adding them up over successive moves.
                   matrix.set(savedMatrix);
                   float dx = event.getX() - start.x;
                   float dy = event.getY() - start.y;
                   // matrix設定新的mapping
                   matrix.postTranslate(dx, dy);
               } else if (mode == ZOOM) {

                   float newDist = spacing(event);
                   // 2指事件移動距離超過10時
                   if (newDist > 10f) {
                   	view.setScaleType(ImageView.ScaleType.MATRIX);
                       matrix.set(savedMatrix);
                       // Ratio of the current finger spacing to the starting spacing; e.g. fingers
                       // 100px apart spreading to 150px give scale 1.5 around the midpoint.
                       float scale = newDist / oldDist;
                       // 設定縮放mapping
                       matrix.postScale(scale, scale, mid.x, mid.y);
                   }
               }
           break;
       // 2指按下
       case MotionEvent.ACTION_POINTER_DOWN:
           oldDist = spacing(event);
           // 2指事件移動距離超過10時
           if (oldDist > 10f) {
               savedMatrix.set(matrix);
               midPoint(mid, event);
               mode = ZOOM;
           }
           break;
       }
       float[] values = new float[9];
       matrix.getValues(values);
       // After lifting, a picture shrunk below the fitted scale snaps back to FIT_CENTER; while
       // dragging, or while the scale is at most maxScale, the clamped matrix is applied, so a
       // pinch past maxScale leaves the last applied matrix on screen.
       if (mode==NONE && values[Matrix.MSCALE_X]<minScale) {
    	   view.setScaleType(ImageView.ScaleType.FIT_CENTER);
       }else if (mode==DRAG || !(values[Matrix.MSCALE_X]>maxScale)) {
           // 設定mapping至ImageView
          view.setImageMatrix(checkLimit(matrix,event));
       }
       return true; // indicate event was handled
   }

   // imageView滑動至左右時作處理
	void getInLimit(Matrix newMatrix) {
		float[] mapInfo = new float[9];
		newMatrix.getValues(mapInfo);

		// img_x is the translation at which the scaled picture's right edge meets the view's right
		// edge, while a translation of 0 or more means its left edge is showing.
		float img_x=view_x-image_x*mapInfo[Matrix.MSCALE_X];
		if (mapInfo[Matrix.MTRANS_X]>=0) {
			isLeft=true;
		} else if (mapInfo[Matrix.MTRANS_X]<=img_x) {
			isRight=true;
		}
		// A picture narrower than the view also counts as being at the right edge.
		if (image_x*mapInfo[Matrix.MSCALE_X]<view_x) {
			isRight=true;
		}

	}

    // 限制顯示大小、位置
    Matrix checkLimit(Matrix newMatrix,MotionEvent event){

   		Matrix mm = new Matrix();
   		float[] mapInfo = new float[9];
   		newMatrix.getValues(mapInfo);
   		// Scale is floored at 80% of minScale, e.g. a minScale of 0.5 gives at least 0.4, and the
   		// Y scale is forced equal to X.
   		if(mapInfo[Matrix.MSCALE_X] < (minScale*0.8f)){
   			mapInfo[Matrix.MSCALE_X] = minScale*0.8f;
   		}
   		mapInfo[Matrix.MSCALE_Y] = mapInfo[Matrix.MSCALE_X];

   		float img_y;
   		float img_x;
   		// Starts as the centring offset on each axis; a negative value means the scaled picture is
   		// wider or taller than the view.
   		img_x= (view_x - image_x * mapInfo[Matrix.MSCALE_X])/2;
   		img_y= (view_y - image_y * mapInfo[Matrix.MSCALE_X])/2;

   		//X
   		if(img_x < 0){
   			// For a picture larger than the view, translation is held between 0 and view size
   			// minus picture size, so no gap shows at either edge; e.g. view 1000 and picture 1500
   			// keep x within -500 to 0.
   			img_x = view_x-image_x * mapInfo[Matrix.MSCALE_X];
   			if(mapInfo[Matrix.MTRANS_X] >= 0)
   				mapInfo[Matrix.MTRANS_X] = 0;
   			else if(mapInfo[Matrix.MTRANS_X] < img_x)
   				mapInfo[Matrix.MTRANS_X] = img_x;
   		}
   		else{
   			// For a picture smaller than the view, both branches set the translation to the
   			// centring offset, so it stays centred on that axis.
   			if(mapInfo[Matrix.MTRANS_X] >= 0)
   				mapInfo[Matrix.MTRANS_X] = img_x;
   			else if(mapInfo[Matrix.MTRANS_X] < img_x)
   				mapInfo[Matrix.MTRANS_X] = img_x;
   		}
   		//Y
   		if(img_y < 0){
   			img_y = view_y - image_y * mapInfo[Matrix.MSCALE_X];
   			if(mapInfo[Matrix.MTRANS_Y] >= 0)
   				mapInfo[Matrix.MTRANS_Y] = 0;
   			else if(mapInfo[Matrix.MTRANS_Y] < img_y)
   				mapInfo[Matrix.MTRANS_Y] = img_y;
   		}
   		else{
   			if(mapInfo[Matrix.MTRANS_Y] >= 0)
   				mapInfo[Matrix.MTRANS_Y] = img_y;
   			else if(mapInfo[Matrix.MTRANS_Y] < img_y)
   				mapInfo[Matrix.MTRANS_Y] = img_y;
   		}

   		// The clamped values go into a new Matrix, so newMatrix itself is left unchanged.
   		mm.setValues(mapInfo);
   		return mm;
   }

    // 計算兩個觸控點距離
    private float spacing(MotionEvent event) {
        // Reads pointers 0 and 1, so the event must carry at least two pointers.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    // 計算兩個觸控點的Mid
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    private class MySimpleGesture extends GestureDetector.SimpleOnGestureListener {
    	@Override
    	public boolean onDoubleTap(MotionEvent e) {
    		// When isZoomIn is set, scales about the tap point so the result reaches maxScale,
    		// e.g. a current scale of 0.5 with maxScale 1.5 is multiplied by 3; otherwise returns
    		// to FIT_CENTER, and the flag flips on each double tap.
    		if(isZoomIn){
    			imgView.setScaleType(ImageView.ScaleType.MATRIX);
        		getInLimit(imgView.getImageMatrix());

        		matrix.set(savedMatrix);

        		// Offsets are measured from the last recorded finger-down point.
        		float dx = e.getX() - start.x;
                float dy = e.getY() - start.y;
                // matrix設定新的mapping

        		float[] mValues = new float[9];
        		matrix.getValues(mValues);
                float scale = maxScale /  mValues[0];

        		matrix.postTranslate(dx, dy);
        		matrix.postScale(scale, scale, e.getX(), e.getY());
                // Saving the zoomed matrix lets a following drag continue from the zoomed state.
                savedMatrix.set(matrix);
                imgView.setImageMatrix(checkLimit(matrix, e));
        	}else{
        		imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    		}
        	isZoomIn = !isZoomIn;
        	return true;
        }
    }


}
