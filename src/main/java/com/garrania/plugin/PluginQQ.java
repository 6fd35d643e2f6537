/*
 * Connects a Cocos game to QQ login, Unipay payment and ReYun analytics. init restores the cached
 * openid, token and expiry into the shared Tencent instance and binds the Unipay service. preLogin
 * and switchAccount run loginDeal, which reuses a valid cached session or opens QQ login, then
 * calls dealLogin to check it with the game's token server. purchase reads the server's order
 * JSON, fills payment fields through setParams and hands the order to Unipay in
 * saveGoodsNotChange; the payment result arrives later in unipayStubCallBack. pf, pfKey and
 * pay_token are written by the login paths and read when paying, so a login must finish before
 * purchase.
 */
package com.garrania.plugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.RemoteException;
import android.widget.Toast;

import com.cn.garrania.sanguo.qq.R;
import com.hireal.utils.Util;
import com.garrania.fortest.Fortest;
import com.garrania.support.App;
import com.garrania.support.Content;
import com.garrania.support.GameActivity;
import com.garrania.support.LoadingActivity;
import com.reyun.sdk.ReYun;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tencent.unipay.plugsdk.IUnipayServiceCallBack;
import com.tencent.unipay.plugsdk.UnipayPlugAPI;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginQQ extends PluginCocosAware {
    /**
     * Static and shared, so login() checks it for null before reading the session.
     */
    public static Tencent mTencent;
    public static final String OPENID_NAME = "openid";
    public static final String ACCESS_TOKEN_NAME = "access_token";
    public static final String EXPIRES_IN = "expires_in";
    public static final String LOGIN_BACK_INFO = "login_back_info";
    public static final String TAG = "oppo";
    private SharedPreferences mAppPreferences;
    /**
     * Latest token-server response, stored by the preLogin and switchAccount callbacks and
     * replayed by login().
     */
    private String loginResult = "" ;
    private String userId = "";	//平台号码
    private String userKey = "";
    private String sessionId = "";
    private String sessionType = "";	//kp_actoken （手Q）  wc_actoken（微信）
    private String zoneId = "";	//分区
    private String pf = "";		// 平台串
    private String pfKey = "";	// pfKey
    private String acctType = "";	// 购买物品时添加的参数
    private String tokenUrl = "";
    /**
     * Set in saveGoodsNotChange to a drawable whose PNG bytes are stored in appResData and sent
     * with the order.
     */
    private int resId = 0;			//	该物品的图片，储值资源（客户端保留资源ID）
    private byte[] appResData = null;

    private String pay_token = "";

    private String deviceId = "";
    /**
     * Holds the last Unipay resultCode, and stays at -100 until the first payment callback
     * arrives.
     */
    private int retCode = -100;

    //////////////////////////////////////////// 支付所用到的变量
    private UnipayPlugAPI unipayAPI = null;
    private List<Map<String, Object>> list = null;
    public PluginQQ(String name) {
        super(name);
        dealingPurchase = false;
    }
    /* 初始化插件*/
    @Override
    public void init(PluginInitComplete listener, Activity mainActivity) {
        applicationCtx = mainActivity.getApplicationContext();
        this.mainActivity = mainActivity;
        Bridge.userInfo="";
        // The "app" preferences hold the session written by a completed interactive login in
        // loginDeal or relogin.
        mAppPreferences = mainActivity.getSharedPreferences("app", Context.MODE_PRIVATE);
        String tempOpenid = mAppPreferences.getString(OPENID_NAME, "");
        String tempAccess =  mAppPreferences.getString(ACCESS_TOKEN_NAME, "");
        long tempExp =  mAppPreferences.getLong(EXPIRES_IN, 0);
        // Expiry is stored as an absolute time in milliseconds and becomes remaining seconds here:
        // a stored value of now plus 7200000 gives 7200. With nothing stored, 0 minus the current
        // time gives a large negative number.
        tempExp = (tempExp - System.currentTimeMillis()) / 1000; // 转化为秒
        mTencent = Tencent.createInstance(Content.APP_ID, mainActivity);
        mTencent.setOpenId(tempOpenid);
        mTencent.setAccessToken(tempAccess, Long.toString(tempExp));
        ///////////////////////////////payapi
        unipayAPI = new UnipayPlugAPI(applicationCtx);
        // The callback is set before binding, so results from any later SaveGoods call reach
        // unipayStubCallBack.
        unipayAPI.setCallBack(unipayStubCallBack);
        unipayAPI.bindUnipayService();
        // Init always reports success, whatever the stored session holds.
        listener.initComplete(true);
    }
    /** 销毁SDK */
    @Override
    public void destroy() {
    	
    }
    ////////////////////////////////////////////// 登陆	
    /** callback.afterLogin(result); */
    @Override
    public void preLogin(Activity act, String deviceId,final PreLoginListener callback)
    {
        this.deviceId = deviceId;
    	// Wraps the caller's listener so the result is cached in loginResult before it is
    	// forwarded, which lets login() replay it later.
    	loginDeal(act,deviceId,new PreLoginListener() {             
        	@Override
			public void afterLogin(String loginResult) {		
    	        PluginQQ.this.loginResult = loginResult;
    	        callback.afterLogin(loginResult) ;
    	    }						
        });  	     
    } 

    /** 会话有效时通过 callback 返回登陆数据，否则退出程序 */
    @Override
    public void login(String deviceId,int callback) {	
        // login starts no sign-in of its own: it only returns the cached result if the session is
        // still valid, and otherwise ends the process.
        if (mTencent != null && mTencent.isSessionValid()) {  	
            luaCallback(callback,loginResult) ;
        }else
        {
            System.exit(0);
        }
    }
	
	@Override
	public void switchAccount(final String deviceId,final int callback) {	
        cocosCtx.runOnUiThread(new Runnable() {		
            @Override
            public void run() {
            	// Logging out before loginDeal keeps the cached session from being reused for the
            	// new account.
            	mTencent.logout(applicationCtx);
            	loginDeal(cocosCtx,deviceId,new PreLoginListener() {             
                	@Override
        			public void afterLogin(String loginResult) {		
            	        PluginQQ.this.loginResult = loginResult;
            	        Util.logI(getClass().getSimpleName(), "logincallbak");
						luaCallback(callback, loginResult);
            	    }
                });  
            }
        });  	
    } 
	
    /**无 */
    @Override
    public void logout(int callback) {
    } 
    ////////////////////////////////////////////// 购买
    ///////////////////////////////////////////// 支付	
    int purchasecallback=-1;
    int coins=0;
    int vipscore=0;
    String pid = "";
    @Override
    public void purchase(final String jsonMsg, final int callback) { 
        cocosCtx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// Stored before parsing, so even a malformed order replaces the callback id of an
            	// earlier purchase.
            	purchasecallback = callback;
            	JSONObject info = toJson(jsonMsg);
                // Input that toJson cannot parse is answered right away with an empty string.
                if (info == null) {
                    luaCallback(callback, "");
                } else {
					try {
						int ret = info.getInt("ret");
						// ret  0 正常   其他值  异常
	                    if (ret == 0) {
							tokenUrl = info.getString("url_params");
							coins = info.getInt("app_ext_1");
							pid = info.getString("product_id");
							// Example: a price of 6 gives a vipscore of 60.
							vipscore = info.getInt("price")*10;
							// setParams must run before saveGoodsNotChange, because SaveGoods
							// reads the fields it fills.
							setParams();
		        			// Cleared again by UnipayNeedLogin or UnipayCallBack.
		        			dealingPurchase = true;
	                        saveGoodsNotChange();
	                    }else {
	                        Toast.makeText(applicationCtx, "登陆已失效，请重新登陆", Toast.LENGTH_SHORT).show();
	                        relogin();
	                    }
					} catch (JSONException e) {
						// A missing or mistyped key ends here, and no Lua callback is made for
						// this purchase.
						e.printStackTrace();
					}
                }
            }
        });
    }

    /** 无 */
    @Override
    public void realNameRegister(String platformUid) {
    }
