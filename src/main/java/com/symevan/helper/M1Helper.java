/*
 * Builds command strings as space-separated lower-case hex pairs for block, value, sector and key
 * operations, and sends some of them through Settings. Parameterised builders join a fixed
 * six-digit opcode, a block or sector index from getHexString, optional type or mode bytes, and
 * caller hex (mostly with spaces removed), then re-space the whole string in pairs. The receive
 * builders pick their opcode by the KMS argument. Sector forms without a key fill in type 0c and a
 * fixed key. readAllBlock, readBlock and writeBlock pass built commands to
 * settings.getDataWithCipherCode and cut or test the reply.
 */
package com.symevan.helper;

import com.symevan.Settings;

public final class M1Helper {

	/**
	 * Key-type codes are appended as given; check-password builders accept only 0a and 0b, while
	 * the checked sector-read builders also accept 0c.
	 */
	public static String PWD_TYPE_0A = "0a";
	public static String PWD_TYPE_0B = "0b";
	private static String PWD_TYPE_0C = "0c";

	/**
	 * Compared with exact, case-sensitive equals in the receive builders: _3DES and _DUKPT each
	 * choose a different opcode prefix, and any other value adds none.
	 */
	public static String _3DES = "3DES";
	public static String _DUKPT = "DUKPT";
	public static String _PLAINTEXT = "PLAINTEXT";
	
	/**
	 * Set Auto Read Command HEX: 03 04 0b 01
	 * 
	 * @return HEX
	 */
	public static String getSetAutoReadCommand() {
		return "03 04 0b 01";
	}
	
	/**
	 * Set Manually Read Command HEX: 03 04 0b 00
	 * 
	 * @return HEX
	 */
	public static String getSetManualReadCommand() {
		return "03 04 0b 00";
	}
	
	/**
	 * CheckPWD Command
	 * 
	 * 0a0401 [0a/0b] [block] [key]
	 * 
	 * @param blockNum
	 * @param PWDType
	 * @param HEXKey
	 * @return
	 */
	public static String getCheckPWDCommand(int blockNum, String PWDType, String HEXKey) {
		// PWDType is matched ignoring case but appended as given, so "0A" stays upper-case.
		// Example: block 4, type 0a, key "ff ff ff ff ff ff" gives "0a 04 01 0a 04 ff ff ff ff ff
		// ff". A null HEXKey throws NullPointerException.
		if (PWDType != null && (PWDType.equalsIgnoreCase(M1Helper.PWD_TYPE_0A) || PWDType.equalsIgnoreCase(M1Helper.PWD_TYPE_0B))) {
			StringBuffer sb = new StringBuffer();
			sb.append("0a0401");
			sb.append(PWDType);
			sb.append(getHexString(blockNum));
			sb.append(HEXKey.replaceAll(" ", ""));
			return sb.toString().replaceAll("..", "$0 ").trim();
		} else 
			throw new IllegalArgumentException("PWDType must be M1Helper.PWD_TYPE_0A or M1Helper.PWD_TYPE_0B");
	}

	
	/**
	 * Read Block CMD
	 * 030402 [block]
	 * 
	 * @param blockNum
	 * @return
	 */
	public static String getReadBlockCommand(int blockNum) { 
		// Example: block 10 gives "030402" + "0a"; replaceAll puts a space after every two
		// characters and trim drops the last, giving "03 04 02 0a". Every builder ends this way,
		// so each appended part needs an even number of hex digits for the pairs to stay aligned.
		StringBuffer sb = new StringBuffer();
		sb.append("030402");
		sb.append(getHexString(blockNum));
		return sb.toString().replaceAll("..", "$0 ").trim();
	}
	
	/**
	 * Write Block CMD
	 * 130403 [block] [data]
	 * 
	 * @param blockNum
	 * @param data
	 * @return
	 */
	public static String getWriteBlockCommand(int blockNum, String data) { 
		// data is not length-checked here; writeBlock pads it to 32 hex digits before calling.
		StringBuffer sb = new StringBuffer();
		sb.append("130403");
		sb.append(getHexString(blockNum));
		sb.append(data.replaceAll(" ", ""));
		return sb.toString().replaceAll("..", "$0 ").trim();
	}
	
	/**
	 * Read Amount CMD
	 * 030405 [block]
	 * 
	 * @param blockNum
	 * @return
	 */
	public static String getReadAmountCommand(int blockNum) {
		StringBuffer sb = new StringBuffer();
		sb.append("030405");
		sb.append(getHexString(blockNum));
		return sb.toString().replaceAll("..", "$0 ").trim();
	}
	
