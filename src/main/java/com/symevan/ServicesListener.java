/*
 * Once discovery succeeds, passes the services from handler.mBLE.getServices() and the gatt to
 * displayGattServices.
 */
package com.symevan;

import android.bluetooth.BluetoothGatt;

import com.symevan.ble.BleHandler;

public class ServicesListener {
	public void handleServicesDiscovered (BluetoothGatt gatt) {
		handler.displayGattServices(handler.mBLE.getServices(), gatt);
	}
	public ServicesListener(BleHandler handlers) {
		handler = handlers;
	}


	final BleHandler    handler;
}
