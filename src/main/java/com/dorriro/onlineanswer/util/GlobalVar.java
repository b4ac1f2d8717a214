/*
 * Keeps process-wide mutable state in public static fields that any screen can read or change:
 * open activities, the app context, the signed-in user, download and version info, and network
 * status. getDevUserName works out a user name by falling back through a stored name and then
 * several device identifiers.
 */
package com.dorriro.onlineanswer.util;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.dorriro.onlineanswer.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GlobalVar {
	public static List<Activity> activityList = new ArrayList<Activity>();
	public static BaseActivity currentActivity = null;

	public static Context appContext = null;

	public static String password = null;
	public static int userId = 0;
	public static String mobile = null;

	public static String downloadUrl = null;
	public static String downloadContent = null;

	public static String apkName = null;
	public static long lastDownload = -1;
	public static boolean hasNewVersion = false;

	/**
	 * Values are in seconds, each 60 times the minute count noted beside it.
	 */
	public static final Map<Integer, Integer> timeoutMap = new HashMap<Integer, Integer>();
	static {
		timeoutMap.put(2, 300 /* 5 * 60 */);// 5 minutes
		timeoutMap.put(4, 420 /* 7 * 60 */);// 7 minutes
		timeoutMap.put(6, 540 /* 9 * 60 */);// 9 minutes
	}


	public static boolean isNetworkConnected = false;
	
	public static String devId;
	
	/**
	 * Needs appContext set, because PreferencesUtil.getUserName reads it. The order is: stored
	 * name, then phone line number (null, empty or "0" rejected), then device ID (null or "0"
	 * rejected), then IMSI, and last a new random UUID, which differs on every call that reaches
	 * that step.
	 */
	public static String getDevUserName(Context context){
		String username = PreferencesUtil.getUserName();
		
		if(username == null){
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			username = tm.getLine1Number();
			if(username == null || "".equals(username) || "0".equals(username)){
				username = tm.getDeviceId();
				if(username == null || "0".equals(username)){
					username = PreferencesUtil.getImsi(context);
					if(username == null){
						username = UUID.randomUUID().toString();
					}
				}
			}
		}
		
		return username;
	}
}
