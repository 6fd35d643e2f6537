package com.garrania.plugin;

import android.app.Activity;

import org.cocos2dx.lib.Cocos2dxActivity;

/** The channel plugin that Bridge holds. */
public interface Plugin extends MarketPlugin {
	interface PluginInitComplete {
		void initComplete(boolean success);
	}

	interface PreLoginListener {
		/** result: the token service's answer, or null where it refused. */
		void afterLogin(String result);
	}

	void init(PluginInitComplete complete, Activity activity);
	void destroy();
	void preLogin(Activity activity, String deviceId, PreLoginListener listener);
	void setCocosCtx(Cocos2dxActivity cocosCtx);
	void pause();
	void resume();
}
