/*
 * Loads the avatar, mask and bang images from asset folders into static arrays on a background
 * task, then hands them out by index or at random. Callers must let init finish first, because
 * until then the arrays are null. Avatars get rounded corners after decoding. Medal images are not
 * cached; they are decoded from assets on each request.
 */
package com.dorriro.onlineanswer.logic;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.dorriro.onlineanswer.util.GlobalVar;
import com.dorriro.onlineanswer.util.ImageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class ImgResManager {
	private static Bitmap[] avators;
	private static Bitmap[] masks;
	private static Bitmap[] bangImgs;
	private static String AVATOR_ROOT = "avator";
	private static String MASK_ROOT = "masks";
	private static String BANG_ROOT = "bang";
	private static String MEDAL_ROOT = "medals";
	
	public static void init() {
		// Loads avatars, then masks, then bangs on a worker thread and returns at once, so a
		// getter called right after init can still find a null array.
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
				loadAvator();
				loadMasks();
				loadBangs();
				return null;
			}
		}.execute();
	}
	
	private static void loadBangs() {
		AssetManager asm = GlobalVar.appContext.getAssets();
		try {
			String[] bangList = asm.list(BANG_ROOT);
			// The array size comes from the folder listing. An IOException partway through stops
			// the loop and leaves the remaining slots null.
			bangImgs = new Bitmap[bangList.length];
			for (int i = 0; i < bangList.length; i++) {
				InputStream ins = asm.open(BANG_ROOT + "/" + bangList[i]);
				bangImgs[i] = BitmapFactory.decodeStream(ins);
				ins.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void loadAvator() {
		AssetManager asm = GlobalVar.appContext.getAssets();
		try {
			String[] avatorList = asm.list(AVATOR_ROOT);
			avators = new Bitmap[avatorList.length];
			for (int i = 0; i < avatorList.length; i++) {
				InputStream ins = asm.open(AVATOR_ROOT + "/" + avatorList[i]);
				avators[i] = BitmapFactory.decodeStream(ins);
				ins.close();
				avators[i] = ImageUtil.roundCorners(avators[i], 20.0f);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks only that the avatars are loaded and that pos is below the count. With 8 avatars, pos
	 * 8 throws IllegalArgumentException, while a negative pos throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Bitmap getInnerAvator(int pos) {
		if (avators == null) {
			throw new IllegalArgumentException("头像未加载");
		}
		if (avators.length <= pos) {
			throw new IllegalArgumentException("无效头像下标");
		}
		return avators[pos];
	}
	
	public static Bitmap[] getAvatorList() {
		return avators;
	}
	
	/**
	 * Has none of getInnerAvator's checks, so an unloaded array or a bad index fails with the
	 * runtime's own exception.
	 */
	public static Bitmap getAvatar(int index) {
		return avators[index];
	}
	
	public static void loadMasks() {
		AssetManager asm = GlobalVar.appContext.getAssets();
		try {
			String[] maskList = asm.list(MASK_ROOT);
			masks = new Bitmap[maskList.length];
			for (int i = 0; i < maskList.length; i++) {
				InputStream ins = asm.open(MASK_ROOT + "/" + maskList[i]);
				masks[i] = BitmapFactory.decodeStream(ins);
				ins.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null if the file cannot be opened or decoded, and decodes the file again on every
	 * call.
	 */
	public static Bitmap getMedalBitmap(String fileName) {
		AssetManager asm = GlobalVar.appContext.getAssets();
		Bitmap bitmap = null;
		try {
			InputStream ins = asm.open(MEDAL_ROOT + "/" + fileName);
			bitmap = BitmapFactory.decodeStream(ins);
			ins.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	public static Bitmap[] getMaskList() {
		return masks;
	}
	
	/**
	 * Creates a new Random on each call. An empty mask folder gives nextInt(0), which throws
	 * IllegalArgumentException; the same applies to getRandomBang.
	 */
	public static Bitmap getRandomMask() {
		return masks[new Random().nextInt(masks.length)];
	}

	public static Bitmap getRandomBang() {
		return bangImgs[new Random().nextInt(bangImgs.length)];
	}

}
