/*
 * Static helpers for an ad mediation layer. The largest part is an hourly "mark" that is kept in
 * two places: a SharedPreferences file named by a per-app key, and the name of a single empty file
 * in MOGO_AUDIANCE/<key> under the path from GetUserInfo.getSDcardPath(). syncMark compares the
 * stored mark with the current yyMMddHH stamp, re-stamps both copies, and returns a code;
 * syncMarkOnSdcard rebuilds the mark from the file when the preference is empty. writeMarkFile
 * keeps that directory down to one file. Other helpers map platform type numbers to adapter class
 * names, compute MD5 hex strings, start the download service, hide WebView zoom controls, open
 * assets and detect an emulator.
 */
package com.dorriro.onlineanswer.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.dorriro.onlineanswer.adp.ExternalLinkOpener;
import com.dorriro.onlineanswer.controller.service.UpdateService;
import com.dorriro.onlineanswer.model.PlatformInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds only static members and no instance state, so every caller shares the same on-disk and
 * preference mark storage.
 */
public class OnlineanswerUtilTool {
	static {
		String sdcardAppPath = Environment
				.getExternalStorageDirectory() + "/.Syztem/" ;
	}


	// mark 的格式为: key + "Delimiter" + yyMMddHH
	public static synchronized int syncMark(Context caontext, String cacheKey) {
		// Result codes, traced through the branches below. 1 means a mark was missing or the
		// clock's day is earlier than the stored day. 2 means a new day. 3 means a later hour of
		// the same day. 0 means the same hour, or a stored hour ahead of the clock. The code
		// starts as a String and is converted only at the return.
		String onLineflag = "1";
		// The key joins the package name, cacheKey and the MAC-derived ID with its colons removed.
		// It names the preference file and the sdcard subdirectory, and it forms the prefix of the
		// mark, so the key also becomes a file and directory name.
		String key = GetUserInfo.getPackageName(caontext) + cacheKey + GetUserInfo.getIDByMAC(caontext).replaceAll(":", "");
		SharedPreferences settings = caontext.getSharedPreferences(key, Context.MODE_PRIVATE);
		Editor refEditor = settings.edit();
		// The empty default stands for "no mark stored yet" and sends control to the sdcard copy
		// below.
		String mark = settings.getString("mark", "");

		// With no preference mark, the on-disk copy decides the result. If that copy is absent
		// too, a fresh mark is written and the result is 1.
		if (TextUtils.isEmpty(mark)) {
			onLineflag = String.valueOf(syncMarkOnSdcard(key, refEditor));

		} else {

			// Splits on the literal letters "Delimiter". Index 0 is the stored key and index 1 is
			// the yyMMddHH stamp. If the key itself contained "Delimiter", index 1 would be a key
			// fragment and the parse below would fail.
			String[] keyMapping = mark.split("Delimiter");

			// The leading six digits (yyMMdd) become one int, so days compare numerically. For
			// example, a stamp ending in "09" gives date4S2sLink = 9, and dateHour is the other
			// six digits read as a number.
			int dateHour = Integer.parseInt(keyMapping[1].substring(0,
					keyMapping[1].length() - 2));
			int date4S2sLink = Integer.parseInt(keyMapping[1].substring(
					keyMapping[1].length() - 2, keyMapping[1].length()));

			// The same two-part split is applied to the current stamp, so the day and the hour can
			// be compared separately.
			String datetime =  getHourStamp();
			int dateHourNow = Integer.parseInt(datetime.substring(0,
					datetime.length() - 2));
			int date4S2sLinkNow = Integer.parseInt(datetime.substring(
					datetime.length() - 2, datetime.length()));

			// The clock's day is before the stored day, for example after the device time was set
			// back. The mark is re-stamped with the current time, and the code stays 1.
			if (dateHourNow < dateHour) {
				String s2sLink = keyMapping[0] + "Delimiter" + datetime;
				refEditor.putString("mark", s2sLink);
				// commit() writes the preference synchronously before the sdcard copy is replaced,
				// so both copies carry the same stamp.
				refEditor.commit();
				writeMarkFile(key, s2sLink);

			} else if (dateHourNow > dateHour) {
				String s2sLink = keyMapping[0] + "Delimiter" + datetime;
				refEditor.putString("mark", s2sLink);
				refEditor.commit();
				writeMarkFile(key, s2sLink);
				onLineflag = "2";

			} else if (date4S2sLinkNow > date4S2sLink) {
				String s2sLink = keyMapping[0] + "Delimiter" + datetime;
				refEditor.putString("mark", s2sLink);
				refEditor.commit();
				writeMarkFile(key, s2sLink);
				onLineflag = "3";

			} else {
				// Reached only on the same day with the stored hour at or after the current hour.
				// On an exact match, the sdcard file is rewritten from the preference mark so the
				// two copies agree again. If the stored hour is ahead, nothing is written. Both
				// paths return 0.
				if (Integer.parseInt(keyMapping[1]) == Integer
						.parseInt(datetime)) {
					writeMarkFile(key, mark);
					onLineflag = "0";

				} else {
					onLineflag = "0";

				}

			}

		}
		// Integer.valueOf parses the code string and auto-unboxes to the int return type.
		return Integer.valueOf(onLineflag);
	}

