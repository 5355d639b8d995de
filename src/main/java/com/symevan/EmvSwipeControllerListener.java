/*
 * Callback contract that BluetoothHandler hands to the connected transport through
 * setEmvSwipeListener. It reports card data fields one at a time during EMV processing and ends
 * with either a finished call or a failed call.
 */
package com.symevan;

public interface EmvSwipeControllerListener {
	
	//卡数据检测
	void onReturnEmvCardDataResult(String status);
	
	//卡号检测
	void onReturnEmvCardPAN(String s);
	
	//有效期检测
	void onReturnEmvCardExpiryDate(String s);
	
	//服务号检测
	void onReturnEmvCardServiceCode(String s);
	
	//明文检测
	void onReturnEmvCardTrack2Data(String s, int len);
	
	//密文检测
	void onReturnEmvCardEncTrack2Data(String s, int len);
	
	//服务序列号
	void onReturnEmvCardSeqNumber(String s);

	//EMV操作完成
	void onEmvProcessFinished();
	
	//EMV操作失败
	void onEmvProcessFailed();
}
