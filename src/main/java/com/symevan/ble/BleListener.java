/*
 * Abstract callbacks that a subclass fills in to receive events from a Bluetooth card reader. The
 * events cover discovery, connection state, incoming data, card detection, card info, PIN pad
 * activity and errors. The class holds no state and sets no call order of its own.
 */
package com.symevan.ble;

import android.bluetooth.BluetoothDevice;

import com.symevan.ErrMsg;
import com.symevan.enums.CardDetected;
import com.symevan.enums.PinPadEvent;

import java.util.HashMap;

public abstract class BleListener {
	
	public abstract boolean onFindReader(BluetoothDevice device, int rssi);
	
	public abstract void onStartedDiscovery();

	public abstract void onFinishedDiscovery();
	
	public abstract void onConnected();
	
	public abstract void onParseData(String dataText);
	
	public abstract void onDisconnect();
	
	public abstract void onCardDetected(CardDetected mode);
	
	public abstract void onErrMsg(ErrMsg errMsg);
	
	public abstract void onReturnCardInfo(HashMap info);

	public abstract void onPinPad(PinPadEvent enums);
}
