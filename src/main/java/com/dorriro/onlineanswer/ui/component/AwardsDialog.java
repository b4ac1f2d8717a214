/*
 * Shows a reward popup whose image grows and then settles through two chained animations, and
 * whose button posts the user id and award id to the award endpoint. Call setAward before the
 * button is pressed, so the request carries the right id and the popup shows its text. After a
 * parsed reply the popup shows a toast, closes, and for award ids 2 and 3 sets a stored login
 * flag. If the request fails, the button is re-enabled so the user can try again.
 */
package com.dorriro.onlineanswer.ui.component;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.onlineanswer.R;
import com.dorriro.onlineanswer.http.RequestFactory;
import com.dorriro.onlineanswer.util.GlobalVar;
import com.dorriro.onlineanswer.util.LogX;
import com.dorriro.onlineanswer.util.PreferencesUtil;
import com.dorriro.onlineanswer.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AwardsDialog extends Dialog implements View.OnClickListener {

	/**
	 * Award id sent as "awardid"; it stays 0 until setAward is called.
	 */
	int aid;
	Context mContext;
	TextView textV;
	ImageView goldsV;
	Button getBtn;

	public AwardsDialog(Context context) {
		super(context, R.style.dialog);

		this.mContext = context;
		setContentView(R.layout.awards);
		textV = (TextView) findViewById(R.id.text);
		goldsV = (ImageView) findViewById(R.id.golds);
		Animation enlargeAnim = AnimationUtils.loadAnimation(mContext,
				R.anim.shield_enlarge);
		// When the enlarge animation ends, shield_to_normal starts on the same view, so the image
		// grows first and then eases back to its normal size.
		enlargeAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				goldsV.startAnimation(AnimationUtils.loadAnimation(mContext,
						R.anim.shield_to_normal));

			}
		});
		goldsV.startAnimation(enlargeAnim);
		getBtn = (Button) findViewById(R.id.get);
		getBtn.setOnClickListener(this);
		// The width and height are written into the window's attribute object, with sizes read
		// from dimension resources.
		ViewGroup.LayoutParams lp = getWindow().getAttributes();
		lp.width = mContext.getResources().getDimensionPixelSize(
				R.dimen.large_popup_width);
		lp.height = mContext.getResources().getDimensionPixelSize(
				R.dimen.large_popup_height);
	}

	public void setAward(int aid, String text) {
		this.aid = aid;
		textV.setText(text);
	}

	@Override
	public void onClick(View v) {
		RequestParams rParam = new RequestParams("userid", GlobalVar.userId);
		rParam.put("awardid", "" + aid);
		// Disabling the button before the post stops a second request while one is in flight; only
		// the failure hooks turn it back on, because success closes the popup.
		getBtn.setClickable(false);
		getBtn.setEnabled(false);

		RequestFactory.post(RequestFactory.URL_GET_AWARDS, rParam,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
							String code = response.getString("code");
							if ("ok".equals(code)) {
								ToastUtil.toast("领取成功!");

							} else {
								String msg = response.getString("msg");
								ToastUtil.toast(msg);
							}
							// The popup closes after either toast, so a reply whose code is not
							// "ok" also closes it.
							AwardsDialog.this.dismiss();

							LogX.print("aid==" + aid);
							// These flags are set after any parsed reply, whatever its code; for
							// example, aid 2 with a non-ok code still marks the three-day check.
							if (aid == 2) {
								PreferencesUtil.setThreeDayLoginChecked();
							} else if (aid == 3) {
								PreferencesUtil.setSevenDayLoginChecked();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error,
							JSONObject errorResponse) {
						// Both failure hooks re-enable the button, so it comes back whichever of
						// the two the handler uses to report the error.
						super.onFailure(error, errorResponse);
						getBtn.setClickable(true);
						getBtn.setEnabled(true);
					}

					@Override
					protected void handleFailureMessage(Throwable error,
							String responseBody) {
						super.handleFailureMessage(error, responseBody);
						getBtn.setClickable(true);
						getBtn.setEnabled(true);
					}
				});
	}
}
