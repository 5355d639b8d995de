/*
 * Drives a Bluetooth LE card reader, from scanning and connecting through framing commands and
 * reassembling replies. init() checks device support, wires discovery, data and disconnect
 * listeners into BluetoothLeClass and can start a timed scan; connect() stops any scan and hands a
 * MAC address to mBLE. When services are found, handleServicesDiscovered picks the read and write
 * characteristics, creates a SerialWriter and starts a thread running ReadLoopRunnable. Incoming
 * hex chunks go through handleIncomingData, which rebuilds frames, raises card events or parses
 * stripe data, then feeds onParseData, where getDataWithCipherCode polls lastResponse for the
 * reply to each command written by writeCipherCode.
 */
package com.symevan.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.symevan.AppContext;
import com.symevan.BleResponseCodes;
import com.symevan.BleServiceDiscoverListener;
import com.symevan.BleDisconnectListener;
import com.symevan.BleDataAvailableListener;
import com.symevan.BleLeScanCallback;
import com.symevan.ScanStartRunnable;
import com.symevan.ScanTimeoutRunnable;
import com.symevan.ReadLoopRunnable;
import com.symevan.emv.EMVHandler;
import com.symevan.enums.BleInitStatus;
import com.symevan.enums.CardDetected;
import com.symevan.utils.MessageDigestUtils;
import com.symevan.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers near the end expose private state to the listener and runnable classes
 * constructed with this instance, so those classes can act on its fields.
 */
@SuppressLint("NewApi")
public class BleHandler extends EMVHandler {
	/**
	 * Serves as the log tag and also as the name of the SharedPreferences file opened in the
	 * constructor.
	 */
	private static String TAG = "BleHandler";
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so BleHandler must
	 * be created on a thread that has one; scan start and timeout runnables run there.
	 */
	private Handler mHandler = new Handler();
	private Context _context;
	private boolean mScanning;
	/**
	 * Milliseconds, so the timeout runnable is posted 10 seconds after a scan starts.
	 */
	private static final long SCAN_PERIOD = 10000;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothLeClass mBLE;

	/**
	 * This ffe0/ffd0 pair and its characteristics are used only when the service in UUID_SERVICE
	 * is not offered by the device.
	 */
	private static final String UUID_SERVICE_1 = "0000ffe0-0000-1000-8000-00805f9b34fb";
	private static final String UUID_SERVICE_2 = "0000ffd0-0000-1000-8000-00805f9b34fb";
	private static final String UUID_WRITE_1 = "0000ffe1-0000-1000-8000-00805f9b34fb";
	private static final String UUID_READ_1 = "0000ffd1-0000-1000-8000-00805f9b34fb";

