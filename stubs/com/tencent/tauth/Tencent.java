package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the QQ sign-in SDK, which is not rebuilt here: its login completes at once with a
 * new session, and a session is valid while it has a token that has not expired.
 */
public class Tencent {
	private static final long EXPIRES_IN = 7776000;
	private final String appId;
	private String openId;
	private String accessToken;
	private long expiresAt;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	/** expiresIn: seconds from now. */
	public void setAccessToken(String accessToken, String expiresIn) {
		this.accessToken = accessToken;
		expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public boolean isSessionValid() {
		return accessToken != null && accessToken.length() > 0 && expiresAt > System.currentTimeMillis();
	}

	public String getOpenId() {
		return openId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/** Seconds left. */
	public long getExpiresIn() {
		return (expiresAt - System.currentTimeMillis()) / 1000;
	}

	public String getAppId() {
		return appId;
	}

	public int login(Activity activity, String scope, IUiListener listener) {
		openId = newKey();
		setAccessToken(newKey(), Long.toString(EXPIRES_IN));
		try {
			listener.onComplete(new JSONObject().put("ret", 0).put("openid", openId)
					.put("access_token", accessToken).put("expires_in", EXPIRES_IN)
					.put("pf", "qq_m_qq").put("pfkey", newKey()).put("pay_token", newKey()));
		} catch (JSONException e) {
			listener.onError(new UiError());
		}
		return 0;
	}

	public void logout(Context context) {
		openId = null;
		accessToken = null;
		expiresAt = 0;
	}

	private static String newKey() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}
}
