package com.dorriro.onlineanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.dorriro.onlineanswer.ui.FirstLoginActivity;
import com.dorriro.onlineanswer.ui.HomeActivity;
import com.dorriro.onlineanswer.util.PreferencesUtil;

import org.junit.Test;

public class FirstRunTest extends AppTestCase {
	@Test
	public void newUserChoosesNicknameThenLogsIn() {
		HomeActivity launcher = open(HomeActivity.class);
		assertTrue(launcher.isFinishing());
		FirstLoginActivity first = next(FirstLoginActivity.class);
		EditText name = (EditText) first.findViewById(R.id.nickname_input);
		assertTrue(name.getText().length() > 0);
		name.setText("小明");
		click(first, R.id.login);
		assertEquals("小明", PreferencesUtil.getNickName());
		HomeActivity home = next(HomeActivity.class);
		waitFor("login", () -> me() != null && "小明".equals(me().nickname));
	}
}
