/*
 * Turns Android Bluetooth broadcasts into SppListener callbacks and drives discovery and pairing
 * through BTUtils. registerReceiver saves the adapter's enabled state, turns Bluetooth on and
 * subscribes to discovery, found-device, pairing and disconnect actions, and unregisterReceiver
 * unsubscribes and restores that state. start and stop begin and cancel discovery. onReceive
 * passes each matching event to every registered listener in the order they were added, and
 * answers pairing requests itself with the stored PIN or a plain bond, depending on the PIN flag.
 */
package com.symevan.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BTReceiver extends BroadcastReceiver {
	private static final String TAG = "BTReceiver";
	private List<SppListener> listeners = new ArrayList<SppListener>();
	private Context context;
	private static BTReceiver instance;
	private String pwd;
	private boolean pinFlag;
	/**
	 * Set only by start and stop, not by the discovery broadcasts, so it stays true after
	 * discovery finishes on its own.
	 */
	private boolean isDiscovering = false;

	public BTReceiver(Context ctx) {
		this.context = ctx;
		this.pwd = null;
		this.pinFlag = false;
	}
	/**
	 * Supplying a PIN also turns the PIN flag on, so pairing requests are answered with this PIN.
	 */
	public BTReceiver(Context ctx, String pin) {
		this.context = ctx;
		this.pwd = pin;
		this.pinFlag = true;
	}

	public void addSppListener(SppListener _l) {
		listeners.add(_l);
	}

	public void removeSppListener(SppListener _l) {
		listeners.remove(_l);
	}
	
	public boolean isDiscovery(){
		return isDiscovering;
	}
	public void registerReceiver() {
		BTUtils.backupEnabled();
		BTUtils.enable();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		context.registerReceiver(this, filter);
	}

	/**
	 * Must follow registerReceiver, since Context.unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is not registered.
	 */
	public void unregisterReceiver() {
		context.unregisterReceiver(this);
		
		BTUtils.restoreEnabled();
	}
	
	public void setNeedsPin(boolean bool){
		pinFlag = bool;
	}
	public boolean isNeedsPin(){
		return pinFlag;
	}
	public void start() {
		isDiscovering = true;
		BTUtils.startDiscovery();
	}

	public void stop() {
		isDiscovering = false;
		BTUtils.cancelDiscovery();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (BluetoothDevice.ACTION_FOUND.equalsIgnoreCase(action)) {
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// A null device is still passed on to the listeners; only the log line is skipped.
			if(device != null){
				Log.d(TAG, "Bluetooth device: " + device.getName() + " state: " + device.getBondState());
			}
			for (SppListener l : listeners) {
				l.onFindReader(device);
			}
		} else if (BluetoothDevice.ACTION_PAIRING_REQUEST 
				.equalsIgnoreCase(action)) {
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			boolean isSuccess = false;
			if(isNeedsPin()){
				isSuccess = BTUtils.setPin(device, pwd);
			}else{
				isSuccess = BTUtils.createBond(device);
			}
			// A successful bond cancels discovery but leaves isDiscovering as it was.
			if(isSuccess){
				Log.d(TAG, "Bonded: " + device.getName());
				
				BTUtils.cancelDiscovery();
			}else{
				
				Log.d(TAG, "Bond failed!");
			}
		} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED
				.equalsIgnoreCase(action)) {
			Log.d(TAG, "Started Discovery");
			for (SppListener l : listeners) {
				l.onStartedDiscovery();
			}
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equalsIgnoreCase(action)) {
			Log.d(TAG, "Finished Discovery");
			for (SppListener l : listeners) {
				l.onFinishedDiscovery();
			}
		}else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action)){
			Log.d(TAG, "Bluetooth device is disconnected");
			for (SppListener l : listeners) {
				l.onDisconnect();
			}
		}
	}
}
