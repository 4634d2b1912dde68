/*
 * Finger strokes become a touch-driven doodle layer, each stroke recorded as a list of DrawPoint
 * marked "s" (start), "m" (move) or "e" (end). Each stroke list is held twice: on a stack of
 * finished strokes used for undo and SVG export, and in a display list that onDraw replays as
 * vector paths over a cached ARGB bitmap. Once more than eight strokes are on display, onDraw
 * draws the oldest into that bitmap. Points are stored in unzoomed coordinates and scaled back up
 * by mScaleNum for the screen and by PREVIEW_MAX_SCALE for the bitmap. The bitmap canvas must
 * exist before strokes are flattened; init(path, w, h), setEraseMode or setPaintMode create it,
 * and init can load an image file as the background.
 */
package com.cyvoria.eReader.view.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.cyvoria.eReader.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class DrawViewEx extends View implements View.OnTouchListener {

	public static final String TAG = "DrawViewEx";
	/**
	 * Offscreen layer holding flattened strokes and any loaded background; sCanvas draws into it.
	 */
	private Bitmap myBitmap;
	private Canvas sCanvas;
	// 最大的预览倍数
	private float PREVIEW_MAX_SCALE = 1.0f;

	private DrawViewExListener mListener;
	
	/**
	 * Compared by identity (mXfermode == PAINT_MODE) in the touch handlers to decide whether a
	 * point records the paint alpha or 0.
	 */
	private static final PorterDuffXfermode PAINT_MODE = new PorterDuffXfermode(
			PorterDuff.Mode.SRC_OVER);// 画笔模式 SrcOver

	private final static PorterDuffXfermode ERASER_MODE = new PorterDuffXfermode(
			PorterDuff.Mode.CLEAR);// 橡皮模式 Clear
	// 这个值尽量小一些，这样使画面看起来更光滑
	private static final float TOUCH_TOLERANCE = 4;
	// 画图的窗口宽、高
	private int mRenderWidth;
	private int mRenderHeight;
	/**
	 * Last recorded point in stroke space, used by the move tolerance check and as the end point
	 * written by touch_up.
	 */
	private float mX, mY;
	// 一笔的点集
	private class PathInfo {
		/**
		 * Holds the same list object as mPointList at touch_start, so points added later in the
		 * stroke show up here without copying.
		 */
		public List<DrawPoint> pointList;
		public PathInfo(List<DrawPoint> list){
			this.pointList = list;
		}
	}
	/**
	 * Finished strokes only, pushed at touch_up; feeds SVG export and isPaintingEmpty and is never
	 * drawn directly.
	 */
	private Stack<List<DrawPoint>> saveDB_data;
	/**
	 * Strokes still drawn as vector paths every frame, including the one in progress.
	 */
	private ArrayList<PathInfo> show_paths;
	// 每次手指滑动过程中的path
	private List<DrawPoint> mPointList;
	
	/**
	 * Remembered by init so cancel can reload the same background.
	 */
	private String mTuYaFilePath;
	// 绘画画笔
	private Paint mPaint;
	
	/**
	 * Screen offset applied in onDraw and subtracted from touch coordinates before dividing by the
	 * zoom.
	 */
	private float mPivotX = 0, mPivotY = 0;
	// 相对画笔
	private int mAlpha = 255;
	/**
	 * Kept apart from mPaint so setPaintMode can restore the colour after erase mode sets it to
	 * transparent.
	 */
	private int mColor = -10240;
	
	/**
	 * Screen zoom factor; touch points are divided by it when stored and multiplied by it when
	 * drawn.
	 */
	private float mScaleNum = 1;
	private float paintStroke = 6f;
	
	private Xfermode mXfermode = PAINT_MODE;
	/**
	 * Applied only to eraser strokes (alpha 0) when pointToPath sets the stroke width.
	 */
	private float eraseStrokeScaleNum = 1f;
	
	private final int MemoryErrorMaxCount = 1;
	private int memoryErrorCount = 0;
	
	// 构造函数
	public DrawViewEx(Context context) {
		super(context);
		init();
	}

	public DrawViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public DrawViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	// 初始化
	private void init() {
		
		PREVIEW_MAX_SCALE = 1.0f;

		// 通过反射设置软件图层（关闭硬件加速）
		try {
			Method method = getClass().getMethod("setLayerType", int.class, Paint.class);
			// An exception here is only printed, so the view then keeps its default layer type.
			method.invoke(this, 1, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.setFocusable(true);
		this.setFocusableInTouchMode(true);

		// 注册触屏事件的Listener
		this.setOnTouchListener(this);
		
		initDataList();
		
		// 初始化画笔
		initPaint();

	}

	/**
	 * Empties the old collections before replacing them, so any PathInfo or stack entry still
	 * holding an old list sees it empty.
	 */
	private void initDataList() {
		// 保存上一步的结果
		if (this.saveDB_data != null) {
			this.saveDB_data.clear();
		}
		if (this.show_paths != null) {
			this.show_paths.clear();
		}
		if (this.mPointList != null) {
			this.mPointList.clear();
		}
		this.saveDB_data = new Stack<List<DrawPoint>>();
		this.show_paths = new ArrayList<PathInfo>();
		this.mPointList = new ArrayList<DrawPoint>();
	}

	/**
	 * Rebuilds the paint from the stored colour, alpha, width and mode, so clear() keeps the
	 * current mode and stroke width.
	 */
	private void initPaint() {
		mPaint = new Paint(); // 初始化画笔
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		// 设置画笔颜色、Alpha、style
		mPaint.setColor(mColor);
		mPaint.setAlpha(mAlpha);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(paintStroke);
		mPaint.setXfermode(mXfermode);// 将橡皮的叠加模式加载进来
		
	}
	
	/**
	 * Reuses the existing canvas and only wipes it when its size matches the render size;
	 * otherwise recycles and allocates at render size times PREVIEW_MAX_SCALE.
	 */
	private void initBitmap() {
		if (sCanvas != null && sCanvas.getWidth() == mRenderWidth
				&& sCanvas.getHeight() == mRenderHeight) {
			clearBitmap();
			return;
		}
		if (myBitmap != null && !myBitmap.isRecycled()) {
			myBitmap.recycle();
		}
		try {
				myBitmap = Bitmap.createBitmap((int)(mRenderWidth*PREVIEW_MAX_SCALE),
						(int)(mRenderHeight*PREVIEW_MAX_SCALE),
							Bitmap.Config.ARGB_8888);
				sCanvas = new Canvas(myBitmap);
		} catch (OutOfMemoryError error) {
			Log.e(TAG, "PREVIEW_MAX_SCALE=" + PREVIEW_MAX_SCALE +" is out of memory!" );
			// Halving and then clamping to 1.0 means a retry at scale 1.0 asks for the same size
			// again.
			PREVIEW_MAX_SCALE = PREVIEW_MAX_SCALE/2.0f;
			if (PREVIEW_MAX_SCALE < 1.0f) PREVIEW_MAX_SCALE = 1.0f;
			sCanvas = null;
			// With MemoryErrorMaxCount at 1, the counter goes from 0 to 1, which is not below 1,
			// so the first OutOfMemoryError is rethrown.
			if (++memoryErrorCount < MemoryErrorMaxCount) {
				initBitmap();
			} else {
				throw error;
			}
		}
	}
	
	private void clearBitmap() {
		if (sCanvas != null)
			sCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	}

	public void setDrawViewExListener(DrawViewExListener listener) {
		this.mListener = listener;
	}

	@Override // 尺寸改变时确定图像尺寸
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Only the first layout sets the render size; later size changes are ignored unless init
		// supplies new dimensions.
		if (oldw == 0 && oldh == 0) {
			mRenderWidth = w;
			mRenderHeight = h;
		}
	}

	// 渲染图像
	@Override
	protected void onDraw(Canvas canvas) {
		// 平移放大偏移
		canvas.translate(mPivotX, mPivotY);
		
		if (myBitmap != null && !myBitmap.isRecycled()) {
			

			if (canvas != null) {
				canvas.save();
				canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));// 去除锯齿
				// For example, with zoom 2 and bitmap scale 1 the bitmap is drawn at twice its
				// size, matching the screen paths built with mScaleNum.
				canvas.scale(mScaleNum/PREVIEW_MAX_SCALE, mScaleNum/PREVIEW_MAX_SCALE);// 点的更改是在scale之前，所以这里要除以倍数
				canvas.drawBitmap(myBitmap, 0, 0, null);
				canvas.restore();
			}
		}

		// Each frame flattens the strokes beyond the limit into the bitmap but removes only index
		// 0; with 9 strokes, only i = 0 is flattened and removed, leaving 8.
		int count = show_paths.size();
		//画出滑动时生成的路径，超出上限的旧路径绘制到Bitmap上
		for (int i = 0; i < count; i++) {
			Object[] Paths = pointToPath(show_paths.get(i).pointList);
			canvas.drawPath((Path)Paths[0], (Paint) Paths[1]);
			if ( (count > STACK_LIMIT) && (i <= (count - STACK_LIMIT - 1))) {
				Path path = (Path) Paths[2];
				Paint paint = (Paint) Paths[3];
				// sCanvas has no null check here, so the bitmap must already exist once more than
				// STACK_LIMIT strokes are on display.
				sCanvas.drawPath(path, paint);
			}
		}
		if (count > STACK_LIMIT) {
			show_paths.remove(0);
		}
			
	}

	private static final int STACK_LIMIT = 8;

	// 将点集转件path
	private Object[] pointToPath(List<DrawPoint> pointList) {
		Path bitmapPath = new Path();
		Path screenPath = new Path();
		float Tempx = 0, Tempy = 0;
		Paint bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setDither(true);
		// 设置画笔style
		bitmapPaint.setStyle(Paint.Style.STROKE);
		bitmapPaint.setStrokeJoin(Paint.Join.ROUND);
		bitmapPaint.setStrokeCap(Paint.Cap.ROUND);

		Paint screenPaint = new Paint(bitmapPaint);
		
		for (DrawPoint point : pointList) {
			float x = point.x;
			float y = point.y;
			float _stroke = point.stroke;
			float tmp = mScaleNum;
			if (point.action.equals("s")) {
				// Touch handlers record alpha 0 in erase mode, so alpha 0 here marks an eraser
				// stroke.
				if (point.a == 0){
					_stroke *= eraseStrokeScaleNum;
					bitmapPaint.setXfermode(ERASER_MODE);
					screenPaint.setXfermode(ERASER_MODE);
				} else {
					bitmapPaint.setXfermode(PAINT_MODE);
					screenPaint.setXfermode(PAINT_MODE);
				}
				
				bitmapPath.moveTo(x*PREVIEW_MAX_SCALE, y*PREVIEW_MAX_SCALE);
				screenPath.moveTo(x*tmp, y*tmp);
				
				bitmapPaint.setStrokeWidth(_stroke*PREVIEW_MAX_SCALE);
				bitmapPaint.setARGB(point.a, point.r, point.g, point.b);
				
				screenPaint.setStrokeWidth(_stroke*tmp);
				screenPaint.setARGB(point.a, point.r, point.g, point.b);
				
				Tempx = x;
				Tempy = y;
			} else if (point.action.equals("e")) {
				// The "e" point repeats mX/mY, which equals the last move point, so this line
				// closes the gap left by the last midpoint curve.
				bitmapPath.lineTo(Tempx*PREVIEW_MAX_SCALE, Tempy*PREVIEW_MAX_SCALE);
				
				screenPath.lineTo(Tempx*tmp, Tempy*tmp);
			} else if (point.action.equals("m")) {
				// 使用贝塞尔曲线
				bitmapPath.quadTo(Tempx*PREVIEW_MAX_SCALE, Tempy*PREVIEW_MAX_SCALE, (x*PREVIEW_MAX_SCALE + Tempx*PREVIEW_MAX_SCALE)/2, (y*PREVIEW_MAX_SCALE + Tempy*PREVIEW_MAX_SCALE)/2);
				
				// Smoothing uses the previous point as control and the midpoint as end: previous
				// (0,0), new (4,2), zoom 1 gives quadTo(0,0,2,1).
				screenPath.quadTo(Tempx*tmp, Tempy*tmp, (x*tmp + Tempx*tmp)/2, (y*tmp + Tempy*tmp)/2);
				Tempx = x;
				Tempy = y;
			}
		}

		return new Object[]{screenPath,screenPaint,bitmapPath,bitmapPaint};
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Returning false leaves the event unconsumed for other handlers.
		if (mListener != null && mListener.filerTouch()) {
			return false;
		}
		
		// Multi-touch events are consumed but draw nothing.
		if (event.getPointerCount() > 1)
			return true;//如果说触点的数量大于一个，那么就返回
		// 单点触摸，操作画板
		float x = event.getX()/mScaleNum - mPivotX/mScaleNum;
		float y = event.getY()/mScaleNum - mPivotY/mScaleNum;

		// 获得Touch事件类型
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// 手指落下，记录落点并绘制
				touch_start(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				// 手指移动，记录落点路径并绘制
				touch_move(x, y);
				invalidate();
				break;
			// A cancelled gesture is finished like a lift, so the stroke still gets its "e" point
			// and is saved.
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// 手指抬起，完成一笔的记录
				touch_up();
				invalidate();
				
				//通知绘制结束
				if (mListener != null) 	
					mListener.onDrawEnd();
				
				break;
		}
		return true;
	}

	private void touch_start(float x, float y) {
		show_paths.add(new PathInfo(mPointList));
		mX = x;
		mY = y;

		int a = 0;
		if (mXfermode == PAINT_MODE) {
			a = mPaint.getAlpha();
		}
		// Only RGB comes from the paint colour; alpha is recorded as 0 in erase mode.
		int r = (mPaint.getColor() & 0xff0000)>>16;
		int g = (mPaint.getColor() & 0xff00)>>8;
		int b = mPaint.getColor() & 0xff;
		// 起始点
		addDrawPath(
				new DrawPoint(DrawPoint.Direction.Portrait, mX, mY,
						"s", a, r, g, b, paintStroke),
				false);
	}

	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		// The tolerance is cut to an int: zoom 1 gives 4, zoom 2 gives 2, and zoom 5 gives 0, so
		// every move is recorded.
		if (dx >= (int) (TOUCH_TOLERANCE/mScaleNum)
				|| dy >= (int) (TOUCH_TOLERANCE/mScaleNum)) {
			mX = x;
			mY = y;
			int a = 0;
			if (mXfermode == PAINT_MODE) {
				a = mPaint.getAlpha();
			} 
			int r = (mPaint.getColor() & 0xff0000)>>16;
			int g = (mPaint.getColor() & 0xff00)>>8;
			int b = mPaint.getColor() & 0xff;
			addDrawPath(
					new DrawPoint(DrawPoint.Direction.Portrait, mX, mY,
							"m", a, r, g, b, paintStroke), false);
		}
	}

	// 手指抬起
	private void touch_up() {
		int a = 0;
		if (mXfermode == PAINT_MODE) {
			a = mPaint.getAlpha();
		}
		// 移动到最后一点时的处理
		int r = (mPaint.getColor() & 0xff0000)>>16;
		int g = (mPaint.getColor() & 0xff00)>>8;
		int b = mPaint.getColor() & 0xff;
		addDrawPath(
				new DrawPoint(DrawPoint.Direction.Portrait, mX, mY,
						"e", a, r, g, b, paintStroke), true);
	}

	/**
	 * On the end point the same list goes onto the stack that show_paths already holds, and a
	 * fresh list starts the next stroke.
	 */
	private void addDrawPath(DrawPoint point,boolean isPathEnd) {
		mPointList.add(point);
		if (isPathEnd) {// 每一笔一起保存
			saveDB_data.push(mPointList);
			mPointList = new ArrayList<DrawPoint>();
		}
	}

	/**
	 * 撤销绘制，一步一步的撤销 撤销按钮
	 */
	public void unDo() {
		// 撤销手势
		if (show_paths.size() > 0)
			show_paths.remove(show_paths.size() - 1);
		if (!saveDB_data.isEmpty())
			// 撤销持久化数据
			saveDB_data.pop();
		this.invalidate();// 撤销
	}

	/**
	 * 设置画笔Alpha
	 */
	public void setPaintAlpha(int alpha) {
		mAlpha = alpha;
		mPaint.setAlpha(alpha);
	}

	/**
	 * 设置画笔的粗细
	 */
	public void setPaintStrokeWidth(float width) {
		paintStroke = width;
		mPaint.setStrokeWidth(paintStroke);
	}

	/**
	 * mColor is left untouched, so setPaintMode can later restore it.
	 */
	public void setEraseMode() {
		mXfermode = ERASER_MODE;
		
		mPaint.setAlpha(0);
		mPaint.setColor(Color.TRANSPARENT);
		mPaint.setXfermode(mXfermode);
		
		if (sCanvas == null)
			initBitmap();
	}

	public void setPaintMode() {
		mXfermode = PAINT_MODE;
		
		mPaint.setColor(mColor);
		mPaint.setAlpha(mAlpha);
		mPaint.setXfermode(mXfermode);
		
		if (sCanvas == null)
			initBitmap();
	}
	public void setEraseStrokeScaleNum(float eraseStrokeScaleNum) {
		this.eraseStrokeScaleNum = eraseStrokeScaleNum;
	}
	/**
	 * Does not invalidate; the caller must redraw and keep the pivot consistent.
	 */
	public void setScaleNum(float num) {
		mScaleNum = num;
	}

	public void setTranslat(float pivotX, float pivotY) {
		mPivotX = pivotX;
		mPivotY = pivotY;
	}
	public void setPaintColor(int color) {
		this.mColor = color;
		mPaint.setColor(color);
		mPaint.setAlpha(mAlpha);
	}

	/**
	 * Checks finished strokes, while isUndoEmpty checks strokes still drawn as vectors.
	 */
	public boolean isPaintingEmpty() {
		return saveDB_data == null || saveDB_data.size() < 1;
	}

	public boolean isUndoEmpty() {
		return show_paths == null || show_paths.size() < 1;
	}

	/**
	 * Keeps the bitmap allocated and only wipes its pixels.
	 */
	public void clear() {
		initDataList();
		initPaint();
		// 重置bitmap
		clearBitmap();
		invalidate();
	}

	// 恢复到指定的图片
	public void cancel() {

		// init(path, w, h) calls clear() again and then redraws the remembered background.
		initDataList();
		initPaint();
		
		clearBitmap();
		
		try {
			init(mTuYaFilePath, mRenderWidth,mRenderHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.invalidate();
	}
	
	/**
	 * Draws every remaining vector stroke into the bitmap and empties the display list; sCanvas
	 * must exist.
	 */
	private void save(){
		int PathsSize = show_paths.size();
		for (int i = 0; i < PathsSize; i++) {
			Object[] Paths = pointToPath(show_paths.get(i).pointList);
			Path path = (Path) Paths[2];
			Paint paint = (Paint) Paths[3];
			sCanvas.drawPath(path, paint);
		}
		show_paths.clear();
	}
	/**
	 * 保存涂鸦图片到指定文件
	 * @param paintingFilePath
	 * @throws Exception
	 */
	public void savePainting(String paintingFilePath) throws Exception {
		save();

		FileOutputStream out = new FileOutputStream(paintingFilePath);
		// PNG is lossless, so the quality value 100 has no effect.
		myBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    	FileUtil.safeClose(out);
	}
	
	/**
	 * Iterates the stack from bottom to top, so the oldest stroke comes first.
	 */
	public List<SVGPath> getSvgInfos() {
		List<SVGPath> svgPaths = new ArrayList<SVGPath>();
		for (List<DrawPoint> pointList : this.saveDB_data) {
			svgPaths.add(parsePointListToSVG(pointList));
		}
		return svgPaths;
	}
	
	public void clearSvgInfos() {
		if (saveDB_data != null)
			saveDB_data.clear();
	}
	// 解析画笔道具
		private SVGPath parsePointListToSVG(List<DrawPoint> list) {
			int width = mRenderWidth;
			int height = mRenderHeight;
			
			SVGPath result = new SVGPath();
			String d = "";
			String stroke = "";
			String stroke_width = "";
			for (DrawPoint point : list) {
				stroke = "argb(" + point.a + "," + point.r + "," + point.g + "," + point.b + ")";
				stroke_width = "" + point.stroke;
				if (point.action.equals("s")) {
					d = "M" + point.x/width;
					d += " " + point.y/height;
					
				} else if (point.action.equals("m")) {
					d += "T" + point.x/width;
					d += " " + point.y/height;
					
				} else if (point.action.equals("e")) {
					d += "L" + point.x/width;
					d += " " + point.y/height;
					d += " Z";
				}
			}
			
			result.setD(d);
			result.setStroke(stroke);
			result.setStroke_width(stroke_width);
			result.setType("path");
			result.setAvalible(true);
			
			
			return result;
		}
	
	/**
	 * 将涂鸦绘制到bitmap并返回
	 * @throws Exception
	 */
	public Bitmap savePainting() throws Exception {
    	save();
    	return myBitmap;
	}

	/**
	 * Clears first, then sets the size and builds the bitmap; a background image is stretched to
	 * the render size, not multiplied by PREVIEW_MAX_SCALE.
	 */
	public void init(String mTuYaFilePath, int width, int height) throws Exception {
		clear();
		
		mRenderWidth = width;
		mRenderHeight = height;
		
		this.mTuYaFilePath = mTuYaFilePath;
		
		initBitmap();

		if (mTuYaFilePath != null && !"".equals(mTuYaFilePath)) {
			if (new File(mTuYaFilePath).exists()) {
				// 加载原图并缩放到画布尺寸
				Bitmap bmpTemp = BitmapFactory.decodeFile(mTuYaFilePath, null);
				
				Bitmap bmpDest = Bitmap.createScaledBitmap(bmpTemp,
						mRenderWidth, mRenderHeight, true);
				sCanvas.drawBitmap(bmpDest, 0, 0, null);
				bmpTemp.recycle();
				bmpDest.recycle();
			}

		}

	}

	/**
	 * Copies only the bitmap layer, with the same pivot and zoom as onDraw; strokes still held as
	 * vectors are not included.
	 */
	public Bitmap getDrawViewCaptureImg() throws Exception {
		// 新建用于保存myBitmap数据的缓存
		if (myBitmap != null && !myBitmap.isRecycled()) {
			Bitmap bitmap_temp = Bitmap.createBitmap(mRenderWidth, mRenderHeight, Bitmap.Config.ARGB_8888);
			Canvas mcanvas = new Canvas(bitmap_temp);
			mcanvas.translate(mPivotX, mPivotY);

			mcanvas.scale(mScaleNum/PREVIEW_MAX_SCALE, mScaleNum/PREVIEW_MAX_SCALE);// 点的更改是在scale之前，所以这里要除以倍数
			mcanvas.drawBitmap(myBitmap, 0, 0, null);
			SoftReference<Bitmap> refBitmap = new SoftReference<Bitmap>(bitmap_temp);
			return refBitmap.get();
		}
		return null;
	}
	
	/**
	 * filerTouch lets the owner block drawing; onDrawEnd fires after each lift or cancel.
	 */
	public interface DrawViewExListener {
		public boolean filerTouch();
		public void onDrawEnd();
	}
}
