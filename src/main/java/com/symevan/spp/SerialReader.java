/*
 * Reads framed bytes from a Bluetooth input stream on its own thread and hands each complete
 * frame's payload to SppHandler.onParseData as lowercase hex text without spaces. Each byte is
 * stored in data as a two-character hex token followed by a space entry, so data.size() is twice
 * the byte count. A frame opens at a byte of value 37 and closes once the byte count matches the
 * length read from its header. stop ends the loop by closing the stream, and a read error while
 * still running closes the handler.
 */
package com.symevan.spp;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SerialReader implements Runnable {
	private static String TAG = SerialReader.class.getSimpleName();
	private InputStream in;
	private boolean running = false;
	private SppHandler handler;
	private List<String> data;
	private StringBuffer tmp = new StringBuffer();

	public SerialReader(SppHandler _handler, InputStream in) {
		this.handler = _handler;
		this.in = in;
		this.data = Collections.synchronizedList(new LinkedList<>());
	}

	public void start() {
		this.running = true;
		new Thread(this).start();
	}

	public void stop() {
		this.running = false;
		try {
			this.in.close();
		} catch (IOException e) {
		}
		this.data.clear();
	}

	public boolean isRunning() {
		return this.running;
	}

	public void run() {
		int len = -1;
		byte[] buff = new byte[8];
		// expected frame length, kept across reads until a frame completes
		int remainSize = -1;
		while (this.running) {
			try
			{
				while ((len = this.in.read(buff)) > 0) {
					for (int i = 0; i < len; i++) {
						// While no frame is open, any byte other than 37 is dropped.
						if ((buff[i] == 37) && (this.data.isEmpty())) {
							String h1 = Integer.toHexString(buff[i]);
							this.data.add(h1);
							this.data.add(" ");
						} else {
							if (!this.data.isEmpty()) {
								String h2 = Integer.toHexString(buff[i]);
								if (h2.length() == 1) {
									this.data.add("0" + h2);
								} else if (h2.length() == 2) {
									this.data.add(h2);
								} else {
									// A negative byte becomes eight hex digits, e.g. 0x80 gives
									// ffffff80, so only the last two are kept; 0x05 gives 5 and is
									// padded to 05.
									this.data.add(h2.substring(h2.length() - 2,
											h2.length()));
								}
								this.data.add(" ");
								
								// Once three bytes are stored, the second byte gives the length,
								// and a value of 255 adds the third byte, e.g. ff then 10 gives
								// 271.
								if (remainSize <= 0 && this.data.size() >= 6) {
									remainSize = Integer.parseInt(this.data
											.get(2), 16);
									if (remainSize == 255) {
										remainSize += Integer.parseInt(
												this.data.get(4), 16);
									}
									// A length byte of 00 puts a two-byte length behind it, for
									// frames over 510 bytes.
									if ((remainSize == 0) && (this.data.size() < 7)) {
										continue;
									}
									// Reached once the fourth byte is stored, e.g. length bytes
									// 00, 02, 10 give 2*256+16 = 528.
									if (remainSize == 0) {
										remainSize = Integer.parseInt(this.data.get(4), 16) * 256
												+ Integer.parseInt(this.data.get(6), 16);
									}
								}
								// A short frame closes when the bytes after the start byte equal
								// the length, e.g. start, 03, aa, bb gives (8-2)/2 = 3, and the
								// payload from the third byte is aabb.
								if ((remainSize > 0) && (remainSize < 255)
										&& (remainSize == (this.data.size() - 2) / 2)) {
									this.tmp.setLength(0);
									for (int k = 4; k < this.data.size(); k++) {
										this.tmp.append(this.data
												.get(k));
									}
									try {
										String rev_msg = this.tmp.toString()
												.replaceAll(" ", "");
										if (this.handler.isDebug()) {
											Log.e(TAG, rev_msg);
										}
										if (!rev_msg.equals("4d4147455252")) {
											this.handler.onParseData(rev_msg);
										}
									} catch (Exception e) {
									}
									
									this.data.clear();
									remainSize = -1;
								} else if ((remainSize >= 255) && (remainSize <= 510)
										&& (remainSize == (this.data.size() - 4) / 2)) {
									// Frames of length 255 to 510 close when the byte count minus
									// two equals the length, and their payload starts at the
									// fourth byte.
									this.tmp.setLength(0);
									for (int k = 6; k < this.data.size(); k++) {
										this.tmp.append(this.data
												.get(k));
									}
									try {
										if (this.handler.isDebug()) {
											Log.e(TAG, this.tmp.toString().replaceAll(" ", ""));
										}
										this.handler.onParseData(this.tmp
												.toString().replaceAll(" ", ""));
									} catch (Exception e) {
									}
									
									this.data.clear();
									remainSize = -1;
								} else if ((remainSize > 510)
										&& (remainSize == (this.data.size() - 6) / 2)) {
									// Frames longer than 510 close when the byte count minus three
									// equals the length, and their payload starts at the fifth
									// byte.
									this.tmp.setLength(0);
									for (int k = 8; k < this.data.size(); k++) {
										this.tmp.append(this.data.get(k));
									}
									try {
										this.handler.onParseData(this.tmp.toString().replaceAll(" ", ""));
									} catch (Exception e) {
									}
									this.data.clear();
									remainSize = -1;
								}
							}
						}
					}
				}
			} catch (IOException e) {
				// Closing the stream in stop() ends the loop through this path; a link that drops
				// by itself closes the handler, which tells its listeners.
				if (this.running) {
					this.running = false;
					this.handler.close();
				}
			}
			try {
				// Reached after read returns 0 or -1; the 5 ms pause keeps the outer loop from
				// spinning.
				Thread.sleep(5L);
			} catch (Exception e) {
			}
		}
	}
}
