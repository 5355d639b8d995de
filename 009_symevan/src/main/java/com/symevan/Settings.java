package com.symevan;

import android.annotation.SuppressLint;
import android.util.Log;

import com.symevan.emv.EMVApp;
import com.symevan.emv.EMVCapk;
import com.symevan.emv.EMVParam;
import com.symevan.emv.EMVRevoc;
import com.symevan.helper.M1Helper;
import com.symevan.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * <p>
 * {@link Settings} is the utils collection of {@link SwipeHandler} which based sdk.
 * </p>
 *
 * @see SwipeHandler
 */
public class Settings {

    /**
     * <p>
     * Normal type, use plaintext way to communication with mPos and PC.
     * </p>
     *
     * @see #TYPE_3DES
     * @see #TYPE_DUKPT
     * @see #TYPE_DUKPT_HSM
     */
    public static int TYPE_PLAINTEXT = 1;

    /**
     * <p>
     * Encrypt Type, use 3DES way to communication with mPos and PC.
     * </p>
     * <p>
     * When set this type, use {@link #writeDESKey(String)} to set session key.
     * </p>
     *
     * @see #TYPE_PLAINTEXT
     * @see #TYPE_DUKPT
     * @see #TYPE_DUKPT_HSM
     */
    public static int TYPE_3DES = 2;

    /**
     * <p>
     * Encrypt Type, use DUKPT way to communication with mPos and PC.
     * </p>
     * <p>
     * When set this type, use {@link #writeDUKPTKey(String, String)} to set the key.
     * </p>
     *
     * @see #TYPE_PLAINTEXT
     * @see #TYPE_3DES
     * @see #TYPE_DUKPT_HSM
     */
    public static int TYPE_DUKPT = 3;

    /**
     * <p>
     * Encrypt Type, use enhanced DUKPT way to communication with mPos and PC.
     * </p>
     *
     * @see #TYPE_PLAINTEXT
     * @see #TYPE_3DES
     * @see #TYPE_DUKPT
     */
    public static int TYPE_DUKPT_HSM = 4;

    /**
     * <p>
     * Read Track Type, current block set for track 1 only.
     * </p>
     *
     * @see #TRACK_2
     * @see #TRACK_BOTH
     */
    public static int TRACK_1 = 1;

    /**
     * <p>
     * Read Track Type, current block set for track 2 only.
     * </p>
     *
     * @see #TRACK_1
     * @see #TRACK_BOTH
     */
    public static int TRACK_2 = 2;

    /**
     * <p>
     * Read Track Type, current block set for track 1 and track 2.
     * </p>
     *
     * @see #TRACK_1
     * @see #TRACK_2
     */
    public static int TRACK_BOTH = 3;

    /**
     * <p>
     * Card Slot type, in this Settings, need to used.
     * </p>
     *
     * @see #SLOT_RF
     * @see #SLOT_M1
     */
    public static int SLOT_IC = 0;

    /**
     * <p>
     * Card Slot type, in this Settings, need to used.
     * </p>
     *
     * @see #SLOT_IC
     * @see #SLOT_M1
     */
    public static int SLOT_RF = 5;

    /**
     * <p>
     * Card Slot type, in this Settings, need to used.
     * </p>
     *
     * @see #SLOT_IC
     * @see #SLOT_RF
     */
    public static int SLOT_M1 = 6;

    /**
     * <p>
     * Pin Input Type
     * </p>
     *
     * @see #PIN_TYPE_3DES
     * @see #PIN_TYPE_DUKPT
     */
    public static int PIN_TYPE_PLAIN_TEXT = 2;
    /**
     * <p>
     * Pin Input Type
     * </p>
     *
     * @see #PIN_TYPE_PLAIN_TEXT
     * @see #PIN_TYPE_DUKPT
     */
    public static int PIN_TYPE_3DES = 1;

    /**
     * <p>
     * Pin Input Type
     * </p>
     *
     * @see #PIN_TYPE_PLAIN_TEXT
     * @see #PIN_TYPE_3DES
     */
    public static int PIN_TYPE_DUKPT = 0;

    /**
     * <p>
     * Apdu supply command type
     * </p>
     * type value: <b>APDU:07 03 SlotType</b>
     *
     * @see #APDU_WP_R3DES
     * @see #APDU_WP_RDUKPT
     * @see #APDU_W3DES_R3DES
     * @see #APDU_WDUKPT_RDUKPT
     * @see #APDU_W3DES_RP
     * @see #APDU_WDUKPT_RP
     */
    public static int APDU_WP_RP = 1;

    /**
     * <p>
     * Apdu supply command type
     * </p>
     * type value: <b>APDU:07 08 SlotType</b>
     *
     * @see #APDU_WP_RP
     * @see #APDU_WP_RDUKPT
     * @see #APDU_W3DES_R3DES
     * @see #APDU_WDUKPT_RDUKPT
     * @see #APDU_W3DES_RP
     * @see #APDU_WDUKPT_RP
     */
    public static int APDU_WP_R3DES = 2;

    /**
     * <p>
     * Apdu supply command type
     * </p>
     * type value: <b>APDU:07 09 SlotType</b>
     *
     * @see #APDU_WP_RP
     * @see #APDU_WP_R3DES
     * @see #APDU_W3DES_R3DES
     * @see #APDU_WDUKPT_RDUKPT
     * @see #APDU_W3DES_RP
     * @see #APDU_WDUKPT_RP
     */
    public static int APDU_WP_RDUKPT = 3;

    /**
     * <p>
     * Apdu supply command type
     * </p>
     * type value: <b>APDU:07 04 SlotType</b>
     *
     * @see #APDU_WP_RP
     * @see #APDU_WP_R3DES
     * @see #APDU_WP_RDUKPT
     * @see #APDU_WDUKPT_RDUKPT
     * @see #APDU_W3DES_RP
     * @see #APDU_WDUKPT_RP
     */
    public static int APDU_W3DES_R3DES = 4;

    /**
     * <p>
     * Apdu supply command type
     * </p>
     * type value: <b>APDU:07 06 SlotType</b>
     *
     * @see #APDU_WP_RP
     * @see #APDU_WP_R3DES
     * @see #APDU_WP_RDUKPT
     * @see #APDU_W3DES_R3DES
     * @see #APDU_W3DES_RP
     * @see #APDU_WDUKPT_RP
     */
    public static int APDU_WDUKPT_RDUKPT = 5;

