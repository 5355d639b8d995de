/*
 * Drives a device over USB host mode: connect() scans attached devices for vendor 2049 and product
 * 5, marks the handler connected, then opens the device, claims interface 0 and picks its
 * interrupt IN and OUT endpoints before starting a UsbReader on the IN side. Commands go out
 * through writeCipherCode, which adds a frame and an XOR checksum, and sendHexData, which splits
 * them into 8-byte transfers. Replies reaching onParseData are either sent to listeners as IC
 * notices or stored in lastResponse for getDataWithCipherCode to poll. Attach and detach
 * broadcasts are registered in the constructor and dropped in onDestroy.
 */
package com.symevan.usb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.symevan.SwipeEvent;
import com.symevan.SwipeListener;
import com.symevan.CipherCommands;
import com.symevan.UsbEventReceiver;
import com.symevan.emv.EMVHandler;
import com.symevan.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

@SuppressLint("NewApi")
public class UsbHandler extends EMVHandler
{
    /**
     * Used to reach the USB system service and to register and unregister the broadcast receiver.
     */
    private Context context;
    

    private UsbDevice usbDevice;
    private UsbInterface usbInterface;
    /**
     * Both are filled in by openDevice, and both must be non-null before the reader starts.
     */
    private UsbEndpoint inEndpoint,outEndpoint;
    private UsbManager usbManager;
    private UsbDeviceConnection usbDeviceConnection;
    private static String TAG = "UsbHandler";
    private UsbReader usbReader;
    private UsbEventReceiver usbReceiver;


    /**
     * Set to 1 once openDevice has found both endpoints, which lets connect() skip reopening.
     * close() resets it only when a connection object exists.
     */
    private int interfaceClaimed = 0;
    private List<SwipeListener> listeners = new ArrayList<SwipeListener>();

    /**
     * The default of 2 means up to three sends per getDataWithCipherCode call.
     */
    private int retryCount = 2;
    /**
     * Seconds, as in the other handlers. It is used both as the total wait for a reply and as the
     * timeout for each bulkTransfer block.
     */
    private int timeout = 3;
    private String lastResponse = null;
    private  boolean connected = false;
    public UsbHandler(Context context)
    {
        super(context);
        this.context = context;
        // replies over USB carry no audio trailer
        setUsbOTG(true);
        // The receiver is registered as soon as the handler exists, so unregisterReceiver (called
        // from onDestroy) must run to balance it.
        initReceiver();
        
    }
    
    public void initReceiver()
    {
        this.usbReceiver = new UsbEventReceiver(this, (byte) 0);
        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);

