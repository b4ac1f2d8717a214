/*
 * Shows the signed-in user's profile screen and lets the user edit parts of it. On every resume it
 * posts the user id to the profile URL, keeps the reply's "data" object in the `data` field and
 * fills the labels, experience bar, avatar and tool counts from it. The announcement, mobile and
 * nickname editors each open a dialog, post one field to the update URL and, when the reply code
 * is "ok", update the label. The mobile and nickname editors also update `data`, which the avatar
 * picker and market screens receive. The rank button toggles a full-screen popup built from a
 * fetched array, and avatar picks come back through onActivityResult, which either uploads a
 * custom image or calls changeSysAvatar.
 */
package com.dorriro.onlineanswer.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorriro.onlineanswer.R;
import com.dorriro.onlineanswer.http.RequestFactory;
import com.dorriro.onlineanswer.logic.ImgResManager;
import com.dorriro.onlineanswer.ui.view.CustomAlertDialog;
import com.dorriro.onlineanswer.util.GlobalVar;
import com.dorriro.onlineanswer.util.LogX;
import com.dorriro.onlineanswer.util.PreferencesUtil;
import com.dorriro.onlineanswer.util.ToastUtil;
import com.dorriro.onlineanswer.wxapi.WXEntryActivity;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for every view id handled in onClick; the ids are registered in
 * initView.
 */
