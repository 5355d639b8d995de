package com.symevan;

import com.symevan.enums.CardDetected;
import com.symevan.enums.EmvStatus;
import com.symevan.enums.PrintStatus;

/**
 * PBOC芯片刷卡 监听接口
 * 刷卡,注册事件
 */
public interface SwipeListener {

	/**
	 * 读卡器断开连接
	 */
	void onDisconnected(SwipeEvent e);
	
	/**
	 * 读卡器连接
	 */
	void onConnected(SwipeEvent e);
	
	/**
	 * 读卡器已准备好工作
	 */
	void onStarted(SwipeEvent e);

	/**
	 * 读卡器已停止工作
	 */
	void onStopped(SwipeEvent e);

	/**
	 * 读取刷卡数据
	 */
	void onReadData(SwipeEvent e);
	
	/**
	 * 终端返回的结束标识
	 */
	void onParseData(SwipeEvent e);
	
	/**
	 * USB/蓝牙 需要授权才能使用设备
	 */
	void onPermission(SwipeEvent e);
	
	/**
	 * 检卡
	 */
	void onCardDetect(CardDetected e);
	
	/**
	 * 打印机 当前状态/结果
	 */
	void onPrintStatus(PrintStatus e);

	/**
	 * IC卡已插入
	 * 
	 * @param event
	 *            读卡事件
	 */
	void onICDetected(SwipeEvent event);

	/**
	 * EMV status reported by the reader.
	 */
	void onEmvStatus(EmvStatus e);
}
