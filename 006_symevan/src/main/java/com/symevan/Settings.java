package com.symevan;

import android.util.Log;

import com.symevan.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Wraps a SwipeHandler with reader commands. The write* methods send a command and return whether
 * it was sent. The get* and other String methods return the reader's reply, or null if nothing was
 * sent.
 */
public class Settings
{
	/**
	 * Set device in plainText mode
	 */
	public static int TYPE_PLAINTEXT = 1;

	/**
	 * Set device in 3des mode
	 */
	public static int TYPE_3DES      = 2;

	/**
	 * Set device in Dukpt mode
	 */
	public static int TYPE_DUKPT     = 3;

	/**
	 * Set device in Dukpt_HSM mode
	 */
	public static int TYPE_DUKPT_HSM = 4;

	/**
	 * Set device read track1
	 */
	public static int TRACK_1        = 1;

	/**
	 * Set device read track2
	 */
	public static int TRACK_2        = 2;

	/**
	 * Set device read both track1 and track2
	 */
	public static int TRACK_BOTH     = 3;

	/**
	 * Select slot of IC card
	 */
	public static int SLOT_IC = 0;

	/**
	 * Select slot of RF card
	 */
	public static int SLOT_RF = 5;

	/**
	 * Select slot of M1 card
	 */
	public static int SLOT_M1 = 6;

	/**
	 * Sent to the reader as one hex byte by pinOpen. The numbering runs opposite to the TYPE_*
	 * constants, so they cannot be swapped for each other.
	 */
	public static int PIN_TYPE_PLAIN_TEXT = 2;
	public static int PIN_TYPE_3DES       = 1;
	public static int PIN_TYPE_DUKPT      = 0;

	/**
	 * Each of these picks the second header byte that buildApdu writes after 07. The first three
	 * also make buildApdu send the APDU as given.
	 */
	public static int APDU_WP_RP = 1;
	public static int APDU_WP_R3DES = 2;
	public static int APDU_WP_RDUKPT = 3;
	public static int APDU_W3DES_R3DES = 4;
	public static int APDU_WDUKPT_RDUKPT = 5;
	public static int APDU_W3DES_RP = 6;
	public static int APDU_WDUKPT_RP = 7;

	public static int EMV_DATA_ENCRYPT = 1;
	public static int EMV_DATA_DECRYPT = 2;

	/**
	 * Hex suffix that marks a masked reply in getDataWithAPDU(String). It is also where the
	 * unmasked text is cut.
	 */
	private String           endMarker = "3f49434550";

	private SwipeHandler handler;

	public Settings(SwipeHandler handler)
	{
		this.handler = handler;
	}

	public boolean writeVersion()
	{
		if (!isReady())
		{
			return false;
		}
		handler.writeCipherCode(BleResponseCodes.GET_VERSION);
		return true;
	}

	public String getVersion()
	{
		if (!isReady())
		{
			return null;
		}
		return getDataWithCipherCode(BleResponseCodes.GET_VERSION);
	}

	public boolean writeGetSN()
	{
		if (!isReady())
		{
			return false;
		}
		handler.writeCipherCode(BleResponseCodes.GET_SN);
		return true;
	}

	/**
	 * Unknown modes return false and send nothing.
	 */
	public boolean writeMode(int mode)
	{
		if (!isReady())
		{
			return false;
		}
		if (mode == TYPE_PLAINTEXT)
		{
			handler.writeCipherCode(BleResponseCodes.MODE_PLAINTEXT);
		} else if (mode == TYPE_3DES)
		{
			handler.writeCipherCode(BleResponseCodes.MODE_3DES);
		} else if (mode == TYPE_DUKPT)
		{
			handler.writeCipherCode(BleResponseCodes.MODE_DUKPT);
		} else if (mode == TYPE_DUKPT_HSM)
		{
			handler.writeCipherCode(BleResponseCodes.MODE_DUKPT_HSM);
		} else
		{
			return false;
		}
		return true;
	}

