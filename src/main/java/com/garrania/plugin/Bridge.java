/*
 * Static facade that forwards game-side calls to one lazily created PluginQQ built from the
 * BRIDGE_CHANNEL_USING metadata, and keeps shared user fields. The first forwarding call creates
 * the plugin, records the channel tag and clears the user fields. Until some plugin call has run,
 * platformTag() and isQihu360() therefore see an empty tag. The remaining helpers answer from
 * Config, the App context and Util without touching the plugin.
 */
package com.garrania.plugin;

import android.app.Activity;
import android.content.Context;

import com.garrania.support.App;
import com.garrania.support.Config;
import com.garrania.support.DeviceUuidFactory;
import com.garrania.support.GameActivity;
import com.hireal.utils.Util;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Bridge {
	private static Plugin sPlugin;

	private static String platformTag = "";

	/**
	 * Only read here, through getResVesion and getUserInfo; initUserInfo leaves this and userInfo
	 * untouched.
	 */
	public static int resVersion = 0;
	public static String userInfo = "";
	public static String uid = "";
	public static String serverid = "";
	public static String vip_level = "";
	public static int level = 0;
	public static String openid = "";
	
	/**
	 * userInfo and resVersion are not reset here.
	 */
	public static void	initUserInfo(){
		uid = "";
		serverid = "";
		vip_level = "";
		level = 0;
		openid = "";
	}
	
	/**
	 * Creates the plugin once and caches it, so the tag is read and initUserInfo runs only on that
	 * first call.
	 */
	private static Plugin plugin() {
		if (sPlugin != null) {
			return sPlugin;
		}
		String tag = App.getMetaStr("BRIDGE_CHANNEL_USING");
		platformTag = tag;
		sPlugin = new PluginQQ(tag);
		initUserInfo();
		return sPlugin;
	}

	public static String platformTag() {
		return platformTag;
	}

	public static boolean isBaidu91() {
		return false;
	}

	public static boolean isQihu360() {
		// Compares against the tag captured when the plugin was created; a null tag simply yields
		// false.
		return "qihu360".equals(platformTag);
	}

	public static String metaData(String s) {
		return App.getMetaStr(s);
	}
	
	public static String getHashedDeviceId() {
	    // Same lookup as the Context overload, but through the activity
	    // GameActivity.getMainActivity() returns.
	    return DeviceUuidFactory.getIMEI(GameActivity.getMainActivity());
	}
	public static String getHashedDeviceId(Context activity) {
		return DeviceUuidFactory.getIMEI(activity);
	}
	public static void init(Plugin.PluginInitComplete complete, Activity activity) {
		plugin().init(complete, activity);

	}

	public static void destroy() {
		plugin().destroy();
	}

	public static void login(String username, int progress) {
        plugin().login(username, progress);

	}
	public static void switchAccount(String username, int progress) {
		plugin().switchAccount(username, progress);
		
	}

	public static void quickStart(int progress) {
		plugin().quickStart(progress);

	}
	public static void purchase(String jsonPurchaseArg, int progress) {
		plugin().purchase(jsonPurchaseArg, progress);

	}

	public static void logout(int progress) {
		plugin().logout(progress);

	}

	public static void openBBS(String section) {
		plugin().openBBS(section);

	}

	public static void antiAddictionQuery(String userId,String token,int progress){
		plugin().antiAddictionQuery(userId, token, progress);

	}
	
	public static void realNameRegister(String userId){
		plugin().realNameRegister(userId);

	}
	public static void onPause() {
		plugin().pause();
	}

	public static void onResume() {
		plugin().resume();
	}

	public static String getWritablePath() {
		// No separator is added before RES, so for an APP_DATA_PATH of "/data/app/" the result is
		// "/data/app/RES/".
		return Config.APP_DATA_PATH + "RES" + File.separator;
	}

	public static boolean isTest() {
		return false;
	}

	public static void onLoginSuccessed(String jsonLoginOK) {
		plugin().onLoginSuccessed(jsonLoginOK);

	}

	public static int getResVesion() {
		return resVersion;
	}

	public static String getUserInfo() {
		return userInfo;
	}
	
	public static void addEvent(String action,String param){
		plugin().addEvent(action, param);
	}

	public static void addEconomy(String params){
		plugin().addEconomy(params);
	}
	
	public static void addQuest(String params){
		plugin().addQuest(params);
	}
	
	public static void preLogin(Activity activity, Plugin.PreLoginListener callback) {
		// The device ID comes from the activity passed in, not from the main activity.
		plugin().preLogin(activity,getHashedDeviceId(activity), callback);
	}

	public static void setCocosActivity(Cocos2dxActivity mainActivity) {
		plugin().setCocosCtx(mainActivity);
	}

	public static void finishALL(){}

	public static int getAPKVersion() {
		// Version code of this app's own package, looked up through the application context.
		return Util.getVersionCode(App.getContext(), App.getContext().getPackageName());
	}

	public static boolean checkNetwork() {
		// Reports whatever Util.getNetworkState returns for the application context.
		return Util.getNetworkState(App.getContext());
	}

    public static String getSubChannel() {
        return "qq";
    }
}
