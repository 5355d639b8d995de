/*
 * Runs a background thread that reads bytes from an input stream, rebuilds frames that open with a
 * '%' byte and carry a length field, and passes each finished frame's body to the handler as
 * space-separated two-digit hex text. start() sets the running flag and launches the thread.
 * stop() clears the flag, closes the stream and empties the frame buffer. Bytes that arrive before
 * a start byte are dropped.
 */
package com.symevan.spp;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The receive thread of serial port data read from the card reader's input stream.
 */
public class SerialReader implements Runnable 
{
	private SppHandler handler;
	private InputStream in;
	private boolean running = false;
	private StringBuffer tmp = new StringBuffer();

	/**
	 * Frame being built: each received byte adds two entries, its hex pair and a space, so entry
	 * 2k holds the k-th byte of the frame.
	 */
	private List data = Collections.synchronizedList(new LinkedList());
	
	public SerialReader(SppHandler handler, InputStream in) 
	{
		this.handler = handler;
		this.in = in;
	}
	
	public void start(){
		this.running = true;
		Thread receive = new Thread(this);
		receive.start();
	}
	
	public void stop() {
		this.running = false;
		try { 
			in.close();
		} catch (IOException e) {
		}
		
		this.data.clear();
	}
	
	public boolean isRunning(){
		return this.running;
	}

	public void run() 
	{
		byte[] buffer = new byte[8];
		int length = -1;
		int read = 0;
		String str = null;
		
		while(this.running) {
			try {
				// A read of zero or -1 ends this inner loop, and the outer loop then sleeps and
				// reads again while running stays true.
				while((read = in.read(buffer)) > 0){
					for (int i = 0; i < read; i++) {
						if ((buffer[i] == '%') && data.isEmpty()) {// 起始位
							data.add(Integer.toHexString(buffer[i]));
							data.add(" ");
						} else {
							if (!data.isEmpty()) {
								str = Integer.toHexString(buffer[i]);
								if (str.length() == 1) {
									data.add("0" + str);
								} else if (str.length() == 2) {
									data.add(str);
								} else {
									// A negative byte gives eight hex digits, for example 0xF0
									// becomes "fffffff0", so only the last two are kept.
									data.add(str.substring(str.length() - 2, str.length()));
								}
								data.add(" ");
								
								if (length <= 0) {
									if (data.size() >= 6) {
										// The byte after '%' is the length, and 255 means the next
										// byte is added, giving 255 to 510.
										length = Integer.parseInt((String) data.get(2), 16);
										if (length == 255) {
											length += Integer.parseInt((String) data.get(4), 16);
										}
										
										if((length == 0) && (data.size() < 7)){
											continue;
										}
										
										// A zero length byte means a two-byte length follows: the
										// next byte times 256 plus the one after it.
										if(length == 0){
											length = length + (Integer.parseInt((String) data.get(4), 16)) * 256
													+ Integer.parseInt((String) data.get(6), 16);
										}
									} else {
										continue;
									}
								}
								
								// Counts the bytes after the start byte, length byte included: 25
								// 03 aa bb gives size 8, (8-2)/2 = 3, so "aa bb" goes to the
								// handler.
								if((length>0) && (length < 255) && length == ((data.size()-2)/2)) {
									tmp.setLength(0);
									for (int j = 4; j < data.size(); j++) {
										tmp.append((String) data.get(j));
									}
									
									try {
										if(handler.isDebug()) Log.e("SerialReader", tmp.toString().trim().replaceAll(" ", ""));
										// Handler exceptions are ignored, so a frame that fails to
										// parse does not end the reading thread.
										handler.onParseData(tmp.toString().trim());
									} catch (Exception e) {
									}
									data.clear();
									length = -1;
								} else if((length>=255) && (length<=510) && length == ((data.size()-4)/2)){
									tmp.setLength(0);
									for (int j = 6; j < data.size(); j++) {
										tmp.append((String) data.get(j));
									}
									
									try {
										if(handler.isDebug()) Log.e("SerialReader", tmp.toString().trim().replaceAll(" ", ""));
										handler.onParseData(tmp.toString().trim());
									} catch (Exception e) {
									}
									data.clear();
									length = -1;
								}else if((length>510) && (length == ((data.size()-6)/2))){
									tmp.setLength(0);
									for (int j = 8; j < data.size(); j++) {
										tmp.append((String) data.get(j));
									}
									
									try {
										if(handler.isDebug()) Log.e("SerialReader", tmp.toString().trim().replaceAll(" ", ""));
										handler.onParseData(tmp.toString().trim());
									} catch (Exception e) {
									}
									data.clear();
									length = -1;
								}
							}
						}
					}
				}
			} catch (IOException e) {
				// A read failure ends the thread by clearing running.
				System.out.println("Read data fail! " + e.getMessage());
				this.running = false;
			}
			
			//avoid occupying too much cpu
			try {
				Thread.sleep(20);
			} catch (Exception e) {
			}
		}
	
	}
	

}
