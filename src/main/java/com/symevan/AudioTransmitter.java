/*
 * Turns hex byte frames into 16-bit PCM sample buffers and plays them on a background thread
 * through an AudioTrack. queueHexFrame splits a frame into byte tokens and adds a sum checksum.
 * encodeBinaryString turns each byte into level slots with a parity slot. toPulseTrain (legacy
 * format) or one of two sine-edged modulators then shapes those slots into samples. Finished
 * buffers are queued in pendingBuffers, which PlaybackRunnable drains while running, playing
 * idleBuffer whenever the queue is empty.
 */
package com.symevan;

import android.media.AudioTrack;

import com.symevan.utils.AudioUtils;
import com.symevan.utils.DeviceUtils;
import com.symevan.utils.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

//音频发送
public final class AudioTransmitter
{
  
	AudioTrack audioTrack = null;
	/**
	 * running and stopRequested form a handshake with the playback thread: stop clears running,
	 * then waits until that thread sets stopRequested after it leaves its loop.
	 */
	volatile boolean running = false;
	volatile boolean stopRequested = false;
	private int frameDurationMs = 0;
	private int sampleRate = 0;
	private int volume = 0;
	/**
	 * Played whenever no frame is queued, so the stream keeps flowing; it is four slots long, all
	 * at baseLevel.
	 */
	short[] idleBuffer = null;
	private int samplesPerBit = 0;
	/**
	 * Used both to pad buffers to whole chunks and as the write size in the playback loop.
	 */
	int minBufferSize = 0;
	private short baseLevel = 0;
	private short peakLevel = 0;
	private boolean extendedMode = false;
	
	/**
	 * Static, so it switches the encoding for every instance: slot width (9 or 12), the zero
	 * framing bytes and the choice of shaper.
	 */
	private static boolean useLegacyFormat = true;

