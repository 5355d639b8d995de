package com.symevan.ble;

import com.symevan.SwipeHandler;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * BLE Read Data
 * 
 */
public class SerialReader implements Runnable {

	private InputStream inputStream;

	private boolean running = false;
	
	private StringBuffer dataBuffer = new StringBuffer();

	private List<String> pendingBytes = Collections.synchronizedList(new LinkedList<String>());
	
	private SwipeHandler bluetoothHandler;
	
	public SerialReader(SwipeHandler bluetoothHandler, InputStream inputStream) {
		this.bluetoothHandler = bluetoothHandler;
		this.inputStream = inputStream;
	}

	public void start() {
		running = true;
		new Thread(this).start();
	}

	public void stop() {
		running = false;
		try {
			this.inputStream.close();
		} catch (IOException e) {
		}
		pendingBytes.clear();
	}

	public boolean isRunning() {
		return running;
	}

	@Override
	public void run() {
		byte[] buf = new byte[256];
		int result = -1;
		while (running) {
			try {
				// A read of -1 ends only this inner loop. The thread stops on an IOException or
				// when running is cleared.
				while ((result = inputStream.read(buf)) > 0) {
					for (int i = 0; i < result; i++) {
						// toHexString sign-extends negative bytes, so only the last two characters
						// are kept. For example, (byte)0x80 gives "ffffff80", kept as "80". A
						// value of 0x05 gives "5", padded to "05".
						String hexStr = Integer.toHexString(buf[i]);
						if (hexStr.length() == 1) {
							pendingBytes.add("0" + hexStr);
						} else if (hexStr.length() == 2) {
							pendingBytes.add(hexStr);
						} else {
							pendingBytes.add(hexStr.substring(hexStr.length() - 2, hexStr.length()));
						}
					}
					// A frame is a start byte, a two-byte big-endian count, count data bytes and
					// one trailing byte. It is handled once count + 4 bytes are buffered. For
					// example, 02 00 01 49 xx gives dataLen 1 and payload "49".
					// a read may end in the next frame's bytes: they stay for that frame
					while (pendingBytes.size() >= 5) {
						// bytes 1 and 2 hold the payload length
						int dataLen = Integer.parseInt(pendingBytes.get(1), 16) * 256 + Integer.parseInt(pendingBytes.get(2), 16);
						if (pendingBytes.size() >= dataLen + 4) {
							StringBuffer sb = new StringBuffer();
							for (int i = 0; i < pendingBytes.size(); i++) {
								sb.append(pendingBytes.get(i));
							}
							for (int i = 0; i < dataLen; i++) {
								dataBuffer.append(pendingBytes.get(i + 3));
							}
							if (bluetoothHandler.isShowLog()) {
								Log.d("BLE Reader:", dataBuffer.toString());
							}
							bluetoothHandler.onParseData(dataBuffer.toString().trim());
							pendingBytes.subList(0, dataLen + 4).clear();
							dataBuffer.setLength(0);
						} else {
							break;
						}
					}				
				}
			} catch (IOException e) {
				System.out.println("Read data fail! " + e.getMessage());
				running = false;
			}

			try {
				Thread.sleep(20);
			} catch (Exception e) {}
		}
	}
}
