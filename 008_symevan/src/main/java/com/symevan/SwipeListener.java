package com.symevan;

/**
 * These are the reader callbacks, one per event and each given a SwipeEvent; an implementer must
 * supply all seven.
 */
public abstract interface SwipeListener {

	/**
	 * 读卡机数据输出成功
	 * 
	 * @param event
	 *            读卡事件
	 */
	void onReadData(SwipeEvent event);

	/**
	 * 读卡机回应信息解析成功
	 * 
	 * @param event
	 *            读卡事件
	 */
	void onParseData(SwipeEvent event);

	/**
	 * 读卡机已开启或已还原
	 * 
	 * @param event
	 *            读卡事件
	 */
	void onStarted(SwipeEvent event);

	/**
	 * 读卡机已关闭
	 * 
	 * @param event
	 *            读卡事件
	 */
	void onStopped(SwipeEvent event);

	/**
	 * 读卡机已插入
	 * 
	 * @param event
	 *            读卡事件
	 */
	void onConnected(SwipeEvent event);

	/**
	 * 读卡机已拔出
	 * 
	 * @param event
	 *            读卡事件
	 */
	void onDisconnected(SwipeEvent event);

	/**
	 * IC卡已插入
	 * 
	 * @param event
	 *            读卡事件
	 */
	void onICDetected(SwipeEvent event);

}