	/**
	 * Preferred service; its characteristics UUID_READ and UUID_WRITE are looked up first.
	 */
	private static final String UUID_SERVICE = "11112233-4455-6677-8899-aabbccddeeff";
	private static final String UUID_WRITE = "0000ffe1-0000-1000-8000-00805f9b34fb";
	private static final String UUID_READ = "0000ffe2-0000-1000-8000-00805f9b34fb";
	/**
	 * Both characteristics are set during service discovery, and connection setup is abandoned
	 * unless both are found.
	 */
	private BluetoothGattCharacteristic readCharacteristic = null;
	private BluetoothGattCharacteristic writeCharacteristic = null;
	/**
	 * Stays null until both characteristics are found and again after close(); writeCipherCode
	 * sends nothing while it is null.
	 */
	private SerialWriter writer = null;
	private List<BleListener> blelisteners = new ArrayList<BleListener>();
	/**
	 * Written twice in a row, this forms the triple-DES key used to decode frames that end in the
	 * ?MAGD marker.
	 */
	private static final String TRK_DEFAULT = "010031ff553faa78";
	/**
	 * Number of extra attempts: with 1, getDataWithCipherCode sends a command at most twice.
	 */
	private int retryCount = 1;
	/**
	 * Seconds per attempt; 3 gives a 3000 ms wait, polled every 20 ms.
	 */
	private int timeout = 3;
	/**
	 * Written by onParseData while getDataWithCipherCode polls it on another thread, so volatile
	 * keeps each new reply visible to the waiting loop.
	 */
	private volatile String lastResponse = null;
	private boolean connected = false;
	/**
	 * Holds hex text of a frame still being received; dataLen is its expected length in hex
	 * characters, or -1 until the length header has been read.
	 */
	private StringBuffer data = new StringBuffer();
	private int dataLen = -1;
	private String _pan = "";
	private String _track1 = "";
	private String _track2 = "";
	private String _track3 = "";
	private String _exp = "";
	/**
	 * These suffixes on a frame choose the branch taken in parseMagData.
	 */
	private String _magT = "3f4d414754"; // ?MAGT
	private String _magE = "3f4d414745"; // ?MAGE
	private String _magP = "3f4d414750"; // ?MAGP
	private String _magD = "3f4d414744"; // ?MAGD
	/**
	 * A completed frame ending with this marker raises a MAGERR card event instead of being
	 * parsed.
	 */
	private String _magERR = "3f4d4147455252"; // ?MAGERR
	private boolean _debug = false;
	private String _magAllData = "";
	/**
	 * Last address given to connect(); reConnect() reuses it and does nothing while it is still
	 * empty.
	 */
	private String mac = "";
	private boolean autoScan = true;
	private SharedPreferences _sp = null;
	/**
	 * Loaded from the hasLoad preference during a successful init(); saveLoadFlag persists the
	 * preference but does not change this field.
	 */
	private boolean _loadFlag = false;
	private AppContext _app;
	/**
	 * True when the disconnect was asked for locally through cancelConnect, onStop or onDestroy; a
	 * successful connection or service discovery clears it, and other classes read it through
	 * isManual.
	 */
	private boolean _isManual = false;
	/**
	 * _clear and _enEnd are matched in onParseData to route a frame to pin pad listeners.
	 */
	private String _clear = "23fe23";
	private String _enEnd = "3f50494e4b";

	private BluetoothLeClass.OnServiceDiscoverListener mOnServiceDiscover = new BleServiceDiscoverListener(this);
	
	private BluetoothLeClass.OnDisconnectListener mDisconnect = new BleDisconnectListener(this);
	public void removeBleListener(BleListener listener) {
		blelisteners.remove(listener);
	}

	public void addBleListener(BleListener listener) {
		blelisteners.add(listener);
	}

	private BluetoothLeClass.OnDataAvailableListener mOnDataAvailable = new BleDataAvailableListener(this);

	/**
	 * Sets up only preferences and AppContext; mBluetoothAdapter and mBLE stay null until init()
	 * succeeds, so init() must run before scanning or connecting.
	 */
	public BleHandler(Context context) {
		super(context);
		this._context = context;
		_sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		_app = new AppContext(_context, this);
	}

	@Override
	public int getRetryCount() {
		return retryCount;
	}

	@Override
	public void setRetryCount(int count) {
		this.retryCount = count;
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
		return this.connected;
	}

	@Override
	public boolean isDebug() {
		return _debug;
	}

	@Override
	public void setDebug(boolean _debug) {
		this._debug = _debug;
	}

	public boolean isAutoScan() {
		return autoScan;
	}

	public void setAutoScan(boolean autoScan) {
		this.autoScan = autoScan;
	}

	/**
	 * Reports power as on exactly when a connection is flagged.
	 */
	@Override
	public boolean isPowerOn() {
		return isConnected();
	}

	/**
	 * Returns UNSUPPORTED when the platform lacks BLE or has no adapter, and INITFAIL when
	 * BluetoothLeClass cannot initialize. enable() on the adapter returns before the radio is
	 * actually on. The hasLoad flag is read only on the SUCCESS path.
	 */
	public BleInitStatus init() {
		if (!_context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Log.d(TAG, "BLE is not supported...");
			return BleInitStatus.UNSUPPORTED;
		}
		final BluetoothManager bluetoothManager = (BluetoothManager) _context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.d(TAG, "Bluetooth not supported...");
			return BleInitStatus.UNSUPPORTED;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
		}

