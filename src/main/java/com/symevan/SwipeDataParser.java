package com.symevan;

import android.os.Environment;
import android.os.Process;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class SwipeDataParser implements Runnable {
	private static final String TAG = "DataParser";
	private boolean running = true;
	// XOR key applied to the decoded frame bytes
	private static final int[] xorKeys = new int[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	SwipeHandler handler = null;

	private int sampleRate = 0;

	private volatile boolean started = false;
	private volatile boolean threadDone = false;
	private boolean frameReady = false;
	private short threshold = 600;
	private short negativeThreshold = (short) -threshold;
	private List pending = Collections.synchronizedList(new LinkedList());
	private boolean inSync = false;
	private short prevPrevSample = 0, prevSample = 0;
	private int startIndex = 0;
	private int sampleCount = 0;
	private int frameLength = 0;
	private int buffer[] = new int[1024 * 50];
	private StringBuffer bitsStr = new StringBuffer();
	private List<String> data = Collections.synchronizedList(new LinkedList<String>());
	private int vendor;
	private BufferedWriter backupWriter;

	public SwipeDataParser() {

	}

	public SwipeDataParser(SwipeHandler handler, int vendor, int sampleRate, short threshold, String devModel) {
		this.handler = handler;
		this.vendor = vendor;
		this.sampleRate = sampleRate;
		this.threshold = threshold;
		this.negativeThreshold = (short) -threshold;
		if (this.handler.isDebug()) {
			String sta = Environment.getExternalStorageState();
			if (!sta.equals(Environment.MEDIA_MOUNTED)) {
				Log.d(TAG, "SD card is not avaiable/writeable right now.");
				return;
			}
			try {

				String pathName = Environment.getExternalStorageDirectory() + "/SwipeReader";
				String fileName = "/SwipeReader-" + this.vendor + "-" + sampleRate + ".log";
				File path = new File(pathName);
				File file = new File(pathName + fileName);
				if (!path.exists()) {
					Log.d(TAG, "Create the path:" + pathName);
					path.mkdir();
				}
				if (!file.exists()) {
					Log.d(TAG, "Create the file:" + fileName);
					file.createNewFile();
				}
				backupWriter = new BufferedWriter(new FileWriter(file));
			} catch (Exception e) {
				Log.e(TAG, "Error on createWriter.");
			}
		}

	}

	public final void setRunning(boolean running) {
		this.running = true; // always true
	}

	private void reset() {
		inSync = false;
		startIndex = 0;
		sampleCount = 0;
		data.clear();
	}

	public final void feed(short[] pcm) {
		if (!started) {
			return;
		}
		synchronized (pending) {
			pending.add(pcm);
			pending.notifyAll();
		}
	}

	public final void start() {
		if (started)
			return;
		started = true;
		frameReady = false;
		reset();
		pending.clear();
		new Thread(this).start();
	}

	public final void stop() {
		if (!started)
			return;
		started = false;
		while (!threadDone) {
			Thread.yield();
		}
		reset();
		pending.clear();
	}

	public final synchronized void release() {
		stop();
		pending = null;
		buffer = null;
		bitsStr = null;
		data = null;
		try {
			if (backupWriter != null) {
				backupWriter.flush();
				backupWriter.close();
			}
		} catch (Exception e) {

		}
		backupWriter = null;
	}

	public final boolean isFrameReady() {
		return frameReady;
	}

	@Override
	public final void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		threadDone = false;
		while (started) {
			// Get the next set of samples
			short[] pcm = null;
			synchronized (pending) {
				while (started && pending != null && pending.isEmpty()) {
					try {
						pending.wait(10);
					} catch (InterruptedException exc) {
						// Do nothing; we loop around again
					}
				}
				if (pending != null && !pending.isEmpty()) {
					pcm = (short[]) pending.remove(0);
				}
			}
			// Process the samples
			if (pcm != null) {
				try {

					processSamples(pcm);
				} catch (Exception ex) {
					// abort this decode attempt
					reset();
				}
			}
		}
		threadDone = true;
	}

	private synchronized void processSamples(short[] pcm) {
		// Collect run lengths of same-sign samples into the buffer; stop when the buffer is full.
		int bufferIndex = 0;

		boolean lastIsNegative = false;
		int positiveSamples = 0;
		int negitiveSamples = 0;

		if (sampleCount > 0) {
			bufferIndex = sampleCount - 1;
			if (prevSample > 0 || (prevSample == 0 && prevPrevSample < 0)) {

				lastIsNegative = false;
				positiveSamples = buffer[bufferIndex];
			} else {
				lastIsNegative = true;
				negitiveSamples = buffer[bufferIndex];
			}
		} else {
			reset();
		}

		boolean inData = inSync;
		// consecutive samples beyond the threshold before the data starts
		int zeroCounter = 0;
		prevPrevSample = 0;
		prevSample = 0;
		for (int i = 0, len = pcm.length; i < len; i++) {
			if (bufferIndex >= buffer.length - 1) {
				break;
			}
			if (backupWriter != null) {
				try {
					backupWriter.write(pcm[i] + " ");
				} catch (IOException e) {
				}
			}
			if (!inData && (pcm[i] >= threshold || pcm[i] <= negativeThreshold)) {
				zeroCounter++;
			} else {
				zeroCounter = 0;
			}
			if (zeroCounter == 4) {
				i = i - zeroCounter + 1;
				zeroCounter = 0;
				inData = true;
			}
			if (inData) {
				if (pcm[i] > 0 || (pcm[i] == 0 && prevSample < 0)) {
					if (lastIsNegative) {
						if (negitiveSamples > 0) {
							buffer[bufferIndex++] = negitiveSamples;
							negitiveSamples = 0;
						}
					}
					lastIsNegative = false;
					positiveSamples++;
				} else {
					if (!lastIsNegative) {
						if (positiveSamples > 0) {
							buffer[bufferIndex++] = positiveSamples;
							positiveSamples = 0;
						}
					}
					lastIsNegative = true;
					negitiveSamples++;
				}

			}
			prevPrevSample = prevSample;
			prevSample = pcm[i];
		}

		if (inData) {
			if ((lastIsNegative && negitiveSamples > 0)) {
				buffer[bufferIndex++] = negitiveSamples;
			} else {
				if (!lastIsNegative && positiveSamples > 0) {
					buffer[bufferIndex++] = positiveSamples;
				}
			}

		}

		// Decode the collected run lengths
		if (bufferIndex > 0) {
			if (vendor == 1) {
				decodeSamplesMode1(bufferIndex);
			} else if (vendor == 2) {
				decodeSamplesMode2(bufferIndex);
			}
		} else {
			reset();
		}

		if (backupWriter != null) {
			try {
				backupWriter.flush();
			} catch (IOException e) {
			}
		}
	}

	private synchronized void decodeSamplesMode1(int bufferSize) {
		int zeroCounter = 0;
		int introOffset = 0;
		int samplesPersistence = 0;
		for (int i = startIndex; i < bufferSize; i++) {
			int readIndex;
			if (sampleCount == 0 || (sampleCount > 0 && data.isEmpty())) {
				// Search for the start of a frame
				if (!inSync && (buffer[i] >= 0 && buffer[i] <= 4)) {
					zeroCounter++;
				} else {
					zeroCounter = 0;
				}
				if (zeroCounter == 4) {
					i = i - zeroCounter + 1;
					zeroCounter = 0;
					inSync = true;
				} else {
					if (buffer[i] >= 0 && buffer[i] <= 8) {
					} else {
						inSync = false;
					}
				}

				if (!inSync || (buffer[i] < 0 || buffer[i] > 8)) {
					continue;
				}

				if (i + 2 + 4 >= bufferSize) {
					for (int j = 0; j < bufferSize - i; j++) {
						buffer[j] = buffer[i + j];
					}
					startIndex = 0;
					sampleCount = bufferSize - i;
					return;
				}

				samplesPersistence = 0;
				boolean brek = false;
				for (introOffset = i; introOffset < i + 2; introOffset++) {
					if (samplesPersistence == 0 && (buffer[introOffset] >= 4 && buffer[introOffset] <= 8)) {
						samplesPersistence++;
						continue;
					} else {
						if (samplesPersistence == 1 && (buffer[introOffset] >= 0 && buffer[introOffset] <= 4)) {
							samplesPersistence++;
							continue;
						} else {
							brek = true;
							samplesPersistence = 0;
							break;
						}
					}
				}
				if (brek) {
					continue;
				}
				if (samplesPersistence == 2 && (buffer[introOffset] >= 0 && buffer[introOffset] <= 4)) {
				} else {
					continue;
				}

				if (i + 16 + 4 >= bufferSize) {
					for (int j = 0; j < bufferSize - i; j++) {
						buffer[j] = buffer[i + j];
					}
					startIndex = 0;
					sampleCount = bufferSize - i;
					return;
				}

				bitsStr.setLength(0);

				boolean illegal = false;
				bitsStr.append("1");
				int consecutiveSamplesCount = 0;
				for (int j = i + 2; j < i + 16; j++) {
					consecutiveSamplesCount++;
					if (consecutiveSamplesCount == 2 && (buffer[j] >= 0 && buffer[j] <= 4)
							&& ((buffer[j - 1] >= 4) && (buffer[j - 1] <= 8))) {
						bitsStr.append("1");
						consecutiveSamplesCount = 0;
					} else if (consecutiveSamplesCount == 2 && (buffer[j] >= 0 && buffer[j] <= 4)
							&& ((buffer[j - 1] >= 0) && (buffer[j - 1] <= 4))) {
						bitsStr.append("0");
						consecutiveSamplesCount = 0;
					}

					if (consecutiveSamplesCount > 2) {
						illegal = true;
						break;
					}
					if (!"10100100".startsWith(bitsStr.toString())) {
						illegal = true;
						break;
					}
				}
				if (illegal) {
					continue;
				}

				if ("10100100".equals(bitsStr.toString())) {
					handleBits(bitsStr.reverse().toString());
					readIndex = i + 16;
				} else {
					continue;
				}
			} else {
				readIndex = i;
			}

			bitsStr.setLength(0);
			int consecutiveSamplesCount = 0;
			int loopCount = 0;
			while (readIndex < bufferSize) {
				readIndex++;
				consecutiveSamplesCount++;
				loopCount++;
				if (consecutiveSamplesCount == 2 && (buffer[readIndex - 1] >= 0 && buffer[readIndex - 1] <= 4)
						&& ((buffer[readIndex - 2] >= 4) && (buffer[readIndex - 2] <= 8))) {
					bitsStr.append("1");
					consecutiveSamplesCount = 0;
				} else if (consecutiveSamplesCount == 2 && (buffer[readIndex - 1] >= 0 && buffer[readIndex - 1] <= 4)
						&& ((buffer[readIndex - 2] >= 0) && (buffer[readIndex - 2] <= 4))) {
					bitsStr.append("0");
					consecutiveSamplesCount = 0;
				}

				if (bitsStr.length() == 8 && readIndex < bufferSize) {
					handleBits(bitsStr.reverse().toString());
					bitsStr.setLength(0);
					loopCount = 0;
					if (data.isEmpty()) {
						i = readIndex + 16;
						reset();
						break;
					}
				}

				if ((consecutiveSamplesCount > 2) && readIndex <= bufferSize) {
					if (!data.isEmpty())
						handleBits(null);
					if (data.isEmpty()) {
						i = readIndex - loopCount;
						reset();
						break;
					} else {
						data.clear();
						break;
					}
				}

				if (readIndex < bufferSize) {
					continue;
				} else {
					// keep the partial frame for the next round
					data.clear();
					startIndex = i;
					sampleCount = bufferSize;
					return;
				}
			}
		}
		reset();
	}

	private synchronized void decodeSamplesMode2(int bufferSize) {

		int longRun = 0;
		int shortRun = 0;

		int threshold = 0;

		if (this.sampleRate == 16000) {
			longRun = 4;
			shortRun = 2;
			threshold = 1;
		} else if (this.sampleRate == 22050) {
			longRun = 5;
			shortRun = 2;
			threshold = 1;
		} else if (this.sampleRate == 44100) {
			longRun = 10;
			shortRun = 4;
			threshold = 2;
		}

		int zeroCounter = 0;
		int introOffset = 0;
		int samplesPersistence = 0;
		for (int i = startIndex; i < bufferSize; i++) {
			int readIndex;
			if (sampleCount == 0 || (sampleCount > 0 && data.isEmpty())) {
				// Search for the start of a frame
				if (!inSync && (buffer[i] >= longRun - threshold && buffer[i] <= longRun + threshold + 1)) {
					zeroCounter++;
				} else {
					zeroCounter = 0;
				}
				if (zeroCounter == 4) {
					i = i - zeroCounter + 1;
					zeroCounter = 0;
					inSync = true;
				} else {
					if (buffer[i] >= shortRun - threshold && buffer[i] <= longRun + threshold + 1) {
					} else {
						inSync = false;
					}
				}

				if (!inSync || (buffer[i] < shortRun - threshold || buffer[i] > longRun + threshold + 1)) {
					continue;
				}

				if (i + 4 + 4 >= bufferSize) {
					for (int j = 0; j < bufferSize - i; j++) {
						buffer[j] = buffer[i + j];
					}
					startIndex = 0;
					sampleCount = bufferSize - i;
					return;
				}

				samplesPersistence = 0;
				boolean brek = false;
				for (introOffset = i; introOffset < i + 4; introOffset++) {
					if (buffer[introOffset] >= shortRun - threshold && buffer[introOffset] <= shortRun + threshold) {
						samplesPersistence++;
						continue;
					} else {
						brek = true;
						samplesPersistence = 0;
						break;
					}
				}
				if (brek) {
					continue;
				}

				if (samplesPersistence == 4 && (buffer[introOffset] >= shortRun - threshold && buffer[introOffset] <= longRun
						+ threshold + 1)) {
				} else {
					continue;
				}

				if (i + 22 + 4 >= bufferSize) {
					for (int j = 0; j < bufferSize - i; j++) {
						buffer[j] = buffer[i + j];
					}
					startIndex = 0;
					sampleCount = bufferSize - i;
					return;
				}

				bitsStr.setLength(0);

				boolean illegal = false;
				bitsStr.append("1");
				int consecutiveSamplesCount = 0;
				for (int j = i + 4; j < i + 22; j++) {
					int expectBit = Integer.parseInt("10100100".charAt(bitsStr.length()) + "");
					int bit0low = longRun - threshold;
					int bit0high = longRun + threshold + 1;
					int bit1low = shortRun - threshold;
					int bit1high = shortRun + threshold;

					if (expectBit == 1 && (buffer[j] >= bit1low && buffer[j] <= bit1high)) {
						consecutiveSamplesCount++;
						if (consecutiveSamplesCount == 4
								&& ((buffer[j - 1] >= bit1low) && (buffer[j - 1] <= bit1high))
								&& ((buffer[j - 2] >= bit1low) && (buffer[j - 2] <= bit1high))
								&& ((buffer[j - 3] >= bit1low) && (buffer[j - 3] <= bit1high))) {
							bitsStr.append("1");
							consecutiveSamplesCount = 0;
						}
					} else if (expectBit == 0 && (buffer[j] >= bit0low && buffer[j] <= bit0high)) {
						consecutiveSamplesCount++;
						if (consecutiveSamplesCount == 2 && (buffer[j - 1] >= bit0low && buffer[j - 1] <= bit0high)) {
							bitsStr.append("0");
							consecutiveSamplesCount = 0;
						}
					} else {
						illegal = true;
						break;
					}

					if (consecutiveSamplesCount > 4) {
						illegal = true;
						break;
					}
					if (!"10100100".startsWith(bitsStr.toString())) {
						illegal = true;
						break;
					}
				}
				if (illegal) {
					continue;
				}

				if ("10100100".equals(bitsStr.toString())) {
					handleBits(bitsStr.reverse().toString());
					readIndex = i + 22;
				} else {
					continue;
				}
			} else {
				readIndex = i;
			}

			bitsStr.setLength(0);
			int consecutiveSamplesCount2 = 0;
			int loopCount = 0;
			while (readIndex < bufferSize) {
				readIndex++;
				consecutiveSamplesCount2++;
				loopCount++;
				int bit0low = longRun - threshold;
				int bit0high = longRun + threshold + 1;
				int bit1low = shortRun - threshold;
				int bit1high = shortRun + threshold;
				if (consecutiveSamplesCount2 == 2 && (buffer[readIndex - 1] >= bit0low && buffer[readIndex - 1] <= bit0high)
						&& ((buffer[readIndex - 2] >= bit0low) && (buffer[readIndex - 2] <= bit0high))) {
					bitsStr.append("0");
					consecutiveSamplesCount2 = 0;
				} else if (consecutiveSamplesCount2 == 4 && (buffer[readIndex - 1] >= bit1low && buffer[readIndex - 1] <= bit1high)
						&& ((buffer[readIndex - 2] >= bit1low) && (buffer[readIndex - 2] <= bit1high))
						&& ((buffer[readIndex - 3] >= bit1low) && (buffer[readIndex - 3] <= bit1high))
						&& ((buffer[readIndex - 4] >= bit1low) && (buffer[readIndex - 4] <= bit1high))) {
					bitsStr.append("1");
					consecutiveSamplesCount2 = 0;
				}

				if (bitsStr.length() == 8 && readIndex < bufferSize) {
					handleBits(bitsStr.reverse().toString());
					bitsStr.setLength(0);
					loopCount = 0;
					if (data.isEmpty()) {
						i = readIndex;
						reset();
						break;
					}
				}

				if ((consecutiveSamplesCount2 > 4) && readIndex <= bufferSize) {
					if (!data.isEmpty())
						handleBits(null);
					if (data.isEmpty()) {
						i = readIndex - loopCount;
						reset();
						break;
					} else {
						data.clear();
						break;
					}
				}

				if (readIndex < bufferSize) {
					continue;
				} else {
					// keep the partial frame for the next round
					data.clear();
					startIndex = i;
					sampleCount = bufferSize;
					return;
				}
			}
		}
		reset();
	}

	private void handleBits(String binBits) {
		int dataBytes = 0;

		if ("00100101".equals(binBits) && data.isEmpty()) {
			frameLength = 0;
			data.add(binBits);
			handler.onReadData(binBits);
			return;
		}

		if (!data.isEmpty()) {

			if (binBits != null) {
				// Save the new bits
				data.add(binBits);
				handler.onReadData(binBits);
			}
			// Detect the frame length, when available
			if (frameLength == 0 && data.size() == 2 && (dataBytes = Integer.parseInt(data.get(1), 2)) < 255) {
				frameLength = dataBytes;
				data.remove(1);
			} else if (frameLength == 0 && data.size() == 3
					&& (dataBytes = Integer.parseInt(data.get(1), 2)) == 255) {
				frameLength = dataBytes + Integer.parseInt(data.get(2), 2);
				data.remove(2);
				data.remove(1);
			}
			// Check, or calc, LRC
			int dataSize = data.size();
			long lrc = 0;
			if (dataSize >= 4) {
				lrc = (Long.parseLong(data.get(1), 2) * Long.parseLong(data.get(3), 2)) % 256;
			}
			// Decode the data, when complete
			if (binBits == null || (frameLength > 0 && frameLength == dataSize - 2)) {
				StringBuffer decoded = new StringBuffer();
				if (dataSize >= 4) {
					for (int i = 2; i < dataSize; i++) {
						long xorKey = 0;
						if (i == 2) {
							xorKey = lrc + xorKeys[(i - 1) % (xorKeys.length)];
						} else if (i == 3) {
							continue;
						} else {
							xorKey = lrc + xorKeys[(i - 2) % (xorKeys.length)];
						}
						long dataByte = Long.parseLong(data.get(i), 2)
								^ xorKey;

						String byteHex = Long.toHexString(dataByte);
						if (byteHex.length() == 1) {
							decoded.append("0");
						}
						decoded.append(byteHex);
						decoded.append(" ");
					}

				}

				if (binBits != null && frameLength > 0 && frameLength == dataSize - 2) {
					if (frameLength > 0 && frameLength == dataSize - 2) {
						if (handler.isDebug())
							Log.d(TAG,"Final=>% " + decoded.toString().trim() + " lrc=>" + lrc + " " + frameLength + " "
									+ (dataSize - 2));
						
						frameReady = true;
						data.clear();
						if (running) {
							String s = decoded.toString().trim().replaceAll(" ", "");
							if (s.length() == 18 && s.startsWith("ff")) {
								if (s.endsWith("00")) {
									handler.setNewVersion(false);
								} else if (s.endsWith("01")) {
									handler.setNewVersion(true);
								}
							} else if (s.length() == 32) {
								handler.setNewVersion(false);
							} else if (s.length() == 34 && s.endsWith("01")) {
								handler.setNewVersion(true);
							}

							running = false;
						}
						decoded.append("00 00 00 00 00 00 00 00");
						handleHexFrame(decoded.toString().trim());

					}
				} else {
					if (handler.isDebug())
						Log.d(TAG,"Final=>% " + decoded.toString().trim() + "(interrupted) lrc=>" + lrc + " "
								+ frameLength + " " + (dataSize - 2));
				}

			}
		}
	}

	private void handleHexFrame(String data) {
		handler.setReadable(true);
		if (handler.isWritable() && data.startsWith("32 3f 00 00")) {
			handler.setWritable(false);
		}
		if (!handler.isWritable() && (!data.toLowerCase().startsWith("ff 00")
				&& !data.toLowerCase().startsWith("32 3f 00") && !data.toLowerCase().startsWith("33 3f 00")&& !data.toLowerCase().startsWith("ff 3f 00"))
				&& data.length() > 47) {
			if (data.startsWith("69 4d 61 67 50 61 79") || data.startsWith("69 4d 69 78 50 61 79")|| data.startsWith("69 4d 61 66 61 72 65")) {
				String[] arr = data.split(" ");
				StringBuffer sb = new StringBuffer();
				for (String str : arr) {
					int h = Integer.parseInt(str, 16);
					sb.append((char) h);
				}
				handler.setReaderVersion(sb.toString());
				handler.setWritable(true);
			}else if (data.length() <= 50){
				handler.setWritable(true);
			}
		}

		new Thread(new ReadDataTask(this, data)).start();

	}

}
