package com.symevan;

import android.util.Log;

import com.symevan.utils.StringUtils;

/**
 * 读卡器各种设置功能
 */
public class Settings {
	/* 数据安全性 */
	public static int TYPE_PLAINTEXT = 1;
	/**
	 * Each TYPE value selects one mode command in writeMode; any other value sends nothing and
	 * returns false.
	 */
	public static int TYPE_3DES = 2;
	public static int TYPE_DUKPT = 3;
	public static int TYPE_DUKPT_HSM = 4;
	/* 磁卡轨道 */
	public static int TRACK_1 = 1;
	public static int TRACK_2 = 2;
	public static int TRACK_BOTH = 3;
	/* 卡槽 */
	public static int SLOT_IC = 0;
	/**
	 * Slot numbers go out as a two-digit hex byte, so SLOT_RF is sent as "05".
	 */
	public static int SLOT_RF = 5;
	public static int SLOT_M1 = 6;
	/* PIN数据输入方式 */
	public static int PIN_TYPE_PLAIN_TEXT = 2;
	public static int PIN_TYPE_3DES = 1;
	public static int PIN_TYPE_DUKPT = 0;
	/* APDU指令模式 */
	public static int APDU_WP_RP = 1;
	public static int APDU_WP_R3DES = 2;
	public static int APDU_WP_RDUKPT = 3;
	public static int APDU_W3DES_R3DES = 4;
	public static int APDU_WDUKPT_RDUKPT = 5;
	/* EMV应用 */
	public static int EMV_DATA_ENCRYPT = 0x01;
	public static int EMV_DATA_DECRYPT = 0x02;
	private SwipeHandler handler = null;

	/**
	 * A null handler is allowed; every call that checks power then returns false or null without
	 * sending.
	 */
	public Settings(SwipeHandler handler) {
		this.handler = handler;
	}

	/**
	 * 请求读卡机版本信息
	 */
	public boolean writeVersion() {
		if (!checkPowerOn())
			return false;
		handler.writeCipherCode(CipherCommands.versionCommand);
		return true;
	}

	/**
	 * 请求读卡机序列号
	 */
	public boolean writeGetSN() {
		if (!checkPowerOn())
			return false;
		handler.writeCipherCode(CipherCommands.getSnCommand);
		return true;
	}

	/**
	 * 设置读卡机数据安全模式 <br>
	 * 
	 * @param type
	 *            <br>
	 * {@code 0x01} 明文<br>
	 * {@code 0x02} 3DES加密<br>
	 * {@code 0x03} DUKPT加密<br>
	 * {@code 0x04} DUKPT HSM加密<br>
	 * <br>
	 * @return boolean 读卡机是否处于开机状态
	 */
	public boolean writeMode(int type) {
		// False also means the type matched no constant, not only that the reader is off.
		if (!checkPowerOn())
			return false;

		if (type == TYPE_PLAINTEXT) {
			handler.writeCipherCode(CipherCommands.modePlaintext);
		} else if (type == TYPE_3DES) {
			handler.writeCipherCode(CipherCommands.mode3des);
		} else if (type == TYPE_DUKPT) {
			handler.writeCipherCode(CipherCommands.modeDukpt);
		} else if (type == TYPE_DUKPT_HSM) {
			handler.writeCipherCode(CipherCommands.modeDukptHsm);
		} else {
			return false;
		}

		return true;
	}

