package com.garrania.plugin;

import android.app.Activity;
import android.content.Context;

import com.hireal.utils.HttpUtil;
import com.hireal.utils.Util;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/** The base of the channel plugins: what they share with the engine and the game's scripts. */
public abstract class PluginCocosAware implements Plugin {
	public interface OnHttpComplete {
		void onComplete(String result);
	}

	protected final String name;
	protected Context applicationCtx;
	protected Activity mainActivity;
	protected Cocos2dxActivity cocosCtx;

	public PluginCocosAware(String name) {
		this.name = name;
	}

	@Override
	public void setCocosCtx(Cocos2dxActivity cocosCtx) {
		this.cocosCtx = cocosCtx;
	}

	/** Hands a result to the game script's callback. */
	protected void luaCallback(int callbackId, String result) {
		Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callbackId, result);
		Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackId);
	}

	protected JSONObject toJson(String s) {
		try {
			return s == null ? null : new JSONObject(s);
		} catch (JSONException e) {
			return null;
		}
	}

	/** Gets url off the main thread and hands the body, or null, back on it. */
	protected void httpSyncGet(final String url, final OnHttpComplete complete) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String result = HttpUtil.get(url, null);
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						complete.onComplete(result);
					}
				});
			}
		}).start();
	}

	@Override
	public void pause() {
		Util.logI(name, "pause");
	}

	@Override
	public void resume() {
		Util.logI(name, "resume");
	}

	/** No quick start on this channel: the script gets an empty result. */
	@Override
	public void quickStart(int progress) {
		luaCallback(progress, "");
	}

	/** No forum on this channel. */
	@Override
	public void openBBS(String section) {
		Util.logI(name, "openBBS " + section);
	}

	/** No anti-addiction service on this channel: the script gets an empty result. */
	@Override
	public void antiAddictionQuery(String userId, String token, int progress) {
		luaCallback(progress, "");
	}
}
