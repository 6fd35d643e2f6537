/*
 * Drives the QQ plugin through the app's start screen and game screen under Robolectric, with the
 * Harness rule running the local update and token server and the classes under stubs taking the
 * place of QQ sign-in, payment, analytics and the Lua bridge. Most tests first call signIn, which
 * serves server and resource version 1, so no update dialog stands in the way. Answers to the game
 * script are read from the bridge's log as "<callback id> <value>", and analytics calls from the
 * ReYun log, so each assertion checks the last or all entries there. Session values are checked
 * through the "app" preferences, which the plugin writes and the tests read back.
 */
package com.garrania.plugin;

import static com.garrania.Harness.assertExits;
import static com.garrania.Harness.log;
import static com.garrania.Harness.started;
import static com.garrania.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.cn.garrania.sanguo.qq.R;
import com.cn.garrania.sanguo.qq.TowerActivity;
import com.garrania.Harness;
import com.garrania.support.DeviceUuidFactory;
import com.garrania.support.GameActivity;
import com.reyun.sdk.ReYun;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class PluginQQTest {
	@Rule
	public Harness h = new Harness();

	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Holds the plugin's saved session (openid, access_token, expires_in, login_back_info); tests
	 * read it to learn which openid the sign-in produced.
	 */
	private final SharedPreferences prefs = ctx.getSharedPreferences("app", 0);

	/** Signs in from the start, resources up to date, and opens the game screen. */
	private ActivityController<GameActivity> signIn() throws Exception {
		h.serverVersion(1);
		h.resources(1);
		// started gives the intent the start screen launched, and setup runs the game screen
		// through create, start and resume with it.
		return Robolectric.buildActivity(GameActivity.class, started(h.startApp().get())).setup();
	}

	/** What the game script's callback got last. */
	private static String lua() {
		List<String> calls = log(Cocos2dxLuaJavaBridge.TAG);
		// Null when no callback has been logged yet, which tests use to assert that the script got
		// no answer at all.
		return calls.isEmpty() ? null : calls.get(calls.size() - 1);
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, so toasts and callbacks posted by a purchase
		// exist before they are asserted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void signInWithoutSessionSavesItAndAsksTokenService() throws Exception {
		h.serverVersion(1);
		h.resources(1);
		TowerActivity app = h.startApp().get();
		Robolectric.buildActivity(GameActivity.class, started(app)).setup();
		// With no saved session the start screen shows no tips view, unlike
		// savedValidSessionIsReused, where one is found.
		assertNull(app.findViewById(R.id.tipTex));
		String openid = prefs.getString("openid", "");
		assertFalse(openid.isEmpty());
		assertFalse(prefs.getString("access_token", "").isEmpty());
		// expires_in is stored as an absolute time in milliseconds, so a fresh session must lie in
		// the future.
		assertTrue(prefs.getLong("expires_in", 0) > System.currentTimeMillis());
		assertTrue(new JSONObject(prefs.getString("login_back_info", "{}")).has("pay_token"));
		// The login query is signed with md5(openid + salt), the same check UpdateServer runs
		// before answering with feedback 1000.
		assertTrue(h.server.requests.toString().contains(
				"/login?from=qq&sign=" + UpdateServer.md5(openid + "YOUR_SIGN_SALT") + "&uid=" + openid + "&"));

		Bridge.login("", 7);
		assertEquals("7 {\"feedback\":1000,\"uid\":\"" + openid + "\"}", lua());
		// Logging out the shared Tencent session invalidates it, so the next script login makes
		// the app exit instead of answering.
		PluginQQ.mTencent.logout(ctx);
		assertExits(new Runnable() {
			public void run() {
				Bridge.login("", 7);
			}
		});
	}

	@Test
	public void savedValidSessionIsReused() throws Exception {
		Harness.saveSession("OPENID1");
		h.serverVersion(1);
		h.resources(1);
		TowerActivity app = h.startApp().get();
		started(app);
		assertNotNull(app.findViewById(R.id.tipTex));
		assertEquals("OPENID1", prefs.getString("openid", null));
		// The saved openid goes out as uid and its token as sessionId, and the openid is kept
		// rather than replaced by a new sign-in.
		assertTrue(h.server.requests.toString().contains("&uid=OPENID1&sessionId=TOKEN1&"));
	}

	@Test
	public void tokenServiceRefusalOrAnswerWithoutFeedbackLeavesScriptWithoutLogin() throws Exception {
		for (String answer : new String[] {"{\"feedback\":1005}", "{}"}) {
			// A file written at "login" is served as-is, since UpdateServer prefers an existing
			// file over computing a signed answer.
			h.write("login", answer);
			signIn();
			Bridge.login("", 7);
			// Both a refusal (feedback 1005) and an answer lacking feedback leave the callback
			// with the text null.
			assertEquals("7 null", lua());
		}
	}

	@Test
	public void gameScreenHandsItselfToBridgeAndPassesLifecycleOn() throws Exception {
		ActivityController<GameActivity> game = signIn();
		assertSame(game.get(), GameActivity.getMainActivity());
		game.pause().resume();
		// The first resume comes from setup, then pause and resume are each forwarded to the
		// plugin once, in order.
		assertEquals(Arrays.asList("resume", "pause", "resume"), log("qq"));
		Bridge.purchase("not json", 4);
		idle();
		// Order text that is not JSON gets an empty answer after the main looper has run.
		assertEquals("4 ", lua());
	}

	@Test
	public void purchaseGoesThroughPaymentPlugin() throws Exception {
		signIn();
		String order = "{\"ret\":0,\"url_params\":\"/v1/r/1450\",\"app_ext_1\":60,\"product_id\":\"p60\",\"price\":6}";
		Bridge.purchase(order, 5);
		idle();
		// Before com.tencent.unipay is installed, the purchase stops at this toast without
		// reaching the payment API.
		assertEquals("请安装腾讯支付安全插件", ShadowToast.getTextOfLatestToast());

		PackageInfo unipay = new PackageInfo();
		unipay.packageName = "com.tencent.unipay";
		shadowOf(ctx.getPackageManager()).installPackage(unipay);
		Bridge.purchase(order, 5);
		idle();
		// The payment API answers every order unpaid with result code 1 and pay state 1, which the
		// plugin shows as a toast.
		assertEquals("1 payState 1 unpaid", ShadowToast.getTextOfLatestToast());
		// An unpaid result sends nothing to the script.
		assertNull(lua());

		// sPlugin is private, so reflection is the way to reach the plugin's payment callback and
		// feed it a success with saveNum 60.
		Field plugin = Bridge.class.getDeclaredField("sPlugin");
		plugin.setAccessible(true);
		((PluginQQ) plugin.get(null)).unipayStubCallBack.UnipayCallBack(0, 0, 0, 0, 60, "", "");
		// The success answer carries errorno 0, 60 coins and vipscroe, and the order's product_id
		// p60 as pid.
		assertEquals("5 {\"errorno\":0,\"errorMsg\":\"成功\",\"coins\":60,\"pid\":\"p60\",\"vipscroe\":60}", lua());

		String openid = prefs.getString("openid", null);
		// An order with ret 1 is treated as an expired sign-in: a toast asks to log in again and a
		// new session replaces the openid.
		Bridge.purchase("{\"ret\":1}", 6);
		idle();
		assertEquals("登陆已失效，请重新登陆", ShadowToast.getTextOfLatestToast());
		assertNotEquals(openid, prefs.getString("openid", null));
	}

	@Test
	public void scriptCallsGetTheirAnswers() throws Exception {
		signIn();
		final String openid = prefs.getString("openid", null);
		Bridge.switchAccount("", 8);
		// The switched account's answer can arrive later, so the test waits for the first callback
		// before reading preferences.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return lua() != null;
			}
		});
		String switched = prefs.getString("openid", null);
		assertNotEquals(openid, switched);
		assertEquals("8 {\"feedback\":1000,\"uid\":\"" + switched + "\"}", lua());
		assertEquals(switched, new JSONObject(Bridge.getUserInfo()).getString("openid"));
		Bridge.quickStart(9);
		assertEquals("9 ", lua());
		Bridge.antiAddictionQuery("u1", "t1", 10);
		assertEquals("10 ", lua());

		// Each analytics call is checked in the ReYun log: the login uses the current openid, role
		// level 12 and zone 3.
		Bridge.onLoginSuccessed("{\"roleId\":\"r1\",\"roleLevel\":\"12\",\"zoneId\":3}");
		Bridge.addEconomy("{\"itemName\":\"gem\",\"itemAmount\":2,\"itemTotalPrice\":1.5,\"level\":12}");
		Bridge.addQuest("{\"questId\":\"q1\",\"status\":\"c\",\"questType\":\"main\",\"level\":12}");
		Bridge.addQuest("{\"questId\":\"q2\",\"status\":\"x\",\"questType\":\"main\",\"level\":12}");
		Bridge.addEvent("open", "{\"k\":\"v\"}");
		// Only q1 appears: the quest with status "x" is not reported, and the event's JSON becomes
		// the map printed as {k=v}.
		assertEquals(Arrays.asList("login " + switched + " 12 3", "economy gem 2 1.5 12", "quest q1 c main 12",
				"event open {k=v}"), log(ReYun.TAG));

		// Downloaded resources live in .update/RES/ under the app's files folder.
		assertEquals(ctx.getFilesDir() + "/.update/RES/", Bridge.getWritablePath());
		assertEquals(1, Bridge.getResVesion());
		assertEquals(DeviceUuidFactory.getIMEI(ctx), Bridge.getHashedDeviceId());
		assertEquals("qq", Bridge.metaData("UPDATE_TAG"));
		assertEquals("qq", Bridge.platformTag());
		assertFalse(Bridge.isQihu360() || Bridge.isBaidu91() || Bridge.isTest());
		assertEquals(1, Bridge.getAPKVersion());
		assertTrue(Bridge.checkNetwork());
		assertEquals("qq", Bridge.getSubChannel());
	}
}
