/*
 * Sends hex-encoded commands over one of two transports. Built with an OutputStream, it writes
 * each byte to that stream. Otherwise it writes the bytes through the connector as one or more
 * characteristic writes. The running flag is set by start, cleared by stop and only read through
 * isRunning; send never checks it.
 */
package com.symevan.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.symevan.GattConnector;
import com.symevan.SwipeHandler;
import com.symevan.utils.StringUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a hex string to one GATT characteristic in pieces of at most buffer (20) bytes, sleeping
 * timer milliseconds (15 by default) between pieces; or, built on a stream, to the RFCOMM stream.
 */
public class SerialWriter {
	
	private static String TAG="BleSW";
	private BluetoothGattCharacteristic writeCharacteristic;
	private GattConnector ble;
	private OutputStream outputStream;
	/**
	 * Largest piece per characteristic write. The split in send divides by it, so it must stay
	 * positive.
	 */
	private int buffer = 20;
	/**
	 * Pause in milliseconds, taken once before any write and again after each full piece, but not
	 * after the tail piece.
	 */
	private int timer = 15;
	private boolean running;
	private BleHandler _handler;

	public SerialWriter(GattConnector ble, BluetoothGattCharacteristic writeCharacteristic) {
		this(ble, writeCharacteristic, null);
	}

	public SerialWriter(SwipeHandler handler, OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public SerialWriter(GattConnector ble,BluetoothGattCharacteristic writeCharacteristic, BleHandler _handler){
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
		// Closing is best effort: an IOException is swallowed, and the stream reference is dropped
		// either way.
		if (outputStream != null) {
			try {
				this.outputStream.close();
			} catch (IOException e) {}
			this.outputStream = null;
		}
	}
	
	public boolean isRunning(){
		return running;
	}
	
	public void setTimer(int milliseconds) {
		timer = milliseconds;
	}

	/**
	 * @return false when a write failed or was interrupted
	 */
	@SuppressLint("NewApi")
	public boolean send(String data){
		if (outputStream != null) {
			return sendToStream(data);
		}
		try {
			// A null payload skips every write yet still returns true.
			if(data!=null){
				// Only the three-argument constructor can supply a handler, so the other two
				// constructors never log the payload.
				if(_handler != null && _handler.isDebug()) {
					Log.e(TAG, data);
				}
				Thread.sleep(timer);
				byte[] headbuf=StringUtils.convertHexToBytes(data);
				int headLength = headbuf.length;
				// A payload that fits in one piece goes out in a single write with no pause after
				// it.
				if(headLength <= buffer){
					writeCharacteristic.setValue(headbuf);
					ble.writeCharacteristic(writeCharacteristic);
				}else{
					// split the payload into chunks of at most buffer bytes
					byte[] temp=new byte[buffer];
					// Example: 45 bytes give f = 2 full 20-byte pieces, at offsets 0 and 20, then
					// a 5-byte tail from offset 40, since 45 % 20 = 5.
					int f = headLength / buffer;
					for(int i=0;i<f;i++){
						System.arraycopy(headbuf,i*buffer,temp,0,buffer);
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
			return true;
		} catch (InterruptedException e) {
			// the remaining pieces are not sent
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			Log.e(TAG,"Write data interrupt,"+e.getMessage());
		}
		return false;
	}

	private boolean sendToStream(String writeCmd) {
		Log.d("BLE SerialWriter", "Command ==>" + writeCmd);
		try {
			if (writeCmd != null) {
				// A space is added after every two characters, so "0A1B" becomes "0A 1B " and
				// splits into "0A" and "1B". An odd last character stays alone and is parsed as a
				// single digit.
				writeCmd = writeCmd.replaceAll("..", "$0 ");
				String[] temp = writeCmd.split(" ");
				for (int i = 0; i < temp.length; i++) {
					// Each token is read as base 16 and written as one byte. A non-hex token, or
					// the single empty token an empty command yields, throws and returns false.
					// Any bytes written before it stay written.
					int bb = Integer.parseInt(temp[i], 16);
					outputStream.write(bb);
				}
			}
			// The flush runs even for a null command, so null returns true here too.
			outputStream.flush(); 
			return true;
		} catch (Exception e) {
			System.out.println("Write data fail! " + e.getMessage());
		}
		return false;
	}
}
