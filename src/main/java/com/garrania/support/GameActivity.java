/*
 * Keeps the created engine activity in a static field and forwards its lifecycle to Bridge: the
 * activity on create, then pause, resume and destroy.
 */
package com.garrania.support;

import android.os.Bundle;

import com.garrania.plugin.Bridge;

import org.cocos2dx.lib.Cocos2dxActivity;

/** The game screen: the engine's activity, handed to Bridge for the game's script calls. */
public class GameActivity extends Cocos2dxActivity {
	private static GameActivity mainActivity;

	public static GameActivity getMainActivity() {
		return mainActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The static field is set before Bridge receives the activity.
		mainActivity = this;
		Bridge.setCocosActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Bridge.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Bridge.onResume();
	}

	@Override
	protected void onDestroy() {
		// Bridge is torn down only after the engine's own onDestroy has finished.
		super.onDestroy();
		Bridge.destroy();
	}
}
