/*
 * Covers the first launch: with no stored nickname, the home screen closes and hands over to the
 * first-login screen, whose name field starts with a suggestion from the nicknames array and
 * changes when the dice is clicked. Logging in stores the nickname, opens home, completes the
 * login and writes a row to login_log. The second test checks the name rules: an empty name or one
 * over eight characters is refused with a toast.
 */
package com.dorriro.onlineanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.EditText;

import com.dorriro.onlineanswer.db.DBHelper;
import com.dorriro.onlineanswer.ui.FirstLoginActivity;
import com.dorriro.onlineanswer.ui.HomeActivity;
import com.dorriro.onlineanswer.util.PreferencesUtil;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FirstRunTest extends AppTestCase {
	@Test
	public void newUserChoosesNicknameThenLogsIn() {
		HomeActivity launcher = open(HomeActivity.class);
		// On first launch, home finishes at once instead of showing itself.
		assertTrue(launcher.isFinishing());
		FirstLoginActivity first = next(FirstLoginActivity.class);
		EditText name = (EditText) first.findViewById(R.id.nickname_input);
		List<String> names = Arrays.asList(first.getResources().getStringArray(R.array.nicknames));
		assertTrue(names.contains(name.getText().toString()));
		click(first, R.id.dice);
		assertTrue(names.contains(name.getText().toString()));
		name.setText("小明");
		click(first, R.id.login);
		assertEquals("小明", PreferencesUtil.getNickName());
		HomeActivity home = next(HomeActivity.class);
		waitFor("login", () -> me() != null && "小明".equals(me().nickname)
				&& home.findViewById(R.id.members).getVisibility() == View.VISIBLE);
		// A row in login_log shows the login was recorded locally.
		Cursor log = DBHelper.getInstance(home).query("select date from login_log");
		assertTrue(log.moveToFirst());
	}

	@Test
	public void emptyAndOverlongNamesAreRefused() {
		FirstLoginActivity first = open(FirstLoginActivity.class);
		EditText name = (EditText) first.findViewById(R.id.nickname_input);
		name.setText("");
		click(first, R.id.login);
		assertEquals("姓名不能为空", toast());
		// Nine characters is one over the limit, while the eight below are accepted, so the limit
		// counts characters.
		name.setText("一二三四五六七八九");
		click(first, R.id.login);
		assertEquals("姓名太长，请不用超过8个字", toast());
		assertFalse(first.isFinishing());
		// Refused names are not stored.
		assertNull(PreferencesUtil.getNickName());
		name.setText("一二三四五六七八");
		click(first, R.id.login);
		assertEquals("一二三四五六七八", PreferencesUtil.getNickName());
		assertTrue(first.isFinishing());
	}
}
