/*
 * Callback interface with one method reporting whether an account exists.
 */
package com.dalrolia.pay;

public interface AliPayCheckCallBack {
	public void OnCheckAccountExist(boolean isExisted);
}
