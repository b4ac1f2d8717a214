/*
 * Base screen that the other screens extend. onCreate sets fullscreen and keep-screen-on flags,
 * stores the saved-state bundle, has the subclass build its views through initView, queues a font
 * pass over every TextView through mHandler, and registers the activity in GlobalVar.activityList
 * until onDestroy. A MSG_CHECK_VERSION message shows an update dialog. Confirming it downloads the
 * package on a background thread that reports progress back through mHandler, then checks the
 * archive's signatures against the installed app's before starting the installer. Shared helpers
 * cover loading dialogs, unwrapping server responses, and the challenge messages that lead into
 * StageActivity.
 */
package com.dorriro.onlineanswer.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorriro.onlineanswer.logic.FontManager;
import com.dorriro.onlineanswer.mina.ProtocalManager;
import com.dorriro.onlineanswer.ui.view.CustomAlertDialog;
import com.dorriro.onlineanswer.ui.view.CustomProgressDialog;
import com.dorriro.onlineanswer.util.GlobalVar;
import com.dorriro.onlineanswer.util.LogX;
import com.dorriro.onlineanswer.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends Activity implements View.OnClickListener {
	/**
	 * Message codes dispatched by mHandler's switch; each must differ from the other two.
	 */
	public static final int MSG_CHECK_VERSION = 257;
	public static final int MSG_APPLY_FONT = 1025;
	public static final int MSG_UPDATE_PERCENT = 259;
	/**
	 * Compared with a response's "code" field. getRespData checks only ERROR, so any other code is
	 * treated as success.
	 */
	public static final String OK = "ok";
	public static final String ERROR = "error";
	/**
	 * Created only when the user confirms an update, and null until then. MSG_UPDATE_PERCENT, down
	 * and downFailed all dereference it.
	 */
	public CustomProgressDialog pBar;
	protected CustomProgressDialog mProgressDialog;  
	protected CustomAlertDialog mDialog;  

	/**
	 * Does nothing when the activity was recreated from saved state (savedInstance non-null). A
	 * null or empty message becomes the default text. Each call builds a new dialog and overwrites
	 * mProgressDialog, so a second call before hideLoading leaves the first dialog without a
	 * reference.
	 */
	public void showLoading(String message) {  
		if(savedInstance==null){
			if ("".equals(message) || message == null) {
				message = "正在加载...";  
			}  
			mProgressDialog = new CustomProgressDialog(this);  
			mProgressDialog.setMessage(message);  
			mProgressDialog.show();  
		}
	}  

	public void showLoading() {  
		showLoading(null);  
	}  

	/**
	 * Dismisses and clears the reference only while the dialog is attached to a window and
	 * showing; otherwise it changes nothing, so it can be called when no dialog is up.
	 */
	public void hideLoading() {  
		if (mProgressDialog != null && mProgressDialog.getWindow() != null && mProgressDialog.isShowing()) {  
			mProgressDialog.dismiss();  
			mProgressDialog = null;  
		}  
	}  

	protected boolean shouldApplyFont = true;
	/**
	 * Bundle passed to onCreate; non-null means the system recreated this activity, which makes
	 * showLoading skip its dialog.
	 */
	protected Bundle savedInstance;
	/**
	 *  提取后台返回数据
	 */
	protected Object getRespData(JSONObject resp){
		hideLoading();
		try {
			String code = resp.getString("code");
			if(!ERROR.equals(code)){
				return resp.get("data");
			}
			ToastUtil.toast(resp.getString("msg"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Default failure handling only hides the loading dialog; fromWhere is not used here.
	 */
	public void onReqFail(String fromWhere){
		hideLoading();
	}

	/**
	 * Called from onCreate after the window flags are set and before the font message is queued;
	 * it must set the content view so the font pass finds its TextViews.
	 */
	public abstract void initView();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去除顶部状态栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN );
		//保持屏幕高亮
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		// Stored before initView so that showLoading calls made inside initView already see it.
		savedInstance = savedInstanceState;
		initView();
		// Posted rather than called directly, so applyFont runs on a later pass of the main loop,
		// after onCreate has returned and the content view is in the decor view.
		mHandler.sendEmptyMessage(MSG_APPLY_FONT);
		GlobalVar.activityList.add(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		LogX.print("ons Resume clsss==="+getClass());
		// Set on every resume, so GlobalVar.currentActivity always points at the most recently
		// resumed screen.
		if(GlobalVar.currentActivity!=this){
			GlobalVar.currentActivity = this;
		}

	}
	@Override
	protected void onPause() {
		super.onPause();

	}
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the add in onCreate.
		GlobalVar.activityList.remove(this);
	}

	/**
	 * The id must exist in the current content view; otherwise findViewById returns null and this
	 * throws NullPointerException.
	 */
	public void listenClickOnView(int id){
		findViewById(id).setOnClickListener(this);
	}

	/**
	 * Created during construction on the main thread, so handleMessage and posted runnables run
	 * there; unknown codes are ignored.
	 */
	public Handler mHandler = new Handler(){
		@Override
		public void handleMessage(final Message msg) {
			if(msg!=null){
				switch (msg.what) {
				// arg1 is the percent computed in downFile; pBar must already exist.
				case MSG_UPDATE_PERCENT:
					pBar.setProgress(msg.arg1);
					break;
				case MSG_APPLY_FONT:
					applyFont();
					break;
				case MSG_CHECK_VERSION:
					Bundle bundle = msg.getData();
					final String url = bundle.getString("url");
					String content = bundle.getString("content");
					final int force = bundle.getInt("force");
					// Last path segment of the url, e.g. "a/b/app.apk" gives "app.apk"; a url with
					// no "/" is used whole, because -1+1 is 0. Download, check and delete all use
					// this name.
					newApkName = url.substring(url.lastIndexOf("/")+1);
					// Recorded before the dialog appears, so it stays set even if the user
					// cancels.
					GlobalVar.hasNewVersion = true;
					GlobalVar.downloadUrl = url;
					GlobalVar.downloadContent = content;
					Dialog dialog = new CustomAlertDialog.Builder(BaseActivity.this)
					.setTitle("检测到新版本")
					.setMessage(content)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Each confirm builds a new dialog; downFile shows it.
							pBar = new CustomProgressDialog(BaseActivity.this);
							pBar.setTitle("升级中...");
							pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							pBar.setCancelable(false);
							downFile(url);
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
							// A force value of 1 makes cancel close this screen; any other value
							// only dismisses the dialog.
							if(force==1){
								BaseActivity.this.finish();
							}
						}
					}).create();
					dialog.show();
					break;
				default:
					break;
				}
			}
			
		}
	};
	private String newApkName;
	/**
	 * Runs on the download thread; posting moves the dialog close and the install step onto the
	 * main thread.
	 */
	void down() {
		mHandler.post(new Runnable() {
			public void run() {
				pBar.cancel();
				update();
			}
		});
	}

	/** Closes the progress dialog of a failed download, so that the screen can be used again. */
	void downFailed() {
		// Runs on the download thread before the post and removes the partly written file from the
		// app's files directory.
		deleteFile(newApkName);
		mHandler.post(new Runnable() {
			public void run() {
				pBar.cancel();
				ToastUtil.toast("下载失败");
			}
		});
	}

	/**
	 * Rebuilds the path that openFileOutput wrote to. A package that fails the signature check is
	 * deleted; otherwise the package-archive MIME type makes ACTION_VIEW open the system
	 * installer.
	 */
	void update() {
		File apk = new File(getFilesDir()+"/" + newApkName);
		if (!hasOwnSignature(apk)) {
			apk.delete();
			ToastUtil.toast("安装包校验失败");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * True only when the archive parses, has at least one signature, carries this app's package
	 * name, and its signature set equals the installed one. Sets ignore order and duplicates:
	 * [A,B] matches [B,A], but [A] does not match [A,B]. A missing own package gives false.
	 */
	private boolean hasOwnSignature(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (own.signatures == null || own.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(own.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Must be called on the main thread after pBar is created, because pBar.show runs directly.
	 * The thread writes the body in 1024-byte chunks to newApkName, sends one progress message per
	 * chunk, calls down when the stream ends, and calls downFailed on ClientProtocolException or
	 * IOException.
	 */
	void downFile(final String url) {
		LogX.print("download url = "+url);
		pBar.show();
		// Downloads on a background thread. Percent is count*100/length, so 512000 of 1024000
		// bytes gives 50, and 0 while the length is unknown. The 100L keeps the product in long,
		// because int count*100 would overflow past about 21 MB.
		new Thread() {
			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {

						fileOutputStream = openFileOutput(newApkName, 
								Context.MODE_WORLD_READABLE);
						byte[] buf = new byte[1024];
						int len = -1;
						int count = 0;
						while ((len = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, len);
							count += len;
							int percent = length > 0 ? (int) ((count * 100L) / length) : 0;
							// obtainMessage takes a pooled Message; roughly one is sent per 1 KB
							// read.
							Message perMsg = mHandler.obtainMessage(MSG_UPDATE_PERCENT);
							perMsg.arg1 = percent;
							mHandler.sendMessage(perMsg);
						}
					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					down();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					downFailed();
				} catch (IOException e) {
					e.printStackTrace();
					downFailed();
				}

			}
		}.start();
	}

	/**
	 * Same pass as applyFont() but limited to rootV's subtree, for views added later. rootV itself
	 * is never styled, because getAllTextViews collects only descendants.
	 */
	protected void applyFont(View rootV){
		List<TextView> listV = getAllTextViews(rootV);
		for (TextView tv : listV) {
			FontManager.applyFont(tv);
		}
	}

	/**
	 * Walks the whole window from the decor view; the timestamps logged bracket collecting and
	 * styling.
	 */
	protected void applyFont(){
		LogX.print("==="+SystemClock.currentThreadTimeMillis());
		View root = getWindow().getDecorView();
		List<TextView> listV = getAllTextViews(root);
		LogX.print("==="+SystemClock.currentThreadTimeMillis());
		LogX.print("get text view count==="+listV.size());
		for (TextView tv : listV) {
			FontManager.applyFont(tv);
		}
		LogX.print("==="+SystemClock.currentThreadTimeMillis());
	}


	/**
	 * Depth-first: each TextView child is added before its own descendants, and the view passed in
	 * is never added. A non-ViewGroup gives an empty list. Example: root → [TextView a,
	 * FrameLayout → TextView b] gives [a, b]; subclasses such as Button and EditText are included.
	 */
	public List<TextView> getAllTextViews(View view) {
		List<TextView> allchildren = new ArrayList<TextView>();
		if (view instanceof ViewGroup) {
			ViewGroup vp = (ViewGroup) view;
			for (int i = 0; i < vp.getChildCount(); i++) {
				View viewchild = vp.getChildAt(i);
				if (viewchild instanceof TextView) {
					allchildren.add((TextView) viewchild);
				}
				allchildren.addAll(getAllTextViews(viewchild));
			}
			return allchildren;
		} else {
			return allchildren;
		}
	}

	/**
	 * Handles the answer to a challenge this user sent. On "accept" it only toasts if the current
	 * screen is StageActivity; otherwise it opens StageActivity with rs 2, the server's roomid and
	 * mode "select". Any other result toasts a refusal; JSON errors are printed.
	 */
	protected void dealWithChaFeedback(JSONObject data) {
		try {
			String result = data.getString("result");
			if("accept".equals(result)){
				// Compares exact class names, so a subclass of StageActivity takes the else
				// branch.
				if(getClass().getName().equals(StageActivity.class.getName())){//自己就是在stage房间处理
					ToastUtil.toast("对手接受了您的挑战, 可惜您已开始了！");
				}else{
					ToastUtil.toast("对手接受了您的挑战, Let's GO！");
					//成功进入挑战房间
					int roomId = data.getInt("roomid");
					//进入stage
					Intent intent = new Intent();
					intent.setClass(BaseActivity.this, StageActivity.class);
					intent.putExtra("rs", 2);
					intent.putExtra("roomId", roomId);
					intent.putExtra("mode", "select");
					startActivity(intent);
				}
			}else{
				ToastUtil.toast("对方拒绝了您的挑战");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads userid and nickname before building the dialog, so either one missing throws
	 * JSONException to the caller and no dialog appears.
	 */
	protected void dealWithChallege(JSONObject json) throws JSONException {
		final int chaUid = json.getInt("userid");
		new CustomAlertDialog.Builder(this).setTitle("挑战书").setMessage(json.getString("nickname")+"向你发起了挑战，是否应战?")
			.setPositiveButton("接受", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					acceptChallege(chaUid);
				}
			}).setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					denyChallege(chaUid);
				}
			}).create().show();
	}

	/**
	 * Opens StageActivity in "chaccept" mode with the challenger's id and isFromHome set to true.
	 */
	private void acceptChallege(int challegeUid){
		Intent intent = new Intent(this,StageActivity.class);
		intent.putExtra("rs", 2);
		intent.putExtra("isFromHome", true);
		intent.putExtra("mode", "chaccept");
		intent.putExtra("challegeUid", challegeUid);
		startActivity(intent);
	}
	
	private void denyChallege(int tuid){
		ProtocalManager.getInstance().sc.denyChallege(tuid);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Written into the bundle that onCreate receives on recreation, which is what makes
		// savedInstance non-null.
		outState.putBoolean("isKilled", true);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

}
