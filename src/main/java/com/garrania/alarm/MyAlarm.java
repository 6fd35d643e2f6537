/*
 * Fetches the alarm list as JSON from the URL stored under "alarmListURL" in the "app"
 * preferences, or from ALARM_LIST_URL if none is stored. It finds the entry whose next HH:mm
 * occurrence comes soonest and arms one wake-up broadcast to AlarmReceiver with that entry's name,
 * title, content and notifyType. initAlarm simply passes the application context to
 * registerAwakeService. The HTTP request runs on the calling thread.
 */
package com.garrania.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.hireal.utils.HttpUtil;
import com.hireal.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * The wake-up alarms. The alarm list on the update server is a JSON array of
 * {@code {"alarm_name", "time": "HH:mm", "title", "content", "notifyType"}}; the next one to come
 * is armed as a broadcast to AlarmReceiver.
 */
public class MyAlarm {
	/**
	 * The "sanguo.server" system property, when set, replaces the host part of the URL.
	 */
	public static final String ALARM_LIST_URL = System.getProperty("sanguo.server", "http://203.0.113.2")
			+ "/sanguoUpgrade/cn/xml/alarmList.data";
	/** The upper bound in ms of AlarmReceiver's random wait before it re-arms. */
	public static final long DelayTimeSeed = 600000;

	public static void initAlarm(Activity activity) {
		registerAwakeService(activity.getApplicationContext());
	}

	public static long getDelayTimeSeed(Context context) {
		return context.getSharedPreferences("app", Context.MODE_PRIVATE).getLong("delaytimename", DelayTimeSeed);
	}

	public static void registerAwakeService(Context context) {
		String url = context.getSharedPreferences("app", Context.MODE_PRIVATE).getString("alarmListURL", ALARM_LIST_URL);
		try {
			// A failed request yields "[]", so no alarm is armed; a body that is not a JSON array
			// throws the JSONException caught below.
			JSONArray alarms = new JSONArray(HttpUtil.get(url, "[]"));
			JSONObject next = null;
			long nextTime = 0;
			for (int i = 0; i < alarms.length(); i++) {
				JSONObject alarm = alarms.getJSONObject(i);
				// A time without a colon or with non-digit parts throws an unchecked exception,
				// which the catch below does not handle.
				String[] time = alarm.getString("time").split(":");
				Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
				c.set(Calendar.MINUTE, Integer.parseInt(time[1]));
				c.set(Calendar.SECOND, 0);
				// If now is 14:30, "09:15" has passed today and moves to 09:15 tomorrow, while
				// "18:00" stays today.
				if (c.getTimeInMillis() <= System.currentTimeMillis()) {
					c.add(Calendar.DAY_OF_MONTH, 1);
				}
				// The strict comparison means that when two entries share a time, the first one
				// listed wins.
				if (next == null || c.getTimeInMillis() < nextTime) {
					next = alarm;
					nextTime = c.getTimeInMillis();
				}
			}
			if (next == null) {
				return;
			}
			Intent intent = new Intent(context, AlarmReceiver.class);
			intent.putExtra("alarm_name", next.getString("alarm_name"));
			intent.putExtra("title", next.getString("title"));
			intent.putExtra("content", next.getString("content"));
			intent.putExtra("notifyType", next.getInt("notifyType"));
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
			// extras, so each call replaces the previously armed alarm.
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, nextTime, pi);
			Util.logI("MyAlarm", next.getString("alarm_name") + " at " + nextTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
