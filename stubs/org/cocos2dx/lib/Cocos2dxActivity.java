package org.cocos2dx.lib;

import android.app.Activity;

/** Stand-in for the Cocos2d-x engine's activity, which is not rebuilt here: it draws no game. */
public class Cocos2dxActivity extends Activity {
}
