/*
 * Reads and writes small pieces of app state in Android SharedPreferences, split across five
 * private files: login info, tips, settings, achievements and cached questions. Every method
 * except getImsi opens its file through GlobalVar.appContext, so that context must be set before
 * any other call. Each write uses commit, which saves synchronously, and its boolean result is
 * ignored. The avatar, three-day, seven-day, home and stage mask, and nickname-changed flags are
 * one-way: their setters store true and nothing here clears them.
 */
package com.dorriro.onlineanswer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;

public class PreferencesUtil {
	/**
	 * Names of the preference files. The same key name in two files, such as data, holds two
	 * separate values.
	 */
	public static final String LOGIN_INFO = "login_info";
	public static final String TIP = "tip";
	public static final String SETTINGS = "settings";
	public static final String ACHIEVEMENT = "achievement";
	public static final String QUESTIONS = "questions";

	/**
	 * Key names used inside LOGIN_INFO (NICKNAME, USERNAME, ISNICKNAMECHANGED) and SETTINGS
	 * (BULLETIN_VERSION).
	 */
	public static final String NICKNAME = "nickname";
	public static final String USERNAME = "username";
	public static final String BULLETIN_VERSION = "bulletinversion";
	public static final String ISNICKNAMECHANGED = "isnnc";

	/**
	 * Does not use GlobalVar.appContext. getSubscriberId can return null, for example with no SIM;
	 * GlobalVar.getDevUserName then falls back to a UUID.
	 */
	public static String getImsi(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)
                 context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSubscriberId();
}
	
	/**
	 * A user counts as registered once any nickname is stored, whether by setNickName,
	 * saveLoginInfo or changeNickName.
	 */
	public static boolean isRegistered() {
		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
				LOGIN_INFO, Context.MODE_PRIVATE);
		return sp.getString(NICKNAME, null) != null;

	}

	public static String getNickName() {
		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
				LOGIN_INFO, Context.MODE_PRIVATE);
		return sp.getString(NICKNAME, null);
	}

	public static void setNickName(String nickName) {
		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
				LOGIN_INFO, Context.MODE_PRIVATE);
		sp.edit().putString(NICKNAME, nickName).commit();
	}

	/**
	 * Both keys go into one commit, so they are saved together.
	 */
	public static void saveLoginInfo(String username, String nickname) {
		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
				LOGIN_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(USERNAME, username);
		editor.putString(NICKNAME, nickname);
		editor.commit();
	}

	public static String getUserName() {
		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
				LOGIN_INFO, Context.MODE_PRIVATE);
		return sp.getString(USERNAME, null);
	}

	/**
	 * Returns 0 when no tip id has ever been saved.
	 */
	public static int getLastTipId() {
		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(TIP,
				Context.MODE_PRIVATE);
		return sp.getInt("lastTipId", 0);
	}

	public static void setLastTip(int lastTipId) {
		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(TIP,
				Context.MODE_PRIVATE);
		sp.edit().putInt("lastTipId", lastTipId).commit();
	}

	/**
	 * Sound defaults to on until setSound(false) is stored.
	 */
	public static boolean isSoundOn() {
		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
				SETTINGS, Context.MODE_PRIVATE);
		return sp.getBoolean("sound", true);
	}

	public static void setSound(boolean onoff) {
		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
				SETTINGS, Context.MODE_PRIVATE);
		sp.edit().putBoolean("sound", onoff).commit();
	}

	/**
	 * Returns the JSON array text saved by saveAchievement, or null before the first save.
	 */
	public static String getAchievement() {

		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
				ACHIEVEMENT, Context.MODE_PRIVATE);
		return sp.getString("data", null);
	}

	public static void saveAchievement(JSONArray achievements) {
		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
				ACHIEVEMENT, Context.MODE_PRIVATE);
		sp.edit().putString("data", achievements.toString()).commit();

	}

	/**
	 * Records that the avatar was tapped. Until this runs, isAvatarClicked returns false.
	 */
	public static void avatarClick() {
		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
				SETTINGS, Context.MODE_PRIVATE);
		sp.edit().putBoolean("avatar_click", true).commit();
	}

	public static boolean isAvatarClicked() {
		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
				SETTINGS, Context.MODE_PRIVATE);
		return sp.getBoolean("avatar_click", false);
	}

	/**
	 * The three-day and seven-day login checks are separate flags in LOGIN_INFO, and each starts
	 * false.
	 */
	public static boolean isThreedDayLoginChecked() {
		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
				LOGIN_INFO, Context.MODE_PRIVATE);
		return sp.getBoolean("three_day", false);
	}

	public static void setThreeDayLoginChecked() {
		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
				LOGIN_INFO, Context.MODE_PRIVATE);
		sp.edit().putBoolean("three_day", true).commit();
	}

	public static boolean isSevenDayLoginChecked() {
		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
				LOGIN_INFO, Context.MODE_PRIVATE);
		return sp.getBoolean("seven_day", false);
	}

	public static void setSevenDayLoginChecked() {
		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
				LOGIN_INFO, Context.MODE_PRIVATE);
		sp.edit().putBoolean("seven_day", true).commit();
	}

	/**
	 * A counter that starts at 0. increaseToolId reads it and writes the value plus one, so 0
	 * becomes 1, then 2.
	 */
	public static int getCurToolId() {
		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
				SETTINGS, Context.MODE_PRIVATE);
		return sp.getInt("toolid", 0);
	}

	public static void increaseToolId() {
		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
				SETTINGS, Context.MODE_PRIVATE);
		sp.edit().putInt("toolid", getCurToolId() + 1).commit();
	}

	/**
	 * home_mask and stage_mask are independent flags. Each starts false, and its setter makes it
	 * true for good.
	 */
	public static boolean isHomeMaskShown() {
		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
				LOGIN_INFO, Context.MODE_PRIVATE);
		return sp.getBoolean("home_mask", false);
	}

	public static void setHomeMaskShow() {
		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
				LOGIN_INFO, Context.MODE_PRIVATE);
		sp.edit().putBoolean("home_mask", true).commit();
	}

	public static boolean isStageMaskShown() {
		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
				LOGIN_INFO, Context.MODE_PRIVATE);
		return sp.getBoolean("stage_mask", false);
	}

	public static void setStageMaskShow() {
		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
				LOGIN_INFO, Context.MODE_PRIVATE);
		sp.edit().putBoolean("stage_mask", true).commit();
	}

	/**
	 * Stored as JSON text. Once clearSingleQuestions removes the key, getSingleQuestions returns
	 * null again.
	 */
	public static void saveSingleQuestions(JSONArray questions) {
		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
				QUESTIONS, Context.MODE_PRIVATE);
		sp.edit().putString("data", questions.toString()).commit();
	}

	public static void clearSingleQuestions() {
		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
				QUESTIONS, Context.MODE_PRIVATE);
		sp.edit().remove("data").commit();
	}

	public static String getSingleQuestions() {
		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
				QUESTIONS, Context.MODE_PRIVATE);
		return sp.getString("data", null);
	}

	public static void saveBulletinV(int v) {
		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
				SETTINGS, Context.MODE_PRIVATE);
		sp.edit().putInt(BULLETIN_VERSION, v).commit();
	}

	/**
	 * Returns 0 until a bulletin version has been saved.
	 */
	public static int getBulletinV() {
		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
				SETTINGS, Context.MODE_PRIVATE);
		return sp.getInt(BULLETIN_VERSION, 0);
	}
	
	/**
	 * Unlike setNickName, this also sets the ISNICKNAMECHANGED flag, so isNickNameChanged turns
	 * true and stays true.
	 */
	public static void changeNickName(String nickName){
		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
				LOGIN_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		editor.putString(NICKNAME, nickName);
		editor.putBoolean(ISNICKNAMECHANGED, true);
		editor.commit();
		
	}
	public static boolean isNickNameChanged(){
		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(LOGIN_INFO,
				Context.MODE_PRIVATE);
		
		return sp.getBoolean(ISNICKNAMECHANGED, false);
	}
	
	/**
	 * The dayrnd value has the form "yyyy-MM-dd:count", with the date in the device's default time
	 * zone. The count is returned only when the stored day equals today. A value from any other
	 * day gives 0, so the count starts over after local midnight without any write.
	 */
	public static int getTodaySingleRndCnt() {
		Date currentTime = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String day = formatter.format(currentTime);

		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
				LOGIN_INFO, Context.MODE_PRIVATE);
		String rndCnt = sp.getString("dayrnd", null);

		int result = 0;

		if (rndCnt != null) {
			String[] data = rndCnt.split(":");
			if (data[0].equals(day)) {
				// data[1] is the count after the colon, for example 3 from "<today>:3".
				result = Integer.valueOf(data[1]);
			}
		}

		return result;
	}

	/**
	 * If there is no value, or the stored day is not today, this writes "<today>:1". A value for
	 * today is increased by one, so "<today>:3" becomes "<today>:4".
	 */
	public static void increaseDaySingleRndCnt() {
		Date currentTime = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String day = formatter.format(currentTime);

		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
				LOGIN_INFO, Context.MODE_PRIVATE);
		String rndCnt = sp.getString("dayrnd", null);

		if (rndCnt == null) {
			sp.edit().putString("dayrnd", day + ":1").commit();
		} else {
			String[] data = rndCnt.split(":");
			if (data[0].equals(day)) {
				sp.edit()
						.putString("dayrnd",
								day + ":" + (Integer.valueOf(data[1]) + 1))
						.commit();
			} else {
				sp.edit().putString("dayrnd", day + ":1").commit();
			}
		}
	}

}
