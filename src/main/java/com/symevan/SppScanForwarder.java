/*
 * Handles SPP discovery results: each found device goes to every listener as a BluetoothBean. It
 * is typed SPP when its name starts with a fixed prefix, or with the handler's SPP prefix when
 * that is not empty; otherwise it is typed BLE, including devices with no name. Unlike
 * SppEventForwarder it ignores parsed data, connect and card events. Disconnect, error, PIN and
 * card-info events are still passed on, and onFindReader returns true on every path.
 */
package com.symevan;

import android.bluetooth.BluetoothDevice;

import com.symevan.enums.BluetoothType;
import com.symevan.enums.CardDetected;
import com.symevan.enums.PinPadEvent;
import com.symevan.spp.SppListener;

import java.util.HashMap;

/**
 * SPP事件分发器
 *
 */
final class SppScanForwarder extends SppListener {

    private BluetoothHandler handler;

    SppScanForwarder(BluetoothHandler handler) {
        this.handler = handler;
    }

    /**
     * 蓝牙扫描开始
     *
     */
    public void onStartedDiscovery() {

    }

    /**
     * 应答数据解析
     *
     */
    public void onParseData(String str) {

    }

    /**
     * 蓝牙扫描结束
     *
     */
    public void onFinishedDiscovery() {

    }

    /**
     * 获取到有效的蓝牙设备对象时
     *
     */
    public boolean onFindReader(BluetoothDevice device) {

        // device must not be null, because getName() is called on it with no check. Prefix
        // matching is case-sensitive.
        if (device.getName()!=null&&(device.getName().startsWith("SZZCS")||device.getName().startsWith("DB")||device.getName().startsWith("db")||device.getName().startsWith("ZCS01")||device.getName().startsWith("XN2")||device.getName().startsWith("D"))) {
            for (BluetoothListener listener : handler.listeners) {
                listener.findReader(new BluetoothBean(device, BluetoothType.SPP));
            }
            return true;
        }else if(device.getName()!=null&&!handler.getSppPrefix().equals("")&&device.getName().startsWith(handler.getSppPrefix())){
            for (BluetoothListener listener : handler.listeners) {
                listener.findReader(new BluetoothBean(device, BluetoothType.SPP));
            }
            return true;
        }else {
            // Names that match no prefix, and null names, fall through to the BLE type.
            for (BluetoothListener listener : handler.listeners) {
                listener.findReader(new BluetoothBean(device, BluetoothType.BLE));
            }
            return true;
        }
    }

    /**
     * 蓝牙断开连接时
     *
     */
    public void onDisconnect() {
        for (BluetoothListener listener : handler.listeners) {
            listener.disconnect();
        }
    }

    /**
     * 蓝牙连接成功
     *
     */
    public void onConnected() {

    }

    /**
     * 刷卡
     *
     */
    public void onCardDetected(CardDetected cardDetected) {

    }

    /**
     * 出现错误
     *
     */
    public void onErrMsg(ErrMsg errMsg) {
        for (BluetoothListener listener : handler.listeners) {
            listener.errMsg(errMsg);
        }
    }

    /**
     * Pin事件
     *
     */
    public void onPinPad(PinPadEvent pinPadEvent) {
        for (BluetoothListener listener : handler.listeners) {
            listener.pinPad(pinPadEvent);
        }
    }

    /**
     * 返回的卡号信息
     *
     */
    public void onReturnCardInfo(HashMap map) {
        for (BluetoothListener listener : handler.listeners) {
            listener.returnCardInfo(map);
        }
    }

}
