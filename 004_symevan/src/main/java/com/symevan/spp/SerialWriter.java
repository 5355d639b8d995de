/*
 * Writes hex-string commands to an output stream as bytes, splitting long commands into 128-byte
 * chunks with a 10 ms pause after each full chunk. stop() closes the stream and drops it, so a
 * later send() ends in the caught-exception path.
 */
package com.symevan.spp;

import android.util.Log;

import com.symevan.utils.StringUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writing data to card reader using serial writer 
 *
 */
public class SerialWriter 
{
	private SppHandler handler;
	private OutputStream out;
	private boolean running = false;
	private int buffer = 128;
	
	public SerialWriter(SppHandler handler, OutputStream out) {
		this.handler = handler;
		this.out = out;
	}
	
	public void start(){
		this.running = true;
	}
	
	public void stop() {
		this.running = false;
		try { 
			out.close();
		} catch (IOException e) {
		}
		this.out = null;
	}
	
	public boolean isRunning(){
		return this.running;
	}
	
	/**
     * Send commands to the Symevan card reader.
     * @param cmd
     *          The command in hexadecimal form.
     */
	public void send(String cmd){
		if(handler.isDebug()) Log.e("Ser send ==>", cmd);
		
		byte[] data = null;
		try 
		{
			data = StringUtils.convertHexToBytes(cmd);
			int len = data.length;
			
			if(len <= buffer){
				out.write(data);
			}else{
				// 分多次写入
				byte[] buf = new byte[buffer];
				// Example: 300 bytes gives two full chunks of 128 bytes and a final write of 44
				// bytes.
				int cnt = len/buffer;
				for(int i=0; i<cnt; i++){
					System.arraycopy(data, i*buffer, buf, 0, buffer);
					out.write(buf);
					Thread.sleep(10);
				}
				
				if(len%buffer != 0){
					buf = new byte[len % buffer];
					System.arraycopy(data, cnt*buffer, buf, 0, len % buffer);
					out.write(buf);
				}
			}
		} catch (Exception e) {
			// Conversion and write errors are printed, not thrown, so callers cannot tell that a
			// send failed.
			System.out.println("Write data fail! " + e.getMessage());
		}
	}
	
	
}