	public boolean writeReadMode(int track)
	{
		if (!isReady())
		{
			return false;
		}
		if (track == TRACK_1)
		{
			handler.writeCipherCode(BleResponseCodes.READ_TRACK_1);
		} else if (track == TRACK_2)
		{
			handler.writeCipherCode(BleResponseCodes.READ_TRACK_2);
		} else if (track == TRACK_BOTH)
		{
			handler.writeCipherCode(BleResponseCodes.READ_TRACK_BOTH);
		} else
		{
			return false;
		}
		return true;
	}

	public boolean writeDESKey(String key)
	{
		if (!isReady())
		{
			return false;
		}
		// The key is trimmed, but the password in the unlock commands is sent as given.
		handler.writeCipherCode(BleResponseCodes.WRITE_DES_KEY + " " + key.trim());
		return true;
	}

	public boolean writeDUKPTKey(String key, String ksn)
	{
		if (!isReady())
		{
			return false;
		}
		handler.writeCipherCode(BleResponseCodes.WRITE_DUKPT_KEY + " " + key.trim() + " " + ksn.trim());
		return true;
	}

	public boolean writeSecondDUKPTKey(String key, String ksn)
	{
		if (!isReady())
		{
			return false;
		}
		handler.writeCipherCode(BleResponseCodes.WRITE_SECOND_DUKPT_KEY + " " + key.trim() + " " + ksn.trim());
		return true;
	}

	public boolean writeLock()
	{
		if (!isReady())
		{
			return false;
		}
		handler.writeCipherCode(BleResponseCodes.LOCK);
		return true;
	}

	public boolean writeUnlock(String password)
	{
		if (!isReady())
		{
			return false;
		}
		handler.writeCipherCode(BleResponseCodes.UNLOCK + " " + password);
		return true;
	}

	public boolean writeForeverUnlock(String password)
	{
		if (!isReady())
		{
			return false;
		}
		handler.writeCipherCode(BleResponseCodes.FOREVER_UNLOCK + " " + password);
		return true;
	}

	public boolean writeSN(String sn)
	{
		if (!isReady())
		{
			return false;
		}
		handler.writeCipherCode(BleResponseCodes.WRITE_SN + " " + sn);
		return true;
	}

	/**
	 * Pads or cuts the serial no to 26 hex digits and appends an XOR checksum,
	 * in the format required to burn to the reader.
	 */
	public String formatSN(String sn) {
		// This keeps the length before any cut. For longer input, 26 minus it is negative and the
		// pad loop does not run.
		int sn_length_real = sn.length();
		StringBuffer sb = new StringBuffer(32);
		if (sn_length_real > 26) {
			sn = sn.substring(0, 26);
		}
		sb.append(sn);
		for (int i = 0; i < 26 - sn_length_real; i++) {
			sb.append("f");
		}
		int xor = 0;
		// XOR of the 13 bytes in the first 26 hex digits. For example, bytes 01 02 03 followed by
		// ten ff bytes give 0x00.
		for (int i = 0; i < 26; i += 2) {
			if (i == 0) {
				xor = Integer.parseInt(sb.substring(i, i + 2), 16);
			} else {
				xor ^= Integer.parseInt(sb.substring(i, i + 2), 16);
			}
		}
		// toHexString drops the leading zero, so 0x0a would be written as "a" without this pad.
		if (xor < 16)
			sb.append(0);
		sb.append(Integer.toHexString(xor));
		sb.append("0000");

		// The 32 hex digits (26 + checksum 2 + 4 zeros) become space-separated pairs with a
		// trailing space.
		return sb.toString().replaceAll("..", "$0 ");
	}

	public boolean writeGetData()
	{
		if (!isReady())
		{
			return false;
		}
		handler.writeCipherCode(BleResponseCodes.GET_DATA);
		return true;
	}

	public boolean writeGetBattery()
	{
		if (!isReady())
		{
			return false;
		}
		handler.writeCipherCode(BleResponseCodes.GET_BATTERY);
		return true;
	}

