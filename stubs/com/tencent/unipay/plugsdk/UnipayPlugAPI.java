package com.tencent.unipay.plugsdk;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

/**
 * Stand-in for the QQ payment SDK, which is not rebuilt here: no payment is ever made, and each
 * order answers unpaid through the callback.
 */
public class UnipayPlugAPI {
	private IUnipayServiceCallBack callBack;

	public UnipayPlugAPI(Context context) {
	}

	public void setCallBack(IUnipayServiceCallBack callBack) {
		this.callBack = callBack;
	}

	public void bindUnipayService() {
	}

	public void setEnv(String env) {
	}

	public void setOfferId(String offerId) {
	}

	public void setLogEnable(boolean enable) {
	}

	public void SaveGoods(String userId, String userKey, String sessionId, String sessionType, String zoneId,
			String pf, String pfKey, String tokenUrl, byte[] resData, String extendInfo) throws RemoteException {
		Log.i("UnipayPlugAPI", "SaveGoods " + userId + " " + tokenUrl + ": unpaid");
		callBack.UnipayCallBack(1, 0, 1, 0, 0, "unpaid", extendInfo);
	}
}