		mBLE = new BluetoothLeClass(_context);
		if (!mBLE.initialize()) {
			Log.e(TAG, "Unable to initialize Bluetooth...");
			return BleInitStatus.INITFAIL;
		}
		mBLE.setOnServiceDiscoverListener(mOnServiceDiscover);
		mBLE.setOnDataAvailableListener(mOnDataAvailable);
		mBLE.setOnDisconnectListener(mDisconnect);
		if (autoScan)
			scanLeDevice(true);
		_loadFlag = _sp.getBoolean("hasLoad", false);
		return BleInitStatus.SUCCESS;
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BleLeScanCallback(this);

	/**
	 * Starting posts a start runnable and a stop runnable due after SCAN_PERIOD, then begins the
	 * scan with the shared callback; stopping ends the scan and calls onFinishedDiscovery on each
	 * listener.
	 */
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			mHandler.post(new ScanStartRunnable(this));
			// Stops scanning after a pre-defined scan period.
			mHandler.postDelayed(new ScanTimeoutRunnable(this), SCAN_PERIOD);

			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			for (BleListener listener : blelisteners) {
				listener.onFinishedDiscovery();
			}
		}
	}

	public void scanDevice() {
		scanLeDevice(true);
	}

	public synchronized void connect(BluetoothDevice device) {
		connect(device.getAddress());
	}

	/**
	 * Any active scan is stopped before connecting, and the address is kept so reConnect() can
	 * retry it later.
	 */
	public synchronized void connect(String mac) {
		if (mac == null) {
			Log.e(TAG, "mac address is null...");
			return;
		}
		if (mScanning) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			mScanning = false;
		}
		this.mac = mac;
		mBLE.connect(mac);
	}

	public synchronized void reConnect() {
		if (mac.equals("")) {
			return;
		}
		Log.d(TAG, "call reConnect");
		mBLE.connect(mac);
	}

	@Override
	public String getDataWithCipherCode(String CipherCode) {
		int count = retryCount + 1;

		while (count > 0) {
			if (!this.isConnected()) {
				return null;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			// Clearing before the write means a reply that arrived for an earlier command is not
			// taken as the answer to this one.
			lastResponse = null;
			writeCipherCode(CipherCode);
			int timeoutMil = 0;
			while (lastResponse == null && timeoutMil < timeout * 1000) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				timeoutMil += 20;
			}
			if (lastResponse != null
					&& (!lastResponse.equalsIgnoreCase(BleResponseCodes.RESPONSE_FAILED)
							&& !lastResponse
									.equalsIgnoreCase(BleResponseCodes.RESPONSE_ERROR) && !lastResponse
								.equalsIgnoreCase(BleResponseCodes.RESPONSE_REJECTED))) {
				break;
			}
			count--;
		}
		return lastResponse;
	}

	@Override
	public void writeCipherCode(String CipherCode) {
		if (!this.isConnected()) {
			return;
		}
		if (writer == null) {
			return;
		}
		CipherCode = CipherCode.replaceAll(" ", "");
		int len = CipherCode.length();
		int val = 0;
		// XOR checksum over all hex byte pairs
		for (int i = 0; i < len; i += 2) {
			if (i == 0) {
				val = Integer.parseInt(CipherCode.substring(i, i + 2), 16);
			} else {
				val = val ^ Integer.parseInt(CipherCode.substring(i, i + 2), 16);
			}
		}
		String text = null;
		text = Integer.toHexString(val);
		// Integer.toHexString gives one digit for values below 16, so a 0 is added to keep the
		// checksum two hex digits wide.
		if (text.length() != 1) {
			text = "02" + CipherCode + Integer.toHexString(val);
			writer.send(text);
			return;
		} else {
			text = "02" + CipherCode + "0" + Integer.toHexString(val);
			writer.send(text);
			return;
		}
	}

	@Override
	public void onParseData(String data) {
		lastResponse = data;
		if (data != null
				&& ((data.startsWith("23") && data.endsWith("23") && 6 == data.length())
						|| data.equals(_clear) || data.endsWith(_enEnd))) {
			onPinPad(new PinPadEvent(data));
			return;
		}
		for (BleListener listener : blelisteners) {
			listener.onParseData(data);
		}
	}

	/**
	 * Going false only updates the flag without notifying anyone; going true also clears _isManual
	 * and calls onConnected on each listener.
	 */
	private void setConnectedState(boolean connected) {
		this.connected = connected;
		if (!connected)
			return;
		_isManual = false;
		for (BleListener listener : blelisteners) {
			listener.onConnected();
		}
	}

	private void notifyCardDetected(CardDetected detected) {
		for (BleListener listener : blelisteners) {
			listener.onCardDetected(detected);
		}
	}

	/**
	 * _isManual is set before the disconnect so the disconnect callback can tell this was asked
	 * for locally.
	 */
	public void cancelConnect() {
		if (mScanning)
			scanLeDevice(false);
		_isManual = true;
		mBLE.disconnect();
	}

	public void onPinPad(PinPadEvent evt) {
		for (BleListener listener : blelisteners) {
			listener.onPinPad(evt);
		}
	}

	/**
	 * Closes the GATT layer but keeps mBLE, unlike close(), which drops it.
	 */
	public void onStop() {
		_isManual = true;
		mBLE.close();
	}

	@Override
	public void onDestroy() {
		_isManual = true;
		close();
	}

	/**
	 * Errors from stopping the writer or closing mBLE are swallowed so both references are always
	 * cleared; init() must run again before another connect.
	 */
	public synchronized void close() {
		try {
			if (writer != null)
				writer.stop();
		} catch (Exception e) {
		}
		writer = null;
		try {
			if (mBLE != null)
				mBLE.close();
		} catch (Exception e) {
		}
		mBLE = null;
	}

	/**
	 * The track fields are cleared first, so a frame that matches no marker leaves them empty and
	 * raises no event. Each matched marker raises SWIPED. Any exception is logged and swallowed,
	 * which can leave fields partly filled.
	 */
	private void parseMagData(String value) {
		try {
			if (value == null)
				return;
			_track1 = "";
			_track2 = "";
			_track3 = "";
			_pan = "";
			_exp = "";
			if (value.endsWith(_magP)) {
				String ascii = StringUtils.covertHexToASCII(value);
				// Track 1 runs from the first 'B' to the first '?', and the PAN lies between that
				// 'B' and the first '^'; for "B4000^AB^2412?" this gives track1 "B4000^AB^2412"
				// and pan "4000".
				int i = ascii.indexOf("B");
				if (i >= 0) {
					int j = ascii.indexOf("?");
					int k = ascii.indexOf("^");
					this._track1 = ascii.substring(i, j);
					this._pan = ascii.substring(i + 1, k);
				}
				// A ';' that begins ";99" marks track 3, so track 2 is read only when the first
				// ';' is not that one; it runs to the next '?', and the PAN falls back to the
				// digits before the first '='.
				i = ascii.indexOf(";");
				int j = ascii.indexOf(";99");
				if (i >= 0 && i != j) {
					_track2 = ascii.substring(i + 1, ascii.indexOf("?", i));
					if (_pan.equals(""))
						_pan = ascii.substring(i + 1, ascii.indexOf("="));
				}
				// Here track 3 stops one character before the last '?', while the ?MAGD branch
				// stops at the last '?'.
				if (j >= 0) {
					_track3 = ascii.substring(j + 1,
							ascii.lastIndexOf("?") - 1);
				}
				notifyCardDetected(CardDetected.SWIPED);
				return;

			}
			if (value.endsWith(_magD)) {
				// The marker is cut off, the rest is decoded with the doubled default key, and the
				// decoded text is kept whole in _magAllData before tracks are extracted as in the
				// ?MAGP branch.
				String text = value.substring(0, value.indexOf(_magD));
				value = MessageDigestUtils.decodeTripleDES(text,
						TRK_DEFAULT + TRK_DEFAULT);
				String ascii = StringUtils.covertHexToASCII(value);
				_magAllData = ascii;
				int i = ascii.indexOf("B");
				if (i >= 0) {
					int j = ascii.indexOf("?");
					int k = ascii.indexOf("^");
					this._track1 = ascii.substring(i, j);
					this._pan = ascii.substring(i + 1, k);
				}
				i = ascii.indexOf(";");
				int j = ascii.indexOf(";99");
				if (i >= 0 && i != j) {
					_track2 = ascii.substring(i + 1, ascii.indexOf("?", i));
					if (_pan.equals(""))
						_pan = ascii.substring(i + 1, ascii.indexOf("="));
				}
				if (j >= 0) {
					_track3 = ascii.substring(j + 1, ascii.lastIndexOf("?"));
				}
				notifyCardDetected(CardDetected.SWIPED);
				return;
			}
			// (?MAGE)
			if (value.endsWith(_magE)) {
				// Only the raw hex before the marker is kept; no track or PAN fields are filled
				// for this kind of frame.
				String cashemagData = value.substring(0, value.indexOf(_magE));
				_magAllData = cashemagData;

				notifyCardDetected(CardDetected.SWIPED);
				return;
			}
			// (?MAGT)
			if (value.endsWith(_magT)) {
				// Same as ?MAGE: the hex before the marker goes to _magAllData and the tracks stay
				// empty.
				String trace = value.substring(0, value.indexOf(_magT));
				_magAllData = trace;
				notifyCardDetected(CardDetected.SWIPED);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, e.getMessage());
		}
	}

	public String getMagPan() {
		return _pan;
	}

	public String getTrack1Data() {
		return _track1;
	}

	public String getTrack2Data() {
		return _track2;
	}

	public String getTrack3Data() {
		return _track3;
	}

	/**
	 * Falls back to the four characters after the first '=' in track 2; for "4000=2412101" that is
	 * "2412". Returns null when track 2 is empty or has no '=', and needs at least four characters
	 * after '='.
	 */
	public String getMagExpDate() {
		if (!_exp.equals(""))
			return _exp;
		if (_track2.equals("") || _track2 == null || !_track2.contains("="))
			return null;
		int i = _track2.indexOf("=") + 1;
		int j = i + 4;
		return _track2.substring(i, j);
	}

	public String getMagAllData() {
		return _magAllData;
	}
	
	public static BluetoothLeClass getBluetoothLeClass(BleHandler instance){
		return instance.mBLE;
	}
	
	/**
	 * The UUID_SERVICE service is used when present; otherwise both ffe0 and ffd0 services are
	 * required. In the pair case ffd0 is scanned second, so its matches overwrite any found in
	 * ffe0. A read characteristic gets local notification enabled and its first descriptor written
	 * with ENABLE_NOTIFICATION_VALUE, since Android delivers notifications only after both steps.
	 */
	public static void handleServicesDiscovered(BleHandler instance, List gattServices, BluetoothGatt mBluetoothGatt){
		instance._isManual = false;
		BluetoothGattService  gattService = null;
		BluetoothGattService  gattService1 = null;
		BluetoothGattService  gattService2 = null;
		// Without any services the connection is marked down and setup stops.
		if (gattServices == null || gattServices.size() <= 0) {
			Log.e(TAG, "gattServices is null...");
			instance.setConnectedState(false);
			return;
		}
		for (BluetoothGattService service : (List<BluetoothGattService>) gattServices) {
			Log.d(TAG,
					"service UUID:" + service.getUuid()
							.toString());
			if (service.getUuid()
					.toString().equalsIgnoreCase(
							UUID_SERVICE_1))
			{
				gattService1 = service; 
			}
			if (service.getUuid()
					.toString().equalsIgnoreCase(
							UUID_SERVICE_2))
			{
				gattService2 = service; 
			}
			if (service.getUuid()
					.toString()
					.equalsIgnoreCase(
							UUID_SERVICE) ) {
				gattService = service; 
			}
		}
		if(gattService== null && (gattService1== null || gattService2==null)){
			Log.d(TAG,"do not find available service...");
			instance.setConnectedState(false);
			return;
		}
		if(gattService != null){
			for (BluetoothGattCharacteristic ch : (List<BluetoothGattCharacteristic>) gattService
					.getCharacteristics()) {
				Log.d(TAG,
						"chars UUID:"
								+ ((BluetoothGattCharacteristic) ch)
										.getUuid()
										.toString());
				if (((BluetoothGattCharacteristic) ch).getUuid()
						.toString()
						.equals(UUID_READ)) {
					instance.readCharacteristic = (BluetoothGattCharacteristic) ch;
					Log.e(TAG,
							"find available readCharacteristic...");
					mBluetoothGatt.setCharacteristicNotification(
							instance.readCharacteristic, true);
					BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) instance.readCharacteristic
							.getDescriptors().get(0);
					descriptor
							.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					mBluetoothGatt.writeDescriptor(descriptor);
					continue;
				}
				if (((BluetoothGattCharacteristic) ch).getUuid()
						.toString()
						.equals(UUID_WRITE)) {
					instance.writeCharacteristic = (BluetoothGattCharacteristic) ch;
					Log.e(TAG,
							"find available writeCharacteristic...");
				}
			}
		}else{
			for (BluetoothGattCharacteristic ch : (List<BluetoothGattCharacteristic>) gattService1
					.getCharacteristics()) {
				Log.d(TAG,
						"chars UUID:"
								+ ((BluetoothGattCharacteristic) ch)
										.getUuid()
										.toString());
				if (((BluetoothGattCharacteristic) ch).getUuid()
						.toString()
						.equals(UUID_READ)) {
					instance.readCharacteristic = (BluetoothGattCharacteristic) ch;
					Log.e(TAG,
							"find available readCharacteristic...");
					mBluetoothGatt.setCharacteristicNotification(
							instance.readCharacteristic, true);
					BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) instance.readCharacteristic
							.getDescriptors().get(0);
					descriptor
							.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					mBluetoothGatt.writeDescriptor(descriptor);
					continue;
				}
				if (((BluetoothGattCharacteristic) ch).getUuid()
						.toString()
						.equals(UUID_WRITE)) {
					instance.writeCharacteristic = (BluetoothGattCharacteristic) ch;
					Log.e(TAG,
							"find available writeCharacteristic...");
				}
			}
			for (BluetoothGattCharacteristic ch : (List<BluetoothGattCharacteristic>) gattService2
					.getCharacteristics()) {
				Log.d(TAG,
						"chars UUID:"
								+ ((BluetoothGattCharacteristic) ch)
										.getUuid()
										.toString());
				if (((BluetoothGattCharacteristic) ch).getUuid()
						.toString()
						.equals(UUID_READ_1)) {
					instance.readCharacteristic = (BluetoothGattCharacteristic) ch;
					Log.e(TAG,
							"find available readCharacteristic...");
					mBluetoothGatt.setCharacteristicNotification(
							instance.readCharacteristic, true);
					BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) instance.readCharacteristic
							.getDescriptors().get(0);
					descriptor
							.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					mBluetoothGatt.writeDescriptor(descriptor);
					continue;
				}
				if (((BluetoothGattCharacteristic) ch).getUuid()
						.toString()
						.equals(UUID_WRITE_1)) {
					instance.writeCharacteristic = (BluetoothGattCharacteristic) ch;
					Log.e(TAG,
							"find available writeCharacteristic...");
				}
			}
		}
	

		// Both ends are required; without either the connection is marked down and no writer or
		// read thread is created.
		if (instance.readCharacteristic == null
				|| instance.writeCharacteristic == null) {
			Log.d(TAG,
					"do not find available readCharacteristic or writeCharacteristic");
			instance.setConnectedState(false);
			return;
		}
		// The writer sends through mBLE on the write characteristic, the read thread starts, and
		// any scan still running is stopped, which notifies listeners that discovery finished.
		instance.writer = new SerialWriter(instance.mBLE,instance. writeCharacteristic);
		new Thread(new ReadLoopRunnable(instance)).start();
		if(instance.mScanning){
			instance.scanLeDevice(false);
		}
	}
	
	/**
	 * Sets the flag directly without going through setConnectedState, and drops any half-received
	 * frame so the next frame starts from a clean buffer before onDisconnect reaches each
	 * listener.
	 */
	public static void handleDisconnect(BleHandler instance){
		instance.connected = false;
		instance.data.setLength(0);
		instance.dataLen = -1;
		for (BleListener listener : instance.blelisteners) {
			listener.onDisconnect();
		}
	}

	public static String getTag() {
		return TAG;
	}

	public static boolean isManual(BleHandler instance) {
		return instance._isManual;
	}

	/**
	 * A chunk ending in the first removal pattern, or equal to the reversed pair, raises REMOVED,
	 * resets the buffer and cancels a running EMV operation. Otherwise chunks are accepted only
	 * when they start with 25 into an empty buffer or continue a buffer that starts with 25;
	 * others are logged and dropped.
	 */
	public static void handleIncomingData(BleHandler instance, String value) {
		if (value.endsWith("2503ff3f2503373f")
				|| value.equals("2503373f2503ff3f")) {
			instance.notifyCardDetected(CardDetected.REMOVED);
			instance.data.setLength(0);
			instance.dataLen = -1;
			if (instance.isRunning())
				instance.cancel();
		} else {
			if (value.startsWith("25") && instance.data.length() == 0) {
				instance.data.append(value);
			} else if (instance.data.length() > 0
					&& instance.data.toString().startsWith("25")) {
				instance.data.append(value);
			} else {
				Log.e(TAG, "无效数据:" + value);
				return;
			}
			// Frame length in bytes; 0xff means an extra length byte follows
			if (instance.dataLen <= 0 && instance.data.length() >= 4) {
				instance.dataLen = Integer.parseInt(
						instance.data.substring(2, 4), 16);
				if (instance.dataLen == 255) {
					instance.dataLen = instance.dataLen
							+ Integer.parseInt(instance.data.substring(4, 6),
									16);
				}
				instance.dataLen = instance.dataLen * 2;
			}
			// Short frames use the two-character header offset and their payload starts at index
			// 4; long frames use the four-character offset and start at index 6.
			if (instance.dataLen > 0 && instance.dataLen < 510
					&& instance.dataLen == instance.data.length() - 2) {
				// The exact frame 2503363f raises INSERTED after a 500 ms pause on the calling
				// thread; 2503373f raises REMOVED.
				if (instance.data.toString().equals("2503363f")){
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					instance.notifyCardDetected(CardDetected.INSERTED);
				}
				else if (instance.data.toString().equals("2503373f"))
					instance.notifyCardDetected(CardDetected.REMOVED);
				else if (instance.data.toString().endsWith(
						instance._magERR))
					instance.notifyCardDetected(CardDetected.MAGERR);
				else {
					instance.parseMagData(instance.data.substring(4));
					instance.onParseData(instance.data.substring(4));
				}
				instance.data.setLength(0);
				instance.dataLen = -1;
			} else if (instance.dataLen > 0
					&& instance.dataLen >= 510
					&& instance.dataLen == instance.data.length() - 4) {
				instance.parseMagData(instance.data.substring(6));
				instance.onParseData(instance.data.substring(6));
				instance.data.setLength(0);
				instance.dataLen = -1;
			} else if (instance.dataLen > 0
					&& instance.dataLen < 510
					&& instance.data.length() - 2 > instance.dataLen) {
				instance.onParseData(null);
				instance.data.setLength(0);
				instance.dataLen = -1;
			} else if (instance.dataLen > 0
					&& instance.dataLen >= 510
					&& instance.data.length() - 4 > instance.dataLen) {
				instance.onParseData(null);
				instance.data.setLength(0);
				instance.dataLen = -1;
			}
		}
	}


	/**
	 * Returns the live list, so changes made through it affect which listeners are notified.
	 */
	public static List getBleListeners(BleHandler instance) {
		return instance.blelisteners;
	}

	public static boolean isScanning(BleHandler instance) {
		return instance.mScanning;
	}

	public static void clearScanning(BleHandler instance, boolean value) {
		instance.mScanning = false;
	}

	public static BluetoothAdapter getBluetoothAdapter(BleHandler instance) {
		return instance.mBluetoothAdapter;
	}

	public static LeScanCallback getLeScanCallback(BleHandler instance) {
		return instance.mLeScanCallback;
	}

	/**
	 * Goes through setConnectedState(true), which clears _isManual and calls onConnected on each
	 * listener.
	 */
	public static void markConnected(BleHandler instance, boolean value) {
		instance.setConnectedState(true);
	}

	public static boolean isLoaded(BleHandler instance) {
		return instance._loadFlag;
	}

	public static AppContext getAppContext(BleHandler instance) {
		return instance._app;
	}

	/**
	 * commit() writes the preference synchronously; _loadFlag keeps its old value until init()
	 * reads it again.
	 */
	public static void saveLoadFlag(BleHandler instance) {
		SharedPreferences.Editor editor = instance._sp.edit();
		editor.putBoolean("hasLoad", true);
		editor.commit();
	}
}