    /**
     * <p>
     * Apdu supply command type
     * </p>
     * type value: <b>APDU:07 10 SlotType</b>
     *
     * @see #APDU_WP_RP
     * @see #APDU_WP_R3DES
     * @see #APDU_WP_RDUKPT
     * @see #APDU_W3DES_R3DES
     * @see #APDU_WDUKPT_RDUKPT
     * @see #APDU_WDUKPT_RP
     */
    public static int APDU_W3DES_RP = 6;

    /**
     * <p>
     * Apdu supply command type
     * </p>
     * type value: <b>APDU:07 11 SlotType</b>
     *
     * @see #APDU_WP_RP
     * @see #APDU_WP_R3DES
     * @see #APDU_WP_RDUKPT
     * @see #APDU_W3DES_R3DES
     * @see #APDU_WDUKPT_RDUKPT
     * @see #APDU_W3DES_RP
     */
    public static int APDU_WDUKPT_RP = 7;

    /**
     * EMV data encrypt
     *
     * @see #EMV_DATA_DECRYPT
     */
    public static int EMV_DATA_ENCRYPT = 1;
    /**
     * EMV data decrypt
     *
     * @see #EMV_DATA_ENCRYPT
     */
    public static int EMV_DATA_DECRYPT = 2;

    /**
     * otg software read mode
     *
     * @see #OTG_KEYBOARD_OUTPUT_MODE
     */
    public static int OTG_SOFTWARE_READ_MODE = 0;

    /**
     * otg keyboard output mode
     *
     * @see #OTG_SOFTWARE_READ_MODE
     */
    public static int OTG_KEYBOARD_OUTPUT_MODE = 1;
    private String statusSuffix = "3f49434550";//trailer marking an encoded APDU response
    private SwipeHandler handler;

    /**
     * <p>
     * Constructor of {@link Settings}.
     * </p>
     *
     * @param handler {@link SwipeHandler} to establish sdk connect
     */
    public Settings(SwipeHandler handler) {
        this.handler = handler;
    }

    /**
     * <p>
     * Use {@link SwipeHandler#writeCipherCode(String)}, get Version
     * </p>
     *
     * @return {@link Boolean}, is operator ready
     * @see #getVersion()
     */
    public boolean writeVersion() {
        if (!isReady()) return false;
        handler.writeCipherCode(CipherCommands.versionCommand);
        return true;
    }

    /**
     * <p>
     * Use {@link SwipeHandler#getDataWithCipherCode(String)}, get Version
     * </p>
     *
     * @return {@link String}, version
     * @see #writeVersion()
     */
    public String getVersion() {
        if (!isReady()) return null;
        return getDataWithCipherCode(CipherCommands.versionCommand);
    }

    /**
     * <p>
     * get mPos SerialNumber
     */
    public boolean writeGetSN() {
        if (!isReady()) return false;
        handler.writeCipherCode(CipherCommands.getSnCommand);
        return true;
    }

