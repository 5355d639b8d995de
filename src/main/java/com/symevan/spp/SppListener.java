/*
 * Callback contract for Bluetooth discovery, connection and card-reader events. BTReceiver calls
 * onFindReader, onStartedDiscovery, onFinishedDiscovery and onDisconnect, and ignores the boolean
 * that onFindReader returns.
 */
package com.symevan.spp;

import android.bluetooth.BluetoothDevice;

import com.symevan.ErrMsg;
import com.symevan.enums.CardDetected;
import com.symevan.enums.PinPadEvent;

import java.util.HashMap;

public abstract class SppListener {
	/**
	* when find device
	* @param device
	*/
	public abstract boolean onFindReader(BluetoothDevice device);
	/**
	* when the device is disconnected
	*/
	public abstract void onDisconnect();
	public abstract void onConnected();
	public abstract void onStartedDiscovery();
	public abstract void onFinishedDiscovery();

	public abstract void onParseData(String data);
	public abstract void onCardDetected(CardDetected cardType);
	public abstract void onPinPad(PinPadEvent ppEvent);
	public abstract void onErrMsg(ErrMsg msg);
	public abstract void onReturnCardInfo(HashMap cardInfo);
}
