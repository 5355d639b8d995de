/*
 * Drives one USB device, chosen by vendor id 2049 and product id 5, for a swipe and EMV handler.
 * connect() opens the device, claims interface 0 and starts a UsbReader thread on its interrupt-in
 * endpoint, while send() writes commands to the interrupt-out endpoint. Replies parsed by the
 * reader come back through onParseData(), which stores them in lastData and passes them to every
 * registered SwipeListener. getDataWithCipherCode() joins the two halves by writing a command and
 * then polling lastData until a reply arrives or time runs out. A UsbStateReceiver registered at
 * construction gets attach and detach broadcasts, and handleDisconnect() and close() end the
 * session so connect() can run again.
 */
package com.symevan.usb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.symevan.ResponseCodes;
import com.symevan.SwipeEvent;
import com.symevan.SwipeListener;
import com.symevan.UsbStateReceiver;
import com.symevan.emv.EMVHandler;
import com.symevan.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

@SuppressLint("NewApi") 
public class UsbHandler extends EMVHandler{
	private static String TAG = "UsbHandler";	 
	
	private UsbDevice usbDevice;
	private UsbManager usbManager;
	private UsbEndpoint epIn;
	private UsbEndpoint epOut;
	private UsbInterface usbInterface;
	private UsbDeviceConnection connection;
	private UsbReader reader;
	/**
	 * Raw list of listeners; each notification method walks it in insertion order and casts every
	 * element to SwipeListener, so only SwipeListener objects may be added.
	 */
	private List swipeListeners = new ArrayList();
	/**
	 * Extra attempts getDataWithCipherCode makes after the first; 0 means a single attempt.
	 */
	private int retryCount=0;
	/**
	 * Milliseconds, used twice: as the limit for each bulkTransfer in send() and as the total wait
	 * for a reply in getDataWithCipherCode, which polls in 100 ms steps.
	 */
	private int timeout=5000;//nTimeoutInMilliSec
	private Context context;	
	/**
	 * Set to 1 once connect() has claimed interface 0 and started the reader, and back to 0 in
	 * close(); both methods read it to know whether an interface is held.
	 */
	private int claimed = 0;
	/**
	 * Set by connect() once a matching device is found and cleared by handleDisconnect();
	 * isConnected() and isPowerOn() both report it.
	 */
	private boolean connected = false;	
	private UsbStateReceiver usbReceiver;
	/**
	 * Written on the reader thread through onParseData() and read by the thread polling in
	 * getDataWithCipherCode(), so it is volatile to make each poll see the newest reply.
	 */
	private volatile String lastData=null;  
	
	
	public UsbHandler(Context context){
		super(context);
		this.context = context;
		// Registering here means every handler must later call unregisterReceiver(), which
		// onDestroy() does before closing the device.
		initReceiver();
	}
	
	public void initReceiver(){
		usbReceiver = new UsbStateReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		context.registerReceiver(usbReceiver, filter);
	}

	@Override
	public void unregisterReceiver(){
		context.unregisterReceiver(usbReceiver);
	}

	@Override
	public void addSwipeListener(SwipeListener listener) {
		swipeListeners.add(listener);
	}

	@Override
	public void removeSwipeListener(SwipeListener listener) {
		swipeListeners.remove(listener);
	}

	@Override
	public int getRetryCount() {
		return retryCount;
	}

	@Override
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	@Override
	public int getTimeout() {
		return timeout;
	}

	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public boolean isPowerOn() {
		return isConnected();
	}

	@Override
	public void onParseData(String cardData) {
		// Stored before any listener runs, so a caller polling lastData sees the reply however
		// long the listeners take.
		lastData = cardData;
		for (Iterator i = swipeListeners.iterator(); i.hasNext();) {
			SwipeListener l = (SwipeListener) i.next();
			l.onParseData(new SwipeEvent(this, SwipeEvent.TYPE_PARSEDATA, cardData));
		}
	}

	
	public void onStarted() {
		for (Iterator i = swipeListeners.iterator(); i.hasNext();) {
			SwipeListener l = (SwipeListener) i.next();
			l.onStarted(new SwipeEvent(this, SwipeEvent.TYPE_PARSEDATA, "Device is started!"));
		}
	}

