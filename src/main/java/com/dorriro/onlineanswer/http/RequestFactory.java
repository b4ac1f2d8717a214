/*
 * Sends the app's HTTP traffic through one static AsyncHttpClient and builds every server endpoint
 * URL from a single base address. post checks the GlobalVar network flag, puts the stored username
 * in a "u" header on the shared client, and then sends the request. getPic fetches binary data
 * with a GET, and cancel drops the requests tied to a context. All callers share the client, so a
 * header set for one request stays on for later requests, downloads included.
 */
package com.dorriro.onlineanswer.http;

import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.onlineanswer.util.GlobalVar;
import com.dorriro.onlineanswer.util.ToastUtil;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class RequestFactory {
	// The client shares one HttpContext among its concurrent requests, and HttpClient 4.5 reads the
	// connection of the request from it, so a request could take another's, just released, and
	// fail: each request gets a context of its own.
	private static AsyncHttpClient client = new AsyncHttpClient() {
		@Override
		protected void sendRequest(DefaultHttpClient c, HttpContext context, HttpUriRequest request,
				String type, AsyncHttpResponseHandler handler, Context ctx) {
			super.sendRequest(c, new BasicHttpContext(), request, type, handler, ctx);
		}
	};
	/**
	 * The server host can be overridden with the onlineanswer.host system property; otherwise the
	 * built-in address is used.
	 */
	public static final String SERVER_HOST = System.getProperty("onlineanswer.host", "203.0.113.10");
	public static final String HTTP_PORT = "";
	public static final int SOCKET_SEVER_PORT = 2008;
	public static final String URL_SERVER = "http://" + SERVER_HOST
			+ HTTP_PORT + "/AnswerWebServer";
	public static final String URL_SUFFIX = ".do";

	/**
	 * Each endpoint is URL_SERVER plus a path plus URL_SUFFIX, so URL_CHECK_VERSION ends in
	 * /AnswerWebServer/checkVersion.do. Because these constants are built once when the class
	 * loads, a host property set after that has no effect.
	 */
	public static final String URL_CHECK_VERSION = URL_SERVER
			+ "/checkVersion" + URL_SUFFIX;
	public static final String URL_LOGIN = URL_SERVER + "/user/login"
			+ URL_SUFFIX; // 登录
	public static final String URL_GET_SINGLE_QUESTIONS = URL_SERVER
			+ "/question/getBatchQuestion" + URL_SUFFIX;
	public static final String URL_BUY_TOOL = URL_SERVER
			+ "/market/buyTool" + URL_SUFFIX;
	public static final String URL_GET_USER_TOOL = URL_SERVER
			+ "/market/getUserTool" + URL_SUFFIX;
	public static final String URL_SHARE = URL_SERVER
			+ "/market/share" + URL_SUFFIX;
	public static final String URL_USE_HELP = URL_SERVER
			+ "/market/useHelp" + URL_SUFFIX;
	public static final String URL_BUY_TICKET = URL_SERVER
			+ "/user/buyTicket" + URL_SUFFIX;
	public static final String URL_GET_AWARDS = URL_SERVER
			+ "/user/getAwards" + URL_SUFFIX;
	public static final String URL_GET_TASK = URL_SERVER
			+ "/getTasks" + URL_SUFFIX;
	public static final String URL_ADD_COINS = URL_SERVER
			+ "/market/tjjb" + URL_SUFFIX;
	public static final String URL_RANKLIST = URL_SERVER
			+ "/user/getRankList" + URL_SUFFIX;
	public static final String URL_MEMBER_LIST = URL_SERVER
			+ "/user/getMemberList" + URL_SUFFIX;
	public static final String URL_VERIFY_ANSWER = URL_SERVER
			+ "/question/verfiyQAnswer" + URL_SUFFIX;
	public static final String FEED_BACK = URL_SERVER
			+ "/feedback" + URL_SUFFIX;
	public static final String URL_PROFILE = URL_SERVER
			+ "/user/profileInfo" + URL_SUFFIX;
	public static final String URL_UPDATE_PROFILE = URL_SERVER
			+ "/user/profileUpdate" + URL_SUFFIX;
	public static final String URL_UPLOAD_CUS_AVATAR = URL_SERVER
			+ "/user/cusAvatorUpdate" + URL_SUFFIX;
	public static final String URL_CHECK_ORDER = URL_SERVER
			+ "/checkOrder" + URL_SUFFIX;
	public static final String URL_START = URL_SERVER
			+ "/awardsques/start" + URL_SUFFIX;
	public static final String URL_TIP = URL_SERVER
			+ "/getTips" + URL_SUFFIX;
	public static final String URL_AWARDS_QUESTIONS = URL_SERVER
			+ "/awardsques/getBatchAwardsQuestion" + URL_SUFFIX;
	public static final String URL_VERIFY_AWARDS_ANSWER = URL_SERVER
			+ "/awardsques/verfiyAwardsAnswer" + URL_SUFFIX;
	public static final String URL_UPLOAD_FILE = URL_SERVER
			+ "/uploadMediaFile" + URL_SUFFIX;
	public static final String URL_GET_ACHIEVEMENT = URL_SERVER
			+ "/getAchievement" + URL_SUFFIX;
	public static final String URL_GET_FINISHED_TASKS = URL_SERVER
			+ "/getFinishedAchievement" + URL_SUFFIX;
	public static final String URL_MY_SCORE = URL_SERVER
			+ "/awardsques/myScore" + URL_SUFFIX;
	public static final String URL_GET_WINNER_LIST = URL_SERVER
			+ "/awardsques/getAwardsRankList" + URL_SUFFIX;
	public static final String URL_CHECK_STATE = URL_SERVER
			+ "/awardsques/checkState" + URL_SUFFIX;
	public static final String URL_END = URL_SERVER
			+ "/awardsques/end" + URL_SUFFIX;
	public static final String URL_SUBMIT_MOBILE = URL_SERVER
			+ "/awardsques/submitMobile" + URL_SUFFIX;

	/**
	 * These base paths end with a slash, so a file or avatar name can be appended directly.
	 */
	public static final String URL_FILE_PATH = URL_SERVER + "/files/";
	public static final String URL_AVATAR_PATH = URL_SERVER + "/avatars/";

	/**
	 * MIME types accepted as images, including one JPEG variant that carries a charset parameter.
	 */
	public static String[] allowedImgTypes = new String[] { "image/png",
			"image/jpeg", "image/bmp", "image/jpg", "image/jpeg;charset=utf-8" };

	public static void post(String url, RequestParams rParam,
			AsyncHttpResponseHandler respHandler) {
		// With no network the request is never sent and respHandler gets no callback at all; only
		// the toast tells the user.
		if (!GlobalVar.isNetworkConnected) {
			ToastUtil.toast("当前无网络，请检查");
			return;
		}
		
		// Reads the username saved under the "login_info" preferences, or null if none was saved,
		// each time a post is made.
		SharedPreferences sp = GlobalVar.appContext.getSharedPreferences(
				"login_info", Context.MODE_PRIVATE);
		// addHeader sets the header on the shared client, not on this request alone, so it also
		// goes with every later getPic call.
		client.addHeader("u", sp.getString("username", null));
		client.post(url, rParam, respHandler);
	}

	/**
	 * Cancels only the requests started with this context; the true argument lets requests already
	 * running be interrupted.
	 */
	public static void cancel(Context context) {
		if (client != null)
			client.cancelRequests(context, true);
	}

	/**
	 * Skips the network check and does not refresh the header, but still sends whatever "u" header
	 * the last post set.
	 */
	public static void getPic(String url, BinaryHttpResponseHandler respHandler) {
		client.get(url, respHandler);
	}
}
