/*
 * Receives connectivity-change broadcasts and stores in the shared GlobalVar.isNetworkConnected
 * flag whether the active network is connected. If a later broadcast reports a disconnect while
 * this app's own package owns the top task, it shows a dialog asking the user to exit and log in
 * again. The static isFirstRun flag makes the first broadcast handled in the process only update
 * the flag, with no dialog.
 */
package com.dorriro.onlineanswer.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorriro.onlineanswer.R;
import com.dorriro.onlineanswer.ui.view.CustomAlertDialog;
import com.dorriro.onlineanswer.util.GlobalVar;
import com.dorriro.onlineanswer.util.LogX;

public class NetworkListener extends BroadcastReceiver{
	
	/**
	 * Static, so it lasts across receiver instances for the life of the process; it is cleared on
	 * the first broadcast.
	 */
	static boolean isFirstRun = true;

	@Override
	public void onReceive(Context context, Intent intent) {
	    //监听网络连接，包括wifi和移动数据的打开和关闭,以及连接上可用的连接都会接到监听   
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 获取代表联网状态的NetWorkInfo对象   
		NetworkInfo info = manager.getActiveNetworkInfo();
		
		// No active network yields null, which counts as disconnected.
		GlobalVar.isNetworkConnected = info == null ? false : info.isConnected(); 

		LogX.print("NetWork changed: " + GlobalVar.isNetworkConnected);
		if (isFirstRun){
			isFirstRun = false;
		}else {
			// 网络连接发生改变，如果是断开的话，则提示用户网络断开了。
			if (!GlobalVar.isNetworkConnected) {
				ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
				// Reads the top activity of the most recent task; its package decides whether the
				// app is in front.
				ComponentName cn = activityManager.getRunningTasks(1).get(0).topActivity;
				String packageName = cn.getPackageName();
				// 前台不是本应用时不提示
				if (packageName == null || !packageName.equals("com.dorriro.onlineanswer")){
						return;
				}
				// The dialog is attached to GlobalVar.currentActivity, not to the receiver's
				// context, so it appears over whichever screen that field holds.
				CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(GlobalVar.currentActivity);
           	 	builder.setTitle("提示")
           	        .setIcon(R.drawable.consultant)
           	        .setMessage("糟糕，检测到您的网络断开了，麻烦您退出重新登录吧。")
           	        .setPositiveButton("确认", null)
           	        .create().show();
			}
		}

	}
}