	public void onStopped() {
		for (Iterator i = swipeListeners.iterator(); i.hasNext();) {
			SwipeListener l = (SwipeListener) i.next();
			l.onStopped(new SwipeEvent(this, SwipeEvent.TYPE_PARSEDATA, "Device is stopped!"));
		}
	}

	@SuppressLint("InlinedApi") 
	public synchronized boolean connect() {
		// A chosen device means a session is already open; close() clears usbDevice, so a
		// connect() after close() searches the bus again.
		if (usbDevice != null) {
			Log.d(TAG, "usb device has been connected");
			return false;
		}

		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (usbManager == null) {
			Log.d(TAG, "get usb service failure");
			return false;
		}

		// Every attached device is checked; if more than one matches vendor 2049 and product 5,
		// the last one iterated is kept.
		HashMap deviceList = usbManager.getDeviceList();
		Iterator ids = deviceList.values().iterator();

		String index;
		if (deviceList.size() > 0) {
			while (ids.hasNext()) {
				UsbDevice device = (UsbDevice) ids.next();
				if (device.getVendorId() == 2049
						&& device.getProductId() == 5) {
					this.usbDevice = device;
					Log.d(TAG, "find vendor=0x0801, productId=0x0005");
				}else {
					index = String.format("VendorId:%d,ProductId:%d",device.getVendorId(),device.getProductId());
					Log.d(TAG, index);
				}
				
			}
			if (usbDevice == null) {
				Log.d(TAG, "not find vendor=0x0801, productId=0x0005");
				return false;
			}
		} else {
			Log.d(TAG, "do not find any usb device");
			return false;
		}
		// Listeners get onConnected only on the change from not connected to connected.
		if(!connected){
			connected = true;
			for(Iterator i= swipeListeners.iterator(); i.hasNext();) {
				SwipeListener l = (SwipeListener) i.next();
				l.onConnected(new SwipeEvent(this, SwipeEvent.TYPE_CONNECTED, "Device is connected!"));
			}
		}
		// interface already claimed: nothing more to open
		if (claimed > 0) {
			return true;
		}
		if (!isConnected()) {
			Log.d(TAG, "pls insert usb device");
			return true;
		}
		
		// From here on a failure still returns true: the device was found, but no reader starts
		// and claimed stays 0.
		Log.d(TAG, "open usb device...");
		this.connection = usbManager.openDevice(this.usbDevice);	
		if (connection!= null) {
			final int iFaceCount = this.usbDevice.getInterfaceCount();
			Log.d(TAG, "usbManager.openDevice ,Interface Count=" + iFaceCount);
			// Only interface 0 is used; claiming it with force set to true detaches any kernel
			// driver bound to it.
			usbInterface = usbDevice.getInterface(0);
			if (usbInterface != null) {
				connection.claimInterface(usbInterface, true);
				int uCnt = usbInterface.getEndpointCount();

				if (iFaceCount > 0) {
					// Only interrupt endpoints are kept, and if the interface has several in one
					// direction, the last one found wins.
					for (int i = 0; i < uCnt; i++) {
						UsbEndpoint ue = usbInterface.getEndpoint(i);
						if (ue.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
							if (ue.getDirection() == UsbConstants.USB_DIR_OUT) {
								this.epOut = ue;
								Log.d(TAG, "get EndPoint epOut");
							}
						}
						if (ue.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
							if (ue.getDirection() == UsbConstants.USB_DIR_IN) {
								this.epIn = ue;
								Log.d(TAG, "get EndPoint epIn");

							}
						}
					}
					if (epIn == null || epOut == null) {
						Log.d(TAG, "epIn or epOut is null");
						return true;
					}
				}else{
					Log.d(TAG, "getEndpointCount() < 1");
					return true;
				}
			}else{
				Log.d(TAG, "getInterface(0) error");
				return true;
			}
		}else{
			Log.d(TAG, "usbManager.openDevice error");
			return true;
		}

		// Reached only when both endpoints were found; from now on the reader polls epIn on its
		// own thread.
		claimed = 1;
		onStarted();
		reader = new UsbReader(this, this.epIn, this.connection);
		reader.start();

		return true;
	}
	

