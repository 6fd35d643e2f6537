package com.reyun.sdk;

import android.util.Log;

import java.util.Map;

/** Stand-in for the ReYun analytics SDK, which is not rebuilt here: it reports what it is given in the log. */
public class ReYun {
	public static final String TAG = "ReYun";

	public enum QuestStatus { a, c, f }

	public static void setEconomy(String itemName, long itemAmount, float itemTotalPrice, int level) {
		Log.i(TAG, "economy " + itemName + " " + itemAmount + " " + itemTotalPrice + " " + level);
	}

	public static void setQuest(String questId, QuestStatus status, String questType, int level) {
		Log.i(TAG, "quest " + questId + " " + status + " " + questType + " " + level);
	}

	public static void setEvent(String eventName, Map<String, String> params) {
		Log.i(TAG, "event " + eventName + " " + params);
	}

	public static void setLoginWithAccountID(String accountId, int level, String serverId) {
		Log.i(TAG, "login " + accountId + " " + level + " " + serverId);
	}
}
