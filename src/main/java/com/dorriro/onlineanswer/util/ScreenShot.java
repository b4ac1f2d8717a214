/*
 * Renders the decor view into an RGB_565 bitmap, saves it through ImageUtil.saveToTempFile and
 * returns that file.
 */
package com.dorriro.onlineanswer.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;

/**
 * 截屏: draws the activity's window into a jpg in ImageUtil's cache dir.
 */
public class ScreenShot {

	public static File shoot(Activity activity) {
		View v = activity.getWindow().getDecorView();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// Before the first layout the view measures 0, so the screen size is used instead.
		int w = v.getWidth() > 0 ? v.getWidth() : dm.widthPixels;
		int h = v.getHeight() > 0 ? v.getHeight() : dm.heightPixels;
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		v.draw(new Canvas(bmp));
		File file = ImageUtil.saveToTempFile(bmp);
		// The pixels are already written to the file, so the bitmap's memory is freed at once.
		bmp.recycle();
		return file;
	}
}
