/*
 * Handles a GATT disconnect relayed by GattEventHandler by informing BleHandler. It then asks
 * BleHandler to reconnect unless _isManual is set or BleHandler still reports being connected.
 */
package com.symevan;

import android.util.Log;

import com.symevan.ble.BleHandler;

public class DisconnectListener {

	public void handleDisconnect() {
		Log.e("BLE_data", "设备连接");
		handler.onDisconnected();
		Log.d(BleHandler.TAG, handler._isManual + "," + handler.isConnected());
		if (!handler._isManual && !handler.isConnected()) {
			handler.reConnect();
		}

	}

	public DisconnectListener (BleHandler handlers) {
		handler = handlers;
	}


	final BleHandler		handler;
}
