/*
 * Polls a USB interrupt-in endpoint on its own thread, joins 8-byte reports that arrive back to
 * back into one hex frame, and hands the payload cut from it to UsbHandler.onParseData(). start()
 * sets the running flag and spawns the thread, and the loop goes on until the flag is cleared or a
 * required reference is missing.
 */
package com.symevan.usb;

import android.annotation.SuppressLint;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import com.symevan.utils.StringUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("NewApi")
public class UsbReader implements Runnable {	

	private UsbHandler handler;

	/** USB device connection */
	private UsbDeviceConnection connection;

	/** Input endpoint */
	private UsbEndpoint epIn;
	
	/**
	 * Reused buffer for joining the queued reports into one frame; only the reader thread uses it.
	 */
	private StringBuffer tmp = new StringBuffer();

	private boolean running = false;

	/**
	 * Hex strings of the reports in the current burst; synchronized because stop() may clear it
	 * from another thread.
	 */
	private List<String> data = Collections.synchronizedList(new LinkedList<String>());

	public UsbReader(UsbHandler handler, UsbEndpoint epIn, UsbDeviceConnection connection) {
		this.epIn = epIn;
		this.connection = connection;
		this.handler = handler;
	}
	
	public void start() {
		this.running = true;
		new Thread(this).start();
	}

	/**
	 * Clears the flag and the reports gathered so far; the loop exits at its next check, and
	 * start() may run it again.
	 */
	public void stop() {
		this.running = false;
		if (data != null) {
			data.clear();
		}
	}

	public boolean isRunning() {
		return this.running;
	}

	@Override
	public void run() {
		byte[] in = new byte[8];
		int len = in.length;
		while (running && checkConnection()) {
			try {
				int result ;
				// Keeps reading until a 30 ms transfer returns nothing, so one burst becomes one
				// frame; the whole 8-byte buffer is converted each time.
				while ( (result = this.connection.bulkTransfer(this.epIn, in, len, 30)) > 0) {
					data.add(StringUtils.convertBytesToHex(in));
					Thread.sleep(5);
				}
				if (data != null && data.size() > 0) {     
					tmp.setLength(0);    
					for (int t = 0; t < data.size(); t++) {
						tmp.append(data.get(t));    
					}     
					final String originalData = tmp.toString().trim();
					// a frame that does not parse is dropped with its reports
					data.clear();
					// second byte holds the payload length
					final String rawLen = originalData.substring(2, 4);        
					// Example: a frame starting "0203" gives length 3 and end index (3 + 1) * 2 =
					// 8, so cardData is hex digits 4 to 7, two bytes.
					int rawLenHex = Integer.parseInt(rawLen, 16);             
					rawLenHex = (rawLenHex + 1)*2;
					String cardData = originalData.substring(4, rawLenHex);
					handler.onParseData(cardData);  
				}

			} catch (Exception ex) {    
				// Any failure, such as a frame too short for substring, is logged and the loop
				// carries on.
				ex.printStackTrace();    
				Log.d("UsbReader","reader error,"+ex.toString());
			}          
			try {                
			    Thread.sleep(10);            
			} catch (Exception e) {}        
		}   

	}   
	public boolean checkConnection(){
		if (handler == null || this.epIn ==null ||this.connection==null){
			return false;        
		}         
		return true;   
	}



}
