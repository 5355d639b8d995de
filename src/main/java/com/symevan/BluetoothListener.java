package com.symevan;

import com.symevan.enums.BluetoothType;
import com.symevan.enums.CardDetected;
import com.symevan.enums.PinPadEvent;

import java.util.HashMap;

/**
 * Receives BluetoothHandler events. findReader gets a new bean for every report, and
 * startedDiscovery always comes before the scan it announces.
 */
public interface BluetoothListener {
	/**
	 * 发现POS机
	 * @param bean 蓝牙实例
	 */
	void findReader(BluetoothBean bean);
	/**
	 * POS机断开
	 */
	void disconnect();
	/**
	 * POS机连接成功
	 * @param type 蓝牙类型
	 */
	void connected(BluetoothType type);
	/**
	 * 开始搜索POS机
	 */
	void startedDiscovery();
	/**
	 * 结束搜索POS机
	 */
	void finishedDiscovery();
	/**
	 * 透传
	 * @param s 透传数据
	 */
	void parseData(String s);
	/**
	 * 卡片检测
	 * @param type 卡类型
	 */
	void cardDetected(CardDetected type);
	/**
	 * PIN密码键盘事件
	 * @param event PIN密码键盘事件
	 */
	void pinPad(PinPadEvent event);
	/**
	 * 指令执行错误反馈
	 * @param em 错误代码及描述
	 */
    void errMsg(ErrMsg em);
    /**
     * 磁卡或IC卡信息反馈
     * @param hm 磁卡信息Map，IC卡信息Map
     */
    void returnCardInfo(HashMap hm);
}
