/*
 * Returns an id for the device, trying the telephony device id, then the Android id, then a random
 * UUID kept in its own "device_id" preferences.
 */
package com.garrania.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class DeviceUuidFactory {
	/** The device id; else the Android id; else a random UUID, kept from then on. */
	public static String getIMEI(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String id = tm.getDeviceId();
		if (id == null || id.length() == 0) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if (id == null || id.length() == 0) {
			// The preference is only read or written when both system ids are missing or empty.
			SharedPreferences prefs = context.getSharedPreferences("device_id", Context.MODE_PRIVATE);
			id = prefs.getString("device_id", null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				// commit writes synchronously, so every later call reads the same saved UUID and
				// does not create a new one.
				prefs.edit().putString("device_id", id).commit();
			}
		}
		return id;
	}
}
