/*
 * Exercises the start screen's update flow under Robolectric: keeping or wiping the .update folder
 * by recorded APK version, the offline retry dialog, the test-device configuration, APK upgrades
 * checked by signature, and resource downloads checked by MD5. Each test sets what the Harness
 * server answers (server version, resource list and files, raw files), starts the app, and then
 * acts on the dialog that appears. Results are read from files under .update and Downloads, from
 * the "app" and "resverions" preferences, and from the intents the start screen launches.
 */
package com.garrania.support;

import static com.garrania.Harness.assertExits;
import static com.garrania.Harness.dialog;
import static com.garrania.Harness.log;
import static com.garrania.Harness.started;
import static com.garrania.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.cn.garrania.sanguo.qq.R;
import com.cn.garrania.sanguo.qq.TowerActivity;
import com.garrania.Harness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
	@Rule
	public Harness h = new Harness();

	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Folder that holds downloaded resources and survives restarts unless a new APK runs for the
	 * first time.
	 */
	private final File update = new File(ctx.getFilesDir(), ".update");

	private SharedPreferences prefs() {
		return ctx.getSharedPreferences("app", 0);
	}

	private static void click(Dialog dlg, int id) {
		dlg.getWindow().findViewById(id).performClick();
	}

	private static String message(Dialog dlg) {
		// Dialog messages are shown in the view with id exitGameBackground, so its text is what
		// the tests match sizes against.
		return ((TextView) dlg.getWindow().findViewById(R.id.exitGameBackground)).getText().toString();
	}

	/**
	 * The cancel button of each dialog is expected to end the app, which assertExits checks.
	 */
	private static void assertCancelExits(final Dialog dlg) {
		assertExits(new Runnable() {
			public void run() {
				click(dlg, R.id.btn_cancel);
			}
		});
	}

	@Test
	public void loadingScreenKeepsUpdateFolderAndBackGoesHome() throws Exception {
		// Recorded version 1 equals the APK version (getAPKVersion gives 1), so this start is not
		// a first run and kept.lua must survive.
		prefs().edit().putString("target", "android").putString("resolution", "800x480").putInt("version", 1)
				.putString("tag", "release").commit();
		new File(update, "script").mkdirs();
		new File(update, "script/kept.lua").createNewFile();
		h.serverVersion(1);
		h.resources(2, "script/a.lua", "print(1)");
		TowerActivity app = h.startApp().get();
		dialog();
		assertNotNull(app.findViewById(R.id.tipTex));
		// Starting also puts a .nomedia file in the update folder.
		assertTrue(new File(update, ".nomedia").exists());
		assertTrue(new File(update, "script/kept.lua").exists());

		assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// Back is consumed and sends the user to the home screen instead of closing the start
		// screen.
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void firstRunOfNewApkWipesUpdateFolder() throws Exception {
		// Version 0 differs from the APK's 1, so the start counts as the first run of a new APK:
		// old files go, version becomes 1 and target and tag are reset to android and release.
		prefs().edit().putInt("version", 0).commit();
		update.mkdirs();
		new File(update, "old.lua").createNewFile();
		h.serverVersion(1);
		h.resources(2, "script/a.lua", "print(1)");
		h.startApp();
		dialog();
		assertFalse(new File(update, "old.lua").exists());
		assertEquals(1, prefs().getInt("version", 0));
		assertEquals("android", prefs().getString("target", null));
		assertEquals("release", prefs().getString("tag", null));
	}

	@Test
	public void noNetworkOffersRetryAndExit() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored after the offline case.
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		h.serverVersion(1);
		h.resources(2, "script/a.lua", "print(1)");
		h.startApp();
		Dialog offline = dialog();
		// While offline the start screen stops at the retry dialog before creating the update
		// folder.
		assertFalse(update.exists());
		assertCancelExits(offline);

		shadowOf(cm).setActiveNetworkInfo(network);
		click(offline, R.id.btn_ok);
		// After the network returns, retry moves on to a new dialog (resources 2 offer an update)
		// and the folder now exists.
		assertTrue(dialog() != offline);
		assertTrue(update.exists());
	}

	@Test
	public void testDeviceTakesConfigTagAndLoginServer() throws Exception {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// This id is the second entry of nameList below, so the device counts as a test device.
		shadowOf(tm).setDeviceId("860000000000002");
		h.write("sanguoUpgrade/cn/xml/config.data", "{\"isTest\":true,\"nameList\":\"860000000000001,860000000000002\","
				+ "\"testURL\":\"" + Harness.SERVER + "/test/login\",\"tag\":\"beta\"}");
		h.serverVersion("beta", 1);
		h.resources(1);
		started(h.startApp().get());
		String requests = h.server.requests.toString();
		// The beta tag from the configuration moves the version file to the beta folder, and login
		// goes to testURL with the device id.
		assertTrue(requests.contains("/sanguoUpgrade/cn/xml/beta/serverVersion.xml?"));
		assertTrue(requests.contains("/test/login?from=qq&"));
		assertTrue(requests.contains("deviceId=860000000000002"));

		h.server.requests.clear();
		// A second start still reads the beta version file.
		started(h.startApp().get());
		assertTrue(h.server.requests.toString().contains("/sanguoUpgrade/cn/xml/beta/serverVersion.xml?"));
	}

	@Test
	public void newerApkSignedAlikeIsHandedToInstaller() throws Exception {
		// Server version 2 is newer than the APK's 1, so the start screen offers an APK download.
		h.serverVersion(2);
		h.write("apk/sanguo.apk", new byte[2 * 1024 * 1024]);
		Signature[] signatures = {new Signature("0a0b0c")};
		PackageManager pm = ctx.getPackageManager();
		// Giving the installed package and the downloaded archive the same signature is what lets
		// the installer be started.
		shadowOf(pm).getInternalMutablePackageInfo(ctx.getPackageName()).signatures = signatures;
		PackageInfo archive = new PackageInfo();
		archive.packageName = ctx.getPackageName();
		archive.signatures = signatures;
		String apk = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/SanguoQunFang.apk";
		shadowOf(pm).setPackageArchiveInfo(apk, archive);
		TowerActivity app = h.startApp().get();
		Dialog dlg = dialog();
		// 2 * 1024 * 1024 bytes are reported as 2M.
		assertTrue(message(dlg).contains("大小为2M"));
		assertCancelExits(dlg);

		click(dlg, R.id.btn_ok);
		Intent install = started(app);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(2 * 1024 * 1024, new File(apk).length());
		assertEquals(100, ((android.widget.ProgressBar) app.findViewById(R.id.progressBar)).getProgress());
		// After the full 2 MiB file is saved to Downloads and the installer is opened, the start
		// screen finishes.
		assertTrue(app.isFinishing());
	}

	@Test
	public void newerApkSignedOtherwiseIsDeleted() throws Exception {
		h.serverVersion(2);
		// No signatures are set here, so the check fails, the download is deleted and no installer
		// starts.
		h.write("apk/sanguo.apk", new byte[1024]);
		TowerActivity app = h.startApp().get();
		click(dialog(), R.id.btn_ok);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return log("Main").contains("apk signature mismatch !!");
			}
		});
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "SanguoQunFang.apk").exists());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void newerResourcesAreDownloadedCheckedAndSaved() throws Exception {
		// A saved session lets the start screen go on to the game screen once resources are in
		// place.
		Harness.saveSession("OPENID1");
		char[] big = new char[1536 * 1024];
		Arrays.fill(big, 'x');
		h.serverVersion(1);
		h.resources(2, "script/a.lua", "print(1)", "img/big.dat", new String(big));
		TowerActivity app = h.startApp().get();
		Dialog dlg = dialog();
		// 1536 * 1024 bytes plus the 8 bytes of print(1) are 1572872 bytes, 1572872 / 1048576 =
		// 1.500008, shown as 1.50M.
		assertTrue(message(dlg).contains("1.50M"));
		assertCancelExits(dlg);

		click(dlg, R.id.btn_ok);
		assertEquals(GameActivity.class.getName(), started(app).getComponent().getClassName());
		assertEquals("print(1)", new String(Files.readAllBytes(new File(update, "script/a.lua").toPath()), "UTF-8"));
		// Files are written to a name ending in "temp" first; after the check only the final name
		// remains.
		assertFalse(new File(update, "script/a.luatemp").exists());
		// Each saved file's MD5 is recorded in "resverions" under its path, and resversion becomes
		// the offered 2.
		assertEquals(UpdateServer.md5("print(1)"), ctx.getSharedPreferences("resverions", 0).getString("script/a.lua", null));
		assertEquals(2, prefs().getInt("resversion", 0));
		assertTrue(Arrays.asList(app.getResources().getStringArray(R.array.tips))
				.contains(((TextView) app.findViewById(R.id.tipTex)).getText().toString()));
		assertEquals("游戏更新中请勿关闭……100%", ((TextView) app.findViewById(R.id.updating_label)).getText().toString());
	}

	@Test
	public void badMd5StopsUpdateAndSavesNothing() throws Exception {
		h.serverVersion(1);
		h.resources(2, "script/a.lua", "print(1)");
		// The served file no longer matches the MD5 in the resource list, so the check must fail.
		h.write("res/script/a.lua", "tampered");
		TowerActivity app = h.startApp().get();
		click(dialog(), R.id.btn_ok);
		started(app);
		assertFalse(new File(update, "script/a.lua").exists());
		assertFalse(new File(update, "script/a.luatemp").exists());
		assertNull(ctx.getSharedPreferences("resverions", 0).getString("script/a.lua", null));
		// resversion stays 1 instead of the offered 2, and no file or MD5 entry is kept.
		assertEquals(1, prefs().getInt("resversion", 0));
	}
}
