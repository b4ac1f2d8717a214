/*
 * Sends the text, and the image file if one is given, through the system chooser started from the
 * current activity.
 */
package com.dorriro.onlineanswer.util;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * 系统分享: text and picture to an app the user picks.
 */
public class ShareTool {

	public static void share(String content, File image) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		if (image != null) {
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
		} else {
			intent.setType("text/plain");
		}
		GlobalVar.currentActivity.startActivity(Intent.createChooser(intent, "分享到"));
	}
}
