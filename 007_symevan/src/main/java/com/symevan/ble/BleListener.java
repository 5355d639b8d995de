package com.symevan.ble;

import android.bluetooth.BluetoothDevice;

import com.symevan.enums.CardDetected;

public abstract class BleListener {
	public abstract boolean onFindReader(BluetoothDevice device,
			int rssi);

	public abstract void onConnected();

	public abstract void onDisconnect();

	public abstract void onCardDetected(CardDetected detected);

	public abstract void onParseData(String data);

	public abstract void onStartedDiscovery();

	public abstract void onFinishedDiscovery();

	public abstract void onPinPad(PinPadEvent e);
}