	/**
	 * 设置读卡机读取磁条卡数据的轨道信息<br>
	 * 
	 * @param track
	 *            <br>
	 * {@code 0x01} 一磁道<br>
	 * {@code 0x02} 二磁道<br>
	 * {@code 0x03} 双磁道<br>
	 * @return boolean 读卡机是否处于开机状态
	 */
	public boolean writeReadMode(int track) {
		if (!checkPowerOn())
			return false;

		if (track == TRACK_1) {
			handler.writeCipherCode(CipherCommands.readTrack1Command);
		} else if (track == TRACK_2) {
			handler.writeCipherCode(CipherCommands.readTrack2Command);
		} else if (track == TRACK_BOTH) {
			handler.writeCipherCode(CipherCommands.readTrackBothCommand);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * 设置DES加密密钥
	 * 
	 * @param desKey
	 *            32个16进制字符，如EF 64 C5 E6 53 B0 25 1F EF 64 C5 E6 53 B0
	 *            25 1F
	 * @return boolean 读卡机是否处于开机状态
	 */
	public boolean writeDESKey(String desKey) {
		// desKey must not be null; only surrounding whitespace is trimmed, and inner spacing is
		// sent as given.
		if (!checkPowerOn())
			return false;
		handler.writeCipherCode(CipherCommands.desKeyPrefix + " "
				+ desKey.trim());
		return true;
	}

	/**
	 * 设置DUKPT加密BDK<br>
	 * 
	 * @param ksn
	 *            20个16进制字符，如FF FF 94 87 65 43 21 00 00 00
	 * @param bdk
	 *            32个16进制字符，如EF 64 C5 E6 53 B0 25 1F EF 64 C5 E6 53 B0 25 1F
	 * @return boolean 读卡机是否处于开机状态
	 */
	public boolean writeDUKPTKey(String ksn, String bdk) {
		if (!checkPowerOn())
			return false;
		handler.writeCipherCode(CipherCommands.dukptKeyPrefix + " "
				+ ksn.trim() + " " + bdk.trim());
		return true;
	}

	/**
	 * 设置DUKPT加密IPEK<br>
	 * 
	 * @param ksn
	 *            20个16进制字符，如FF FF 94 87 65 43 21 00 00 00
	 * @param ipek
	 *            32个16进制字符，如EF 64 C5 E6 53 B0 25 1F EF 64 C5 E6 53 B0 25 1F
	 * @return boolean 读卡机是否处于开机状态
	 */
	public boolean writeSecondDUKPTKey(String ksn, String ipek) {
		if (!checkPowerOn())
			return false;
		handler.writeCipherCode(CipherCommands.secondDukptKeyPrefix + " "
				+ ksn.trim() + " " + ipek.trim());
		return true;
	}

	/**
	 * 锁住读卡机,不能下载密钥等，只能读卡
	 * 
	 * @return boolean 读卡机是否处于开机状态
	 */
	public boolean writeLock() {
		if (!checkPowerOn())
			return false;
		handler.writeCipherCode(CipherCommands.lockCommand);
		return true;
	}

	/**
	 * 解锁读卡机
	 * 
	 * @param pwd
	 *            16个16进制字符
	 * @return boolean 读卡机是否处于开机状态
	 */
	public boolean writeUnlock(String pwd) {
		if (!checkPowerOn())
			return false;
		handler.writeCipherCode(CipherCommands.unlockPrefix + " " + pwd);
		return true;
	}

	/**
	 * 永久解锁读卡机
	 * 
	 * @param pwd
	 *            16个16进制字符
	 * @return boolean 读卡器是否处于开机状态
	 */
	public boolean writeForeverUnlock(String pwd) {
		if (!checkPowerOn())
			return false;
		handler.writeCipherCode(CipherCommands.foreverUnlockPrefix + " " + pwd);
		return true;
	}

	/**
	 * 写入读卡机序列号，请使用formatSN计算formatedSN
	 * 
	 * @param formatedSN
	 *            格式化后的序列号
	 * @return boolean 读卡机是否处于开机状态
	 * @see Settings#formatSN(String)
	 */
	public boolean writeSN(String formatedSN) {
		if (!checkPowerOn())
			return false;
		handler.writeCipherCode(CipherCommands.snPrefix + " " + formatedSN);
		return true;
	}

	/**
	 * 格式化序列号
	 * 
	 * @param originSN
	 *            原始序列号
	 * @return 格式化后的序列号
	 */
	public String formatSN(String originSN) {
		// Pads to 26 hex chars with "f", appends an XOR checksum of those 13 bytes and "0000",
		// then spaces every pair. Example: "12" becomes 12 followed by twelve ff bytes, which XOR
		// to 0, so the checksum is 12 and the result is "12 ff … ff 12 00 00 " with a trailing
		// space. Input longer than 26 is not cut, but only its first 26 chars feed the checksum; a
		// non-hex pair throws NumberFormatException.
		int snLength = originSN.length();
		StringBuffer snsb = new StringBuffer(32);
		snsb.append(originSN);

		// 序列号不足26位，补充f
		for (int i = 26 - snLength; i > 0; i--)
			snsb.append("f");

		// 序列号的校验值
		int checksum = 0;
		for (int i = 0; i < 26; i += 2) {
			if (i == 0)
				checksum = Integer.parseInt(snsb.substring(i, i + 2), 16);
			else
				checksum ^= Integer.parseInt(snsb.substring(i, i + 2), 16);
		}

		// Keeps the checksum two digits wide; an XOR of bytes never exceeds ff.
		if (checksum < 16)
			snsb.append(0);
		snsb.append(Integer.toHexString(checksum));
		snsb.append("0000");

		return snsb.toString().replaceAll("..", "$0 ");
	}

	/**
	 * 请求读卡机状态
	 */
	public boolean writeGetData() {
		if (!checkPowerOn())
			return false;
		handler.writeCipherCode(CipherCommands.getDataCommand);
		return true;
	}

	/**
	 * 请求读卡机电池电量
	 */
	public boolean writeGetBattery() {
		if (!checkPowerOn())
			return false;
		handler.writeCipherCode(CipherCommands.batteryCommand);
		return true;
	}

	/**
	 * 请求读卡机KSN
	 */
	public boolean writeGetKSN() {
		if (!checkPowerOn())
			return false;
		handler.writeCipherCode(CipherCommands.getKsnCommand);
		return true;
	}

	/**
	 * 读卡机槽位复位
	 */
	public boolean writeReset(int slot) {
		if (!checkPowerOn())
			return false;
		handler.writeCipherCode(CipherCommands.resetPrefix + " "
				+ getHexString(slot));
		return true;
	}

	/**
	 * 读卡机槽位下电
	 */
	public boolean writeOff(int slot) {
		if (!checkPowerOn())
			return false;
		handler.writeCipherCode(CipherCommands.offPrefix + " "
				+ getHexString(slot));
		return true;
	}

	/**
	 * IC卡复位
	 */
	public boolean writeICReset() {
		if (!checkPowerOn())
			return false;
		return writeReset(SLOT_IC);
	}

	/**
	 * IC卡随机数
	 */
	public boolean writeICRandom() {
		if (!checkPowerOn())
			return false;
		handler.writeCipherCode(CipherCommands.icRandomCommand);
		return true;
	}

	/**
	 * EMV数据加解密<br>
	 */
	public boolean writeICEMV() {
		if (!checkPowerOn())
			return false;
		handler.writeCipherCode(CipherCommands.icEmvCommand);
		return true;
	}

	/**
	 * IC卡下电
	 */
	public boolean writeICOff() {
		if (!checkPowerOn())
			return false;
		return writeOff(SLOT_IC);
	}

	/**
	 * APDU指令<br>
	 * 读卡机以<b>WP_RP</b>方式处理<BR>
	 * 发送给IC卡槽，需要先进行复位操作
	 */
	public boolean writeAPDU(String command) {
		// Slot 0 is SLOT_IC.
		return writeAPDU(0, command);
	}

	/**
	 * 指定卡槽APDU指令<br>
	 * 读卡机以<b>WP_RP</b>方式处理<BR>
	 */
	public boolean writeAPDU(int slot, String command) {
		return writeAPDU(APDU_WP_RP, slot, command);
	}

	/**
	 * 读卡器APDU指令<br>
	 */
	public boolean writeAPDU(int mode, int slot, String command) {
		if (!checkPowerOn())
			return false;
		handler.writeCipherCode(buildApdu(mode, slot, command));
		return true;
	}

	/**
	 * 获取序列号
	 * 
	 * @return 读卡机返回的序列号数据
	 */
	public String getSN() {
		if (!checkPowerOn())
			return null;
		return handler.getDataWithCipherCode(CipherCommands.getSnCommand);
	}

	/**
	 * 获取电池状态
	 */
	public String getBattery() {
		if (!checkPowerOn())
			return null;
		return handler.getDataWithCipherCode(CipherCommands.batteryCommand);
	}

	/**
	 * 获取KSN
	 */
	public String getKSN() {
		if (!checkPowerOn())
			return null;
		return handler.getDataWithCipherCode(CipherCommands.getKsnCommand);
	}

	/**
	 * 复位
	 */
	public String reset(int slot) {
		if (!checkPowerOn())
			return null;
		return getDataWithCipherCode(CipherCommands.resetPrefix + " "
				+ getHexString(slot));
	}

	/**
	 * 下电
	 */
	public String off(int slot) {
		if (!checkPowerOn())
			return null;
		return getDataWithCipherCode(CipherCommands.offPrefix + " "
				+ getHexString(slot));
	}

	/**
	 * IC卡复位
	 */
	public String icReset() {
		if (!checkPowerOn())
			return null;
		return reset(SLOT_IC);
	}

	/**
	 * IC卡随机数
	 */
	public String icRandom() {
		if (!checkPowerOn())
			return null;
		return getDataWithCipherCode(CipherCommands.icRandomCommand);
	}

	/**
	 * EMV
	 */
	public String icEMV() {
		if (!checkPowerOn())
			return null;
		return getDataWithCipherCode(CipherCommands.icEmvCommand);
	}

	/**
	 * IC卡下电
	 */
	public String icOff() {
		if (!checkPowerOn())
			return null;
		return off(SLOT_IC);
	}

	public String getDataWithAPDU(String command) {
		return getDataWithAPDU(0, command);
	}

	public String getDataWithAPDU(int slot, String command) {
		return getDataWithAPDU(APDU_WP_RP, slot, command);
	}

	public String getDataWithAPDU(int mode, int slot, String command) {
		if (!checkPowerOn())
			return null;
		return handler.getDataWithCipherCode(buildApdu(mode, slot, command));
	}

	/**
	 * command is space-separated hex bytes, counted as (length+1)/3, e.g. "00 a4 04 00" has 11
	 * chars, so 4 bytes. For WP_RP on slot 0 the result is "08 07 03 00 04 00 a4 04 00".
	 */
	private String buildApdu(int mode, int slot, String command) {
		StringBuffer cc = new StringBuffer();

		// The total is the data bytes plus 4 for the 07 byte, the mode byte, the slot and the
		// data-length byte.
		int ccLength = (command.trim().length() + 1) / 3 + 4;
		// At 255 or more the total is sent as ff followed by the remainder, e.g. 300 becomes "ff
		// 2d".
		if (ccLength >= 0xff) {
			cc.append(getHexString(0xff) + " "
					+ getHexString(ccLength - 0xff));
		} else {
			cc.append(getHexString(ccLength));
		}

		if (mode == APDU_WP_RP) {
			cc.append(" 07 03 ");
		} else if (mode == APDU_WP_R3DES) {
			cc.append(" 07 08 ");
		} else if (mode == APDU_WP_RDUKPT) {
			cc.append(" 07 09 ");
		} else if (mode == APDU_W3DES_R3DES) {
			cc.append(" 07 04 ");
		} else if (mode == APDU_WDUKPT_RDUKPT) {
			cc.append(" 07 06 ");
		} else {
			// This is thrown after the power check in writeAPDU and getDataWithAPDU, so callers
			// get the exception rather than false or null.
			throw new IllegalArgumentException("Type invalid!");
		}

		cc.append(getHexString(slot));
		cc.append(" ");

		int dataLength = (command.trim().length() + 1) / 3;
		// The data-length byte is capped at ff; the full size appears only in the total above.
		cc.append(getHexString(dataLength >= 0xff ? 0xff : dataLength));
		cc.append(" ");

		cc.append(command.trim());
		return cc.toString();
	}

	/**
	 * 以阻塞方式向读卡机发送指令
	 * 
	 * @param cipherCode
	 *            密文指令
	 * @return 读卡机返回的数据信息
	 */
	public String getDataWithCipherCode(String cipherCode) {
		// Unlike the write methods, this method and the PIN methods below make no power check.
		return handler.getDataWithCipherCode(cipherCode);
	}

	/**
	 * 读PIN初始化
	 * 
	 * @param pinType
	 *            PIN数据输入方式<br>
	 * {@code 0x00} DUKPT加密<br>
	 * {@code 0x01} 3DES加密<br>
	 * {@code 0x02} 明文<br>
	 * 
	 * @return 读卡机返回的数据信息
	 */
	public String pinOpen(int pinType) {
		// Only the three PIN_TYPE values pass; any other throws before anything is sent.
		if (pinType != Settings.PIN_TYPE_PLAIN_TEXT
				&& pinType != Settings.PIN_TYPE_3DES
				&& pinType != Settings.PIN_TYPE_DUKPT)
			throw new IllegalArgumentException(
					"Pin support plain text/3DES/DUKPT, plz use PIN_TYPE_PLAIN_TEXT/PIN_TYPE_3DES/PIN_TYPE_DUKPT");

		return getDataWithCipherCode(CipherCommands.pinOpenPrefix + " "
				+ getHexString(pinType) + " "
				+ getHexString(0));
	}

	/**
	 * PIN关闭
	 * 
	 * @return 读卡机返回的数据信息
	 */
	public String pinClose() {
		return getDataWithCipherCode(CipherCommands.pinCloseCommand);
	}

	/**
	 * PIN清空
	 * 
	 * @return 读卡机返回的数据信息
	 */
	public String clearPinData() {
		return getDataWithCipherCode(CipherCommands.clearPinCommand);
	}

	/**
	 * 获取PIN数据
	 * 
	 * @return PIN密文
	 */
	public String getPinData() {
		// The expected reply is "23 ff", a count byte, then that many bytes, each taken as one
		// character, e.g. "23 ff 02 31 32" gives "12". A null reply, another prefix, or an
		// unparsable or zero count gives null.
		String out = getDataWithCipherCode(CipherCommands.getPinDataCommand);
		if (out == null)
			return null;

		if (!out.startsWith("23 ff"))
			return null;

		String[] splits = out.split(" ");
		int dataLength = 0;
		try {
			dataLength = Integer.parseInt(splits[2], 16);
		} catch (Exception e) {
			return null;
		}

		if (dataLength <= 0)
			return null;

		StringBuffer datasb = new StringBuffer();
		for (int i = 0; i < dataLength; i++)
			datasb.append((char) Integer.parseInt(splits[i + 3], 16));

		return datasb.toString();
	}

	/**
	 * 获取按键次数
	 * 
	 * @return 按键次数
	 */
	public int getPinCount() {
		// The expected reply is "01 nn", e.g. "01 04" gives 4. A null reply, another prefix or a
		// bad number also gives 0, so 0 cannot tell failure from no presses.
		String out = getDataWithCipherCode(CipherCommands.getPinCountCommand);
		if (out == null)
			return 0;

		if (!out.startsWith("01 "))
			return 0;

		String[] splits = out.split(" ");
		try {
			return Integer.parseInt(splits[1], 16);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 获取16进制格式指令
	 * 
	 * @param value
	 *            int值
	 * @return 16进制格式指令
	 */
	public static String getHexString(int value) {
		// Pads only to two digits and never truncates: 300 gives "12c", and a negative value gives
		// eight digits.
		String originHexStr = Integer.toHexString(value);
		if (originHexStr.length() == 1)
			return "0" + originHexStr;
		else
			return originHexStr;
	}

	private boolean checkPowerOn() {
		if (handler == null || !handler.isPowerOn())
			return false;
		return true;
	}

	/**
	 * 向读卡机写入PAN的长度和值
	 * 
	 * @return boolean 读卡机是否处于开机状态
	 */

	public boolean writePAN(String pan) {
		if (!checkPowerOn())
			return false;

		// The length byte is the trimmed token count plus one, e.g. "12 34 56" sends "04 0e 12 34
		// 56"; the untrimmed pan is what gets sent.
		String dataLength = getHexString(pan.trim().split(" ").length + 1);

		handler.writeCipherCode(dataLength + CipherCommands.panSeparator + pan);
		return true;
	}

	/**
	 * 请求读卡机的KSN
	 * 
	 * @return KSN
	 */

	public String getEncryptKSN() {
		if (!checkPowerOn())
			return null;

		return handler.getDataWithCipherCode(CipherCommands.getEncryptKsnCommand);

	}

	/**
	 * 从手机上获取密文PIN
	 * 
	 * @param pan
	 *            真实PAN
	 * @param pin
	 *            明文PIN
	 * @return PIN密文
	 */

	public String getEncryptedPIN(String pan, String pin) {
		if (!checkPowerOn())
			return null;

		// length counts the PAN-length byte plus the PAN part: 1 with no PAN, 13 with 12 digits.
		// The header adds 5 to it.
		int length = 2;
		String panPart = "";
		int panLength = 12;

		// A null PAN or one under 16 chars sends no PAN digits. Otherwise the 12 chars before the
		// last are used, e.g. "1234567890123456" gives "456789012345" and the header "14".
		if (pan == null || pan.length() < 16) {
			panLength = 0;
			length += 1;
		} else {
			panPart = pan.substring(pan.length() - 13, pan.length() - 1);
			length += 13;
		}

		String ret = getHexString(length + 5) + " "
				+ CipherCommands.encryptedPinPrefix
				+ getHexString(panLength) + " "
				+ StringUtils.convertStringToHex(panPart + pin).replaceAll("..",
						"$0 ");

		// This is appended directly after the trailing space left by replaceAll.
		ret += "00";
		return handler.getDataWithCipherCode(ret);
	}

	public boolean writeSignIn(String pubKey) {
		// pubKey must be unspaced hex, because pairs are cut from raw characters; an odd length is
		// refused without sending. Success means only a reply that starts with "00".
		if (checkPowerOn() && pubKey != null && pubKey.length() % 2 == 0) {
			String out = handler.getDataWithCipherCode("2a "
					+ CipherCommands.signInPrefix
					+ pubKey.replaceAll("..", "$0 ").trim());
			if (out != null && out.startsWith("00"))
				return true;
			else
				return false;
		} else
			return false;
	}

	public boolean writeICDetect(boolean enable) {
		if (!checkPowerOn())
			return false;

		String out = handler
				.getDataWithCipherCode(enable ? CipherCommands.icDetectOnCommand
						: CipherCommands.icDetectOffCommand);
		// Only a reply starting with "6f 6b 3f 00 00 00" counts as success; the listed error
		// prefixes and anything else give false.
		if (out == null || out.startsWith("32 3f 00 00 00")
				|| out.startsWith("33 3f 00 00 00")
				|| out.startsWith("ff 3f 00 00 00")) {
			return false;
		} else if (out.startsWith("6f 6b 3f 00 00 00")) {
			return true;
		} else {
			return false;
		}
	}

	public String getMacBlock(String macData) {
		return getMacBlock("0000000000000000", macData);
	}

	/**
	 * mk length must be a multiple of 16, but only its first 8 bytes are used. Data is padded with
	 * "00" pairs to a multiple of 16 hex chars; an odd length stays one char short. Example: 20
	 * chars gets six pairs, making 32 chars (16 bytes), and the command starts "14 80 03 00 10".
	 */
	public String getMacBlock(String mk, String macData) {
		if (checkPowerOn() && mk.length() % 16 == 0) {
			StringBuffer sb = new StringBuffer(macData);

			if (sb.length() % 16 != 0) {
				int addCount = 16 - (sb.length() % 16);
				for (int i = 0; i < addCount / 2; i++)
					sb.append("00");
			}

			StringBuffer mac = new StringBuffer();
			// When mk differs from the sixteen-zero default, the first 8 data bytes are XORed with
			// mk; otherwise the padded data is sent unchanged.
			if (!mk.equals("0000000000000000")) {
				byte[] tmpMk = StringUtils.convertHexToBytes(mk);
				byte[] mk1 = StringUtils
						.convertHexToBytes(sb.substring(0, 16));
				byte[] mk2 = new byte[8];
				for (int i = 0; i < 8; i++) {
					mk2[i] = (byte) (tmpMk[i] ^ mk1[i]);
				}

				mac.append(StringUtils.convertBytesToHex(mk2));
				if (sb.toString().length() > 16)
					mac.append(sb.substring(16));

			} else {
				mac.append(sb.toString());
			}
			int macDataLength = sb.toString().length() / 2 + 4;

			// The byte count is split into high and low bytes, so the payload may pass 255 bytes,
			// while macDataLength from getHexString then grows past two digits.
			int highLength = sb.toString().length() / 2 / 256;
			int lowLength = sb.toString().length() / 2 % 256;
			String command = getHexString(macDataLength) + " "
					+ CipherCommands.macPrefix
					+ getHexString(highLength) + " "
					+ getHexString(lowLength) + " "
					+ mac.toString().replaceAll("..", "$0 ").trim();
			return handler.getDataWithCipherCode(command);
		} else
			return null;
	}

	/**
	 * The same rules apply as in writeTDK below.
	 */
	public boolean writeTMK(String key) {
		if (checkPowerOn() && key != null && key.length() % 2 == 0) {
			try {
				String out = handler.getDataWithCipherCode("12 "
						+ CipherCommands.tmkPrefix
						+ key.replaceAll("..", "$0 ").trim());
				if (out != null && out.startsWith("00"))
					return true;
				else
					Log.d("writeTMK", out + "");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * 写加密MAC的密钥<br>
	 * @param key
	 * 		32个16进制字符，如EF 64 C5 E6 53 B0 25 1F EF 64 C5 E6 53 B0 25 1F
	 * @return 是否成功
	 */
	public boolean writeTDK(String key) {
		// key must be given without spaces, because pairs are cut from raw characters. Success
		// means only a reply that starts with "00"; other replies are logged, and exceptions are
		// caught, both returning false.
		if (checkPowerOn() && key != null && key.length() % 2 == 0) {
			try {
				String out = handler.getDataWithCipherCode("12 "
						+ CipherCommands.tdkPrefix
						+ key.replaceAll("..", "$0 ").trim());
				if (out != null && out.startsWith("00"))
					return true;
				else
					Log.d("writeTDK", out + "");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}
}
