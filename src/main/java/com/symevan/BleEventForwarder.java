/*
 * Relays each BLE callback to every BluetoothListener in the BluetoothHandler's listeners, one
 * listener call per event. The scan start and finish hooks do nothing, and onFindReader returns
 * false. On connect it first notifies listeners with the BLE type. It then saves handler._bean
 * through commitPreferences when the handler reports a connection, and destroys and clears the SPP
 * link if that link is connected.
 */
package com.symevan;

import android.bluetooth.BluetoothDevice;

import com.symevan.ble.BleListener;
import com.symevan.enums.BluetoothType;
import com.symevan.enums.CardDetected;
import com.symevan.enums.PinPadEvent;

import java.util.HashMap;

/**
 * BLE事件分发器
 *
 */
final class BleEventForwarder extends BleListener {

    private BluetoothHandler handler;

    BleEventForwarder(BluetoothHandler handler) {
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
        for (BluetoothListener listener : handler.listeners) {
            listener.parseData(str);
        }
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
    public boolean onFindReader(BluetoothDevice device, int rssi) {
        return false;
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

        for (BluetoothListener listener : handler.listeners) {
            listener.connected(BluetoothType.BLE);
        }

        // 记录上一次连接到设备
        if (handler._bean != null) {
            // The bean is saved only if it is set and the handler still reports a connection after
            // the listeners have run.
            if (handler.isConnected()) { // 蓝牙已经连接
                handler.commitPreferences(handler._bean);
            }
        }

        // 关闭SPP连接
        if (handler._spp != null) {
            // A disconnected SPP object is left as it is and the field stays non-null; only a
            // connected one is destroyed and cleared.
            if (handler._spp.isConnected()) {
                handler._spp.onDestroy();
                handler._spp = null;
            }
        }
    }

    /**
     * 刷卡
     *
     */
    public void onCardDetected(CardDetected cardDetected) {
        for (BluetoothListener listener : handler.listeners) {
            listener.cardDetected(cardDetected);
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
     * 出现错误
     *
     */
    public void onErrMsg(ErrMsg errMsg) {
        for (BluetoothListener listener : handler.listeners) {
            listener.errMsg(errMsg);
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
