/*
 * Runs a share-and-rewards screen and also serves as the callback target for WeChat responses.
 * When started with the SingleStageActivity class name under "from", it shows no layout: it posts
 * the image at "filePath" to the WeChat timeline and finishes once WeChat replies. Otherwise it
 * shows the coin total and share, payment and offer-wall buttons. Each path that earns coins (a
 * confirmed share, a verified payment or an offer-wall points change) adds to the shared
 * totalCoins field and redraws myCoinsV. Work that finishes on other threads reaches the UI
 * through Handler messages.
 */
package com.dorriro.onlineanswer.wxapi;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobads.appoffers.OffersManager;
import com.baidu.mobads.appoffers.OffersView;
import com.baidu.mobads.appoffers.PointsChangeListener;
import com.bx.pay.BXPay;
import com.bx.pay.backinf.PayCallback;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.onlineanswer.R;
import com.dorriro.onlineanswer.http.RequestFactory;
import com.dorriro.onlineanswer.logic.SoundManager;
import com.dorriro.onlineanswer.ui.BaseActivity;
import com.dorriro.onlineanswer.ui.SingleStageActivity;
import com.dorriro.onlineanswer.ui.view.CustomAlertDialog;
import com.dorriro.onlineanswer.util.GlobalVar;
import com.dorriro.onlineanswer.util.ImageUtil;
import com.dorriro.onlineanswer.util.LogX;
import com.dorriro.onlineanswer.util.ToastUtil;
import com.dorriro.onlineanswer.util.Util;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信SDK回调接口
 *
 */
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler, PointsChangeListener {
	/**
	 * 腾讯微博
	 */
	public static final int REQ_AUTH_TECENT = 1;
	/**
	 * 新浪微博
	 */
	public static final int REQ_AUTH_SINA = 2;

	/**
	 * 微信图片大小限制
	 */
	public static final int WEIXIN_THUMB_SIZE = 25 * 1000;
	/**
	 * 微信缩略图宽度
	 */
	private static final int THUMB_WIDTH = 150;
	/**
	 * 微信缩略图高度
	 */
	private static final int THUMB_HEIGHT = 150;

	/**
	 * 分享成功
	 */
	public static final int SHARE_SUCCESS = 1;
	/**
	 * 分享失败
	 */
	public static final int SHARE_FAIL = 2;
	/**
	 * 正在分享
	 */
	public static final int SHARING = 3;
	/**
	 * Is set only when a WeChat request is sent, so onNewIntent can pass WeChat's reply back
	 * through it; it stays null until then.
	 */
	private IWXAPI api;
	private RelativeLayout shareSina;
	private RelativeLayout shareWeiXin;
	private Weibo sinaWeibo;
	/**
	 * Restored from the "weibo_token" preferences on each Sina click, or set after authorization,
	 * before sinaShareMsg builds its API object from it.
	 */
	private Oauth2AccessToken weiboToken;
	private String shareMsg;
	TextView myCoinsV;
	/**
	 * Starts from the server profile's "coins" value and is then raised locally by share, payment
	 * and offer-wall rewards.
	 */
	int totalCoins;
	private String fromActivity;
	private BXPay bxPay;
	/**
	 * Created with the activity, so it runs on the main thread. The Weibo upload callbacks send
	 * their results here so that toasts and postShare run on that thread.
	 */
	private Handler shareHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHARE_SUCCESS:
				postShare((String) msg.obj);
				break;
			case SHARE_FAIL:
				ToastUtil.toast(R.string.share_fail);
				break;
			case SHARING:
				ToastUtil.toast(R.string.sharing);
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.share_sina:
			// A saved token is used only while isSessionValid() still accepts it; a missing or
			// expired token starts the authorization dialog, whose listener saves the new token
			// and then shares.
			SharedPreferences sp = getSharedPreferences("weibo_token", MODE_PRIVATE);
			String sToken = sp.getString("token", null);
			String sExpire = sp.getString("expire", null);
			if (sToken != null) {
				weiboToken = new Oauth2AccessToken(sToken, sExpire);
				if (weiboToken.isSessionValid()) {
					sinaShareMsg();
				} else {
					sinaWeibo.authorize(WXEntryActivity.this, new AuthDialogListener());
				}
			} else {
				sinaWeibo.authorize(WXEntryActivity.this, new AuthDialogListener());
			}
			break;
		case R.id.share_weixin:
			sendWeiXinMsg();
			break;
		case R.id.top_close:
			finish();
			break;
		case R.id.pay1:
		case R.id.pay2:
		case R.id.pay5:
			// Code and bonus are looked up by the same button id, e.g. pay2 gives code "0002" and
			// a bonus of 100 coins.
			final String code = getWeiPaiCode(id);
			final int bonus = getPayBonus(id);
			if (code != null) {
				bxPay.pay(code, new PayCallback() {

					@Override
					public void pay(Map mapobj) {
						String result = (String) mapobj.get("result");
						System.out.println("返回代码是:" + result);
						LogX.print("返回结果==" + mapobj.toString());
						// A "success" result alone does not grant coins; the logCode order number
						// is checked with the server first.
						if ("success".equals(result)) {
							String bookNo=(String) mapobj.get("logCode");
							showLoading("正在验证支付结果...");
							checkOrder(bookNo,bonus);
						} else {
							new AlertDialog.Builder(WXEntryActivity.this).setTitle("微派返回状态").setMessage("返回代码是:" + result)
									.setPositiveButton("确定", null).show();
						}
					}
				});
			}

			break;
		case R.id.wall:
			// Opens the offer wall in a dialog; points earned there come back through
			// onPointsChanged.
			OffersView offersView = new OffersView(this, false);
			new CustomAlertDialog.Builder(this).setView(offersView).create().show();
			break;
		}
	}

	/**
	 * 根据点击的控件获取相应的奖励积分
	 */
	private int getPayBonus(int id) {
		// Stays 0 for any id other than the three pay buttons.
		int bonus = 0;
		switch (id) {
		case R.id.pay1:
			bonus = 50;
			break;
		case R.id.pay2:
			bonus = 100;
			break;
		case R.id.pay5:
			bonus = 280;
			break;
		}
		return bonus;
	}

	/**
	 * Asks the server whether the order is paid and adds the bonus only after a reply with code
	 * "ok". Any other code is polled again after one second by way of checkHandler. A failed
	 * request is retried at once.
	 */
	private void checkOrder(final String bookNo, final int bonus) {
		RequestParams rParam = new RequestParams("userid", GlobalVar.userId);
		rParam.put("bookno", bookNo);
		LogX.print("检测==bookNo=="+bookNo);
		// The count is incremented before each request and is shared by every order checked in
		// this activity, so one second-spaced poll is scheduled only while it is at most 10.
		// Traced from zero, the first call sets it to 1 and the eleventh call, at 11, schedules
		// nothing more.
		checkCount++;
		RequestFactory.post(RequestFactory.URL_CHECK_ORDER, rParam, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject resp) {
				try {
					// The loading indicator is hidden only on this branch.
					if(resp.getString("code").equals("ok")){
						totalCoins += bonus;
						myCoinsV.setText("" + totalCoins);
						SoundManager.play(R.raw.coin);
						hideLoading();
						new AlertDialog.Builder(WXEntryActivity.this).setTitle("提示").setMessage("支付成功").setPositiveButton("确定",null)
						.show();
					}else{
						//不成功,间隔1秒再次查询
						if(checkCount<=10){
							// bookNo and bonus travel in the message bundle so that checkHandler
							// can make the same call again.
							Message msg = checkHandler.obtainMessage(0);
							Bundle bundle = new Bundle();
							bundle.putString("bookNo", bookNo);
							bundle.putInt("bonus", bonus);
							msg.setData(bundle);
							checkHandler.sendMessageDelayed(msg, 1000);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			protected void handleFailureMessage(Throwable arg0, String arg1) {
				super.handleFailureMessage(arg0, arg1);
				checkOrder(bookNo,bonus);
			}
		});
	}
	/**
	 * Holds the number of order checks made by this activity so far.
	 */
	int checkCount=0;
	/**
	 * Turns a delayed message back into a checkOrder call using the values stored in its bundle.
	 */
	Handler checkHandler=new Handler(){
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			String bookNo=data.getString("bookNo");
			int bonus=data.getInt("bonus");
			checkOrder(bookNo,bonus);
		};
	};

	/**
	 * 根据点击的控件获取相应的微派code
	 */
	private String getWeiPaiCode(int id) {
		// Returns null for any other id, and onClick then starts no payment.
		String code = null;
		switch (id) {
		case R.id.pay1:
			code = "0001";
			break;
		case R.id.pay2:
			code = "0002";
			break;
		case R.id.pay5:
			code = "0003";
			break;
		}
		return code;
	}

	/**
	 * Uploads shareMsg with the bundled screenshot, which is first written to a temporary file
	 * because upload takes a file path. The outcome reaches shareHandler as SHARE_SUCCESS, with
	 * "新浪微博" as the share channel, or as SHARE_FAIL.
	 */
	private void sinaShareMsg() {
		// com.weibo.sdk.android.api.StatusesAPI, 该类封装了该封装了读取接口的相关API方法
		StatusesAPI sApi = new StatusesAPI(weiboToken);
		shareHandler.sendEmptyMessage(SHARING);
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.screenshot);
		File tempFile = ImageUtil.saveToTempFile(bmp);
		sApi.upload(shareMsg, tempFile.getAbsolutePath(), null, null, new RequestListener() {
			@Override
			public void onError(WeiboException e) {
				shareHandler.sendEmptyMessage(SHARE_FAIL);
			}

			@Override
			public void onComplete(String response) {
				Message msg = shareHandler.obtainMessage(SHARE_SUCCESS);
				msg.obj = "新浪微博";
				msg.sendToTarget();
			}

			@Override
			public void onIOException(IOException e) {
				shareHandler.sendEmptyMessage(SHARE_FAIL);
			}
		});
	}

	private void tecentShareMsg() {
	}

	private void sendWeiXinMsg() {
		// The install and API-support checks run before registration; either failure only shows a
		// toast and keeps the screen open.
		api = WXAPIFactory.createWXAPI(this, null);
		if (!api.isWXAppInstalled()) {
			ToastUtil.toast("微信未安装，无法分享");
		} else if (!api.isWXAppSupportAPI()) {
			ToastUtil.toast("微信版本过低，无法分享");
		} else {
			api = WXAPIFactory.createWXAPI(this, null);
			api.registerApp("YOUR_WX_APP_ID");
			api.sendReq(buildWeiXinTextMsg());
		}
	}

	/**
	 * Same checks as sendWeiXinMsg, but each failure also finishes the activity, since in this
	 * mode it shows no layout and would otherwise stay blank.
	 */
	private void sendWeiXinSOS(String filePath) {
		api = WXAPIFactory.createWXAPI(this, null);
		if (!api.isWXAppInstalled()) {
			ToastUtil.toast("微信未安装，无法分享");
			finish();
		} else if (!api.isWXAppSupportAPI()) {
			ToastUtil.toast("微信版本过低，无法分享");
			finish();
		} else {
			api = WXAPIFactory.createWXAPI(this, null);
			api.registerApp("YOUR_WX_APP_ID");
			api.sendReq(getSOSInfo(filePath));
		}
	}

	private SendMessageToWX.Req getSOSInfo(String filePath) {
		File sosImgFile = new File(filePath);
		int targetWidth = 800;
		int targetHeight = 480;
		// The image file is loaded for an 800 by 480 target, and the same ratio sets the thumbnail
		// height.
		Bitmap sosBmp = ImageUtil.getBitmapFromFile(sosImgFile, targetWidth, targetHeight);

		// 初始化一个WXImageObject对象
		WXImageObject imgObj = new WXImageObject(sosBmp);

		// 初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		msg.description = "这题不会";

		// 设置缩略图
		Bitmap thumbBmp = Bitmap.createScaledBitmap(sosBmp, THUMB_WIDTH, (int) (((float) targetHeight / (float) targetWidth) * THUMB_WIDTH),
				true);
		// The full bitmap is recycled only after the thumbnail has been scaled from it. The
		// thumbnail is 150 wide and 480 / 800 * 150 = 90 high, which keeps the thumbData small.
		sosBmp.recycle();
		msg.thumbData = Util.bmpToByteArray(thumbBmp, false);

		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		// Every request built here goes to the timeline scene rather than a single chat.
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		return req;
	}

	// 创建一个WXImageObject
	private SendMessageToWX.Req buildWeiXinImgMsg() {
		// Same structure as getSOSInfo, but it uses the bundled screenshot and a square 150 by 150
		// thumbnail.
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.screenshot);
		WXImageObject imgObj = new WXImageObject(bmp);

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		msg.description = "全民答题首页图片";

		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_WIDTH, THUMB_HEIGHT, true);
		bmp.recycle();
		msg.thumbData = Util.bmpToByteArray(thumbBmp, false);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		return req;
	}

	/**
	 * Sends the share_msg string as both the text and the description.
	 */
	private SendMessageToWX.Req buildWeiXinTextMsg() {
		// 初始化一个WXTextObject对象
		WXTextObject textObj = new WXTextObject();
		textObj.text = getString(R.string.share_msg);

		// 用WXTextObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = getString(R.string.share_msg);

		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		return req;
	}

	// 创建一个WXAppExtendObject
	private SendMessageToWX.Req buildAppInfo() {
		// The full launcher bitmap becomes the attachment, while the 150 by 150 scaled copy is the
		// message thumbnail.
		WXAppExtendObject appdata = new WXAppExtendObject();
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_WIDTH, THUMB_HEIGHT, true);
		appdata.fileData = Util.bmpToByteArray(bmp, false); // 设置附件
		appdata.extInfo = "全民答题";

		WXMediaMessage msg = new WXMediaMessage();

		msg.setThumbImage(thumbBmp);
		msg.title = "全民答题";
		msg.description = "别玩挂机升级的打怪游戏啦，这里是智力+策略的对决，快来和我一起加入游戏吧";
		msg.mediaObject = appdata;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("appdata");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		return req;
	}

	private String buildTransaction(final String type) {
		// Produces the type followed by the current time in milliseconds, e.g. "img" plus the
		// millis, or the millis alone when type is null.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * Handles the result of the Sina authorization dialog started from onClick.
	 */
	private class AuthDialogListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			weiboToken = new Oauth2AccessToken(token, expires_in);
			// The token and expiry are saved, and sharing goes ahead, only if the new token is
			// valid; an invalid one is dropped silently.
			if (weiboToken.isSessionValid()) {
				SharedPreferences sp = getSharedPreferences("weibo_token", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("token", token);
				editor.putString("expire", expires_in);
				editor.commit();
				sinaShareMsg();
			}
		}

		@Override
		public void onError(WeiboDialogError e) {
			ToastUtil.toast(e.getMessage());
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onWeiboException(WeiboException e) {
			ToastUtil.toast(e.getMessage());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// WeChat delivers its reply as a new intent. handleIntent then dispatches it to onReq or
		// onResp, but only if a request was sent from this instance.
		setIntent(intent);
		if (api != null) {
			api.handleIntent(intent, this);
		}
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		int result = 0;
		// fromActivity, set in initView, decides the mode: a help request always finishes here
		// after any result, while a share stays open.
		if (SingleStageActivity.class.getName().equals(fromActivity)) {
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				ToastUtil.toast(R.string.sos_success);
				// Tells SingleStageActivity that the image was posted.
				setResult(RESULT_OK);
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				result = R.string.errcode_deny;
				Toast.makeText(this, result, Toast.LENGTH_LONG).show();
				break;
			default:
				result = R.string.errcode_unknown;
				Toast.makeText(this, result, Toast.LENGTH_LONG).show();
				break;
			}
			finish();
		} else {// 分享
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:// 分享成功
				// Only a confirmed share is reported to the server, which decides the bonus; a
				// user cancel shows nothing.
				postShare("微信朋友圈");
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				result = R.string.errcode_deny;
				Toast.makeText(this, result, Toast.LENGTH_LONG).show();
				break;
			default:
				result = R.string.errcode_unknown;
				Toast.makeText(this, result, Toast.LENGTH_LONG).show();
				break;
			}
		}
	}

	@Override
	public void initView() {
		// Runs both modes; in the SingleStageActivity mode nothing below the first branch is set
		// up, so myCoinsV and the buttons stay unset.
		fromActivity = getIntent().getStringExtra("from");
		if (SingleStageActivity.class.getName().equals(fromActivity)) {
			String filePath = getIntent().getStringExtra("filePath");
			sendWeiXinSOS(filePath);
		} else {
			setContentView(R.layout.share_activity);
			listenClickOnView(R.id.top_close);
			// The current offer points are recorded as the baseline, so later onPointsChanged
			// calls add only the difference.
			OffersManager.setPointsChangeListener(this);
			offerOldPoints = OffersManager.getPoints(this);
			shareSina = (RelativeLayout) findViewById(R.id.share_sina);
			shareSina.setOnClickListener(this);
			shareWeiXin = (RelativeLayout) findViewById(R.id.share_weixin);
			shareWeiXin.setOnClickListener(this);
			findViewById(R.id.pay1).setOnClickListener(this);
			findViewById(R.id.pay2).setOnClickListener(this);
			findViewById(R.id.pay5).setOnClickListener(this);
			findViewById(R.id.wall).setOnClickListener(this);
			initWPay();
			shareMsg = getString(R.string.share_msg);
			sinaWeibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY", "http://www.baidu.com");
			// 获取自己的积分
			myCoinsV = (TextView) findViewById(R.id.my_coins);
			RequestParams rParam = new RequestParams("userid", GlobalVar.userId);
			// Loads the user's current coin total from the profile; a reply without data.coins
			// leaves totalCoins unchanged.
			RequestFactory.post(RequestFactory.URL_PROFILE, rParam, new JsonHttpResponseHandler() {

				@Override
				public void onFailure(Throwable e, JSONObject errorResponse) {
					super.onFailure(e, errorResponse);
					ToastUtil.toast("数据请求失败，请重试");
				}

				@Override
				public void onSuccess(JSONObject response) {
					super.onSuccess(response);
					try {
						JSONObject dataObj = response.getJSONObject("data");
						totalCoins = dataObj.getInt("coins");
						myCoinsV.setText("" + totalCoins);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Reports the share channel to the server and adds the returned "bonus" to the shown total.
	 */
	private void postShare(final String shareWay) {
		RequestParams rParam = new RequestParams();
		rParam.put("userid", GlobalVar.userId + "");
		rParam.put("shareway", shareWay);
		RequestFactory.post(RequestFactory.URL_SHARE, rParam, new JsonHttpResponseHandler() {

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				LogX.print("error: " + e.getMessage());
			}

			@Override
			public void onSuccess(JSONObject jsonObject) {
				super.onSuccess(jsonObject);
				LogX.print(jsonObject.toString());
				// getRespData returning null skips the reward, with no toast.
				JSONObject dataObj = (JSONObject) getRespData(jsonObject);
				if (dataObj != null) {
					try {
						int bonus = dataObj.getInt("bonus");
						totalCoins += bonus;
						myCoinsV.setText("" + totalCoins);
						ToastUtil.toast("分享成功，金币+ " + bonus);
						SoundManager.play(R.raw.coin);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			@Override
			protected void handleFailureMessage(Throwable e,
					String responseBody) {
				super.handleFailureMessage(e, responseBody);
				ToastUtil.toast(R.string.share_fail);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 is logged; other results are ignored here.
		if (requestCode == 1) {
			LogX.print("onActivityResult=======resultCode==" + resultCode);
		}
	}

	private void getUserInfo() {
	}

	private void initWPay() {
		// Must run before any pay button is pressed, because onClick calls bxPay.pay.
		bxPay = new BXPay(this);
		Map<String, String> devPrivate = new HashMap<String, String>();
		// 以下为额外数据，用于标识区分类别
		devPrivate.put("userID", "demo_user");
		devPrivate.put("pwd", "YOUR_PAY_PASSWORD");
		bxPay.setDevPrivate(devPrivate);
	}

	/**
	 * Guards the read-update-write of offerOldPoints and totalCoins in onPointsChanged.
	 */
	public Object offerLock = new Object();
	/**
	 * Static, so the baseline lasts beyond this activity instance until initView reads the points
	 * again.
	 */
	public static int offerOldPoints = 0;

	@Override
	public void onPointsChanged(int newPoints) {
		synchronized (offerLock) {
			// Only the gain since the last known value is credited; e.g. going from 30 to 45
			// points adds 15 coins locally and sends 15 to the server.
			int addNum = newPoints - offerOldPoints;
			offerOldPoints = newPoints;
			totalCoins += addNum;
			myCoinsV.setText("" + totalCoins);
			SoundManager.play(R.raw.coin);
			// 向服务端添加积分
			addToServer(addNum);
			return;
		}
	}

	/**
	 * Counts consecutive failed attempts to send coins to the server.
	 */
	int retryAddCoins = 0;

	private void addToServer(final int jb) {
		// Traced from zero, failures raise the counter through 1 to 5, so at most five requests go
		// out before the counter is reset and the coins are not sent.
		if (retryAddCoins >= 5) {
			retryAddCoins = 0;
		} else {
			RequestParams rParam = new RequestParams();
			rParam.put("userid", GlobalVar.userId + "");
			rParam.put("jb", jb + "");
			RequestFactory.post(RequestFactory.URL_ADD_COINS, rParam, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(JSONObject response) {
					// A success resets the counter, so each later points change gets its own five
					// attempts.
					retryAddCoins = 0;
					super.onSuccess(response);
					try {
						if (response.getString("code").equals("ok")) {
							JSONObject data = response.getJSONObject("data");
							int addCoins = data.getInt("bonus");
						} else {
							ToastUtil.toast(response.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				protected void handleFailureMessage(Throwable e, String responseBody) {
					super.handleFailureMessage(e, responseBody);
					// Retries at once with the same amount; the next call's check stops the chain.
					retryAddCoins++;
					addToServer(jb);
				}
			});
		}
	}
}