	/**
	 * Set Amount CMD
	 * 070404 [block] [amount]
	 * 
	 * @param blockNum
	 * @param amount
	 * @return
	 */
	public static String getWriteAmountCommand(int blockNum, int amount) { 
		// Negative amounts throw. The amount goes out as four bytes, least significant first: 300
		// is 0x12c, padded to "012c", read pair by pair from the right as "2c01", zero-filled to
		// "2c010000"; block 5 gives "07 04 04 05 2c 01 00 00".
		if (amount >= 0x00000000) { 
			StringBuffer sb = new StringBuffer();
			sb.append("070404");
			sb.append(getHexString(blockNum));
			
			String amountHexStr = Integer.toHexString(amount);
			int length = amountHexStr.length();
			// A leading zero on odd-length hex lets the reverse loop below take whole bytes.
			if (length % 2 != 0) {
				amountHexStr = "0" + amountHexStr;
				length++;			
			}
			for (int i = length - 2; i >= 0; i=i-2) {
				sb.append(amountHexStr.substring(i, i + 2));
			}
			// Trailing zeros fill the high-order bytes, which come last in this order.
			if (length < 8) {
				for (int i = 0; i < (8 -length); i++) {
					sb.append("0");
				}
			}
			return sb.toString().replaceAll("..", "$0 ").trim();
		} else {
			 throw new IllegalArgumentException("Amount must be 0x00 ~ 0xffffffff");
		}
	}
	
	/**
	 * Set Auto Value CMD
	 * 080406 [01/00] [block] [amount]
	 *
	 * @param blockNum
	 * @param addMode
	 * @param amount
	 * @return
	 */
	public static String getWriteAmountCommand(int blockNum, boolean addMode, int amount) { 
		// Same amount encoding as the three-argument getWriteAmountCommand, with a mode byte
		// before the block: 01 when addMode is true, else 00. Example: block 5, add mode, amount 1
		// gives "08 04 06 01 05 01 00 00 00".
		if (amount >= 0x00000000) { 
			StringBuffer sb = new StringBuffer();
			sb.append("080406");
			if (addMode) {
				sb.append("01");
			} else {
				sb.append("00");
			}
			sb.append(getHexString(blockNum));
			
			String amountHexStr = Integer.toHexString(amount);
			int length = amountHexStr.length();
			if (length % 2 != 0) {
				amountHexStr = "0" + amountHexStr;
				length++;			
			}
			for (int i = length - 2; i >= 0; i=i-2) {
				sb.append(amountHexStr.substring(i, i + 2));
			}
			if (length < 8) {
				for (int i = 0; i < (8 -length); i++) {
					sb.append("0");
				}
			}
			return sb.toString().replaceAll("..", "$0 ").trim();
		} else {
			 throw new IllegalArgumentException("Amount must be 0x00 ~ 0xffffffff");
		}
	}
	
	/**
	 * Read Sector CMD with PWD type 0c and default key
	 * 
	 * @param sectorNum
	 * @return
	 */
	public static String getReadSectorCommand(int sectorNum) {
		// Uses key type 0c with a fixed twelve-digit key.
		return getReadSectorCommand(sectorNum, M1Helper.PWD_TYPE_0C, "000000000000");	
	}
	
	/**
	 * Read Sector CMD
	 * 0a0407 [sector] [PWD type] [key]
	 * 
	 * @param sectorNum
	 * @param PWDType
	 * @param Key
	 * @return
	 */
	public static String getReadSectorCommand(int sectorNum, String PWDType, String Key) {
		// Here the type follows the sector index and 0c is also accepted. A null Key throws
		// NullPointerException.
		if (PWDType != null && (PWDType.equalsIgnoreCase(M1Helper.PWD_TYPE_0A) || PWDType.equalsIgnoreCase(M1Helper.PWD_TYPE_0B) || PWDType.equalsIgnoreCase(M1Helper.PWD_TYPE_0C))) {
			StringBuffer sb = new StringBuffer();
			sb.append("0a0407");
			sb.append(getHexString(sectorNum));
			sb.append(PWDType);
			sb.append(Key.replaceAll(" ", ""));
			return sb.toString().replaceAll("..", "$0 ").trim();
		} else 
			throw new IllegalArgumentException("PWDType must be M1Helper.PWD_TYPE_0A or M1Helper.PWD_TYPE_0B");
	}
	
	/**
	 * @param sectorNum
	 * @param data
	 * @return
	 */
	public static String getWriteSectorCommand(int sectorNum, String data) {
		// Delegates with the same type 0c and fixed key as the one-argument getReadSectorCommand.
		return getWriteSectorCommand(sectorNum, M1Helper.PWD_TYPE_0C, "000000000000", data);
	}
	