////////////////////////////////////////////////////////////////// 功能函数
    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
        	doComplete((JSONObject)response);
        }
        protected void doComplete(JSONObject values) {
        }
        @Override
        public void onError(UiError e) {
        	mainActivity.runOnUiThread(new Runnable() {
    		    @Override
    		    public void run() {
    		    	LoadingActivity.thisActivity.finish();
    		    	GameActivity.getMainActivity().finish();
    		    	System.exit(0);
    		    }
    		});
        }
        @Override
        public void onCancel() {
    		mainActivity.runOnUiThread(new Runnable() {
    		    @Override
    		    public void run() {
    		    	LoadingActivity.thisActivity.finish();
    		    	GameActivity.getMainActivity().finish();
    		    	System.exit(0);
    		    }
    		});
        }
    }
    private void loginDeal(final Activity act,final String deviceId,final PreLoginListener callBack)
    {
    	// The cached path needs a valid session and an openid that is not null, empty or the text
    	// "null".
    	if(mTencent.isSessionValid() && !(mTencent.getOpenId()==null||"null".equals(mTencent.getOpenId())||"".equals(mTencent.getOpenId())))    		
    	{
    		try {
    			// With no saved login response the default "{}" makes getString throw, so pf,
    			// pfKey and pay_token keep their old values, yet dealLogin still runs.
    			JSONObject values = new JSONObject(mAppPreferences.getString(LOGIN_BACK_INFO,new JSONObject().toString()));
    			pf = values.getString("pf");
                pfKey = values.getString("pfkey");
                pay_token = values.getString("pay_token");
                Bridge.userInfo=createPaymentInf();
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    		dealLogin(deviceId, callBack);
        }else
        {
	    	// Interactive path: on success it copies the payment fields, saves the session and the
	    	// whole response for the cached path, and then checks the login with the server.
	    	BaseUiListener listener = new BaseUiListener() {
		 			@Override
		 			protected void doComplete(JSONObject values) {
		 				try {
		 					pf = values.getString("pf");
		                    pfKey = values.getString("pfkey");
		                    pay_token = values.getString("pay_token");
		                    Bridge.userInfo=createPaymentInf();
		                    SharedPreferences.Editor edit = mAppPreferences.edit();
				            edit.putString(OPENID_NAME, mTencent.getOpenId());
				            edit.putString(ACCESS_TOKEN_NAME, mTencent.getAccessToken());
				            // The 1000L keeps the product in long arithmetic. An expiresIn of
				            // 7776000 seconds is stored as now plus 7776000000 ms.
				            edit.putLong(EXPIRES_IN, System.currentTimeMillis()+(mTencent.getExpiresIn()*1000L));
				            edit.putString(LOGIN_BACK_INFO, values.toString());
				            edit.commit();
		                } catch (JSONException e) { }
		 				dealLogin(deviceId, callBack);                    
		            }
		         };
		         mTencent.login(act, "all", listener);
        }
    }
    /**
     * Refreshes the session and payment fields just as loginDeal's interactive path does. It makes
     * no server check and no Lua callback, so the player has to start the purchase again.
     */
    public void relogin()
    {
		BaseUiListener listener = new BaseUiListener() {
	 			@Override
	 			protected void doComplete(JSONObject values) {
	 				try {
	 					pf = values.getString("pf");
	                    pfKey = values.getString("pfkey");
	                    pay_token = values.getString("pay_token");
	                    Bridge.userInfo=createPaymentInf();
	                    SharedPreferences.Editor edit = mAppPreferences.edit();
			            edit.putString(OPENID_NAME, mTencent.getOpenId());
			            edit.putString(ACCESS_TOKEN_NAME, mTencent.getAccessToken());
			            edit.putLong(EXPIRES_IN, System.currentTimeMillis()+(mTencent.getExpiresIn()*1000L));
			            edit.putString(LOGIN_BACK_INFO, values.toString());
			            edit.commit();
	                } catch (JSONException e) { }                 
	            }
	         };
	         // Logout comes first so the login call below opens a new sign-in instead of using the
	         // old session.
	         mTencent.logout(cocosCtx);
	         mTencent.login(cocosCtx, "all", listener);
    }
	private void dealLogin(final String deviceId, final PreLoginListener callback)
    {
        // Builds a GET request with from set to the plugin name, sign set to an MD5 of uid plus a
        // fixed suffix, and the uid, access token and device id.
        String uid = mTencent.getOpenId();
        String sessionId = mTencent.getAccessToken();
        String loginurl = App.getMetaStr("TOKEN_SERVICE");
    	// When Fortest.fortest reports a valid URL, it replaces the TOKEN_SERVICE meta value.
    	if (Fortest.fortest.urlIsValid())
    	    	loginurl = Fortest.fortest.getURL();
    	String sign = Util.getMD5(uid + "YOUR_SIGN_SALT");
        loginurl = String.format("%s?from=%s&sign=%s&uid=%s&sessionId=%s&deviceId=%s",loginurl,name,sign,uid,sessionId,deviceId);
        // 日志中隐藏 access token
        Util.logI(getClass().getSimpleName(),loginurl.replace("sessionId=" + sessionId, "sessionId=***"));
    	httpSyncGet(loginurl, new OnHttpComplete() {
			@Override
			public void onComplete(String ret){
		        JSONObject result = toJson(ret);
					try {
						// opt returns null for a missing key, so an unparsable body or one with no
						// feedback field yields null.
						if(result == null || result.opt("feedback")==null ){
						           callback.afterLogin(null) ;
						}else if(result.getInt("feedback")==1000){
						    Util.logI(getClass().getSimpleName(),ret);
						    callback.afterLogin(ret) ;
						}
						else
							callback.afterLogin(null) ;
					} catch (JSONException e) {
						e.printStackTrace();
					}	
			}
    	});
    }
	/**
	 * Copies the login state into the Unipay request fields. zoneId comes from Bridge.serverid,
	 * which onLoginSuccessed sets.
	 */
	private void setParams(){
		userId = mTencent.getOpenId();	//平台号码
		userKey = pay_token;
		sessionId = "openid";
		sessionType = "kp_actoken";	//kp_actoken （手Q）  wc_actoken（微信）
		zoneId = Bridge.serverid;	//分区
		acctType = "common"; // 购买物品时添加的参数
		//pay_token -> userkey
	}
	
    /**
     * 保存储值类的商品到服務器. 
     */
    public void saveGoodsNotChange(){
        // The order is sent only when the payment plugin is already installed. If not,
        // installTencentPay starts the install, nothing is sent and dealingPurchase stays true.
        boolean isInstalled = installTencentPay();
        if (isInstalled) {
	        resId = R.drawable.sample_yuanbao;
	        /* 设置服务器环境 */
	        unipayAPI.setEnv("release");
	        /* 设置appid */
	        unipayAPI.setOfferId(Content.APP_ID);
	        /* 开启日志 */
	        unipayAPI.setLogEnable(true);
	        // Quality 100 has no effect for PNG, which is lossless.
	        Bitmap bmp = BitmapFactory.decodeResource(applicationCtx.getResources(), resId);
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
	        appResData = baos.toByteArray();
	        try {
	        	// tokenUrl is the url_params from the server's order. The result arrives in
	        	// unipayStubCallBack.
	        	unipayAPI.SaveGoods(userId, userKey, sessionId, sessionType, zoneId, pf, pfKey, tokenUrl, appResData,"");
	        } catch (RemoteException e) {
	            e.printStackTrace();
	        }
        }
    	
    }

    /**
     * True from a sent order until Unipay answers.
     */
    boolean dealingPurchase = false;

/////////////////////////////////////////////////////// 腾讯支付

public String createPaymentInf()
{
	JSONObject js = new JSONObject();
	try {
		js.put("openid", mTencent.getOpenId());
		js.put("openkey", mTencent.getAccessToken());
		js.put("appid", mTencent.getAppId());
		js.put("pf", pf);
		js.put("format", "json");   	
		js.put("pay_token", pay_token);
		js.put("pfkey", pfKey);
		js.put("appmode", "1");
	} catch (JSONException e) {
	} 			    		
	return js.toString();
}



/**
 * A binder stub that Unipay calls, so toasts are posted to the UI thread. Success needs both
 * resultCode 0 and payState 0.
 */
IUnipayServiceCallBack.Stub unipayStubCallBack = new IUnipayServiceCallBack.Stub() {
    @Override
    public void UnipayNeedLogin() throws RemoteException {
            cocosCtx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dealingPurchase = false;
                    	Toast.makeText(applicationCtx, "订单未生成", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void UnipayCallBack(final int resultCode, final int payChannel,final 
            int payState, final int providerState, final int saveNum, final String resultMsg, final String extendInfo)
    throws RemoteException {
        retCode = resultCode;
        dealingPurchase = false;
        try {
        	JSONObject result = new JSONObject();
            Util.logI("ttttttttttttttttt", resultCode+"  "+" "+payState);
            if(retCode==0&&payState==0)
            {
            	// Keys sent back to Lua are errorno, errorMsg, coins, pid and vipscroe, spelled as
            	// here.
            	result.put("errorno", 0);
            	result.put("errorMsg", "成功");
            	result.put("coins", coins);
            	result.put("pid",pid);
            	result.put("vipscroe", vipscore);
                luaCallback(purchasecallback, result.toString());
            }
            else 
            {
                // On failure the player sees only a toast, and the stored purchase callback is not
                // called.
                cocosCtx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(applicationCtx, resultCode+" payState "+payState+" "+resultMsg, Toast.LENGTH_SHORT).show();
                    	// A resultCode of -2 binds the Unipay service again, so a later purchase
                    	// can reach it.
                    	if(resultCode==-2){
                    		 unipayAPI.bindUnipayService();
                    	}
                    }
                    
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }    
};
/**
 * Returns true only when the plugin package is already present. Otherwise it copies the APK from
 * assets into the app's files directory, opens the installer with a file URI and returns false
 * even though an install was started.
 */
public boolean installTencentPay(){ //检测支付是否安装
        boolean ret = false;
        if(Util.checkTencentUnipay(cocosCtx, "com.tencent.unipay")) {
            ret = true;
        }
        else {
            boolean bRet = Util.copyApkFromAssets(cocosCtx, "TencentUnipay.apk", cocosCtx.getApplicationContext().getFilesDir().getAbsolutePath()+ "/TencentUnipay.apk");
            boolean bRet1 = false;
            if (bRet) {
                /* 安装本地的安全插件，放在本应用的私有目录中 */
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.parse("file://"+ cocosCtx.getApplicationContext().getFilesDir().getAbsolutePath()
                                + "/TencentUnipay.apk"), "application/vnd.android.package-archive");
                cocosCtx.startActivity(intent);
            } else {
                // A second copy attempt to the same path. If it also fails, the player is asked by
                // toast to install the plugin.
                bRet1 = Util.copyApkFromAssets(cocosCtx, "TencentUnipay.apk", cocosCtx.getApplicationContext().getFilesDir().getAbsolutePath() + "/TencentUnipay.apk");
                if (bRet1) {
                    /* 安装本地的安全插件到内置sd卡中 */
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(Uri.parse("file://" + cocosCtx.getApplicationContext().getFilesDir().getAbsolutePath()+ "/TencentUnipay.apk"), 
                            "application/vnd.android.package-archive");
                    cocosCtx.startActivity(intent);
                } else {
                    cocosCtx.runOnUiThread(new Runnable() {       
                        @Override
                        public void run() {
                            Toast.makeText(applicationCtx, "请安装腾讯支付安全插件",Toast.LENGTH_SHORT).show();
                        }
                    });  
                }
            }
        }
        return ret;
    }
    private PackageManager mPackageManager;
    /**
     * Filled by openApp with every launcher activity on the device.
     */
    private List<ResolveInfo> mAllApps;
    /** 
     * resume壳程序 
     */  
    @Override
    public void resume() {   
        super.resume();   
    }
    
    /**
     * Starts the first launcher component whose package name contains "com.tencent.unipay" as a
     * service, and stops scanning after that match.
     */
    private void openApp(){
        Intent mainIntent = new Intent(Intent.ACTION_MAIN,null);  
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);  
        mPackageManager = cocosCtx.getPackageManager();  
        mAllApps = mPackageManager.queryIntentActivities(mainIntent, 0);  
        for (ResolveInfo res : mAllApps) {  
            String pkg = res.activityInfo.packageName;
            String cls = res.activityInfo.name;
            System.out.println("name .. "+ pkg);
            if(!pkg.contains("com.tencent.unipay"))
                continue;
            ComponentName component = new ComponentName(pkg, cls);  
            Intent intent1 = new Intent();  
            intent1.setComponent(component);
            cocosCtx.startService(intent1);
            break;
        }
}

@Override
public void addEconomy(final String json) {
    try {
        JSONObject js = new JSONObject(json);
        // A missing or mistyped key throws, and nothing is reported.
        String itemName = js.getString("itemName");
        long itemAmount = js.getLong("itemAmount");
        // itemTotalPrice is narrowed from double to float for ReYun.
        float itemTotalPrice = (float)js.getDouble("itemTotalPrice");
        int level = js.getInt("level");
        ReYun.setEconomy(itemName, itemAmount, itemTotalPrice, level);
    } catch (JSONException e) {
        e.printStackTrace();
    }
};


@Override
public void addQuest(final String json) {
    ReYun.QuestStatus status = ReYun.QuestStatus.a;
    String state = null;
    try {
        JSONObject js = new JSONObject(json);
        String questId = js.getString("questId");
        state = js.getString("status");
        // Status text "a", "c" or "f" maps to the matching QuestStatus constant. Any other value
        // returns before anything is reported.
        if("a".equals(state)){
            status = ReYun.QuestStatus.a;
        }else if("c".equals(state)){
            status = ReYun.QuestStatus.c;
        }else if("f".equals(state)){
            status = ReYun.QuestStatus.f;
        }else{
            return;
        }
        String questType = js.getString("questType");
        int level = js.getInt("level");
        ReYun.setQuest(questId,status, questType, level);
    } catch (JSONException e) {
        e.printStackTrace();
    }
};
@Override
public void addEvent(final String eventName, final String json) {
    try {
        JSONObject js = new JSONObject(json);
        Map<String,String> tempMap = new HashMap<String, String>();
        // Each value is read with getString, so numbers and booleans are sent to ReYun as text.
        Iterator<String> keyIter = js.keys();
        while (keyIter.hasNext()) {
            String key =  keyIter.next();
            String value = js.getString(key);
            tempMap.put(key, value);
        }
        ReYun.setEvent(eventName, tempMap);
    } catch (JSONException e) {
        e.printStackTrace();
    }
}

@Override
public void onLoginSuccessed(String json){
    try {
        Util.logI(TAG,json);
        JSONObject useData = new JSONObject(json);
        Bridge.uid = useData.getString("roleId");
        // roleLevel must be a numeric string, since it is read as text and then parsed.
        Bridge.level = Integer.parseInt(useData.getString("roleLevel"));
        // zoneId is read as a long and stored as decimal text, which setParams later uses as the
        // payment zone.
        Bridge.serverid = Long.toString(useData.getLong("zoneId"));
        ReYun.setLoginWithAccountID(mTencent.getOpenId(),Bridge.level,Bridge.serverid);
    } catch (JSONException e) {
        e.printStackTrace();
    }
};
}
