/*
 * Connects to a Bluetooth serial device over RFCOMM with the Serial Port Profile UUID and, if that
 * connect fails, retries once on a channel-1 socket made by reflection. Once connected, it starts
 * a SerialReader and SerialWriter on the socket streams. Outgoing hex commands are framed as 02,
 * two length bytes, data and an XOR checksum, unless prn is set. getDataWithCipherCode sends one
 * command and polls the shared response field, which onParseData fills when the reader hands over
 * a frame payload. close releases every resource and tells listeners of the disconnect.
 */
package com.symevan.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.symevan.SwipeEvent;
import com.symevan.SwipeListener;
import com.symevan.emv.EMVHandler;
import com.symevan.enums.CardDetected;
import com.symevan.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class BluetoothHandler extends EMVHandler {
	private static final String logTag = "BluetoothHandler";

	private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothSocket socket;
	private SerialReader reader;
	private SerialWriter writer;
	/**
	 * Listeners are called in the order added; a listener added twice gets each event twice, and
	 * remove drops only one entry.
	 */
	private List<SwipeListener> swipeListeners = new ArrayList<SwipeListener>();
	/**
	 * Number of extra attempts after the first in getDataWithCipherCode, so 0 means one send.
	 */
	private int retryCount = 0;
	/**
	 * Seconds each attempt waits for a reply; the polling loop multiplies it by 1000.
	 */
	private int timeout = 5;
	/**
	 * Cleared before each send and set from the reader thread through onParseData;
	 * getDataWithCipherCode polls it to detect a reply.
	 */
	private String response = null;
	private boolean connected = false;
	/**
	 * When true, commands go out unframed and getDataWithCipherCode returns null without waiting
	 * for a reply.
	 */
	private boolean prn = false;
	private boolean exit = false;
	private boolean showLog = false;
	
	/**
	 * Hex of the ASCII bytes of "ESC"; a payload equal to it sets exit.
	 */
	private String escHex = "";
	/**
	 * Compared against the whole payload, so only a one-byte payload triggers a card event;
	 * SerialReader emits lowercase hex, which matches these lowercase codes.
	 */
	private String cardInsertedCode = "49";
	private String cardRemovedCode = "4f";
	private String cardSwipedCode = "4d";
	private SocketWrapper socketWrapper;
	
	public BluetoothHandler(Context context) {
		super(context);
		escHex = StringUtils.convertBytesToHex("ESC".getBytes());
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
	public boolean isPrn() {
		return prn;
	}

	@Override
	public void setPrn(boolean isPrn) {
		this.prn = isPrn;
	}
	
	@Override
	public boolean isExit() {
		return exit;
	}

	@Override
	public void setExit(boolean isExit) {
		this.exit = isExit;
	}

	@Override
	public void setShowLog(boolean log) {
		showLog = log;
	}

	@Override
	public boolean isShowLog() {
		return showLog;
	}

	/**
	 * connect device
	 * 
	 * @param device
	 *            the device to connect to
	 * @return true if success otherwise false
	 */
	public synchronized boolean connect(BluetoothDevice device) {
		try {
			socket = device.createRfcommSocketToServiceRecord(sppUuid);
			socketWrapper = new RfcommSocketWrapper(socket);
		} catch (Exception e) {
			Log.d(logTag, "CreateRfcommSocket failed!", e);
			return false;
		}

		// Stream setup failures are rethrown unchecked rather than returned as false, so callers
		// see an exception here even though the socket connected.
		try {
			// If this fails, one more try is made through a socket built by reflection on RFCOMM
			// channel 1 for the same device; the connection goes on through it when it works.
			socketWrapper.connectSocket();
		} catch (IOException e) {
			Log.d(logTag, "Connection failed", e);
			try {
				socketWrapper = new FallbackBluetoothSocket(socketWrapper.getSocket());
				Thread.sleep(500);
				socketWrapper.connectSocket();
			} catch (FallbackInitException e1) {
			    Log.w("BT", "Could not initialize FallbackBluetoothSocket classes.", e);
			    return false;
			} catch (InterruptedException e1) {
			    Log.w("BT", e1.getMessage(), e1);
			    return false;
			} catch (IOException e1) {
			    Log.w("BT", "Fallback failed. Cancelling.", e1);
			    return false;
			}
		}

		try {
			reader = new SerialReader(this, socketWrapper.getInputStream());
			reader.start();
			
			writer = new SerialWriter(this, socketWrapper.getOutputStream());
			writer.start();
			
			// Sets connected and fires onConnected; the early return inside keeps a second connect
			// from notifying listeners twice.
			startApduExchange();
		} catch (IOException e) {
			throw new IllegalArgumentException("Connection Failed!", e);
		}
		return true;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}
	
	/**
	 * Clears connected and fires onDisconnected to every listener, even if no connection was ever
	 * made.
	 */
	private void restoreShakeHand() {
		connected = false;
	    for (SwipeListener swipeListener : swipeListeners) {
	    	swipeListener.onDisconnected(new SwipeEvent(this, SwipeEvent.TYPE_DISCONNECTED, "Device is disconnected!"));
	    }
	}
	
	private void startApduExchange() {
		if (connected) {
			return;
		}
		connected = true;
		
	    for (SwipeListener swipeListener : swipeListeners) {
	    	swipeListener.onConnected(new SwipeEvent(this, SwipeEvent.TYPE_CONNECTED, "Device is connected!"));
	    }
	}

	public boolean isPowerOn() {
		return isConnected();
	}

	/**
	 * Runs on the reader thread; response is set before dispatch, so card codes and ESC also end a
	 * pending wait in getDataWithCipherCode.
	 */
	@Override
	public void onParseData(String data) {
		if (data.equals(escHex)) {
			setExit(true);
		}
		response = data;
	    if (data.equals(cardInsertedCode)) {
		    for (SwipeListener swipeListener : swipeListeners) {
		    	swipeListener.onCardDetect(CardDetected.INSERTED);
		    }	    	
	    } else if (data.equals(cardRemovedCode)) {
		    for (SwipeListener swipeListener : swipeListeners) {
		    	swipeListener.onCardDetect(CardDetected.REMOVED);
		    }	    	
	    } else if (data.equals(cardSwipedCode)) {
		    for (SwipeListener swipeListener : swipeListeners) {
		    	swipeListener.onCardDetect(CardDetected.SWIPED);
		    }	    	
	    } else {
		    for (SwipeListener swipeListener : swipeListeners) {
		    	swipeListener.onParseData(new SwipeEvent(this, SwipeEvent.TYPE_PARSEDATA, data));
		    }
	    }
	}

	@Override
	public void writeCipherCode(String cipherCode) {
		if (this.isConnected() && writer != null) {
			if (!isPrn()) {
				cipherCode = cipherCode.replaceAll(" ", "");
				int len = cipherCode.length();
				StringBuffer buffer = new StringBuffer();
				buffer.append("02");
				// two length bytes followed by the data; the checksum is the XOR of all of them
				String lenAndData = StringUtils.convertBytesToHex(new byte[] {(byte)(len / 2 / 256)}) +
						StringUtils.convertBytesToHex(new byte[] {(byte)(len / 2 % 256)}) + cipherCode;
				buffer.append(lenAndData);
				int val = 0;
				for (int i = 0; i < len + 4; i += 2) {
					if (i == 0) {
						val = Integer.parseInt(lenAndData.substring(i, i + 2), 16);
					} else {
						val = val ^ Integer.parseInt(lenAndData.substring(i, i + 2), 16);
					}
				}
				
				// Pads a checksum below 0x10 to two hex digits, e.g. 5 becomes "05".
				if (Integer.toHexString(val).length() != 1) {
					writer.send(buffer.toString() + Integer.toHexString(val));
				} else {
					writer.send(buffer.toString() + "0" + Integer.toHexString(val));				
				}
			} else {
				// In prn mode the spaces are stripped and the text goes out as is, with no frame
				// or checksum.
				cipherCode = cipherCode.replaceAll(" ", "");
				writer.send(cipherCode);
			}
		}
	}
	
	/**
	 * Sends the command raw, like prn mode, whatever the prn flag is.
	 */
	public void write(String cipherCode) {
		if (this.isConnected() && writer != null) {
			cipherCode = cipherCode.replaceAll(" ", "");
			writer.send(cipherCode);
		}
	}
	
	@Override
	public String getDataWithCipherCode(String cipherCode) {
		String deviceCmd = cipherCode;
		int i = getRetryCount() + 1;
		while (i > 0) {
			if (!isConnected()) {
				return null;
			}
			try {
				// A 50 ms pause before each send.
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}

			// Clearing response before writing means only a payload that arrives after this send
			// counts as the reply.
			this.response = null;
			writeCipherCode(deviceCmd);

			if (isPrn()) {
				return null;
			}
			
			int t = 0;
			while (response == null && t < getTimeout() * 1000) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				t += 100;
			}

			if (response != null) {
				return response;
			}
			
			i--;
		}

		// Reached only when every attempt timed out, so this is normally null.
		return response;
	}
	
	/** 关闭打开的流 */
	@Override
	public synchronized void close() {

	    // Each resource is released in its own try block, so a failure in one step does not skip
	    // the rest. Every field is nulled, and listeners are told of the disconnect even when
	    // nothing was open.
	    try {
			if (reader != null) {
				reader.stop();
			}
	    } catch (Exception e) {
	    }
	    reader = null;
	    
	    try {
			if (writer != null) {
				writer.stop(); 
			}
	    } catch (Exception e) {
	    }
	    writer = null;
	    
	    try {
	    	if (socket != null) {
	    		socket.close();
	    	}
	    } catch (Exception e) {
	    }
	    socket = null;
	    
	    try {
	    	if (socketWrapper != null) {
	    		socketWrapper.closeSocket();
	    	}
	    } catch (Exception e) {
	    }
	    socketWrapper = null;

	    restoreShakeHand();
	}

	/** 当活动onDestroy时，释放资源 */
	public void onDestroy() {
		close();
	}
	
	/**
	 * Inner, non-static wrapper. It asks the remote device, by reflection, for createRfcommSocket
	 * on channel 1, and sends the stream, connect and close calls to that socket instead of the
	 * one passed in. getSocket still returns the original socket, which close() also closes
	 * through the socket field.
	 */
	public class FallbackBluetoothSocket extends RfcommSocketWrapper {

		private BluetoothSocket fallbackSocket;

		public FallbackBluetoothSocket(BluetoothSocket socket) throws FallbackInitException {
		    super(socket);
		    try
		    {
		        Class<?> cls = socket.getRemoteDevice().getClass();
		        Class<?>[] paramTypes = new Class<?>[] {Integer.TYPE};

		        Method m = cls.getMethod("createRfcommSocket", paramTypes);
		        Object[] params = new Object[] {Integer.valueOf(1)};

		        fallbackSocket = (BluetoothSocket)m.invoke(socket.getRemoteDevice(), params);
		    }
		    catch (Exception e)
		    {
		        // Any reflection failure, such as a missing method or a failed invoke, surfaces as
		        // FallbackInitException, which connect treats as a failed connection.
		        throw new FallbackInitException(e);
		    }
		}
		
		@Override
		public InputStream getInputStream() throws IOException {
		    return fallbackSocket.getInputStream();
		}
		
		@Override
		public OutputStream getOutputStream() throws IOException {
		    return fallbackSocket.getOutputStream();
		}
		
		@Override
		public void connectSocket() throws IOException {
		    fallbackSocket.connect();
		}
		
		@Override
		public void closeSocket() throws IOException {
		    fallbackSocket.close();
		}

	}
	
	/**
	 * Passes every call straight to the wrapped BluetoothSocket.
	 */
	public static class RfcommSocketWrapper implements SocketWrapper {

		private BluetoothSocket socket;
		
		public RfcommSocketWrapper(BluetoothSocket socket) {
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
		public String getDeviceName() {
			return socket.getRemoteDevice().getName();
		}

		@Override
		public void connectSocket() throws IOException {
			socket.connect();
		}

		@Override
		public String getDeviceAddress() {
			return socket.getRemoteDevice().getAddress();
		}

		@Override
		public void closeSocket() throws IOException {
			socket.close();
		}

		@Override
		public BluetoothSocket getSocket() {
			return socket;
		}

	}

	/**
	 * Lets connect and close use the primary socket and the fallback socket through the same
	 * calls.
	 */
	public static interface SocketWrapper {
		
		public InputStream getInputStream() throws IOException;
		
		public OutputStream getOutputStream() throws IOException;
		
		public String getDeviceName();
		
		public void connectSocket() throws IOException;
		
		public String getDeviceAddress();
		
		public void closeSocket() throws IOException;
		
		BluetoothSocket getSocket();

	}
	/**
	 * Wraps the cause of a failed fallback socket setup so connect can tell it apart from an
	 * IOException.
	 */
	public static class FallbackInitException extends Exception {

		private static final long serialVersionUID = 1L;

		public FallbackInitException(Exception e) {
		    super(e);
		}

	}
}