	public boolean writeGetKSN()
	{
		if (!isReady())
		{
			return false;
		}
		handler.writeCipherCode(BleResponseCodes.GET_KSN);
		return true;
	}

	public boolean writeReset(int slot)
	{
		if (!isReady())
		{
			return false;
		}
		handler.writeCipherCode(BleResponseCodes.RESET + " " + getHexString(slot));
		return true;
	}

	public boolean writeOff(int slot)
	{
		if (!isReady())
		{
			return false;
		}
		handler.writeCipherCode(BleResponseCodes.OFF + " " + getHexString(slot));
		return true;
	}

	public boolean writeICReset()
	{
		if (!isReady())
		{
			return false;
		}
		return writeReset(SLOT_IC);
	}

	public boolean writeICRandom()
	{
		if (!isReady())
		{
			return false;
		}
		handler.writeCipherCode(BleResponseCodes.IC_RANDOM);
		return true;
	}

	public boolean writeICEMV()
	{
		if (!isReady())
		{
			return false;
		}
		handler.writeCipherCode(BleResponseCodes.IC_EMV);
		return true;
	}

	public boolean writeICOff()
	{
		if (!isReady())
		{
			return false;
		}
		return writeOff(SLOT_IC);
	}

	public boolean writeAPDU(String apdu)
	{
		return writeAPDU(0, apdu);
	}

	public boolean writeAPDU(int slot, String apdu)
	{
		return writeAPDU(APDU_WP_RP, slot, apdu);
	}

	public boolean writeAPDU(int type, int slot, String apdu)
	{
		if (!isReady())
		{
			return false;
		}
		handler.writeCipherCode(buildApdu(type, slot, apdu));
		return true;
	}

	public String getSN()
	{
		if (!isReady())
		{
			return null;
		}
		return handler.getDataWithCipherCode(BleResponseCodes.GET_SN);
	}

	public String getBattery()
	{
		if (!isReady())
		{
			return null;
		}
		return handler.getDataWithCipherCode(BleResponseCodes.GET_BATTERY);
	}

	public String getKSN()
	{
		if (!isReady())
		{
			return null;
		}
		return handler.getDataWithCipherCode(BleResponseCodes.GET_KSN);
	}

	public String reset(int slot)
	{
		if (!isReady())
		{
			return null;
		}
		return getDataWithCipherCode(BleResponseCodes.RESET + " " + getHexString(slot));
	}

	public String off(int slot)
	{
		if (!isReady())
		{
			return null;
		}
		return getDataWithCipherCode(BleResponseCodes.OFF + " " + getHexString(slot));
	}

	public String icReset()
	{
		if (!isReady())
		{
			return null;
		}
		return reset(SLOT_IC);
	}

	public String icRandom()
	{
		if (!isReady())
		{
			return null;
		}
		return getDataWithCipherCode(BleResponseCodes.IC_RANDOM);
	}

	public String icEMV()
	{
		if (!isReady())
		{
			return null;
		}
		return getDataWithCipherCode(BleResponseCodes.IC_EMV);
	}

	public String icOff()
	{
		if (!isReady())
		{
			return null;
		}
		return off(SLOT_IC);
	}

