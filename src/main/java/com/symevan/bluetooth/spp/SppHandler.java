/*
 * Drives a card reader over a Bluetooth RFCOMM serial link. connectDevice opens the socket and
 * starts a SerialReader and a SerialWriter on its streams, and close stops them and tears the
 * socket down. Outgoing commands are framed by writeCipherCode. getDataWithCipherCode sends one
 * command, then polls the volatile receivedData field until onParseData stores the next hex string
 * or the timeout runs out, re-sending up to retryCount more times. Each string passed to
 * onParseData is matched against short status codes to fire SwipeListener events, then parsed by
 * parseCardData into track, name, expiry and service-code fields that the getters expose.
 */
package com.symevan.bluetooth.spp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.symevan.SwipeEvent;
import com.symevan.SwipeListener;
import com.symevan.ble.SerialReader;
import com.symevan.ble.SerialWriter;
import com.symevan.emv.EMVHandler;
import com.symevan.enums.CardDetected;
import com.symevan.enums.EmvStatus;
import com.symevan.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class SppHandler extends EMVHandler {
    private static final String logTag = "BluetoothHandler";
    /**
     * The well-known Serial Port Profile service UUID; connectDevice passes it to
     * createRfcommSocketToServiceRecord so the channel is found through the device's service
     * record.
     */
    private static final UUID sppUuid = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * socket is the raw RFCOMM socket and socketWrapper the adapter that connectDevice connects
     * and reads from; close shuts both and sets them to null.
     */
    private BluetoothSocket socket;
    private BluetoothSocketWrapper socketWrapper;
    /**
     * Each notify loop in this class walks this list in insertion order, so a listener added twice
     * is called twice.
     */
    private List<SwipeListener> swipeListeners = new ArrayList<SwipeListener>();

    /**
     * Keys accepted by checkMposState; each one selects which status commands are sent to the
     * reader.
     */
    public static String plainStateKey = "Mpos_Plain_state";
    public static String dukptStateKey = "Mpos_dukpt_state";
    public static String bposStateKey = "Mpos_BPos_state";
    public static String unionPayStateKey = "Mpos_UnionPay_state";

    private static SppHandler instance = null;

    /**
     * Lazily creates one shared handler with double-checked locking on the class; the context is
     * used only on the first call, and later calls return the same instance whatever context they
     * pass.
     */
    public static SppHandler getInstance(Context context) {
        if (instance == null) {
            synchronized (SppHandler.class) {
                if (instance == null) {
                    instance = new SppHandler(context);
                }
            }
        }
        return instance;
    }

    public SppHandler(Context context) {
        super(context);
        // This runs after the field initializers, so it replaces the empty exitCode with the hex
        // form of the bytes of "ESC"; onParseData compares each message to it to set the exit
        // flag.
        exitCode = StringUtils.convertBytesToHex("ESC".getBytes());
    }

    @Override
    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    @Override
    public void removeSwipeListener(SwipeListener listener) {
        swipeListeners.remove(listener);
    }

    /**
     * Extra send attempts in getDataWithCipherCode; 0 means the command is sent once.
     */
    private int retryCount = 0;
    /**
     * Seconds getDataWithCipherCode waits per attempt, checked in 100 ms steps.
     */
    private int timeout = 5;
    /**
     * Latest incoming hex string, written by onParseData and polled by getDataWithCipherCode;
     * volatile so the polling loop sees a write made on another thread.
     */
    private volatile String receivedData = null;
    /**
     * Set by notifyConnected and cleared by notifyDisconnected; writeCipherCode, sendHex and
     * getDataWithCipherCode do nothing while it is false.
     */
    private boolean connected = false;
    /**
     * When true, writeCipherCode sends data unframed and getDataWithCipherCode returns null
     * without waiting for a reply.
     */
    private boolean printing = false;
    private boolean exiting = false;
    private boolean showLog = false;

    private SerialWriter outputThread;

    private SerialReader inputThread;

    private String exitCode = "";

    /**
     * Codes compared in onParseData against each incoming hex string, case-sensitively: the EMV
     * codes by suffix, the others by exact equality.
     */
    private String insertedCode = "49";
    private String removedCode = "4f";
    private String swipedCode = "4d";
    private String keyEnterCode = "53";
    private String keyCancelCode = "43";
    private String emvOkCode = "49434f4b";
    private String emvErrCode = "4943455252";

    /**
     * Card fields filled by parseCardData and read through the getters; clearCardData empties them
     * at the start of every parse.
     */
    private String track1 = "";
    private String track2 = "";
    private String track3 = "";
    private String cardholderName = "";
    private String expiry = "";
    private String serviceCode = "";
    private String ksn = "";
    /**
     * Set to a value only by the raw-text branch of parseCardData, to the text between the two '^'
     * markers of track 1.
     */
    private String trackRaw;

    /**
     * Return retry counts
     * 
     * @return int
     */
    @Override
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Sets how many extra times a command is re-sent when no response arrives
     * 
     * @param retryCount
     *            retry counts
     */
    @Override
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * How many seconds is considered a timeout
     * 
     * @return int
     */
    @Override
    public int getTimeout() {
        return timeout;
    }

    /**
     * Sets how many seconds to wait for a response
     * 
     * @param timeout
     */
    @Override
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Whether the state is printing
     * 
     * @return boolean
     */
    @Override
    public boolean isPrn() {
        return printing;
    }

    @Override
    public void setPrn(boolean prn) {
        this.printing = prn;
    }

    @Override
    public boolean isExit() {
        return exiting;
    }

    @Override
    public void setExit(boolean exit) {
        this.exiting = exit;
    }

    @Override
    public void setShowLog(boolean showLog) {
        this.showLog = showLog;
    }

    @Override
    public boolean isShowLog() {
        return showLog;
    }

    /**
     * conn device, set up a new communication
     * 
     * @param device
     *            the device to connect to
     */
    public synchronized boolean connectDevice(BluetoothDevice device) {
        try {
            // Any failure creating the socket or its adapter returns false before a connect is
            // tried.
            socket = device.createRfcommSocketToServiceRecord(sppUuid);
            socketWrapper = new SocketAdapter(socket);
        } catch (Exception e1) {
            Log.d(logTag, "CreateRfcommSocket failed!", e1);
            return false;
        }
        try {
            // A blocking connect; on failure the wrapper is closed, which closes the same socket,
            // and false is returned with no listener event.
            socketWrapper.connect();
        } catch (IOException e2) {
            Log.d(logTag, "Connection failed", e2);
            try {
                socketWrapper.close();
            } catch (IOException e3) {
            }
            return false;
        }
        try {
            // The reader starts before the writer, and notifyConnected runs only once both streams
            // are open; an IOException from either stream is logged and false is returned.
            inputThread = new SerialReader(this, socketWrapper.getInputStream());
            inputThread.start();
            outputThread = new SerialWriter(this, socketWrapper.getOutputStream());
            outputThread.start();
            // Listeners hear onConnected only if the handler was not already marked connected, so
            // a second connect without close sends no second event.
            notifyConnected();
            return true;
        } catch (IOException e) {
            Log.d(logTag, "Connection failed", e);
        }
        return false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    private void notifyDisconnected() {
        // Unlike notifyConnected there is no guard, so each close call fires onDisconnected to
        // every listener even when no connection was made.
        connected = false;
        for (SwipeListener listener : swipeListeners) {
            listener.onDisconnected(new SwipeEvent(this,
                    SwipeEvent.TYPE_DISCONNECTED, "Device is disconnected!"));
        }
    }

    private void notifyConnected() {
        if (connected)
            return;
        connected = true;
        for (SwipeListener listener : swipeListeners) {
            listener.onConnected(new SwipeEvent(this,
                    SwipeEvent.TYPE_CONNECTED, "Device is connected!"));
        }
    }

    @Override
    public boolean isPowerOn() {
        // Power state is not queried from the device; it mirrors the connection flag.
        return isConnected();
    }

    public boolean checkConnected() {
        return isConnected();
    }

    ;

    @Override
    public void onParseData(String hex) {
        // The exit flag is set, but processing continues, so the exit code is still stored and
        // dispatched like any other message.
        if (hex.equals(exitCode))
            this.setExit(true);
        // Stored before dispatch so a caller waiting in getDataWithCipherCode sees every message,
        // including status codes that also fire listener events.
        receivedData = hex;
        // Only the first matching branch fires. The EMV codes match as a suffix, so a longer reply
        // ending in them still counts. Anything unmatched reaches listeners as a generic parse
        // event.
        if (hex.equals(insertedCode)) {
            for (SwipeListener listener : swipeListeners) {
                listener.onCardDetect(CardDetected.INSERTED);
            }
        } else if (hex.equals(removedCode)) {
            for (SwipeListener listener : swipeListeners) {
                listener.onCardDetect(CardDetected.REMOVED);
            }
        } else if (hex.equals(swipedCode)) {
            for (SwipeListener listener : swipeListeners) {
                listener.onCardDetect(CardDetected.SWIPED);
            }
        } else if (hex.endsWith(emvOkCode)) {
            for (SwipeListener listener : swipeListeners) {
                listener.onEmvStatus(EmvStatus.OK);
            }
        } else if (hex.endsWith(emvErrCode)) {
            for (SwipeListener listener : swipeListeners) {
                listener.onEmvStatus(EmvStatus.ERR);
            }
        } else if (hex.equals(keyEnterCode)) {
            for (SwipeListener listener : swipeListeners) {
                listener.onCardDetect(CardDetected.KEYENTER);
            }
        } else if (hex.equals(keyCancelCode)) {
            for (SwipeListener listener : swipeListeners) {
                listener.onCardDetect(CardDetected.KEYCANCEL);
            }
        }else {
            for (SwipeListener listener : swipeListeners) {
                listener.onParseData(new SwipeEvent(this,
                        SwipeEvent.TYPE_PARSEDATA, hex));
            }
        }
        //get card data
        this.parseCardData(hex);
    }

    @Override
    public void writeCipherCode(String cipherCode) {
        // The command is dropped without notice when the handler is not connected or has no
        // writer.
        if (this.isConnected() && outputThread != null) {
            //帧格式: 02 + 两字节长度 + 数据 + 异或校验
            if (!this.isPrn()) {
                // Spaces are stripped first. What remains must be an even count of hex digits,
                // since the checksum loop reads two-digit pairs and an odd count makes substring
                // throw.
                cipherCode = cipherCode.replaceAll(" ", "");
                int cipherCodeLen = cipherCode.length();
                // Two-byte big-endian payload length in bytes: high = bytes / 256, low = bytes %
                // 256, each cast to byte so only its low 8 bits are kept.
                byte cipherLen = (byte) (cipherCodeLen / 2 / 256);
                byte cipherLen1 = (byte) (cipherCodeLen / 2 % 256);
                StringBuffer cmdStr = new StringBuffer();
                cmdStr.append("02");
                String cmdStr1 = StringUtils.convertBytesToHex(new byte[]{cipherLen})
                        + StringUtils.convertBytesToHex(new byte[]{cipherLen1}) + cipherCode;
                cmdStr.append(cmdStr1);
                //异或和
                int xorResult = 0;
                // XOR of each byte after the leading 02, meaning the two length bytes and the
                // payload. For "230100" the payload is 3 bytes, so cmdStr1 is "0003230100" with
                // two digits per length byte; 00^03^23^01^00 = 0x21 gives the frame
                // "02000323010021".
                for (int i = 0; i < cipherCodeLen + 4; i += 2) {
                    if (i == 0)
                        xorResult = Integer.parseInt(cmdStr1.substring(i, i + 2), 16);
                    else
                        xorResult ^= Integer.parseInt(cmdStr1.substring(i, i + 2), 16);
                }
                // toHexString of a value from 0 to 255 gives one or two digits, so a single digit
                // is padded to keep the checksum one full byte; 0x5 is sent as "05".
                if (Integer.toHexString(xorResult).length() != 1) {
                    cmdStr.append(Integer.toHexString(xorResult));
                    outputThread.send(cmdStr.toString());
                } else {
                    cmdStr.append("0" + Integer.toHexString(xorResult));
                    outputThread.send(cmdStr.toString());
                }
            } else {
                // In print mode the data goes out as is, with no 02 header, length or checksum.
                outputThread.send(cipherCode.replaceAll(" ", ""));
            }
        }
    }

    /**
     * Sends raw hex with spaces removed and no framing, unlike writeCipherCode, and does not wait
     * for a reply.
     */
    public void sendHex(String str) {
        if (this.isConnected() && outputThread != null) {
            str = str.replaceAll(" ", "");
            outputThread.send(str);
        }
    }

    @Override
    public String getDataWithCipherCode(String cmd) {
        // Up to retryCount + 1 attempts. With retryCount 2 and timeout 5, the command can be sent
        // three times and the call can block about 3 × (50 ms + 5000 ms).
        for (int i = retryCount + 1; i > 0; i--) {
            int subTimeout = 0;
            // Returns null at once if the link drops between attempts.
            if (!isConnected()) return null;
            try {
                Thread.sleep(50);
            } catch (InterruptedException ie) {
            }
            // Cleared before the send so a reply left from an earlier command is not taken as the
            // answer to this one.
            receivedData = null;
            this.writeCipherCode(cmd);
            // Print mode expects no reply, so null is returned right after sending.
            if (this.isPrn())
                return null;
            // Polls in 100 ms steps, so timeout 5 gives at most 50 checks; an interrupted sleep is
            // ignored and still counts as 100 ms.
            while (receivedData == null && subTimeout < timeout * 1000) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                }
                subTimeout += 100;
            }
            if (receivedData != null) {
                return receivedData;
            }
        }
        // After the last attempt this is normally null, unless a reply landed just after the final
        // check.
        return receivedData;
    }

    @Override
    public synchronized void close() {
        // Each step catches its own exception so a failure in one stop or close does not skip the
        // rest; the fields are nulled either way.
        try {
            if (inputThread != null)
                inputThread.stop();
        } catch (Exception e) {
        }
        inputThread = null;
        try {
            if (outputThread != null)
                outputThread.stop();
        } catch (Exception e) {
        }
        outputThread = null;
        try {
            // The raw socket and the wrapper are closed separately; with the SocketAdapter made in
            // connectDevice they hold the same socket, so close is called on it twice.
            if (socket != null)
                socket.close();
        } catch (Exception e) {
        }
        socket = null;
        try {
            if (socketWrapper != null)
                socketWrapper.close();
        } catch (Exception e) {
        }
        socketWrapper = null;
        notifyDisconnected();
    }

    /**
     * Wraps the reflection failure thrown by the ReflectiveRfcommSocket constructor.
     */
    public static class BluetoothException extends Exception {

        private static final long serialVersionUID = 1L;

        public BluetoothException(Exception e) {
            super(e);
        }
    }

    /**
     * Lets connectDevice connect and open streams without knowing which socket the adapter
     * actually drives.
     */
    public static interface BluetoothSocketWrapper {
        //获取蓝牙通道的StreamInputStream流
        InputStream getInputStream() throws IOException;

        //获取输出流
        OutputStream getOutputStream() throws IOException;

        //获取远程蓝牙设备名称
        String getRemoteDeviceName();

        //连接
        void connect() throws IOException;

        //获取远程蓝牙设备的地址
        String getRemoteDeviceAddress();

        void close() throws IOException;

        BluetoothSocket getUnderlyingSocket();
    }

    /**
     * Passes every call straight to the socket it was given.
     */
    public static class SocketAdapter implements BluetoothSocketWrapper {
        private BluetoothSocket socket;

        public SocketAdapter(BluetoothSocket socket) {
            this.socket = socket;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return socket.getInputStream();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return socket.getOutputStream();
        }

        @Override
        public String getRemoteDeviceName() {
            return socket.getRemoteDevice().getName();
        }

        @Override
        public void connect() throws IOException {
            socket.connect();
        }

        @Override
        public String getRemoteDeviceAddress() {
            return socket.getRemoteDevice().getAddress();
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }

        @Override
        public BluetoothSocket getUnderlyingSocket() {
            return socket;
        }
    }

    /**
     * Inner class whose constructor calls the remote device's createRfcommSocket(int) by
     * reflection with channel 1. Connect, streams and close go to that new socket, while name,
     * address and getUnderlyingSocket still come from the socket passed to super.
     */
    public class ReflectiveRfcommSocket extends SocketAdapter {
        private BluetoothSocket reflectiveSocket;

        public ReflectiveRfcommSocket(BluetoothSocket socket) throws BluetoothException {
            super(socket);
            try {
                Method methodCreateRfcommSocket = socket.getRemoteDevice().getClass().
                        getMethod("createRfcommSocket", new Class[]{int.class});
                reflectiveSocket = (BluetoothSocket) methodCreateRfcommSocket.invoke(
                        socket.getRemoteDevice(), 1);
            } catch (Exception ex) {
                // Any reflection failure, including a missing method, is wrapped so callers see
                // one checked exception type.
                throw new BluetoothException(ex);
            }
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return reflectiveSocket.getInputStream();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return reflectiveSocket.getOutputStream();
        }

        @Override
        public void connect() throws IOException {
            reflectiveSocket.connect();
        }

        @Override
        public void close() throws IOException {
            reflectiveSocket.close();
        }
    }


    /**
     * Picks a layout by the message tail; the first two hex digits, named randomKey, then decide
     * whether a track 3 block is present: 06 and 07 carry it, 02 and 03 do not.
     */
    private void parseCardData(String str) {
        clearCardData();
        // Any exception, such as an out-of-range substring on a short message or bad hex in a
        // length byte, is caught and dropped; fields set before the failure keep their values and
        // no later event fires.
        try {
            if (str != null) {
                // Fixed layout in hex-digit offsets: [0,2) is the mode byte, [2,18) the KSN (8
                // bytes) and [18,66) track 2 (24 bytes).
                if (str.endsWith("4d414745")) {
                    String randomKey = str.substring(0, 2);
                    ksn = str.substring(2, 18);
                    track2 = str.substring(18, 18 + 48);
                    if (randomKey.equals("06") || randomKey.equals("07")) {
                        // Track 3 fills [66,178) (56 bytes), followed by one name-length byte at
                        // [178,180), the name, 3 bytes of service code, 1 skipped byte and 4 bytes
                        // of expiry. With length 0x0A the name is [180,200), the service code
                        // [200,206) and the expiry [208,216).
                        track3 = str.substring(66, 66 + 112);
                        int cardnameLength = Integer.parseInt(str.substring(178, 180), 16);
                        cardholderName = StringUtils.covertHexToASCII(str.substring(180, 180 + cardnameLength * 2));
                        serviceCode = StringUtils.covertHexToASCII(str.substring(180 + cardnameLength * 2, 180 + cardnameLength * 2 + 6));
                        expiry = StringUtils.covertHexToASCII(str.substring(180 + cardnameLength * 2 + 6 + 2, 180 + cardnameLength * 2 + 6 + 2 + 8));
                        this.notifyIccChip();
                    } else if (randomKey.equals("03") || randomKey.equals("02")) {
                        // With no track 3 the name-length byte sits at [66,68); with length 5 the
                        // name is [68,78), the service code [78,84) and the expiry [86,94).
                        int cardnameLength = Integer.parseInt(str.substring(66, 68), 16);
                        cardholderName = StringUtils.covertHexToASCII(str.substring(68, 68 + cardnameLength * 2));
                        serviceCode = StringUtils.covertHexToASCII(str.substring(68 + cardnameLength * 2, 68 + cardnameLength * 2 + 6));
                        expiry = StringUtils.covertHexToASCII(str.substring(68 + cardnameLength * 2 + 6 + 2, 68 + cardnameLength * 2 + 6 + 2 + 8));
                        this.notifyIccChip();
                    }
                } else if (str.endsWith("4d414752")) {
                    String randomKey = str.substring(0, 2);
                    int slen = 0;
                    if (randomKey.equals("06") || randomKey.equals("07")) {
                        // For example, slen 0x25 = 37 puts track 2 at [4,41); since 37 is odd, the
                        // track 3 length byte is read from [42,44) rather than [41,43).
                        slen = Integer.parseInt(str.substring(2, 4), 16);
                        track2 = str.substring(4, 4 + slen);
                        int lenIndex = 0;
                        int nlen = 0;
                        if (slen % 2 == 0) {
                            lenIndex = 4 + slen;
                            // nlen also counts hex digits; when it is odd it adds a second
                            // one-digit shift for the name, service code and expiry that follow.
                            nlen = Integer.parseInt(str.substring(lenIndex, lenIndex + 2), 16);
                            track3 = str.substring(4 + slen + 2, 4 + slen + 2 + nlen);
                            if (nlen % 2 == 0) {
                                int cardnameLength = Integer.parseInt(str.substring(4 + slen + 2 + nlen, 4 + slen + 2 + nlen + 2), 16);
                                cardholderName = StringUtils.covertHexToASCII(str.substring(4 + slen + 2 + nlen + 2, 4 + slen + 2 + nlen + 2 + cardnameLength * 2));
                                serviceCode = StringUtils.covertHexToASCII(str.substring(4 + slen + 2 + nlen + 2 + cardnameLength * 2, 4 + slen + 2 + nlen + 2 + cardnameLength * 2 + 6));
                                expiry = StringUtils.covertHexToASCII(str.substring(4 + slen + 2 + nlen + 2 + cardnameLength * 2 + 6 + 2, 4 + slen + 2 + nlen + 2 + cardnameLength * 2 + 6 + 2 + 8));
                                this.notifyIccChip();
                            } else {
                                // Odd nlen: the same fields as the even case, each moved one digit
                                // right.
                                int cardnameLength = Integer.parseInt(str.substring(4 + slen + 2 + nlen + 1, 4 + slen + 2 + nlen + 2 + 1), 16);
                                cardholderName = StringUtils.covertHexToASCII(str.substring(4 + slen + 2 + nlen + 2 + 1, 4 + slen + 2 + nlen + 2 + cardnameLength * 2 + 1));
                                serviceCode = StringUtils.covertHexToASCII(str.substring(4 + slen + 2 + nlen + 2 + cardnameLength * 2 + 1, 4 + slen + 2 + nlen + 2 + cardnameLength * 2 + 6 + 1));
                                expiry = StringUtils.covertHexToASCII(str.substring(4 + slen + 2 + nlen + 2 + cardnameLength * 2 + 6 + 2 + 1, 4 + slen + 2 + nlen + 2 + cardnameLength * 2 + 6 + 2 + 8 + 1));
                                this.notifyIccChip();
                            }
                        } else {
                            // Odd slen: the track 3 length and everything after it start one digit
                            // later.
                            lenIndex = 4 + slen + 1;
                            nlen = Integer.parseInt(str.substring(lenIndex, lenIndex + 2), 16);
                            track3 = str.substring(4 + slen + 2 + 1, 4 + slen + 2 + nlen + 1);
                            if (nlen % 2 == 0) {
                                int cardnameLength = Integer.parseInt(str.substring(4 + slen + 2 + nlen + 1, 4 + slen + 2 + nlen + 2 + 1), 16);
                                cardholderName = StringUtils.covertHexToASCII(str.substring(4 + slen + 2 + nlen + 2 + 1, 4 + slen + 2 + nlen + 2 + cardnameLength * 2 + 1));
                                serviceCode = StringUtils.covertHexToASCII(str.substring(4 + slen + 2 + nlen + 2 + cardnameLength * 2 + 1, 4 + slen + 2 + nlen + 2 + cardnameLength * 2 + 6 + 1));
                                expiry = StringUtils.covertHexToASCII(str.substring(4 + slen + 2 + nlen + 2 + cardnameLength * 2 + 6 + 2 + 1, 4 + slen + 2 + nlen + 2 + cardnameLength * 2 + 6 + 2 + 8 + 1));
                                this.notifyIccChip();
                            } else {
                                // Both lengths are odd, so these offsets carry two one-digit
                                // shifts.
                                int cardnameLength = Integer.parseInt(str.substring(4 + slen + 2 + nlen + 1 + 1, 4 + slen + 2 + nlen + 2 + 1 + 1), 16);
                                cardholderName = StringUtils.covertHexToASCII(str.substring(4 + slen + 2 + nlen + 2 + 1 + 1, 4 + slen + 2 + nlen + 2 + cardnameLength * 2 + 1 + 1));
                                serviceCode = StringUtils.covertHexToASCII(str.substring(4 + slen + 2 + nlen + 2 + 1 + 1 + cardnameLength * 2, 4 + slen + 2 + nlen + 2 + 1 + 1 + cardnameLength * 2 + 6));
                                expiry = StringUtils.covertHexToASCII(str.substring(4 + slen + 2 + nlen + 2 + 1 + 1 + cardnameLength * 2 + 6 + 2, 4 + slen + 2 + nlen + 2 + 1 + 1 + cardnameLength * 2 + 6 + 2 + 8));
                                this.notifyIccChip();
                            }
                        }
                    } else if (randomKey.equals("03") || randomKey.equals("02")) {
                        // No track 3 here; the name-length byte follows track 2 directly, after
                        // the pad digit when slen is odd.
                        slen = Integer.parseInt(str.substring(2, 4), 16);
                        track2 = str.substring(4, 4 + slen);
                        if (slen % 2 == 0) {
                            int cardnameLength = Integer.parseInt(str.substring(4 + slen, 4 + slen + 2), 16);
                            cardholderName = StringUtils.covertHexToASCII(str.substring(4 + slen + 2, 4 + slen + 2 + cardnameLength * 2));
                            serviceCode = StringUtils.covertHexToASCII(str.substring(4 + slen + 2 + cardnameLength * 2, 4 + slen + 2 + cardnameLength * 2 + 6));
                            expiry = StringUtils.covertHexToASCII(str.substring(4 + slen + 2 + cardnameLength * 2 + 6 + 2, 4 + slen + 2 + cardnameLength * 2 + 6 + 2 + 8));
                            this.notifyIccChip();
                        } else {
                            int cardnameLength = Integer.parseInt(str.substring(4 + slen + 1, 4 + slen + 2 + 1), 16);
                            cardholderName = StringUtils.covertHexToASCII(str.substring(4 + slen + 2 + 1, 4 + slen + 2 + cardnameLength * 2 + 1));
                            serviceCode = StringUtils.covertHexToASCII(str.substring(4 + slen + 2 + cardnameLength * 2 + 1, 4 + slen + 2 + cardnameLength * 2 + 6 + 1));
                            expiry = StringUtils.covertHexToASCII(str.substring(4 + slen + 2 + cardnameLength * 2 + 6 + 2 + 1, 4 + slen + 2 + cardnameLength * 2 + 6 + 2 + 8 + 1));
                            this.notifyIccChip();
                        }
                    }
                } else if ((str.startsWith("03") || str.startsWith("02") || str.startsWith("06") || str.startsWith("07")) && (!str.endsWith("4d414745") && !str.endsWith("4d414752"))) {
                    String strcardData = StringUtils.covertHexToASCII(str);
                    int start;//B
                    int end;//?
                    int startTrack2;//;
                    int endTrack2;//?
                    int startTrack3;//;
                    // Track 1 runs from the first 'B' to the first '?', and the name is the text
                    // between 'B' and the first '^'; for "BAAA^CCC^DDDDEEE?" the name is "AAA",
                    // trackRaw "CCC" and the expiry "DDDD".
                    start = strcardData.indexOf("B");
                    end = 0;
                    if (start >= 0) {
                        end = strcardData.indexOf("?");
                        int trackData = strcardData.indexOf("^");
                        track1 = strcardData.substring(start, end);
                        cardholderName = strcardData.substring(start + 1, trackData);
                        int trackData2 = strcardData.indexOf("^", trackData + 1);
                        // The expiry is taken only when at least four characters follow the second
                        // '^'. It is replaced at the end, by the track 2 value when track 2 has
                        // '=' and by null otherwise.
                        if (trackData2 > 0 && trackData2 < strcardData.length() - 4) {
                            trackRaw = strcardData.substring(trackData + 1, trackData2);
                            expiry = strcardData.substring(trackData2 + 1, trackData2 + 1 + 4);
                        }
                    }
                    // Track 2 starts at the first ';' after track 1's '?', or from the start when
                    // no 'B' was found, unless that ';' opens the ";99" block, which is read as
                    // track 3.
                    startTrack2 = strcardData.indexOf(";", end);
                    startTrack3 = strcardData.indexOf(";99");
                    if (startTrack2 >= 0 && startTrack2 != startTrack3) {
                        endTrack2 = strcardData.indexOf("?", startTrack2);
                        track2 = strcardData.substring(startTrack2 + 1, endTrack2);
                        // With no track 1 name, the name falls back to the track 2 text up to the
                        // first '=' in the whole string.
                        if (cardholderName.equals("")) {
                            int track2Data3 = strcardData.indexOf("=");
                            cardholderName = strcardData.substring(startTrack2 + 1, track2Data3);
                        }
                    }
                    if (startTrack3 >= 0) {
                        // Track 3 ends one character before the last '?' in the string.
                        endTrack2 = strcardData.lastIndexOf("?");
                        track3 = strcardData.substring(startTrack3 + 1, endTrack2 - 1);
                    }
                    // The expiry is the four characters after '=' in track 2 and the service code
                    // the next three; track 2 "1234=25121010" gives expiry "2512" and service code
                    // "101".
                    if (!track2.equals("") && track2 != null && track2.contains("=")) { //expiry and service code
                        startTrack2 = track2.indexOf("=") + 1;
                        expiry = track2.substring(startTrack2, startTrack2 + 4);
                        serviceCode = track2.substring(startTrack2 + 4, startTrack2 + 4 + 3);
                        this.notifyIccChip();
                    } else {
                        expiry = null;
                    }
                }
            } else {
                // Reached only for a null message: fields are cleared again and listeners get
                // MAGERR.
                this.clearCardData();
                for (SwipeListener listener : swipeListeners) {
                    listener.onCardDetect(CardDetected.MAGERR);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fires ICCHIP when the service code starts with 2 or 6, the leading digits that in card
     * service codes mark a chip card; the parse branches call this once the service code is set.
     */
    private void notifyIccChip() {
        if (serviceCode.startsWith("2") || serviceCode.startsWith("6")) {
            for (SwipeListener listener : swipeListeners) {
                listener.onCardDetect(CardDetected.ICCHIP);
            }
        }
    }

    private void clearCardData() {
        trackRaw = "";
        track1 = "";
        track2 = "";
        track3 = "";
        cardholderName = "";
        expiry = "";
        serviceCode = "";
        ksn = "";
    }

    /**
     * swipe card start
     * 1 取SwipeListener的变量，onCardDetect()方法，查看是刷卡还是插卡的
     * 2 调用该方法获取数据
     **/
    public String getCardholderName() {
        return cardholderName;
    }

    public String getTrack1() {
        return track1;
    }

    public String getTrackRaw() {
        return trackRaw;
    }

    public String getTrack2() {
        return track2;
    }

    public String getKsn() {
        return ksn;
    }

    public String getTrack3() {
        return track3;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public String getExpiry() {
        // Empty and null both read as null, so callers see a single no-expiry value.
        if (expiry == null || expiry.equals("")) {
            return null;
        } else
            return expiry;
    }

    public void disconnect() {
        this.close();
    }

    /**
     * Returns true only when each reply for the chosen key is exactly "00". Both commands of a
     * pair are sent before either reply is checked, a missing reply or an unknown key gives false,
     * and each command can block for the full retry and timeout span.
     */
    public boolean checkMposState(String key) {
        if (key.equals(SppHandler.plainStateKey)) {
            String isp = getDataWithCipherCode("230100");
            String ispc = getDataWithCipherCode("09020000");
            if (isp != null && ispc != null) {
                if ("00".equals(isp) && "00".equals(ispc)) {
                    return true;
                } else return false;
            }
        } else if (key.equals(SppHandler.dukptStateKey)) {
            // The DUKPT key checks a single command instead of a pair.
            String isp = getDataWithCipherCode("230102");
            if (isp != null) {
                if ("00".equals(isp)) {
                    return true;
                } else return false;
            }
        } else if (key.equals(SppHandler.bposStateKey)) {
            String isp = getDataWithCipherCode("230103");
            String ispc = getDataWithCipherCode("09020003");
            if (isp != null && ispc != null) {
                if ("00".equals(isp) && "00".equals(ispc)) {
                    return true;
                } else return false;
            }
        } else if (key.equals(SppHandler.unionPayStateKey)) {
            String isp = getDataWithCipherCode("230104");
            String ispc = getDataWithCipherCode("09020001");
            if (isp != null && ispc != null) {
                if ("00".equals(isp) && "00".equals(ispc)) {
                    return true;
                } else return false;
            }
        }
        return false;
    }

}
