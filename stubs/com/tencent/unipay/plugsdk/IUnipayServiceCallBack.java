/*
 * Callback interface through which the payment API reports each order's outcome; here the nested
 * Stub is only a bare abstract class.
 */
package com.tencent.unipay.plugsdk;

import android.os.RemoteException;

/** Stand-in for the QQ payment service's callback. */
public interface IUnipayServiceCallBack {
	void UnipayNeedLogin() throws RemoteException;

	void UnipayCallBack(int resultCode, int payChannel, int payState, int providerState, int saveNum,
			String resultMsg, String extendInfo) throws RemoteException;

	abstract class Stub implements IUnipayServiceCallBack {
	}
}
