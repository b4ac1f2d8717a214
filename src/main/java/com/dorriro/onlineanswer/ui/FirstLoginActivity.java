/*
 * First-run screen for choosing a nickname, prefilled with a random entry from R.array.nicknames,
 * which the dice button can reroll. Login rejects an empty name or one longer than eight
 * characters, saves the name with the device user name through PreferencesUtil, opens HomeActivity
 * and finishes, so Back does not return here.
 */
package com.dorriro.onlineanswer.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.dorriro.onlineanswer.R;
import com.dorriro.onlineanswer.util.GlobalVar;
import com.dorriro.onlineanswer.util.PreferencesUtil;
import com.dorriro.onlineanswer.util.ToastUtil;

import java.util.Random;

public class FirstLoginActivity extends BaseActivity {
	EditText nickNameV;
	String[] nickArray;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			String userName = GlobalVar.getDevUserName(this);
			String nickName = nickNameV.getText().toString();
			if(TextUtils.isEmpty(nickName)){
				ToastUtil.toast("姓名不能为空");
				return;
			}
			// length() counts UTF-16 units, so eight Chinese characters pass and nine fail.
			if(nickName.length()>8){
				ToastUtil.toast("姓名太长，请不用超过8个字");
				return;
			}
			PreferencesUtil.saveLoginInfo(userName, nickName);
			startActivity(new Intent(this, HomeActivity.class));
			finish();
			break;
		case R.id.dice:
			nickNameV.setText(getRandomName());
			break;
		default:
			break;
		}
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_first_login);
		listenClickOnView(R.id.login);
		nickNameV = (EditText) findViewById(R.id.nickname_input);
		listenClickOnView(R.id.dice);
		// Must load before getRandomName is called; an empty array would make nextInt(0) throw
		// IllegalArgumentException.
		nickArray = getResources().getStringArray(R.array.nicknames);
		nickNameV.setText(getRandomName());
	}

	private String getRandomName(){
		// A new Random each call, so repeated dice presses can return the same name.
		Random random = new Random();
		int index = random.nextInt(nickArray.length);
		return nickArray[index];
	}
}
