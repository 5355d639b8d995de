/*
 * Writes hex-encoded commands to a Bluetooth output stream, converting the text to bytes with
 * StringUtils and splitting long messages into chunks. The running flag is only bookkeeping, and
 * no thread is started.
 */
package com.symevan.spp;

import android.util.Log;

import com.symevan.utils.StringUtils;

import java.io.IOException;
import java.io.OutputStream;

public class SerialWriter {
	private static String TAG = "SPP Writer";
	private OutputStream out;
	private boolean running = false;
	private SppHandler _handler;
	private  int buffer = 128;

	public SerialWriter(SppHandler _handler, OutputStream out) {
		this.out = out;
		this._handler = _handler;
	}

	public void start() {
		this.running = true;
	}

	/**
	 * After stop the stream is null, so a later send fails inside its catch and returns false.
	 */
	public void stop() {
		this.running = false;
		try {
			this.out.close();
		} catch (IOException e) {
		}
		this.out = null;
	}

	public boolean isRunning() {
		return this.running;
	}

	/**
	 * Hex text is sent in 128-byte chunks with 10 ms between full chunks, e.g. 300 bytes go as
	 * 128, 128, 44.
	 * @return false when the write failed or was interrupted
	 */
	public boolean send(String msg) {
		try {
			if (msg != null) {
				if (this._handler.isDebug()) {
					Log.e(TAG, msg);
				}
				byte[] buff = StringUtils.convertHexToBytes(msg);
				int len = buff.length;
				if (len > buffer) {
					int index = 0;
					byte[] temp = new byte[buffer];
					for (int i = 0; i < len / buffer; i++) {
						System.arraycopy(buff, i * buffer, temp, 0, buffer);
						this.out.write(temp);
						Thread.sleep(10L);
						index = i;
					}
					if (len % buffer != 0) {
						byte[] temp2 = new byte[len % buffer];
						// index ends at the last full chunk, so the remainder starts at
						// (index+1)*128, e.g. at byte 256 for a 300-byte message.
						System.arraycopy(buff, (index + 1) * buffer, temp2, 0,
								len % buffer);
						this.out.write(temp2);
					}
				} else {
					this.out.write(buff);
				}
			}
			// Flush runs even for a null msg.
			this.out.flush();
			return true;
		} catch (InterruptedException e) {
			// Restores the interrupt flag, and chunks written before the interruption stay sent.
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			System.out.println("Write data fail! " + e.getMessage());
		}
		return false;
	}
}