	public String getDataWithAPDU(String apdu)
	{
		String rtnData = getDataWithAPDU(0, apdu);
		if (rtnData == null)
		{
			return rtnData;
		}
		rtnData = rtnData.replaceAll(" ", "");

		// Only replies ending in the marker are unmasked. Any other reply is returned with its
		// spaces removed.
		if (rtnData.endsWith(endMarker))
		{
			int[] xorBuf = {0x53, 0x50, 0x50, 0x3a, 0x20, 0x73, 0x65, 0x74};// SPP:
			// set
			String rtnDataTemp = rtnData.replaceAll("..", "$0 ");
			String[] rtnDataSegments = rtnDataTemp.split(" ");
			int returnLenghth=Integer.parseInt(rtnDataSegments[0],16);
			// The first byte is the length L. L bytes plus two more must follow it, or the reply
			// is rejected.
			if (returnLenghth < 0 || returnLenghth + 1 + 2 > rtnDataSegments.length)
			{
				return null;
			}
			int rtnDataSegementsInt[]=new int[returnLenghth+1+2];
			for (int i = 0; i < rtnDataSegementsInt.length; i++)
			{
				rtnDataSegementsInt[i] = Integer.parseInt(rtnDataSegments[i], 16);
			}
			// each byte is unmasked with the previous encrypted byte xor the key pattern
			int key = rtnDataSegementsInt[0];
			// key must take the raw byte before it is XORed in place. Each mask uses the previous
			// masked byte, not the unmasked one.
			for (int i = 0; i < returnLenghth+2; ++i) {
				int mask = xorBuf[i % 8] ^ key;
				key = rtnDataSegementsInt[i + 1];
				rtnDataSegementsInt[i + 1] ^= mask;
			}

			for (int i = 0; i <=returnLenghth+2; i++)
			{
				rtnDataSegments[i] = Integer.toHexString(rtnDataSegementsInt[i]);
			}

			// Bytes past L+2 are kept as they arrived. Every value is padded back to two hex
			// digits before joining.
			for(int i=0;i<rtnDataSegments.length;i++){
				if(rtnDataSegments[i].length()!=2){
					rtnDataSegments[i]="0"+rtnDataSegments[i];
				}
			}
			StringBuffer buffer=new StringBuffer();
			for(int i=0;i<rtnDataSegments.length;i++){
				buffer.append(rtnDataSegments[i]);
			}

			String rtnDataStr=buffer.toString();
			// Everything from the first occurrence of the marker onward is dropped.
			String[] rtnData0 = rtnDataStr.trim().split(endMarker);
			rtnDataStr= rtnData0[0];
			rtnData=rtnDataStr;
		}
		return rtnData;
	}

	public String getDataWithAPDU(int slot, String apdu)
	{
		return getDataWithAPDU(APDU_WP_RP, slot, apdu);
	}

	public String getDataWithAPDU(int type, int slot, String apdu)
	{
		if (!isReady())
		{
			return null;
		}
		return handler.getDataWithCipherCode(buildApdu(type, slot, apdu));
	}

	/**
	 * apdu is space-separated hex pairs. For the other four types, its first three characters are
	 * a length field that is sent in place of a computed one.
	 */
	private String buildApdu(int type, int slot, String apdu)
	{
		String dataLength = apdu.substring(0, 3).trim();

		if (type == APDU_WP_RP || type == APDU_WP_R3DES || type == APDU_WP_RDUKPT)
		{
			// plain APDU is sent as given
		} else
			apdu = apdu.substring(3);

		StringBuffer sb = new StringBuffer();

		// Pairs plus spaces give 3n-1 characters. For example, "00 a4 04 00" is 11 chars, so
		// (11+1)/3 = 4 bytes. The +4 covers 07, the type byte, the slot and the inner length.
		int length = (apdu.trim().length() + 1) / 3;
		length += 4;

		// From 255 up, two bytes are sent. For example, 300 becomes "ff 2d".
		if (length >= 255)
		{
			sb.append(getHexString(255) + " " + getHexString(length - 255));
		} else
		{
			sb.append(getHexString(length));
		}

		if (type == APDU_WP_RP)
		{
			sb.append(" 07 03 ");
		} else if (type == APDU_WP_R3DES)
		{
			sb.append(" 07 08 ");
		} else if (type == APDU_WP_RDUKPT)
		{
			sb.append(" 07 09 ");
		} else if (type == APDU_W3DES_R3DES)
		{
			sb.append(" 07 04 ");
		} else if (type == APDU_WDUKPT_RDUKPT)
		{
			sb.append(" 07 06 ");
		} else if (type == APDU_W3DES_RP)
		{
			sb.append(" 07 10 ");
		} else if (type == APDU_WDUKPT_RP)
		{
			sb.append(" 07 11 ");
		} else
		{
			// This propagates out of writeAPDU and getDataWithAPDU instead of returning false or
			// null.
			throw new IllegalArgumentException("Type invalid!");
		}

		sb.append(getHexString(slot));
		sb.append(" ");

		if (type == APDU_WP_RP || type == APDU_WP_R3DES || type == APDU_WP_RDUKPT)
		{
			// The inner length is capped at one byte, 255.
			int len = (apdu.trim().length() + 1) / 3;
			if (len >= 255)
				len = 255;
			sb.append(getHexString(len));
		} else
		{
			sb.append(dataLength);
		}
		sb.append(" ");

		sb.append(apdu.trim());
		return sb.toString();
	}