	/**
	 * Write Sector CMD
	 * 3a0408 [sector] [PWD type] [key] [data]
	 * 
	 * @param sectorNum
	 * @param PWDType
	 * @param key
	 * @param data
	 * @return
	 */
	public static String getWriteSectorCommand(int sectorNum, String PWDType, String key, String data) {
		// No type check: PWDType is appended as given, and a null key or data throws
		// NullPointerException.
		StringBuffer sb = new StringBuffer();
		sb.append("3a0408");
		sb.append(getHexString(sectorNum));
		sb.append(PWDType);
		sb.append(key.replaceAll(" ", ""));
		sb.append(data.replaceAll(" ", ""));
		return sb.toString().replaceAll("..", "$0 ").trim();
	}
	
	/**
	 * Write PWD CMD
	 * 110409 [sector] [PWD type] [key A] [auth data] [key B]
	 * 
	 * @param sectorNum
	 * @param pwdType
	 * @param pwdKeyA
	 * @param pwdAuthData
	 * @param pwdKeyB
	 * @return
	 */
	public static String getWritePWDCommand(int sectorNum, String pwdType, String pwdKeyA, String pwdAuthData, String pwdKeyB) {
		// Unlike the keys, pwdAuthData keeps any spaces, so it must arrive as unspaced hex to keep
		// the pairs aligned.
		StringBuffer sb = new StringBuffer();
		sb.append("110409");
		sb.append(getHexString(sectorNum));
		sb.append(pwdType);
		sb.append(pwdKeyA.replaceAll(" ", ""));
		sb.append(pwdAuthData);
		sb.append(pwdKeyB.replaceAll(" ", ""));
		return sb.toString().replaceAll("..", "$0 ").trim();
	}

	/**
	 * Lower-case hex with a leading zero for 0–15, e.g. 7 gives "07" and 26 gives "1a". Values
	 * above 255 give three or more digits, and negatives give eight.
	 */
	private static String getHexString(int i) {
		String IStr = Integer.toHexString(i);
		if (IStr.length() == 1) {
			IStr = "0" + IStr;
		}
		return IStr;
	}
	
