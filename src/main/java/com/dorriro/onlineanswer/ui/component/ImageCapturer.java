/*
 * Lets the user take a photo or pick a JPEG from a content picker, sends that image to the system
 * crop activity, and hands the cropped result to a callback. startCapture shows the choice dialog
 * and launches the chosen activity for a result. The host activity must pass its onActivityResult
 * arguments to onCaptureResult, which routes gallery and camera results into cropImage. The crop
 * result then comes back to onCaptureResult a second time, and there the bitmap is saved and
 * delivered. The static tmpUri carries the camera's output location from the launch to the result.
 */
package com.dorriro.onlineanswer.ui.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.dorriro.onlineanswer.R;
import com.dorriro.onlineanswer.util.ImageUtil;
import com.dorriro.onlineanswer.util.LogX;

import java.io.File;
import java.io.IOException;

public class ImageCapturer {
	/**
	 * Static, so the camera output location can be read from any instance and through the static
	 * getImageUri.
	 */
	private static Uri tmpUri;
	private Activity mActivity;
	private CaptureResultCallback callback;
	/**
	 * These codes are how onCaptureResult tells the three results apart, so the host must forward
	 * requestCode unchanged.
	 */
	public static final int IMAGE_REQUEST_CODE = 0x111;
	public static final int CAMERA_REQUEST_CODE = 0x112;
	public static final int RESIZE_REQUEST_CODE = 0x113;
	
	public interface CaptureResultCallback {
		public void onResult(File imageFile);
		public void onResult(Bitmap bmp);
	}
	public ImageCapturer(Activity act) {
		this.mActivity = act;
	}

	public void setCaptureCallback(CaptureResultCallback callback) {
		this.callback = callback;
	}

	/**
	 * Replaces any callback set earlier through setCaptureCallback.
	 */
	public void startCapture(CaptureResultCallback callback) {
		this.callback = callback;
		AlertDialog dlg = new AlertDialog.Builder(this.mActivity)
				.setTitle("选择照片")// 设置对话框标题


				/**
				 * 设置对话框显示的内容
				 */
				.setItems(R.array.pic_resource_option,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// which is the index of the tapped entry in pic_resource_option:
								// index 1 starts the camera, and any other index opens the content
								// picker.
								if (which == 1) {// 调用相机
									Intent getImageByCamera = new Intent(
											"android.media.action.IMAGE_CAPTURE");

									try {
										// The camera writes its full image to this new cache file.
										// If the file can't be created, nothing is launched, but
										// the dialog is still dismissed.
										File imagFile = File.createTempFile(System.currentTimeMillis()+"", ".jpg", ImageUtil.getCacheDir());
										tmpUri = Uri.fromFile(imagFile);
										LogX.print("file path =="+tmpUri.toString());
										getImageByCamera.putExtra(
												MediaStore.EXTRA_OUTPUT, tmpUri);
										mActivity.startActivityForResult(
												getImageByCamera,
												CAMERA_REQUEST_CODE);
									} catch (IOException e) {
										e.printStackTrace();
									}

								} else {
									Intent getImage = new Intent(
											Intent.ACTION_GET_CONTENT);
									getImage.addCategory(Intent.CATEGORY_OPENABLE);
									getImage.setType("image/jpeg");
									mActivity.startActivityForResult(getImage,
											IMAGE_REQUEST_CODE);
								}
								dialog.dismiss();
							}

						}).setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}

						}).create();
		dlg.show();
	}

	/**
	 * 处理选图、拍照和剪裁的返回结果，剪裁后的图片交给回调.
	 * @param data
	 */
	public void onCaptureResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked here. A cancelled pick gives null data or a null URI, the call
		// then throws NullPointerException, and the catch turns it into a no-op.
		if (requestCode == IMAGE_REQUEST_CODE) {
			try {
				Uri selectedImage = data.getData();
				cropImage(selectedImage);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == CAMERA_REQUEST_CODE) {
			// A cancelled camera, or a URI lost with the process, leaves nothing to crop.
			if (resultCode == Activity.RESULT_OK && getImageUri() != null) {
				cropImage(getImageUri());
			}
		} else if (requestCode == RESIZE_REQUEST_CODE) {
			if (data == null) {
				return;
			}
			Bundle extras = data.getExtras();
			if (extras != null) {
				// The crop activity puts the bitmap in the "data" extra because getResizeIntent
				// sets return-data to true.
				Bitmap photo = extras.getParcelable("data");
				// The temp file is handed over before the bitmap, so the bitmap's callback can already
				// use the file.
				if (callback != null) {
					// The temp file is written only when a callback is registered.
					File imageFile = ImageUtil.saveToTempFile(photo);
					 callback.onResult(imageFile);
					callback.onResult(photo);
				}
			}
		}
	}
	
	/**
	 * Asks for a 1:1 crop scaled to 200x200 pixels and returned inline as a bitmap. The method is
	 * static, so it can be used without an instance.
	 */
	public static Intent getResizeIntent(Uri imageUri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(imageUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
        // 是否返回bitmap对象
		intent.putExtra("return-data", true);
		return intent;
	}

	/**
	 * 调用系统剪裁图片.
	 * 
	 * @param uri
	 */
	public void cropImage(Uri uri) {
		// 去调用系统图片的转换方法
		LogX.print("crop file path =="+uri.toString());
		Intent intent = getResizeIntent(uri);
		// The cropped result comes back through the host's onActivityResult under
		// RESIZE_REQUEST_CODE.
		mActivity.startActivityForResult(intent, RESIZE_REQUEST_CODE);
	}
	
	/**
	 * 得到照相后的图片的路径.
	 */
	public static Uri getImageUri() {
		// Null until the camera option has been chosen at least once while this class is loaded.
		return tmpUri;
	}

}
