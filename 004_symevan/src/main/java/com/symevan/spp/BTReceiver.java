package com.symevan.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Mainly used for handling the receives about Bluetooth information after application installed both smart devices and Bluetooth card reader.
 * @see SppListener
 * 
 */
public class BTReceiver extends BroadcastReceiver 
{
	private static final String TAG = "BTReceiver";
	
	private Context context;
	private boolean pinFlag;
	private String pwd;
	
	private List listeners = new ArrayList();
	
	private boolean isDiscovering = false;
	
	public BTReceiver(Context context){
		this.context = context;
		this.pwd = null;
		this.pinFlag = false;
	}
	
	public BTReceiver(Context context, String pwd){
		this.context = context;
		this.pwd = pwd;
		this.pinFlag = true;
	}
	
	/**
	 * Set the listener of Bluetooth communication.
	 * @param listener
	 */
	public void addSppListener(SppListener listener){
		listeners.add(listener);
	}
	
	public void removeSppListener(SppListener listener){
		listeners.remove(listener);
	}
	
	/**
	 * Whether to find a Bluetooth device.
	 * @return boolean
	 */
	public boolean isDiscovery(){
		return this.isDiscovering;
	}
	
    /**
     * Register reader discovery related broadcast receivers.
     */
	public void registerReceiver(){
		//是否需要记忆上次状态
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
	 * Remove Bluetooth card reader discovery broadcast receiver.
	 */
	public void unregisterReceiver(){
		context.unregisterReceiver(this);
		
		//是否需要恢复上次状态
		BTUtils.restoreEnabled();
	}
	
	/**
	 * Set whether a PIN is required to match the Bluetooth card reader.
	 * @param pinFlag
	 */
	public void setNeedsPin(boolean pinFlag){
		this.pinFlag = pinFlag;
	}
	
	/**
	 * Is a PIN required to match the Bluetooth card reader?
	 * @return boolean true need pin, false do not need pin
	 */
	public boolean isNeedsPin(){
		return pinFlag;
	}
	
    /**
     * Start to find the Bluetooth card reader.
     */
	public void start() {
		isDiscovering = true;
		BTUtils.startDiscovery();
	}
	
    /**
     * Stop finding Bluetooth card reader
     */
	public void stop() {
		isDiscovering = false;
		BTUtils.cancelDiscovery();
	}

	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if(BluetoothDevice.ACTION_FOUND.equalsIgnoreCase(action))
		{
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			Log.d(TAG, "Bluetooth device: "+device.getName()+" state: "+device.getBondState());
			
			for(Iterator it = listeners.iterator(); it.hasNext(); ){
				SppListener listener = (SppListener) it.next();
				listener.onFindReader(device);
			}
		}
		else if(BluetoothDevice.ACTION_PAIRING_REQUEST.equalsIgnoreCase(action))
		{
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			boolean result = BTUtils.setPin(device, pwd);
			if(result){
				Log.d(TAG, "Bonded: "+device.getName());
				BTUtils.cancelDiscovery();
			}else{
				Log.d(TAG, "Bond failed!");
			}
		}
		else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equalsIgnoreCase(action))
		{
			Log.d(TAG, "Started Discovery");
			
			for(Iterator it = listeners.iterator(); it.hasNext(); ){
				SppListener listener = (SppListener) it.next();
				listener.onStartedDiscovery();
			}
		}
		else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equalsIgnoreCase(action))
		{
			Log.d(TAG, "Finished Discovery");
			
			for(Iterator it = listeners.iterator(); it.hasNext(); ){
				SppListener listener = (SppListener) it.next();
				listener.onFinishedDiscovery();
			}
		}
		else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action))
		{
			Log.d(TAG, "Bluetooth deivce is disconnected");
			
			for(Iterator it = listeners.iterator(); it.hasNext(); ){
				SppListener listener = (SppListener) it.next();
				listener.onDisconnect();
			}
		}
	}

}
