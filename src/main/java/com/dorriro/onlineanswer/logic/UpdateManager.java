/*
 * Checks for a newer app build or bulletin by posting the installed versionCode to the
 * version-check endpoint. For a reply code of "ok", it shows a dialog with the server's text, and
 * the upgrade button opens the returned URL in a viewer. For "bulletin", it compares the returned
 * number with the stored bulletin version and, if that number is higher, sends
 * HomeActivity.MSG_BULLETIN with the number in arg1 to the caller's handler. trimApkVersion pulls
 * the version text out of an APK file name.
 */
package com.dorriro.onlineanswer.logic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.onlineanswer.http.RequestFactory;
import com.dorriro.onlineanswer.ui.HomeActivity;
import com.dorriro.onlineanswer.util.PreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {
	/**
	 * Sends the current version code to the server; offers an upgrade if a
	 * new version exists, or notifies the handler of a newer bulletin.
	 */
	public void checkVersion(final Activity activity, final Handler handler) {
		PackageManager pm = activity.getPackageManager();
		PackageInfo info = null;
		try {
			info = pm.getPackageInfo(activity.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		final int curVCode = info.versionCode;
		RequestParams rParam = new RequestParams();
		rParam.put("version", curVCode + "");
		RequestFactory.post(RequestFactory.URL_CHECK_VERSION, rParam,
				new JsonHttpResponseHandler() {
					@SuppressWarnings("deprecation")
					@Override
					public void onSuccess(JSONObject resp) {
						try {
							// The "ok" test ignores case but the "bulletin" test does not, and any
							// other code is silently ignored.
							if (resp.getString("code").equalsIgnoreCase("ok")) {
								final String url = resp.getJSONObject("data")
										.getString("url");
								String content = resp.getJSONObject("data")
										.getString("content");
								AlertDialog.Builder adBuilder = new AlertDialog.Builder(
										activity)
										.setTitle("新版本")
										.setMessage(content)
										.setPositiveButton("升级",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														activity.startActivity(new Intent(
																Intent.ACTION_VIEW,
																Uri.parse(url)));
													}
												})
										.setNegativeButton("取消", null);
								adBuilder.create().show();
							} else if ("bulletin"
									.equals(resp.getString("code"))) {
								// A non-numeric "data" throws JSONException, which the catch below
								// prints, and no message is sent.
								int bVersion = resp.getInt("data");
								if (PreferencesUtil.getBulletinV() < bVersion) {
									// Example: if the stored bulletin version is 3 and the server
									// returns 5, the handler receives a message with arg1 set to
									// 5; if the server returns 3, nothing is sent.
									Message bMsg = handler.obtainMessage(HomeActivity.MSG_BULLETIN);
									bMsg.arg1 = bVersion;
									handler.sendMessage(bMsg);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Takes the text after the last "V", then cuts it at its last ".". For "Answer_V1.2.3.apk",
	 * step one gives "1.2.3.apk" and step two gives "1.2.3". With no "V", the search starts at
	 * index 0 and the whole name is used; with no "." after the "V", substring(0, -1) throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String trimApkVersion(String fileName) {
		String str = fileName.substring(fileName.lastIndexOf("V") + 1);
		str = str.substring(0, str.lastIndexOf("."));
		return str;
	}
}
