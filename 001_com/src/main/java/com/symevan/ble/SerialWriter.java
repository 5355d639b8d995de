package com.symevan.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.symevan.utils.StringUtils;

/**
 * Writes a hex string to one GATT characteristic in pieces of at most buffer (20) bytes, sleeping
 * timer milliseconds (15 by default) between pieces.
 */
public class SerialWriter {
	
	private static String TAG="BleSW";
	private BluetoothGattCharacteristic writeCharacteristic;
	private BluetoothLeClass ble;
	private int buffer = 20;
	private int timer = 15;
	private boolean running;
	private BleHandler _handler;

	public SerialWriter(BluetoothLeClass ble,BluetoothGattCharacteristic writeCharacteristic, BleHandler _handler){
		running=false;
		this.ble = ble;
		this.writeCharacteristic = writeCharacteristic;
		this._handler = _handler;
	}
	
	public void start(){
		running=true;
	}
	
	public void stop(){
		running=false;
	}
	
	public boolean isRunning(){
		return running;
	}
	
	public void setTimer(int milliseconds) {
		timer = milliseconds;
	}

	@SuppressLint("NewApi")
	public void send(String data){
		try {
			// A null string sends nothing.
			if(data!=null){
				if(_handler.isDebug()) {
					Log.e(TAG, data);
				}
				// This wait always runs before the first write, even for short payloads.
				Thread.sleep(timer);
				byte[] headbuf=StringUtils.convertHexToBytes(data);
				int headLength = headbuf.length;
				if(headLength <= buffer){
					writeCharacteristic.setValue(headbuf);
					ble.writeCharacteristic(writeCharacteristic);
				}else{
					// split the payload into chunks of at most buffer bytes
					byte[] temp=new byte[buffer];
					// Example: 45 bytes gives f = 2 full 20-byte writes, then a 5-byte tail with
					// no sleep before it.
					int f = headLength / buffer;
					for(int i=0;i<f;i++){
						System.arraycopy(headbuf,i*buffer,temp,0,buffer);
						// The same temp array is handed over on every pass and overwritten by the
						// next copy.
						writeCharacteristic.setValue(temp);
						ble.writeCharacteristic(writeCharacteristic);
						Thread.sleep(timer);
					}
					if(headLength % buffer != 0){
						byte[] endbuf = new byte[headLength % buffer];
						System.arraycopy(headbuf,buffer*f,endbuf,0,headLength%buffer);
						writeCharacteristic.setValue(endbuf);
						ble.writeCharacteristic(writeCharacteristic);
					}
				}
			}
			
		} catch (Exception e) {
			// Any exception, including an interrupted sleep, is only logged, and the remaining
			// pieces are not sent.
			Log.e(TAG,"Write data interrupt,"+e.getMessage());
		}
	}
}
