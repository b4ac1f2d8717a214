/*
 * Holds fixed values shared across the app: a pool of short Chinese phrases, display names for
 * three items, an activity request code and a result code, a count, a cache directory name, and
 * identifier strings passed to outside services.
 */
package com.dorriro.onlineanswer.util;

public class Constants {
	/**
	 * Entries are plain display text. The array reference is final, but its slots are public and
	 * can still be reassigned by any caller.
	 */
	public static final String[] RANDOM_THINKING = { "我想想...", "好难啊...", "等我猜猜...",
			"思考中...", "这题So Easy!", "求助求助，不会啊", "药药切克闹", "似曾眼熟啊",
			"看我放炸弹", "小心点哦，嘿嘿", "尽管放马过来", "悠闲自得哦", "我已胸有成竹", "遇到弱项了...",
			"这题我强项", "555不会，你会吗", "哥哥手下留情", "姐姐放我一马", "知道了，答案就是..." };

	public static final String TOOL_NAME_DOUBLE = "双倍护符";
	public static final String TOOL_NAME_HELP = "锦囊妙计";
	public static final String TOOL_NAME_CUSAVATAR = "自定义头像";

	public static final int REQUEST_PROFILE = 2;
	public static final int RESULT_LOGOUT = 1;

	public static final int ANSWER_KEY_COUNT = 16;

	public static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";
	public static final String WEIBO_APP_ID = "YOUR_WEIBO_APP_ID";

	public static final String CACHE_DIR = "onlineanswer";

	public static final String VOICE_APP_ID = "YOUR_VOICE_APP_ID";

	public static final String TAG_BANNER = "YOUR_BANNER_TAG";

	public static final String AD_APPSID = "YOUR_AD_APPSID";
	public static final String AD_APPSNAME = "YOUR_AD_APPSNAME";

	public static final String WANDOUJIA_ADS_SECRET_KEY = "YOUR_WANDOUJIA_ADS_SECRET_KEY";
	public static final String WANDOUJIA_ADS_APP_ID = "YOUR_WANDOUJIA_ADS_APP_ID";

}
