/*
 * Writes info-level log lines under one fixed tag, but only while the public enabled switch is
 * true.
 */
package com.dorriro.onlineanswer.util;

import android.util.Log;

public class LogX {

	public static final String TAG = "OnlineAnswer";
	
	public static boolean enabled = true;
	
	public static void print(String content){
		if(enabled){
			Log.i(TAG, content);
		}
	}
	
}
