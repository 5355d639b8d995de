/*
 * Builds command frames for a card reader reached through a SwipeHandler and reads back its
 * replies. Each request is text hex bytes, mostly led by a byte count of what follows. It goes out
 * either through writeCipherCode, which only sends, or through getDataWithCipherCode, which
 * returns the reply. Results are judged by the reply's leading bytes, such as 00, 003f or ff3f.
 * Replies may arrive with or without spaces between bytes, so parsers strip or restore the spaces
 * first. Many senders first call isReady and send nothing when it fails, and getInstance shares
 * one Settings across handlers while its reader stays powered.
 */
package com.symevan;

import android.annotation.SuppressLint;
import android.util.Log;

import com.symevan.ble.PinPadEvent;
import com.symevan.emv.Apdu_Send;
import com.symevan.emv.EMVApp;
import com.symevan.emv.EMVCapk;
import com.symevan.emv.EMVParam;
import com.symevan.emv.EMVRevoc;
import com.symevan.helper.M1Helper;
import com.symevan.utils.HCBoolean;
import com.symevan.utils.StringUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Settings {
    /**
     * Encryption modes for writeMode, each mapped to one fixed CipherCommands mode command; any
     * other value makes writeMode send nothing and return false.
     */
    public static int TYPE_PLAINTEXT = 1;
    public static int TYPE_3DES = 2;
    public static int TYPE_DUKPT = 3;
    public static int TYPE_DUKPT_HSM = 4;

    /**
     * Track choices for writeReadMode; a value outside these three sends nothing and returns
     * false.
     */
    public static int TRACK_1 = 1;
    public static int TRACK_2 = 2;
    public static int TRACK_BOTH = 3;

    /**
     * Slot numbers go into frames as one hex byte through getHexString, so SLOT_RF is written as
     * 05 and SLOT_NFC as 08.
     */
    public static int SLOT_IC = 0;//ic slot
    public static int SLOT_RF = 5;//rf slot
    public static int SLOT_M1 = 6;//m1 slot
    public static int SLOT_RF_B = 7;//rf slot typeb
    public static int SLOT_NFC = 8;//the phone's own NFC, on the POS model that has it

    /** The MIFARE key a sector is opened with. */
    public static String M1_KEY_A = M1Helper.PWD_TYPE_0A;
    public static String M1_KEY_B = M1Helper.PWD_TYPE_0B;

    /**
     * PIN modes accepted by pinOpen, which writes the chosen value as its type byte; any other
     * value makes pinOpen throw before sending.
     */
    public static int PIN_TYPE_PLAIN_TEXT = 2;
    public static int PIN_TYPE_3DES = 1;
    public static int PIN_TYPE_DUKPT = 0;

    /**
     * APDU exchange modes for writeAPDU and getDataWithAPDU. buildApdu turns each one into a
     * two-byte sub-command. The first three keep the caller's data whole, while the other four
     * move its first byte into the position where the plain modes put the byte count.
     */
    public static int APDU_WP_RP = 1;
    public static int APDU_WP_R3DES = 2;
    public static int APDU_WP_RDUKPT = 3;
    public static int APDU_W3DES_R3DES = 4;
    public static int APDU_WDUKPT_RDUKPT = 5;
    public static int APDU_W3DES_RP = 6;
    public static int APDU_WDUKPT_RP = 7;
    public static int EMV_DATA_ENCRYPT = 1;
    /**
     * Modes for setOtgKeyboardMode, which sends 02 0f 00 for the software read mode and 02 0f 01
     * for the keyboard output mode.
     */
    public static int OTG_SOFTWARE_READ_MODE = 0;
    public static int OTG_KEYBOARD_OUTPUT_MODE = 1;
    public static int EMV_DATA_DECRYPT = 2;
    /**
     * Hex suffix that marks an APDU reply as masked; getDataWithAPDU unmasks such a reply and
     * keeps only the text before the first appearance of this suffix.
     */
    private String endTag = "3f49434550";

    /**
     * Returned by getSDKversion as a fixed string; it is never read from the reader.
     */
    private static final String SDK_VERSION = "1.0";

    /**
     * Shared instance handed out by getInstance, which creates and replaces it under the class
     * lock.
     */
    private static Settings instance;

    /**
     * Transport for every command sent from here; isReady treats a null handler as not ready.
     */
    private SwipeHandler handler;

    /** Set while the printer works through a job; the print queues wait for it to clear. */
    private volatile boolean printing = false;

    /**
     * Binds this Settings to one handler; getInstance is the shared path, while calling this
     * constructor directly gives a separate instance that getInstance does not know about.
     */
    public Settings(SwipeHandler handler){
        this.handler = handler;
    }

    /**
     * The shared Settings: the one of the reader that is connected now, so a handler with no
     * transport of its own (the contactless one) reaches the card through it; else one bound to
     * this handler.
     */
    public static synchronized Settings getInstance(SwipeHandler handler){
        // Handlers are compared with !=, so only the very same object counts as the bound handler;
        // a different handler gets the old instance while that reader is still powered on.
        if(instance == null || (instance.handler != handler && !instance.isReady())){
            instance = new Settings(handler);
        }
        return instance;
    }

    public String getSDKversion(){
        return SDK_VERSION;
    }

    public boolean isPrinting(){
        return printing;
    }

    public void setPrinting(boolean printing){
        this.printing = printing;
    }

    /** Writes a value to a device node, such as the printer's power switch. */
    public void writeDev(String path, int value){
        try{
            // The value is written as decimal text, so 1 becomes the single character 1. An
            // IOException is logged and swallowed, so the caller cannot tell whether the write
            // failed.
            FileWriter writer = new FileWriter(path);
            writer.write(String.valueOf(value));
            writer.close();
        }catch (IOException e){
            Log.e("Settings", "writeDev " + path + ": " + e.getMessage());
        }
    }

    /** The reader's version reply as it comes, without turning it into text. */
    public String readVersion(){
        if(!this.isReady()){
            return null;
        }
        // Uses the same version command as getVersion but skips the byte-to-character step, so the
        // caller receives the hex reply, or null when not ready or when nothing came back.
        return getDataWithCipherCode(CipherCommands.versionCommand);
    }

    //get reader's firmware version
    public boolean writeVersion() {
        if(!this.isReady()){
            return false;
        }
        // Only sends the request; true means it was written, not that the reader answered, and any
        // reply goes through the handler's own path instead of this method.
        handler.writeCipherCode(CipherCommands.versionCommand);
        return true;
    }

    //get reader's version
    public String getVersion(){
        if(!this.isReady()){
            return null;
        }

        String str = getDataWithCipherCode(CipherCommands.versionCommand);
        if(str == null){
            return str;
        }

        // The reply is hex bytes, spaced or not, each turned into one character. A non-hex token
        // throws NumberFormatException.
        str = spacedReply(str);
        // Example: a reply of 31 2e 30, or 312e30 from a transport that does not space it, becomes
        // the three characters 1.0.
        String[] strs = str.split(" ");
        StringBuffer sb = new StringBuffer();
        for(String s : strs){
            sb.append((char)Integer.parseInt(s, 16));
        }
        return sb.toString();
    }

    //get reader's serial number
    public boolean writeGetSN() {
        if(!this.isReady()){
            return false;
        }
        // Send-only counterpart of getSN; the serial number reply is not returned here.
        handler.writeCipherCode(CipherCommands.getSnCommand);
        return true;
    }
    //TAG
    public String TagGetVersion(){
        if(!this.isReady()){
            return null;
        }
        // The tag methods pass the handler's reply back unchecked, and each of them returns null
        // without sending when the reader is not ready.
        return handler.getDataWithCipherCode(CipherCommands.tagVersionCommand);
    }
    public String TagGetPageData(String PageNum,String PageCount){
        if(!this.isReady()){
            return null;
        }
        // Page number and page count are appended as given, with no separator, so the caller must
        // pass them already in the reader's hex form.
        return handler.getDataWithCipherCode(CipherCommands.tagGetPageDataPrefix+PageNum+PageCount);
    }
    public String TagSetPageData(String PageData){
        if(!this.isReady()){
            return null;
        }
        return handler.getDataWithCipherCode(CipherCommands.tagSetPageDataPrefix+PageData);
    }
    public String TagGetCount(){
        if(!this.isReady()){
            return null;
        }
        return handler.getDataWithCipherCode(CipherCommands.tagGetCountCommand);
    }
    public String TagVerifyKey(String KeyData){
        if(!this.isReady()){
            return null;
        }
        return handler.getDataWithCipherCode(CipherCommands.tagVerifyKeyPrefix+KeyData);
    }
    public String TagKeyProtect(String KeyData,String PW){
        if(!this.isReady()){
            return null;
        }
        // Key data and then the password are joined directly after the prefix, in this order and
        // without spaces.
        return handler.getDataWithCipherCode(CipherCommands.tagKeyProtectPrefix+KeyData+PW);
    }
    public String TagChangeKey(String KeyData){
        if(!this.isReady()){
            return null;
        }
        return handler.getDataWithCipherCode(CipherCommands.tagChangeKeyPrefix+KeyData);
    }

    //set the encryption mode,detail: 1. TYPE_PLAINTEXT;2. TYPE_3DES;3. TYPE_DUKPT;4. TYPE_DUKPT_HSM;
    public boolean writeMode(int type) {
        if(!this.isReady()){
            return false;
        }
        // Each mode type picks one fixed command; an unknown type sends nothing and returns false.
        if(type == TYPE_PLAINTEXT) {
            handler.writeCipherCode(CipherCommands.modePlaintext);
            return true;
        } else if(type == TYPE_3DES) {
            handler.writeCipherCode(CipherCommands.mode3des);
            return true;
        } else if(type == TYPE_DUKPT) {
            handler.writeCipherCode(CipherCommands.modeDukpt);
            return true;
        } else if(type == TYPE_DUKPT_HSM) {
            handler.writeCipherCode(CipherCommands.modeDukptHsm);
            return true;
        }
        return false;
    }

    //write the read card option,detail 1. TRACK 1 2. TRACK 2 3. TRACK BOTH
    public boolean writeReadMode(int track) {
        if(!this.isReady()){
            return false;
        }
        if(track == TRACK_1) {
            handler.writeCipherCode(CipherCommands.readTrack1Command);
        } else if(track == TRACK_2) {
            handler.writeCipherCode(CipherCommands.readTrack2Command);
        } else if(track == TRACK_BOTH) {
            handler.writeCipherCode(CipherCommands.readTrackBothCommand);
        } else {
            return false;
        }
        return true;
    }

    //write 3DES master key plaintext
    public boolean writeDESKey(String key){
        if(!this.isReady()){
            return false;
        }
        // The key is trimmed and set one space after the prefix; a null key throws
        // NullPointerException from trim.
        handler.writeCipherCode(CipherCommands.desKeyPrefix+" "+key.trim());
        return true;
    }

    //write DUKPT ksn and ipek
    public boolean writeDUKPTKey(String ksn,String ipek){
        if(!this.isReady()){
            return false;
        }
        // KSN comes before IPEK in the frame, each trimmed and separated by one space; a null
        // argument throws NullPointerException.
        handler.writeCipherCode(CipherCommands.dukptKeyPrefix+" "+ksn.trim()+" "+ipek.trim());
        return true;
    }

    //write second DUKPT key with ksn and ipek
    public boolean writeSecondDUKPTKey(String ksn,String ipek){
        if(!this.isReady()){
            return false;
        }
        // Same layout as writeDUKPTKey, sent under the second-key prefix instead.
        handler.writeCipherCode(CipherCommands.secondDukptKeyPrefix+" "+ksn.trim()+" "+ipek.trim());
        return true;
    }

    //lock card
    public boolean writeLock() {
        if(!this.isReady()){
            return false;
        }
        handler.writeCipherCode(CipherCommands.lockCommand);
        return true;
    }

    //unlock card - key
    public boolean writeUnlock(String key) {
        if(!this.isReady()){
            return false;
        }
        // The key is sent untrimmed, unlike the DES and DUKPT key writers.
        handler.writeCipherCode(CipherCommands.unlockPrefix+" "+key);
        return true;
    }

    //unlock card forever - key
    public boolean writeForeverUnlock(String key) {
        if(!this.isReady()){
            return false;
        }
        handler.writeCipherCode(CipherCommands.foreverUnlockPrefix + " " + key);
        return true;
    }

    //write serial number
    public boolean writeSN(String sn){
        if(!this.isReady()){
            return false;
        }
        handler.writeCipherCode(CipherCommands.snPrefix + " " + sn);
        return true;
    }

    /**
     * Pads or cuts the serial to 26 hex digits (13 bytes), then adds an XOR check byte and two
     * zero bytes, giving 16 spaced bytes. Example: 1234 gets 22 f digits, and the XOR of 12, 34
     * and eleven ff bytes is d9, so the result is 12 34, eleven ff, then d9 00 00 with a trailing
     * space. Any non-hex pair throws NumberFormatException.
     */
    public String formatSN(String sn){
        int len = sn.length();
        StringBuffer sb = new StringBuffer(32);
        if(len > 26){
            sn = sn.substring(0, 26);
        }
        sb.append(sn);

        // For a serial longer than 26 digits this is negative, so nothing is padded after the cut.
        int xlen = 26 - len;
        while (xlen > 0){
            sb.append("f");
            xlen--;
        }

        int check = 0;
        // The first byte seeds the check, and every later byte of the 13 is XORed into it.
        for(int i = 0; i < 26; i = i + 2){
            if(i == 0){
                check = Integer.parseInt(sb.substring(i, i + 2), 16);
                continue;
            }
            check = check ^ Integer.parseInt(sb.substring(i, i + 2), 16);
        }
        // Keeps the check byte two digits wide, so a check of 9 is written as 09.
        if(check < 16){
            sb.append(0);
        }
        sb.append(Integer.toHexString(check));
        sb.append("0000");

        String s = sb.toString();
        // Splits the 32 digits into spaced byte pairs, leaving a space after the last pair.
        s = s.replaceAll("..", "$0 ");
        return s;
    }

    //read device data
    public boolean writeGetData() {
        if(!this.isReady()){
            return false;
        }
        handler.writeCipherCode(CipherCommands.getDataCommand);
        return true;
    }

    //get battery level info
    public boolean writeGetBattery() {
        if(!this.isReady()){
            return false;
        }
        handler.writeCipherCode(CipherCommands.batteryCommand);
        return true;
    }

    //get ksn
    public boolean writeGetKSN() {
        if(!this.isReady()){
            return false;
        }
        handler.writeCipherCode(CipherCommands.getKsnCommand);
        return true;
    }

    //reset
    public boolean writeReset(int slot) {
        if(!this.isReady()){
            return false;
        }
        // The slot is written as one hex byte, so writeReset(SLOT_RF) sends the reset prefix
        // followed by 05.
        handler.writeCipherCode(CipherCommands.resetPrefix+" "+getHexString(slot));
        return true;
    }

    //off
    public boolean writeOff(int slot) {
        if(!this.isReady()){
            return false;
        }
        handler.writeCipherCode(CipherCommands.offPrefix+" "+getHexString(slot));
        return true;
    }

    //ic reset
    public boolean writeICReset() {
        if(!this.isReady()){
            return false;
        }
        // Delegates to writeReset, which checks readiness again before sending.
        return writeReset(SLOT_IC);
    }

    public boolean writeICRandom() {
        if(!this.isReady()){
            return false;
        }
        handler.writeCipherCode(CipherCommands.icRandomCommand);
        return true;
    }

    //emv
    public boolean writeICEMV(){
        if(!this.isReady()){
            return false;
        }
        handler.writeCipherCode(CipherCommands.icEmvCommand);
        return true;
    }

    //ic off
    public boolean writeICOff() {
        if(!this.isReady()){
            return false;
        }
        return writeOff(SLOT_IC);
    }

    //apdu-icc
    public boolean writeAPDU(String data){
        // Defaults to slot 0, which is SLOT_IC, and then to plain write and plain read through the
        // next overload.
        return writeAPDU(0, data);
    }

    public boolean writeAPDU(int slot, String data){
        return writeAPDU(APDU_WP_RP, slot, data);
    }

    /**
     * write apdu cmd
     * @param type APDU_WP_RP, APDU_WP_R3DES, APDU_WP_RDUKPT, APDU_W3DES_R3DES, APDU_WDUKPT_RDUKPT, APDU_W3DES_RP, APDU_WDUKPT_RP
     * @param slot card slot, such as SLOT_IC
     * @param data apdu cmd data, hex bytes split by spaces
     * @return return writing result, true for success; false for fail
     */
    public boolean writeAPDU(int type, int slot, String data){
        if(!this.isReady()){
            return false;
        }
        // buildApdu throws IllegalArgumentException for an unknown type, so the exception reaches
        // the caller and no frame is sent.
        handler.writeCipherCode(buildApdu(type, slot, data));
        return true;
    }

    //get reader's sn
    public String getSN() {
        if(!this.isReady()){
            return null;
        }
        return handler.getDataWithCipherCode(CipherCommands.getSnCommand);
    }

    //get reader's battery info
    public String getBattery() {
        if(!this.isReady()){
            return null;
        }
        return handler.getDataWithCipherCode(CipherCommands.batteryCommand);
    }

    //get reader's ksn
    public String getKSN() {
        if(!this.isReady()){
            return null;
        }
        return handler.getDataWithCipherCode(CipherCommands.getKsnCommand);
    }

    //reset
    public String reset(int slot) {
        if(!this.isReady()){
            return null;
        }
        // Unlike writeReset, this waits for the reader and returns its reply as given.
        return getDataWithCipherCode(CipherCommands.resetPrefix+" "+getHexString(slot));
    }

    //off
    public String off(int slot) {
        if(!this.isReady()){
            return null;
        }
        return getDataWithCipherCode(CipherCommands.offPrefix+" "+getHexString(slot));
    }

    //ic reset
    public String icReset() {
        if(!this.isReady()){
            return null;
        }
        return reset(SLOT_IC);
    }

    public String icRandom() {
        if(!this.isReady()){
            return null;
        }
        return getDataWithCipherCode(CipherCommands.icRandomCommand);
    }

    //emv
    public String icEMV() {
        if(!this.isReady()){
            return null;
        }
        return getDataWithCipherCode(CipherCommands.icEmvCommand);
    }

    //ic off
    public String icOff() {
        if(!this.isReady()){
            return null;
        }
        return off(SLOT_IC);
    }

    //apdu-icc
    public String getDataWithAPDU(String data){
        return getDataWithAPDU(0, data);
    }

    /** The APDU as its header, Lc and data, and Le; the reply as getDataWithAPDU(int, String) gives it. */
    public String getDataWithAPDU(int slot, Apdu_Send apdu){
        // Assembles the hex APDU from the command header bytes, then Lc and the first Lc data
        // bytes when Lc is above zero, then Le. Example: header 00 a4 04 00, Lc 2, data 3f 00 and
        // Le 0 give 00a40400023f0000. Arrays.copyOf pads with zero bytes if the data is shorter
        // than Lc.
        StringBuilder sb = new StringBuilder(StringUtils.convertBytesToHex(apdu.getCommand()));
        if(apdu.getLC() > 0){
            sb.append(toHexByte(apdu.getLC()));
            sb.append(StringUtils.convertBytesToHex(Arrays.copyOf(apdu.getDataIn(), apdu.getLC())));
        }
        sb.append(toHexByte(apdu.getLE()));
        // spaceHex leaves a trailing space, which buildApdu trims off before framing.
        return getDataWithAPDU(slot, spaceHex(sb.toString()));
    }

    /** The reader's transaction counter, unspaced: its status byte 38, then four bytes, lowest first. */
    public String tposGetCount(){
        if(!this.isReady()){
            return null;
        }
        String reply = getDataWithCipherCode(CipherCommands.getCountCommand);
        return reply == null ? null : reply.replace(" ", "");
    }

    public String getDataWithAPDU(int slot, String data){
        return getDataWithAPDU(APDU_WP_RP, slot, data);
    }

    public String getDataWithAPDU(int type, int slot, String data){
        if(!this.isReady()){
            return null;
        }
        // The reply is turned into unspaced hex before the masked-reply test, so both transport
        // forms are handled alike.
        String apduResult = handler.getDataWithCipherCode(buildApdu(type, slot, data));
        if(apduResult == null){
            return apduResult;
        }
        apduResult = apduResult.replaceAll(" ", "");

        //encrypted response
        if(apduResult.endsWith(endTag)){
            int[] fromTag = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            int i = 0;
            String tmp = apduResult.replaceAll("..", "$0 ");
            String[] hexs = tmp.split(" ");
            int len = Integer.parseInt(hexs[0], 16);
            int[] fromData = new int[len + 1 + 2];
            for(i = 0; i < fromData.length; i++){
                fromData[i] = Integer.parseInt(hexs[i], 16);
            }

            int pre = fromData[0];
            int xorMask = 0;
            int mod = 0;
            // Chained unmasking: each byte is XORed with the byte before it as it arrived, not as
            // unmasked, combined with the fromTag entry picked by position modulo 8. pre carries
            // that arrived value forward to the next step.
            for(i = 0; i < len + 2; i++){
                mod = i % 8;
                int tag = fromTag[mod];
                xorMask = pre ^ tag;
                pre = fromData[i + 1];
                fromData[i + 1] = fromData[i + 1] ^ xorMask;
            }

            // Only the L+3 processed bytes are rewritten; any bytes after them keep their received
            // text.
            for(i = 0; i <= len + 2; i++){
                String val = Integer.toHexString(fromData[i]);
                hexs[i] = val;
            }
            // toHexString drops a leading zero, so one-digit values get it back here; every value
            // is below 256, so none comes out wider than two digits.
            for(i = 0; i < hexs.length; i++){
                if(hexs[i].length() != 2){
                    hexs[i] = "0"+hexs[i];
                }
            }
            StringBuffer sb = new StringBuffer();
            for(i = 0; i < hexs.length; i++){
                sb.append(hexs[i]);
            }
            apduResult = sb.toString();
            apduResult = apduResult.trim();
            // Splitting on the end tag keeps only the text before its first appearance.
            String[] tagDatas = apduResult.split(endTag);
            apduResult = tagDatas[0];
        }
        Log.i("SerialReader", "Apdu resp : "+apduResult);
        return apduResult;
    }

    /**
     * Wraps the caller's spaced hex data into an APDU frame: frame length, two sub-command bytes
     * chosen by type, slot byte, a count or header byte, then the data. Example: type APDU_WP_RP,
     * slot 0 and data 00 84 00 00 08 give 09 07 03 00 05 00 84 00 00 08. Here 05 counts the five
     * data bytes, and 09 adds the four bytes in front of them.
     */
    private String buildApdu(int type, int slot, String data){
        //first hex byte of the data
        String header = data.substring(0, 3).trim();

        // For the four modes that write encrypted, the first byte is cut from the data and later
        // placed where the plain modes put the byte count.
        if(type!= APDU_WP_RP && type != APDU_WP_R3DES && type != APDU_WP_RDUKPT){
            data = data.substring(3);
        }

        StringBuffer sb = new StringBuffer();
        // The byte count is (characters + 1) / 3 for single-spaced hex. When the count plus 4
        // reaches 255, the length is written as ff followed by the excess, so 256 data bytes give
        // 260, written as ff 05.
        sb.append((((data.trim().length())+1)/3) + 4 >= 255 ? getHexString(255)+" "+getHexString(((data.trim().length())+1)/3 + 4 - 255) : getHexString(((data.trim().length())+1)/3 + 4)).append(" ");
        if(type ==  APDU_WP_RP){
            sb.append("07 03").append(" ");
        }else if(type ==  APDU_WP_R3DES){
            sb.append("07 08").append(" ");
        }else if(type ==  APDU_WP_RDUKPT){
            sb.append("07 09").append(" ");
        }else if(type ==  APDU_W3DES_R3DES){
            sb.append("07 04").append(" ");
        }else if(type ==  APDU_WDUKPT_RDUKPT){
            sb.append("07 06").append(" ");
        }else if(type ==  APDU_W3DES_RP){
            sb.append("07 10").append(" ");
        }else if(type ==  APDU_WDUKPT_RP){
            sb.append("07 11").append(" ");
        }else{
            throw new IllegalArgumentException("Type invalid!");
        }

        sb.append(getHexString(slot)).append(" ");

        if(type ==  APDU_WP_RP || type ==  APDU_WP_R3DES || type ==  APDU_WP_RDUKPT){
            int len = ((data.trim().length())+1)/3;
            // The count field holds one byte, so it is capped at ff.
            if(len >= 255){
                len = 255;
            }
            sb.append(getHexString(len));
        }else{
            sb.append(header);
        }

        sb.append(" ").append(data.trim());
        return sb.toString();
    }

    /**
     * Plain pass-through with no readiness check, so methods that rely on it directly send even
     * when the reader is not ready.
     */
    public String getDataWithCipherCode(String code){
        return handler.getDataWithCipherCode(code);
    }

    //get data encry or decry
    public String getDataWithM1CipherCode(String data, String enableOrDisable){
        // Puts 20 in front of the data for plaintext or 21 for DUKPT, then adds a one-byte count
        // and spaces the pairs. Example: plaintext with data 0102 gives 03 20 01 02 with a
        // trailing space. Any other mode string returns null without sending.
        if(enableOrDisable.equals(M1Helper._PLAINTEXT)){
            StringBuffer sb = new StringBuffer();
            data = "20"+data.trim();
            // Counts of 15 bytes or less get a leading zero so the count stays two digits wide.
            String tmp = ((data.length())/2) > 15 ? Integer.toHexString((data).length()/2) : "0"+Integer.toHexString((data).length()/2);
            sb.append(tmp+" ");
            sb.append(data.replaceAll("(.{2})", "$1 "));
            String dataWithModify = sb.toString();
            return handler.getDataWithCipherCode(dataWithModify);
        } else if (enableOrDisable.equals(M1Helper._DUKPT)) {
            StringBuffer sb = new StringBuffer();
            data = "21"+data.trim();
            String tmp = ((data.length())/2) > 15 ? Integer.toHexString((data).length()/2) : "0"+Integer.toHexString((data).length()/2);
            sb.append(tmp+" ");
            sb.append(data.replaceAll("(.{2})", "$1 "));
            String dataWithModify = sb.toString();
            return handler.getDataWithCipherCode(dataWithModify);
        }
        return null;
    }

    //Enter the password from the main device
    public String pinOpen(int type){
        if(type != PIN_TYPE_PLAIN_TEXT && type != PIN_TYPE_3DES && type != PIN_TYPE_DUKPT){
            throw new IllegalArgumentException("Pin support plain text/3DES/DUKPT, plz use PIN_TYPE_PLAIN_TEXT/PIN_TYPE_3DES/PIN_TYPE_DUKPT");
        }
        // Frame is the pin-open prefix, the type as one hex byte, then 00, so PIN_TYPE_3DES gives
        // 01 00 after the prefix.
        return getDataWithCipherCode(CipherCommands.pinOpenPrefix + " " + getHexString(type) + " " + getHexString(0));
    }
    public String bluetoothPinOpen(String DataBlock){
        // The data block itself must equal one of the three PinPadEvent constants, and it is sent
        // unchanged as the whole command.
        if(!PinPadEvent.PIN_TYPE_3DES.equals(DataBlock) && !PinPadEvent.PIN_TYPE_DUKPT.equals(DataBlock) && !PinPadEvent.PIN_TYPE_PLAIN.equals(DataBlock)){
            throw new IllegalArgumentException("Pin support plain text/3DES/DUKPT, plz use PIN_TYPE_PLAIN_TEXT/PIN_TYPE_3DES/PIN_TYPE_DUKPT");
        }
        return getDataWithCipherCode(DataBlock);
    }
    //turn off the password from the keyboard
    public String pinClose(){
        return getDataWithCipherCode(CipherCommands.pinCloseCommand);
    }

    //Wipe the password from the keyboard
    public String clearPinData() {
        return getDataWithCipherCode(CipherCommands.clearPinCommand);
    }

    //Get the password typed from the keyboard
    public String getPinData() {
        String result = getDataWithCipherCode(CipherCommands.getPinDataCommand);
        if(result == null){
            return null;
        }

        // The reply is turned into spaced form so the prefix test and token split work for either
        // transport.
        result = spacedReply(result);
        // Only a reply led by 23 ff carries a PIN; any other reply gives null.
        if(!result.startsWith("23 ff")){
            return null;
        }

        String[] pinStr = result.split(" ");
        int len = 0;
        try {
            len = Integer.parseInt(pinStr[2], 16);
        } catch (Exception e) {
            return null;
        }

        if(len <= 0){
            return null;
        }

        StringBuffer sb = new StringBuffer();
        // Each following byte becomes one character. The loop also stops at the end of the reply,
        // so a short reply yields fewer characters. Example: 23 ff 04 31 32 33 34 gives 1234.
        for(int i = 0; i < len && i + 3 < pinStr.length; i++){
            sb.append((char)(Integer.parseInt(pinStr[i+3], 16)));
        }
        return sb.toString();
    }

    //Number of PIN pads entered
    public int getPinCount() {
        String result = getDataWithCipherCode(CipherCommands.getPinCountCommand);
        if(result == null){
            return 0;
        }

        result = spacedReply(result);
        // The trailing space makes a reply of just the byte 01 fail this test, so a count is read
        // only when a second byte exists; for example, 01 05 gives 5.
        if(!result.startsWith("01 ")){
            return 0;
        }

        String[] pinStr = result.split(" ");
        try {
            return Integer.parseInt(pinStr[1], 16);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Two digits for values up to 255, so 10 gives 0a; larger values come out wider, and negative
     * ones as eight digits.
     */
    public static String getHexString(int i){
        String val = Integer.toHexString(i);
        if(val.length() == 1){
            val = "0"+val;
        }
        return val;
    }

    /**
     * True only for a non-null handler that reports power on. Callers that check it send nothing
     * and return false or null when it fails.
     */
    private boolean isReady(){
        if(handler == null || !handler.isPowerOn()){
            return false;
        }
        return true;
    }

    //write PAN
    public boolean writePAN(String pan){
        if(!this.isReady()){
            return false;
        }
        // The length byte counts the PAN's space-separated bytes plus one, so 12 34 56 gives 04.
        int panLen = pan.trim().split(" ").length + 1;

        StringBuffer sb = new StringBuffer();
        sb.append(getHexString(panLen)).append(CipherCommands.panSeparator).append(pan);
        handler.writeCipherCode(sb.toString());
        return true;
    }

    //get encrypted ksn
    public String getEncryptKSN(){
        if(!this.isReady()){
            return null;
        }
        return handler.getDataWithCipherCode(CipherCommands.getEncryptKsnCommand);
    }

    //get encrypted pin block
    public String getEncryptedPIN(String pan, String pin){
        if(!this.isReady()){
            return null;
        }
        int panLen = 2;
        String str = "";
        int pinLenType = 0;
        // With a PAN of 13 or more characters, the 12 characters before the last one are used and
        // the type byte becomes 0c. A shorter or null PAN sends only the PIN with type byte 00.
        // Example: PAN 1234567890123456 gives 456789012345.
        if(pan != null && pan.length() >= 13){
            str = pan.substring(pan.length() - 13, pan.length() - 1);
            panLen = 15;
            pinLenType = 12;
        }else{
            panLen += 1;
        }
        // The frame length byte counts the pin's own digits and the closing 00: 20 with a PAN and
        // a 4-digit pin, 8 without a PAN.
        panLen += pin.length() + 1;

        StringBuffer sb = new StringBuffer();
        // The PAN part and the PIN are sent as the hex that StringUtils.convertStringToHex gives
        // for them, spaced, and closed with a 00 byte.
        sb.append(getHexString(panLen)).append(" ").append(CipherCommands.encryptedPinPrefix).append(getHexString(pinLenType)).append(" ").append(StringUtils.convertStringToHex(str+pin).replaceAll("..", "$0 ")).append("00");
        return handler.getDataWithCipherCode(sb.toString());
    }

    //sign in with mac
    public boolean writeSignIn(String racMac){
        // A null or odd-length MAC is refused before sending, because the value is split into hex
        // pairs.
        if(!this.isReady() || racMac == null || racMac.length() % 2 != 0){
            return false;
        }
        String result = handler.getDataWithCipherCode("2a "+CipherCommands.signInPrefix+racMac.replaceAll("..", "$0 ").trim());
        // Sign-in counts as done only when the reply starts with 00.
        if(result != null && result.startsWith("00")){
            return true;
        }else{
            return false;
        }
    }

    /**
     * set ic detect
     * @param open true for open detect; false for closing detect
     * @return boolean
     */
    public boolean writeICDetect(boolean open){
        if(!this.isReady()){
            return false;
        }
        String openCmd = CipherCommands.icDetectOnCommand;
        String closeCmd = CipherCommands.icDetectOffCommand;

        String data = handler.getDataWithCipherCode(open ? openCmd : closeCmd);
        // A null reply stays null through spacedReply and is treated as failure.
        data = spacedReply(data);
        if(data == null || data.startsWith("32 3f 00 00 00") || data.startsWith("33 3f 00 00 00") || data.startsWith("ff 3f 00 00 00")){
            return false;
        }

        // Only a reply led by 6f 6b 3f 00 00 00 counts as success; the listed error prefixes and
        // any other reply give false.
        if(data.startsWith("6f 6b 3f 00 00 00")){
            return true;
        }
        return false;
    }

    //plain mac
    public String getMacBlock(String macData){
        // Passes the sixteen-digit key that the two-argument form checks for, so the padded data
        // is sent without the XOR step.
        return getMacBlock("0000000000000000", macData);
    }

    //des mac
    public String getMacBlock(String key, String macData){
        if(!this.isReady()){
            return null;
        }
        // The key must be a multiple of 16 hex digits, yet only its first 8 bytes take part in the
        // XOR below.
        if(key.length() % 16 != 0){
            return null;
        }

        StringBuffer sb = new StringBuffer(macData);
        int len = sb.length();
        // Pads the data with 00 bytes to a multiple of 16 hex digits (8 bytes); for example, 20
        // digits get 12 more, giving 32.
        int padDigits = len % 16;
        if(padDigits != 0){
            padDigits = 16 - len % 16;
            for(int i = 0; i < padDigits / 2; i++){
                sb.append("00");
            }
        }

        StringBuffer macContent = new StringBuffer();
        // With any other key, the first 8 data bytes are XORed with the key's first 8 bytes, and
        // the rest of the data is sent unchanged.
        if(!key.equals("0000000000000000")){
            byte[] desKey = StringUtils.convertHexToBytes(key);
            byte[] desVal = StringUtils.convertHexToBytes(sb.substring(0, 16));
            byte[] newKey = new byte[8];
            for(int i = 0; i < 8; i++){
                newKey[i] = (byte) (desVal[i] ^ desKey[i]);
            }
            macContent.append(StringUtils.convertBytesToHex(newKey));
            if(sb.toString().length() > 16){
                macContent.append(sb.substring(16));
            }
        }else{
            macContent.append(sb.toString());
        }

        // The frame length is the data bytes plus 4, and the data length also goes in as two
        // bytes, high byte first. Example: 32 digits are 16 bytes, so slen is 14, followed by 00
        // 10.
        int slen = ((sb.toString()).length() / 2) + 4;
        int lenbit2 = (sb.toString()).length() / 2 / 256;
        int lenbit3 = (sb.toString()).length() / 2 % 256;

        String resp = handler.getDataWithCipherCode(getHexString(slen)+" "+CipherCommands.macPrefix+getHexString(lenbit2)+" "+getHexString(lenbit3)+" "+macContent.toString().replaceAll("..", "$0 ").trim());

        return resp;
    }

    //write tmk
    public boolean writeTMK(String tmk){
        // A null or odd-length key is refused before sending.
        if(!this.isReady() || tmk == null || tmk.length() % 2 != 0){
            return false;
        }
        try{
            String resp = handler.getDataWithCipherCode("12 "+CipherCommands.tmkPrefix+tmk.replaceAll("..", "$0 ").trim());
            // Success needs a reply led by 00. Any other reply is logged, and any exception is
            // caught, so both of those cases end in false.
            if(resp != null && resp.startsWith("00")){
                return true;
            }else{
                Log.d("writeTMK", resp+"");
                return false;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * detect rf card
     * @return boolean, true for card exist; false for card no exist
     */
    public boolean writeDetectCard(){
        if(!this.isReady()){
            return false;
        }
        String data = handler.getDataWithCipherCode(CipherCommands.detectCardCommand);
        data = spacedReply(data);
        // The whole normalised reply must be exactly 00 3f; any extra byte, or a null reply, gives
        // false.
        if("00 3f".equals(data)){
            return true;
        }else{
            return false;
        }
    }

    /**
     * open check chip card function
     * @return boolean, true if the command was sent
     */
    public boolean writeCheckChipCard(){
        if(!this.isReady()){
            return false;
        }
        // Send-only; true means the command was written, not that the reader accepted it.
        handler.writeCipherCode(CipherCommands.checkChipCardCommand);
        return true;
    }

    /**
     * close check chip card function
     * @return boolean, true if the command was sent
     */
    public boolean writeUnCheckChipCard(){
        if(!this.isReady()){
            return false;
        }
        handler.writeCipherCode(CipherCommands.uncheckChipCardCommand);
        return true;
    }

    //open
    public String blePinOpen(String card){
        // Needs at least 13 characters; shorter input returns null before sending.
        if(card.length() < 13){
            return null;
        }
        StringBuffer cmdContent = new StringBuffer();
        // Takes the 12 characters before the last one, so the frame always carries length byte 10
        // (12 plus 4) and count byte 0c.
        String cardData = card.substring(card.length() - 13, card.length() - 1);
        cmdContent.append(getHexString(cardData.length()+4)).append(" ");
        cmdContent.append("03 00 01 ").append(getHexString(cardData.length())).append(" ");

        // The 12 characters go out as the hex from StringUtils.convertStringToHex, spaced and
        // trimmed.
        cmdContent.append(StringUtils.convertStringToHex(cardData).replaceAll("..", "$0 ").trim());
        return getDataWithCipherCode(cmdContent.toString());
    }

    public String blePinClose(){
        return getDataWithCipherCode("02 03 01");
    }
    //Set up payment amount
    public String setAmount(int amountInt){
        // Builds the 13 bytes that the leading 0D announces: 07 05 00, then the device's current
        // date as yyMMdd and time as HHmmss, each two digits written as one byte, then the amount
        // as four bytes. Locale.US keeps the digits ASCII.
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd HHmmss", Locale.US);
        String pDate = formatter.format(new Date());
        String[] dateTime = pDate.split(" ");
        String authDate = dateTime[0];
        String authTime = dateTime[1];

        StringBuffer sb = new StringBuffer();
        sb.append("0D").append(" ");
        sb.append("07 05").append(" ");
        sb.append("00").append(" ");
        sb.append(authDate.replaceAll("..", "$0 "));
        sb.append(authTime.replaceAll("..", "$0 "));
        String hexStr4Amount = Integer.toHexString(amountInt);
        StringBuffer sbBuffer = new StringBuffer();
        // Left-pads the hex amount to eight digits, so 1234, which is 4d2, is sent as 00 00 04 d2;
        // a negative amount already has eight digits.
        for(int i = 0; i < 8 - hexStr4Amount.length(); i++){
            sbBuffer.append("0");
        }
        sbBuffer.append(hexStr4Amount);
        sb.append(sbBuffer.toString().replaceAll("..", "$0 "));
        // The reply is returned whatever it starts with, so callers judge success themselves.
        String result = getDataWithCipherCode(sb.toString().trim());
        if (null != result) {
            if (result.startsWith("00"))
                return result;
        }
        return result;
    }


    /**
     * When the reader and the OTG data line are used, OTG needs to set two modes, the keyboard output mode and the software read data mode.
     * The software read data mode is the method used by SDK by default. Use the set "OTG Keyboard Output Mode"
     *
     * @param mode
     *            one of OTG_KEYBOARD_OUTPUT_MODE, OTG_SOFTWARE_READ_MODE.
     */
    public void setOtgKeyboardMode(int mode) {
        if(!isReady()){
	        return ;
        }
        // Any mode other than the two OTG constants sends nothing.
        if (mode == OTG_SOFTWARE_READ_MODE)
        {
            handler.writeCipherCode("02 0f 00");
        }
        else if (mode == OTG_KEYBOARD_OUTPUT_MODE)
        {
            handler.writeCipherCode("02 0f 01");
        }
    }

    /**
     * set up emv AID
     * @param aid emvAid
     * @return boolean
     */
    public boolean loadEMVAid(EMVApp aid, int setAidNum){
        if(!isReady()){
            return false;
        }
        if (aid == null)
        {
            return false;
        }
        // The AID slot index must be 0 to 49.
        if (!(setAidNum >= 0 && setAidNum <= 49))
        {
            return false;
        }

        String AppName = aid.getAppName();
        String AID = aid.getAID();
        String SelFlag = toHexByte(aid.getSelFlag());
        String backupFlag = toHexByte(aid.getPriority());
        String TargetPer = toHexByte(aid.getTargetPer());
        String MaxTargetPer = toHexByte(aid.getMaxTargetPer());
        String FloorLimitCheck = toHexByte(aid.getFloorLimitCheck());
        // Limits are hex-encoded, then left-padded to eight digits (four bytes), so a limit whose
        // hex is 1388 becomes 00001388.
        String FloorLimit = padTo8(toHexByte(aid.getFloorLimit()));
        String Threshold = padTo8(toHexByte(aid.getThreshold()));
        String TACDenial = aid.getTACDenial();
        String TACOnline = aid.getTACOnline();
        String TACDefault = aid.getTACDefault();
        String AcquierId = aid.getAcquierId();
        String DDOL = aid.getDDOL();
        String Version = aid.getVersion();

        if (AppName == null)
        {
            return false;
        }
        if (AID == null)
        {
            return false;
        }
        // Single-byte fields must encode to exactly two hex digits, or the AID is refused.
        if (SelFlag == null || SelFlag.length() != 2)
        {
            return false;
        }
        if (backupFlag == null || backupFlag.length() != 2)
        {
            return false;
        }
        if (TargetPer == null || TargetPer.length() != 2)
        {
            return false;
        }
        if (MaxTargetPer == null || MaxTargetPer.length() != 2)
        {
            return false;
        }
        if (FloorLimitCheck == null || FloorLimitCheck.length() != 2)
        {
            return false;
        }
        if (toHexByte(aid.getFloorLimit()) == null || toHexByte(aid.getFloorLimit()).length() > 8)
        {
            return false;
        }
        if (toHexByte(aid.getThreshold()) == null || toHexByte(aid.getThreshold()).length() > 8)
        {
            return false;
        }
        // Each TAC may be up to six bytes and is left-padded with zeros to twelve digits.
        if (TACDenial == null || TACDenial.length() / 2 > 6)
        {
            return false;
        }
        TACDenial = padLeft(TACDenial, 12);
        if (TACOnline == null || TACOnline.length() / 2 > 6)
        {
            return false;
        }
        TACOnline = padLeft(TACOnline, 12);
        if (TACDefault == null || TACDefault.length() / 2 > 6)
        {
            return false;
        }
        TACDefault = padLeft(TACDefault, 12);
        // AcquierId must be exactly six bytes and DDOL exactly four; unlike the TACs, neither is
        // padded.
        if (AcquierId == null || AcquierId.length() != 12)
        {
            return false;
        }
        if (DDOL == null || DDOL.length() != 8)
        {
            return false;
        }
        if (Version == null || Version.length() > 6)
        {
            return false;
        }
        Version = padLeft(Version, 6);

        // Fields are joined unspaced in a fixed order, with constant bytes between them; the AID
        // length appears twice, once before the AID and once after the 29 byte.
        String cmd = "070500" + toHexByte(setAidNum) + toHexByte(AppName.length() / 2) + AppName + toHexByte(AID.length() / 2) + AID + "29" + toHexByte(AID.length() / 2) + SelFlag + backupFlag + "00" + TargetPer + MaxTargetPer
                + FloorLimitCheck + "0000" + FloorLimit + Threshold + TACDenial + TACOnline + TACDefault + AcquierId + toHexByte(DDOL.length() / 2) + DDOL + "0003" + Version;
        // The body length in bytes goes in front, and the whole frame is spaced before sending.
        String sData = toHexByte(cmd.length() / 2) + cmd;

        String result = handler.getDataWithCipherCode(spaceHex(sData));

        if (result != null)
        {
            String strErr = result.replace(" ", "");
            // The AID counts as loaded only if the reply begins with 003f, spaces ignored.
            if (strErr.startsWith("003f"))
            {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Modify EMVCAPK data - reader set public key
     * @param capk emvCapk
     * @param capkindex capk index
     * @return boolean
     */
    public boolean loadEMVCapk(EMVCapk capk, int capkindex) {
        if (!isReady()) {
            return false;
        }

        // The CAPK slot index must be 0 to 29.
        if (!(capkindex >= 0 && capkindex <= 29)) {
            return false;
        }

        if (capk == null) {
            return false;
        }

        String RID = capk.getRID();
        String KeyID = toHexByte(capk.getKeyID());
        String Exp = capk.getExponent();
        String Modul = capk.getModul();
        String ExpDate = capk.getExpDate();
        String CheckSum = capk.getCheckSum();

        if (RID == null || RID.length() != 10) {
            return false;
        }

        if (KeyID == null || KeyID.length() != 2) {
            return false;
        }

        // The exponent is at most six hex digits and is padded to six.
        if (Exp == null || Exp.length() >= 7)
        {
            return false;
        }
        Exp = padLeft(Exp, 6);

        if (Modul == null || Modul.length() % 2 != 0) {
            return false;
        }

        if (ExpDate == null || ExpDate.length() != 6) {
            return false;
        }

        // The checksum must be exactly twenty bytes.
        if (CheckSum == null || CheckSum.length() / 2 != 20) {
            return false;
        }

        // The header frame carries the modulus length but not the modulus itself; the modulus
        // follows in later frames only after this one is accepted.
        String cmd = "070600" + toHexByte(capkindex) + "09" + capk.getRID() + toHexByte(capk.getKeyID()) + "0000" + toHexByte(capk.getModul().length() / 2) + "1b03" + Exp
                        + capk.getExpDate() + capk.getCheckSum();
        String sData = toHexByte(cmd.length() / 2) + cmd;

        String result = handler.getDataWithCipherCode(spaceHex(sData));

        if (result != null) {
            String strErr = result.replace(" ", "");
            if (strErr.startsWith("003f")) {

                // the modulus is sent in chunks of at most 90 bytes
                int modulLen = Modul.length();
                // With 180 hex digits (0xB4) per chunk, a modulus of up to 180 digits takes one
                // frame, 181 to 360 take two, and 361 to 540 take three; a longer modulus returns
                // false. The last sub-header byte counts 00, 01, 02 with the chunk.
                if (modulLen < 0xB5) {
                    String cmdSub = "07060100" + toHexByte(modulLen / 2) + Modul;
                    String sDataSub = toHexByte(cmdSub.length() / 2) + cmdSub;
                    String resultB = handler.getDataWithCipherCode(spaceHex(sDataSub));


                    if (resultB != null) {
                        String strErrB = resultB
                                .replace(" ", "");
                        if (strErrB.startsWith("003f")) {
                            return true;
                        }
                        return false;
                    }
                    return false;
                } else if ((modulLen) > 0xB4 && (modulLen) < 0x169) {

                    // Example: a 256-digit modulus goes as 180 digits, then 76 digits (38 bytes).
                    // The first chunk must be answered with 013f, and the last with 003f.
                    String Modul1 = Modul.substring(0, 0xB4);
                    String Modul2 = Modul.substring(0xB4);
                    String cmd1 = "07060100" + toHexByte(90) + Modul1;
                    String cmd2 = "07060101" + toHexByte(Modul2.length() / 2) + Modul2;

                    String sData1 = toHexByte(cmd1.length() / 2) + cmd1;
                    String resultModul1 = handler.getDataWithCipherCode(spaceHex(sData1));

                    if (resultModul1 != null) {

                        String strErrM1 = resultModul1.replace(" ", "");
                        if (strErrM1.startsWith("013f")) {

                            String sData2 = toHexByte(cmd2.length() / 2) + cmd2;
                            String resultModul2 = handler.getDataWithCipherCode(spaceHex(sData2));

                            if (resultModul2 != null) {
                                String strErrM2 = resultModul2.replace(" ", "");
                                if (strErrM2.startsWith("003f")) {
                                    return true;
                                }
                            }
                        }
                    }
                    return false;
                } else if (modulLen > 360 && modulLen < 541) {
                    // Example: 512 digits split as 180, 180 and 152. Both earlier chunks need
                    // 013f, and only the third may end the load with 003f.
                    String Modul1 = Modul.substring(0, 0xB4);
                    String Modul2 = Modul.substring(0xB4, 360);
                    String Modul3 = Modul.substring(360);
                    String cmd1 = "07060100" + toHexByte(90) + Modul1;
                    String cmd2 = "07060101" + toHexByte(90) + Modul2;
                    String cmd3 = "07060102" + toHexByte(Modul3.length() / 2) + Modul3;

                    String sData1 = toHexByte(cmd1.length() / 2) + cmd1;
                    String resultModul1 = handler.getDataWithCipherCode(spaceHex(sData1));

                    if (resultModul1 != null) {
                        String strErrM1 = resultModul1.replace(" ", "");
                        if (strErrM1.startsWith("013f")) {

                            String sData2 = toHexByte(cmd2.length() / 2) + cmd2;
                            String resultModul2 = handler.getDataWithCipherCode(spaceHex(sData2));

                            if (resultModul2 != null) {
                                String strErrM2 = resultModul2.replace(" ", "");
                                if (strErrM2.startsWith("013f")) {
                                    String sData3 = toHexByte(cmd3.length() / 2) + cmd3;
                                    String resultModul3 = handler.getDataWithCipherCode(spaceHex(sData3));

                                    if (resultModul3 != null) {
                                        String strErrM3 = resultModul3.replace(" ", "");
                                        if (strErrM3.startsWith("003f")) {
                                            return true;
                                        }
                                    }

                                }
                            }
                        }
                    }
                    return false;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * set up emv revocation data
     * @param revoc emvRevoc
     * @return boolean
     */
    public boolean loadEMVRevoc(EMVRevoc revoc, int index) {
        if (!isReady()) {
            return false;
        }

        if (revoc == null) {
            return false;
        }

        // Together with the later check, only indexes 0 to 15 pass.
        if (!(index >= 0 && index <= 29)) {
            return false;
        }

        String UCIndex = toHexByte(revoc.getUCIndex());
        String capkIndex = toHexByte(index);
        String RID = revoc.getUCRID();
        String UCCertSn = revoc.getUCCertSn();

        if (UCIndex == null || UCIndex.length() != 2) {
            return false;
        }

        if (RID == null || RID.length() != 10) {
            return false;
        }

        if (UCCertSn == null || UCCertSn.length() != 6) {
            return false;
        }

        if (!(index >= 0 && index <= 15)) {
            return false;
        }

        // Index, a fixed 09, RID, key index and certificate serial are joined unspaced, then the
        // body length is placed in front.
        String cmd = "070700" + capkIndex + "09"+RID + UCIndex + UCCertSn;
        String sData = toHexByte(cmd.length() / 2) + cmd;

        String result = handler.getDataWithCipherCode(spaceHex(sData));

        if (result != null) {
            String strErr = result.replace(" ", "");
            if (strErr.startsWith("003f")) {
                return true;
            }
            return false;
        }

        return false;
    }

    /**
     * set EMV parameters
     * @param emvP emvParams
     * @return boolean
     */
    public boolean loadEMVParam(EMVParam emvP) {
        if (!isReady()) {
            return false;
        }

        if (emvP == null) {
            return false;
        }

        String MerchName = emvP.getMerchName();

        String MerchCateCode = emvP.getMerchCateCode();
        String MerchId = emvP.getMerchId();

        String TermId = emvP.getTermId();
        String TerminalType = toHexByte(emvP.getTerminalType());
        String Capability = emvP.getCapability();

        String ExCapability = emvP.getExCapability();
        String CountryCode = emvP.getCountryCode();
        String TransCurrCode = emvP.getTransCurrCode();

        String TransType = toHexByte(emvP.getTransType());
        String TransCurrExp = toHexByte(emvP.getTransCurrExp());

        String TermIFDSn = emvP.getTermIFDSn();

        if (MerchName == null)
        {
            return false;
        }
        // Fixed widths in hex digits: MerchCateCode 4, MerchId 30, TermId 16, Capability 6,
        // ExCapability 10, CountryCode and TransCurrCode 4 each, TermIFDSn 16.
        if (MerchCateCode == null || MerchCateCode.length() != 4)
        {
            return false;
        }
        if (MerchId == null || MerchId.length() != 30)
        {
            return false;
        }
        if (TermId == null || TermId.length() != 16)
        {
            return false;
        }

        if (Capability == null || Capability.length() != 6)
        {
            return false;
        }
        if(ExCapability == null || ExCapability.length() != 10)
        {
            return false;
        }


        if (CountryCode == null || CountryCode.length() != 4)
        {
            return false;
        }

        if (TransCurrCode == null || TransCurrCode.length() != 4)
        {
            return false;
        }
        if (TerminalType == null || TerminalType.length() != 2)
        {
            return false;
        }
        if (TransCurrExp == null || TransCurrExp.length() != 2)
        {
            return false;
        }

        // The two-digit type must occur in 01,00,09, and since hex digits never include commas,
        // only 01, 00 and 09 pass.
        if (TransType == null || !"01,00,09".contains(TransType))
        {
            return false;
        }
        if (TermIFDSn == null || TermIFDSn.length() != 16)
        {
            return false;
        }

        // The merchant name goes in with its own byte count; the other fields are fixed-width and
        // joined unspaced in this order.
        String cmd = "070800" + toHexByte(MerchName.length() / 2) + MerchName + "35" + MerchCateCode + MerchId + TermId + TerminalType +Capability + ExCapability + TransCurrExp + CountryCode + TransCurrCode + TransType + "0101"
                + TermIFDSn + "000100" ;
        String sData = toHexByte(cmd.length() / 2) + cmd;

        String result = handler.getDataWithCipherCode(spaceHex(sData));

        if (result != null) {
            String strErr = result.replace(" ", "");
            // Unlike the other loaders, 003f may appear anywhere in the unspaced reply, not only
            // at its start.
            if (strErr.contains("003f")) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * start emv on the ic slot
     * @return boolean
     */
    @SuppressLint("SimpleDateFormat")
    public boolean icnewEMV() {
        if (!isReady())
            return false;

        // One Date feeds both formats, so the date and time match. The body is 0700, the slot
        // byte, three bytes of date, three bytes of time and 00000100, 13 bytes in all, so the
        // length byte is 0d.
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd", Locale.US);
        String date = dateFormat.format(now);

        dateFormat = new SimpleDateFormat("HHmmss", Locale.US);
        String time = dateFormat.format(now);

        String body1 = "0700" + toHexByte(SLOT_IC) + date +time+ "00000100";
        String cmd = toHexByte(body1.length() / 2) + body1;
        String result = handler.getDataWithCipherCode(spaceHex(cmd));

        if(result!=null){
            String strErr = result.replace(" ", "");
            if (strErr.startsWith("003f")) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Sends the fixed request and, if the reply contains 5a, strips its spaces. The byte at digits
     * 4 and 5 is the value length, and the value starts at digit 6. Every f digit in the value is
     * then removed, wherever it sits. A null reply, or one without 5a, gives an empty string.
     */
    public String readICCardNum(){
        String result = "";
        String cmd = "03 07 04 5A"; //get cardnum
        String ret = handler.getDataWithCipherCode(cmd);
        if(ret!=null && ret.contains("5a")){
            ret = ret.replace(" ", "");
            int lenhex = Integer.valueOf(ret.substring(4, 6), 16);
            // Example: length 08 gives reallen 22, the 16 digits after the three-byte header.
            int reallen = 3*2 + lenhex*2;
            String binRet = ret.substring(6, reallen);
            if(binRet.contains("f")){
                binRet = binRet.replace("f", "");
            }
            result = binRet;
        }
        return result;
    }

    public String readICExpdate(){
        String result = "";
        String cmd = "04 07 04 5F 24"; //get expiry date
        String ret = handler.getDataWithCipherCode(cmd);
        if(ret!=null && ret.replace(" ", "").contains("5f24")){
            ret = ret.replace(" ", "");
            // Here the length sits after three bytes, so 03 yields the six digits from position 8.
            int lenhex = Integer.valueOf(ret.substring(6, 8), 16);
            int reallen = 4*2 + lenhex*2;
            result = ret.substring(8, reallen);
        }
        return result;
    }

    public String readICCardHolder(){
        String result = "";
        String cmd = "04 07 04 5F 20"; //get card holder name
        String ret = handler.getDataWithCipherCode(cmd);
        if(ret!=null && ret.replace(" ", "").contains("5f20")){
            ret = ret.replace(" ", "");
            int lenhex = Integer.valueOf(ret.substring(6, 8), 16);
            int reallen = 4*2 + lenhex*2;
            result = ret.substring(8, reallen);
        }
        return result;
    }

    /**
     * Sends all tags in one frame: the tag bytes plus 2 as the length, then 07 04 and the tags.
     * For example, 5a and 5f24 give 05 07 04 5a 5f 24. The reply's first byte is its length L, and
     * the next L bytes are returned; a reply shorter than that throws.
     */
    public String readICCardByTags(String[] tags){
        // An empty array sends nothing and returns an empty string.
        if(tags.length == 0){
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<tags.length;i++) {
            sb.append(tags[i]);
        }
        String respData = handler.getDataWithCipherCode(toHexByte(sb.toString().length()/2+2)+" 07 04 "+spaceHex(sb.toString()));
        if(respData!=null){
            respData = respData.replace(" ", "");
            int lenhex = Integer.valueOf(respData.substring(0, 2), 16);
            int reallen = lenhex*2+2;
            String binRet = respData.substring(2, reallen);
            return binRet;
        }
        return "";
    }

    /**
     * Adds zeros on the left up to len; a string already that long or longer comes back unchanged.
     */
    private static String padLeft(String origStr, int len){
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<len-origStr.length(); i++){
            sb.append("0");
        }
        sb.append(origStr);
        String ret = sb.toString();
        return ret;
    }

    /**
     * Two digits for 0 to 255. Values above 255 give more digits, which the loaders' length checks
     * reject, and a negative value gives 0 plus eight digits.
     */
    private static String toHexByte(int origInt){
        String val = null;
        if (origInt > 15) {
            val = Integer.toHexString(origInt);
        } else {
            val = "0" + Integer.toHexString(origInt);
        }
        return val;
    }

    /**
     * The byte form relies on StringUtils for its two digits; if that throws, null is returned,
     * and the loaders' null checks reject it.
     */
    private static String toHexByte(byte b){
        String ret = null;
        try {
            final byte[] bytes = new byte[1];
            bytes[0] = b;
            ret = StringUtils.convertBytesToHex(bytes);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Null passes through so the loaders' checks can reject it; data longer than 8 digits is
     * returned unchanged.
     */
    private static String padTo8(String data){
        if(data != null){
            StringBuilder sb = new StringBuilder();
            for(int i = 0; i < 8 - data.length(); i++){
                sb.append("0");
            }
            sb.append(data);
            return sb.toString();
        }
        return null;
    }

    private static String spaceHex(String origStr){
        // Puts a space after each pair, leaving a trailing one, so 0a1b gives 0a 1b followed by a
        // space.
        String ret = origStr.replaceAll("(.{2})", "$1 ");
        return ret;
    }

    /** A reply in the spaced form of the audio reader, whether the transport spaced it or not. */
    private static String spacedReply(String reply){
        // Example: 0a1b and 0a 1b both come back as 0a 1b, and null stays null.
        return reply == null ? null : spaceHex(reply.replace(" ", "")).trim();
    }

    //ktc firmware interfaces
    public Map ktcCrossCertification(String factoryCrossCertification){
        // The ktc methods share one pattern. Each checks argument lengths in hex digits, puts a
        // command code in front, adds a length with prefixLength and sends the frame unspaced. The
        // result map carries ERROR_CODE 000000 on success, 100001 for bad input with nothing sent,
        // or 999999 with the raw reply as the message. Here the certificate must be 640 digits,
        // and the reply must begin with 00.
        Map backMap = new HashMap();
        if (HCBoolean.isEmpty(factoryCrossCertification)) {
            backMap.put(KtcResultKeys.ERROR_CODE, "100001");
            backMap.put(KtcResultKeys.ERROR_MSG, "invalid parameter,need 320 bytes");
            return backMap;
        }

        // 320 bytes
        if (factoryCrossCertification.length() != 640) {
            backMap.put(KtcResultKeys.ERROR_CODE, "100001");
            backMap.put(KtcResultKeys.ERROR_MSG, "invalid parameter,need 320 bytes");
            return backMap;
        }

        factoryCrossCertification = "f000" + factoryCrossCertification;
        factoryCrossCertification = prefixLength(factoryCrossCertification);
        String resp = handler.getDataWithCipherCode(factoryCrossCertification);

        if (!HCBoolean.isEmpty(resp) && resp.startsWith("00")) {
            backMap.put(KtcResultKeys.ERROR_CODE, "000000");
            backMap.put(KtcResultKeys.ERROR_MSG, "execute successful");
        }else{
            backMap.put(KtcResultKeys.ERROR_CODE, "999999");
            backMap.put(KtcResultKeys.ERROR_MSG, resp);
        }
        return backMap;
    }
    public Map ktcEncryptTransmitRandomNo(String cmd, String randomNo){
        Map backMap = new HashMap();
        // cmd must be two bytes and randomNo sixteen; the first failing check sets the message,
        // and nothing is sent.
        if (HCBoolean.isEmpty(cmd) || cmd.length() != 4) {
            backMap.put(KtcResultKeys.ERROR_CODE, "100001");
            backMap.put(KtcResultKeys.ERROR_MSG, "invalid parameter [cmd],need 2 bytes");
        }else if (HCBoolean.isEmpty(randomNo) || randomNo.length() != 32) {
            backMap.put(KtcResultKeys.ERROR_CODE, "100001");
            backMap.put(KtcResultKeys.ERROR_MSG, "invalid parameter [randomNo],need 16 bytes");
        }else{
            String param = "f001"+cmd+randomNo;

            param = prefixLength(param);
            String resp = handler.getDataWithCipherCode(param);
            // On success the reply is also returned unspaced under RESULT_DATA.
            if (!HCBoolean.isEmpty(resp) && resp.startsWith("00")) {
                backMap.put(KtcResultKeys.ERROR_CODE, "000000");
                backMap.put(KtcResultKeys.ERROR_MSG, "execute successful");
                backMap.put(KtcResultKeys.RESULT_DATA, resp.replaceAll(" ", ""));
            }else{
                backMap.put(KtcResultKeys.ERROR_CODE, "999999");
                backMap.put(KtcResultKeys.ERROR_MSG, resp);
            }
        }
        return backMap;
    }

    public Map ktcKeyVerification(String randomNo, String key, String mac){
        Map backMap = new HashMap();
        if (HCBoolean.isEmpty(key) || key.length() != 128) {
            backMap.put(KtcResultKeys.ERROR_CODE, "100001");
            backMap.put(KtcResultKeys.ERROR_MSG, "invalid parameter [key],need 64 bytes");
        }else if (HCBoolean.isEmpty(randomNo) || randomNo.length() != 32) {
            backMap.put(KtcResultKeys.ERROR_CODE, "100001");
            backMap.put(KtcResultKeys.ERROR_MSG, "invalid parameter [randomNo],need 16 bytes");
        }else if (HCBoolean.isEmpty(mac) || mac.length() != 16) {
            backMap.put(KtcResultKeys.ERROR_CODE, "100001");
            backMap.put(KtcResultKeys.ERROR_MSG, "invalid parameter [mac],need 8 bytes");
        }else{
            // The frame order is random number, key, then MAC, although the checks run on the key
            // first.
            String param = "f002"+randomNo+key+mac;
            param = prefixLength(param);
            String resp = handler.getDataWithCipherCode(param);
            // Success here means any non-empty reply not led by ff3f, spaces ignored.
            if (!HCBoolean.isEmpty(resp) && !resp.replace(" ", "").startsWith("ff3f")) {
                backMap.put(KtcResultKeys.ERROR_CODE, "000000");
                backMap.put(KtcResultKeys.ERROR_MSG, "execute successful");
                backMap.put(KtcResultKeys.RESULT_DATA, resp.replaceAll(" ",""));
            }else{
                backMap.put(KtcResultKeys.ERROR_CODE, "999999");
                backMap.put(KtcResultKeys.ERROR_MSG, resp);
            }
        }
        return backMap;
    }

    public Map ktcLoadInitKey(String ksn, String ipek){
        Map backMap = new HashMap();
        if (HCBoolean.isEmpty(ksn) || ksn.length() != 20) {
            backMap.put(KtcResultKeys.ERROR_CODE, "100001");
            backMap.put(KtcResultKeys.ERROR_MSG, "invalid parameter [ksn],need 10 bytes");
        }else if (HCBoolean.isEmpty(ipek) || ipek.length() != 32) {
            backMap.put(KtcResultKeys.ERROR_CODE, "100001");
            backMap.put(KtcResultKeys.ERROR_MSG, "invalid parameter [ipek],need 16 bytes");
        }else{
            // KSN must be 20 digits and IPEK 32, and they are sent in that order; only a reply led
            // by 00 counts.
            String param = "f003"+ksn+ipek;
            param = prefixLength(param);
            String resp = handler.getDataWithCipherCode(param);
            if (!HCBoolean.isEmpty(resp) && resp.startsWith("00")) {
                backMap.put(KtcResultKeys.ERROR_CODE, "000000");
                backMap.put(KtcResultKeys.ERROR_MSG, "execute successful");
            }else{
                backMap.put(KtcResultKeys.ERROR_CODE, "999999");
                backMap.put(KtcResultKeys.ERROR_MSG, resp);
            }
        }
        return backMap;
    }

    public Map ktcEncryptCardInfo(String transDate, String trackData){
        Map backMap = new HashMap();
        if (HCBoolean.isEmpty(transDate) || transDate.length() != 8) {
            backMap.put(KtcResultKeys.ERROR_CODE, "100001");
            backMap.put(KtcResultKeys.ERROR_MSG, "invalid parameter [transDate],need 8 characters,like DDhhmmss");
        }else if (HCBoolean.isEmpty(trackData) || trackData.length() != 40) {
            backMap.put(KtcResultKeys.ERROR_CODE, "100001");
            backMap.put(KtcResultKeys.ERROR_MSG, "invalid parameter [trackData],need 40 characters");
        }else{
            // Date and track are sent as the hex of their characters, so 8 plus 40 characters
            // become 96 hex digits.
            String str2Hex = StringUtils.convertStringToHex(transDate)+StringUtils.convertStringToHex(trackData);
            String param = "f004"+str2Hex;
            param = prefixLength(param);
            String resp = handler.getDataWithCipherCode(param);
            if (!HCBoolean.isEmpty(resp) && !resp.replace(" ", "").startsWith("ff3f")) {
                backMap.put(KtcResultKeys.ERROR_CODE, "000000");
                backMap.put(KtcResultKeys.ERROR_MSG, "execute successful");
                backMap.put(KtcResultKeys.RESULT_DATA,  resp.replaceAll(" ", ""));
            }else{
                backMap.put(KtcResultKeys.ERROR_CODE, "999999");
                backMap.put(KtcResultKeys.ERROR_MSG, resp);
            }
        }
        return backMap;
    }

    public Map ktcCheckRenewKey(String currentDate){
        Map backMap = new HashMap();

        if (HCBoolean.isEmpty(currentDate) || currentDate.length() != 14) {
            backMap.put(KtcResultKeys.ERROR_CODE, "100001");
            backMap.put(KtcResultKeys.ERROR_MSG, "invalid parameter [currentDate],need 14 characters,like YYYYMMDDhhmmss");
        }else{
            String param = "f005"+currentDate;
            param = prefixLength(param);
            String resp = handler.getDataWithCipherCode(param);
            // An empty reply, or one led by ff3f, gives Warning. A reply led by ef 3f in spaced
            // form gives Expiration, and anything else succeeds.
            if (!HCBoolean.isEmpty(resp) && !resp.replace(" ", "").startsWith("ff3f")) {
                if (HCBoolean.isEmpty(resp) || resp.startsWith("ef 3f")) {
                    backMap.put(KtcResultKeys.ERROR_CODE, "999999");
                    backMap.put(KtcResultKeys.ERROR_MSG, "Expiration");
                }else{
                    backMap.put(KtcResultKeys.ERROR_CODE, "000000");
                    backMap.put(KtcResultKeys.ERROR_MSG, "execute successful");
                }
            }else{
                backMap.put(KtcResultKeys.ERROR_CODE, "999999");
                backMap.put(KtcResultKeys.ERROR_MSG, "Warning");
            }
        }
        return backMap;
    }

    public Map ktcCheckKeyIntegrity(){
        Map backMap = new HashMap();
        // A fixed frame: length 02, then the two command bytes.
        String resp = handler.getDataWithCipherCode("02f006");
        if (!HCBoolean.isEmpty(resp) && resp.startsWith("00")) {
            backMap.put(KtcResultKeys.ERROR_CODE, "000000");
            backMap.put(KtcResultKeys.ERROR_MSG, "execute successful");
        }else{
            backMap.put(KtcResultKeys.ERROR_CODE, "999999");
            backMap.put(KtcResultKeys.ERROR_MSG, resp);
        }
        return backMap;
    }

    public Map ktcSave1kRawAppHash(String hashDate){
        Map backMap = new HashMap();
        if (HCBoolean.isEmpty(hashDate) || hashDate.length() != 256) { //128bytes
            backMap.put(KtcResultKeys.ERROR_CODE, "100001");
            backMap.put(KtcResultKeys.ERROR_MSG, "invalid parameter [hashDate],need 128 bytes");
        }else{
            String param = "f007"+hashDate;
            param = prefixLength(param);
            String resp = handler.getDataWithCipherCode(param);
            if (!HCBoolean.isEmpty(resp) && resp.startsWith("00")) {
                backMap.put(KtcResultKeys.ERROR_CODE, "000000");
                backMap.put(KtcResultKeys.ERROR_MSG, "execute successful");
            }else{
                backMap.put(KtcResultKeys.ERROR_CODE, "999999");
                backMap.put(KtcResultKeys.ERROR_MSG, resp);
            }
        }
        return backMap;
    }

    public Map ktcRead1kRawAppHash(){
        Map backMap = new HashMap();
        String resp = handler.getDataWithCipherCode("02f008");
        if (!HCBoolean.isEmpty(resp) && !resp.replace(" ", "").startsWith("ff3f")) {
            backMap.put(KtcResultKeys.ERROR_CODE, "000000");
            backMap.put(KtcResultKeys.ERROR_MSG, "execute successful");
            backMap.put(KtcResultKeys.RESULT_DATA,  resp.replaceAll(" ", ""));
        }else{
            backMap.put(KtcResultKeys.ERROR_CODE, "999999");
            backMap.put(KtcResultKeys.ERROR_MSG, resp);
        }
        return backMap;
    }

    public Map ktcMakeFileHash(String data){
        Map backMap = new HashMap();
        if (HCBoolean.isEmpty(data)) {
            backMap.put(KtcResultKeys.ERROR_CODE, "100001");
            backMap.put(KtcResultKeys.ERROR_MSG, "invalid parameter [data],can not be null");
        }else{
            // Any non-empty data is sent whole, and prefixLength picks the one-, two- or
            // three-byte length form from its size.
            String param = "f009"+data;
            param = prefixLength(param);
            String resp = handler.getDataWithCipherCode(param);
            if (!HCBoolean.isEmpty(resp) && !resp.replace(" ", "").startsWith("ff3f")) {
                backMap.put(KtcResultKeys.ERROR_CODE, "000000");
                backMap.put(KtcResultKeys.ERROR_MSG, "execute successful");
                backMap.put(KtcResultKeys.RESULT_DATA,  resp.replaceAll(" ", ""));
            }else{
                backMap.put(KtcResultKeys.ERROR_CODE, "999999");
                backMap.put(KtcResultKeys.ERROR_MSG, resp);
            }
        }
        return backMap;
    }

    public Map ktcGetPublicKeyVersion(){
        Map backMap = new HashMap();
        String resp = handler.getDataWithCipherCode(prefixLength("f00a"));
        if (!HCBoolean.isEmpty(resp) && !resp.replace(" ", "").startsWith("ff3f")) {
            backMap.put(KtcResultKeys.ERROR_CODE, "000000");
            backMap.put(KtcResultKeys.ERROR_MSG, "execute successful");
            backMap.put(KtcResultKeys.RESULT_DATA,  resp.replaceAll(" ", ""));
        }else{
            backMap.put(KtcResultKeys.ERROR_CODE, "999999");
            backMap.put(KtcResultKeys.ERROR_MSG, resp);
        }
        return backMap;
    }

    public Map ktcSave1kRawPublicKey(String publicKey){
        Map backMap = new HashMap();

        if (HCBoolean.isEmpty(publicKey)) {
            backMap.put(KtcResultKeys.ERROR_CODE, "100001");
            backMap.put(KtcResultKeys.ERROR_MSG, "invalid parameter [publicKey],can not be null");
        }else{
            // Any non-empty key is sent whole, and only a reply led by 00 counts as stored.
            String param = "f00b"+publicKey;
            param = prefixLength(param);
            String resp = handler.getDataWithCipherCode(param);
            if (!HCBoolean.isEmpty(resp) && resp.startsWith("00")) {
                backMap.put(KtcResultKeys.ERROR_CODE, "000000");
                backMap.put(KtcResultKeys.ERROR_MSG, "execute successful");
            }else{
                backMap.put(KtcResultKeys.ERROR_CODE, "999999");
                backMap.put(KtcResultKeys.ERROR_MSG, resp);
            }
        }
        return backMap;
    }

    public Map ktcRead1kRawPublicKey(){
        Map backMap = new HashMap();
        String resp = handler.getDataWithCipherCode(prefixLength("f00c"));
        if (!HCBoolean.isEmpty(resp) && !resp.replace(" ", "").startsWith("ff3f")) {
            backMap.put(KtcResultKeys.ERROR_CODE, "000000");
            backMap.put(KtcResultKeys.ERROR_MSG, "execute successful");
            backMap.put(KtcResultKeys.RESULT_DATA,  resp.replaceAll(" ", ""));
        }else{
            backMap.put(KtcResultKeys.ERROR_CODE, "999999");
            backMap.put(KtcResultKeys.ERROR_MSG, resp);
        }
        return backMap;
    }

    public Map ktcSave1kRawFutureKey(String futureKey){
        Map backMap = new HashMap();
        if (HCBoolean.isEmpty(futureKey)) {
            backMap.put(KtcResultKeys.ERROR_CODE, "100001");
            backMap.put(KtcResultKeys.ERROR_MSG, "invalid parameter [futureKey],can not be null");
        }else{
            // The two-byte length field counts the key's hex characters, high byte first, so 600
            // characters give 02 58.
            String param = "f00d"+hexByte(futureKey.length()/256)+hexByte(futureKey.length()%256)+futureKey;
            param = prefixLength(param);
            String resp = handler.getDataWithCipherCode(param);
            if (!HCBoolean.isEmpty(resp) && resp.startsWith("00")) {
                backMap.put(KtcResultKeys.ERROR_CODE, "000000");
                backMap.put(KtcResultKeys.ERROR_MSG, "execute successful");
            }else{
                backMap.put(KtcResultKeys.ERROR_CODE, "999999");
                backMap.put(KtcResultKeys.ERROR_MSG, resp);
            }
        }
        return backMap;
    }

    public Map ktcRead1kRawFutureKey(int length){
        Map backMap = new HashMap();

        if(isNullOrEmpty(Integer.valueOf(length))){
            backMap.put(KtcResultKeys.ERROR_CODE, "100001");
            backMap.put(KtcResultKeys.ERROR_MSG, "invalid parameter [length],can not be null");
        }else{
            // The requested length goes as two bytes, high byte first, so 300 becomes 012c.
            String param = prefixLength("f00e"+hexByte(length/256)+hexByte(length%256));
            String resp = handler.getDataWithCipherCode(param);
            if (!HCBoolean.isEmpty(resp) && !resp.replace(" ", "").startsWith("ff3f")) {
                backMap.put(KtcResultKeys.ERROR_CODE, "000000");
                backMap.put(KtcResultKeys.ERROR_MSG, "execute successful");
                backMap.put(KtcResultKeys.RESULT_DATA, resp.replaceAll(" ", ""));
            }else{
                backMap.put(KtcResultKeys.ERROR_CODE, "999999");
                backMap.put(KtcResultKeys.ERROR_MSG, resp);
            }
        }
        return backMap;
    }

    public Map ktcSave1kRawKek(String kek){
        Map backMap = new HashMap();

        if (HCBoolean.isEmpty(kek)) {
            backMap.put(KtcResultKeys.ERROR_CODE, "100001");
            backMap.put(KtcResultKeys.ERROR_MSG, "invalid parameter [kek],can not be null");
        }else{
            String param = "f00f"+kek;
            param = prefixLength(param);
            String resp = handler.getDataWithCipherCode(param);
            if (!HCBoolean.isEmpty(resp) && resp.startsWith("00")) {
                backMap.put(KtcResultKeys.ERROR_CODE, "000000");
                backMap.put(KtcResultKeys.ERROR_MSG, "execute successful");
            }else{
                backMap.put(KtcResultKeys.ERROR_CODE, "999999");
                backMap.put(KtcResultKeys.ERROR_MSG, resp);
            }
        }
        return backMap;
    }

    public Map ktcRead1kRawKek(){
        Map backMap = new HashMap();
        String resp = handler.getDataWithCipherCode(prefixLength("f010"));
        if (!HCBoolean.isEmpty(resp) && !resp.replace(" ", "").startsWith("ff3f")) {
            backMap.put(KtcResultKeys.ERROR_CODE, "000000");
            backMap.put(KtcResultKeys.ERROR_MSG, "execute successful");
            backMap.put(KtcResultKeys.RESULT_DATA,  resp.replaceAll(" ", ""));
        }else{
            backMap.put(KtcResultKeys.ERROR_CODE, "999999");
            backMap.put(KtcResultKeys.ERROR_MSG, resp);
        }
        return backMap;
    }

    public Map ktcSHA256Encrpyt(String data){
        Map backMap = new HashMap();
        if (HCBoolean.isEmpty(data)) {
            backMap.put(KtcResultKeys.ERROR_CODE, "100001");
            backMap.put(KtcResultKeys.ERROR_MSG, "invalid parameter [data],can not be null");
        }else{
            // Uses the same two-byte character count as ktcSave1kRawFutureKey, placed ahead of the
            // data.
            String tlv = "f011"+hexByte(data.length()/256)+hexByte(data.length()%256)+data;
            tlv = prefixLength(tlv);
            String resp = handler.getDataWithCipherCode(tlv);
            if (!HCBoolean.isEmpty(resp) && !resp.replace(" ", "").startsWith("ff3f")) {
                backMap.put(KtcResultKeys.ERROR_CODE, "000000");
                backMap.put(KtcResultKeys.ERROR_MSG, "execute successful");
                backMap.put(KtcResultKeys.RESULT_DATA,  resp.replaceAll(" ", ""));
            }else{
                backMap.put(KtcResultKeys.ERROR_CODE, "999999");
                backMap.put(KtcResultKeys.ERROR_MSG, resp);
            }
        }
        return backMap;
    }

    /**
     * Length prefix rules. Under 255 bytes it is one byte. From 255 to 509 bytes it is "ff" plus
     * the count minus 255. From 510 bytes on it is "00" plus a two-byte count.
     */
    private String prefixLength(String dataWithoutLength){
        String sendData = null;
        int dataLength = dataWithoutLength.length()/2;
        // Example: 300 bytes give ff 2d, because 300 is 45 over 255; 600 bytes give 00 02 58.
        if (dataLength < 255) {
            sendData = hexByte(dataLength) + dataWithoutLength;
        }else if (255 <= dataLength && dataLength < 0x1FE){
            sendData = "ff"+hexByte(dataLength-255) + dataWithoutLength;
        }else{
            sendData = "00"+hexByte(dataLength/256)+hexByte(dataLength%256) + dataWithoutLength;
        }
        return sendData;
    }

    /**
     * Pads single-digit hex with one zero; values of 256 and above come out wider, which is why
     * prefixLength splits large counts into two bytes before calling this.
     */
    private static String hexByte(int origInt){
        String val = null;
        val = Integer.toHexString(origInt);
        if(val.length() == 1){
            val = "0"+val;
        }
        return val;
    }

    //true for null, blank strings and empty collections, maps or arrays
    private static boolean isNullOrEmpty(Object obj){
        if(obj == null){
            return true;
        }
        if(obj instanceof String){
            return ((String) obj).trim().equals("");
        }
        if(obj instanceof Collection){
            return ((Collection) obj).size() == 0;
        }
        if(obj instanceof Map){
            return ((Map) obj).size() == 0;
        }
        if(obj.getClass().isArray()){
            return Array.getLength(obj) == 0;
        }
        return false;
    }

    public Map ktcDebug(String cmd) {
        Map backMap = new HashMap();
        if (HCBoolean.isEmpty(cmd)) {
            backMap.put(KtcResultKeys.ERROR_CODE, "100001");
            backMap.put(KtcResultKeys.ERROR_MSG, "invalid parameter [data],can not be null");
        }else{
            // Debug frames use 90 where the other ktc methods put their f0 command code; the rest
            // follows the same pattern.
            String tlv = "90"+cmd;
            tlv = prefixLength(tlv);
            String resp = handler.getDataWithCipherCode(tlv);
            if (!HCBoolean.isEmpty(resp) && !resp.replace(" ", "").startsWith("ff3f")) {
                backMap.put(KtcResultKeys.ERROR_CODE, "000000");
                backMap.put(KtcResultKeys.ERROR_MSG, "execute successful");
                backMap.put(KtcResultKeys.RESULT_DATA,  resp.replaceAll(" ", ""));
            }else{
                backMap.put(KtcResultKeys.ERROR_CODE, "999999");
                backMap.put(KtcResultKeys.ERROR_MSG, resp);
            }
        }
        return backMap;
    }

	/**
	 * 写加密MAC的密钥<br>
	 * @param key
	 * 		32个16进制字符，如EF 64 C5 E6 53 B0 25 1F EF 64 C5 E6 53 B0 25 1F
	 * @return 是否成功
	 */
	public boolean writeTDK(String key) {
		// Needs a ready reader and a non-null key of even length; otherwise false is returned and
		// nothing is sent.
		if (this.isReady() && key != null && key.length() % 2 == 0) {
			try {
				String out = handler.getDataWithCipherCode("12 "
						+ CipherCommands.tdkPrefix
						+ key.replaceAll("..", "$0 ").trim());
				// Only a reply led by 00 counts. Any other reply is logged under writeTDK, and any
				// exception is caught, so both of those cases end in false.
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
