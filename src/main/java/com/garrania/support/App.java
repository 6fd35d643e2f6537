/*
 * Keeps the running Application in a static field so static helpers can reach a Context;
 * getContext and getMetaStr read that field, which is null until onCreate has run.
 */
package com.garrania.support;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

public class App extends Application {
	private static App instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static Context getContext() {
		return instance;
	}

	/** A meta-data value of the manifest, or null where there is none. */
	public static String getMetaStr(String key) {
		try {
			return instance.getPackageManager().getApplicationInfo(instance.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
