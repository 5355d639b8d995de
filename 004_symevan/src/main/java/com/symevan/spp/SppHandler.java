/*
 * Drives a card reader and PIN pad over a Bluetooth RFCOMM serial link and turns its incoming
 * messages into listener callbacks. connect opens the socket and starts a SerialReader, a
 * SerialWriter and a ConnectionPoller thread. Incoming text passes through onParseData, which
 * sorts it into card-slot events, PIN pad key events, or data responses that are stored in
 * lastResponse and scanned for swipe and PIN results. getDataWithCipherCode writes a framed
 * command and then polls lastResponse, so it needs onParseData to run on another thread while it
 * waits. Parsed tracks, PAN and PIN block stay in fields for the getters, and close tears
 * everything down.
 */
package com.symevan.spp;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.symevan.Settings;
import com.symevan.CipherCommands;
import com.symevan.CommandCodes;
import com.symevan.ConnectionPoller;
import com.symevan.emv.EMVHandler;
import com.symevan.enums.CardDetected;
import com.symevan.enums.PinPadEvent;
import com.symevan.utils.MessageDigestUtils;
import com.symevan.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class SppHandler extends EMVHandler {

	private static final String TAG = "BluetoothHandler";
	/**
	 * The standard Bluetooth Serial Port Profile service UUID, so the socket reaches the device's
	 * serial port service.
	 */
	private static final UUID CUSTOM_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final String TRK_DEFAULT = "010031ff553faa78";
	
	private BluetoothSocket socket;
	
	private SerialReader reader;
	private SerialWriter writer;
	/**
	 * Listeners are called in the order they were added; adding one twice makes it receive every
	 * event twice.
	 */
	private List<SppListener> listeners = new ArrayList<SppListener>();
	
	/**
	 * Extra attempts made by getDataWithCipherCode; 0 means a single attempt.
	 */
	private int retryCount = 0;
	/**
	 * getDataWithCipherCode multiplies this by 1000 and waits in 100 ms steps, so 5 gives at most
	 * 50 polls per attempt.
	 */
	private int timeout = 5;//seconds
	/**
	 * Cleared before each command and filled by onParseData; the waiting loop stops once it is
	 * non-null.
	 */
	private String lastResponse = null;
	/**
	 * Changed only by onConnected and onDisconnected, not by connect itself.
	 */
	private boolean connected = false;
	private boolean _debug = false;

	private String _pan = "";
	private String _track1 = "";
	private String _track2 = "";
	private String _track3 = "";
	private String _exp = "";
	private String _pin = "";
	
	/**
	 * Suffixes compared with space-stripped messages to pick which kind of swipe or PIN data a
	 * message carries.
	 */
	private String _magE = "3f4d414745";
	private String _magD = "3f4d414744";
	private String _magP = "3f4d414750";
	private String _magT = "3f4d414754";
	private String _pinK = "3f50494e4b";
	private String _magAllData = "";

	/**
	 * true while an RF APDU command is waiting for its response;
	 * swipe and PIN data are ignored meanwhile
	 */
	private static volatile boolean isRfApdu = false;
	
	public SppHandler(Context context) {
		super(context);
	}

	public final void addSppListener(SppListener listener) {
		listeners.add(listener);
	}

	public final void removeSppListener(SppListener listener) {
		listeners.remove(listener);
	}

	@Override
	public final int getRetryCount() {
		return retryCount;
	}

	@Override
	public final void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	@Override
	public final int getTimeout() {
		return timeout;
	}

	@Override
	public final void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public final boolean isDebug() {
		return _debug;
	}

	@Override
	public final void setDebug(boolean _debug) {
		this._debug = _debug;
	}

	/**
	 * 开启链接,需开启子线程调用
	 */
	@SuppressLint("NewApi")
	public synchronized final boolean connect(BluetoothDevice device) {

		// Socket creation or connect failure returns false. A stream failure after the socket is
		// open throws instead.
		try {
			socket = device.createRfcommSocketToServiceRecord(CUSTOM_UUID);
		}
		catch (Exception e) {
			Log.e(TAG, "CreateRfcommSocket failed!", e);
			return false;
		}

		try {
			socket.connect();
		}
		catch (IOException ioe) {
			Log.e(TAG, "Connection failed", ioe);
			return false;
		}

		try {
			reader = new SerialReader(this, socket.getInputStream());
			reader.start();

			writer = new SerialWriter(this, socket.getOutputStream());
			writer.start();
			
			new Thread(new ConnectionPoller(this)).start();

			return true;

		}
		catch (IOException e) {
			throw new IllegalArgumentException("Connection Failed!", e);
		}
	}

	@Override
	public final boolean isConnected() {
		return connected;
	}

	private void onDisconnected() {
		connected = false;
		for (SppListener l : listeners) {
			l.onDisconnect();
		}
	}

	/**
	 * Only the first call after a disconnect notifies listeners, so repeated connection signals
	 * produce one onConnected.
	 */
	public final void onConnected() {
		if (connected) {
			return;
		}
		connected = true;
		for (SppListener l : listeners) {
			l.onConnected();
		}
	}

	@Override
	public final boolean isPowerOn() {
		return isConnected();
	}

	/*****************************************************************
	 * 卡片或键盘不断往上来消息，我们需要做一些过滤处理
	 ****************************************************************/

	@Override
	public final void onParseData(String message) {

		// Slot responses return before lastResponse is set, so they never end a wait in
		// getDataWithCipherCode.
		if (message != null && (message.startsWith(CipherCommands.icResponse36) || message.startsWith(CipherCommands.icResponse37) || message.startsWith(CommandCodes.CARD_PRESENT))) {
			if (message.startsWith(CipherCommands.icResponse36) || message.startsWith(CommandCodes.CARD_PRESENT)) {
				onCardDected(CardDetected.INSERTED);
			}
			else {
				onCardDected(CardDetected.REMOVED);
			}
			return;
		}
		/*****************************************************************
		 * Pad事件不进行解析返回
		 ****************************************************************/
		if (message != null && message.equals("23 fb 23")) {
			// Pad messages are matched in their spaced form and consumed here, so listeners see
			// them only as PinPadEvent values.
			onPadDected(PinPadEvent.EXIT);
			return;
		}
		else if (message != null && message.equals("23 fe 23")) {

			onPadDected(PinPadEvent.CANCEL);
			return;
		}
		else if (message != null && message.equals("23 fd 23")) {

			onPadDected(PinPadEvent.MAX);
			return;
		}
		else if (message != null && message.length() == 8 && message.startsWith("23") && message.endsWith("23")) {
			// Any other three-byte frame such as "23 31 23" (2+1+2+1+2 = 8 characters) counts as a
			// key press.
			onPadDected(PinPadEvent.KEY);
			return;
		}
		/*****************************************************************
		 * 当wirelessreader apdu处于忙碌状态下，屏蔽外部读取刷卡数据
		 ****************************************************************/
		if (isRfApdu && message != null) {
			// While an RF read is pending, swipe and PIN messages are dropped so they cannot be
			// taken as that command's reply. The stripped form then carries on below.
			message = message.replaceAll(" ", "");
			if (message.endsWith(_magP) || message.endsWith(_magD) || message.endsWith(_magE) || message.endsWith(_magT) || message.endsWith(_pinK)) {
				return;
			}
		}
		// lastResponse keeps its spaces unless the RF branch stripped them, while listeners always
		// get the stripped text.
		this.lastResponse = message;
		checkValueForMag(this.lastResponse);
		for (SppListener l : listeners) {
			l.onParseData(message.replaceAll(" ", ""));
		}
	}
	
	private void onPadDected(PinPadEvent event) {
		for (SppListener l : listeners) {
			l.onPinPad(event);
		}
	}

	/****************************************************************************************************
	 * 将密文数据加上前缀02和异或校验字节后写入
	 */
	
	@Override
	public final void writeCipherCode(String cipherCode) {
		if (!isConnected() || writer == null)
			return;
		
		// The checksum is the XOR of every byte and excludes the 02 prefix. For example, "1A 2B"
		// gives 0x1A ^ 0x2B = 0x31 and sends "021A2B31". An odd number of hex digits makes
		// substring throw.
		cipherCode = cipherCode.replaceAll(" ", "");
		
		int length = cipherCode.length();
		int result = 0;
		for (int i = 0; i < length; i += 2) {
			if (i == 0) {
				result = Integer.parseInt(cipherCode.substring(i, i + 2), 16);
			} else {
				result ^= Integer.parseInt(cipherCode.substring(i, i + 2), 16);
			}
		}
		
		// Integer.toHexString yields one or two lowercase digits here, so a checksum of 3 is
		// padded to "03".
		if (Integer.toHexString(result).length() != 1) {
			writer.send("02"+cipherCode + Integer.toHexString(result));
		} else {
			writer.send("02"+cipherCode + "0" + Integer.toHexString(result));
		}
	}

	@Override
	public final String getDataWithCipherCode(String cipherCode) {

		String data = null;
		/*****************************************************************
		 * 读取卡片数据指令，共尝试 retryCount + 1 次
		 ****************************************************************/
		int retryNum = retryCount + 1;
		// With retryCount 2, the loop makes up to three attempts.
		while (retryNum > 0) {
			if (!isConnected())
				return null;
			try {
				Thread.sleep(50);
			}
			catch (InterruptedException localInterruptedException) {}
			// Clearing first keeps a stale reply from a previous command from being returned.
			this.lastResponse = null;

			/*****************************************************************
			 * 当前RF读取指令，如果正在读卡，则屏蔽pinpad读卡数据上来
			 ****************************************************************/
			setIsRfApdu(false, cipherCode);
			// The flag is lowered before writing and raised after, so swipe filtering covers only
			// the wait for this command's reply.
			writeCipherCode(cipherCode);

			setIsRfApdu(true, cipherCode);
			int waitTime = 0;
			while ((this.lastResponse == null) && (waitTime < this.timeout * 1000)) {
				try {
					Thread.sleep(100);
				}
				catch (InterruptedException localInterruptedException1) {}
				waitTime += 100;
			}
			data = this.lastResponse;
			retryNum--;
			// Another attempt follows only when no reply arrived or the reply is one of the three
			// status codes listed.
			if (retryNum <= 0 || (data != null && !data.equalsIgnoreCase(CipherCommands.icResponseFF) && !data.equalsIgnoreCase(CipherCommands.icResponse33) && !data.equalsIgnoreCase(CipherCommands.icResponse32))) {
				break;
			}
		}

		// The flag is lowered on every exit from the loop, so filtering does not outlast the call.
		// The value returned is lastResponse as it stands here.
		setIsRfApdu(false, cipherCode);
		
		return this.lastResponse;
	}
	
	/**
	 * 
	 * @param isRf true, 设备处于绝对忙碌状态，返回apdu读取结果
	 */
	private void setIsRfApdu(boolean isRf, String cipher) {
		// The flag changes only for a read command aimed at either RF slot. Matching uses the
		// spaced form from getApduCmd, so a command without spaces never toggles it. The flag is
		// static and shared by every instance.
		String cmdp = getApduCmd(Settings.APDU_WP_RP, Settings.SLOT_RF);
		String cmdd = getApduCmd(Settings.APDU_WP_RP, Settings.SLOT_RF_B);
		if (cipher != null && (cipher.contains(cmdp) || cipher.contains(cmdd))) {
			SppHandler.isRfApdu = isRf;
		}
	}

	/**
	 * Builds " 07 tt ss " from the APDU type and slot. For example, APDU_WP_RP with slot 1 gives "
	 * 07 03 01 ". An unknown type throws.
	 */
	private String getApduCmd(int apduTpye, int slot) {
		StringBuffer apdu = new StringBuffer();
		if (apduTpye == Settings.APDU_WP_RP) {
			apdu.append(" 07 03 ");
		}else if (apduTpye == Settings.APDU_WP_R3DES) {
			apdu.append(" 07 08 ");
		}else if (apduTpye == Settings.APDU_WP_RDUKPT) {
			apdu.append(" 07 09 ");
		}else if (apduTpye == Settings.APDU_W3DES_R3DES) {
			apdu.append(" 07 04 ");
		}else if (apduTpye == Settings.APDU_WDUKPT_RDUKPT) {
			apdu.append(" 07 06 ");
		}else if (apduTpye == Settings.APDU_W3DES_RP) {
			apdu.append(" 07 10 ");
		}else if (apduTpye == Settings.APDU_WDUKPT_RP) {
			apdu.append(" 07 11 ");
		} else {
			throw new IllegalArgumentException("Type invalid!");
		}
		apdu.append(getHexString(slot));
		apdu.append(" ");
		return apdu.toString();
	}
	
	/**
	 * Pads to two hex digits. Values above 255 give more digits, and negatives give eight.
	 */
	public static String getHexString(int i) {
		String hex = Integer.toHexString(i);
		if (hex.length() == 1) {
			return "0" + hex;
		}
		return hex;
	}
	
	/**
	 * 关闭链接
	 */
	public synchronized final void close() {
		// Each shutdown step swallows its own exception so that the later steps still run.
		// Listeners get onDisconnect even if no connection was ever made.
		try {
			if (reader != null)
				reader.stop();
		}
		catch (Exception e) {}
		reader = null;

		try {
			if (writer != null)
				writer.stop();
		}
		catch (Exception e) {}
		writer = null;

		try {
			if (socket != null)
				socket.close();
		}
		catch (Exception e) {}
		socket = null;

		onDisconnected();
	}

	@Override
	public final void onDestroy() {
		close();
	}

	/*****************************************************************
	 * magData
	 ****************************************************************/
	private void checkValueForMag(String cipherResult) {

		try {
			if (cipherResult == null)
				return;

			// Track, PAN and PIN fields are reset for every non-null message, even one that
			// carries no swipe, so the getters reflect only the latest message. _magAllData is not
			// reset.
			String _cipherCodeData = cipherResult.replaceAll(" ", "");

			// 根据主账号(PAN)的位数规则，Track1可以做为识别磁条卡和IC卡的一个标志。
			_track1 = "";
			_track2 = "";
			_track3 = "";
			_pan = "";
			_pin = "";

			// 获取明文磁道数据
			if (_cipherCodeData.endsWith(_magP)) {

				// Plain swipe: track 1 runs from the first 'B' to the first '?', and the PAN lies
				// between 'B' and '^'. For example, "B123^AB?;123=2501?" gives track 1 "B123^AB",
				// PAN "123" and track 2 "123=2501".
				String decodeData = StringUtils.covertHexToASCII(_cipherCodeData);

				String temStr2 = ";99";
				String temStr3 = ";";

				int temI1 = decodeData.indexOf("B");
				int temI2 = decodeData.indexOf("?");
				int temI3 = decodeData.indexOf("^");

				if (temI1 >= 0) {
					_track1 = decodeData.substring(temI1, temI2);
					_pan = decodeData.substring(temI1 + 1, temI3);

				}

				temI2 = decodeData.indexOf(temStr3);
				temI3 = decodeData.indexOf(temStr2);
				// When the first ';' is the one opening ";99", that section is track 3, so no
				// track 2 is taken. The PAN then falls back to the text between ';' and '='.
				if ((temI2 >= 0) && (temI2 != temI3)) {
					_track2 = decodeData.substring(temI2 + 1, decodeData.indexOf("?", temI2));
					if (_pan.equals(""))
						_pan = decodeData.substring(temI2 + 1, decodeData.indexOf("="));
				}
				if (temI3 >= 0) {
					// Track 3 runs from after the ';' of ";99" to the last '?'.
					_track3 = decodeData.substring(temI3 + 1, decodeData.lastIndexOf("?"));
				}

				onCardDected(CardDetected.SWIPED);
			}
			/*******************************************************
			 * 获取TripleDES加密磁道数据
			 ******************************************************/
			else if (_cipherCodeData.endsWith(_magD)) {

				// The hex before the marker is decrypted with MessageDigestUtils.decodeTripleDES
				// and then parsed like a plain swipe. The full decoded text is also kept in
				// _magAllData.
				String _trp = _cipherCodeData.substring(0, _cipherCodeData.indexOf(_magD));
				/**************************
				 * 测试时使用的密钥，实际中请更换为您写卡使用的密钥
				 **************************/
				String temP = "010031ff553faa78010031ff553faa78";
				String _trpr = MessageDigestUtils.decodeTripleDES(_trp, temP);

				String temStr2 = ";99";
				String temStr3 = ";";

				String decodeData = StringUtils.covertHexToASCII(_trpr);

				_magAllData = decodeData;
				int temI1 = decodeData.indexOf("B");
				int temI2 = decodeData.indexOf("?");
				int temI3 = decodeData.indexOf("^");

				if (temI1 >= 0) {
					_track1 = decodeData.substring(temI1, temI2);
					_pan = decodeData.substring(temI1 + 1, temI3);

				}

				temI2 = decodeData.indexOf(temStr3);
				temI3 = decodeData.indexOf(temStr2);
				if ((temI2 >= 0) && (temI2 != temI3)) {
					_track2 = decodeData.substring(temI2 + 1, decodeData.indexOf("?", temI2));
					if (_pan.equals(""))
						_pan = decodeData.substring(temI2 + 1, decodeData.indexOf("="));
				}
				if (temI3 >= 0) {
					_track3 = decodeData.substring(temI3 + 1, decodeData.lastIndexOf("?"));
				}

				onCardDected(CardDetected.SWIPED);
			}
			/**************************
			 * 获取磁道原始数据
			 **************************/
			else if (_cipherCodeData.endsWith(_magE)) {
				// Only the hex before the marker is kept here, so the track and PAN getters stay
				// empty.
				_magAllData = _cipherCodeData.substring(0, _cipherCodeData.indexOf(_magE));

				onCardDected(CardDetected.SWIPED);
			}
			else if (_cipherCodeData.endsWith(_magT)) {
				_magAllData = _cipherCodeData.substring(0, _cipherCodeData.indexOf(_magT));

				onCardDected(CardDetected.SWIPED);
			}
			else if (_cipherCodeData.endsWith(_pinK)) {
				// The PIN block is the hex before the marker, reported to listeners as
				// PinPadEvent.ENTER.
				_pin = _cipherCodeData.substring(0, _cipherCodeData.indexOf(_pinK));

				onPadDected(PinPadEvent.ENTER);
			}

		}
		catch (Exception ex) {
			// Malformed data, such as a missing '?', makes substring throw. The exception is
			// logged here, and the fields keep whatever was set before it.
			ex.printStackTrace();
			Log.d("BluetoothHandler", ex.getMessage());
		}

	}

	public final String getMagPan() {
		return _pan;
	}

	public final String getTrack1Data() {
		return _track1;
	}

	public final String getTrack2Data() {
		return _track2;
	}

	public final String getTrack3Data() {
		return _track3;
	}

	public final String getMagExpDate() {
		if (!_exp.equals(""))
			return _exp;

		if (_track2.equals("") || _track2 == null || !_track2.contains("="))
			return null;

		// Takes the four characters after the first '=' in track 2. With track 2 "123=2501", this
		// returns "2501".
		int expiryStart = _track2.indexOf("=") + 1;
		int expiryEnd = expiryStart + 4;
		return _track2.substring(expiryStart, expiryEnd);
	}

	private void onCardDected(CardDetected state) {
		for (SppListener l : listeners) {
			l.onCardDetected(state);
		}
	}

	public final String getMagAllData() {
		return _magAllData;
	}

	public final String getPINBlock() {
		return _pin;
	}
}
