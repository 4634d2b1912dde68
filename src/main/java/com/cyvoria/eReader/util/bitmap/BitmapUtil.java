/*
 * Bitmap loading and resizing for Android. The file decoders cut memory use with RGB_565 and
 * purgeable options, and try to set the inNativeAlloc field by reflection when it exists. When the
 * file is missing they fall back, through readBitmap, to the device_bg drawable. The scale helpers
 * work out target sizes from the source bitmap's dimensions, and getBitmapFromURL fetches an image
 * over HTTP.
 */
package com.cyvoria.eReader.util.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtil {
	/**
	 * Closes the given stream after decoding, so the caller must not reuse it. Returns null if the
	 * data cannot be decoded.
	 */
	public static Bitmap decodeStream(InputStream is) {
		Bitmap bitmap;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inDither = false;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		
		bitmap = BitmapFactory.decodeStream(is, null, opt);

		FileUtil.safeClose(is);
		return bitmap;
	}

	public static Bitmap decodeFile(int reqWidth, int reqHeight,
			String imgPath) {
		LogUtil.i("BitmapUtil", "decodeFile : " + imgPath);
		int scale = 1;
		FileInputStream fis = null;

		// Decode image size
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// This first pass reads only the image's dimensions and allocates no pixels. If the
			// file is missing, scale stays 1.
			o.inJustDecodeBounds = true;
			fis = new FileInputStream(imgPath);
			BitmapFactory.decodeStream(fis, null, o);

			int origWidth = o.outWidth;
			int origHeight = o.outHeight;
			
			scale = 1;
			// Halves the size until either side is no longer above its requested size. For
			// 4000x3000 with 1000x1000 requested, it goes to 2000x1500, then 1000x750, giving a
			// scale of 4.
			while ( (origWidth > reqWidth) && (origHeight > reqHeight) ) {
				origWidth = origWidth / 2;
				origHeight = origHeight / 2;
				scale = scale * 2;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		FileUtil.safeClose(fis);

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inPreferredConfig = Bitmap.Config.RGB_565;
		o2.inDither = false;
		o2.inPurgeable = true;
		o2.inInputShareable = true;
		LogUtil.i("BitmapUtil", "decode inSampleSize : " + scale);
		// An inSampleSize of 4 decodes the image at a quarter of each dimension.
		o2.inSampleSize = scale;
		
		// inNativeAlloc is looked up by reflection because the field may be absent. Any failure is
		// ignored, and decoding goes on without it.
		try {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Field field = BitmapFactory.Options.class.getField("inNativeAlloc");
			field.setBoolean(o2, true);

		} catch (IllegalArgumentException e) {
		} catch (SecurityException e) {
		} catch (IllegalAccessException e) {
		} catch (NoSuchFieldException e) {
		}
		
		SoftReference<Bitmap> sr;
		try {
			fis = new FileInputStream(imgPath);
			sr = new SoftReference<Bitmap>(
					BitmapFactory.decodeStream(fis, null, o2));
		} catch (FileNotFoundException e) {
			LogUtil.e("找不到縮圖, 使用device_bg.png讀成bitmap代替 FileNotFoundException : " + e.toString());
			// A missing file yields the bundled device_bg drawable instead of null.
			sr = new SoftReference<Bitmap>(readBitmap(HBApplication.getAppContext(), R.drawable.device_bg));
		} catch (OutOfMemoryError e) {
			// On OutOfMemoryError the sample size is doubled once and decoding is retried. If the
			// file is missing on the retry, the method returns null.
			FileUtil.safeClose(fis);
			o2.inSampleSize = o2.inSampleSize * 2;
			
			LogUtil.e("BitmapUtil", "OOM, retry decode using opts.inSampleSize = " + o2.inSampleSize);
			try {
				fis = new FileInputStream(imgPath);
				sr = new SoftReference<Bitmap>(
						BitmapFactory.decodeStream(fis, null, o2));
			} catch (FileNotFoundException e1) {
				sr = new SoftReference<Bitmap>(null);
			} finally {
				FileUtil.safeClose(fis);
			}
			return sr.get();
		}

		FileUtil.safeClose(fis);
		return sr.get();
	}

	/**
	 * Decodes at full size with no subsampling. Reflection failures are logged here rather than
	 * ignored.
	 */
	public static Bitmap decodeFile(String imgPath) {
		LogUtil.i("BitmapUtil", "decodeFile : " + imgPath);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inDither = false;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		
		try {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Field field = BitmapFactory.Options.class.getField("inNativeAlloc");
			field.setBoolean(opts, true);

		} catch (IllegalArgumentException e) {
			LogUtil.e("IllegalArgumentException : " + e.toString());
		} catch (SecurityException e) {
			LogUtil.e("SecurityException : " + e.toString());
		} catch (IllegalAccessException e) {
			LogUtil.e("IllegalAccessException : " + e.toString());
		} catch (NoSuchFieldException e) {
			LogUtil.e("NoSuchFieldException : " + e.toString());
		}
		
		SoftReference<Bitmap> sr;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(imgPath);
			sr = new SoftReference<Bitmap>(
					BitmapFactory.decodeStream(fis, null, opts));
		} catch (FileNotFoundException e) {
			LogUtil.e("找不到縮圖, 使用device_bg.png讀成bitmap代替 FileNotFoundException : " + e.toString());
			sr = new SoftReference<Bitmap>(readBitmap(HBApplication.getAppContext(), R.drawable.device_bg));
		}

		FileUtil.safeClose(fis);

		return sr.get();
	}

	public static Bitmap readBitmap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		
		try {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Field field = BitmapFactory.Options.class.getField("inNativeAlloc");
			field.setBoolean(opt, true);

		} catch (IllegalArgumentException e) {
			LogUtil.e("IllegalArgumentException : " + e.toString());
		} catch (SecurityException e) {
			LogUtil.e("SecurityException : " + e.toString());
		} catch (IllegalAccessException e) {
			LogUtil.e("IllegalAccessException : " + e.toString());
		} catch (NoSuchFieldException e) {
			LogUtil.e("NoSuchFieldException : " + e.toString());
		}
		
		// The raw resource stream is closed in finally, even if decoding throws.
		InputStream is = context.getResources().openRawResource(resId);
		SoftReference<Bitmap> sr;
		try {
			sr = new SoftReference<Bitmap>(
					BitmapFactory.decodeStream(is, null, opt));
		} finally {
			FileUtil.safeClose(is);
		}
		return sr.get();
	}

	public static Bitmap scaleToFitWidth(Bitmap b, int width) {
		// Keeps the aspect ratio: a 400x300 bitmap scaled to width 200 gets a factor of 0.5 and a
		// height of 150. The int cast truncates fractional heights.
		float factor = width / (float) b.getWidth();
		return Bitmap.createScaledBitmap(b, width, (int) (b.getHeight() * factor), false);
	}

	public static Bitmap scaleToFitHeight(Bitmap b, int height) {
		// Works like scaleToFitWidth, but with the height fixed instead of the width.
		float factor = height / (float) b.getHeight();
		return Bitmap.createScaledBitmap(b, (int) (b.getWidth() * factor), height, false);
	}

	public static Bitmap scaleToFill(Bitmap b, int width, int height) {
		float factorH = height / (float) b.getHeight();
		float factorW = width / (float) b.getWidth();
		// Takes the smaller factor so the result fits inside the box. For 400x300 into 200x200 the
		// factors are 0.5 and 0.667, so the result is 200x150.
		float factorToUse = (factorH > factorW) ? factorW : factorH;
		return Bitmap.createScaledBitmap(b, (int) (b.getWidth() * factorToUse), (int) (b.getHeight() * factorToUse), false);
	}
	
	public static Bitmap strechToFill(Bitmap b, int width, int height){
		// Scales each axis by its own factor, so the aspect ratio is not kept.
		float factorH = height / (float) b.getHeight();
		float factorW = width / (float) b.getWidth();
		return Bitmap.createScaledBitmap(b, (int) (b.getWidth() * factorW), (int) (b.getHeight() * factorH), false);
	}
	
	/**
	 * Returns null when the request fails with an IOException or the data cannot be decoded.
	 */
	public static Bitmap getBitmapFromURL(String imageUrl) {
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            is = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
        }
        FileUtil.safeClose(is);
        return bitmap;
    }
}
