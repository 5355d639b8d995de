package com.symevan;

/**
 * Commands are space-separated hex byte strings sent by Settings. The fields are mutable statics,
 * so reassigning one changes every command built from it afterwards.
 */
public final class CipherCommands {
	public static String modeDukpt = "01 01";
	public static String modeDukptHsm = "01 07";
	public static String mode3des = "01 06";
	public static String modePlaintext = "01 05";
	public static String desKeyPrefix = "11 02";
	public static String dukptKeyPrefix = "1b 02";
	public static String secondDukptKeyPrefix = "1b 20";
	public static String snPrefix = "11 06";
	public static String unlockPrefix = "0b 09";
	public static String foreverUnlockPrefix = "0b 0a";
	public static String lockCommand = "01 02";
	public static String getSnCommand = "01 03";
	public static String versionCommand = "01 04";
	public static String getDataCommand = "02 07 05";
	public static String batteryCommand = "02 07 0A";
	public static String readTrack1Command = "02 08 01";
	public static String readTrack2Command = "02 08 02";
	public static String readTrackBothCommand = "02 08 03";
	public static String getKsnCommand = "03 07 07 00";
	public static String icSlotStatusCommand = "03 07 00 00";
	public static String icEmvCommand = "03 07 0b 00";
	public static String getCountCommand = "03 07 0d 00";
	public static String icRandomCommand = "09 07 03 00 05 00 84 00 00 08";
	public static String resetPrefix = "03 07 00";
	public static String offPrefix = "03 07 01";
	public static String icResponseFF = "ff 3f 00 00 00 00 00 00";
	public static String icResponse33 = "33 3f 00 00 00 00 00 00";
	public static String icResponse32 = "32 3f 00 00 00 00 00 00";
	public static String clearPinCommand = "02 03 00";
	public static String getPinDataCommand = "02 03 01";
	public static String getPinCountCommand = "02 03 02";
	public static String pinOpenPrefix = "04 03 03";
	public static String pinCloseCommand = "02 03 04";
	/**
	 * The spaces on both sides let writePAN place it between the length byte and the PAN with no
	 * extra separators.
	 */
	public static String panSeparator = " 0e ";
	public static String getEncryptKsnCommand = "02 70 00";
	/**
	 * The prefixes from here on end in a space and follow a length byte directly, unlike the
	 * earlier prefixes, which callers join with " ".
	 */
	public static String tmkPrefix = "80 00 ";
	public static String signInPrefix = "80 01 ";
	public static String encryptedPinPrefix = "80 02 ";
	public static String macPrefix = "80 03 ";
	public static String tdkPrefix = "80 04 ";
	public static String icDetectOnCommand = "02 0C 01";
	public static String icDetectOffCommand = "02 0C 00";

	public static String icResponse36 = "36 3f";
	public static String icResponse37 = "37 3f";

	/** A query the reader answers with exactly "00 3f" when a contactless card is in the field. */
	public static String detectCardCommand = "03 07 0c 00";
	/** Switch the reader's chip-card check on and off. */
	public static String checkChipCardCommand = "02 0d 01";
	public static String uncheckChipCardCommand = "02 0d 00";
	/**
	 * NFC tag page memory. The prefixes already carry the frame length, and their arguments are
	 * unspaced hex glued on: page number and count (one byte each), page number and four data
	 * bytes, a four-byte key, a key and a four-byte password.
	 */
	public static String tagVersionCommand = "02 0e 00";
	public static String tagGetPageDataPrefix = "04 0e 01 ";
	public static String tagSetPageDataPrefix = "07 0e 02 ";
	public static String tagGetCountCommand = "02 0e 03";
	public static String tagVerifyKeyPrefix = "06 0e 04 ";
	public static String tagKeyProtectPrefix = "0a 0e 05 ";
	public static String tagChangeKeyPrefix = "06 0e 06 ";
}
