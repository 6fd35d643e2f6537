/*
 * Fetches a URL's body as text, or returns a caller-chosen fallback.
 */
package com.hireal.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
	/** The body of an HTTP GET, or defaultValue when the request fails. */
	public static String get(String url, String defaultValue) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Only a connect timeout is set, so a connection that stalls while reading is never
			// timed out.
			connection.setConnectTimeout(10000);
			// Any status other than 200, such as 404 or 204, returns defaultValue.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return defaultValue;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Util.copy(connection.getInputStream(), out);
			// The body is decoded as UTF-8 whatever charset the server declares.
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
