/*
 * Drives the earn-coins screen WXEntryActivity under Robolectric: sharing to WeChat and Weibo,
 * paying, the offer wall, the SOS share from single mode and its onResp callback. earnCoins opens
 * the screen from Home and waits until the coins it shows match me().coins. Most tests then check
 * that both me().coins and the screen's figure stay unchanged where nothing should be earned. resp
 * builds a response carrying only an error code for onResp, and sounds reads SoundManager's
 * private static map by reflection so a test can clear it and see which sounds are loaded again.
 */
package com.dorriro.onlineanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorriro.onlineanswer.logic.SoundManager;
import com.dorriro.onlineanswer.ui.HomeActivity;
import com.dorriro.onlineanswer.ui.SingleStageActivity;
import com.dorriro.onlineanswer.ui.view.CustomAlertDialog;
import com.dorriro.onlineanswer.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.BaseResp;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ShareTest extends AppTestCase {
	/** The earn-coins screen opened from Home's share, once it shows the user's coins. */
	private static WXEntryActivity earnCoins() {
		click(home(), R.id.share);
		WXEntryActivity share = next(WXEntryActivity.class);
		waitFor("coins", () -> coins(share) == me().coins);
		return share;
	}

	private static int coins(Activity share) {
		return Integer.parseInt(((TextView) share.findViewById(R.id.my_coins)).getText().toString());
	}

	private static BaseResp resp(int errCode) {
		BaseResp resp = new BaseResp() {
		};
		resp.errCode = errCode;
		return resp;
	}

	/** The view a CustomAlertDialog shows in its custom panel. */
	private static View panel() {
		return ((ViewGroup) dialog().findViewById(R.id.customPanel)).getChildAt(0);
	}

	/** SoundManager's loaded sounds: a sound played since clear() is in it again. */
	@SuppressWarnings("unchecked")
	private static Map<Integer, Integer> sounds() throws Exception {
		Field f = SoundManager.class.getDeclaredField("sounds");
		f.setAccessible(true);
		// The field is static, so it is read with a null instance.
		return (Map<Integer, Integer>) f.get(null);
	}

	@Test
	public void showsMyCoins() {
		HomeActivity home = home();
		// Set before opening, so the screen must show 137.
		me().coins = 137;
		click(home, R.id.share);
		WXEntryActivity share = next(WXEntryActivity.class);
		waitFor("coins", () -> coins(share) == 137);
	}

	@Test
	public void sharesReachTheStandIns() {
		WXEntryActivity share = earnCoins();
		int before = me().coins;
		click(share, R.id.share_weixin);
		// WeChat is not installed on the test device, so sharing is refused at once.
		assertEquals("微信未安装，无法分享", toast());
		click(share, R.id.share_sina);
		waitFor("weibo", () -> "微博授权服务不可用".equals(toast()));
		idle(100);
		assertEquals(before, me().coins);
		assertEquals(before, coins(share));
	}

	@Test
	public void buyingCoinsStaysUnpaid() {
		WXEntryActivity share = earnCoins();
		int before = me().coins;
		for (int id : new int[] { R.id.pay1, R.id.pay2, R.id.pay5 }) {
			click(share, id);
			waitFor("pay answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			// Each pay button answers with an alert reporting fail, and coins stay unchanged.
			assertEquals("返回代码是:fail", shadowOf(alert).getMessage());
			alert.dismiss();
		}
		idle(100);
		assertEquals(before, me().coins);
		assertEquals(before, coins(share));
	}

	@Test
	public void offerWallAddsNothing() {
		WXEntryActivity share = earnCoins();
		int before = me().coins;
		click(share, R.id.wall);
		assertTrue(dialog() instanceof CustomAlertDialog && dialog().isShowing());
		assertEquals("暂无积分墙任务", ((TextView) panel()).getText().toString());
		assertEquals(0, WXEntryActivity.offerOldPoints);
		assertEquals(before, me().coins);
		assertEquals(before, coins(share));
	}

	@Test
	public void sosFromSingleModeReachesWeChat() {
		click(home(), R.id.singleVEnter);
		SingleStageActivity single = next(SingleStageActivity.class);
		click(single, R.id.sos);
		((ListView) panel()).performItemClick(null, 0, 0);
		WXEntryActivity sos = next(WXEntryActivity.class);
		assertEquals("微信未安装，无法分享", toast());
		assertTrue(sos.isFinishing());
	}

	@Test
	public void weChatAnswers() throws Exception {
		WXEntryActivity share = earnCoins();
		int before = me().coins;
		// Cleared first so that finding R.raw.coin afterwards proves the coin sound was played.
		sounds().clear();
		share.onResp(resp(BaseResp.ErrCode.ERR_OK));
		waitFor("share bonus", () -> coins(share) == before + 10);
		assertEquals(before + 10, me().coins);
		assertEquals("分享成功，金币+ 10", toast());
		assertTrue(sounds().containsKey(R.raw.coin));
		// A second successful share on the same day is refused and adds nothing.
		share.onResp(resp(BaseResp.ErrCode.ERR_OK));
		waitFor("refusal", () -> toast().startsWith("今天已通过微信朋友圈分享过了"));
		assertEquals(before + 10, me().coins);
		assertEquals(before + 10, coins(share));
		// A denied answer only toasts errcode_deny; the screen stays open.
		share.onResp(resp(BaseResp.ErrCode.ERR_AUTH_DENIED));
		assertEquals(share.getString(R.string.errcode_deny), toast());
		assertFalse(share.isFinishing());
		// Opened with a "from" extra naming SingleStageActivity, a success reports sos_success and
		// sets RESULT_OK for the caller.
		WXEntryActivity sos = open(WXEntryActivity.class, new Intent(share, WXEntryActivity.class)
				.putExtra("from", SingleStageActivity.class.getName()).putExtra("filePath", share.getCacheDir() + "/sos.png"));
		sos.onResp(resp(BaseResp.ErrCode.ERR_OK));
		assertEquals(share.getString(R.string.sos_success), toast());
		assertEquals(Activity.RESULT_OK, shadowOf(sos).getResultCode());
	}

	@Test
	public void aFailedShareReportIsSentOnce() throws Exception {
		WXEntryActivity share = earnCoins();
		failWeb();
		share.onResp(resp(BaseResp.ErrCode.ERR_OK));
		// Stops early on a second failed post, then idles 300 ms so a late repeat would still be
		// counted before the assert.
		waitFor("failure", () -> failedPosts.size() > 1 || share.getString(R.string.share_fail).equals(toast()));
		idle(300);
		assertEquals(1, failedPosts.size());
	}

	@Test
	public void weiboUsesASavedSignInWhileItLasts() {
		WXEntryActivity share = earnCoins();
		SharedPreferences sp = share.getSharedPreferences("weibo_token", Context.MODE_PRIVATE);
		// An expire of "0" leaves the saved sign-in unused and asks to sign in again; with 3600
		// the saved token is used, sharing starts and the upload fails.
		sp.edit().putString("token", "t").putString("expire", "0").commit();
		click(share, R.id.share_sina);
		waitFor("sign-in", () -> "微博授权服务不可用".equals(toast()));
		sp.edit().putString("expire", "3600").commit();
		click(share, R.id.share_sina);
		waitFor("upload", () -> share.getString(R.string.share_fail).equals(toast()));
		assertTrue(ShadowToast.showedToast(share.getString(R.string.sharing)));
	}
}