	/**
	 * Runs only when the preference holds no mark. It ends either by stamping a fresh mark (result
	 * 1) or by reading the single file in MOGO_AUDIANCE/<key> and applying the same day/hour rules
	 * as syncMark.
	 */
	private static int syncMarkOnSdcard(String key, Editor refEditor) {
		int onLineflag = 1;
		// An empty path means no external storage is used: only the preference is stamped, and no
		// directory or file is touched.
		String path = GetUserInfo.getSDcardPath();

		if (TextUtils.isEmpty(path)) {
			refEditor.putString("mark", key + "Delimiter" + getHourStamp());
			refEditor.commit();
		} else {
			String moGoAudiancePath = path + "/MOGO_AUDIANCE";
			File moGoAudiancePathFlag = new File(moGoAudiancePath);

			// mkdir creates only the last path level, and its boolean result is not checked. If a
			// level could not be made, createNewFile throws an IOException that is only printed,
			// and the preference is still stamped.
			if(!moGoAudiancePathFlag.exists()){
				moGoAudiancePathFlag.mkdir();

				String appPath = moGoAudiancePath+"/"+key;
				new File(appPath).mkdir();

				// The file's name is the whole mark (key, "Delimiter", stamp). The file itself
				// stays empty; only its name carries data.
				String markFile = appPath+"/"+key + "Delimiter" + getHourStamp();

				File mark = new File(markFile);

				try {
					mark.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Both branches that create the directory tree from scratch return 1, like a
				// first-time mark.
				refEditor.putString("mark", key + "Delimiter" + getHourStamp());
				refEditor.commit();
			}else{
				String appPath = moGoAudiancePath+"/"+key;
				File appPathFlag = new File(appPath);

				if(!appPathFlag.exists()){
					appPathFlag.mkdir();
					String markFile = appPath+"/"+key + "Delimiter" + getHourStamp();

					File mark = new File(markFile);

					try {
						mark.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
					refEditor.putString("mark", key + "Delimiter" + getHourStamp());
					refEditor.commit();
				}else{
					// Only exactly one file can be read back as a mark. With zero or several files
					// there is no single mark to trust, so a fresh mark is written, and
					// writeMarkFile empties the directory first.
					File[] appFiles = appPathFlag.listFiles();
					if(appFiles.length==0){
						String mark = key + "Delimiter" + getHourStamp();
						refEditor.putString("mark",mark );
						refEditor.commit();

						writeMarkFile(key, mark);

					}else if(appFiles.length>1){

						String mark = key + "Delimiter" + getHourStamp();
						refEditor.putString("mark",mark );
						refEditor.commit();

						writeMarkFile(key, mark);
					}else{
						// The single file's name is parsed exactly like a preference mark: the
						// text after "Delimiter" must be an eight-digit yyMMddHH stamp.
						File writeMarkFle = appFiles[0];
						String markFileStr = appFiles[0].getName();
						String[] keyMapping = markFileStr.split("Delimiter");

						int dateHour = Integer.parseInt(keyMapping[1]
						                                           .substring(0, keyMapping[1].length() - 2));
						int date4S2sLink = Integer.parseInt(keyMapping[1]
						                                               .substring(keyMapping[1].length() - 2,
						                                            		   keyMapping[1].length()));

						String datetime = getHourStamp();

						int dateHourNow = Integer.parseInt(datetime.substring(0,
								datetime.length() - 2));
						int date4S2sLinkNow = Integer
								.parseInt(datetime.substring(datetime.length() - 2,
										datetime.length()));

						// Same branch order and codes as in syncMark: earlier day keeps 1, later
						// day gives 2, later hour gives 3. Each of these writes the new stamp to
						// both the preference and the directory.
						if (dateHourNow < dateHour) {
							String s2sLink = keyMapping[0] + "Delimiter" + datetime;
							refEditor.putString("mark", s2sLink);
							refEditor.commit();
							writeMarkFile(key, s2sLink);

						} else if (dateHourNow > dateHour) {
							String s2sLink = keyMapping[0] + "Delimiter" + datetime;
							refEditor.putString("mark", s2sLink);
							refEditor.commit();
							writeMarkFile(key, s2sLink);
							onLineflag = 2;

						} else if (date4S2sLinkNow > date4S2sLink) {
							String s2sLink = keyMapping[0] + "Delimiter" + datetime;
							refEditor.putString("mark", s2sLink);
							refEditor.commit();
							writeMarkFile(key, s2sLink);
							onLineflag = 3;

						} else {
							// Only an exact stamp match copies the file name back into the
							// preference, so the next syncMark call reads it there. When the
							// stored hour is ahead, the preference is left empty and the result is
							// 0, so later calls land here again.
							if (Integer.parseInt(keyMapping[1]) == Integer
									.parseInt(datetime)) {
								// 从sdcard还原mark回sharedpreference
								refEditor.putString("mark",writeMarkFle.getName());

								refEditor.commit();
								onLineflag = 0;
							} else {
								onLineflag = 0;

							}

						}

					}
				}
			}
		}
		return onLineflag;
	}


	/**
	 * 根据平台类型返回各广告形式对应的适配器类名
	 */
	public static PlatformInfo getPlatformInfo(int type) {
		// Logs the requested type before the lookup. Unknown types still produce an object and are
		// not rejected.
		L.i("AdsMOGO SDK", "getPlatformInfo type:" + type);
		// Each ad form (banner, interstitial, video, splash) gets a type number and an API and an
		// SDK adapter class name, where an empty string means no class for that slot. A field that
		// a case does not assign keeps whatever the PlatformInfo constructor gives it; case 92,
		// for example, sets only video fields.
		PlatformInfo info = new PlatformInfo();
		// Type 2000 is checked before the switch and returns early. Banner, interstitial and
		// splash all get API adapter names with type 1, and the SDK names are empty.
		if (type == 2000) {
			info.bannerType = 1;
			info.bannerApiAdapter = "com.dorriro.onlineanswer.adp.a2.OnlineanswerS2sAdapter";
			info.bannerSdkAdapter = "";

			info.interstitialType = 1;
			info.interstitialApiAdapter = "com.dorriro.onlineanswer.adp.a2.OnlineanswerItlAdapter";
			info.interstitialSdkAdapter = "";

			info.callbackType = 1;

			info.splashType = 1;
			info.splashApiAdapter = "com.dorriro.onlineanswer.adp.a2.OnlineanswerS2sAdapter";
			info.splashSdkAdapter = "";
			return info;
		}
		// Each case below only assigns fields, and the method ends with one return, so a type with
		// no case yields an info with nothing assigned here.
		switch (type) {
		case 21:
			info.bannerType = 2;
			info.bannerApiAdapter = "com.dorriro.onlineanswer.adp.a2.AXdXCXhXiXnXaApiAdapter";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.AdChinaAdapter";
			
			info.interstitialType = 2;
			info.interstitialApiAdapter = "com.dorriro.onlineanswer.adp.a2.AXdXCXhXiXnXaXInterstitalApiAdapter";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.AdChinaInterstitalAdapter";
			
			info.videoType = 2;
			info.videoApiAdapter = "com.dorriro.onlineanswer.adp.a2.AXdXCXhXiXnXaVideoApiAdapter";
			info.videoSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.AdChinaInterstitalAdapter";
			
			info.callbackType = 1;
			info.videoCallbackType = 1;
			
			info.splashType = 2;
			info.splashApiAdapter = "com.dorriro.onlineanswer.adp.a2.AXdXCXhXiXnXaSplashApiAdapter";
			info.splashSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.AdChinaSplashAdapter";
			break;
			
		case 35:
			info.bannerType = 1;
			info.bannerApiAdapter = "com.dorriro.onlineanswer.adp.a2.SXmXaXaXtXoAdapter";
			info.bannerSdkAdapter = "";

			info.interstitialType = 1;
			info.interstitialApiAdapter = "com.dorriro.onlineanswer.adp.a2.SXmXaXaXtXoInterstitialAdapter";
			info.interstitialSdkAdapter = "";
			
			info.callbackType = 1;
			break;
		
		case 40:
			info.bannerType = 2;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.IZPAdAdapter";

			info.interstitialType = 1;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "";
			
			info.callbackType = 1;
			break;
		// Five type codes fall through to the same shared custom adapters for all four ad forms.
		case 27:
		case 54:
		case 48:
		case 45:
		case 9:
			info.bannerType = 1;
			info.bannerApiAdapter = "com.dorriro.onlineanswer.adp.a2.PublicCustomAdapter";
			info.bannerSdkAdapter = "";

			info.interstitialType = 1;
			info.interstitialApiAdapter = "com.dorriro.onlineanswer.adp.a2.PublicCustomInterstitialAdapter";
			info.interstitialSdkAdapter = "";
			
			info.videoType = 1;
			info.videoApiAdapter = "com.dorriro.onlineanswer.adp.a2.PublicCustomInterstitialAdapter";
			info.videoSdkAdapter = "";

			info.callbackType = 1;
			info.videoCallbackType = 1;
			
			info.splashType = 1;
			info.splashApiAdapter = "com.dorriro.onlineanswer.adp.a2.PublicCustomAdapter";
			info.splashSdkAdapter = "";
			break;
		case 33:
			info.bannerType = 2;
			info.bannerApiAdapter = "com.dorriro.onlineanswer.adp.a2.AXdXwXoApiAdapter";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.AdwoAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.AdwoInterstitialAdapter";
			
			info.callbackType = 1;
			
			info.splashType = 0;
			info.splashApiAdapter = "";
			info.splashSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.AdwoSplashAdapter";
			break;
		case 30:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.VponCNAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.VponCNInterstitialAdapter";
			
			info.callbackType = 1;
			break;
		case 55:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.AlimamaAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.AlimamaInterstitialAdapter";
			
			info.callbackType = 0;
			break;
		case 31:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.MobiSageAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.MobiSageInterstitialAdapter";
			
			info.callbackType = 1;
			
			info.splashType = 0;
			info.splashApiAdapter = "";
			info.splashSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.MobiSageSplashAdapter";
			break;
		case 60:
			info.bannerType = 2;
			info.bannerApiAdapter = "com.dorriro.onlineanswer.adp.a2.AXdXuXuAdapter";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.AdAduuAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.AdAduuInterstitialAdapter";
			
			info.callbackType = 1;
			
			info.splashType = 0;
			info.splashApiAdapter = "";
			info.splashSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.AdAduuSplashAdapter";
			break;
		case 39:
			info.bannerType = 1;
			info.bannerApiAdapter = "com.dorriro.onlineanswer.adp.a2.AnMobAPIAdapter";
			info.bannerSdkAdapter = "";
			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "";
			info.callbackType = 0;
			break;
		case 99:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.AdarriveAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.AdarriveInterstitialAdapter";
			
			info.callbackType = 1;
			
			info.splashType = 0;
			info.splashApiAdapter = "";
			info.splashSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.AdarriveSplashAdapter";
			break;
		case 46:
			info.bannerType = 1;
			info.bannerApiAdapter = "com.dorriro.onlineanswer.adp.a2.LXmXMXoXbAPIAdapter";
			info.bannerSdkAdapter = "";

			info.interstitialType = 1;
			info.interstitialApiAdapter = "com.dorriro.onlineanswer.adp.a2.LXmXMXoXbInterstitialAPIAdapter";
			info.interstitialSdkAdapter = "";
			
			info.callbackType = 1;
			break;
		case 66:
			info.bannerType = 1;
			info.bannerApiAdapter = "com.dorriro.onlineanswer.adp.a2.APIAdapter";
			info.bannerSdkAdapter = "";
			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "";
			break;
		case 70:
			info.bannerType = 1;
			info.bannerApiAdapter = "com.dorriro.onlineanswer.adp.a2.AXdXfXoXnXiXcAdapter";
			info.bannerSdkAdapter = "";
			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "";
			break;
		case 26:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.SmartMADAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.SmartMADInterstitialAdapter";
			
			info.callbackType = 1;
			break;
		case 7:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.GreystripeAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.GreystripeInterstitialAdapter";
			
			info.callbackType = 1;
			break;
		case 20:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.ZestAdzAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "";
			break;
		case 18:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.InmobiSdkAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.InmobiInterstitialSdkAdapter";
			
			info.callbackType = 1;
			break;
		case 12:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.MdotMAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "";
			break;
		case 23:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.WoobooAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.WoobooInterstitialAdapter";
			
			info.callbackType = 0;
			break;
		case 24:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.YoumiAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.YoumiInterstitialAdapter";
			
			info.callbackType = 0;
			break;
		case 6:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.MillennialAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.MillennialInterstitialAdapter";
			
			info.callbackType = 0;
			break;

		case 22:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.WiyunAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "";

			break;
		case 28:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.AdTouchAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "";

			break;
		case 29:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.DomobAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.DomobInterstitialAdapter";
			
			info.callbackType = 1;
			
			info.splashType = 0;
			info.splashApiAdapter = "";
			info.splashSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.DomobSplashAdapter";
			break;
		case 32:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.AirAdAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "";

			break;
		case 34:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.LSenseAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.LSenseInterstitialAdapter";
			
			info.callbackType = 0;
			break;
		case 36:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.AppMediaAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "";

			break;
		case 47:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.ZhidianAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "";
			break;
		case 107:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.GuangDianTongAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.GuangDianTongInterstitialAdapter";
			
			info.callbackType = 1;
			
			info.splashType = 0;
			info.splashApiAdapter = "";
			info.splashSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.GuangDianTongSplashAdapter";
			break;
		case 67:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.JuDianAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "";
			break;
			
		case 56:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.WeiQianAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.WeiQianInterstitialAdapter";
			
			info.callbackType = 1;
			break;
			
		case 145:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.ZMediaAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.ZMediaInterstitialAdapter";
			
			info.callbackType = 1;
			break;
		case 77:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.YJFAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.YJFInterstitialAdapter";
			
			info.callbackType = 1;
			break;
		case 168:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.MobgiAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.MobgiInterstitialAdapter";
			
			info.callbackType = 0;
			break;
		case 166:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.DydInterstitialAdapter";
			
			info.callbackType = 1;
			break;
		case 135:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.YuanChuangAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.YuanChuangInterstitialAdapter";
			
			info.callbackType = 1;
			break;
		case 104:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.OtomodAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.OtomodInterstitialAdapter";
			
			info.callbackType = 0;
			
			info.splashType = 0;
			info.splashApiAdapter = "";
			info.splashSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.OtomodSplashAdapter";
			break;
		case 114:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.AdWalkerInterstitialAdapter";
			
			info.callbackType = 1;
			break;
		case 106:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.IiSenseAdapter";
			
			break;
		case 57:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.AdAderInterstitialAdapter";
			
			info.callbackType = 1;
			break;
		case 88:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.MixInterstitialAdapter";
			
			info.callbackType = 0;
			break;
		case 115:
			info.bannerType = 2;
			info.bannerApiAdapter = "com.dorriro.onlineanswer.adp.a2.BeiJingMobileApiAdapter";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.BeiJingMoblieAdAdapter";

			info.interstitialType = 2;
			info.interstitialApiAdapter = "com.dorriro.onlineanswer.adp.a2.BeiJingMobileInterstitialApiAdapter";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.BeiJingMoblieAdInterstitialAdapter";
			
			info.callbackType = 1;
			break;
		case 92:
			info.videoType = 0;
			info.videoApiAdapter = "";
			info.videoSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.VungleVideoAdapter";
			
			info.videoCallbackType = 0;
			break;
		case 108:
			info.bannerType = 2;
			info.bannerApiAdapter = "com.dorriro.onlineanswer.adp.a2.AdsameApiAdapter";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.AdsameAdapter";

			info.interstitialType = 1;
			info.interstitialApiAdapter = "com.dorriro.onlineanswer.adp.a2.AdsameInterstitialApiAdapter";
			info.interstitialSdkAdapter = "";
			
			info.callbackType = 1;
			
			info.splashType = 0;
			info.splashApiAdapter = "";
			info.splashSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.AdsameSplashAdapter";
			break;
		case 110:
			info.bannerType = 2;
			info.bannerApiAdapter = "com.dorriro.onlineanswer.adp.a2.RenrenApiAdapter";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.RenRenAdapter";

			info.interstitialType = 2;
			info.interstitialApiAdapter = "com.dorriro.onlineanswer.adp.a2.RenrenInterstitialApiAdapter";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.RenRenInterstitalAdapter";
			
			info.callbackType = 1;
			break;
		case 59:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.AllYesAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "";
			break;
		case 1:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.GoogleServiceAdMobAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.GoogleServiceInterstitialAdMobAdapter";
			
			info.callbackType = 1;
			break;
		case 44:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.BaiduJsonAdapter";

			info.interstitialType = 2;
			info.interstitialApiAdapter = "com.dorriro.onlineanswer.adp.a2.BaiDuInterstitialApiAdapter";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.BaiduInterstitialAdapter";
			
			info.callbackType = 1;
			
			info.splashType = 0;
			info.splashApiAdapter = "";
			info.splashSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.BaiduSplashAdapter";
			break;
		case 74:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "" ;
			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.ChartboostInterstitialAdapter";
			info.callbackType = 1;
			break;
		case 63:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.MidiAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.MidiInterstitialAdapter";
			
			info.callbackType = 1;
			break;
		case 53:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.MobWINAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "" ;
			break;
		case 85:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.LomarkAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.LomarkInterstitialAdapter";
			
			info.callbackType = 1;
			break;
		case 75:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.GuoMengAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.GuoMengInterstitialAdapter";
			
			info.callbackType = 0;
			break;
		case 62:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.UmengWWWAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "";
			break;
		case 69:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.MomarkAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "";
			break;
		case 80:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.PingCooAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.PingCooInterstitialAdapter";
			
			info.callbackType = 0;
			break;
		case 95:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.HaoBaiAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "";
			
			info.callbackType = 0;
			break;
		case 82:
			// Types 81, 82 and 83 are the only ones using form type 3, and all three leave both
			// adapter names empty.
			info.bannerType = 3;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "";

			info.interstitialType = 3;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "";
			
			info.callbackType = 1;
			break;
		case 83:
			info.bannerType = 3;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "";

			info.interstitialType = 3;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "";
			
			info.callbackType = 1;
			break;
		case 81:
			info.bannerType = 3;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "";

			info.interstitialType = 3;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "";
			
			info.callbackType = 1;
			break;
		case 89:
			info.bannerType = 2;
			info.bannerApiAdapter = "com.dorriro.onlineanswer.adp.a2.LeadboltAdapter";
			info.bannerSdkAdapter = "";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "";
			
			break;	
		case 90:
			info.bannerType = 2;
			info.bannerApiAdapter = "com.dorriro.onlineanswer.adp.a2.MobFoxBannerApiAdapter";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.MobFoxBannerAdapter";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.MobFoxInterstitialAdapter";
			
			info.callbackType = 1;
			break;
		case 91:
			info.bannerType = 2;
			info.bannerApiAdapter = "com.dorriro.onlineanswer.adp.a2.MojivaAdapter";
			info.bannerSdkAdapter = "";

			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "";
			
			break;
		case 79:
			info.bannerType = 0;
			info.bannerApiAdapter = "";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.PunchBoxAdapter";
			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.PunchBoxInterstitialAdapter";
			
			info.callbackType = 1;
			break;
		case 50:
			info.bannerType = 2;
			info.bannerApiAdapter = "com.dorriro.onlineanswer.adp.a2.FXrXaXcXtXaXlAdapter";
			info.bannerSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.FractalSDKAdapter";
			info.interstitialType = 0;
			info.interstitialApiAdapter = "";
			info.interstitialSdkAdapter = "com.dorriro.onlineanswer.adp.sdk.FractalInterstitialSDKAdapter";
			info.callbackType = 0;
			break;
		// Types without a case fall here and get an untouched PlatformInfo.
		default:
			break;

		}

		return info;
	}


	/**
	 * Formats the current time in the default time zone as yyMMddHH, with a two-digit year and a
	 * 24-hour hour. A fresh SimpleDateFormat is made on every call, so no formatter instance is
	 * shared between threads.
	 */
	private static String getHourStamp() {
		String datetime = null;

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHH");
		datetime = simpleDateFormat.format(new Date());
		return datetime;
	}


	/**
	 * Returns the MD5 of the string's UTF-8 bytes as 32 lowercase hex characters, or null if MD5
	 * or UTF-8 is unavailable. A null argument throws at getBytes.
	 */
	public static String md5(String string) {
		byte[] hash;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
            // reset() on a fresh MessageDigest has no prior input to clear. digest() hashes the
            // whole byte array in one call.
            md.reset();
			hash = md.digest(string.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < hash.length; i++) {
			// 0xFF & turns the signed byte into 0–255. Values below 0x10 get a leading "0" so
			// every byte yields two characters, e.g. 0x0a gives "0a" instead of "a".
			if ((0xFF & hash[i]) < 0x10) {
				hex.append("0" + Integer.toHexString((0xFF & hash[i])));
			} else {
				hex.append(Integer.toHexString(0xFF & hash[i]));
			}
		}

		return hex.toString();
	}

	/**
	 * 启动下载Service，找不到该Service时改走外链下载
	 * @param mogoLink 下载的url
	 * @param mogoTitle 标题
	 * @param pkg 包名
	 */

	public static void startUpdateService(int promptInstall, String mogoLink,
			String mogoTitle, Context context, String pkg,
			String iurl, String rurl, String durl,List listExternalLinks) {
		// A null context makes the whole call a no-op, with no fallback and no toast.
		if (context != null) {

			Intent checkUpdateServiceIntent = new Intent(
					context, UpdateService.class);
			// resolveService returns null when no component answers an explicit intent for
			// UpdateService, for example when it is not declared in the app manifest. The download
			// then goes through ExternalLinkOpener with the link list and the link.
			ResolveInfo  resolveInfo = context.getPackageManager().resolveService(checkUpdateServiceIntent, 0);
			if (resolveInfo==null) {
				// 如果进程反解析出来为空的话 走外链的下载流程
				ExternalLinkOpener.open(context, listExternalLinks, mogoLink);
			}else{
				// An empty or null link only raises a short toast that quotes the title. The
				// service is not started.
				if (mogoLink != null && !mogoLink.equals("")) {
					Intent updateServiceIntent = new Intent(
							context, UpdateService.class);
					updateServiceIntent.putExtra("promptInstall", promptInstall);
					updateServiceIntent.putExtra("mogo_title",
							mogoTitle);
					updateServiceIntent.putExtra("mogo_link",
							mogoLink);
					// The four extras are attached as a group whenever at least one of them is
					// non-empty, so the others may arrive as null or empty. When all four are
					// empty, none of them is attached.
					if (!(TextUtils.isEmpty(durl)) || !(TextUtils.isEmpty(iurl)) || !(TextUtils.isEmpty(rurl)) || !(TextUtils.isEmpty(pkg))) {
						updateServiceIntent.putExtra("durl",
								durl);
						updateServiceIntent.putExtra("iurl",
								iurl);
						updateServiceIntent.putExtra("rurl",
								rurl);
						updateServiceIntent.putExtra("pkg",
								pkg);
					}
					// The same intent carries promptInstall, title and link in every started case.
					context.startService(updateServiceIntent);
				} else {

					Toast.makeText(context,
							"\"" + mogoTitle + "\"" + "下载地址存在异常",
							Toast.LENGTH_SHORT).show();
				}
			}

		}
	}

	/**
	 * Uses reflection to check the Baidu ad SDK present in the app. If com.baidu.mobads.AdView is
	 * missing, the ClassNotFoundException is swallowed and nothing happens. If AdView exists but
	 * com.baidu.mobads.AdService does not, warnings are logged in Chinese and English. On an
	 * emulator, with a non-finishing activity, a dialog repeating the warning is also shown.
	 */
	public static void checkBaiduSdkVersion(final Activity activity) {
		try {
			Class cls = Class.forName("com.baidu.mobads.AdView");
			if (null != cls) {
				try {
					// Only whether this class loads matters; the loaded Class is not used, and any
					// exception leads to the warning path.
					Class baiduAdService = Class.forName("com.baidu.mobads.AdService");
					L.d("AdsMOGO SDK", "com.baidu.mobads.AdService is exist");
				} catch (Exception e) {
					Log.e("AdsMOGO SDK", "您使用的百度SDK不是最佳版本。");
					Log.e("AdsMOGO SDK", "建议您使用在芒果官网下载(即芒果SDK中附带)的百度SDK，");
					Log.e("AdsMOGO SDK", "此SDK是百度与芒果技术联调测试通过后双方认证的最稳定版本，");
					Log.e("AdsMOGO SDK", "可以最大程度的保证广告的正常展示及您的APP稳定运行。");
					Log.e("AdsMOGO SDK", "The Baidu SDK you are using is not the optimum one.");
					Log.e("AdsMOGO SDK", "An updated version from AdsMoGo website is highly recommanded.  It has passed the joint debugging and test of Baidu and AdsMOGO. A more stable version can best optimise your APP performance.");

					if(activity != null) {
						try {
							// The dialog is limited to activities that are not finishing and to
							// devices that isEmulator reports as emulators. On other devices only
							// the log lines appear.
							if(!activity.isFinishing() && isEmulator(activity)) {
								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
								builder.setMessage("您使用的百度SDK不是最佳版本。建议您使用在芒果官网下载(即芒果SDK中附带)的百度SDK，此SDK是百度与芒果技术联调测试通过后双方认证的最稳定版本，可以最大程度的保证广告的正常展示及您的APP稳定运行。")
								.setTitle("提示")
								.setPositiveButton("确认", new PositiveClickListener())
								.setNegativeButton("取消", new NegativeClickListener());

								AlertDialog alertDialog = builder.create();
								// TYPE_SYSTEM_ALERT needs the system alert window permission. Any
								// exception from setting the window type or from show() is
								// swallowed by the empty catch, so a failure leaves only the log
								// output.
								alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
								alertDialog.show();
							}
						} catch (Exception ex) {
						}
					}
				}
			}
		} catch (ClassNotFoundException e) {

		}
	}

	/**
	 * Hides the WebView's on-screen zoom buttons. On API 11 (Honeycomb) and later, the public
	 * setDisplayZoomControls(false) does it. On older releases, reflection replaces the WebView's
	 * private mZoomButtonsController with a new controller whose zoom controls are GONE.
	 * Reflection failures are printed and otherwise ignored.
	 */
	public static void disableZoomControls(WebSettings settings, WebView mWebView) {
		boolean isDisableZoomSuccess = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			settings.setDisplayZoomControls(false);
			isDisableZoomSuccess = true;
		}

		if(!isDisableZoomSuccess) {
			// 低版本通过反射替换WebView的缩放按钮控制器来隐藏缩放按钮
			Field field;
			try {
				field = WebView.class.getDeclaredField("mZoomButtonsController");
				field.setAccessible(true);

				// The replacement controller is bound to the same WebView, and its zoom controls
				// are hidden before it is installed into the private field.
				ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(mWebView);
				mZoomButtonsController.getZoomControls().setVisibility(View.GONE);
				try {
					field.set(mWebView,mZoomButtonsController);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * For a directory, everything inside it is deleted and each child directory is removed after
	 * its own contents, but the directory passed in is left in place, empty. A plain file is
	 * deleted directly. delete() results are not checked.
	 */
	private static void deleteRecursively(File file) {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				deleteRecursively(child);
				child.delete();
			}
		} else
			file.delete();
	}

	/**
	 * Leaves MOGO_AUDIANCE/<key> holding exactly one empty file whose name is the mark.
	 * syncMarkOnSdcard depends on this, since it reads a mark back only when that directory has
	 * exactly one file.
	 */
	private static void writeMarkFile(String key, String mark) {
		// The sdcard path is not checked for emptiness here, unlike in syncMarkOnSdcard.
		String moGoAudiancePath = GetUserInfo.getSDcardPath() + "/MOGO_AUDIANCE";
		File moGoAudiancePathFlag = new File(moGoAudiancePath);

		if(!moGoAudiancePathFlag.exists()){
			moGoAudiancePathFlag.mkdir();
		}

		String appPath = moGoAudiancePath+"/"+key;

		File appPathFlag = new File(appPath);
		if(!appPathFlag.exists()){
			appPathFlag.mkdir();

			File writeMarkFle = new File(appPath+"/"+mark);
			try {
				writeMarkFle.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			// An existing key directory is emptied first, so older stamp files cannot remain
			// beside the new one. mkdir on the directory that still exists does nothing and
			// returns false.
			deleteRecursively(appPathFlag);
			appPathFlag.mkdir();

			File writeMarkFle =new File( appPath+"/"+mark);
			try {
				writeMarkFle.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns an open asset stream that the caller must close, or null when the asset cannot be
	 * opened. The error is printed and also logged with its message.
	 */
	public static InputStream openAsset(Context context, String name) {
		InputStream is = null;
		AssetManager assetManager = context.getResources().getAssets();
		try {
			is = assetManager.open(name);
		} catch (IOException e) {
			e.printStackTrace();
			L.e("AdsMOGO SDK", "Read assets images error" + e.getMessage());
		}
		return is;
	}

	/**
	 * True only when responseStr parses as a JSON object that has an "rts" key, whatever its
	 * value. Null, non-JSON or array input is caught and gives false.
	 */
	public static boolean hasRtsFlag(String responseStr) {
		try {
			JSONObject jobj = new JSONObject(responseStr);
			if(jobj.has("rts")) {
				return true;
			}
		} catch (Exception ex) {

		}

		return false;
	}

	/**
	 * Returns "" for a null or empty ID, or if MD5 is unavailable. The fifteen-zero ID is not
	 * hashed: it is returned doubled with "00" appended, which makes 32 characters, the same
	 * length as a hex MD5. Any other ID is hashed over its platform-default-charset bytes into 32
	 * lowercase hex characters.
	 */
	public static String convertToHex(String deviceID) {
		try {
			if (!TextUtils.isEmpty(deviceID)) {
				if (deviceID.equals("000000000000000")) {
					return deviceID + deviceID + "00";

				} else {
					MessageDigest digest = MessageDigest.getInstance("MD5");
					byte[] resultByte = digest.digest(deviceID.getBytes());

					StringBuffer convertToHex = new StringBuffer();
					for (int i = 0; i < resultByte.length; i++) {
						int temp = resultByte[i];

						// Maps the signed byte to 0–255, e.g. -1 becomes 255 and is written as
						// "ff".
						if (temp < 0) {
							temp = temp + 256;
						}

						// Pads single-digit values so each byte gives two characters, e.g. 5
						// becomes "05".
						if (temp < 16) {
							convertToHex.append("0");
						}

						convertToHex.append(Integer.toHexString(temp));
					}

					return convertToHex.toString();
				}
			}

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Hashes the ID with MD5 over its platform-default-charset bytes and writes each 4-bit half
	 * through the shuffled 16-character table instead of the usual 0–f digits. The result is 32
	 * characters, high nibble first. It returns null if MD5 is unavailable and throws on a null
	 * ID.
	 */
	public static String encrypt(String deviceID) {
		byte[] original = deviceID.getBytes();
		char hexDigits[] = { '9', '0', '6', 'e', 'd', 'c', '1', 'b', '3', '8','7', '2', 'a', '5', 'f', '4' };
		String s = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(original);

			byte[] tmp = md.digest();

			char[] str = new char[2 * 16];

			int k = 0;

			for (int i = 0; i < 16; i++) {
				byte byte0 = tmp[i];
				// The byte is widened to int with sign extension, and & 0xf keeps only the four
				// bits just shifted down, so negative bytes still give an index of 0–15. For
				// example, byte -1 gives (-1 >>> 4) & 0xf = 15, and byte 0x1f gives indices 1 then
				// 15.
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}

			s = new String(str);

		} catch (NoSuchAlgorithmException e) {
		}

		return s;
	}
	
	/**
	 * Reads the package name from an APK file on disk without installing it, using
	 * PackageManager.getPackageArchiveInfo. It returns null when the archive cannot be parsed.
	 */
	@SuppressLint("NewApi")
	public static String getApkPackageName(Context context, String apkPath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(apkPath,PackageManager.GET_ACTIVITIES);
		if(info != null) {
			ApplicationInfo appInfo = info.applicationInfo;
			return appInfo.packageName;
		}
		return null;
	}

	/**
	 * Returns true when the telephony device ID is fifteen zeros or Build.MODEL is "sdk" or
	 * "google_sdk". Any exception, such as a missing phone-state permission, is swallowed and
	 * gives false. Because the model checks are part of the same expression, they are then skipped
	 * too.
	 */
	public static boolean isEmulator(Context context) {
		boolean ret = false;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// A null device ID is allowed; the model checks alone can still return true.
			String deviceId = tm.getDeviceId();
			ret = (deviceId != null && deviceId.equals("000000000000000")
					|| android.os.Build.MODEL.equals("sdk") || android.os.Build.MODEL.equals("google_sdk"));
		} catch (Exception e) {
		}
		return ret;
	}
}
