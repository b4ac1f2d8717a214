/*
 * Image helpers: picking a writable cache directory, writing a bitmap there as a new JPEG,
 * decoding a file at reduced size and drawing a bitmap with rounded corners.
 */
package com.dorriro.onlineanswer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

	/**
	 * 图片缓存目录: <external storage>/onlineanswer, or the app's cache dir when that can't be written.
	 */
	public static File getCacheDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), Constants.CACHE_DIR);
		// mkdirs runs only when the directory is missing; canWrite then catches a directory that
		// exists but cannot be written.
		if ((dir.isDirectory() || dir.mkdirs()) && dir.canWrite()) {
			return dir;
		}
		return GlobalVar.appContext.getCacheDir();
	}

	/** 保存为缓存目录下的新jpg文件 */
	public static File saveToTempFile(Bitmap bmp) {
		try {
			// createTempFile picks a unique name, so saves never overwrite each other; the file is
			// not deleted here.
			File file = File.createTempFile("img", ".jpg", getCacheDir());
			FileOutputStream out = new FileOutputStream(file);
			try {
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				// Closed in finally so the stream is released even if compress throws.
				out.close();
			}
			return file;
		} catch (IOException e) {
			// Callers get an unchecked exception instead of a null file.
			throw new IllegalStateException("图片保存失败", e);
		}
	}

	/** 按采样率读取, 大小约为 width x height 或稍大 */
	public static Bitmap getBitmapFromFile(File file, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), opts);
		// Takes the smaller of the two integer ratios so neither side drops below the request. A
		// 2000 x 1000 image asked for 400 x 400 gives min(5, 2) = 2 and decodes at about 1000 x
		// 500. A request larger than the image gives 0, which is raised to 1.
		opts.inSampleSize = Math.max(1, Math.min(opts.outWidth / width, opts.outHeight / height));
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getPath(), opts);
	}

	/** 圆角图片 */
	public static Bitmap roundCorners(Bitmap bmp, float radius) {
		if (bmp == null) {
			return null;
		}
		Bitmap out = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawRoundRect(new RectF(0, 0, bmp.getWidth(), bmp.getHeight()), radius, radius, paint);
		// SRC_IN keeps the bitmap's pixels only where the rounded rectangle was drawn, so the
		// corners stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bmp, 0, 0, paint);
		return out;
	}
}
