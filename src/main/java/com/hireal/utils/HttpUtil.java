package com.hireal.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
	/** The body of an HTTP GET, or defaultValue when the request fails. */
	public static String get(String url, String defaultValue) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return defaultValue;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			return defaultValue;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
