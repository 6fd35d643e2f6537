package com.garrania;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.cn.garrania.sanguo.qq.TowerActivity;
import com.garrania.plugin.Bridge;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import server.UpdateServer;

/** For each test: the server stand-in on a folder of its own, and the app's static state laid anew. */
public class Harness extends ExternalResource {
	public static final String SERVER = System.getProperty("sanguo.server");
	public File root;
	public UpdateServer server;

	@Override
	protected void before() throws Exception {
		root = Files.createTempDirectory("www").toFile();
		server = new UpdateServer(root);
		Field plugin = Bridge.class.getDeclaredField("sPlugin");
		plugin.setAccessible(true);
		plugin.set(null, null);
	}

	@Override
	protected void after() {
		server.stop();
	}

	public void write(String path, byte[] data) throws Exception {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	public void write(String path, String text) throws Exception {
		write(path, text.getBytes("UTF-8"));
	}

	/** The server version file with one item for this app, its APK at version apkVersion. */
	public void serverVersion(int apkVersion) throws Exception {
		serverVersion("qq", apkVersion);
	}

	public void serverVersion(String tag, int apkVersion) throws Exception {
		write("sanguoUpgrade/cn/xml/" + tag + "/serverVersion.xml", "<versions><item target=\"android\" resolution=\"800x480\" tag=\"release\" version=\""
				+ apkVersion + "\" apk=\"" + SERVER + "/apk/sanguo.apk\" res=\"" + SERVER + "/res/\"/></versions>");
	}

	/** The resource list at version, as resVersion.zip and resVersion.xml, with name and content pairs. */
	public void resources(int version, String... files) throws Exception {
		StringBuilder xml = new StringBuilder("<resVersion version=\"" + version + "\">"
				+ "<file name=\"resVersion.xml\" md5=\"\" size=\"0\"/>");
		for (int i = 0; i < files.length; i += 2) {
			write("res/" + files[i], files[i + 1]);
			xml.append("<file name=\"" + files[i] + "\" md5=\"" + UpdateServer.md5(files[i + 1]) + "\" size=\""
					+ files[i + 1].length() + "\"/>");
		}
		xml.append("</resVersion>");
		write("res/resVersion.xml", xml.toString());
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "res/resVersion.zip")));
		zip.putNextEntry(new ZipEntry("resVersion.xml"));
		zip.write(xml.toString().getBytes("UTF-8"));
		zip.close();
	}

	/** A saved QQ session, valid for an hour, as PluginQQ keeps it. */
	public static void saveSession(String openid) throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("app", 0).edit().putString("openid", openid)
				.putString("access_token", "TOKEN1").putLong("expires_in", System.currentTimeMillis() + 3600000)
				.putString("login_back_info", new JSONObject().put("pf", "qq_m_qq").put("pfkey", "K")
						.put("pay_token", "P").toString()).commit();
	}

	/** The update dialog that shows, once it shows. */
	public static Dialog dialog() throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	/** The next activity that activity starts, once it starts one. */
	public static Intent started(final Activity activity) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The messages of a log tag. */
	public static List<String> log(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	public ActivityController<TowerActivity> startApp() {
		return Robolectric.buildActivity(TowerActivity.class).setup();
	}

	/** Runs the main looper until check holds, for 10 s at most. */
	public static void until(Callable<Boolean> check) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (check.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Runs action and asserts that it calls System.exit. */
	public static void assertExits(Runnable action) {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			action.run();
			fail("no exit");
		} catch (SecurityException e) {
			assertTrue(e.getMessage().equals("exit"));
		} finally {
			System.setSecurityManager(null);
		}
	}
}