	@Override
	public void writeCipherCode(final String cipherCode) {
		if(isConnected() && epOut!=null) {
			// Spaces are removed so the string can be read as pairs of hex digits.
			String cipherCodeTemp = cipherCode.replaceAll(" ", "");
			int t = 0;
			int r = 0;
			// XOR checksum over all hex bytes
			while (t < cipherCodeTemp.length()) {
				if (t == 0) {
					r = Integer.parseInt(cipherCodeTemp.substring(t, t + 2), 16);
				} else {
					r = r ^ Integer.parseInt(cipherCodeTemp.substring(t, t + 2), 16);
				}
				t += 2;
			}

			// Example: "01 02" becomes "0102", r is 0x01 ^ 0x02 = 3, whose hex form "3" has one
			// digit, so "0" is added and send() gets "02010203".
			String tmp = Integer.toHexString(r);
			if (tmp.length() != 1) {
				this.send("02" + cipherCodeTemp + Integer.toHexString(r));
			} else {
				this.send("02" + cipherCodeTemp + "0" + Integer.toHexString(r));
			}

		}
	}
	@Override
	public String getDataWithCipherCode(String cipherCode) {
		// Makes retryCount + 1 attempts and returns null at once if the device is no longer
		// connected when an attempt begins.
		for(int i=retryCount+1; i>0; i--) {
			if(!isConnected()) return null;
			int count = 0;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			// Cleared before writing so an earlier reply is not taken as the answer to this
			// command.
			lastData=null;
			writeCipherCode(cipherCode);
			// count adds only the sleep time, so with a timeout of 5000 the loop polls at most 50
			// times.
			while(lastData==null && count<timeout) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				count+=100;
			}
			// A reply equal to the failed, error or timeout code leads to another attempt; after
			// the last attempt that code, or null if nothing came, is returned.
			if(lastData!=null 
					&& !lastData.equalsIgnoreCase(ResponseCodes.FAILED) 
					&& !lastData.equalsIgnoreCase(ResponseCodes.ERROR)
					&& !lastData.equalsIgnoreCase(ResponseCodes.TIMEOUT)) {
				return lastData;
			}
		}
		return lastData;
	}

	public void send(String data) {
		StringBuffer paddedHex = new StringBuffer(data);
		// Pads with "00" pairs to a multiple of 16 hex digits, that is whole 8-byte packets:
		// "02010203" has 8 digits, so four "00" pairs make 16 digits and one packet.
		if((paddedHex.length() % 16) != 0) {
			int len = 16 - paddedHex.length() % 16;
			for(int j=0;j<len/2;j++) {
				paddedHex.append("00");
			}
		}
		byte[] cmd = StringUtils.convertHexToBytes(paddedHex.toString());
		byte[] input = new byte[8];
		int len = cmd.length / 8;
		// Each 8-byte slice goes out as its own transfer; a failed transfer is only logged and the
		// remaining slices are still sent.
		for (int i = 0; i < len; i++) {
			System.arraycopy(cmd, i * 8, input, 0, 8);
			if (connection.bulkTransfer(epOut, input, 8, timeout) < 0)
				Log.d(TAG, "cmd send error,i=" + i);
		}
	}

	
	@Override
	public void onDestroy() {
		/** unregister receiver */
		unregisterReceiver();
		/** close usbDevice */
		close();
		super.onDestroy();
	}

	public synchronized void close() {
		// Releases the interface, forgets the device so the next connect() searches again, stops
		// the reader loop, and closes the connection.
		if (claimed > 0 && connection != null) {
			connection.releaseInterface(usbInterface);
			claimed = 0;
		
		}
		if (usbDevice != null) {
			this.usbDevice = null;
		}
		if (reader != null) {
			reader.stop();
		}
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}

	public static String getTag() {
		return TAG;
	}
	
	/**
	 * Static accessor that lets code outside the instance read the claimed flag.
	 */
	public static int getClaimed(UsbHandler usbHandler){
		return usbHandler.claimed;
	}
	
	/**
	 * Clears the connected flag, tells listeners, then closes the device so a later connect()
	 * starts from a fresh search.
	 */
	public static void handleDisconnect(UsbHandler usbHandler){
		usbHandler.connected = false;
		for (Iterator i = usbHandler.swipeListeners.iterator(); i.hasNext();) {
			SwipeListener l = (SwipeListener) i.next();
			l.onDisconnected(new SwipeEvent(usbHandler, SwipeEvent.TYPE_DISCONNECTED,
					"Device is disconnected!"));
		}
		usbHandler.close();		
	}

}
