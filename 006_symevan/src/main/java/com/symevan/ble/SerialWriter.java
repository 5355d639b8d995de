/*
 * Sends a hex string to a BLE characteristic through BluetoothLeClass, splitting any payload
 * longer than 20 bytes into consecutive writes. It pauses 15 ms before the first write and after
 * each full chunk. start and stop only toggle a flag that isRunning reports, and send does not
 * read that flag.
 */
package com.symevan.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;

import com.symevan.utils.StringUtils;

public class SerialWriter {
	private int buffer = 20;
	private int timer = 15;
	private BluetoothGattCharacteristic writeCharacteristic;
	private boolean running = false;
	private BluetoothLeClass ble;
	
	public SerialWriter(BluetoothLeClass ble,BluetoothGattCharacteristic writeCharacteristic) {
		this.ble = ble;
		this.writeCharacteristic = writeCharacteristic;
	}
	
	public void start() {
		this.running = true;
	}
	
	public void stop() {
		this.running = false;
	}
	
	public boolean isRunning() {
		return this.running;
	}
	
	/**
	 * Example: 45 bytes give two 20-byte writes from offsets 0 and 20, then a 5-byte write from
	 * offset 40. Null data does nothing. Any exception, including an interrupted sleep, is printed
	 * and stops the writes that remain.
	 */
	@SuppressLint("NewApi")
	public void send(String data) {
		try {
			if(data != null) {
				Thread.sleep(timer);
				byte[] bytes = StringUtils.convertHexToBytes(data);
				int length = bytes.length;
				if(length <= buffer) {
					
					writeCharacteristic.setValue(bytes);
					ble.writeCharacteristic(writeCharacteristic);
					
				} else {
					// split into chunks of at most 'buffer' bytes
					int size = length / buffer;
					byte[] items = new byte[buffer];
					int i = 0;
					for(; i < size; i++) {
						System.arraycopy(bytes, i * buffer, items, 0, buffer);
						
						writeCharacteristic.setValue(items);
						ble.writeCharacteristic(writeCharacteristic);
						
						Thread.sleep(timer);
					}
					if(length % buffer != 0) {
						byte[] temp = new byte[length % buffer];
						System.arraycopy(bytes, i * buffer, temp, 0, length % buffer);
						
						writeCharacteristic.setValue(temp);
						ble.writeCharacteristic(writeCharacteristic);
						
					}
				}
			}
		} catch (Exception e) {
			System.out.println("Write data fail! "+e.getMessage());
		}
	}

}