	/**
	 * Holds short[] buffers in queue order. queueHexFrame appends at the end, and the playback
	 * thread removes from the front under the same list lock.
	 */
	List pendingBuffers = Collections.synchronizedList(new LinkedList());
	
//信号发送
	public AudioTransmitter(SwipeHandler swipeHandler, int reserved1, int reserved2, int volume, short baseLevel, short peakLevel, boolean extended) {

		this.frameDurationMs = 1320;
		this.sampleRate = 44100;
	
		this.volume = volume;
		this.baseLevel = baseLevel;
		this.peakLevel = peakLevel;
		this.extendedMode = extended;
		if (extendedMode) {
			// 1320 / 1000 * 2 / (1000 / 44100) is about 116.4, so a slot is 116 samples; in
			// extended mode the truncated 116 is divided by 8, giving 14.
			this.samplesPerBit = (int) ((this.frameDurationMs / 1000.0D) * 2.0D
					/ (1000.0D / this.sampleRate)) / 8;
		} else {
			this.samplesPerBit = (int) ((this.frameDurationMs / 1000.0D) * 2.0D
					/ (1000.0D / this.sampleRate));
		}

		// 空闲时循环播放的静默缓冲
		this.idleBuffer = new short[this.samplesPerBit * 4];
		Arrays.fill(this.idleBuffer, this.baseLevel);
		// The AudioTrack below gets the same rate, channel and encoding arguments, so this minimum
		// matches the track's format.
		this.minBufferSize = AudioTrack.getMinBufferSize(this.sampleRate, 12,
				2);

		this.audioTrack = new AudioTrack(3, this.sampleRate, 12, 2,
				this.minBufferSize, 1);

		AudioUtils.setVolume(this.audioTrack, this.volume);
	}

//十六进制数据封装成指令，编码存储到指令列表
	public final void queueHexFrame(String frame) {
		String str = frame;
		
		// The four prefixed tokens are sent but, like the first four tokens of any frame, kept out
		// of the checksum.
		if (this.extendedMode)
			str = "00 00 00 02 " + str;
		short[] binary = null;
		
		String[] arr = str.split(" ");
		int numBits = 12;
		
		// Legacy slots are 8 data bits plus parity; the other format adds two leading peak slots
		// and one trailing base slot.
		numBits = (useLegacyFormat) ? 9 : 12;
		
		// One slot block per token, one for the checksum, and in legacy format two more for the
		// zero bytes sent before and after.
		binary = new short[(numBits + arr.length * numBits)
				+  ((useLegacyFormat) ? (2 * numBits) : 0)];
		

		int k = 0;
		long sum = 0;
		
		if (useLegacyFormat) {
			System.arraycopy(encodeBinaryString(StringUtils.convertHexToBinary("00")), 0, binary, 0, numBits);
			k += numBits;
		}
		
		
		for (int i = 0; i < arr.length; i++) {
			// Tokens 0 to 3 are left out of the sum. In extended mode token 4 is also left out,
			// and token 5 is too when at least 255 tokens follow it. A summed token that is not
			// hex makes parseInt throw before anything is queued.
			if (i <= 3 || (extendedMode && i == 4) ||
					(extendedMode && i == 5 && arr.length-6 >= 255)) {
			} else {
				long value = Integer.parseInt(arr[i], 16);
				sum += value;
			}
			System.arraycopy(encodeBinaryString(StringUtils
					.convertHexToBinary(arr[i])), 0, binary, k, numBits);
			k += numBits;
		}
		// add checksum
		sum = sum % 256;
		String sumStr = Long.toHexString(sum);
		// toHexString drops leading zeros, so a single digit is padded to keep the checksum token
		// two hex digits long.
		if (sumStr.length() == 1) {
			sumStr = "0" + sumStr;
		}
				
		System.arraycopy(encodeBinaryString(StringUtils
				.convertHexToBinary(sumStr)), 0, binary, k, numBits);

		short[] arrayOfShort2 = null;
		if (useLegacyFormat) {
			System.arraycopy(encodeBinaryString(StringUtils.convertHexToBinary("00")), 0, binary, k + numBits, numBits);
			arrayOfShort2 = toPulseTrain(binary);
		} else {
			String manufacturer = DeviceUtils.getManufacturer();
			String model = DeviceUtils.getModel();
			
			// The one excluded model always gets modulateSineWaveAlt. Otherwise, extended mode or
			// one of the three listed manufacturers selects modulateSineWave.
			if ( !model.equals("SM-T111") && (extendedMode || 
				"htc".equalsIgnoreCase(manufacturer) || 
				"coolpad".equalsIgnoreCase(manufacturer) || 
				"xiaomi".equalsIgnoreCase(manufacturer) ) ) {
				arrayOfShort2 = modulateSineWave(binary);
			} else {
				arrayOfShort2 = modulateSineWaveAlt(binary);
			}
		}

		synchronized (this.pendingBuffers) {
			this.pendingBuffers.add(arrayOfShort2);
			
			this.pendingBuffers.notifyAll();
		}
	}


// 将二进制字符串编码为电平数组
	private short[] encodeBinaryString(String inputStr)
	{
		// Each '0' character becomes baseLevel and every other character becomes peakLevel,
		// followed by an even-parity slot. An eight-character string fills the array exactly: 8 +
		// 1 = 9 slots in legacy format, 2 + 8 + 1 + 1 = 12 otherwise.
		int idx = 0;
		short[] arrayOfShort = null;
		
		if (useLegacyFormat) {
			arrayOfShort = new short[9];
		} else {
			arrayOfShort = new short[12];
		
			// two leading peak-level bits
			int k = idx;
			idx++;
			arrayOfShort[k] = this.peakLevel;
			k = idx;
			idx++;
			arrayOfShort[k] = this.peakLevel;
		}

		byte[] inputArr = inputStr.getBytes();
		
		int xorChecksum = 0;
		// Walks from the last character to the first, so the rightmost bit is sent first; for
		// "00000001" the first data slot is peak.
		for (int i = inputArr.length - 1; i >= 0; i--) {
			if (inputArr[i] == 0x30) {
				inputArr[i] = 0;
			} else {
				inputArr[i] = 1;
			}

			if (inputArr[i] == 1) {
				arrayOfShort[(idx++)] = this.peakLevel;
			} else {
				arrayOfShort[(idx++)] = this.baseLevel;
			}

			// Ends as the XOR of all bits; for "00000111" it is 1, so the parity slot is peak and
			// the count of peak slots becomes even.
			if (i == inputArr.length - 1) {
				xorChecksum = inputArr[i];
			} else {
				xorChecksum ^= inputArr[i];
			}
		}
		// Parity bit (xor checksum)
		if (xorChecksum == 1) {
			arrayOfShort[(idx++)] = this.peakLevel;
		} else {
			arrayOfShort[(idx++)] = this.baseLevel;
		}
		
		if (!useLegacyFormat) {
			arrayOfShort[idx] = this.baseLevel;
		}

		return arrayOfShort;
	}


// 将一连串指令信号差分变换为脉冲图
	private short[] toPulseTrain(short[] inputArray) {
		// At 44100 Hz these truncate to 18 and 12 samples. A baseLevel slot becomes 18 peak then
		// 18 base samples (36), and a peakLevel slot 12 + 12 (24).
		int low = this.sampleRate * 420 / 1000000;
		int high = this.sampleRate * 280 / 1000000;
		// Sized for the case where every slot is 36 samples, plus 400; the unused tail stays
		// baseLevel from the fill.
		int numSamples = 400 + (inputArray.length) * (low + low);
		
		// Rounds up to a whole number of chunks, at least one; with a 4000-sample chunk, 3316
		// becomes 4000 and 4100 becomes 8000.
		if (numSamples < this.minBufferSize) {
			numSamples = this.minBufferSize;
		} else if (numSamples % this.minBufferSize != 0)
			numSamples = this.minBufferSize
					* (numSamples / this.minBufferSize + 1);
		short[] output = new short[numSamples];
		Arrays.fill(output, this.baseLevel);

		int sampleCnt = 0;

		for (int i = 0; i < inputArray.length; i++) {
			if (inputArray[i] == this.baseLevel) {
				int j = 0;
				while (j < low) {
					output[(sampleCnt++)] = this.peakLevel;
					j++;
				}
				j = 0;
				while (j < low) {
					output[(sampleCnt++)] = this.baseLevel;
					j++;
				}
			} else {
				int j = 0;
				while (j < high) {
					output[(sampleCnt++)] = this.peakLevel;
					j++;
				}
				j = 0;
				while (j < high) {
					output[(sampleCnt++)] = this.baseLevel;
					j++;
				}
			}
		}
		
		return output;
	}
	