        context.registerReceiver(this.usbReceiver, usbFilter);

    }
    
    @Override
    public void unregisterReceiver() {

        try {
            // Exceptions are logged and swallowed, so a second unregister, which Android rejects
            // with an exception, does not reach the caller.
            this.context.unregisterReceiver(this.usbReceiver);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }


    @Override
    public void addSwipeListener(SwipeListener listener)
    {
        this.listeners.add(listener);
    }

    @Override
    public void removeSwipeListener(SwipeListener listener)
    {
        this.listeners.remove(listener);
    }

    @Override
    public int getRetryCount()
    {
        return this.retryCount;
    }

    @Override
    public void setRetryCount(int retryCount)
    {
        this.retryCount = retryCount;
    }

    @Override
    public int getTimeout()
    {
        return this.timeout;
    }

    @Override
    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }


    @Override
    public boolean isConnected() {
        return this.connected;
    }
    
    /**
     * Only stored and read by the two methods below; nothing else here acts on it.
     */
    private boolean autoConnect=false;
    public boolean isAutoConn()
    {
    	
    	return autoConnect;
    }
    public void setAutoConn(boolean isAutoConnection){
    	this.autoConnect=isAutoConnection;
    }

    private void markConnected() {
        // Listeners hear about a connection only on a false-to-true change, so repeated calls
        // through connect() or notifyConnected fire at most once.
        if (this.connected)
            return;
        this.connected = true;
        for (SwipeListener listener : this.listeners) {
            listener.onConnected(new SwipeEvent(this, SwipeEvent.TYPE_CONNECTED, "Device is connected!"));
        }
    }

    @Override
    public boolean isPowerOn() {
        return isConnected();
    }

    @Override
    public void onParseData(String data) {
        // The constants are compared without spaces. An IC notice is held for 200 ms on the
        // calling thread before dispatch and never touches lastResponse, so a pending
        // getDataWithCipherCode keeps waiting through it.
        if ((data != null) && ((data.startsWith(unspaced(CipherCommands.icResponse36))) || (data.startsWith(unspaced(CipherCommands.icResponse37))))) {
            SwipeEvent event;
            if (data.startsWith(unspaced(CipherCommands.icResponse36)))
                event = new SwipeEvent(this, SwipeEvent.TYPE_IC_INSERTED, data);
            else
                event = new SwipeEvent(this, SwipeEvent.TYPE_IC_REMOVED, data);
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
            }
            for (SwipeListener listener : this.listeners) {
                listener.onICDetected(event);
            }
            return;
        }
        this.lastResponse = data;
        for (SwipeListener listener : this.listeners) {
            listener.onParseData(new SwipeEvent(this, SwipeEvent.TYPE_PARSEDATA, data));
        }
    }

    public void onStarted() {
        for (SwipeListener listener : this.listeners) {
            // Both the started and stopped events carry TYPE_PARSEDATA as their type, not a type
            // of their own.
            listener.onStarted(new SwipeEvent(this, SwipeEvent.TYPE_PARSEDATA, "Device is started!"));
        }
    }

    public void onStopped() {
        for (SwipeListener listener : this.listeners) {
            listener.onStopped(new SwipeEvent(this, SwipeEvent.TYPE_PARSEDATA, "Device is stopped!"));
        }
    }
    /**
     * Returns USB_HAS_CONNECTED while a device is still remembered from an earlier call. Only
     * close() clears usbDevice so that a later call rescans.
     */
    @SuppressLint("InlinedApi")
    public synchronized int connect() {
        if (usbDevice != null) {
            Log.d(TAG, "usb device has been connected");
            return USBConstants.USB_HAS_CONNECTED;
        }
        this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);

        if (this.usbManager == null) {
            Log.d(TAG, "get usb service failure");
            return USBConstants.USB_GET_SERVICE_FAIL;
        }

        // Every attached device is scanned. If several match, the last one found is kept, and the
        // others are only logged.
        HashMap deviceList = this.usbManager.getDeviceList();
        Iterator iterator = deviceList.values().iterator();
        if (deviceList.size() <= 0) {
            Log.d(TAG, "do not find any usb device");
            return USBConstants.USB_NO_USB_DEVICE;
        }
        while (true) {
            if (iterator.hasNext()) {
                UsbDevice device = (UsbDevice) iterator.next();
                // 2049 and 5 are the decimal forms of 0x0801 and 0x0005 in the log messages.
                if ((device.getVendorId() == 2049) && (device.getProductId() == 5)) {
                    usbDevice = device;
                    Log.d(TAG, "find vendor=0x0801, productId=0x0005");
                    continue;
                    
                }
                Log.d(TAG, String.format("VendorId:%d,ProductId:%d", new Object[]{Integer.valueOf(device.getVendorId()), Integer.valueOf(device.getProductId())}));
                
                continue;
            }
            if (usbDevice != null)
                break;
            Log.d(TAG, "not find vendor=0x0801, productId=0x0005");
            return USBConstants.USB_NOT_FIND_DEVICE;
        }
        
        // This must come before openDevice, which refuses with USB_DEVICE_DISCONN unless
        // isConnected() is already true.
        markConnected();
        
        // If an interface is already claimed, the existing connection, endpoints and reader are
        // reused.
        if (interfaceClaimed>0) {
        	return USBConstants.USB_STATUS_OK;
        }
        
        int i = openDevice();
        // Every openDevice failure collapses to USB_STATUS_ERR; the handler is marked disconnected
        // again and close() releases what was opened.
        if (i != USBConstants.USB_STATUS_OK) {
            notifyDisconnected(this);
            return USBConstants.USB_STATUS_ERR;
        }
        return USBConstants.USB_STATUS_OK;
    }

    private int openDevice() {
        int j;
        if (!isConnected()) {
            Log.d(TAG, "pls insert usb device");
            return USBConstants.USB_DEVICE_DISCONN;
        }
        Log.d(TAG, "open usb device...");
        try {
            // Without permission this returns USB_NO_PERMISSION. Nothing here asks the user for
            // permission.
            if (usbManager.hasPermission(usbDevice)) {
                usbDeviceConnection = usbManager.openDevice(usbDevice);

                if (usbDeviceConnection == null) {
                    Log.d(TAG, "usbManager.openDevice error");
                    return USBConstants.USB_DEVICE_OPENERR;
                }
            } else {
                Log.d(TAG, "usb no permission");
                return USBConstants.USB_NO_PERMISSION;
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            return USBConstants.USB_DEVICE_OPENERR;
        }

        int i = usbDevice.getInterfaceCount();
        Log.d(TAG, "usbManager.openDevice ,Interface Count=" + i);

        // Only the first interface is used; the count above is only logged.
        usbInterface = usbDevice.getInterface(0);

        if (usbInterface == null) {
            Log.d(TAG, "getInterface(0) error");
            return USBConstants.USB_OPEN_INTERERR;
        }
        // Passing true asks Android to detach any kernel driver bound to the interface before
        // claiming it.
        usbDeviceConnection.claimInterface(usbInterface, true);

        j = usbInterface.getEndpointCount();
        if (j > 0) {
            // Interrupt endpoints: direction 0 is host-to-device, 128 is device-to-host
            for (int k = 0; k < j; k++) {
                // If several endpoints match the same direction, the last one in index order wins.
                UsbEndpoint endpoint = usbInterface.getEndpoint(k);
                if ((endpoint.getType() == 3) && (endpoint.getDirection() == 0)) {
                    outEndpoint = endpoint;
                    Log.d(TAG, "get EndPoint epOut");
                }
                if ((endpoint.getType() == 3) && (endpoint.getDirection() == 128)) {
                    inEndpoint = endpoint;
                    Log.d(TAG, "get EndPoint epIn");
                }
                
            }

			// Only with both endpoints present does it record the claim, fire onStarted and start
			// the reader on the IN endpoint over the shared connection.
			if ((this.inEndpoint != null) && (this.outEndpoint != null)) {
				interfaceClaimed = 1;
				onStarted();
				this.usbReader = new UsbReader(this, this.inEndpoint,
						this.usbDeviceConnection);
				this.usbReader.start();
				
				return USBConstants.USB_STATUS_OK;

			}
			Log.d(TAG, "epIn or epOut is null");
			return USBConstants.USB_POINT_NULL;
        }
        Log.d(TAG, "getEndpointCount() < 1");
        return USBConstants.USB_NO_ENDPOINT;

    }

    

    /** Sends the command framed with a leading "02" and a trailing XOR checksum byte. */
    @Override
    public void writeCipherCode(String command) {
        // Sending is skipped silently if the handler is disconnected or was closed. The checksum
        // is the XOR of all byte pairs after removing spaces. For example, "A0 0F" gives A0^0F =
        // AF, which is sent as "02A00FAF". A checksum such as 0x5 is padded to "05".
        if ((!isConnected()) || (this.outEndpoint == null) || (this.usbDeviceConnection == null))
            return;
        String hex = command.replaceAll(" ", "");
        int length = hex.length();
        int checksum = 0;
        for (int k = 0; k < length; k += 2) {
            String pair = hex.substring(k, 2 + k);
            if (k == 0) {
                checksum = Integer.parseInt(pair, 16);
                continue;
            }
            checksum ^= Integer.parseInt(pair, 16);
        }
        String checksumHex = Integer.toHexString(checksum);
        if (checksumHex.length() != 1) {
            sendHexData("02" + hex + Integer.toHexString(checksum));
            return;
        }
        sendHexData("02" + hex + "0" + Integer.toHexString(checksum));
    }

    @Override
    public String getDataWithCipherCode(String command) {
        // A retryCount below zero returns the previous lastResponse without sending anything.
        // Otherwise the loop ends on a reply other than the FF, 33 or 32 codes, or after 1 +
        // retryCount attempts. In either case it returns lastResponse, which may be null or one of
        // those codes.
        int i = 1 + this.retryCount;
        if (i <= 0){
        	return this.lastResponse;
        }
        while (true) {
        	if (!isConnected()){
            	Log.d(TAG, "device is not conntect!");
                return null;
            }
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
            this.lastResponse = null;
            writeCipherCode(command);

            int j = 0;
            
            // timeout is in seconds, so 3 gives up to 30 polls of 100 ms.
            while ((this.lastResponse == null) && (j < this.timeout * 1000)) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
                j += 100;
            }
            if ((this.lastResponse != null)
                    && (!(this.lastResponse
                    .equalsIgnoreCase(unspaced(CipherCommands.icResponseFF))))
                    && (!(this.lastResponse
                    .equalsIgnoreCase(unspaced(CipherCommands.icResponse33))))
                    && (!(this.lastResponse
                    .equalsIgnoreCase(unspaced(CipherCommands.icResponse32))))) {
                break;
            }
            i--;
            if (i <= 0)
                break;
        }
        return this.lastResponse;
    }

    /** Pads the hex string to whole 8-byte blocks and sends them one by one. */
    private void sendHexData(String hexString) {
        // For example, "0201020300" has 10 digits, 10 % 16 = 10, and 16 - 10 = 6, so three "00"
        // pairs are appended to make 16 digits, one block. With 18 digits, seven pairs are added
        // for 32 digits, two blocks. An input that is already a multiple of 16 digits is sent
        // unchanged.
        byte[] block;

        StringBuffer buffer = new StringBuffer(hexString);
        if (buffer.length() % 16 != 0) {
            int k = 16 - buffer.length() % 16;
            for (int m = 0; ; m++) {
                if (m >= k / 2)
                    break;
                buffer.append("00");
            }
        }

         byte[] bytes = StringUtils.convertHexToBytes(buffer.toString());
         block = new byte[8];
        int ret = -1;
        // One 8-byte buffer is reused for every block. Each bulkTransfer may wait up to timeout *
        // 1000 ms. A failed block is logged and the remaining blocks are still sent.
        int j = bytes.length / 8;
        for (int i = 0; i < j; i++) {
            System.arraycopy(bytes, i * 8, block, 0, 8);

        	if ((ret = usbDeviceConnection
							.bulkTransfer(outEndpoint, block, 8,
									timeout * 1000)) < 0) {
                Log.d(TAG, "cmd send error,cnt =" + ret + ",i=" + i);
            }

        }
    }

    @Override
    public void onDestroy() {
        // The receiver is dropped first so that no attach or detach event arrives while the
        // connection is being torn down.
        unregisterReceiver();
        close();
        super.onDestroy();
    }

    public synchronized void close() {
        // The interface can only be released through an open connection. close() does not reset
        // connected or the endpoint fields, but writeCipherCode still stops sending once
        // usbDeviceConnection is null.
        if (interfaceClaimed > 0) {
            if( usbDeviceConnection!=null ) {
            	usbDeviceConnection.releaseInterface(usbInterface);
            	interfaceClaimed = 0;
            }
            
        }

        // Clearing usbDevice lets the next connect() rescan. The reader is stopped after the
        // interface is released, and the connection is closed last.
        if (usbDevice != null) {
        	usbDevice = null;
        }
        if (usbReader != null) {
            usbReader.stop();
        }
        if (usbDeviceConnection != null) {
            usbDeviceConnection.close();
            usbDeviceConnection = null;
        }
    }
    
	/** UsbReader hands replies on unspaced; the command constants are spaced. */
	private static String unspaced(String code) {
		return code.replace(" ", "");
	}

	/**
	 * These static helpers read or change an instance's private state from outside its own
	 * methods.
	 */
	public static String getTag() {
		return TAG;
	}

	public static int getClaimedState(UsbHandler arg) {
		return arg.interfaceClaimed;
	}

	/**
	 * Clears connected and notifies every listener before calling close(). connect() relies on
	 * this to undo markConnected when opening fails.
	 */
	public static void notifyDisconnected(UsbHandler arg) {
		arg.connected = false;
		for (SwipeListener l : arg.listeners) {
			l.onDisconnected(new SwipeEvent(arg, SwipeEvent.TYPE_DISCONNECTED,
					"Device is disconnected!"));
		}
		arg.close();
	}

	public static boolean isHandlerConnected(UsbHandler arg) {
		return arg.connected;
	}

	/**
	 * Goes through markConnected, so listeners are told only if the handler was not already
	 * connected.
	 */
	public static void notifyConnected(UsbHandler arg) {
		arg.markConnected();
	}
}
