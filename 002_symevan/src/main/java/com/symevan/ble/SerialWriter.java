package com.symevan.ble;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

/**
 *   BLE write
 * 
 */
public class SerialWriter {
	
	private OutputStream outputStream;

	private boolean running = false;
	
	public SerialWriter(BluetoothHandler bluetoothHandler, OutputStream outputStream) {
		this.outputStream = outputStream;
	}
	
	/**
	 * No thread is started. start and stop only flip the flag, and stop also closes the stream.
	 */
	public void start() {
		running = true;
	}
	
	public void stop() {
		running = false;
		try {
			this.outputStream.close();
		} catch (IOException e) {}
		this.outputStream = null;
	}

	public boolean isRunning() {
		return running;
	}
	
	public void send(String writeCmd) {
		Log.d("BLE SerialWriter", "Command ==>" + writeCmd);
		try {
			if (writeCmd != null) {
				// The hex is split into pairs, so "020002" becomes "02 00 02 " and then three
				// bytes. A trailing odd character is sent as its own byte.
				writeCmd = writeCmd.replaceAll("..", "$0 ");
				String[] temp = writeCmd.split(" ");
				for (int i = 0; i < temp.length; i++) {
					int bb = Integer.parseInt(temp[i], 16);
					outputStream.write(bb);
				}
			}
			outputStream.flush(); 
		} catch (Exception e) {
			System.out.println("Write data fail! " + e.getMessage());
		}
	}
}
