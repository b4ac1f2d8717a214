/*
 * Drives the profile, market, avatar selection, achievement and feedback screens under Robolectric
 * and checks both what they show and the user record that me() returns after each change. Tests
 * set fields on me() before a screen opens, then poll with waitFor until the screen's request has
 * answered. Results between activities are handed on by hand: avatarResult takes the finished
 * SelectAvatarActivity's result code and intent and delivers them to ProfileActivity, and the
 * image pick and crop answers are delivered to SelectAvatarActivity the same way. failWeb and
 * webUp are paired in try/finally so a failing test does not leave requests failing.
 * shakesWhileOpen checks the main looper's schedule to prove a repeating task stops with its
 * screen.
 */
package com.dorriro.onlineanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorriro.onlineanswer.ui.AchievementActivity;
import com.dorriro.onlineanswer.ui.FeedbackActivity;
import com.dorriro.onlineanswer.ui.HomeActivity;
import com.dorriro.onlineanswer.ui.MarketActivity;
import com.dorriro.onlineanswer.ui.ProfileActivity;
import com.dorriro.onlineanswer.ui.SelectAvatarActivity;
import com.dorriro.onlineanswer.ui.component.ImageCapturer;
import com.dorriro.onlineanswer.util.PreferencesUtil;
import com.dorriro.onlineanswer.wxapi.WXEntryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.Users;
import standin.WebStandIn;

public class ProfileTest extends AppTestCase {
	/** Clicks a market button and confirms its "确定购买?" question. */
	static void buy(MarketActivity m, int button) {
		click(m, button);
		// The newest AlertDialog is the 确定购买? confirmation; its positive button buys.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
	}

	/** Types into the profile's edit dialog and presses 确定. */
	static Dialog enter(Dialog d, String s) {
		((EditText) ((ViewGroup) d.findViewById(R.id.customPanel)).getChildAt(0)).setText(s);
		// button1 is the dialog's 确定; the returned dialog lets callers check whether it closed or
		// stayed open after a refusal.
		assertTrue(d.findViewById(R.id.button1).performClick());
		return d;
	}

	static ProfileActivity profile(HomeActivity home) {
		click(home, R.id.main_profile);
		ProfileActivity p = next(ProfileActivity.class);
		// Waits until the coins shown equal me().coins, i.e. the profile request has answered.
		waitFor("profile", () -> text(p, R.id.coins).equals("" + me().coins));
		return p;
	}

	/** The screen or system app the activity started last, answered like the system does. */
	static Intent started(String action) {
		// Takes the next started intent off the queue; a different action fails the assert, and no
		// started activity gives null and a NullPointerException.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(action, i.getAction());
		return i;
	}

