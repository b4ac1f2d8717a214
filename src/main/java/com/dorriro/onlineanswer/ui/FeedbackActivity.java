/*
 * Feedback screen: on submit it reads the question and contact fields, posts them with the user id
 * to RequestFactory.FEED_BACK, shows a loading dialog while waiting, and closes itself once the
 * post succeeds.
 */
package com.dorriro.onlineanswer.ui;

import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.onlineanswer.R;
import com.dorriro.onlineanswer.http.RequestFactory;
import com.dorriro.onlineanswer.util.GlobalVar;
import com.dorriro.onlineanswer.util.ToastUtil;

/**
 * 意见反馈界面
 */
public class FeedbackActivity extends BaseActivity {

	String questStr="";
	String linkStr="";

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_close:
			finish();
			break;
		case R.id.submit:
			// Must run before sendFeedBack, which reads only the fields this fills.
			getEditInfo();
			sendFeedBack();
			break;
		default:
			break;
		}
	}

	private void getEditInfo() {
		questStr=((EditText) findViewById(R.id.user_question)).getText().toString();
		linkStr=((EditText) findViewById(R.id.link)).getText().toString();

	}



	/**
	 * An empty question blocks the request with a hint, but contact may be empty. Both callbacks
	 * hide the loading dialog; only success finishes the screen, so a failure leaves the text in
	 * place for a retry.
	 */
	private void sendFeedBack() {
		if (questStr.equals("")) {
			ToastUtil.toast("请填写您的意见和您的联系方式，以便于我们更好的改进产品！");
		} else {
			showLoading("正在提交您的宝贵建议……");
			RequestParams rParam = new RequestParams();
			rParam.put("content", questStr);
			rParam.put("contact", linkStr);
			rParam.put("userid", GlobalVar.userId+"");
			RequestFactory.post(RequestFactory.FEED_BACK, rParam, new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(String content) {
					hideLoading();
					ToastUtil.toast("提交成功，谢谢您的反馈");
					finish();
				}
				@Override
				public void onFailure(Throwable error) {
					hideLoading();
					ToastUtil.toast("提交失败");
				}
			});
		}	
	}

	@Override
	public void initView() {
		setContentView(R.layout.feed_back);
		listenClickOnView(R.id.submit);
		listenClickOnView(R.id.top_close);
	}
}