	/**
	 * Puts a baseLevel header before every 12-slot group, the width of one non-legacy byte. A base
	 * slot becomes flat base samples, and a peak slot flat peak with quarter-sine edges.
	 */
	private short[] modulateSineWave(short[] withIndex) {
		int headerLength = 0;
		if (extendedMode) {
			headerLength = 10 * this.samplesPerBit;
		} else {
			headerLength = 4 * this.samplesPerBit;
		}
		
		int sampleCount = headerLength + headerLength + (withIndex.length)
				* this.samplesPerBit + (withIndex.length / 12) * headerLength;

		if (sampleCount < this.minBufferSize) {
			sampleCount = this.minBufferSize;
		} else if (sampleCount % this.minBufferSize != 0) {
			sampleCount = this.minBufferSize
					* (sampleCount / this.minBufferSize + 1);
		}
		short[] output = new short[sampleCount];
		Arrays.fill(output, this.baseLevel);

		int outputIndex = 0;
		// Comes to π * (1000 / 2.64) / 44100, about 0.027 rad per sample. Edges advance ten times
		// that, so spb/10 = 11 samples cover about 3 rad, nearly the whole swing.
		double phaseStep = 3.141592653589793D * (1000.0D / (2 * this.frameDurationMs / 1000.0D)) / this.sampleRate;
		// The amplitude is peakLevel - midLevel, so sin = -1 gives about baseLevel and sin = 1
		// gives peakLevel.
		short midLevel = (short) ((this.peakLevel + this.baseLevel) / 2);
		
		for (int w = 0; w < withIndex.length; w++) {
			if ((w == 0) || (w % 12 == 0)) {
				for (int h = 0; h < headerLength; h++) {
					output[(outputIndex++)] = this.baseLevel;
				}
			}

			if (withIndex[w] == this.peakLevel) {
				// sample position within the current bit, shared by all segments below
				int m = 0;
				// A rising edge from 3π/2 fills the first tenth when the slot starts a group or
				// follows a base slot. After a peak slot in the same group, the level stays flat.
				if ((w != 0) && (w % 12 != 0)
						&& (withIndex[(w - 1)] != this.peakLevel)) {
					double risePhase = 4.71238898038469D;
					for (; m < this.samplesPerBit / 10; m++) {
						risePhase += phaseStep * 2.0D * 10.0D / 2.0D;
						output[(outputIndex++)] = (short) (midLevel + (this.peakLevel - midLevel)
								* Math.sin(risePhase));
					}
					
					for (; m < this.samplesPerBit / 3; m++) {
						output[(outputIndex++)] = this.peakLevel;
					}
				} else if ((w != 0) && (w % 12 != 0)) {
					for (; m < this.samplesPerBit / 3; m++) {
						output[(outputIndex++)] = this.peakLevel;
					}
				} else {
					double risePhase = 4.71238898038469D;
					for (; m < this.samplesPerBit / 10; m++) { 
						risePhase += phaseStep * 2.0D * 10.0D / 2.0D;
						
						output[(outputIndex++)] = (short) (midLevel + (this.peakLevel - midLevel)
								* Math.sin(risePhase));
					}
					for (; m < this.samplesPerBit / 3; m++) {
						output[(outputIndex++)] = this.peakLevel;
					}				
				}

				// Adds samplesPerBit/6 peak samples that do not advance m, so a group's first peak
				// slot is longer than the others.
				if ((w == 0) || (w % 12 == 0)) {
					for (int n3 = 0; n3 < this.samplesPerBit / 6; n3++) {
						output[(outputIndex++)] = this.peakLevel;
					}

				}

				for (; m < this.samplesPerBit * 2 / 3; m++) {
					output[(outputIndex++)] = this.peakLevel;
				}
				
				double fallPhase = 1.5707963267948966D;
		
				// The last tenth falls from π/2 toward base unless the next slot in the group is
				// also peak. The last slot of a group or frame always falls.
				if ((w != withIndex.length - 1) &&
						(w % 12 != 11) && (withIndex[(w + 1)] != this.peakLevel)) {
					for (; m < this.samplesPerBit * 9 / 10; m++) {
						output[(outputIndex++)] = this.peakLevel;
					}
					for (; m < this.samplesPerBit; m++) { 
						fallPhase += phaseStep * 2.0D * 10.0D / 2.0D;
						output[(outputIndex++)] = (short) (midLevel + (this.peakLevel - midLevel)
								* Math.sin(fallPhase));
					}
					continue;
				}
				if ((w != withIndex.length - 1) && (w % 12 != 11)) {
					for (; m < this.samplesPerBit; m++) {
						output[(outputIndex++)] = this.peakLevel;
					}
					continue;
				}
				for (; m < this.samplesPerBit * 9 / 10; m++) { 
					output[(outputIndex++)] = this.peakLevel;
				}
				for (; m < this.samplesPerBit; m++) { 
					fallPhase += phaseStep * 2.0D * 10.0D / 2.0D;
					
					output[(outputIndex++)] = (short) (midLevel + (this.peakLevel - midLevel)
							* Math.sin(fallPhase));
				}
				continue;
			}
			
			for (int n4 = 0; n4 < this.samplesPerBit; n4++) {
				output[(outputIndex++)] = this.baseLevel;
			}
		}
		
		return output;
	}	

