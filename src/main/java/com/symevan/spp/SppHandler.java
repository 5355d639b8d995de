/*
 * Talks to a card reader over a Bluetooth RFCOMM socket. Commands go out through SerialWriter,
 * framed with a leading 02 and a trailing XOR checksum, and SerialReader passes each received
 * frame's payload to onParseData on its own thread. onParseData sorts replies into card slot
 * events, PIN-pad events and ordinary responses. An ordinary response is decoded by
 * checkValueForMag into track, PAN, service code, expiry or PIN fields according to its trailing
 * suffix, and is then stored in lastResponse, which getDataWithCipherCode polls. Every event
 * reaches the registered SppListeners, and close tears down the reader, the writer and the socket
 * together.
 */
package com.symevan.spp;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.symevan.CommandCodes;
import com.symevan.ConnectionPoller;
import com.symevan.EmvSwipeControllerListener;
import com.symevan.ErrMsg;
import com.symevan.Settings;
import com.symevan.emv.EMVHandler;
import com.symevan.enums.CardDetected;
import com.symevan.enums.PinPadEvent;
import com.symevan.tlv.Tlv;
import com.symevan.tlv.TlvUtils;
import com.symevan.utils.MessageDigestUtils;
import com.symevan.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public final class SppHandler extends EMVHandler {
	
	private static final String TAG = "BluetoothHandler";	
	/**
	 * The standard Serial Port Profile service UUID, so the socket reaches the reader's serial
	 * channel.
	 */
	private static final UUID CUSTOM_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Doubled to form the 3DES key for suffix-_magD track data and for chip results in
	 * onIc55Field.
	 */
	private static final String TRK_DEFAULT = "010031ff553faa78";

	private static SppHandler instance;
	private BluetoothSocket socket;
	private SerialReader reader;
	private SerialWriter writer;
	private List<SppListener> listeners;	
	/**
	 * Extra attempts in getDataWithCipherCode: 0 means one try, 2 means up to three.
	 */
	private int retryCount;	
	/**
	 * Seconds each attempt waits for a reply; the wait counts in 5 ms steps, so 3 allows 600
	 * sleeps.
	 */
	private int timeout;
	/**
	 * Set on the reader thread by onParseData and polled by getDataWithCipherCode, which clears it
	 * before each send.
	 */
	private String lastResponse;			
	/**
	 * Set only by onConnected and cleared only by onDisconnected; connect itself leaves it alone.
	 */
	private boolean connected;		
	private String _pan;
	private String _pin;
	private String _track1;
	private String _track2;
	private String _track3;
	private String _exp;
	private String _magP;
	private String _magD;
	private String _magE;
	private String _magF;
	private String _ic55field;
	private String _magH;
	private String _magI;
	private String _magJ;		
	private String _pinK;		
	private String _magT = "3f4d414754";
	private String _magAllData = "";
	/**
	 * true while an RF APDU command is waiting for its response;
	 * swipe and PIN data are ignored meanwhile
	 */
	private static volatile boolean isRfApdu = false;
	/**
	 * The leading part of the _magH and _magJ layouts (16 and 32 hex chars); checkValueForMag does
	 * not reset it, so it holds the value from the last such swipe.
	 */
	private String _trackRandom;
	private String _serviceCode;					
	private boolean _debug;
	/**
	 * Tags of the latest chip result, replaced each time onIc55Field accepts one.
	 */
	List tlvData;
	private EmvSwipeControllerListener mEmvSwipeListener;
	
	public SppHandler(Context context) {
		super(context);
		retryCount = 0;
		timeout = 3;
		listeners = new ArrayList<SppListener>();
		lastResponse = null;
		connected = false;		
		_pan = "";
		_pin = "";
		_track1 = "";
		_track2 = "";
		_track3 = "";
		_exp = "";
		// Hex suffixes a reply ends with: checkValueForMag chooses its parser by the one that
		// matches, and while isRfApdu is set onParseData drops replies ending in any of the swipe
		// or PIN ones.
		_magP = "3f4d414750";
		_magD = "3f4d414744";
		_magE = "3f4d414745";
		_magF = "3f4d414746";
		_ic55field = "3f49433535";
		_magH = "3f4d414748";
		_magI = "3f4d414749";	
		_magJ = "3f4d41474a";
		_pinK = "3f50494e4b";
		_trackRandom = "";
		_serviceCode = "";		
		_debug = false;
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
	
	public final void setEmvSwipeListener(EmvSwipeControllerListener mEmvSwipeListener) {
		this.mEmvSwipeListener = mEmvSwipeListener;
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
	public final void setDebug(boolean debug) {
		this._debug = debug;
	}
	
	public final synchronized boolean connect(String mac) {
		// A null or empty address fails at once; a malformed address makes getRemoteDevice throw
		// IllegalArgumentException.
		if (mac == null || mac.equals("")) {
			return false;
		} else {
			BluetoothAdapter bluetoothAdapter = null;
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
			return connect(device);
		}
	}	
	
	@SuppressLint("NewApi")
	public final synchronized boolean connect(BluetoothDevice device) {
		try {
			socket = device.createInsecureRfcommSocketToServiceRecord(CUSTOM_UUID);
		} catch (Exception e) {
			Log.e(TAG, "CreateRfcommSocket failed!", e);
			return false;
		}

		// connect blocks until the link is up; if it fails, the socket is closed so no half-open
		// socket is kept, and the method returns false.
		try {
			socket.connect();
		} catch (IOException e) {
			Log.e(TAG, "Connection failed", e);
			try {
				socket.close();
			} catch (IOException e1) {
			}
			return false;
		}

		try {			
			// The reader starts before the writer exists, so a reply to the first command cannot
			// arrive unread; from then on the reader thread feeds onParseData.
			InputStream inputStream = socket.getInputStream();
			reader = new SerialReader(this, inputStream);
			reader.start();
			
			OutputStream outputStream = socket.getOutputStream();
			writer = new SerialWriter(this, outputStream);
			writer.start();		
			// Returning true does not set connected: isConnected, and with it writeCipherCode and
			// getDataWithCipherCode, stay off until onConnected runs.
			new Thread(new ConnectionPoller(this)).start();
		} catch (IOException e) {
			// A stream failure after the link is up is thrown as an unchecked exception rather
			// than returned as false, and the socket is not closed here.
			throw new IllegalArgumentException("Connection Failed!", e);
		}
		return true;
	}
	
	@Override
	public final boolean isConnected() {
		return connected;
	}
	
	private void onDisconnected(){
		connected=false;		
		for (SppListener l : listeners) {
			l.onDisconnect();
		}
	}
	
	public final void onConnected() {
		// Repeated calls notify the listeners only once per connection.
		if(connected == true)return;
		connected=true;
		for (SppListener l : listeners) {
			l.onConnected();
		}
	}
	
	@Override
	public final boolean isPowerOn(){
		return isConnected();		
	}
	
	@Override
	public final void onParseData(String data) {
		// while a contactless APDU waits for its reply, swipe and PIN data are not taken as it
		if (isRfApdu && data != null && (data.endsWith(_magP) || data.endsWith(_magD) || data.endsWith(_magE)
				|| data.endsWith(_magF) || data.endsWith(_magH) || data.endsWith(_magI) || data.endsWith(_magJ)
				|| data.endsWith(_magT) || data.endsWith(_pinK))) {
			return;
		}
		// Card slot events are matched by prefix against CommandCodes values; a removal first
		// cancels a running EMV process and then reports REMOVED.
		if(data!=null&&(data.startsWith(CommandCodes.CARD_INSERTED)||data.startsWith(CommandCodes.CARD_REMOVED)||data.startsWith(CommandCodes.CARD_PRESENT))){
			if(data.startsWith(CommandCodes.CARD_INSERTED)||data.startsWith(CommandCodes.CARD_PRESENT)){
				onCardDected(CardDetected.INSERTED);
			}else{
				if(isRunning()){
				       cancel();
				}	
				onCardDected(CardDetected.REMOVED);
			}			
		}else if(data!=null&&data.equals("23fb23")){
			onPadDected(PinPadEvent.EXIT);
		}else if(data!=null&&data.equals("23fe23")){
			onPadDected(PinPadEvent.CANCEL);
		}else if(data!=null&&data.equals("23fd23")){
			onPadDected(PinPadEvent.MAX);
		}else if(data!=null&&data.length()==6){
			if(data.startsWith("23")&&data.endsWith("23")){
				onPadDected(PinPadEvent.KEY);
			}else{
				// A six-char reply without the 23 wrapping is handled like any ordinary response.
				checkValueForMag(data);
				lastResponse = data;
				for (SppListener l : listeners) {
					l.onParseData(data.replaceAll(" ", ""));
				}				
			}
		}else{
			// Any other reply resets the card fields and may refill them, becomes lastResponse for
			// a waiting getDataWithCipherCode, and reaches the listeners with spaces removed.
			checkValueForMag(data);
			lastResponse = data;
			for (SppListener l : listeners) {
				l.onParseData(data.replaceAll(" ", ""));
			}
		}
	}

	@Override
	public final void onExceptionData(ErrMsg errMsg) {
		for (SppListener l : listeners) {
			l.onErrMsg(errMsg);
		}		
	}
	
	@Override
	public final void writeCipherCode(String cipherCode){
		// Commands are dropped without notice when not connected, or after close has cleared the
		// writer.
		if(!isConnected()||writer==null){
			return;
		}
		// Spaces are removed first so the checksum runs over byte pairs, e.g. "01 03" becomes
		// 0103.
		String sendData=cipherCode.replaceAll(" ", "");
		int checkSum=0;
		int len = sendData.length();
		for (int i = 0; i < len; i += 2) {			
		            // XOR checksum over all hex bytes
		         if (i == 0) {
		                checkSum = Integer.parseInt(sendData.substring(i, i + 2), 16);
		            } else {
		                checkSum ^= Integer.parseInt(sendData.substring(i, i + 2), 16);
		            }
		     }
		// An XOR of bytes stays within 0..ff, and a single digit is padded to two, so 0103 gives
		// 01^03 = 2 and the frame 02 0103 02; the leading 02 is not part of the checksum.
		String checkSumString = (Integer.toHexString(checkSum));
		 
		    if(checkSumString.length() != 1)
		    {
		    	writer.send("02"+sendData+Integer.toHexString(checkSum));
		    }else{
		    	writer.send("02"+sendData+"0"+Integer.toHexString(checkSum));
		    }
	}
	
	@Override
	public final String getDataWithCipherCode(String cipherCode) {
		// Makes retryCount + 1 attempts; a disconnect found at the start of any attempt returns
		// null.
		for (int i = retryCount + 1; i > 0; i--) {
			if (!isConnected())
				return null;
			try {
				Thread.sleep(10L);
			} catch (InterruptedException interruptedexception) {
			}
			// Cleared before sending so that a reply to an earlier command cannot pass for this
			// one.
			lastResponse = null;
			// The flag is off while writing and on only during the wait, and only for commands
			// setIsRfApdu matches; meanwhile onParseData drops swipe and PIN replies so they
			// cannot fill lastResponse.
			setIsRfApdu(false, cipherCode);
			writeCipherCode(cipherCode);
			setIsRfApdu(true, cipherCode);
			int j = 0;
			// Waits up to timeout*1000 ms in 5 ms sleeps and stops early once onParseData sets
			// lastResponse; with timeout 3 that is 600 checks.
			for (; (lastResponse == null) && (j < timeout * 1000); j += 5)
				try {
					Thread.sleep(5L);
				} catch (InterruptedException interruptedexception1) {
				}
			// No reply, or a fail, error or invalid code (case ignored), starts another attempt;
			// after the last attempt that value, or null, is returned as it is.
			if (lastResponse == null|| lastResponse.equalsIgnoreCase(CommandCodes.RESPONSE_FAIL)|| lastResponse.equalsIgnoreCase(CommandCodes.RESPONSE_ERROR)||lastResponse.equalsIgnoreCase(CommandCodes.RESPONSE_INVALID))
				continue;
			break;
		}
		setIsRfApdu(false, cipherCode);
		return lastResponse;
	}

	/**
	 * 
	 * @param isRf true, 设备处于绝对忙碌状态，返回apdu读取结果
	 */
	private void setIsRfApdu(boolean isRf, String cipher) {
		String cmdp = getApduCmd(Settings.APDU_WP_RP, Settings.SLOT_RF);
		String cmdd = getApduCmd(Settings.APDU_WP_RP, Settings.SLOT_RF_B);
		// The patterns are the spaced form " 07 03 <slot> " for the two RF slots, so only a
		// command written with single spaces between bytes changes the flag; for any other command
		// it stays as it was.
		if (cipher != null && (cipher.contains(cmdp) || cipher.contains(cmdd))) {
			SppHandler.isRfApdu = isRf;
		}
	}

	private String getApduCmd(int apduTpye, int slot) {
		StringBuffer apdu = new StringBuffer();
		// Each APDU type maps to its own byte after 07; any other type throws
		// IllegalArgumentException.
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
		apdu.append(Settings.getHexString(slot));
		apdu.append(" ");
		return apdu.toString();
	}
	
	public final synchronized void close() {
		// Each part is stopped in its own try, so one failure does not keep the others open; the
		// nulled fields make later writes drop.
		try {
			if (reader != null)
				reader.stop();
		} catch (Exception exception) {
		}
		reader = null;
		try {
			if (writer != null)
				writer.stop();
		} catch (Exception exception1) {
		}
		writer = null;
		try {
			if (socket != null)
				socket.close();
		} catch (Exception exception2) {
		}
		socket = null;
		// Listeners hear onDisconnect on every close, even when no connection was made;
		// SerialReader also calls close when the link drops by itself.
		onDisconnected();
	}

	
	@Override
	public final void onDestroy() {
		close();
	}
	
	private void checkValueForMag(String data) {		
		try {
			if(data==null)return;
			data=data.replaceAll(" ", "");
			// All fields except _trackRandom and _magAllData are reset on every reply, so the
			// getters describe only the latest reply and are empty after a reply that holds no
			// card data.
			_track1 = "";
			_track2 = "";
			_track3 = "";
			_pan = "";
			_pin = "";
			_serviceCode = "";
			_exp = "";
			// Plain ASCII tracks: track 1 runs from 'B' to the first '?' and its PAN lies between
			// 'B' and '^'; track 2 starts at the first ';' unless that ';' opens ';99' (track 3);
			// with no track 1, ";4111=2512...?" gives PAN 4111 from track 2.
			if (data.endsWith(_magP)) {
				int pos1 =0;
				int pos2 =0;
				String ascii = StringUtils.covertHexToASCII(data.substring(0, data.length() - _magP.length()));
				int start = ascii.indexOf("B");
				int end = ascii.indexOf(";");
				if (start >= 0) {
					int track1End = ascii.indexOf("?");
					int accountEnd = ascii.indexOf("^");
					_track1 = ascii.substring(start, track1End);
					_pan = ascii.substring(start + 1, accountEnd);
				}
				end = ascii.indexOf(";");				
				pos1 = ascii.indexOf(";99");
				if(end >= 0&&end!=pos1){
					int track2End = ascii.indexOf("?", end);
					_track2 = ascii.substring(end+1, track2End);
					if(_pan.equals(""))
					_pan = ascii.substring(end + 1, ascii.indexOf("="));
				}
				end = ascii.indexOf(";99");
				if (end >= 0) {
					_track3 = ascii.substring(end + 1, ascii
							.lastIndexOf("?"));
				}
				onCardDected(CardDetected.SWIPED);
			}else if(data.endsWith(_magD)){
				int pos1 =0;
				int pos2 =0;
				// The hex before the suffix is 3DES-decrypted with the doubled TRK_DEFAULT key and
				// then read the same way as the plain layout.
				data = data.substring(0,data.indexOf(_magD));
				data = MessageDigestUtils.decodeTripleDES(data, TRK_DEFAULT+TRK_DEFAULT);
				String ascii = StringUtils.covertHexToASCII(data);	
				int start = ascii.indexOf("B");
				int end = ascii.indexOf(";");
				if (start >= 0) {
					int track1End = ascii.indexOf("?");
					int accountEnd = ascii.indexOf("^");
					_track1 = ascii.substring(start, track1End);
					_pan = ascii.substring(start + 1, accountEnd);
				}
				end = ascii.indexOf(";");				
				pos1 = ascii.indexOf(";99");
				if(end >= 0&&end!=pos1){
					int track2End = ascii.indexOf("?", end);
					_track2 = ascii.substring(end+1, track2End);
					if(_pan.equals("")){
						int index=ascii.indexOf("=");
						_pan = ascii.substring(end + 1, index);
						// After '=' come four expiry digits and then the service code:
						// "4111=2512101..." gives service code 101.
						_serviceCode = ascii.substring(index+5, index+8);
					}
				}
				end = ascii.indexOf(";99");
				if (end >= 0) {
					_track3 = ascii.substring(end + 1, ascii
							.lastIndexOf("?"));
				}
				// A service code starting with 2 or 6 marks a chip card, so the swipe is reported
				// as ICCHIP instead of SWIPED.
				if(_serviceCode!=null&&(_serviceCode.startsWith("2")||_serviceCode.startsWith("6"))){
					onCardDected(CardDetected.ICCHIP);
				}else{
					onCardDected(CardDetected.SWIPED);
				}
				lastResponse = data;
			}else if(data.endsWith(_magE)){	
				int pos1 =0;
				int pos2 =0;
				String hex = data.substring(0,data.indexOf(_magE));				
				// Hex pairs are split into one field per byte; field 0 is the number of track 2
				// digits, packed two to a byte.
				hex=hex.replaceAll("..", "$0 ");
				StringBuffer sb =new StringBuffer();
				String[] hexFields=hex.trim().split(" ");
								
				int firstLength=Integer.parseInt(hexFields[0], 16);
				
				if(firstLength>0){
					if(firstLength%2==0){						
						for (int j = 1; j <= firstLength/2; j++) {
							sb.append(hexFields[j]);
						}
						_track2=sb.toString();
						pos1=firstLength/2;
					}else{
						for (int j = 1; j <= (firstLength+1)/2; j++) {
							sb.append(hexFields[j]);
						}
						// odd digit count: drop the padding nibble
						_track2=sb.toString().substring(0, sb.toString().length()-1);
						// pos1 becomes the last track 2 field: 37 digits fill fields 1..19, so
						// after the increment below the track 3 length is read from field 20.
						pos1=firstLength/2+1;
					}
				}
				sb.setLength(0);
				pos1++;
				int second=Integer.parseInt(hexFields[pos1], 16);
				if(second>0){
					if(second%2==0){						
						for (int j = 1; j <= second/2; j++) {
							sb.append(hexFields[pos1+j]);
						}
						_track3=sb.toString();
					}else{
						for (int j = 1; j <= (second+1)/2; j++) {
							sb.append(hexFields[pos1+j]);
						}
						// An odd count is rounded up so that second/2 below is the number of track
						// 3 bytes; 107 digits take 54 bytes and move pos1 on by 55.
						second=second+1;
						_track3=sb.toString().substring(0, sb.toString().length()-1);
					}
				}
				sb.setLength(0);
								
				pos1=pos1+second/2+1;
				// The PAN layout byte: top bits 11 mean a PAN XORed with 0x5A whose length is the
				// low 6 bits, followed by three service code bytes, an expiry length and the
				// expiry; top bit alone means an XORed PAN of the low 7 bits; 1..127 means a plain
				// ASCII PAN of that length. For example, 0xd0 means 16 XORed chars.
				String ansShow=hexFields[pos1];
				int val=Integer.parseInt(ansShow,16);					
				pos2=pos1+1;
				int start=0;
				int startExp=0;
				if((val&192) == 192){// PAN length in low 6 bits, bytes XOR 0x5A, followed by service code and expiry
					int panChars=val&63;
					start=1;
					startExp=4;
					for (int j = 0; j < panChars; j++) {                                           
		                         sb.append((char) (Integer.parseInt(hexFields[pos2+j],16)^0x5a));  
					}					
					_pan = sb.toString();
					_serviceCode = StringUtils.covertHexToASCII(hexFields[pos1+panChars+start])+StringUtils.covertHexToASCII(hexFields[pos1+panChars+start+1])+StringUtils.covertHexToASCII(hexFields[pos1+panChars+start+2]);
					if(_serviceCode.startsWith("2") || _serviceCode.startsWith("6")) {
						onCardDected(CardDetected.ICCHIP);
						// A chip card returns here with no expiry read and no SWIPED event.
						return;
					}						
					// The expiry is read only when its length byte lies inside the data.
					if((pos1+panChars+startExp)<hexFields.length){						
						firstLength=Integer.parseInt(hexFields[pos1+panChars+startExp], 16);						
						sb.setLength(0);						
						if(firstLength>0){								
							for (int j = 0; j < firstLength; j++) {
								sb.append((char)Integer.parseInt(hexFields[pos1+panChars+startExp+1+j],16));
							}						
						}
						_exp = sb.toString();
					}					
				}else if((val&128) > 0) {
					int panChars=val&127;
					for(int j=0; j < panChars; j++){
						sb.append((char)( Integer.parseInt(hexFields[pos2+j], 16)^0x5a));
					}
				}else if(val>0){														
					for (int j = 0; j < val; j++) {
						sb.append((char) Integer.parseInt(hexFields[pos2+j],16));
					}												
				}
				if((val&192) != 192){// the masked layout set the PAN above; sb may hold the expiry
					_pan = sb.toString();
				}
				onCardDected(CardDetected.SWIPED);
			}else if(data.endsWith(_magF)){
				int pos1 =0;
				int pos2 =0;
				String hex = data.substring(0,data.indexOf(_magF));				
				hex=hex.replaceAll("..", "$0 ");
				StringBuffer sb =new StringBuffer();
				String[] hexFields=hex.trim().split(" ");
								
				// Lengths in this layout are decimal: a field "37" means 37, not 0x37. Track 2
				// takes one field per digit, including its length field, and is kept only when the
				// count is even.
				int firstLength=Integer.valueOf(hexFields[0]);
				
				if(firstLength>0){
					if(firstLength%2==0){						
						for (int j = 0; j <= firstLength; j++) {
							sb.append(hexFields[j]);
						}
						_track2=sb.toString();
					}
					pos1=firstLength+1;
				}else{
					pos1=1;
				}
				sb.setLength(0);
				// track 3 length is given as two decimal bytes
				int second=Integer.valueOf(hexFields[pos1]).intValue()*100+Integer.valueOf(hexFields[pos1+1]).intValue();
				if(second>0){
					if(second%2==0){						
						// Track 3 keeps its two length fields in front; pos1 then skips those two
						// fields and one field per digit.
						for (int j = 0; j <= second+1; j++) {
							sb.append(hexFields[pos1+j]);
						}
						_track3=sb.toString();
					}
					pos1=pos1+second+2;
				}else{
					pos1=pos1+2;
				}
				sb.setLength(0);
				String ans=hexFields[pos1];
				int val=Integer.parseInt(ans,16);
					
				pos2=pos1+1;
				int start=0;
				int startExp=0;
				if((val&192) == 192){// PAN length in low 6 bits, bytes XOR 0x5A, followed by service code and expiry
					int panChars=val&63;
					start=1;
					startExp=4;
					for (int j = 0; j < panChars; j++) {                                         
		                         sb.append((char) (Integer.parseInt(hexFields[pos2+j],16)^0x5a));
					}					
					_pan = sb.toString();
					_serviceCode = StringUtils.covertHexToASCII(hexFields[pos1+panChars+start])+StringUtils.covertHexToASCII(hexFields[pos1+panChars+start+1])+StringUtils.covertHexToASCII(hexFields[pos1+panChars+start+2]);					
					if(_serviceCode.startsWith("2") || _serviceCode.startsWith("6")) {
						onCardDected(CardDetected.ICCHIP);
						return;
					}
					firstLength=Integer.parseInt(hexFields[pos1+panChars+startExp], 16);						
					sb.setLength(0);						
					if(firstLength>0){								
						for (int j = 0; j < firstLength; j++) {
							sb.append((char)Integer.parseInt(hexFields[pos1+panChars+startExp+1+j],16));
						}						
					}
					_exp = sb.toString();
				}else if((val&128) > 0) {
					int panChars=val&127;
					for(int j=0; j < panChars; j++){
						sb.append((char)Integer.parseInt(hexFields[pos2+j], 16));
					}
					_pan = sb.toString();
					sb.setLength(0);
					for(int j=0; j < 4; j++){
						sb.append((char)Integer.parseInt(hexFields[pos2+panChars+1+j], 16));
					}
					_exp = sb.toString();
				}else if(val>0){														
					for (int j = 0; j < val; j++) {
						sb.append((char)Integer.parseInt(hexFields[pos2+j], 16));
					}
					_pan = sb.toString();
					sb.setLength(0);
					for(int j=0; j < 4; j++){
						sb.append((char)Integer.parseInt(hexFields[pos2+val+1+j], 16));
					}
					_exp = sb.toString();
				}
				
				onCardDected(CardDetected.SWIPED);
			}else if(data.endsWith(_magT)){
				// The whole body before the suffix is kept for getMagAllData; the other card
				// fields stay cleared.
				_magAllData = data.substring(0, data.indexOf(_magT));
				onCardDected(CardDetected.SWIPED);
			}else if(data.endsWith(_ic55field)){
				// The first byte is dropped before decryption; onIc55Field returns the earlier
				// tags when no EMV listener is set.
				data=data.substring(2, data.indexOf(_ic55field));
				tlvData = onIc55Field(data, mEmvSwipeListener, tlvData);
			}else if(data.endsWith(_magH)){
				int pos2 =0;
				String hex = data.substring(0,data.indexOf(_magH)); 
				String[] hexFields=hex.replaceAll("..", "$0 ").trim().split(" ");
				StringBuffer sb = new StringBuffer();							
				// Fixed layout in hex chars: 16 leading chars, 48 of track 2, then 112 of track 3
				// when data (suffix included) reaches 176 chars; the PAN layout byte comes next.
				_trackRandom=hex.substring(0, 16);
				_track2=hex.substring(16, 64);
				pos2=64;				
				if(data.length()>=176){		
					_track3=hex.substring(64, 176);
					pos2=176;
				}				
				int first =Integer.parseInt(hex.substring(pos2, pos2+2),16);
				int start=0, easyLen=0;
				// Above 192 the PAN is XORed with 0x5A and its length is the low 6 bits; 0xd0 at
				// hex offset 64 reads fields 33..48 and the service code from fields 49..51.
				if(first>192){// PAN bytes XOR 0x5A, followed by service code and expiry
					start=pos2/2;
					easyLen=first&63;
					int i=0;
					for (; i < easyLen; i++) {                                                              
		                sb.append((char) (Integer.parseInt(hexFields[start+1+i],16)^0x5A));  		                
					}
					
					int end=pos2+easyLen*2+2;
					_pan=sb.toString();
					
					sb.setLength(0);
					_serviceCode = StringUtils.covertHexToASCII(hexFields[end/2])+StringUtils.covertHexToASCII(hexFields[end/2+1])+StringUtils.covertHexToASCII(hexFields[end/2+2]);
					if((end/2+3)<hexFields.length){
					first=Integer.parseInt(hexFields[end/2+3], 16);
					sb.setLength(0);
					if(first>0){										
						for (i = 0; i < first; i++) {
							sb.append((char)Integer.parseInt(hexFields[end/2+4+i],16));
						}
					}
					_exp = sb.toString();
					}					
					if(_serviceCode.startsWith("2") || _serviceCode.startsWith("6")) {
						onCardDected(CardDetected.ICCHIP);
						return;
					}				
				} else if(first>128){// PAN bytes XOR 0x5A
					start=pos2/2;
					easyLen=first&127;
					int i=0;
					for (; i < easyLen; i++) {                                                              
		                sb.append((char) (Integer.parseInt(hexFields[start+1+i],16)^0x5A));  		                
					}
					_pan=sb.toString();
				} else if(first>0){										
					start=pos2/2;
					easyLen=first;
					int i=0;
					for (; i < easyLen; i++) {
						sb.append((char)Integer.parseInt(hexFields[start+1+i],16));
					}
					_pan=sb.toString();					
				}
				// This tail runs for every layout: three ASCII service code bytes, an expiry
				// length byte and that many ASCII expiry bytes; in the top layout it rereads the
				// same offsets read above.
				pos2=pos2+easyLen*2+2;
				_serviceCode=StringUtils.covertHexToASCII(hex.substring(pos2, pos2+6));
				pos2=pos2+6;
				int fin = Integer.parseInt(hex.substring(pos2,pos2+2),16);
				pos2=pos2+2;
				_exp=hex.substring(pos2, pos2+fin*2);
				sb.setLength(0);
				int i=0;
				for (; i < fin; i++) {
					sb.append((char)Integer.parseInt(_exp.substring(i*2,i*2+2),16));
				}
				_exp=sb.toString();	
				onCardDected(CardDetected.SWIPED);
			}else if(data.endsWith(_magI)){
				int pos2 =0;
				String hex = data.substring(0,data.indexOf(_magI)); 
				String[] hexFields=hex.replaceAll("..", "$0 ").trim().split(" ");
				StringBuffer sb = new StringBuffer();											
				// Same as the suffix-_magH layout without the 16 leading chars; track 3 follows
				// when data reaches 160 chars.
				_track2=hex.substring(0, 48);
				pos2=48;				
				if(data.length()>=160){		
					_track3=hex.substring(48, 160);
					pos2=160;
				}
				int first =Integer.parseInt(hex.substring(pos2, pos2+2),16);
				int start=0, easyLen=0;
				if(first>192){// PAN bytes XOR 0x5A, followed by service code
					start=pos2/2;
					easyLen=first&63;
					int i=0;
					for (; i < easyLen; i++) {                                                              
		                sb.append((char) (Integer.parseInt(hexFields[start+1+i],16)^0x5A));  		                
					}
					
					int end=pos2+easyLen*2+2;
					_serviceCode = StringUtils.covertHexToASCII(hexFields[end/2])+StringUtils.covertHexToASCII(hexFields[end/2+1])+StringUtils.covertHexToASCII(hexFields[end/2+2]);
					if(_serviceCode.startsWith("2") || _serviceCode.startsWith("6")) {
						onCardDected(CardDetected.ICCHIP);
						return;
					}				
				} else if(first>128){// PAN bytes XOR 0x5A
					start=pos2/2;
					easyLen=first&127;
					int i=0;
					for (; i < easyLen; i++) {                                                              
		                sb.append((char) (Integer.parseInt(hexFields[start+1+i],16)^0x5A));  		                
					}
				} else if(first>0){										
					start=pos2/2;
					easyLen=first;
					int i=0;
					for (; i < easyLen; i++) {
						sb.append((char)Integer.parseInt(hexFields[start+1+i],16));
					}
				}
				_pan=sb.toString();
				pos2=pos2+easyLen*2+2;
				_serviceCode=StringUtils.covertHexToASCII(hex.substring(pos2, pos2+6));
				pos2=pos2+6;
				int fin = Integer.parseInt(hex.substring(pos2,pos2+2),16);
				pos2=pos2+2;
				_exp=hex.substring(pos2, pos2+fin*2);
				sb.setLength(0);
				int i=0;
				for (; i < fin; i++) {
					sb.append((char)Integer.parseInt(_exp.substring(i*2,i*2+2),16));
				}
				_exp=sb.toString();	
				onCardDected(CardDetected.SWIPED);
			}else if(data.endsWith(_magJ)){				
				int pos2 =0;
				String hex = data.substring(0,data.indexOf(_magJ)); 
				String[] hexFields=hex.replaceAll("..", "$0 ").trim().split(" ");
				StringBuffer sb = new StringBuffer();							
				// Same again, with 32 leading chars; track 3 follows when data reaches 192 chars.
				_trackRandom=hex.substring(0, 32);
				_track2=hex.substring(32, 80);
				pos2=80;				
				if(data.length()>=192){		
					_track3=hex.substring(80, 192);
					pos2=192;
				}
				
				int first =Integer.parseInt(hex.substring(pos2, pos2+2),16);
				int start=0, easyLen=0;
				if(first>192){// PAN bytes XOR 0x5A, followed by service code
					start=pos2/2;
					easyLen=first&63;
					int i=0;
					for (; i < easyLen; i++) {                                                              
		                sb.append((char) (Integer.parseInt(hexFields[start+1+i],16)^0x5A));  		                
					}
					
					int end=pos2+easyLen*2+2;
					_serviceCode = StringUtils.covertHexToASCII(hexFields[end/2])+StringUtils.covertHexToASCII(hexFields[end/2+1])+StringUtils.covertHexToASCII(hexFields[end/2+2]);
					if(_serviceCode.startsWith("2") || _serviceCode.startsWith("6")) {
						onCardDected(CardDetected.ICCHIP);
						return;
					}				
				} else if(first>128){// PAN bytes XOR 0x5A
					start=pos2/2;
					easyLen=first&127;
					int i=0;
					for (; i < easyLen; i++) {                                                              
		                sb.append((char) (Integer.parseInt(hexFields[start+1+i],16)^0x5A));  		                
					}
				} else if(first>0){										
					start=pos2/2;
					easyLen=first;
					int i=0;
					for (; i < easyLen; i++) {
						sb.append((char)Integer.parseInt(hexFields[start+1+i],16));
					}
				}	
				_pan=sb.toString();
				pos2=pos2+easyLen*2+2;
				_serviceCode=StringUtils.covertHexToASCII(hex.substring(pos2, pos2+6));
				pos2=pos2+6;
				int fin = Integer.parseInt(hex.substring(pos2,pos2+2),16);
				pos2=pos2+2;
				_exp=hex.substring(pos2, pos2+fin*2);
				sb.setLength(0);
				int i=0;
				for (; i < fin; i++) {
					sb.append((char)Integer.parseInt(_exp.substring(i*2,i*2+2),16));
				}
				_exp=sb.toString();
				onCardDected(CardDetected.SWIPED);
			}else if(data.endsWith(_pinK)){
				// The PIN block is the hex before the suffix, kept for getPINBlock.
				_pin =data.substring(0, data.indexOf(_pinK));
				onPadDected(PinPadEvent.ENTER);
			}		
		} catch (Exception e) {
			// Any parse failure, such as an index out of range or a bad hex pair, reports MAGERR
			// plus ERR_1012 with the raw reply and the message.
			onCardDected(CardDetected.MAGERR);
			e.printStackTrace();
			onExceptionData(new ErrMsg(ErrMsg.ERR_1012,data+";"+e.getMessage()));
		}
	}
	
	
	@Override
	public final String getMagPan() {
		return _pan;
	}
	
	@Override
	public final  String getTrack1Data(){
		return _track1;
	}
	
	@Override
	public final  String getTrack2Data(){
		return _track2;
	}
	
	@Override
	public final  String getTrack3Data(){
		return _track3;
	}
	
	@Override
	public final String getTrackRandom(){
		return _trackRandom;
	}

    @Override
    public final String getMagExpDate() {
        // Returns the parsed expiry if there is one; otherwise the four chars after the first '='
        // or 'd' of track 2, so "4111d2512101" gives 2512; null when neither is present.
        if(!_exp.equals(""))
            return _exp;
        else if(!_track2.equals("") && _track2 != null) {
            // the ASCII layout separates with '=', the BCD layout with 'd'
            if(_track2.contains("=") || _track2.contains("d")) {
                int index = _track2.replace('d', '=').indexOf("=")+1;
                return _track2.substring(index,index+4);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
    
    public void onCardDected(CardDetected card) {
        // Runs on the caller's thread; for replies that is the reader thread.
        for (SppListener l : listeners) {
            l.onCardDetected(card);
        }
    }
    
    private void onPadDected(PinPadEvent pad) {
        for (SppListener l : listeners) {
            l.onPinPad(pad);
        }
    }
    
    public final String getMagAllData() {
        return _magAllData;
    }

    public final String getTrackServiceCode(){
        return _serviceCode;
    }

    @Override
    public final String getPINBlock() {
        return _pin;
    }

    /**
     * A chip result, field 55 3DES-encrypted under the track key, to the EMV listener; gives the
     * tags it held, or the earlier ones when no listener takes it. The BLE reader shares it.
     */
    public static List onIc55Field(String data, EmvSwipeControllerListener mEmvSwipeListener, List tlvData) {
				if(mEmvSwipeListener != null) {
					// The field is 3DES-decrypted with the doubled TRK_DEFAULT key and uppercased;
					// only text starting with tag 9F26 counts as a result.
					data = MessageDigestUtils.decodeTripleDES(data, TRK_DEFAULT+TRK_DEFAULT);
					data = data.toUpperCase();
					if(data.startsWith("9F26")) {
						tlvData=TlvUtils.builderTlvList(data);
						// The listener hears, in order: field 55 as rebuilt by getIc55; then the
						// card sequence number, PAN, track 2, expiry and service code, each only
						// when present; then onEmvProcessFinished.
						mEmvSwipeListener.onReturnEmvCardDataResult(getIc55(tlvData));
						Tlv tlvSqnbr = getTLV(tlvData, "5F34");
						if(tlvSqnbr != null) {
							mEmvSwipeListener.onReturnEmvCardSeqNumber(tlvSqnbr.getValue());
						}
						Tlv tlvCardPan = getTLV(tlvData, "5A");
						if(tlvCardPan != null) {
							mEmvSwipeListener.onReturnEmvCardPAN(tlvCardPan.getValue());
						}
						Tlv tlvTrack2 = getTLV(tlvData, "57");
						if(tlvTrack2 != null) {
							mEmvSwipeListener.onReturnEmvCardTrack2Data(tlvTrack2.getValue(), tlvTrack2.getLength());
						}
						Tlv tlvAppEffectDate = getTLV(tlvData, "5F24");
						if(tlvAppEffectDate != null) {
							mEmvSwipeListener.onReturnEmvCardExpiryDate(tlvAppEffectDate.getValue());
						}
						Tlv tlvAppAuthCode = getTLV(tlvData, "5F30");
						if(tlvAppAuthCode != null) {
							mEmvSwipeListener.onReturnEmvCardServiceCode(tlvAppAuthCode.getValue());
						}
						mEmvSwipeListener.onEmvProcessFinished();
					} else {
						mEmvSwipeListener.onEmvProcessFailed();
					}
				}
        return tlvData;
    }

    public final Tlv getTLV(String tag) {
        return getTLV(tlvData, tag);
    }

    /** The tag in a chip result's tags, or null. */
    public static Tlv getTLV(List tlvData, String tag) {
        // The list is built from uppercased text, so the tag is uppercased as well; the first
        // entry with that tag is returned.
        tag = tag.toUpperCase();
        if(tlvData==null||tlvData.equals(""))return null;
        Iterator iterator = tlvData.iterator();
        while(iterator.hasNext()){
            Tlv tlv;
            if((tlv=(Tlv)iterator.next()).getTag().equals(tag))return tlv;
        }
        return null;
    }
    
    private static String getIc55(List tlvData) {
        // The field 55 tags, in the order they are written.
        return getIc55(tlvData, new int[] { 0x9f26, 0x9f27, 0x9f10, 0x9f37, 0x9f36, 0x95, 0x9a, 0x9c, 0x9f02, 0x5f2a, 0x82, 0x9f1a, 0x9f03, 0x9f33, 0x9f34, 0x9f35, 0x9f1e, 0x84, 0x9f09, 0x9f41, 0x9f63});
    }    
    
    private static String getIc55(List tlvData, int[] tags) {
        StringBuffer sb = new StringBuffer();
        for (int tag : tags) {
            // 9F27 is always written as one byte 80, whatever the card sent.
            if(tag==0x9f27){
                sb.append("9f27");
                sb.append("01");
                sb.append("80");
                continue;
            }  
            // Other tags are written as tag, the value's byte count, then the value; an absent tag
            // is left out, except 9F03.
            Tlv tlvItem=getTLV(tlvData, Settings.getHexString(tag).toUpperCase());
            
            String value = tlvItem != null ? tlvItem.getValue() : null;
            if (value != null) {
                sb.append(Settings.getHexString(tag));
                sb.append(Settings.getHexString((value.length() / 2)));
                sb.append(value);
            } else if(tag==0x9f03){
                // missing amount-other defaults to zero
                sb.append("9f03");   
                sb.append("06");   
                sb.append("000000000000");   
            }
        }
        String result = sb.toString();
        
        return result.toUpperCase();
    }

}
