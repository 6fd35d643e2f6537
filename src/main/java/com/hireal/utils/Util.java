package com.hireal.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {
	public static void logI(String tag, String msg) {
		Log.i(tag, msg);
	}

	/** Hex MD5 of a text. */
	public static String getMD5(String s) {
		MessageDigest md = md5();
		md.update(s.getBytes());
		return toHex(md.digest());
	}

	/** Hex MD5 of a file, or null where there is none. */
	public static String getMD5FilePath(String path) {
		MessageDigest md = md5();
		try {
			copy(new FileInputStream(path), new DigestOutputStream(new OutputStream() {
				@Override
				public void write(int b) {
				}
			}, md));
		} catch (IOException e) {
			return null;
		}
		return toHex(md.digest());
	}

	/** Copies in to out and closes both. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	private static MessageDigest md5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static int getVersionCode(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static boolean getNetworkState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Size of a file on the server, or -1 where it can't be had. */
	public static long getOnlineFileSize(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			return connection.getContentLength();
		} catch (IOException e) {
			return -1;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Whether the payment plugin's package is installed. */
	public static boolean checkTencentUnipay(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Copies an APK out of the assets for the system installer, which may read it; only this app may write it. */
	public static boolean copyApkFromAssets(Context context, String assetName, String destPath) {
		try {
			copy(context.getAssets().open(assetName), new FileOutputStream(destPath));
			return new File(destPath).setReadable(true, false);
		} catch (IOException e) {
			return false;
		}
	}
}