	/**
	 * Uses a two-slot header. phase carries across slot boundaries. When the level changes, the
	 * edge advances at 1.5 × phaseStep, going half-way in the last third of one slot and the rest
	 * in the first third of the next. Between equal slots it uses 3 × phaseStep and swings fully
	 * within a third, so consecutive peaks dip toward base and consecutive bases bump toward peak.
	 */
	private short[] modulateSineWaveAlt(short[] bits)
	{
		int headerLength = 2 * this.samplesPerBit;
		int sampleCount = headerLength + headerLength + bits.length
				* this.samplesPerBit + (bits.length / 12)
				* headerLength;
		if (sampleCount < this.minBufferSize)
			sampleCount = this.minBufferSize;
		else if (sampleCount % this.minBufferSize != 0)
			sampleCount = this.minBufferSize * (sampleCount / this.minBufferSize + 1);
		short[] output = new short[sampleCount];
		Arrays.fill(output, this.baseLevel);

		int outputIndex = 0;
		// phase carried over between neighbouring bits
		double phase = 0.0D;
		double phaseStep = 3.141592653589793D * (1000.0D / (2 * this.frameDurationMs / 1000.0D))
				/ this.sampleRate;
		short midLevel = (short) ((this.peakLevel + this.baseLevel) / 2);

		for (int j = 0; j < bits.length; j++) {
			if ((j == 0) || (j % 12 == 0))
				for (int h = 0; h < headerLength; h++) { 
					output[(outputIndex++)] = this.baseLevel;
				}
			if (bits[j] == this.peakLevel) { 
				int i = 0;
				if ((j != 0) && (j % 12 != 0) && (bits[(j - 1)] != this.peakLevel)) { 
					for (; i < this.samplesPerBit / 3; i++) {
						phase += phaseStep * 3.0D / 2.0D;
						
						output[(outputIndex++)] = (short) (midLevel + (this.peakLevel - midLevel)
								* Math.sin(phase));
					}
				}
				else {
					double risePhase = 4.71238898038469D;
					for (; i < this.samplesPerBit / 3; i++) {
						risePhase += phaseStep * 2.0D * 3.0D / 2.0D;
						output[(outputIndex++)] = (short) (midLevel + (this.peakLevel - midLevel)
								* Math.sin(risePhase));
					}
				}
				// A group's first peak slot gets samplesPerBit/4 extra flat samples outside the i
				// count.
				if ((j == 0) || (j % 12 == 0))  {
					for (int p = 0; p < this.samplesPerBit / 4; p++) {
						output[(outputIndex++)] = this.peakLevel;
					}
				}
				for (; i < this.samplesPerBit * 2 / 3; i++) {
					output[(outputIndex++)] = this.peakLevel;
				}
				phase = 1.5707963267948966D;

				// This is skipped for the last slot of a group or frame, so such a peak slot stops
				// at two thirds of its samples.
				if ((j != bits.length - 1)
						&& (j % 12 != 11)) // not the last bit and not the last of a 12-bit group
				{
					if (bits[(j + 1)] == this.peakLevel) {
						for (; i < this.samplesPerBit; i++) {
							phase += phaseStep * 2.0D * 3.0D / 2.0D;
							output[(outputIndex++)] = (short) (midLevel + (this.peakLevel - midLevel)
									* Math.sin(phase));
						}
						continue;
					}
					for (; i < this.samplesPerBit; i++) {
						phase += phaseStep * 3.0D / 2.0D;

						output[(outputIndex++)] = (short) (midLevel + (this.peakLevel - midLevel)
								* Math.sin(phase));
					}
				}
			} else {

				int i = 0;
				if ((j != 0) && (j % 12 != 0)) {
					if (bits[(j - 1)] == this.peakLevel) {
						for (; i < this.samplesPerBit / 3; i++) {
							
							phase += phaseStep * 3.0D / 2.0D;
							
							output[(outputIndex++)] = (short) (midLevel + (this.peakLevel - midLevel)
									* Math.sin(phase)); 
						}
					}
					else { 
						double risePhase = 1.5707963267948966D;
						for (; i < this.samplesPerBit / 3; i++) {
							risePhase += phaseStep * 2.0D * 3.0D / 2.0D;
							
							output[(outputIndex++)] = (short) (midLevel + (this.peakLevel - midLevel)
									* Math.sin(risePhase)); 
						}
					}
				}

				for (; i < this.samplesPerBit * 2 / 3; i++) {
					output[(outputIndex++)] = this.baseLevel;
				}

				phase = 4.71238898038469D;

				if ((j != bits.length - 1)
						&& (j % 12 != 11)) {
					if (bits[(j + 1)] == this.peakLevel) {
						for (; i < this.samplesPerBit; i++) {
							phase += phaseStep * 3.0D / 2.0D;
							output[(outputIndex++)] = (short) (midLevel + (this.peakLevel - midLevel)
									* Math.sin(phase));
						}
						continue;
					}
					for (; i < this.samplesPerBit; i++) {
						phase += phaseStep * 2.0D * 3.0D / 2.0D;

						output[(outputIndex++)] = (short) (midLevel + (this.peakLevel - midLevel)
								* Math.sin(phase)); 
					}
				}
				else {
					for (; i < this.samplesPerBit; i++) {
						output[(outputIndex++)] = this.baseLevel;
					}
				}
			}
		}
		return output;
	}

	public final boolean isRunning() {
		return this.running;
	}

	/**
	 * Does nothing if already running; otherwise it resets the handshake flag and starts one
	 * playback thread.
	 */
	public final void start() {
		if (this.running)
			return;
		this.running = true;
		this.stopRequested = false;
		new Thread(new PlaybackRunnable(this)).start();
	}

	/**
	 * Clears running, then yields until the playback thread confirms it has exited. It then drops
	 * unsent buffers and releases the track, even if the transmitter was never started.
	 */
	public final void stop() {
		if (this.running) {
			this.running = false;
			while (!this.stopRequested) {
				Thread.yield();
			}

			this.pendingBuffers.clear();
		}
		try {
			if (this.audioTrack != null) {
				this.audioTrack.release();
			}
		} catch (Exception e) {
		}
		this.audioTrack = null;
	}
	
	/**
	 * Only frames queued after the call are affected; queued buffers keep their format.
	 */
	public static void setUseLegacyFormat(boolean flag) {
		useLegacyFormat = flag;
	}
};
