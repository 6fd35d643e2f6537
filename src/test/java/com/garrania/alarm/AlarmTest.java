/*
 * Checks alarm scheduling against a fresh Harness server. One test starts the app with two listed
 * alarms and expects the earlier one armed with its extras, along with the stored list URL and the
 * default delay seed. The other calls AlarmReceiver directly with the app in the background and
 * then in the foreground. It expects a list fetch and re-arm for each call and a notification only
 * for the background call with notifyType 1.
 */
package com.garrania.alarm;

import static com.garrania.Harness.dialog;
import static com.garrania.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cn.garrania.sanguo.qq.TowerActivity;
import com.garrania.Harness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	@Rule
	public Harness h = new Harness();

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
	private final String listUrl = Harness.SERVER + "/sanguoUpgrade/cn/xml/alarmList.data";
	/**
	 * An hour ahead keeps "soon" in the future; near midnight, its HH:mm rolls to tomorrow, which
	 * is still the same instant.
	 */
	private final long soon = System.currentTimeMillis() + 3600000;

	/** Two alarms on the server: "soon" in an hour and "late" in two. */
	private void alarmList() throws Exception {
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
		// "late" is listed first, so picking "soon" shows the choice is made by time, not by list
		// order.
		h.write("sanguoUpgrade/cn/xml/alarmList.data", "[{\"alarm_name\":\"late\",\"time\":\"" + hm.format(new Date(soon + 3600000))
				+ "\",\"title\":\"T2\",\"content\":\"C2\",\"notifyType\":2},{\"alarm_name\":\"soon\",\"time\":\""
				+ hm.format(new Date(soon)) + "\",\"title\":\"T1\",\"content\":\"C1\",\"notifyType\":1}]");
	}

	private Intent alarm(int notifyType) {
		return new Intent(ctx, AlarmReceiver.class).putExtra("alarm_name", "soon").putExtra("title", "T1")
				.putExtra("content", "C1").putExtra("notifyType", notifyType);
	}

	private void appIn(int importance) {
		// The process info carries this package's name, so the app's own process reports the
		// chosen importance to anything that queries running processes.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(ctx.getPackageName(), 1, null);
		process.importance = importance;
		shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
	}

	@Test
	public void startArmsNextAlarmFromServedList() throws Exception {
		alarmList();
		// A newer APK and resource version on the server bring up the update dialog; waiting for
		// it gives start-up time to fetch the list and arm the alarm.
		h.serverVersion(1);
		h.resources(2, "script/a.lua", "print(1)");
		h.startApp();
		dialog();
		ShadowAlarmManager.ScheduledAlarm next = shadowOf(am).getNextScheduledAlarm();
		Intent intent = shadowOf(next.operation).getSavedIntent();
		assertEquals("soon", intent.getStringExtra("alarm_name"));
		assertEquals("T1", intent.getStringExtra("title"));
		assertEquals(1, intent.getIntExtra("notifyType", 0));
		// Seconds are set to zero in MyAlarm, so the trigger falls within the minute before soon.
		assertTrue(next.getTriggerAtMs() > soon - 60000 && next.getTriggerAtMs() <= soon);
		assertEquals(listUrl, ctx.getSharedPreferences("app", 0).getString("alarmListURL", null));
		// Nothing stored "delaytimename", so the default of 600000 ms is read.
		assertEquals(600000, MyAlarm.getDelayTimeSeed(ctx));
	}

	@Test
	public void receiverReArmsAndNotifiesOnlyInBackground() throws Exception {
		alarmList();
		// A delay seed of 1 keeps the receiver's random wait before re-arming to at most 1 ms, so
		// the test doesn't stall.
		ctx.getSharedPreferences("app", 0).edit().putString("alarmListURL", listUrl).putLong("delaytimename", 1).commit();
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		new AlarmReceiver().onReceive(ctx, alarm(1));
		new AlarmReceiver().onReceive(ctx, alarm(-1));
		appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		new AlarmReceiver().onReceive(ctx, alarm(2));
		// Three server requests expects one list fetch per onReceive call, and a scheduled alarm
		// shows that re-arming happened.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return h.server.requests.size() == 3 && shadowOf(am).getNextScheduledAlarm() != null;
			}
		});
		// Only the background call with notifyType 1 should notify; notifyType -1 and the
		// foreground call with 2 should not.
		assertEquals(1, shadowOf(nm).size());
		Notification notification = shadowOf(nm).getNotification(1);
		assertNotNull(notification);
		assertNull(shadowOf(nm).getNotification(2));
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		// Tapping the notification must open TowerActivity, checked by resolving the saved intent
		// through the package manager.
		assertEquals(TowerActivity.class.getName(), ctx.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
	}
}