    /**
     * <p>
     * set EncryptType when swip.
     * </p>
     *
     * @return {@link Boolean}, is operator ready
     * @see #TYPE_3DES
     * @see #TYPE_DUKPT
     * @see #TYPE_DUKPT_HSM
     * @see #TYPE_PLAINTEXT
     */
    public boolean writeMode(int type) {
        if (!isReady()) return false;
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
     * <p>
     * set read track type when swipe.
     * </p>
     *
     * @return {@link Boolean}, is operator ready
     * @see #TRACK_1
     * @see #TRACK_2
     * @see #TRACK_BOTH
     */
    public boolean writeReadMode(int type) {
        if (!isReady()) return false;
        if (type == TRACK_1) {
            handler.writeCipherCode(CipherCommands.readTrack1Command);
        } else if (type == TRACK_2) {
            handler.writeCipherCode(CipherCommands.readTrack2Command);
        } else if (type == TRACK_BOTH) {
            handler.writeCipherCode(CipherCommands.readTrackBothCommand);
        } else {
            return false;
        }
        return true;
    }

    /**
     * <p>
     * set des key.
     * </p>
     *
     * @param dataHex The parameter dataHex.
     * @return {@link Boolean}, is operator ready
     */
    public boolean writeDESKey(String dataHex) {
        if (!isReady()) return false;
        handler.writeCipherCode(CipherCommands.desKeyPrefix + " " + dataHex.trim());
        return true;
    }

    /**
     * <p>
     * set dukpt key.
     * </p>
     *
     * @param ksn     The parameter ksn.
     * @param dataHex The parameter dataHex.
     * @return {@link Boolean}, is operator ready
     */
    public boolean writeDUKPTKey(String ksn, String dataHex) {
        if (!isReady()) return false;
        handler.writeCipherCode(CipherCommands.dukptKeyPrefix + " " + ksn.trim() + " " + dataHex.trim());
        return true;
    }

    /**
     * <p>
     * set Enhanced DUKPT key.
     * </p>
     *
     * @param ksn The parameter ksn.
     * @return {@link Boolean}, is operator ready
     */
    public boolean writeSecondDUKPTKey(String ksn, String bdkIndex) {
        if (!isReady()) return false;
        handler.writeCipherCode(CipherCommands.secondDukptKeyPrefix + " " + ksn.trim() + " " + bdkIndex.trim());
        return true;
    }

    /**
     * <p>
     * lock keys.
     * </p>
     *
     * @return {@link Boolean}, is operator ready*/
    public boolean writeLock() {
        if (!isReady()) return false;
        handler.writeCipherCode(CipherCommands.lockCommand);
        return true;
    }

    /**
     * <p>
     * unlock keys. dataHex is lockKey
     * </p>
     *
     * @param dataHex The parameter dataHex.
     * @return {@link Boolean}, is operator ready
     */
    public boolean writeUnlock(String dataHex) {
        if (!isReady()) return false;
        handler.writeCipherCode(CipherCommands.unlockPrefix + " " + dataHex);
        return true;
    }

    /**
     * <p>
     * foreverUnlock keys. dataHex lockKey
     * </p>
     *
     * @param dataHex The parameter dataHex.
     * @return {@link Boolean}, is operator ready
     */
    public boolean writeForeverUnlock(String dataHex) {
        if (!isReady()) return false;
        handler.writeCipherCode(CipherCommands.foreverUnlockPrefix + " " + dataHex);
        return true;
    }

    /**
     * <p>
     * writeSN
     * </p>
     *
     * @param dataHex The parameter dataHex.
     * @return {@link Boolean}, is operator ready
     * @see #formatSN(String)
     */
    public boolean writeSN(String dataHex) {
        if (!isReady()) return false;
        handler.writeCipherCode(CipherCommands.snPrefix + " " + dataHex);
        return true;
    }

    public String formatSN(String _input) {
        int length = _input.length();
        StringBuffer temp = new StringBuffer(32);
        if (length > 26) {
            _input = _input.substring(0, 26);
        }
        temp.append(_input);
        int num = 26 - length;
        for (int i = 0; i < num; i++) {
            temp.append("f");
        }
        int check = 0;
        int step = 2;
        for (int i = 0; i < 26; i += step) {
            if (i == 0) {
                check = Integer.parseInt(temp.substring(i, i + step), 16);
            } else {
                check ^= Integer.parseInt(temp.substring(i, i + step), 16);
            }
        }
        if (check < 16)
            temp.append(0);
        temp.append(Integer.toHexString(check));
        temp.append("0000");
        return temp.toString().replaceAll("..", "$0 ");
    }

    /**
     * <p>
     * Use {@link SwipeHandler#writeCipherCode(String)} way to get data which is read from mPos.
     */
    public boolean writeGetData() {
        if (!isReady()) return false;
        handler.writeCipherCode(CipherCommands.getDataCommand);
        return true;
    }

    /**
     * <p>
     * request battery level
     * </p>
     *
     * @return {@link Boolean}, is operator ready
     * @see #getBattery()
     */
    public boolean writeGetBattery() {
        if (!isReady()) return false;
        handler.writeCipherCode(CipherCommands.batteryCommand);
        return true;
    }

    /**
     * <p>
     * request KSN
     *
     * @return {@link Boolean}, is operator ready
     * @see #getKSN()
     */
    public boolean writeGetKSN() {
        if (!isReady()) return false;
        handler.writeCipherCode(CipherCommands.getKsnCommand);
        return true;
    }

    /**
     * <p>
     * card reset
     *
     * @param slot card slot
     * @return {@link Boolean}, is operator ready
     * @see #reset(int)
     */
    public boolean writeReset(int slot) {
        if (!isReady()) return false;
        handler.writeCipherCode(CipherCommands.resetPrefix + " " + getHexString(slot));
        return true;
    }

    /**
     * <p>
     * card off
     *
     * @param slot card slot
     * @return {@link Boolean}, is operator ready
     * @see #off(int)
     */
    public boolean writeOff(int slot) {
        if (!isReady()) return false;
        handler.writeCipherCode(CipherCommands.offPrefix + " " + getHexString(slot));
        return true;
    }

    /**
     * resetControl: control ic reset
     *
     * @return {@link Boolean}, is operator ready
     */
    public boolean writeICReset() {
        if (!isReady()) return false;
        return writeReset(SLOT_IC);
    }

    /**
     * resetControl: control card random check
     *
     * @return {@link Boolean}, is operator ready
     */
    public boolean writeICRandom() {
        if (!isReady()) return false;
        handler.writeCipherCode(CipherCommands.icRandomCommand);
        return true;
    }

    /**
     * resetControl: control card EMV check
     *
     * @return {@link Boolean}, is operator ready
     */
    public boolean writeICEMV() {
        if (!isReady()) return false;
        handler.writeCipherCode(CipherCommands.icEmvCommand);
        return true;
    }

    /**
     * resetControl: control ic off
     *
     * @return {@link Boolean}, is operator ready
     */
    public boolean writeICOff() {
        if (!isReady()) return false;
        return writeOff(SLOT_IC);
    }

    public boolean writeAPDU(String dataHex) {
        return writeAPDU(0, dataHex);
    }

    public boolean writeAPDU(int slot, String dataHex) {
        return writeAPDU(APDU_WP_RP, slot, dataHex);
    }

    public boolean writeAPDU(int type, int slot, String dataHex) {
        if (!isReady()) return false;
        handler.writeCipherCode(buildAPDU(type, slot, dataHex));
        return true;
    }

    /**
     * <p>
     * Use {@link SwipeHandler#getDataWithCipherCode(String)} way to get data which is read from mPos.
     * </p>
     *
     * @return {@link String}, the SerialNumber
     * @see #writeGetSN()
     */
    public String getSN() {
        if (!isReady()) return null;
        return handler.getDataWithCipherCode(CipherCommands.getSnCommand);
    }

    /**
     * <p>
     * Use {@link SwipeHandler#getDataWithCipherCode(String)} way to getBattery
     *
     * @return battery level String.
     * @see #writeGetBattery()
     */
    public String getBattery() {
        if (!isReady()) return null;
        return handler.getDataWithCipherCode(CipherCommands.batteryCommand);
    }

    /**
     * <p>
     * Use {@link SwipeHandler#getDataWithCipherCode(String)} way to getKSN
     *
     * @return KSN String.
     * @see #writeGetKSN()
     */
    public String getKSN() {
        if (!isReady()) return null;
        return handler.getDataWithCipherCode(CipherCommands.getKsnCommand);
    }

    /**
     * <p>
     * Use {@link SwipeHandler#getDataWithCipherCode(String)} way to get cardsolt's reset data;
     * </p>
     * <p>
     * <b>Notice:This function is used for NFC,IC operations.</b>
     * </p>
     *
     * @param slot card slot
     * @return String, response data
     * @see #writeReset(int)
     */
    public String reset(int slot) {
        if (!isReady()) return null;
        return getDataWithCipherCode(CipherCommands.resetPrefix + " " + getHexString(slot));
    }

    /**
     * <p>
     * Use {@link SwipeHandler#getDataWithCipherCode(String)} way to get cardsolt's off data;
     * </p>
     * <p>
     * <b>Notice:This function is used for NFC,IC operations.</b>
     * </p>
     *
     * @param slot card slot
     * @return String, response data
     * @see #writeOff(int)
     */
    public String off(int slot) {
        if (!isReady()) return null;
        return getDataWithCipherCode(CipherCommands.offPrefix + " " + getHexString(slot));
    }

    /**
     * <p>
     * resetControl: control ic reset.
     * </p>
     *
     * @return String, response data
     */
    public String icReset() {
        if (!isReady()) return null;
        return reset(SLOT_IC);
    }

    /**
     * <p>
     * resetControl: control card random check.
     * </p>
     *
     * @return String, response data
     */
    public String icRandom() {
        if (!isReady()) return null;
        return getDataWithCipherCode(CipherCommands.icRandomCommand);
    }

    /**
     * <p>
     * resetControl: control card EMV check.
     * </p>
     *
     * @return String, response data
     */
    public String icEMV() {
        if (!isReady()) return null;
        return getDataWithCipherCode(CipherCommands.icEmvCommand);
    }

    /**
     * <p>
     * resetControl: control ic off.
     * </p>
     *
     * @return String, response data
     */
    public String icOff() {
        if (!isReady()) return null;
        return off(SLOT_IC);
    }

    /**
     * <p>
     * Send APDU to slot 0 and get the response.
     * </p>
     * <p>
     * <b>Notice:This function is used for NFC,IC operations.</b>
     * </p>
     *
     * @param dataHex APDU data
     * @return String, response without spaces; an encoded response is decoded first
     */
    public String getDataWithAPDU(String dataHex) {
        String rsp = getDataWithAPDU(0, dataHex);
        if (rsp == null) return rsp;
        rsp = rsp.replaceAll(" ", "");
        if (!rsp.endsWith(statusSuffix)) return rsp;
        // every byte after the length is XOR-ed with the rolling key and the previous encoded byte
        int[] key = {0, 0, 0, 0, 0, 0, 0, 0};
        String[] bytes = rsp.replaceAll("..", "$0 ").split(" ");
        int dataLength = Integer.parseInt(bytes[0], 16);
        int[] values = new int[dataLength + 1 + 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.parseInt(bytes[i], 16);
        }
        int previous = values[0];
        for (int i = 0; i < dataLength + 2; i++) {
            int mask = key[i % 8] ^ previous;
            previous = values[i + 1];
            values[i + 1] = values[i + 1] ^ mask;
        }
        for (int i = 0; i <= dataLength + 2; i++) {
            bytes[i] = Integer.toHexString(values[i]);
        }
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i].length() != 2) {
                bytes[i] = "0" + bytes[i];
            }
        }
        StringBuffer decoded = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            decoded.append(bytes[i]);
        }
        return decoded.toString().trim().split(statusSuffix)[0];
    }

    public String getDataWithAPDU(int slot, String dataHex) {
        return getDataWithAPDU(APDU_WP_RP, slot, dataHex);
    }

    public String getDataWithAPDU(int type, int slot, String dataHex) {
        if (!isReady()) return null;
        return handler.getDataWithCipherCode(buildAPDU(type, slot, dataHex));
    }

    private String buildAPDU(int type, int slot, String dataHex) {
        String mCLA = dataHex.substring(0, 3);
        mCLA = mCLA.trim();
        if (type == APDU_WP_RP) {
        } else if (type == APDU_WP_R3DES) {
        } else if (type == APDU_WP_RDUKPT) {
        } else {
            dataHex = dataHex.substring(3);
        }
        StringBuffer sb = new StringBuffer();//dataLength + 4
        int inputDataLength = (dataHex.trim().length() + 1) / 3 + 4;
        sb.append(inputDataLength >= 0xFF ? getHexString(0xFF) + " " + getHexString(inputDataLength - 0xFF) : getHexString(inputDataLength));
        if (type == APDU_WP_RP) {
            sb.append(" 07 03 ");
        } else if (type == APDU_WP_R3DES) {
            sb.append(" 07 08 ");
        } else if (type == APDU_WP_RDUKPT) {
            sb.append(" 07 09 ");
        } else if (type == APDU_W3DES_R3DES) {
            sb.append(" 07 04 ");
        } else if (type == APDU_WDUKPT_RDUKPT) {
            sb.append(" 07 06 ");
        } else if (type == APDU_W3DES_RP) {
            sb.append(" 07 10 ");
        } else if (type == APDU_WDUKPT_RP) {
            sb.append(" 07 11 ");
        } else {
            throw new IllegalArgumentException("Type invalid!");
        }
        sb.append(getHexString(slot));
        sb.append(" ");
        if (type == APDU_WP_RP || type == APDU_WP_R3DES || type == APDU_WP_RDUKPT) {
            int dataLength = (dataHex.trim().length() + 1) / 3;
            if (dataLength >= 0xFF) dataLength = 0xFF;
            sb.append(getHexString(dataLength));
        } else {
            sb.append(mCLA);
        }
        sb.append(" ");
        sb.append(dataHex.trim());
        return sb.toString();
    }

    /**
     * <p>
     * Send a cipher code with {@link SwipeHandler#getDataWithCipherCode(String)} and get the response.
     * </p>
     *
     * @param dataHex the cipher code
     * @return String, response data
     */
    public String getDataWithCipherCode(String dataHex) {
        return handler.getDataWithCipherCode(dataHex);
    }

    /**
     * <p>
     * Use this function to get data from m1 card.
     * </p>
     *
     * @param dataHex command data
     * @param mode {@link M1Helper#_PLAINTEXT} or {@link M1Helper#_DUKPT}
     * @return {@link String}, response data, or null for an unknown mode
     */
    public String getDataWithM1CipherCode(String dataHex, String mode) {
        if (mode.equals(M1Helper._PLAINTEXT)) {// -->plaintext
            StringBuffer command = new StringBuffer();
            String commandPlainText = "20" + dataHex.trim();
            String commandLength = commandPlainText.length() / 2 > 0x0f ? Integer.toHexString(commandPlainText.length() / 2) : "0" + Integer.toHexString(commandPlainText.length() / 2);
            command.append(commandLength + " ");
            command.append(commandPlainText.replaceAll("(.{2})", "$1 "));
            String cipherData = command.toString();
            return handler.getDataWithCipherCode(cipherData);
        } else if (mode.equals(M1Helper._DUKPT)) {// -->dukpt
            StringBuffer command = new StringBuffer();
            String commandDUKPT = "21" + dataHex.trim();
            String commandLength = commandDUKPT.length() / 2 > 0x0f ? Integer.toHexString(commandDUKPT.length() / 2) : "0" + Integer.toHexString(commandDUKPT.length() / 2);
            command.append(commandLength + " ");
            command.append(commandDUKPT.replaceAll("(.{2})", "$1 "));
            String cipherData = command.toString();
            return handler.getDataWithCipherCode(cipherData);
        } else return null;
    }

    /**
     * <p>
     * Open password keyboard with some type. plain text, 3des or dukpt.
     * <p>
     * Way to get password result:{@link #getPinData()}, {@link #getPinCount()}.
     * <p>
     * Must call {@link #pinClose()} to close.
     *
     * @param pinType {@link #PIN_TYPE_PLAIN_TEXT}, {@link #PIN_TYPE_3DES} or {@link #PIN_TYPE_DUKPT}
     * @see #pinClose()
     * @see #getPinData()
     * @see #getPinCount()
     */
    public String pinOpen(int pinType) {
        if (pinType != PIN_TYPE_PLAIN_TEXT && pinType != PIN_TYPE_3DES && pinType != PIN_TYPE_DUKPT) {
            throw new IllegalArgumentException("Pin support plain text/3DES/DUKPT, plz use PIN_TYPE_PLAIN_TEXT/PIN_TYPE_3DES/PIN_TYPE_DUKPT");
        }
        return getDataWithCipherCode(CipherCommands.pinOpenPrefix + " " + getHexString(pinType) + " " + getHexString( 0 ));
    }

    /**
     * <p>
     * Close password keyboard {@link #pinOpen(int)}.
     *
     * @see #pinOpen(int)
     */
    public String pinClose() {
        return getDataWithCipherCode(CipherCommands.pinCloseCommand);
    }

    /**
     * <p>
     * Clear the pin data has been input in the password keyboard {@link #pinOpen(int)}.
     *
     * @see #pinClose()
     */
    public String clearPinData() {
        return getDataWithCipherCode(CipherCommands.clearPinCommand);
    }

    /**
     * <p>
     * get keyboard input password {@link #pinOpen(int)} result.
     *
     * @return PinData String, or null if none
     */
    public String getPinData() {
        String pinData = getDataWithCipherCode(CipherCommands.getPinDataCommand);
        if (pinData == null) return null;
        if (!pinData.startsWith("23 ff")) return null;      //response: 23 ff <length> <pin bytes>
        String[] strings = pinData.split(" ");
        int strLength = 0;
        try {
            strLength = Integer.parseInt(strings[2], 16);
        } catch (Exception e) {
            return null;
        }
        if (strLength <= 0) return null;
        StringBuffer pin = new StringBuffer();
        for (int i = 0; i < strLength; i++) {
            pin.append((char) Integer.parseInt(strings[i + 3], 16));
        }
        return pin.toString();
    }

    /**
     * <p>
     * get count of pin keyboard input
     *
     * @return pin count
     */
    public int getPinCount() {
        String pinCount = getDataWithCipherCode(CipherCommands.getPinCountCommand);
        if (pinCount == null) return 0;
        if (!pinCount.startsWith("01 ")) return 0;
        String[] strings = pinCount.split(" ");
        try {
            return Integer.parseInt(strings [ 1 ], 16);
        }catch (Exception e){
            return 0;
        }
    }

    public static String getHexString(int input) {
        String ret = Integer.toHexString(input);
        if (ret.length() == 1) {
            ret = "0" + ret;
        }
        return ret;
    }

    private boolean isReady() {
        if (handler == null || !handler.isPowerOn()) {
            return false;
        }
        return true;
    }

    public boolean writePAN(String PAN) {
        if (!isReady()) return false;
        int length = PAN.trim().split(" ").length + 1;
        handler.writeCipherCode(getHexString(length) + CipherCommands.panSeparator + PAN);
        return true;
    }

    public String getEncryptKSN() {
        if (!isReady()) return null;
        return handler.getDataWithCipherCode(CipherCommands.getEncryptKsnCommand);
    }

    public String getEncryptedPIN(String cardNo, String pin) {
        if (!isReady()) return null;
        String pan = "";
        int length = 2;
        int startIdx = 0;
        if (cardNo != null && cardNo.length() >= 13) {
            pan = cardNo.substring(cardNo.length() - 13, cardNo.length() - 1);
            length += 13;
            startIdx = 12;
        } else {
            length++;
        }
        length += pin.length() + 1;
        String cmd = getHexString(length) + " " + CipherCommands.encryptedPinPrefix + getHexString(startIdx) + " " + StringUtils.convertStringToHex((pan + pin)).replaceAll("..", "$0 ") + "00";
        return handler.getDataWithCipherCode(cmd);
    }

    public boolean writeSignIn(String siginInfo) {
        if (isReady() && siginInfo != null && siginInfo.length() % 2 == 0) {
            String info = handler.getDataWithCipherCode("2a " + CipherCommands.signInPrefix + siginInfo.replaceAll(".{2}", "$0 ").trim());
            if (info != null && info.startsWith("00")) return true;
        }
        return false;
    }

    /**
     * <p>
     * set chip card detect.
     *
     * @param isCheckChipCard <p>False: detect Ordinary card,Chip card,UID card with powerup connect ;True: detect Chip card.</p>
     * @return result<p>True: set success;False: set failed.</p>
     */
    public boolean writeICDetect(boolean isCheckChipCard) {
        if (!isReady()) return false;
        String command;
        if(isCheckChipCard){
            command = CipherCommands.icDetectOnCommand;
        }else {
            command = CipherCommands.icDetectOffCommand;
        }
        String data = handler.getDataWithCipherCode(command);
        if (data != null) {
            if ( data.startsWith( "32 3f 00 00 00" ) ) {
                return false;
            }else if ( data.startsWith( "33 3f 00 00 00" ) ){
                return false;
            }else if ( data.startsWith( "ff 3f 00 00 00" ) ) {
                return false;
            }else if ( data.startsWith( "6f 6b 3f 00 00 00" ) ){
                return true;
            }
        }
        return false;
    }

    /**
     * ansi x9.9 cbc module to calculate the MAC, module input is 00,An average data is 8 bytes
     * @param InData the data to calculate the MAC over
     * @see #getMacBlock(String, String)
     */
    public String getMacBlock( String InData){
        String IV = "0000000000000000";//8byte
        return getMacBlock(IV, InData );
    }

    /**
     * ansi x9.9 cbc module to calculate the MAC, module input is 00,An average data is 8 bytes
     * @param IV the value for iv block
     * @param InData the data to calculate the MAC over
     * @see #getMacBlock(String)
     */
    public String getMacBlock(String IV,String InData){
        if(!isReady()) return null;
        if(IV.length()%16 != 0) return null;
        StringBuffer data = new StringBuffer(InData);
        if(data.length()%16 != 0 ){
            int appendLength =16 - data.length()%16;
            for( int c = 0 ; c < appendLength/2 ; c ++ ){
                data.append( "00" );
            }
        }
        StringBuffer dataXorIV = new StringBuffer();
        if(!IV.equals("0000000000000000")) {
            byte[] ivBytes = StringUtils.convertHexToBytes(IV);
            byte[] dataXorBytes = StringUtils.convertHexToBytes(data.substring(0, 16));
            for (int i = 0; i < 8 ; i++) {
                ivBytes[i] = (byte) (ivBytes[i] ^ dataXorBytes[i]);
            }//dataXor
            dataXorIV.append( StringUtils.convertBytesToHex(ivBytes));
            if(data.toString().length()>16){
                dataXorIV.append(data.substring(16));
            }
        }else{
            dataXorIV.append(data.toString());
        }
        int commandLength = data.toString().length()/2 + 4;
        int code1 = data.toString().length()/2/256;
        int code2 = data.toString().length()/2%256;
        String cmd = getHexString(commandLength) + " " +
            CipherCommands.macPrefix +
            getHexString( code1 ) +" "+
            getHexString( code2 ) +" "+
            dataXorIV.toString().replaceAll("..", "$0 ").trim();
        return handler.getDataWithCipherCode(cmd);
    }

    /**
     * @param TmkData TMK data in hex
     * @return true if success and else false
     */
    public boolean writeTMK(String TmkData) {
        if(isReady()&&TmkData!=null&&TmkData.length()%2==0){
            try {
                String res = handler.getDataWithCipherCode("12 "+CipherCommands.tmkPrefix+ TmkData.replaceAll("..", "$0 ").trim() );
                if(res!=null&&res.startsWith("00")){
                    return true;
                }
                Log.d("writeTMK",res+"");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    /**
     * check chip card
     * @see #writeUnCheckChipCard()
     */
    public boolean writeCheckChipCard() {
        if(!isReady()) return false;
        handler.writeCipherCode(CipherCommands.checkChipCardCommand);
        return true;
    }

    /**
     * unCheck chip card
     * @see #writeCheckChipCard()
     */
    public boolean writeUnCheckChipCard() {
        if(!isReady()) return false;
        handler.writeCipherCode(CipherCommands.uncheckChipCardCommand);
        return true;
    }

    public String blePinOpen( String cardNo ) {
        if(cardNo.length() <13) return null;
        StringBuffer cmd = new StringBuffer();
        String pan = cardNo.substring( cardNo.length()-13,cardNo.length()-1 );
        cmd.append( getHexString( pan.length()+4 ) +" " );
        cmd.append( "03 00 01 " +getHexString( pan.length() ) + " " );
        cmd.append( StringUtils.convertStringToHex(pan).replaceAll("..","$0 ").trim() );
        return getDataWithCipherCode(cmd.toString());
    }

    public String blePinClose() {
        return getDataWithCipherCode("02 03 01");
    }

    public String setAmount(int amount) {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyMMdd HHmmss", Locale.getDefault());
        String dateTime = sDateFormat.format(new Date()); // 当前时间
        String[] times = dateTime.split(" ");
        String date = times[0];
        String time = times[1];
        StringBuffer cmd = new StringBuffer();
        cmd.append("0D ");
        cmd.append("07 05 00 ");
        cmd.append(date.replaceAll("..", "$0 "));
        cmd.append(time.replaceAll("..", "$0 "));
        String amountHexStr = Integer.toHexString(amount);
        StringBuffer amountBuff = new StringBuffer();
        for(int count = 0; count < 8-amountHexStr.length(); count++){
            amountBuff.append("0");
        }
        amountBuff.append(amountHexStr);
        cmd.append(amountBuff.toString().replaceAll("..", "$0 "));
        String rsp = getDataWithCipherCode(cmd.toString().trim());
        if(rsp != null && rsp.startsWith("00")){
            return  rsp;
        }else{
            return rsp;
        }
    }

    /**
     * <p>
     * set OTG keyboard operating mode
     * </p>
     *
     * @param mode OTG keyboard operating mode.{@link #OTG_KEYBOARD_OUTPUT_MODE} or {@link #OTG_SOFTWARE_READ_MODE}
     */
    public void setOtgKeyboardMode(int mode) {
        if (!isReady()) return;
        if (mode == OTG_SOFTWARE_READ_MODE){
            handler.writeCipherCode("02 0f 00");
        } else if (mode == OTG_KEYBOARD_OUTPUT_MODE){
            handler.writeCipherCode("02 0f 01");
        }
    }
    /**
     * <p>
     * load EMV AID to the device
     * </p>
     *
     * <p> EMV app description,see: {@link EMVApp}.
     * </p>
     *
     * @param app EMV app configuration
     * @param index index of EMV aid， support 0-49
     */
    public boolean loadEMVAid(EMVApp app, int index) {
        if (!isReady()) return false;
        if (app == null) return false;
        if (index < 0 || index > 49) return false;
        String appName = app.getAppName();
        String aid = app.getAID();
        String sel = hexPad2(app.getSelFlag());
        String priority = hexPad2(app.getPriority());
        String targetPer = hexPad2(app.getTargetPer());
        String maxTargetPer = hexPad2(app.getMaxTargetPer());
        String floorCheck = hexPad2(app.getFloorLimitCheck());
        String floorLimit = padTo8(hexPad2(app.getFloorLimit()));
        String threshold = padTo8(hexPad2(app.getThreshold()));
        String tacDenial = app.getTACDenial();
        String tacOnline = app.getTACOnline();
        String tacDefault = app.getTACDefault();
        String acquireId = app.getAcquierId();
        String ddol = app.getDDOL();
        String version = app.getVersion();

        if (appName == null) return false;
        if (aid == null) return false;
        if (sel == null || sel.length() != 2) return false;
        if (priority == null || priority.length() != 2) return false;
        if (targetPer == null || targetPer.length() != 2) return false;
        if (maxTargetPer == null || maxTargetPer.length() != 2) return false;
        if (floorCheck == null || floorCheck.length() != 2) return false;
        if (hexPad2(app.getFloorLimit()) == null || hexPad2(app.getFloorLimit()).length() > 8) return false;
        if (hexPad2(app.getThreshold()) == null || hexPad2(app.getThreshold()).length() > 8) return false;
        if (tacDenial == null || tacDenial.length()/2 > 6) return false;
        tacDenial = padLeft(tacDenial, 12);
        if (tacOnline == null || tacOnline.length()/2 > 6) return false;
        tacOnline = padLeft(tacOnline, 12);
        if (tacDefault == null || tacDefault.length()/2 > 6) return false;
        tacDefault = padLeft(tacDefault, 12);
        if (acquireId == null || acquireId.length() != 12) return false;
        if (ddol == null || ddol.length() != 8) return false;
        if (version == null || version.length() > 6) return false;
        version = padLeft(version, 6);

        StringBuilder tlv = new StringBuilder();
        tlv.append("070500");
        tlv.append(hexPad2(index));
        tlv.append(hexPad2(appName.length()/2)).append(appName);
        tlv.append(hexPad2(aid.length()/2)).append(aid);
        tlv.append("29").append(hexPad2(aid.length()/2));
        tlv.append(sel);
        tlv.append(priority);
        tlv.append("00");
        tlv.append(targetPer);
        tlv.append(maxTargetPer);
        tlv.append(floorCheck);
        tlv.append("0000");
        tlv.append(floorLimit).append(threshold);
        tlv.append(tacDenial).append(tacOnline).append(tacDefault);
        tlv.append(acquireId);
        tlv.append(hexPad2(ddol.length()/2)).append(ddol);
        tlv.append("0003").append(version);

        tlv.insert(0, hexPad2(tlv.length()/2));

        String rsp = handler.getDataWithCipherCode(spaced(tlv.toString()));
        if (rsp == null) return false;
        rsp = rsp.replace(" ", "");
        if (rsp.startsWith("003f")) return true;
        return false;
    }

    /**
     * <p>
     * load EMV CAPK to the device
     * </p>
     *
     * <p> EMV CAPK description,see: {@link EMVCapk}.
     * </p>
     *
     * @param capk EMV CAPK configuration
     * @param index index of EMV CAPK index， support 0-29
     */
    public boolean loadEMVCapk(EMVCapk capk, int index) {
        if (!isReady()) return false;
        if (index < 0 || index > 29) return false;
        if (capk == null) return false;
        String rid = capk.getRID();
        String keyId = hexPad2(capk.getKeyID());
        String exponent = capk.getExponent();
        String module = capk.getModul();
        String expDate = capk.getExpDate();
        String checkSum = capk.getCheckSum();

        if (rid == null || rid.length() != 10) return false;
        if (keyId == null || keyId.length() != 2) return false;
        if (exponent == null || exponent.length() >= 7) return false;
        exponent = padLeft(exponent, 6);
        if (module == null || module.length()%2 != 0) return false;
        if (expDate == null || expDate.length() != 6) return false;
        if (checkSum == null || checkSum.length()/2 != 20) return false;
        String ins, c1a1;
        StringBuilder tlv = new StringBuilder();
        ins = hexPad2(index);
        c1a1 = "1b" + "03";
        tlv.append("070600" + ins + "09" + capk.getRID() + hexPad2(capk.getKeyID()) + "0000");
        tlv.append(hexPad2(capk.getModul().length()/2)).append(c1a1).append(exponent).append(capk.getExpDate()).append(capk.getCheckSum());
        tlv.insert(0, hexPad2(tlv.length()/2));
        String rsp = handler.getDataWithCipherCode(spaced(tlv.toString()));
        if (rsp == null) return false;
        rsp = rsp.replace(" ", "");
        if (!rsp.startsWith("003f")) return false;
        int modulLen = module.length();
        if (modulLen < 181) {
            tlv.setLength(0);
            tlv.append("07060100").append(hexPad2(modulLen / 2)).append(module);
            rsp = handler.getDataWithCipherCode(spaced(tlv.toString()));
            if (rsp == null) return false;
            rsp = rsp.replace(" ", "");
            if (rsp.startsWith("003f")) return true;
        } else if (modulLen > 180 && modulLen < 361) {
            String M0 = module.substring(0, 180);
            String M1 = module.substring(180);
            tlv.setLength(0);
            tlv.append("07060100").append(hexPad2(90)).append(M0);
            rsp = handler.getDataWithCipherCode(spaced(tlv.toString()));
            if (rsp == null) return false;
            rsp = rsp.replace(" ", "");
            if (!rsp.startsWith("013f")) return false;
            tlv.setLength(0);
            tlv.append("07060101").append(hexPad2(M1.length() / 2)).append(M1);
            rsp = handler.getDataWithCipherCode(spaced(tlv.toString()));
            if (rsp == null) return false;
            rsp = rsp.replace(" ", "");
            if (rsp.startsWith("003f")) return true;
        } else if (modulLen > 360 && modulLen < 541) {
            String M0 = module.substring(0, 180);
            String M1 = module.substring(180, 360);
            String M2 = module.substring(360);
            tlv.setLength(0);
            tlv.append("07060100").append(hexPad2(90)).append(M0);
            rsp = handler.getDataWithCipherCode(spaced(tlv.toString()));
            if (rsp == null) return false;
            rsp = rsp.replace(" ", "");
            if (!rsp.startsWith("013f")) return false;
            tlv.setLength(0);
            tlv.append("07060101").append(hexPad2(90)).append(M1);
            rsp = handler.getDataWithCipherCode(spaced(tlv.toString()));
            if (rsp == null) return false;
            rsp = rsp.replace(" ", "");
            if (!rsp.startsWith("013f")) return false;
            tlv.setLength(0);
            tlv.append("07060102").append(hexPad2(M2.length() / 2)).append(M2);
            rsp = handler.getDataWithCipherCode(spaced(tlv.toString()));
            if (rsp == null) return false;
            rsp = rsp.replace(" ", "");
            if (rsp.startsWith("003f")) return true;
        }
        return false;
    }

    /**
     * <p>
     * load EMV Revoc to the device
     * </p>
     *
     * <p> EMV CA CertSn description,see: {@link EMVRevoc}.
     * </p>
     *
     * @param revoc EMV  CA CertSn configuration
     * @param index index of EMV CA CertSn index， support 0-15
     */
    public boolean loadEMVRevoc(EMVRevoc revoc, int index) {
        if (!isReady()) return false;
        if (revoc == null) return false;
        if (index < 0 || index > 29) return false;
        String uciStr = hexPad2(revoc.getUCIndex());
        String indexStr = hexPad2(index);
        String ucrid = revoc.getUCRID();
        String ucCertSn = revoc.getUCCertSn();

        if (uciStr == null || uciStr.length() != 2) return false;
        if (ucrid == null || ucrid.length() != 10) return false;
        if (ucCertSn == null || ucCertSn.length() != 6) return false;

        String ins;
        StringBuilder tlv = new StringBuilder();
        int value = index;
        if (value < 0 || value > 15)return false;
        ins = indexStr;
        tlv.append("070700" + ins +"09"+ucrid +uciStr+ucCertSn);
        tlv.insert(0, hexPad2(tlv.length()/2));
        String rsp = handler.getDataWithCipherCode(spaced(tlv.toString()));
        if (rsp == null) return false;
        rsp = rsp.replace(" ", "");
        if (rsp.startsWith("003f")) return true;
        return false;
    }

    /**
     * <p>
     * load EMV param to the device
     * </p>
     *
     * <p> EMV param description,see: {@link EMVParam}.
     * </p>
     *
     * @param param EMV param configuration
     */
    public boolean loadEMVParam(EMVParam param) {
        if (!isReady()) return false;
        if (param == null) return false;
        String merchName = param.getMerchName();
        String merchCateCode = param.getMerchCateCode();
        String merchId = param.getMerchId();
        String termId = param.getTermId();
        String termType = hexPad2(param.getTerminalType());
        String cap = param.getCapability();
        String exCap = param.getExCapability();
        String countryCode = param.getCountryCode();
        String currencyCode = param.getTransCurrCode();
        String transType = hexPad2(param.getTransType());
        String currencyExponent = hexPad2(param.getTransCurrExp());
        String termSn = param.getTermIFDSn();

        if (merchName == null) return false;
        if (merchCateCode == null || merchCateCode.length() != 4) return false;
        if (merchId == null || merchId.length() != 30) return false;
        if (termId == null || termId.length() != 16) return false;
        if (cap == null || cap.length() != 6) return false;
        if (exCap == null || exCap.length() != 10) return false;
        if (countryCode == null || countryCode.length() != 4) return false;
        if (currencyCode == null || currencyCode.length() != 4) return false;
        if (termType == null || termType.length() != 2) return false;
        if (currencyExponent == null || currencyExponent.length() != 2) return false;
        if (transType == null || !"01,00,09".contains(transType)) return false;
        if (termSn == null || termSn.length() != 16) return false;

        String ins, result;
        StringBuilder tlv = new StringBuilder();
        ins = "070800";
        tlv.append(ins + hexPad2(merchName.length()/2) + merchName + "35" + merchCateCode + merchId);
        tlv.append(termId + termType + cap + exCap + currencyExponent + countryCode + currencyCode + transType);
        tlv.append("0101" + termSn + "000100");
        tlv.insert(0, hexPad2(tlv.length()/2));
        result = handler.getDataWithCipherCode(spaced(tlv.toString()));
        if (result == null) return false;
        result = result.replace(" ", "");
        if (result.contains("003f")) return true;
        return false;
    }

    /**
     * <p>
     * init ic card
     * </p>
     *
     */
    @SuppressLint("SimpleDateFormat")
    public boolean icnewEMV() {
        if (!isReady()) return false;
        Date d = new Date();
        SimpleDateFormat df1 = new SimpleDateFormat("yyMMdd");
        String date = df1.format(d);
        SimpleDateFormat df3 = new SimpleDateFormat("HHmmss");
        String time = df3.format(d);
        String ins = "0700";
        StringBuilder tlv = new StringBuilder();
        tlv.append(ins + hexPad2(SLOT_IC)).append(date).append(time);
        tlv.append("00000100");
        tlv.insert(0, hexPad2(tlv.length()/2));
        String rsp = handler.getDataWithCipherCode(spaced(tlv.toString()));
        if (rsp == null) return false;
        rsp = rsp.replace(" ", "");
        if (rsp.startsWith("003f")) return true;
        return false;
    }

    public String readICCardNum() {
        String rsp = handler.getDataWithCipherCode("03 07 04 5A");
        String cardNum = "";
        if (rsp != null && rsp.contains("5a")) {
            rsp = rsp.replace(" ", "");
            int dataLen = Integer.valueOf(rsp.substring(4,6), 16);
            cardNum = rsp.substring(6, 6 + dataLen*2);
            if (cardNum.contains("f"))
            {
                cardNum = cardNum.replace("f", "");
            }
        }
        return cardNum;
    }

    public String readICExpdate() {
        String rsp = handler.getDataWithCipherCode("04 07 04 5F 24");
        String exp = "";
        if (rsp != null) {
            rsp = rsp.replace(" ", "");
            if (rsp.contains("5f24")) {
                int dataLen = Integer.valueOf(rsp.substring(6,8), 16);
                exp = rsp.substring(8, 8 + dataLen*2);
            }
        }
        return exp;
    }

    public String readICCardHolder() {
        String rsp = handler.getDataWithCipherCode("04 07 04 5F 20");
        String holder = "";
        if (rsp != null) {
            rsp = rsp.replace(" ", "");
            if (rsp.contains("5f20")) {
                int dataLen = Integer.valueOf(rsp.substring(6,8), 16);
                holder = rsp.substring(8, 8 + dataLen*2);
            }
        }
        return holder;
    }

    public String readICCardByTags(String[] tags) {
        String data = "";
        if (tags.length == 0) {
            return data;
        }
        StringBuilder tagsStr = new StringBuilder();
        for (int i = 0; i < tags.length;i++) {
            tagsStr.append(tags[i]);
        }
        String rsp = handler.getDataWithCipherCode(hexPad2(tagsStr.toString().length()/2+2) + " 07 04 " + spaced(tagsStr.toString()));
        if (rsp != null) {
            rsp = rsp.replace(" ", "");
            int dataLen = Integer.valueOf(rsp.substring(0,2), 16);
            data = rsp.substring(2, 2 + dataLen*2);
        }
        return data;
    }


    private static String padLeft(String input, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i< length-input.length(); i++)
        {
            sb.append("0");
        }
        sb.append(input);
        return sb.toString();
    }

    private static String hexPad2(int i ) {
        if( i > 15){
            return Integer.toHexString( i );
        }else
            return "0"+Integer.toHexString( i );
    }

    private static String hexPad2(byte b) {
        try {
            return StringUtils.convertBytesToHex(new byte[]{b});
        } catch (Exception e){
            return null;
        }
    }

    private static String padTo8(String data){
        if (data != null){
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i< 8-data.length(); i++)
            {
                sb.append("0");
            }
            sb.append(data);
            return sb.toString();
        }else{
            return null;
        }
    }
    private static String spaced(String value){
        return value.replaceAll("(.{2})", "$1 ");
    }
}