	static void avatarResult(ProfileActivity p, Intent request, SelectAvatarActivity sel) {
		click(sel, R.id.finish);
		assertTrue(sel.isFinishing());
		// The result is passed by hand, since Robolectric does not route a finished activity's
		// result to its caller.
		shadowOf(p).receiveResult(request, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
	}

	static ListView rankList() {
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Gives null unless the latest popup exists and is showing, so waitFor can poll on it.
		return pop == null || !pop.isShowing() ? null : (ListView) pop.getContentView().findViewById(R.id.rank_list);
	}

	/** The custom avatar's picture (the grid's cells use the same id). */
	static View customAvatar(SelectAvatarActivity sel) {
		// Reached through cus_selected's parent because the custom picture shares its id with the
		// grid cells.
		return ((ViewGroup) sel.findViewById(R.id.cus_selected).getParent()).getChildAt(0);
	}

	/** Opens the screen, whose add-coins button shakes every 10 s, and closes it: no shake is left to come. */
	static void shakesWhileOpen(Class<? extends Activity> screen) {
		ActivityController<? extends Activity> ctl = Robolectric.buildActivity(screen).setup();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// After 3 s a task must still be scheduled ahead of now: the next shake.
		main.idleFor(Duration.ofSeconds(3));
		assertTrue(main.getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
		ctl.get().finish();
		ctl.pause().stop().destroy();
		main.idleFor(Duration.ofSeconds(11));
		// After finish, destroy and 11 s, longer than one shake period, nothing may be scheduled
		// in the future.
		assertFalse(main.getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
	}

	@Test
	public void marketSellsToolsAndUnlocksTheCustomAvatar() {
		HomeActivity home = home();
		me().coins = 300;
		click(home, R.id.main_market);
		MarketActivity m = next(MarketActivity.class);
		waitFor("my data", () -> text(m, R.id.coins).equals("300"));
		assertEquals("X3", text(m, R.id.help_answ_num));
		assertEquals("X1", text(m, R.id.double_score_num));
		// Prices traced from 300 coins: one help 15 (285), ten helps 150 (135), one double 20
		// (115); ten doubles are refused short by 85, so they cost 200.
		buy(m, R.id.help_buy_single);
		waitFor("help bought", () -> text(m, R.id.help_answ_num).equals("X4") && text(m, R.id.coins).equals("285"));
		buy(m, R.id.help_buy_ten);
		waitFor("10 bought", () -> text(m, R.id.help_answ_num).equals("X14") && text(m, R.id.coins).equals("135"));
		buy(m, R.id.double_buy_single);
		waitFor("double bought", () -> text(m, R.id.double_score_num).equals("X2") && text(m, R.id.coins).equals("115"));
		buy(m, R.id.double_buy_ten);
		waitFor("refusal", () -> "金币不足，还差85枚金币".equals(toast()));
		assertEquals("X2", text(m, R.id.double_score_num));
		// Unlocking the custom avatar costs 50, from 115 to 65; a second click only reports it is
		// already unlocked.
		buy(m, R.id.buy_cusicon);
		waitFor("unlocked", () -> me().cusiconUnlock == 1 && text(m, R.id.coins).equals("65"));
		click(m, R.id.buy_cusicon);
		assertEquals("已经解锁", toast());
		click(m, R.id.help_tool_10);
		assertEquals(m.getString(R.string.help_tool_10_desc), text(m, R.id.tool_description));
		click(m, R.id.cus_icon_tool);
		assertEquals(m.getString(R.string.cus_icon_desc), text(m, R.id.tool_description));
		click(m, R.id.getMoreCoins);
		next(WXEntryActivity.class);
	}

	@Test
	public void profileShowsMyDataAndChangesIt() {
		ProfileActivity p = profile(home());
		Users.User me = me();
		assertEquals("新玩家", text(p, R.id.nickname));
		assertEquals("Lv:1", text(p, R.id.level));
		assertEquals("书童", text(p, R.id.title));
		assertEquals("X3", text(p, R.id.help_answer));
		assertEquals("第" + Users.rank(me) + "名", text(p, R.id.rank));
		click(p, R.id.btn_modify_nickname);
		// A valid nickname closes the dialog, updates me() and hides the change button, since a
		// nickname may change only once.
		assertFalse(enter(dialog(), "小红").isShowing());
		waitFor("nickname", () -> "修改成功".equals(toast()) && "小红".equals(me.nickname));
		assertEquals("小红", text(p, R.id.nickname));
		assertEquals(View.GONE, p.findViewById(R.id.btn_modify_nickname).getVisibility());
		click(p, R.id.btn_modify_mobile);
		enter(dialog(), "13912345678");
		waitFor("mobile", () -> "13912345678".equals(me.mobile) && text(p, R.id.mobile).equals(me.mobile));
		click(p, R.id.btn_modify_announce);
		enter(dialog(), "放马过来");
		waitFor("motto", () -> "放马过来".equals(me.announce) && text(p, R.id.announcement).equals(me.announce));
		// Score 100000 puts the player first in the rank list; the finally restores 0 even when
		// the list never shows.
		me.score = 100000;
		try {
			click(p, R.id.rank_list);
			waitFor("rank list", () -> rankList() != null);
		} finally {
			me.score = 0;
		}
		ListView list = rankList();
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("小红", ((TextView) row.findViewById(R.id.username)).getText().toString());
		// The player's own row is drawn in the golden colour.
		assertEquals(p.getResources().getColor(R.color.golden), ((TextView) row.findViewById(R.id.username)).getCurrentTextColor());
		click(p, R.id.market);
		MarketActivity m = next(MarketActivity.class);
		assertEquals("100", text(m, R.id.coins));
		click(p, R.id.achievement);
		next(AchievementActivity.class);
		click(p, R.id.add_coins);
		next(WXEntryActivity.class);
	}

	@Test
	public void avatarAndMarketAfterTheProfileFailed() throws Exception {
		HomeActivity home = home();
		// With requests failing, the profile only toasts; clicking the avatar then starts no
		// screen.
		failWeb();
		click(home, R.id.main_profile);
		ProfileActivity p = next(ProfileActivity.class);
		try {
			waitFor("failure", () -> "数据请求失败，请重试".equals(toast()));
			click(p, R.id.avator);
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			click(p, R.id.market);
			// Buying in the market before its own data arrived must not stop the test; the finally
			// restores the requests.
			click(next(MarketActivity.class), R.id.buy_cusicon); // before the market's own request came
		} finally {
			webUp();
		}
		click(p, R.id.market);
		MarketActivity m = next(MarketActivity.class);
		waitFor("market's own request", () -> text(m, R.id.coins).equals("" + me().coins));
	}

	@Test
	public void theAddCoinsButtonsStopShakingWhenClosed() {
		shakesWhileOpen(ProfileActivity.class);
		shakesWhileOpen(MarketActivity.class);
	}

	@Test
	public void emptyInputIsRefusedAndAWrongMobileGetsTheServersMessage() {
		ProfileActivity p = profile(home());
		int[] buttons = { R.id.btn_modify_nickname, R.id.btn_modify_announce, R.id.btn_modify_mobile };
		String[] refusals = { "昵称不能为空", "挑战宣言不能为空", "手机号码不能为空" };
		// Whitespace-only input is refused in each of the three dialogs, which stay open with
		// their own message.
		for (int i = 0; i < 3; i++) {
			click(p, buttons[i]);
			assertTrue(enter(dialog(), "  ").isShowing());
			assertEquals(refusals[i], toast());
		}
		// Reuses the mobile dialog still open from the loop's last round; 12345 is sent and
		// refused by the server's message, leaving the mobile field empty.
		enter(dialog(), "12345");
		waitFor("refusal", () -> "请输入11位手机号码".equals(toast()));
		assertEquals("", text(p, R.id.mobile));
	}

	@Test
	public void nicknameChangesOnlyOnce() {
		ProfileActivity p = profile(home());
		click(p, R.id.btn_modify_nickname);
		enter(dialog(), "小红");
		waitFor("nickname", () -> "修改成功".equals(toast()));
		// The change is remembered in preferences, so a new profile screen hides the button too.
		assertTrue(PreferencesUtil.isNickNameChanged());
		ProfileActivity again = open(ProfileActivity.class);
		assertEquals(View.GONE, again.findViewById(R.id.btn_modify_nickname).getVisibility());
	}

	@Test
	public void avatarsBuiltInAndUploaded() throws Exception {
		HomeActivity home = home();
		me().cusiconUnlock = 1;
		ProfileActivity p = profile(home);
		// Picks the next of the 8 built-in icons, wrapping 7 to 0, so the choice always differs
		// from the current one.
		int icon = (me().icon + 1) % 8;
		click(p, R.id.avator);
		SelectAvatarActivity sel = next(SelectAvatarActivity.class);
		GridView grid = (GridView) sel.findViewById(R.id.avatar_grid);
		assertEquals(8, grid.getAdapter().getCount());
		grid.performItemClick(null, icon, icon);
		avatarResult(p, sel.getIntent(), sel);
		waitFor("built-in avatar", () -> me().icon == icon);

		// Writes a 300x200 red JPEG to stand as the picture chosen in the gallery.
		File picture = new File(p.getCacheDir(), "photo.jpg");
		Bitmap bmp = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(picture);
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		click(p, R.id.avator);
		SelectAvatarActivity sel2 = next(SelectAvatarActivity.class);
		// A cancelled camera result must start nothing.
		new ImageCapturer(sel2).onCaptureResult(ImageCapturer.CAMERA_REQUEST_CODE, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		click(sel2, R.id.upload);
		// Item 0 of the upload chooser picks from the gallery (ACTION_GET_CONTENT); its answer
		// leads to a crop request.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = started(Intent.ACTION_GET_CONTENT);
		shadowOf(sel2).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Intent crop = started("com.android.camera.action.CROP");
		Bitmap picked = BitmapFactory.decodeFile(crop.getData().getPath());
		// The crop is answered with a 200x200 scaled bitmap in the "data" extra, after which the
		// custom marker shows.
		Intent cropped = new Intent().putExtra("data", Bitmap.createScaledBitmap(picked, 200, 200, true));
		shadowOf(sel2).receiveResult(crop, Activity.RESULT_OK, cropped);
		assertEquals(View.VISIBLE, sel2.findViewById(R.id.cus_selected).getVisibility());
		avatarResult(p, sel2.getIntent(), sel2);
		// An icon of -1 together with a set cusIcon marks the uploaded avatar as chosen.
		waitFor("upload", () -> me().icon == -1 && me().cusIcon != null);
	}

	@Test
	public void customAvatarIsRefusedWhileLockedOrNotUploaded() {
		ProfileActivity p = profile(home());
		click(p, R.id.avator);
		SelectAvatarActivity sel = next(SelectAvatarActivity.class);
		click(sel, R.id.upload);
		// While locked, upload is refused; the custom picture is refused while nothing is
		// uploaded, and its marker stays invisible.
		assertEquals("Sorry, 请先到商店中开启自定义头像功能。", toast());
		assertTrue(customAvatar(sel).performClick());
		assertEquals("头像尚未上传", toast());
		assertEquals(View.INVISIBLE, sel.findViewById(R.id.cus_selected).getVisibility());
	}

	@Test
	public void theUploadedAvatarCanBeChosenAgain() {
		HomeActivity home = home();
		me().cusiconUnlock = 1;
		// A preset cusIcon name makes the uploaded avatar selectable without uploading again.
		me().cusIcon = "u" + me().userid + "_1.jpg";
		ProfileActivity p = profile(home);
		click(p, R.id.avator);
		SelectAvatarActivity sel = next(SelectAvatarActivity.class);
		assertEquals(View.INVISIBLE, sel.findViewById(R.id.cus_selected).getVisibility());
		assertTrue(customAvatar(sel).performClick());
		assertEquals(View.VISIBLE, sel.findViewById(R.id.cus_selected).getVisibility());
		avatarResult(p, sel.getIntent(), sel);
		waitFor("custom avatar", () -> me().icon == -1 && p.getString(R.string.operation_success).equals(toast()));
	}

	@Test
	public void achievementsListMedalsAndMyProgress() {
		HomeActivity home = home();
		click(home, R.id.btn_achievement);
		AchievementActivity a = next(AchievementActivity.class);
		waitFor("progress", () -> text(a, R.id.total_achievement).equals("当前成就值：5"));
		ListView list = (ListView) a.findViewById(R.id.list);
		assertEquals(8, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list), second = list.getAdapter().getView(1, null, list);
		assertEquals("初来乍到", ((TextView) first.findViewById(R.id.name)).getText().toString());
		assertEquals(View.VISIBLE, first.findViewById(R.id.accomplish).getVisibility());
		// The first medal is accomplished; the second shows progress 1/7.
		assertEquals("1/7", ((TextView) second.findViewById(R.id.percent_val)).getText().toString());
		// After the first load the achievement data is kept in preferences; a second opening still
		// lists the 8 medals.
		assertNotNull(PreferencesUtil.getAchievement());
		click(home, R.id.btn_achievement);
		AchievementActivity cached = next(AchievementActivity.class);
		assertEquals(8, ((ListView) cached.findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void feedbackIsPostedAndAnEmptyQuestionRefused() {
		HomeActivity home = home();
		click(home, R.id.btn_feedback);
		FeedbackActivity f = next(FeedbackActivity.class);
		((EditText) f.findViewById(R.id.link)).setText("QQ 12345");
		click(f, R.id.submit);
		// Contact alone is refused and the screen stays open; with a question too it is posted and
		// the screen closes.
		assertEquals("请填写您的意见和您的联系方式，以便于我们更好的改进产品！", toast());
		assertFalse(f.isFinishing());
		((EditText) f.findViewById(R.id.user_question)).setText("题目再多一些");
		click(f, R.id.submit);
		waitFor("sent", () -> f.isFinishing());
		assertEquals("提交成功，谢谢您的反馈", toast());
		// The feedback is stored as userid|contact|question.
		assertTrue(WebStandIn.feedback.contains(me().userid + "|QQ 12345|题目再多一些"));
	}
}