	/**
	 * 读取全部Block 输入十六进制命令
	 * @return
	 */
	public static String readAllBlock(Settings settings) {
		// Reads blocks 0 through 44 in turn (45 requests) and collects lines such as "3_Block:"
		// plus the cut reply. The 100 ms sleep spaces consecutive requests; an interrupt is
		// printed and the loop continues.
		StringBuffer sb = new StringBuffer();
		String data = "";
		for (int i = 0; i <= 44; i++) {
			data = settings.getDataWithCipherCode(M1Helper.getReadBlockCommand(i)).trim();
			// Keeps the first 4 bytes of the trimmed reply, spaced or not; a null reply or a shorter
			// one throws.
			String key = data.substring(0, data.contains(" ") ? 11 : 8);
			sb.append(i+"_Block"+":"+key+"\n");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	/**
	 * Single-block form of readAllBlock, returning the cut reply without a label; the space test
	 * runs on the untrimmed reply.
	 */
	public static String readBlock(Settings settings,int num) {
		String data = settings.getDataWithCipherCode(M1Helper.getReadBlockCommand(num));
		// Applies the same 4-byte cut as readAllBlock, with the same failure on short or null
		// replies.
		return data.trim().substring(0, data.contains(" ") ? 11 : 8);
	}
	
	/**
	 * Strips spaces and right-pads short data with zeros to 16 bytes, e.g. "01 02" becomes "0102"
	 * plus 28 zeros; longer data is sent unchanged. Returns true for any non-null reply, whatever
	 * it holds.
	 */
	public static boolean writeBlock(Settings settings,int num,String data) {
		data = data.trim();
		data = data.replaceAll(" ", "");
		// pad with zeros to 32 hex chars
		if (data.length() != 32) {
			int lenth = 32 - data.length();
			for (int i = 0; i < lenth; i++) {
				data += "0";
			}
		}
		data = settings.getDataWithCipherCode(M1Helper.getWriteBlockCommand(num, data.trim()));
		if(data != null){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Same layout as getCheckPWDCommand with a KMS prefix: "0c0411" for _3DES, "0c0421" for
	 * _DUKPT. For any other KMS the result starts at the type byte.
	 */
	public static String receiveCheckPWDCommand(String KMS, int blockNum, String PWDType, String HEXKey) {
		if (PWDType != null && (PWDType.equalsIgnoreCase(M1Helper.PWD_TYPE_0A) || PWDType.equalsIgnoreCase(M1Helper.PWD_TYPE_0B))) {
			StringBuffer sb = new StringBuffer();

			if (M1Helper._3DES.equals(KMS)) {
				sb.append("0c0411");
			} else if (M1Helper._DUKPT.equals(KMS)) {
				sb.append("0c0421");
			}
			sb.append(PWDType);
			sb.append(getHexString(blockNum));
			sb.append(HEXKey.replaceAll(" ", ""));
			return sb.toString().replaceAll("..", "$0 ").trim();
		} else 
			throw new IllegalArgumentException("PWDType must be M1Helper.PWD_TYPE_0A or M1Helper.PWD_TYPE_0B");
	}
	
	/**
	 * The prefix is "030412" or "030422" by KMS; other values leave only the block byte, e.g.
	 * "0a".
	 */
	public static String receiveReadBlockCommand(String KMS, int blockNum) {
		StringBuffer sb = new StringBuffer();

		if (M1Helper._3DES.equals(KMS)) {
			sb.append("030412");
		} else if (M1Helper._DUKPT.equals(KMS)) {
			sb.append("030422");
		}
		sb.append(getHexString(blockNum));
		return sb.toString().replaceAll("..", "$0 ").trim();
	}
	
	/**
	 * Default form with type 0c and a fixed eight-byte key given spaced; the spaces are stripped
	 * below.
	 */
	public static String receiveReadSectorCommand(String KMS, int sectorNum) {
		return receiveReadSectorCommand(KMS, sectorNum, M1Helper.PWD_TYPE_0C, "da b1 77 d1 9a 68 0b e2");	
	}
	
	/**
	 * The prefix is "0c0417" or "0c0427" by KMS, then sector, type and key in
	 * getReadSectorCommand's order.
	 */
	public static String receiveReadSectorCommand(String KMS, int sectorNum, String PWDType, String Key) {
		if (PWDType != null && (PWDType.equalsIgnoreCase(M1Helper.PWD_TYPE_0A) || PWDType.equalsIgnoreCase(M1Helper.PWD_TYPE_0B) || PWDType.equalsIgnoreCase(M1Helper.PWD_TYPE_0C))) {
			StringBuffer sb = new StringBuffer();

			if (M1Helper._3DES.equals(KMS)) {
				sb.append("0c0417");
			} else if (M1Helper._DUKPT.equals(KMS)) {
				sb.append("0c0427");
			}
			sb.append(getHexString(sectorNum));
			sb.append(PWDType);
			sb.append(Key.replaceAll(" ", ""));
			return sb.toString().replaceAll("..", "$0 ").trim();
		} else 
			throw new IllegalArgumentException("PWDType must be M1Helper.PWD_TYPE_0A or M1Helper.PWD_TYPE_0B");
	}
	
	/**
	 * The prefix is "130413" or "130423" by KMS; data is not padded here, unlike in writeBlock.
	 */
	public static String receiveWriteBlockCommand(String KMS, int blockNum, String data) { 
		StringBuffer sb = new StringBuffer();

		if (M1Helper._3DES.equals(KMS)) {
			sb.append("130413");
		} else if (M1Helper._DUKPT.equals(KMS)) {
			sb.append("130423");
		}
		sb.append(getHexString(blockNum));
		sb.append(data.replaceAll(" ", ""));
		return sb.toString().replaceAll("..", "$0 ").trim();
	}
	
	/**
	 * The prefix is "150419" or "150429" by KMS; fields follow getWritePWDCommand's order, and
	 * pwdAuthData again keeps any spaces.
	 */
	public static String receiveWritePWDCommand(String KMS, int sectorNum, String pwdType, String pwdKeyA, String pwdAuthData, String pwdKeyB) {
		StringBuffer sb = new StringBuffer();

		if (M1Helper._3DES.equals(KMS)) {
			sb.append("150419");
		} else if (M1Helper._DUKPT.equals(KMS)) {
			sb.append("150429");
		}
		sb.append(getHexString(sectorNum));
		sb.append(pwdType);
		sb.append(pwdKeyA.replaceAll(" ", ""));
		sb.append(pwdAuthData);
		sb.append(pwdKeyB.replaceAll(" ", ""));
		return sb.toString().replaceAll("..", "$0 ").trim();
	}
	
	/**
	 * Uses the same type 0c and fixed eight-byte key as the short receiveReadSectorCommand.
	 */
	public static String receiveWriteSectorCommand(String KMS, int sectorNum, String data) {
		return receiveWriteSectorCommand(KMS, sectorNum, M1Helper.PWD_TYPE_0C, "da b1 77 d1 9a 68 0b e2", data);	
	}
	
	/**
	 * The prefix is "3c0418" or "3c0428" by KMS; there is no type check, so any PWDType string is
	 * appended.
	 */
	public static String receiveWriteSectorCommand(String KMS, int sectorNum, String PWDType, String Key, String data) {
		StringBuffer sb = new StringBuffer();

		if (M1Helper._3DES.equals(KMS)) {
			sb.append("3c0418");
		} else if (M1Helper._DUKPT.equals(KMS)) {
			sb.append("3c0428");
		}
		sb.append(getHexString(sectorNum));
		sb.append(PWDType);
		sb.append(Key.replaceAll(" ", ""));
		sb.append(data.replaceAll(" ", ""));
		return sb.toString().replaceAll("..", "$0 ").trim();
	}
	
	
}