public class ProfileActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * View references, all bound once in initView and rewritten by populateFromJson on each
	 * profile reply.
	 */
	TextView nicknameV, scoreV, levelV, titleV, mobileV, coinV, annV, moreCoinV,
			winV, drawV, lossV, rankV, helpAnswV, dbScoreV, achievementV,
			avatarTipV;
	View chNicknameV;
	ProgressBar expBar;
	TextView expVal;
	ImageView avatorV;
	Button rankListV;
	PopupWindow rankPopUp;
	/**
	 * Last profile object from the server; null until the first successful reqData reply. The
	 * avatar and market handlers read it, and the edit and avatar callbacks write into it so those
	 * readers see the new values before the next reload.
	 */
	JSONObject data;
	TextView marketV;
	Animation jumpAnim;

	/**
	 * System avatars indexed by the server's "icon" value; any icon other than -1 is used directly
	 * as an index, so it must fall within this array.
	 */
	Bitmap[] bmps = ImgResManager.getAvatorList();

	public static final int REQUEST_SELECT_AVATAR = 1;
	private static final int REQUEST_MARKET = 2;

	/**
	 * Inflates the layout, binds the views and registers clicks through listenClickOnView, then
	 * starts the coin-button animation loop. The avatar tip and the nickname button depend on
	 * saved preference flags, so their state carries over between visits.
	 */
	public void initView() {
		setContentView(R.layout.activity_profile);
		listenClickOnView(R.id.avator);

		avatorV = (ImageView) findViewById(R.id.avator);
		nicknameV = (TextView) findViewById(R.id.nickname);
		scoreV = (TextView) findViewById(R.id.score);
		coinV = (TextView) findViewById(R.id.coins);
		levelV = (TextView) findViewById(R.id.level);
		titleV = (TextView) findViewById(R.id.title);
		mobileV = (TextView) findViewById(R.id.mobile);
		annV = (TextView) findViewById(R.id.announcement);
		winV = (TextView) findViewById(R.id.win);
		drawV = (TextView) findViewById(R.id.draw);
		lossV = (TextView) findViewById(R.id.loss);
		rankV = (TextView) findViewById(R.id.rank);
		helpAnswV = (TextView) findViewById(R.id.help_answer);
		dbScoreV = (TextView) findViewById(R.id.double_score);
		marketV = (TextView) findViewById(R.id.market);
		moreCoinV = (TextView) findViewById(R.id.add_coins);
		rankListV = (Button) findViewById(R.id.rank_list);
		achievementV = (TextView) findViewById(R.id.achievement);
		avatarTipV = (TextView) findViewById(R.id.avatar_tip);
		// The flag is set the first time the avatar is tapped in onClick, so the tip is shown only
		// until then.
		if (PreferencesUtil.isAvatarClicked()) {
			avatarTipV.setVisibility(View.GONE);
		}
		chNicknameV = findViewById(R.id.btn_modify_nickname);
		// The nickname can be changed once; after a successful change the button stays hidden and
		// never gets a listener.
		if (PreferencesUtil.isNickNameChanged()) {
			chNicknameV.setVisibility(View.GONE);
		} else {
			chNicknameV.setOnClickListener(this);
		}
		expBar = (ProgressBar) findViewById(R.id.exp_progress);
		expVal = (TextView) findViewById(R.id.exp_val);

		listenClickOnView(R.id.rank_list);
		listenClickOnView(R.id.btn_modify_mobile);
		listenClickOnView(R.id.market_top_close);
		listenClickOnView(R.id.add_coins);
		listenClickOnView(R.id.announcement);
		listenClickOnView(R.id.btn_modify_announce);
		listenClickOnView(R.id.market);
		listenClickOnView(R.id.achievement);
		listenClickOnView(R.id.avator_line);

		jumpAnim = AnimationUtils.loadAnimation(this, R.anim.jump_shake);

		// Shake the add-coins button repeatedly
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				moreCoinV.startAnimation(jumpAnim);
				// The message is re-queued only while the activity is not finishing: the first
				// shake comes 2500 ms after initView and later ones every 10000 ms. Once finish()
				// is called, the chain ends after the current shake.
				if (!isFinishing()) {
					sendEmptyMessageDelayed(MSG_GET_COINS, 10000);
				}
			}

		}.sendEmptyMessageDelayed(MSG_GET_COINS, 2500);
	}

	/**
	 * The handler in initView ignores msg.what, so this value only labels the queued messages.
	 */
	public static final int MSG_GET_COINS = 0x111;

	/**
	 * Fetches the profile for GlobalVar.userId. On failure it shows a toast and leaves `data` and
	 * the views unchanged; on success it stores and renders the reply's "data" object.
	 */
	private void reqData() {
		RequestParams rParam = new RequestParams("userid", GlobalVar.userId);
		RequestFactory.post(RequestFactory.URL_PROFILE, rParam,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(Throwable error, JSONObject errorResponse) {
						super.onFailure(error, errorResponse);
						ToastUtil.toast("数据请求失败，请重试");
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						try {
							// Assigned before rendering, so a missing key that stops
							// populateFromJson still leaves `data` holding the new object.
							data = response.getJSONObject("data");
							populateFromJson(data);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		reqData();
	}

	/**
	 * Fills the views from one profile object. Every getX call throws JSONException on a missing
	 * key, which stops the remaining fields; only "mobile" and "announce" are optional.
	 */
	private void populateFromJson(JSONObject json) throws JSONException {
		nicknameV.setText(json.getString("nickname"));

		int score = json.getInt("score");
		int nextScore = json.getInt("nextScore");
		scoreV.setText(score + "");
		// The bar's maximum is the next level's score. For example, score 120 and nextScore 200
		// give a bar 60% full and the text "120/200".
		expBar.setMax(nextScore);
		expBar.setProgress(score);
		expVal.setText(score + "/" + nextScore);
		coinV.setText(json.getString("coins"));
		levelV.setText("Lv:" + json.getString("level"));
		titleV.setText(json.getString("title"));
		if (json.has("mobile")) {
			mobileV.setText(json.getString("mobile"));
		}
		if (json.has("announce")) {
			annV.setText(json.getString("announce"));
		}
		// Counts are shown after fixed one-character prefixes, and the rank is wrapped as in "第5名"
		// for rank 5.
		winV.setText("胜" + json.getInt("wincount"));
		drawV.setText("平" + json.getInt("drawcount"));
		lossV.setText("负" + json.getInt("losscount"));
		rankV.setText("第" + json.getInt("rank") + "名");
		achievementV.setText(json.getInt("accomplish") + "");

		// An icon of -1 means a custom avatar, loaded by ImageLoader from URL_AVATAR_PATH plus
		// "cusIcon"; any other value selects a bundled bitmap.
		int icon = json.getInt("icon");
		if (icon != -1) {
			avatorV.setImageBitmap(bmps[icon]);
		} else {
			ImageLoader.getInstance().displayImage(
					RequestFactory.URL_AVATAR_PATH
							+ json.getString("cusIcon"), avatorV);
		}

		// Each tool entry carries "pname" and "num", and setToolNum decides which label, if any,
		// receives the count.
		JSONArray toolArray = json.getJSONArray("tools");
		for (int i = 0; i < toolArray.length(); i++) {
			JSONObject jobj = toolArray.getJSONObject(i);
			String name = jobj.getString("pname");
			int num = jobj.getInt("num");
			setToolNum(name, num);
		}
	}

	/**
	 * Only the two product names compared here are shown; any other name is ignored. For example,
	 * {"pname":"双倍护符","num":3} sets the double-score label to "X3".
	 */
	private void setToolNum(String pName, int num) {
		if ("锦囊妙计".equals(pName)) {
			helpAnswV.setText("X" + num);
		} else if ("双倍护符".equals(pName)) {
			dbScoreV.setText("X" + num);
		}
	}

	/**
	 * Opens a dialog with a free-text field for the challenge announcement. The positive handler
	 * dismisses the dialog itself only after a non-empty value has been sent; empty input shows a
	 * toast instead.
	 */
	private void modifyAnnounce() {
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
		builder.setTitle("修改挑战宣言");

		final EditText et = new EditText(this);
		builder.setView(et);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The input is trimmed, so whitespace-only input counts as empty.
				final String str = et.getText().toString().trim();
				if (str.equals("")) {
					ToastUtil.toast("挑战宣言不能为空");
				} else {
					// The loading indicator stays up until one of the two callbacks hides it.
					showLoading();
					RequestParams rParams = new RequestParams("userid",
							GlobalVar.userId);
					rParams.put("announce", str);
					RequestFactory.post(RequestFactory.URL_UPDATE_PROFILE,
							rParams, new JsonHttpResponseHandler() {
								@Override
								public void onFailure(Throwable error,
										JSONObject errorResponse) {
									super.onFailure(error, errorResponse);
									hideLoading();
									ToastUtil.toast("修改失败");
								}

								@Override
								public void onSuccess(JSONObject response) {
									super.onSuccess(response);
									hideLoading();
									LogX.print(response.toString());
									try {
										// Code "error" shows the server's "msg", and "ok" updates
										// the label. Any other code only hides the loading
										// indicator. This editor does not write into `data`; the
										// next reqData reloads the announcement.
										String code = response.getString("code");
										if ("error".equals(code)) {
											ToastUtil.toast(response
													.getString("msg"));
										} else if ("ok".equals(code)) {
											annV.setText(str);
											ToastUtil.toast("修改成功");
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
					// The dialog closes as soon as the request is queued, before the reply
					// arrives; the reply is reported by toast.
					dialog.dismiss();
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		CustomAlertDialog dialog = builder.create();
		dialog.setClickButNotCloseEnable(true);
		dialog.show();
	}

	/**
	 * Same flow as modifyAnnounce for the "mobile" field, except that an "ok" reply also writes
	 * the number into `data` so later avatar and market extras carry it.
	 */
	private void modifyMobile() {
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
		builder.setTitle("修改手机号码");

		final EditText et = new EditText(this);
		builder.setView(et);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String newMobile = et.getText().toString().trim();
				if (newMobile.equals("")) {
					ToastUtil.toast("手机号码不能为空");
				} else {
					showLoading();
					RequestParams rParams = new RequestParams("userid",
							GlobalVar.userId);
					rParams.put("mobile", newMobile);
					RequestFactory.post(RequestFactory.URL_UPDATE_PROFILE,
							rParams, new JsonHttpResponseHandler() {
								@Override
								public void onFailure(Throwable error,
										JSONObject errorResponse) {
									super.onFailure(error, errorResponse);
									hideLoading();
									ToastUtil.toast("修改失败");
								}

								@Override
								public void onSuccess(JSONObject response) {
									super.onSuccess(response);
									hideLoading();
									LogX.print(response.toString());
									try {
										String code = response.getString("code");
										if ("error".equals(code)) {
											ToastUtil.toast(response
													.getString("msg"));
										} else if ("ok".equals(code)) {
											mobileV.setText(newMobile);
											data.put("mobile", newMobile);
											ToastUtil.toast("修改成功");
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
					dialog.dismiss();
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		CustomAlertDialog dialog = builder.create();
		dialog.setClickButNotCloseEnable(true);
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view id; the ids come from initView's registrations and the
		// nickname button's listener.
		switch (v.getId()) {
		case R.id.rank_list:
			// The rank button toggles: while the popup is showing, a tap closes it and clears the
			// reference instead of fetching again.
			if (rankPopUp != null && rankPopUp.isShowing()) {
				rankPopUp.dismiss();
				rankPopUp = null;
				return;
			}
			showLoading();
			// Posted without parameters. On success, the payload extracted by getRespData is
			// treated as a JSONArray of ranked users and handed to showRankPopup.
			RequestFactory.post(RequestFactory.URL_RANKLIST, null,
					new JsonHttpResponseHandler() {
						public void onFailure(Throwable error, JSONObject errorResponse) {
							super.onFailure(error, errorResponse);
							hideLoading();
						}

						public void onSuccess(int statusCode, JSONObject response) {
							super.onSuccess(statusCode, response);
							JSONArray array = (JSONArray) getRespData(response);
							showRankPopup(array);
						}
					});
			break;
		case R.id.market_top_close:
			finish();
			break;
		case R.id.avator_line:
		case R.id.avator:
			// Ignored until the first profile reply arrives, because the picker needs the current
			// icon and unlock state.
			if (data == null) {
				break;
			}
			Intent intent = new Intent(this, SelectAvatarActivity.class);
			try {
				// If any getter throws, the extras set before it remain and the picker still
				// opens.
				int sysIcon = data.getInt("icon");
				intent.putExtra("avatarIndex", sysIcon);

				int unlock = data.getInt("cusiconUnlock");
				intent.putExtra("cusiconUnlock", unlock);
				if (data.has("cusIcon")) {
					String cusIcon = data.getString("cusIcon");
					intent.putExtra("cusIcon", cusIcon);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startActivityForResult(intent, REQUEST_SELECT_AVATAR);
			// Records the first avatar tap so initView hides the tip on later visits.
			if (!PreferencesUtil.isAvatarClicked()) {
				PreferencesUtil.avatarClick();
			}
			break;
		case R.id.btn_modify_nickname:
			modifyNickName();
			break;
		case R.id.add_coins:
			startActivity(new Intent(this, WXEntryActivity.class));
			break;
		case R.id.btn_modify_mobile:
			modifyMobile();
			break;
		case R.id.achievement:
			startActivity(new Intent(this, AchievementActivity.class));
			break;
		case R.id.announcement:
		case R.id.btn_modify_announce:
			modifyAnnounce();
			break;
		case R.id.market:
			Intent mIntent = new Intent(this, MarketActivity.class);
			// The market receives the whole profile as a JSON string when it is loaded; otherwise
			// the extra is omitted.
			if (data != null) {
				mIntent.putExtra("data", data.toString());
			}
			startActivity(mIntent);
			break;
		}
	}

	/**
	 * Opens the one-time nickname dialog; the field is single-line and its keyboard action is
	 * "done".
	 */
	private void modifyNickName() {
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
		builder.setTitle("提醒：昵称只能修改一次，请考虑好哦");
		final EditText et = new EditText(this);
		et.setSingleLine();
		et.setImeOptions(EditorInfo.IME_ACTION_DONE);
		builder.setView(et);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String str = et.getText().toString().trim();
				if (str.equals("")) {
					ToastUtil.toast("昵称不能为空");
				} else if (str.getBytes().length > 10 && str.length() > 6) {
					ToastUtil.toast("昵称太长啦，请不要超过6个汉字");
				} else {
					showLoading();
					RequestParams rParams = new RequestParams("userid",
							GlobalVar.userId);
					rParams.put("nickname", str);
					RequestFactory.post(RequestFactory.URL_UPDATE_PROFILE,
							rParams, new JsonHttpResponseHandler() {
								@Override
								public void onFailure(Throwable error,
										JSONObject errorResponse) {
									super.onFailure(error, errorResponse);
									hideLoading();
									ToastUtil.toast("修改失败");
								}

								@Override
								public void onSuccess(JSONObject response) {
									super.onSuccess(response);
									hideLoading();
									LogX.print(response.toString());
									try {
										String code = response.getString("code");
										if ("error".equals(code)) {
											ToastUtil.toast(response
													.getString("msg"));
										} else if ("ok".equals(code)) {
											// On "ok" the new name goes into preferences, which
											// also marks the one-time change as used, and then
											// into the label and `data`. The button is hidden
											// right away so the change cannot be offered again on
											// this screen.
											ToastUtil.toast("修改成功");
											PreferencesUtil.changeNickName(str);
											nicknameV.setText(str);
											data.put("nickname", str);
											chNicknameV.setVisibility(View.GONE);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
					dialog.dismiss();
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		CustomAlertDialog dialog = builder.create();
		dialog.setClickButNotCloseEnable(true);
		dialog.show();
	}

	/**
	 * Linear scan for the first entry whose "userid" equals GlobalVar.userId; returns its index,
	 * or -1 when absent. An entry without "userid" throws.
	 */
	private int findUserPos(JSONArray array) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			JSONObject rItem = array.getJSONObject(i);
			if (rItem.getInt("userid") == GlobalVar.userId) {
				return i;
			}
		}
		return -1;
	}

	private void showRankPopup(final JSONArray array) {
		// Stays 0 if the scan throws, and becomes -1 when the user is not ranked; in both cases
		// the popup still opens.
		int pos = 0;
		try {
			pos = findUserPos(array);
			if (pos == -1) {
				ToastUtil.toast("哎！您不在榜上，名落孙山了，继续加油吧");
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		final LayoutInflater inflater = LayoutInflater.from(this);
		View contentView = inflater.inflate(R.layout.ranklist, null);
		ListView listV = (ListView) contentView.findViewById(R.id.rank_list);

		LogX.print(array.toString());
		// The adapter reads straight from the JSON array, so the row count is the array length and
		// nothing is copied.
		listV.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return array.length();
			}

			@Override
			public JSONObject getItem(int position) {
				JSONObject jsonObject = null;
				try {
					jsonObject = array.getJSONObject(position);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return jsonObject;
			}

			@Override
			public long getItemId(int position) {
				// Row ids are the users' ids, or 0 when an entry cannot be read.
				long id = 0;
				try {
					id = getItem(position).getInt("userid");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return id;
			}

			@Override
			public View getView(int position, View view, ViewGroup parent) {
				// Rows are recycled; the holder attached with setTag avoids repeated view lookups.
				ViewHolder vHolder;
				if (view == null) {
					view = inflater.inflate(R.layout.rank_list_item, null);
					vHolder = new ViewHolder();
					vHolder.rankV = (TextView) view.findViewById(R.id.rank);
					vHolder.avatorV = (ImageView) view
							.findViewById(R.id.avator);
					vHolder.usernameV = (TextView) view
							.findViewById(R.id.username);
					vHolder.scoreV = (TextView) view.findViewById(R.id.score);
					vHolder.titleV = (TextView) view.findViewById(R.id.title);
					vHolder.levelV = (TextView) view.findViewById(R.id.level);
					view.setTag(vHolder);
				} else {
					vHolder = (ViewHolder) view.getTag();
				}
				// The rank shown comes from the list position, not from the server: position 0
				// shows "第1名".
				vHolder.rankV.setText("第" + (position + 1) + "名");

				try {
					JSONObject item = getItem(position);
					int userId = item.getInt("userid");
					// Both branches set every colour because a recycled row keeps its previous
					// colours; without the white branch, a row reused from the user's golden row
					// would stay golden.
					if (userId == GlobalVar.userId) {
						vHolder.usernameV
								.setTextColor(getResources().getColor(
										R.color.golden));
						vHolder.rankV.setTextColor(getResources().getColor(
								R.color.golden));
						vHolder.scoreV.setTextColor(getResources().getColor(
								R.color.golden));
						vHolder.levelV.setTextColor(getResources().getColor(
								R.color.golden));
						vHolder.titleV.setTextColor(getResources().getColor(
								R.color.golden));
					} else {
						vHolder.usernameV.setTextColor(getResources().getColor(
								R.color.white));
						vHolder.rankV.setTextColor(getResources().getColor(
								R.color.white));
						vHolder.scoreV.setTextColor(getResources().getColor(
								R.color.white));
						vHolder.levelV.setTextColor(getResources().getColor(
								R.color.white));
						vHolder.titleV.setTextColor(getResources().getColor(
								R.color.white));
					}

					vHolder.usernameV.setText(item.getString("nickname"));
					vHolder.scoreV.setText("智力:" + item.getInt("score"));
					vHolder.levelV.setText("Lv" + item.getString("level"));
					vHolder.titleV.setText(item.getString("title"));
					// Same avatar rule as the profile header, but bundled icons come from
					// ImgResManager.getAvatar rather than the bmps array.
					int icon = item.getInt("icon");
					if (icon != -1) {
						vHolder.avatorV.setImageBitmap(ImgResManager
								.getAvatar(icon));
					} else {
						ImageLoader.getInstance().displayImage(
								RequestFactory.URL_AVATAR_PATH
										+ item.getString("cusIcon"),
								vHolder.avatorV);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return view;
			}
		});
		// Full-screen, focusable popup anchored at the centre of the rank button's window.
		rankPopUp = new PopupWindow(contentView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		rankPopUp.setFocusable(true);
		rankPopUp.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.dialog_bg));
		rankPopUp.showAtLocation(rankListV, Gravity.CENTER, 0, 0);
		Button closeBt = (Button) contentView.findViewById(R.id.pop_close_bt);
		// Clearing rankPopUp here lets the next rank-button tap start a fresh fetch.
		closeBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rankPopUp != null && rankPopUp.isShowing()) {
					rankPopUp.dismiss();
					rankPopUp = null;
				}
			}
		});
		// Scrolls so the row above the user's is at the top, leaving the user's row second. For
		// example, pos 7 selects row 6.
		listV.setSelection(pos - 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_SELECT_AVATAR:
				// A custom pick with a file path uploads that file. A custom pick without a path
				// calls changeSysAvatar(-1), which switches to the custom icon named in the
				// profile's "cusIcon".
				boolean isCus = data.getBooleanExtra("isCusIcon", false);
				if (isCus) {
					final String localFileName = data
							.getStringExtra("cusIconPath");
					if (localFileName != null) {
						showLoading();
						File f = new File(localFileName);
						// The profile object is captured now, so the callback updates the object
						// that was current when the upload started.
						final JSONObject info = this.data;
						RequestParams rParam = new RequestParams("userid",
								GlobalVar.userId);
						try {
							rParam.put("avatar", f);
						} catch (FileNotFoundException e1) {
							e1.printStackTrace();
						}

						RequestFactory.post(RequestFactory.URL_UPLOAD_CUS_AVATAR,
								rParam, new JsonHttpResponseHandler() {
									@Override
									public void onFailure(Throwable error,
											JSONObject errorResponse) {
										super.onFailure(error, errorResponse);
										hideLoading();
									}

									@Override
									public void onSuccess(JSONObject response) {
										super.onSuccess(response);
										LogX.print(response.toString());

										// Uses the payload returned by getRespData; a null payload
										// leaves the avatar and profile unchanged. On success the
										// local file is decoded for display, and the profile
										// records icon -1 together with the server's file name.
										response = (JSONObject) getRespData(response);
										if (response != null) {
											try {
												String serverFileName = response
														.getString("cusicon");
												avatorV.setImageBitmap(BitmapFactory
														.decodeFile(localFileName));
												info.put("icon", -1);
												info.put("cusIcon",
														serverFileName);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}
								});
					} else {
						changeSysAvatar(-1);
					}
				} else {
					// A system pick defaults to -1 when the extra is absent. If it matches the
					// current icon, no request is sent.
					int index = data.getIntExtra("avatarIndex", -1);
					try {
						if (this.data.getInt("icon") == index)
							break;
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					changeSysAvatar(index);
				}
				break;
			}
		}
	}

	/**
	 * Posts the icon index as a string, where -1 selects the custom avatar. On "ok" it records the
	 * index in the captured profile and shows either the custom image URL or bmps[index]; any
	 * other code shows the server's "msg".
	 */
	private void changeSysAvatar(final int index) {
		showLoading();
		final JSONObject info = this.data;
		RequestParams rParam = new RequestParams("userid", GlobalVar.userId);
		rParam.put("icon", "" + index);
		RequestFactory.post(RequestFactory.URL_UPDATE_PROFILE, rParam,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(Throwable error, JSONObject errorResponse) {
						super.onFailure(error, errorResponse);
						hideLoading();
						ToastUtil.toast("更新失败");
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						hideLoading();
						try {
							if (response.getString("code").equals("ok")) {
								ToastUtil.toast(R.string.operation_success);
								info.put("icon", index);
								if (index == -1) {
									ImageLoader.getInstance().displayImage(
											RequestFactory.URL_AVATAR_PATH
													+ data.getString("cusIcon"),
											avatorV);
								} else {
									avatorV.setImageBitmap(bmps[index]);
								}
							} else {
								ToastUtil.toast(response.getString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Holds one rank row's views, attached to the row with setTag and reused while that row is
	 * recycled.
	 */
	class ViewHolder {
		TextView rankV;
		ImageView avatorV;
		TextView usernameV, scoreV, titleV, levelV;
	}

}