	public String getDataWithCipherCode(String code)
	{
		return handler.getDataWithCipherCode(code);
	}

	public String pinOpen(int pinType) {
		if (pinType != PIN_TYPE_PLAIN_TEXT && pinType != PIN_TYPE_3DES && pinType != PIN_TYPE_DUKPT) {
			throw new IllegalArgumentException("Pin support plain text/3DES/DUKPT, plz use PIN_TYPE_PLAIN_TEXT/PIN_TYPE_3DES/PIN_TYPE_DUKPT");
		}
		return getDataWithCipherCode(BleResponseCodes.PIN_OPEN + " " + getHexString(pinType) + " " + getHexString(0));
	}

	public String pinClose() {
		return getDataWithCipherCode(BleResponseCodes.PIN_CLOSE);
	}

	public String clearPinData() {
		return getDataWithCipherCode(BleResponseCodes.CLEAR_PIN_DATA);
	}

	/**
	 * A valid reply is "23 ff LL" followed by LL bytes. Each byte is turned into one char. A
	 * length of 0 or a short reply gives null.
	 */
	public String getPinData() {
		String data = getDataWithCipherCode(BleResponseCodes.GET_PIN_DATA);
		if (data == null)
			return null;
		if (!data.startsWith("23 ff")) {
			return null;
		}
		String[] dataLengthSplit = data.split(" ");
		int dataLength;
		try {
			dataLength = Integer.parseInt(dataLengthSplit[2], 16);
		} catch (Exception e) {
			return null;
		}
		if (dataLength <= 0 || dataLength + 3 > dataLengthSplit.length) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < dataLength; i++) {
			sb.append((char) Integer.parseInt(dataLengthSplit[i + 3], 16));
		}
		return sb.toString();
	}

	/**
	 * 0 means no reply, an unexpected prefix, an unparsable count or a real count of zero. Callers
	 * cannot tell these apart.
	 */
	public int getPinCount() {
		String data = getDataWithCipherCode(BleResponseCodes.GET_PIN_COUNT);
		if (data == null)
			return 0;
		if (!data.startsWith("01 ")) {
			return 0;
		}
		String[] dataLengthSplit = data.split(" ");
		try {
			return Integer.parseInt(dataLengthSplit[1], 16);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Only one-digit values get a leading 0. Values above 0xff come out with 3 or more digits, and
	 * negatives come out with 8.
	 */
	public static String getHexString(int s) {
		String hexstr = Integer.toHexString(s);
		if (hexstr.length() == 1)
			return 0 + hexstr;
		return hexstr;
	}

	/**
	 * Every guarded method stops here, before anything is sent, when there is no handler or the
	 * reader is off.
	 */
	private boolean isReady()
	{
		if (handler == null || !handler.isPowerOn())
		{
			return false;
		}
		return true;
	}

	/**
	 * Writes the PAN (Primary Account Number) to the reader.
	 */
	public boolean writePAN(String pan) {
		if (!isReady()) {
			return false;
		}
		String[] dataLengthSplit = pan.trim().split(" ");
		// One more than the number of space-separated tokens in the PAN, written right in front of
		// the command code.
		int length = 1 + dataLengthSplit.length;
		handler.writeCipherCode(getHexString(length) + BleResponseCodes.WRITE_PAN + pan);
		return true;
	}

	/**
	 * Reads the KSN (key sequence number) used for PIN encryption.
	 */
	public String getEncryptKSN() {
		if (!isReady()) {
			return null;
		}
		return handler.getDataWithCipherCode(BleResponseCodes.GET_ENCRYPT_KSN);
	}

	/**
	 * Requests the encrypted PIN for the given PAN and PIN.
	 */
	public String getEncryptedPIN(String pan, String pin) {
		if (!isReady()) {
			return null;
		}
		int length;
		int len;
		String data;
		// A PAN shorter than 13 digits sends no PAN digits, only the PIN.
		if (pan == null || pan.length() < 13) {
			data = "";
			length = 3;
			len = 0;
		} else {
			// These are the 12 digits before the final one. For a 16-digit PAN, that is indexes 3
			// to 14.
			data = pan.substring(pan.length() - 13, pan.length() - 1);
			length = 15;
			len = 12;
		}
		// This gives 20 (0x14) with a PAN and 8 without one, whatever the PIN length.
		length += 5;
		return handler.getDataWithCipherCode(getHexString(length) + " " + BleResponseCodes.GET_ENCRYPTED_PIN + getHexString(len) + " " + StringUtils.convertStringToHex(data + pin).replaceAll("..", "$0 ") + "00");
	}

	/**
	 * Writes sign-in data (hex) to the reader.
	 */
	public boolean writeSignIn(String data) {
		if (!isReady() || data == null || data.length() % 2 != 0) {
			return false;
		}
		String rspStr = handler.getDataWithCipherCode("2a " + BleResponseCodes.WRITE_SIGN_IN + data.replaceAll("..", "$0 ").trim());
		// Only a reply starting with "00" counts as success.
		if (rspStr != null && rspStr.startsWith("00"))
			return true;
		else
			return false;
	}

	/**
	 * Turns IC card detection on or off; true if the reader acknowledged.
	 */
	public boolean writeICDetect(boolean checked) {
		if (!isReady()) {
			return false;
		}
		String data;
		if (checked) {
			data = BleResponseCodes.IC_DETECT_ON;
		} else {
			data = BleResponseCodes.IC_DETECT_OFF;
		}
		String data2 = handler.getDataWithCipherCode(data);
		if (data2 == null || data2.startsWith("32 3f 00 00 00") || data2.startsWith("33 3f 00 00 00") || data2.startsWith("ff 3f 00 00 00")) {
			return false;
		}
		// Only this reply counts as acknowledged. The listed error prefixes and any other reply
		// give false.
		if (data2.startsWith("6f 6b 3f 00 00 00")) {
			return true;
		}
		return false;
	}

	/**
	 * Calculates the MAC block of the data with the default all-zero key.
	 */
	public String getMacBlock(String data) {
		return getMacBlock("0000000000000000", data);
	}

	public String getMacBlock(String macKey, String data) {
		// The key length must be a multiple of 16 hex digits (8 bytes), or nothing is sent.
		if (!isReady() || macKey.length() % 16 != 0) {
			return null;
		}
		StringBuffer pData = new StringBuffer(data);
		// Pads with 00 bytes to a whole 8-byte block. For example, 20 hex digits get 6 "00" pairs,
		// making 32.
		if (pData.length() % 16 != 0) {
			int len = 16 - pData.length() % 16;
			for (int i = 0; i < len / 2; i++) {
				pData.append("00");
			}
		}
		StringBuffer sendData = new StringBuffer();
		// With a non-zero key, only the first 8 data bytes are XORed with the first 8 key bytes
		// before sending.
		if (!macKey.equals("0000000000000000")) {
			byte[] key = StringUtils.convertHexToBytes(macKey);
			byte[] blockData = StringUtils.convertHexToBytes(pData.substring(0, 16));
			byte[] tdata = new byte[8];
			for (int j = 0; j < 8; j++) {
				tdata[j] = (byte) (key[j] ^ blockData[j]);
			}
			sendData.append(StringUtils.convertBytesToHex(tdata));
			if (pData.toString().length() > 16) {
				sendData.append(pData.substring(16));
			}
		} else {
			sendData.append(pData.toString());
		}
		// Data bytes + 4 header bytes. i and j are the high and low bytes of the data byte count,
		// so 300 bytes gives "01 2c".
		int packLen = pData.toString().length() / 2 + 2 + 2;
		int i = pData.toString().length() / 2 / 256;
		int j = pData.toString().length() / 2 % 256;

		return handler.getDataWithCipherCode(getHexString(packLen) + " " + BleResponseCodes.GET_MAC_BLOCK + getHexString(i) + " " + getHexString(j) + " " + sendData.toString().replaceAll("..", "$0 ").trim());
	}

	/**
	 * Write the mac master key to the reader.
	 */
	public boolean writeTMK(String data) {
		if (!isReady() || data == null || data.length() % 2 != 0) {
			return false;
		}
		try {
			// Exceptions are printed and give false. A reply without "00" is logged and also gives
			// false.
			String rspStr = handler.getDataWithCipherCode("12 " + BleResponseCodes.WRITE_TMK + data.replaceAll("..", "$0 ").trim());
			if (rspStr != null && rspStr.startsWith("00"))
				return true;
			else
				Log.d("writeTMK", rspStr + "");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * 开启 IC 卡检查
	 */
	public boolean writeCheckChipCard() {
		if (!isReady()) {
			return false;
		}
		handler.writeCipherCode(BleResponseCodes.CHECK_CHIP_CARD);
		return true;
	}

	/**
	 * 关闭 IC 卡检查
	 */
	public boolean writeUnCheckChipCard() {
		if (!isReady()) {
			return false;
		}
		handler.writeCipherCode(BleResponseCodes.UNCHECK_CHIP_CARD);
		return true;
	}

	/**
	 * Opens BLE PIN entry for the given PAN.
	 */
	public String blePinOpen(String pan) {
		// Unlike the guarded methods, this skips isReady. It uses the same 12-digit window as
		// getEncryptedPIN, so the length byte is 12 + 4 = 0x10.
		if (pan.length() < 13) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		String data = pan.substring(pan.length() - 13, pan.length() - 1);
		buffer.append(getHexString(data.length() + 4)).append(" ");
		buffer.append("03 00 01 ").append(getHexString(data.length()));
		buffer.append(StringUtils.convertStringToHex(data).replaceAll("..", "$0 ").trim());
		return getDataWithCipherCode(buffer.toString());
	}

	public String blePinClose() {
		return getDataWithCipherCode("02 03 01");
	}

	public String setAmount(int amount) {
		SimpleDateFormat format = new SimpleDateFormat("yyMMdd HHmmss", Locale.getDefault());
		String currDate = format.format(new Date());
		String date[] = currDate.split(" ");
		String dateStr = date[0];
		String timeStr = date[1];

		StringBuffer sb = new StringBuffer();
		// 0x0D = 13 = 3 header bytes + 6 date/time bytes + 4 amount bytes.
		sb.append("0D ");
		sb.append("07 05 00 ");
		// The decimal digit pairs are sent as bytes unchanged. For example, "240131" becomes "24
		// 01 31".
		sb.append(dateStr.replaceAll("..", "$0 "));
		sb.append(timeStr.replaceAll("..", "$0 "));

		// Four bytes, big-endian, left-padded with zeros. For example, 1000 becomes "00 00 03 e8".
		String hexStr = Integer.toHexString(amount);
		StringBuffer hexBuff = new StringBuffer();
		for (int j = 0; j < 8 - hexStr.length(); j++) {
			hexBuff.append("0");
		}
		hexBuff.append(hexStr);

		sb.append(hexBuff.toString().replaceAll("..", "$0 "));
		// The reply is returned whether or not it starts with "00".
		String rspData = getDataWithCipherCode(sb.toString().trim());
		if (rspData != null && rspData.startsWith("00"))
			return rspData;
		return rspData;
	}


}
