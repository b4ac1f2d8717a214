/*
 * Sets up shared state when the process starts and handles self-update. onCreate stores the
 * application context in GlobalVar, starts the image loader, records whether a network is
 * connected and registers NetworkListener for connectivity changes. checkUpdate first looks for
 * downloaded APKs in the files directory. It deletes any not newer than the installed version and
 * schedules installing the first newer one. Only when none is found does it ask the server, whose
 * answer reaches the current activity's handler as MSG_CHECK_VERSION. newApkName links checkUpdate
 * to update.
 */
package com.dorriro.onlineanswer.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dorriro.onlineanswer.http.RequestFactory;
import com.dorriro.onlineanswer.service.NetworkListener;
import com.dorriro.onlineanswer.util.GlobalVar;
import com.dorriro.onlineanswer.util.LogX;

import java.io.File;
import java.io.FilenameFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineAnswerApp extends Application {
	
	NetworkListener mListener;

	@Override
	public void onCreate() {
		super.onCreate();
		// checkUpdate, sendCheckReq and update all reach the context through GlobalVar.appContext.
		GlobalVar.appContext = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		// 注册网络广播：
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// A null active network counts as disconnected; later changes are handled by
		// NetworkListener.
		GlobalVar.isNetworkConnected = ni == null ? false : ni.isConnected();
		
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		mListener = new NetworkListener();
		registerReceiver(mListener, iFilter);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		unregisterReceiver(mListener);
	}

	public static String newApkName;
	/**
	 * 检测版本更新
	 */
	public static void checkUpdate() {

		PackageManager pm = GlobalVar.appContext.getPackageManager();
		PackageInfo info = null;
		try {
			info = pm.getPackageInfo(GlobalVar.appContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
		} catch (PackageManager.NameNotFoundException e2) {
			e2.printStackTrace();
		}
		final String curVersion = info.versionName; // 手机中应用的版本名称
		final int curVCode = info.versionCode; // 手机中应用的版本号码

		// 若已经存在了一个apk，则删除之前的apk,然后去检查是否仍有新版本
		File[] apks = GlobalVar.appContext.getFilesDir().listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// Accepts any name containing ".apk", not only names ending in it.
				return filename.contains(".apk");
			}
		});

		if (apks != null && apks.length != 0) {

			for (File file : apks) {
				String version = trimApkVersion(file.getName()); // apk安装包中的版本名称
				// Installed 1.10 against a file named for 1.9 gives a positive result, so the file
				// is deleted.
				if (compareVersion(curVersion, version) >= 0) { // 若已安装的版本>=apk版本，则删除apk
					file.delete();
				} else {
					newApkName = file.getName();
					GlobalVar.hasNewVersion = true;
					GlobalVar.apkName = newApkName;
					// 若安装包比当前版本还新，则延迟启动安装
					new Handler() {
						@Override
						public void handleMessage(Message msg) {
							update();
						}
					}.sendEmptyMessageDelayed(0,1000);
					break;
				}
			}
		}
		if(newApkName == null) {
			sendCheckReq(curVCode);
		}
	}
	
	// 向服务器发送检查版本请求
	public static void sendCheckReq(final int version) {
		RequestParams rParam = new RequestParams();
		rParam.put("version", "" + version);
		rParam.put("client", "cloud");
		RequestFactory.post(RequestFactory.URL_CHECK_VERSION, rParam, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				try {
					JSONObject json = new JSONObject(content);
					LogX.print(json.toString(2));
					// Only a code of "ok" forwards url, content and force; other codes and parse
					// errors are dropped without notice.
					if (json.getString("code").equals("ok")) {
						JSONObject data = json.getJSONObject("data");
						Bundle bundle = new Bundle();
						bundle.putString("url", data.getString("url"));
						bundle.putString("content", data.getString("content"));
						bundle.putInt("force", data.getInt("force"));
						// The message goes to whichever activity GlobalVar.currentActivity holds
						// when the response arrives.
						Message msg = GlobalVar.currentActivity.mHandler.obtainMessage(BaseActivity.MSG_CHECK_VERSION);
						msg.setData(bundle);
						msg.sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error) {
				super.onFailure(error);
				LogX.print("content = " + error.getMessage());
			}
		});
	}



	/**
	 * 截取安装包中的版本号
	 * @param apkName 安装包名称
	 * @return 版本号
	 */
	public static String trimApkVersion(String apkName) {
		
		// Keeps the text between the last "V" and the last dot, e.g. "app_V1.2.3.apk" gives
		// "1.2.3".
		int start = apkName.lastIndexOf("V");			// 去除 版本号前的所有内容
		apkName = apkName.substring(start + 1);
		
		int end = apkName.lastIndexOf(".");			// 去除 版本号后的所有内容（后缀名）
		
		apkName = apkName.substring(0, end);
		
		return apkName;
	}
	
	/** Compares version names number by number, so "1.10" is newer than "1.9". */
	static int compareVersion(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			// Missing parts count as zero, so "1.2" equals "1.2.0"; every part must parse as an
			// integer, and the result is the difference of the first unequal pair.
			int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	public static void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Opens the system installer on the stored APK through a file Uri, started from the
		// current activity.
		String apkPath = GlobalVar.appContext.getFilesDir() + "/"  + newApkName;
		Uri apkUri = Uri.fromFile(new File(apkPath));
		intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
		GlobalVar.currentActivity.startActivity(intent);
	}
}
