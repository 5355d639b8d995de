/*
 * Drives a fingerprint sensor over the SmartPosJni finger channel: it builds hex command packets,
 * sends them, and turns each reply into a Result and listener callbacks. Command helpers build a
 * packet with buildCommand, then either queue it on a single-thread executor or run it on the
 * caller's thread. Both paths end in the synchronized transmitCommands, so only one exchange with
 * the device runs at a time. Each reply goes to handleResponse, which picks a parser by the
 * command byte at packet offset 9 and fires the matching notify method. getInstance must supply
 * the SDK and openDevice must succeed before any command is sent.
 */
package com.symevan.fingerprint;

import android.os.Build;
import android.util.Log;

import com.symevan.utils.StringUtils;
import com.fentavel.base.SmartPosJni;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FingerprintController {

    private static final String logTag = "Fingerprint";
    /**
     * Replaced on every getInstance call, so the shared controller talks through whichever SDK was
     * passed last.
     */
    private static SmartPosJni sdk;

    private static FingerprintManager fingerprintManager;
    private static FingerprintController instance;

    /**
     * A plain ArrayList; callbacks iterate it on whichever thread ran transmitCommands, which is
     * the executor thread for queued commands.
     */
    private List<FingerprintListener> listeners;
    /**
     * Hex text of the latest reply only; it is cleared before each receive.
     */
    private StringBuffer responseBuffer;

    /**
     * Counts 0x0A chunk replies in the current upload batch; uploadImages resets it and
     * handleResponse compares it with enrollTotal.
     */
    private int fpCount = 0;
    /**
     * Accumulates the hex chunks of the image being uploaded, 4608 hex chars per chunk.
     */
    private StringBuffer imageISO = new StringBuffer();
    private final ExecutorService executor;
    /**
     * Number of 0x0A chunk requests uploadImages queues; 40 chunks of 2304 bytes make a 92160-byte
     * image.
     */
    private int enrollTotal = 40;
    /**
     * Taken from the outgoing 0x73 or 0x74 packet in transmitCommands, or from a 0x75 reply, so
     * the reply handling can report it.
     */
    private int mNIndex;
    /**
     * Byte 11 of the outgoing 0x73 packet, which is the nStart value of sendSearch.
     */
    private int mBufferId;

    private FingerprintController() {
        listeners = new ArrayList<>();
        responseBuffer = new StringBuffer();

        // One worker thread, so queued batches run in the order they were submitted.
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Lazy creation of the one shared controller with a double check; the sdk assignment runs on
     * every call, before the check and outside the lock.
     */
    protected static FingerprintController getInstance(SmartPosJni sdk) {
        FingerprintController.sdk = sdk;

        if (instance == null) {
            synchronized (FingerprintController.class) {
                if (instance == null) {
                    instance = new FingerprintController();
                }
            }
        }

        return instance;
    }

    protected void setFingerprintManager(FingerprintManager fingerprintManager) {
        FingerprintController.fingerprintManager = fingerprintManager;
    }

    protected void addListener(FingerprintListener listener) {
        listeners.add(listener);
    }

    protected void removeListener(FingerprintListener listener) {
        listeners.remove(listener);
    }

    protected void clearListeners() {
        listeners.clear();
    }

    /**
     * Open device communication is required before interacting with fingerprint
     * manager.
     *
     * @return result code of the SDK open call.
     */
    int openDevice() {
        // Builds whose Build.DISPLAY starts with Z91 open the sensor through the given device
        // path; every other build uses the default open call.
        return Build.DISPLAY.startsWith("Z91") ? sdk.sdkFingerOpenNew("/dev/arafp0") : sdk.sdkFingerOpen();
    }

    /**
     * Close device communication which was open in {@link #openDevice()}.
     *
     * @return result code of the SDK close call.
     */
    int closeDevice() {
        // Call after the last exchange; pairs with openDevice.
        return sdk.sdkFingerClose();
    }

    int sendBytes(byte[] buffer, int length) {
        return sdk.sdkFingerSend(buffer, length);
    }

    int recvBytes(byte[] buffer, int length, int timeout) {
        return sdk.sdkFingerRecv(buffer, length, timeout);
    }

    protected void sendEnrollStep(int nIndex) {
        // Content is 71, 00, nIndex*5; it is queued with the 20-byte reply buffer, and a success
        // reply starts the image upload in handleResponse.
        String command = instance.buildCommand(toHexByte(0x71) + "00" + toHexByte(nIndex * 5));
        instance.sendCommands(new String[]{command});
    }

    protected void sendCaptureImage(int nExpose) {
        String command = instance.buildCommand(toHexByte(0x72) + toHexByte(nExpose * 5));
        // Type -1 selects the 500-byte reply buffer, which transmitCommands trims to the end of
        // the last packet.
        instance.sendCommandsAsync(new String[]{command}, -1);
    }

    protected void sendUploadImage(int nBufferID) {
        // Same buffer choice as sendCaptureImage; the reply is reported through
        // notifyImageISOFeature.
        String command = instance.buildCommand(toHexByte(0x62) + toHexByte(nBufferID * 5));
        instance.sendCommandsAsync(new String[]{command}, -1);
    }

    protected void sendSearch(int nNIndex, int nStart, int nEnd){
        // Packs 73, nEnd*5, nStart, nNIndex into content bytes 9 to 12, and transmitCommands reads
        // bytes 11 and 12 back into mBufferId and mNIndex. Example: nNIndex 2, nStart 1, nEnd 3
        // give content 730f0102.
        String command = instance.buildCommand(toHexByte(0x73) + toHexByte(nEnd * 5) + toHexByte(nStart) + toHexByte(nNIndex));
        instance.sendCommands(new String[]{command});
    }

    protected void sendStoreTemplate(int nNIndex, int nID){
        // Byte 10 of this packet, nNIndex, is saved into mNIndex and reported when the reply
        // arrives.
        String command = instance.buildCommand(toHexByte(0x74) + toHexByte(nNIndex) + toHexByte(nID * 5));
        instance.sendCommands(new String[]{command});
    }

    protected void sendDeleteTemplate(int nID){
        String command = instance.buildCommand(toHexByte(0x75) + toHexByte(nID * 5));
        instance.sendCommands(new String[]{command});
    }

    protected Result queryUserCount() {
        String command = instance.buildCommand(toHexByte(0x76));
        // Runs on the caller's thread and blocks until the reply is read, waiting first if a
        // queued batch holds the lock.
        return instance.sendCommandsSync(new String[]{command});
    }

    protected Result queryTemplate(int startIndex, int count) {
        // startIndex and count take one byte each, with a zero byte between them.
        String command = instance.buildCommand(toHexByte(0x77) + toHexByte(startIndex) + "00" + toHexByte(count));
        return instance.sendCommandsSync(new String[]{command});
    }

    protected Result queryAllTemplates() {
        String command = instance.buildCommand(toHexByte(0x78));
        return instance.sendCommandsSync(new String[]{command});
    }

    protected Result queryImageInfo(int bufferID) {
        String command = instance.buildCommand(toHexByte(0x79) + "00" + toHexByte(bufferID));
        return instance.sendCommandsSync(new String[]{command});
    }

    protected Result queryStatus() {
        // The status reply carries an index bitmap that handleResponse turns into a list.
        String command = instance.buildCommand(toHexByte(0x1E) + "00");
        return instance.sendCommandsSync(new String[]{command});
    }

    private void sendCommands(String[] commands) {
        // Queues the batch on the executor with the 20-byte reply buffer and returns at once
        // without a result.
        sendCommandsAsync(commands, 0);
    }

    private void sendCommandsAsync(final String[] commands, final int type) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                transmitCommands(commands, type);
            }
        });
    }

    private Result sendCommandsSync(String[] commands) {
        return sendCommandsWithMode(commands, 0);
    }

    private Result sendCommandsWithMode(String[] commands, int type) {
        return transmitCommands(commands, type);
    }

    /**
     * Send commands and receive responses from fingerprint manager.
     *
     * @param commands list of commands.
     * @param type     Type 0 - 20 bytes,
     *                      type = 1 - 2350 bytes for image upload commands,
     *                      others - 500 bytes
     */
    private final synchronized Result transmitCommands(String[] commands, int type) {
        // Returned unchanged when commands is empty or the first exchange throws; otherwise it
        // holds the result of the last reply handled.
        Result result = new Result(1, (byte[]) null);
        // Declared outside the loop so the catch block knows which command was in flight.
        byte command = 0;

        try {
            // Type 1 - 2350 bytes,
            // Type 0 - 20 bytes,
            // others - 500 bytes)
            byte[] respBuffer = type == 1 ? new byte[2350] : type == 0 ? new byte[20] : new byte[500];
            int i = 0;
            for (String cmdStr : commands) {
                i++;
                Log.d(logTag, "Fingerprint send cmd => " + cmdStr);

                // Send data
                byte[] sendBuffer = StringUtils.convertHexToBytes(cmdStr);
                // Offset 9 is the command byte, because ef01 (2 bytes), address (4), type (1) and
                // length (2) come before it.
                command = sendBuffer[9];

                if (sendBuffer[9] == (byte) 0x73) {
                    mNIndex = sendBuffer[12];
                    mBufferId = sendBuffer[11];
                }
                if (sendBuffer[9] == (byte) 0x74) {
                    mNIndex = sendBuffer[10];
                }

                int iRet = sendBytes(sendBuffer, sendBuffer.length);
                Log.d(logTag, "Fingerprint send iRet = " + iRet);

                // Receive data
                responseBuffer.setLength(0);
                // A return above zero means data arrived; zero or below leaves responseBuffer
                // empty for handleResponse.
                iRet = recvBytes(respBuffer, respBuffer.length, 3000);

                Log.d(logTag, "Fingerprint recv iRet[" + i + "] = " + iRet);
                Log.d(logTag, "Fingerprint recv <= " + StringUtils.convertBytesToHex(respBuffer));
                if (iRet > 0) {
                    // The copy length is the array size rather than iRet; only the 500-byte buffer
                    // is cut down.
                    int length = respBuffer.length;
                    // trim the 500-byte buffer to the length of the last packet
                    if (length == 500) {
                        // parseImageEndOffset gives the byte offset just past the last packet;
                        // without a header it returns -1, the next allocation throws, and the
                        // catch takes over.
                        length = parseImageEndOffset(respBuffer);
                    }

                    byte[] sourceRecv = new byte[length];
                    System.arraycopy(respBuffer, 0, sourceRecv, 0, sourceRecv.length);
                    responseBuffer.append(StringUtils.convertBytesToHex(sourceRecv));
                }
                // i never exceeds commands.length here, so every reply is handled and result keeps
                // the last one.
                if (i <= commands.length) {
                    result = handleResponse(iRet, sendBuffer[9], responseBuffer.toString());
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "Send data fail: " + e.getMessage());
            // the listeners of an image command still hear that it failed
            if (command == (byte) 0x72) {
                notifyImageFeature(-1, (byte[]) null);
            } else if (command == (byte) 0x62) {
                notifyImageISOFeature(-1, (byte[]) null);
            } else if (command == (byte) 0x0A) {
                notifyImageComplete(-1, (byte[]) null);
            }
        }

        return result;
    }

    /**
     * Reply layout in hex chars: start and address up to 12, type 12-13, length 14-17, result code
     * 18-19, data from 20. The Result defaults to code 1 for unknown commands and for upload
     * chunks before the last.
     */
    private Result handleResponse(int iRet, byte command, String response) {
        byte[] dataBytes = new byte[0];
        List<Integer> indexList = new ArrayList<>();
        int fingerIndex = 0;
        int matchScore = 0;
        Result result = new Result(1);

        switch (command) {
            case (byte) 0x1E:
                fingerIndex = parseResultCode(iRet, response);
                indexList = parseIndexList(response);
                result = new Result(fingerIndex, indexList);
                break;
            case (byte) 0x71:
                fingerIndex = parseResultCode(iRet, response);
                // Code 0 means the step succeeded and queues the 40-chunk upload; any other code
                // ends the image request at once.
                if (fingerIndex == 0) {
                    uploadImages();
                } else {
                    // notify image complete with fail code
                    notifyImageComplete(fingerIndex, (byte[]) null);
                }
                result = new Result(fingerIndex);
                break;
            case (byte) 0x72:
                fingerIndex = parseResultCode(iRet, response);
                // extractImageData starts at the first content byte, so these bytes begin with the
                // result code.
                dataBytes = StringUtils.convertHexToBytes(extractImageData(response));
                result = new Result(fingerIndex, dataBytes);

                // notify image extracted from fingerprint sensor
                notifyImageFeature(fingerIndex, dataBytes);
                break;
            case (byte) 0x73:
                fingerIndex = parseResultCode(iRet, response);
                // The count is 3 minus nStart from the sent packet; for nStart 1 it is 2.
                result = new Result(fingerIndex, mNIndex, 3 - mBufferId, dataBytes);
                // notify enrollment progress
                notifyEnrollmentProgress(mNIndex, 3 - mBufferId, fingerIndex);

                break;
            case (byte) 0x74:
                fingerIndex = parseResultCode(iRet, response);
                // The first two data bytes as one big-endian value, e.g. 0032 gives 50.
                matchScore = parseResultValue(response);
                result = new Result(fingerIndex, mNIndex, matchScore, dataBytes);
                // notify authentication result
                notifyAuthentication(fingerIndex, mNIndex);
                break;
            case (byte) 0x75:
                // The template id from the reply replaces the value held from the last sent
                // packet, and is -1 when the reply is too short.
                mNIndex = parseTemplateId(response);
                fingerIndex = parseResultCode(iRet, response);
                matchScore = parseMatchScore(response);
                result = new Result(fingerIndex, mNIndex, matchScore, dataBytes);
                // notify authentication result
                notifyAuthentication(fingerIndex, matchScore);
                break;
            case (byte) 0x76:
                fingerIndex = parseResultCode(iRet, response);
                matchScore = parseTemplateCount(response);
                // The count goes in the second slot of Result, the slot the 0x74 case uses for the
                // index.
                result = new Result(fingerIndex, matchScore, 0, dataBytes);
                break;
            case (byte) 0x62:
                fingerIndex = parseResultCode(iRet, response);
                dataBytes = StringUtils.convertHexToBytes(extractImageData(response));
                result = new Result(fingerIndex, dataBytes);

                // notify image extracted from fingerprint sensor
                notifyImageISOFeature(fingerIndex, dataBytes);
                break;
            case (byte) 0x77:
                fingerIndex = parseResultCode(iRet, response);
                // The data field holds count-1 bytes after the result code, converted from hex.
                result = new Result(fingerIndex, StringUtils.convertHexToBytes(parseDataField(response)));
                break;
            case (byte) 0x78:
                fingerIndex = parseResultCode(iRet, response);
                result = new Result(fingerIndex);
                break;
            case (byte) 0x79:
                fingerIndex = parseResultCode(iRet, response);
                result = new Result(fingerIndex);
                break;
            case (byte) 0x0A:
                // Each 0x0A reply is one chunk of the batch that uploadImages queued.
                fpCount++;
                // Chars 18-4626 are 2304 bytes starting at the result-code position. The 2350-byte
                // buffer (4700 hex chars) always covers this range. An empty reply throws here,
                // and the catch ends the upload batch with a failed onGetImageComplete.
                String ISO = response.substring(18, 4626);
                Log.d(logTag, "fpCount: " + fpCount);
                // Only the 40th chunk builds the image and notifies; earlier chunks leave the
                // default code 1.
                if (fpCount == enrollTotal) {
                    imageISO.append(ISO);
                    byte[] byteISO = StringUtils.convertHexToBytes(imageISO.toString());
                    result = new Result(0, byteISO);
                    notifyImageComplete(0, byteISO);

                } else {
                    imageISO.append(ISO);
                }
                break;
            default:
                break;
        }
        return result;
    }

    private String getUploadImageCommand() {
        // Content 0a 02, with no chunk index.
        String command = instance.buildCommand(toHexByte(0x0A) + "02");
        Log.d(logTag, "mPosFingerprintUploadImg:" + command);
        return command;
    }

    private String buildImageCommand(String nIndex) {
        // Content 0a 04 followed by the two-digit chunk index, e.g. 0a0427 for chunk 39.
        return instance.buildCommand(toHexByte(0x0A) + "04" + nIndex);
    }

    private void uploadImages() {
        // Clears the previous batch so fpCount and imageISO count only this one.
        imageISO.setLength(0);
        fpCount = 0;
        String[] commands = new String[enrollTotal];
        for (int i = 0; i < enrollTotal; i++) {
            commands[i] = buildImageCommand(toHexByte(i));
        }
        // Type 1 gives each chunk reply a 2350-byte buffer; the batch queues behind the executor
        // task that is running now.
        instance.sendCommandsAsync(commands, 1);
    }

    /**
     * count is 3 minus the nStart sent with the search.
     */
    private void notifyEnrollmentProgress(int index, int count, int result) {
        for (FingerprintListener listener : listeners) {
            listener.onEnrollmentProgress(index, count, result);
        }
    }

    /**
     * Called with a device code from a failed 0x71, with -1 from the catch, or with 0 and the
     * whole image.
     */
    protected void notifyImageComplete(int result, byte[] imageData) {
        for (FingerprintListener listener : listeners) {
            listener.onGetImageComplete(result, imageData);
        }
    }

    /**
     * Called with -1 and null when the 0x72 exchange throws.
     */
    protected void notifyImageFeature(int result, byte[] imageFeature) {
        for (FingerprintListener listener : listeners) {
            listener.onGetImageFeature(result, imageFeature);
        }
    }

    protected void notifyImageISOFeature(int result, byte[] ISOFeature) {
        for (FingerprintListener listener : listeners) {
            listener.onGetImageISOFeature(result, ISOFeature);
        }
    }

    /**
     * On success the first argument is the mNIndex field and the second the caller's value; on
     * failure only the code is passed.
     */
    protected void notifyAuthentication(int result, int fingerIndex) {
        for (FingerprintListener listener : listeners) {
            if (result == 0) { // success
                listener.onAuthenticationSucceeded(mNIndex, fingerIndex);
            } else {
                listener.onAuthenticationFailed(result);
            }
        }
    }

    /**
     * Reads the index bitmap of the response; every set bit is one stored index.
     */
    private List<Integer> parseIndexList(String respData) {
        List<Integer> idList = new ArrayList<Integer>();
        String limitBuffer = parseDataField(respData);
        byte[] limitBufferBytes = StringUtils.convertHexToBytes(limitBuffer);
        if (limitBufferBytes == null) {
            return idList;
        }
        // Bit j of byte i, counted from the lowest bit, marks index i*8+j; bytes 05 80 give 0, 2
        // and 15.
        for (int i = 0, lenoflimit = limitBufferBytes.length; i < lenoflimit; i++) {
            byte node = limitBufferBytes[i];
            for (int j = 0; j < 8; j++) {
                // >> binds tighter than &, so this is (node >> j) & 1, and sign bits shifted in
                // never matter.
                byte conByte = (byte) (node >> j & 0x01);
                if (conByte == 0x01) {
                    idList.add(i * 8 + j);
                }
            }
        }
        return idList;
    }

    private int parseTemplateCount(String respData) {
        int userCount = 0;
        if (respData != null && respData.length() > 22) {
            // Chars 20-23 are the first two data bytes, read as one unsigned 16-bit value.
            String countStr = respData.substring(20, 24);
            userCount = Integer.parseInt(countStr, 16);
        }
        return userCount;
    }

    private int parseMatchScore(String respData) {
        int fingerIndex = 0;
        if (respData != null && respData.length() > 22) {
            // Chars 24-27, the third and fourth data bytes, read as one unsigned 16-bit value.
            String templateIndex = respData.substring(24, 28);
            fingerIndex = Integer.parseInt(templateIndex, 16);
        }
        return fingerIndex;
    }

    private int parseTemplateId(String respData) {
        // -1 marks a reply too short to hold an id.
        int fingerID = -1;
        if (respData != null && respData.length() > 22) {
            String templateIndex = respData.substring(20, 24);
            fingerID = Integer.parseInt(templateIndex, 16);
        }
        return fingerID;
    }

    private int parseResultValue(String respData) {
        int index = 0;
        if (respData != null && respData.length() > 22) {
            // Same field as parseTemplateCount: the first two data bytes.
            String templateIndex = respData.substring(20, 24);
            index = Integer.parseInt(templateIndex, 16);
        }
        return index;
    }

    /**
     * Checks response data from Fingerprint Manager.
     *
     * @param data Full string data response from Fingerprint Manager.
     * @return Content data if the checksum is valid. Otherwise "".
     */
    private String parseResponseData(String data) {

        final String noResult = "";
        int respDataLen;
        String size;
        String respData;
        String respChecksum;
        String calcChecksum;

        if (data == null || data.length() <= 22) {
            return noResult;
        }
        // The checksum is taken from the last two bytes of the string, so the input must end
        // exactly at the packet end.
        respChecksum = data.substring(data.length() - 4);
        String commandPos = data.substring(12, 14);
        size = data.substring(14, 18);
        respDataLen = Integer.parseInt(size, 16);
        // The length field counts content plus the 2-byte checksum, so content is (length-2)*2 hex
        // chars from char 18.
        respData = data.substring(18, 18 + (respDataLen - 2) * 2);
        calcChecksum = computeChecksum(commandPos, size, respData);

        // Compared ignoring case because the sent hex and the received hex may differ in case.
        return respChecksum.equalsIgnoreCase(calcChecksum) ? respData : noResult;
    }

    /**
     * Returns the data following the result code, sized by the packet length field.
     */
    private String parseDataField(String respData) {
        if (respData != null && respData.length() > 22) {
            // Starts after the result code, at char 20. Null or short input returns null.
            // the length counts the result code and the checksum besides the data
            return respData.substring(20, 20 + (Integer.parseInt(respData.substring(14, 18), 16) - 3) * 2);
        }
        return null;
    }

    private int parseResultCode(int iRet, String mResponseData) {
        // A negative SDK return is passed through as the code, which keeps transport failures
        // apart from device codes.
        if (iRet < 0) {
            return iRet;
        }

        if (mResponseData != null && mResponseData.length() > 22) {
            return Integer.parseInt(mResponseData.substring(18, 20), 16);
        }
        // 1 covers an empty or too short reply.
        return 1;
    }

    /**
     * Extract data from response data.
     *
     * @return package identifier followed by the content data if the checksum is valid. Otherwise "".
     */
    private String parseResponseWithHeader(String respData) {

        final String noResult = "";

        int respDataLen;
        String commandPos;
        String size;
        String respData2;
        String respChecksum;
        String calcChecksum;

        if (respData == null || respData.length() <= 22) {
            return noResult;
        }

        respChecksum = respData.substring(respData.length() - 4);
        commandPos = respData.substring(12, 14);
        size = respData.substring(14, 18);
        respDataLen = Integer.parseInt(size, 16);
        respData2 = respData.substring(18, 18 + (respDataLen - 2) * 2);
        calcChecksum = computeChecksum(commandPos, size, respData2);

        // Keeps the one-byte package identifier in front of the content.
        return respChecksum.equalsIgnoreCase(calcChecksum) ? commandPos + respData2 : noResult;
    }

    /**
     * Extract image data from the last packet of the response,
     * skipping its header and checksum.
     *
     * @return image data, or null if no packet header is found.
     */
    private String extractImageData(String respData) {
        String flagStr = "ef01ffffffff";
        String returnStr;
        if (respData.contains(flagStr)) {
            int pos = respData.lastIndexOf(flagStr);
            // pos + 12 skips start and address, + 2 the type and + 4 the length; the last 4 chars,
            // the checksum, are dropped.
            returnStr = respData.substring(pos + flagStr.length() + 2 + 4, respData.length() - 4);
        } else {
            returnStr = null;
        }

        return returnStr;
    }

    private int parseImageEndOffset(byte[] byteResponse) {
        String flagStr = "ef01ffffffff";
        int imageEndOffset = -1;
        String strResponse = StringUtils.convertBytesToHex(byteResponse);
        if (strResponse.contains(flagStr)) {
            int pos = strResponse.lastIndexOf(flagStr);
            // Hex index of the length field, right after the type byte.
            int endHexIndex = pos + flagStr.length() + 2;
            String subStr = strResponse.substring(endHexIndex, endHexIndex + 4);
            int endByteIndex = endHexIndex / 2;
            // Example: header at byte 0 and length 0010 give endByteIndex 7, so 16 + 9 = 25 bytes:
            // 9 header bytes plus 16 of content and checksum.
            imageEndOffset = Integer.parseInt(subStr, 16) + (endByteIndex + 2);
        }
        return imageEndOffset;
    }

    private String toHexByte(int b) {
        String hex;
        // Pads 0-15 to two digits, e.g. 10 gives 0a; b must stay within 0-255 to yield one byte.
        if (b < 16) {
            hex = "0" + Integer.toHexString(b);
        } else {
            hex = Integer.toHexString(b);
        }
        return hex;
    }

    private String buildCommand(String buffer) {
        // Package identifier 01 marks a command packet.
        return buildCommandWithAddress("01", buffer);
    }

    private String buildCommandWithAddress(String type, String buffer) {
        return buildPacket("ffffffff", type, buffer);
    }

    /**
     * Checksum: sum of the bytes of package identifier, package length and content.
     *
     * @param address
     * @param type
     * @param buffer
     */
    private String buildPacket(String address, String type, String buffer) {
        // Example: buildCommand("76") gives length 0003, checksum 01+00+03+76 = 7a padded to 007a,
        // and the packet ef01ffffffff01000376007a.
        StringBuffer sb = new StringBuffer();
        sb.append("ef01"); // Start +EF01
        sb.append(address); // ADDR=FFFFFFFF
        sb.append(type); // PID=
        int bufferBytes = buffer.length() / 2;
        // +2 counts the checksum bytes.
        String length = toLengthHex(bufferBytes + 2);
        sb.append(length); // Content Length = Buffer(n)+Check(2)
        sb.append(buffer);
        sb.append(computeChecksum(type, length, buffer));
        return sb.toString();

    }

    /**
     * Sums all hex bytes of type, length and buffer, padded to at least 4 hex digits.
     *
     * @param type
     * @param length
     * @param buffer
     * @return
     */
    private String computeChecksum(String type, String length, String buffer) {
        String body = type + length + buffer;
        int sum = 0;
        // Needs an even number of hex chars; an odd count throws at the last substring.
        for (int i = 0; i < body.length(); ) {
            String subStr = body.substring(i, (i + 2));
            int subInt = Integer.parseInt(subStr, 16);
            sum += subInt;
            i = i + 2;
        }
        String sumStr = Integer.toHexString(sum);

        int sumLen = sumStr.length();

        StringBuilder zeroBuffer = new StringBuilder();
        // Pads short sums to 4 digits; longer sums stay as they are.
        for (int i = 0; i < 4 - sumLen; i++) {
            zeroBuffer.append("0");
        }
        zeroBuffer.append(sumStr);

        return zeroBuffer.toString();
    }

    private String toLengthHex(int length) {
        String hexLen = Integer.toHexString(length);
        int hexLenSize = hexLen.length();

        StringBuilder zeroBuffer = new StringBuilder();
        // Over four digits only the leading four are kept, e.g. 12345 gives 1234.
        if (hexLenSize > 4) {
            return hexLen.substring(0, 4);
        }
        for (int i = 0; i < 4 - hexLenSize; i++) {
            zeroBuffer.append("0");
        }
        zeroBuffer.append(hexLen);
        return zeroBuffer.toString();
    }
}
