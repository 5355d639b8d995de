/*
 * Connects to a BLE peripheral, exchanges hex-encoded frames with it, and turns those frames into
 * listener events for card insertion, removal, magnetic swipes, chip TLV data and PIN-pad keys.
 * init sets up the adapter and a GattConnector and may start a scan. connect hands a MAC to the
 * connector, and displayGattServices, when called with the discovered services, picks the read and
 * write characteristics, enables notifications and creates the CharacteristicWriter. Outgoing
 * commands go through writeCipherCode, and getDataWithCipherCode blocks while polling lastResponse
 * for the reply. Incoming chunks are reassembled in receiveData by their length byte, then routed
 * through checkValueForMag and onParseData, which share the connection flag, reassembly buffer and
 * last swipe's track fields with the polling caller.
 */
package com.symevan.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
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
import com.symevan.LeScanForwarder;
import com.symevan.DiscoveryStartNotifier;
import com.symevan.DiscoveryStopNotifier;
import com.symevan.DelayedConnectTask;
import com.symevan.GattConnector;
import com.symevan.CharacteristicListener;
import com.symevan.DisconnectListener;
import com.symevan.ServicesListener;
import com.symevan.CharacteristicWriter;
import com.symevan.EmvSwipeControllerListener;
import com.symevan.emv.EMVHandler;
import com.symevan.enums.BleInitStatus;
import com.symevan.enums.CardDetected;
import com.symevan.tlv.Tlv;
import com.symevan.utils.MessageDigestUtils;
import com.symevan.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class BleHandler extends EMVHandler {
	/**
	 * Also names the SharedPreferences file opened in the constructor, so changing it makes init
	 * read a different hasLoad flag.
	 */
	public static String TAG = "BleHandler";
	/**
	 * Two service layouts are accepted by displayGattServices: the single UUID_SERVICE, or the
	 * pair UUID_SERVICE_1 plus UUID_SERVICE_2 together.
	 */
	private static final String UUID_SERVICE_1 = "0000ffe0-0000-1000-8000-00805f9b34fb";
	private static final String UUID_SERVICE_2 = "0000ffd0-0000-1000-8000-00805f9b34fb";
	private static final String UUID_WRITE_1 = "0000ffe1-0000-1000-8000-00805f9b34fb";
	private static final String UUID_READ_1 = "0000ffd1-0000-1000-8000-00805f9b34fb";

	private static final String UUID_SERVICE = "11112233-4455-6677-8899-aabbccddeeff";
	/**
	 * Same string as UUID_WRITE_1, so both layouts look for the same write characteristic UUID.
	 */
	private static final String UUID_WRITE = "0000ffe1-0000-1000-8000-00805f9b34fb";
	private static final String UUID_READ = "0000ffe2-0000-1000-8000-00805f9b34fb";
	/**
	 * Used repeated twice as the key argument for decoding _magD swipe payloads in
	 * checkValueForMag.
	 */
	private static final String TRK_DEFAULT = "010031ff553faa78";
	public BluetoothAdapter mBluetoothAdapter;
	/**
	 * True from scanLeDevice(true) until scanLeDevice(false) or connect stops the scan.
	 */
	public boolean mScanning;
	private Context _context;
	public GattConnector mBLE;		
	
	/**
	 * A no-argument Handler binds to the Looper of the thread that builds this object, so the
	 * discovery start and stop notifiers run on that thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Milliseconds; the stop notifier is posted this long after each scan start.
	 */
	private static final long SCAN_PERIOD = 10000;
	private BluetoothGattCharacteristic readCharacteristic = null;
	private BluetoothGattCharacteristic writeCharacteristic = null;
	/**
	 * Non-null only after displayGattServices finds both characteristics; close clears it, and
	 * writeCipherCode silently sends nothing while it is null.
	 */
	private CharacteristicWriter writer = null;

	public List<BleListener> blelisteners = new ArrayList<BleListener>();
	/**
	 * Extra attempts in getDataWithCipherCode, so the default of 1 sends a command at most twice.
	 */
	private int retryCount = 1;
	/**
	 * Seconds to wait for each reply; getDataWithCipherCode multiplies it by 1000 and counts 20 ms
	 * polls against that.
	 */
	private int timeout = 3;
	/**
	 * Volatile because onParseData stores replies here while another thread polls it in
	 * getDataWithCipherCode.
	 */
	private volatile String lastResponse = null;
	private boolean connected = false;
	/**
	 * Hex text of the frame being reassembled; receiveData only starts it with a chunk that begins
	 * with 25.
	 */
	private StringBuffer data = new StringBuffer();
	/**
	 * Expected frame length in hex characters, or -1 while the length byte has not been read yet.
	 */
	private int dataLen = -1;

	private String _pan = "";
	private String _track1 = "";
	private String _track2 = "";
	private String _track3 = "";
	private String _exp = "";
	/**
	 * Hex suffixes matched with endsWith in checkValueForMag; each must be the final bytes of a
	 * payload to select its branch.
	 */
	private String _magT = "3f4d414754";
	private String _magE = "3f4d414745";
	private String _magP = "3f4d414750";
	private String _magD = "3f4d414744";
	private String _magERR = "3f4d4147455252";
	private String _ic55field = "3f49433535";
	private boolean _debug = false;
	private String _magAllData = "";
	private String mac = "";
	private boolean autoScan = true;

	private SharedPreferences _sp = null;
	/**
	 * Mirrors the hasLoad preference; init loads it and commitPreferences sets both.
	 */
	public boolean _loadFlag = false;

	public AppContext _app;

	/**
	 * Set true when the link is dropped on purpose (cancelConnect, onStop, onDestroy) and cleared
	 * when services are found or a connection succeeds.
	 */
	public boolean _isManual = false;

	/**
	 * The cancel key frame, also checked by onParseData and onPinPad; _enEnd marks the end of a
	 * PIN block.
	 */
	private String _clear = "23fe23";
	private String _enEnd = "3f50494e4b";
	private EmvSwipeControllerListener mEmvSwipeListener;
	/**
	 * Replaced by every chip-card field frame handled in checkValueForMag and read back through
	 * getTLV.
	 */
	private List<Tlv> tlvData = new ArrayList<Tlv>();

	/**
	 * Field initializers for the GATT listeners and scan callback run before this body, each
	 * already holding this object.
	 */
	public BleHandler(Context context) {
		super(context);
		this._context = context;
		_sp = context.getSharedPreferences(TAG, 0);
		_app = new AppContext(_context, this);
	}


	public void removeBleListener(BleListener listener) {
		this.blelisteners.remove(listener);
	}

	public void addBleListener(BleListener listener) {
		this.blelisteners.add(listener);
	}

	public int getRetryCount() {
		return this.retryCount;
	}

	public void setRetryCount(int count) {
		this.retryCount = count;
	}

	public int getTimeout() {
		return this.timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public boolean isConnected() {
		return this.connected;
	}

	public boolean isDebug() {
		return this._debug;
	}

	public void setDebug(boolean debug) {
		this._debug = debug;
	}

	public boolean isAutoScan() {
		return this.autoScan;
	}

	public void setAutoScan(boolean autoScan) {
		this.autoScan = autoScan;
	}

	public boolean isPowerOn() {
		return isConnected();
	}

	/**
	 * Must run before connect or scanDevice, since it creates mBLE and the adapter; it also
	 * rebuilds mBLE after close has cleared it.
	 */
	public BleInitStatus init() {
		if (!_context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Log.d(TAG, "BLE is not supported...");
			return BleInitStatus.UNSUPPORTED;
		}
		final BluetoothManager bluetoothManager = (BluetoothManager) 
				_context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.d(TAG, "Bluetooth not supported...");
			return BleInitStatus.UNSUPPORTED;
		}
		// enable() only requests that Bluetooth be switched on and returns before the radio is up.
		if (!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
		}
		mBLE = new GattConnector(_context);
		if (!this.mBLE.initialize()) {
			Log.e(TAG, "Unable to initialize Bluetooth...");
			return BleInitStatus.INITFAIL;
		} else {						
			// Listeners are registered before any scan starts, so no discovery or service callback
			// can reach a connector without them.
			this.mBLE.setServicesListener(this.mOnServiceDiscover);
			this.mBLE.setCharacteristicListener(this.mOnDataAvailable);
			this.mBLE.setDisconnectListener(this.mDisconnect);					
			if (this.autoScan) {
				scanLeDevice(true);
			}
			this._loadFlag = _sp.getBoolean("hasLoad", false);
			return BleInitStatus.SUCCESS;
		}
	}

	private void scanLeDevice(boolean enable) {// 启动搜索
		// 根据boolean变量enable判断是否启动设备扫描

		if (enable) {// 如果变量enable为true
			// Start is announced right away while the stop notifier is queued SCAN_PERIOD later,
			// even if the scan is stopped earlier.
			this.mHandler.post(new DiscoveryStartNotifier(this));
			// 运行DiscoveryStartNotifier的run方法
			this.mHandler.postDelayed(new DiscoveryStopNotifier(this),
					SCAN_PERIOD);// SCAN_PERIOD毫秒后停止搜索
			this.mScanning = true;// 启动了搜索
			this.mBluetoothAdapter.startLeScan(mLeScanCallback);// //扫描到蓝牙设备之后自动调用的回调函数mLeScanCallback
		} else {// 如果变量enable为false
			this.mScanning = false;// 设备扫描状态设置为false没在扫描
			this.mBluetoothAdapter.stopLeScan(mLeScanCallback);// 停止搜索
			// Listeners hear onFinishedDiscovery only through this branch, not when connect stops
			// the scan.
			for (BleListener listener : this.blelisteners) {
				listener.onFinishedDiscovery();
			}
		}
	}

	public void scanDevice() {
		scanLeDevice(true);
	}

	/**
	 * Starts the GATT connection; true when it could be started. The link is up once listeners
	 * get onConnected.
	 */
	public synchronized boolean connect(BluetoothDevice device) {
		return connect(device.getAddress());
	}

	/**
	 * Returns false on a null MAC and otherwise whatever mBLE.connect returns; the link is only
	 * usable after displayGattServices succeeds.
	 */
	public synchronized boolean connect(String mac) {// 连接设备
		if (mac == null) {
			Log.e(TAG, "mac address is null...");
			return false;
		}
		// Stops the scan directly, so no onFinishedDiscovery is sent for this stop.
		if (this.mScanning) {
			this.mBluetoothAdapter.stopLeScan(this.mLeScanCallback);
			this.mScanning = false;
		}
		// Remembered so that reConnect can dial the same device later.
		this.mac = mac;
		return this.mBLE.connect(mac);
	}

	/**
	 * Does nothing until connect has stored a MAC, because mac starts as an empty string; the
	 * connector's result is dropped.
	 */
	public synchronized void reConnect() {
		if (mac.equals(""))
			return;

		Log.d(TAG, "call reConnect");
		this.mBLE.connect(mac);
	}

	private ServicesListener mOnServiceDiscover = new ServicesListener(this);
	private DisconnectListener mDisconnect = new DisconnectListener(this);
	private CharacteristicListener mOnDataAvailable = new CharacteristicListener(
			this);

	public BluetoothAdapter.LeScanCallback mLeScanCallback = new LeScanForwarder(
			this);

	/**
	 * On success it stores both characteristics, creates the writer, starts DelayedConnectTask on
	 * a new thread and stops any scan; each failure path calls onConnected(false), which notifies
	 * no listener.
	 */
	public final void displayGattServices(List<BluetoothGattService> gattServices,
			BluetoothGatt bluetoothGatt) {// 此方法从GATT服务器获取支持的GATT服务列表
		// Reaching service discovery clears the intentional-disconnect mark.
		_isManual = false;
		if (gattServices != null && gattServices.size() > 0) {
			BluetoothGattService mService = null; // 用于临时存放btGattService
			BluetoothGattService mService_ffe0 = null; // 用于临时存放btGattService_ffe0
			BluetoothGattService mService_ffd0 = null; // 用于临时存放btGattService_ffd0


			for (BluetoothGattService btGattService : gattServices) {// 在服务列表中查找UUID_SERVICE，UUID_SERVICE_1，UUID_SERVICE_2这三个服务
				Log.d(TAG, "service UUID:"
						+ btGattService.getUuid().toString());
				if (btGattService.getUuid().toString()
						.equalsIgnoreCase(UUID_SERVICE_1)) {// 转为字符传进行比对
					mService_ffe0 = btGattService;// 储存在服务mService_ffe0中
				}
				if (btGattService.getUuid().toString()
						.equalsIgnoreCase(UUID_SERVICE_2)) {// 转为字符传进行比对
					mService_ffd0 = btGattService;// 储存在服务mService_ffd0中
				}
				if (btGattService.getUuid().toString()
						.equalsIgnoreCase(UUID_SERVICE)) {// 转为字符传进行比对
					mService = btGattService;// 储存在服务mService中
				}
			}
			// Example: finding only UUID_SERVICE_1 without UUID_SERVICE_2 and without UUID_SERVICE
			// fails here.
			if (mService == null && (mService_ffe0 == null || mService_ffd0 == null)) { // 既没有找到UUID_SERVICE，也没有同时找到UUID_SERVICE_1和UUID_SERVICE_2
				Log.d(TAG, "do not find available service...");
				onConnected(false);
				return;
			}
			// When UUID_SERVICE is present it wins, and the paired services are ignored.
			if (mService != null) {
				List<BluetoothGattCharacteristic> gattCharacteristics = mService
						.getCharacteristics();// 获取此前找到服务mService中的服务特性
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {// 循环
																							// 本地
																							// 服务特性
					Log.d(TAG,
							"chars UUID:"
									+ gattCharacteristic.getUuid().toString());
					if (gattCharacteristic.getUuid().toString()
							.equals(UUID_READ)) {// 转为字符传，如果找打相同的服务特性UUID_READ
						readCharacteristic = gattCharacteristic;// 给读的服务特性赋值，通过通知接收设备数据
						Log.e(TAG, "find available readCharacteristic...");

						// Enabling notification locally is not enough; writing
						// ENABLE_NOTIFICATION_VALUE to the first descriptor asks the peripheral to
						// push changes, which arrive through the CharacteristicListener.
						bluetoothGatt.setCharacteristicNotification(
								readCharacteristic, true);
						BluetoothGattDescriptor descriptor = readCharacteristic
								.getDescriptors().get(0);// 获取通知允许，当特征改变时通知
						descriptor
								.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						bluetoothGatt.writeDescriptor(descriptor);// 向描述符中写入数据
						continue;
					}
					if (gattCharacteristic.getUuid().toString()
							.equals(UUID_WRITE)) {// 转为字符传，如果找收相同的服务特性UUID_WRITE
						writeCharacteristic = gattCharacteristic;// 给写的服务特性赋值，可以通过给写的服务特性通道发送数据指令，控制设备
						Log.e(TAG, "find available writeCharacteristic...");
					}
				}
			} else {
				// Paired layout: read may come from UUID_READ on the first service, write from
				// UUID_WRITE_1 on either.
				List<BluetoothGattCharacteristic> gattCharacteristics = mService_ffe0
						.getCharacteristics();// 获取此前找到服务mService_ffe0中的服务特性
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {// 循环
																							// 本地
																							// 服务特性
					Log.d(TAG,
							"chars UUID:"
									+ gattCharacteristic.getUuid().toString());
					if (gattCharacteristic.getUuid().toString()
							.equals(UUID_READ)) {// 转为字符传，如果找打相同的服务特性UUID_READ
						readCharacteristic = gattCharacteristic;// 给读的服务特性赋值，通过通知接收设备数据
						Log.e(TAG, "find available readCharacteristic...");

						bluetoothGatt.setCharacteristicNotification(
								readCharacteristic, true);
						BluetoothGattDescriptor descriptor = readCharacteristic
								.getDescriptors().get(0);// 获取通知允许，当特征改变时通知
						descriptor
								.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						bluetoothGatt.writeDescriptor(descriptor);// 向描述符中写入数据
						continue;
					}
					if (gattCharacteristic.getUuid().toString()
							.equals(UUID_WRITE_1)) {// 转为字符传，如果找收相同的服务特性UUID_WRITE_1
						writeCharacteristic = gattCharacteristic;// 给写的服务特性赋值，可以通过给写的服务特性通道发送数据指令，控制设备
						Log.e(TAG, "find available writeCharacteristic...");
					}
				}
				// Matches here run after the first service's loop, so a UUID_READ_1 or
				// UUID_WRITE_1 found here replaces what was picked above.
				gattCharacteristics = mService_ffd0.getCharacteristics();// 获取此前找到服务mService_ffd0中的服务特性
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {// 循环
																							// 本地
																							// 服务特性
					Log.d(TAG,
							"chars UUID:"
									+ gattCharacteristic.getUuid().toString());
					if (gattCharacteristic.getUuid().toString()
							.equals(UUID_READ_1)) {// 转为字符传，如果找打相同的服务特性UUID_READ_1
						readCharacteristic = gattCharacteristic;// 给读的服务特性赋值，通过通知接收设备数据
						Log.e(TAG, "find available readCharacteristic...");

						bluetoothGatt.setCharacteristicNotification(readCharacteristic, true);
						BluetoothGattDescriptor descriptor = readCharacteristic.getDescriptors().get(0);// 获取通知允许，当特征改变时通知
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						bluetoothGatt.writeDescriptor(descriptor);// 向描述符中写入数据
						continue;
					}
					if (gattCharacteristic.getUuid().toString().equals(UUID_WRITE_1)) {// 转为字符传，如果找收相同的服务特性UUID_WRITE_1
						writeCharacteristic = gattCharacteristic;// 给写的服务特性赋值，可以通过给写的服务特性通道发送数据指令，控制设备
						Log.e(TAG, "find available writeCharacteristic...");
					}
				}
			}
			// Characteristic fields are checked only after both layouts are searched, so one
			// missing side fails the whole connection.
			if (readCharacteristic == null || writeCharacteristic == null) { // 如果写的serviceCharacteristic或读的serviceCharacteristic没有找到可用的
				Log.d(TAG, "do not find available readCharacteristic or writeCharacteristic");
				onConnected(false); // 连接失败
				return; // 返回
			}
			// Writes are possible only from this point on; before it writeCipherCode returns
			// without sending.
			writer = new CharacteristicWriter(this.mBLE, writeCharacteristic);// 实例化CharacteristicWriter，参数是连接实例和写的服务特性（可以通过这个通道发送指令给设备）
			delayConnect();
			if (this.mScanning) {
				scanLeDevice(false);
			}
		} else {// 如果服务链表为空
			Log.e(TAG, "gattServices is null...");
			onConnected(false);// 连接失败
		}
	}

	private void delayConnect() {// 延时连接
		new Thread(new DelayedConnectTask(this)).start();
	}

	/**
	 * Blocks the calling thread: with defaults (retryCount 1, timeout 3) it makes up to two sends
	 * of about 3.05 s each before giving up.
	 */
	public String getDataWithCipherCode(String data) {
		for (int i = 0; i < this.retryCount + 1; i++) {
			if (!isConnected()) {
				return null;
			}
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
			}
			// Cleared before sending so that a reply from an earlier command cannot be taken for
			// this one.
			this.lastResponse = null;
			writeCipherCode(data);
			int count = 0;
			// Example: timeout 3 gives at most 150 polls of 20 ms.
			while ((this.lastResponse == null)
					&& (count < this.timeout * 1000)) {
				try {
					Thread.sleep(20L);
				} catch (InterruptedException e) {
				}
				count += 20;
			}
			// Error, invalid and busy codes trigger another attempt, while any other non-null
			// reply ends the loop.
			if ((this.lastResponse != null)
					&& (!this.lastResponse
							.equalsIgnoreCase(BleResponseCodes.ERROR_RESPONSE))
					&& (!this.lastResponse
							.equalsIgnoreCase(BleResponseCodes.INVALID_RESPONSE))
					&& (!this.lastResponse
							.equalsIgnoreCase(BleResponseCodes.BUSY_RESPONSE)))
				return this.lastResponse;
		}
		// After the last attempt this may be null or one of the rejected codes, so callers must
		// check both.
		return this.lastResponse;
	}

	/**
	 * Spaces are stripped, the XOR of all bytes is computed, and 02, the data and the two-digit
	 * checksum are sent; the input needs an even number of hex digits.
	 */
	public void writeCipherCode(String hex) {
		if (!isConnected()) {
			return;
		}
		if (this.writer == null) {
			return;
		}
		String hexData = hex.replaceAll(" ", "");
		int length = hexData.length();
		int xor_lrc = 0;
		// Example: 1234 gives 0x12 ^ 0x34 = 0x26 and sends 02123426.
		for (int i = 0; i < length; i += 2) {
			if (i == 0) {
				xor_lrc = Integer.parseInt(hexData.substring(i, i + 2), 16);
			} else {
				xor_lrc ^= Integer.parseInt(hexData.substring(i, i + 2), 16);
			}
		}
		String h = Integer.toHexString(xor_lrc);
		// Pads one-digit checksums: 0102 gives 0x03, sent as 02010203.
		if (h.length() != 1) {
			this.writer.writeHex("02" + hexData + Integer.toHexString(xor_lrc));
		} else {
			this.writer.writeHex("02" + hexData + "0"
					+ Integer.toHexString(xor_lrc));
		}
	}

	/**
	 * Every reply, including null, is stored as lastResponse first, so getDataWithCipherCode also
	 * wakes on PIN-pad frames.
	 */
	public void onParseData(String data) {
		this.lastResponse = data;
		// Six-character frames wrapped in 23 bytes, the cancel frame or a PIN-block end go to
		// onPinPad; everything else, null included, goes to listeners.
		if (data != null
				&& ((data.startsWith("23")) && (data.endsWith("23")) && (data.length() == 6)
				|| data.equals(this._clear)
				|| data.endsWith(this._enEnd))) {
			PinPadEvent event = new PinPadEvent(data);
			onPinPad(event);
		} else {
			for (BleListener listener : this.blelisteners) {
				listener.onParseData(data);
			}
		}
	}

	/**
	 * A failed attempt only clears the flag; listeners hear onConnected solely on success.
	 */
	public final void onConnected(boolean success) {
		this.connected = success;
		if (!this.connected) {
			return;
		}
		_isManual = false;
		for (BleListener listener : this.blelisteners) {
			listener.onConnected();
		}
	}

	/**
	 * Drops any half-built frame so the next connection starts reassembly from scratch.
	 */
	public final void onDisconnected() {
		this.connected = false;
		this.data.setLength(0);
		this.dataLen = -1;
		for (BleListener listener : this.blelisteners) {
			listener.onDisconnect();
		}
	}

	public void onCardDected(CardDetected cd) {
		for (BleListener listener : this.blelisteners) {
			listener.onCardDetected(cd);
		}
	}

	/**
	 * Marks the drop as intentional before disconnecting, and tells listeners discovery finished
	 * when a scan was running.
	 */
	public void cancelConnect() {
		if (this.mScanning) {
			this.scanLeDevice(false);
		}
		_isManual = true;
		this.mBLE.disconnect();
	}

	/** A PIN-pad frame: 23 fb 23 exit, 23 fe 23 cancel, 23 fd 23 too many digits, the PIN block end enter, else a key. */
	public void onPinPad(PinPadEvent event) {
		String value = event.getValue();
		// Checks run in order, so the cancel frame never becomes KEY, and any other six-character
		// 23 frame falls through to KEY.
		com.symevan.enums.PinPadEvent pad = value.equals("23fb23") ? com.symevan.enums.PinPadEvent.EXIT
				: value.equals(this._clear) ? com.symevan.enums.PinPadEvent.CANCEL
				: value.equals("23fd23") ? com.symevan.enums.PinPadEvent.MAX
				: value.endsWith(this._enEnd) ? com.symevan.enums.PinPadEvent.ENTER
				: com.symevan.enums.PinPadEvent.KEY;
		for (BleListener listener : this.blelisteners) {
			listener.onPinPad(pad);
		}
	}

	public void setEmvSwipeListener(EmvSwipeControllerListener listener) {
		this.mEmvSwipeListener = listener;
	}

	/** A tag of the last chip-card result, or null. */
	public Tlv getTLV(String tag) {
		// tlvData only changes when a chip-card field frame arrives, so this may return a tag from
		// an earlier card.
		return com.symevan.spp.SppHandler.getTLV(this.tlvData, tag);
	}

	/**
	 * Closes the connector but keeps mBLE, unlike close, which also drops the reference.
	 */
	public void onStop() {
		_isManual = true;
		this.mBLE.close();
	}

	public void onDestroy() {
		_isManual = true;
		// Closes the GATT link before the inherited teardown runs.
		this.close();
		super.onDestroy();
	}

	/**
	 * Clears the writer first so concurrent writeCipherCode calls stop sending; afterwards init
	 * must run again before any connect.
	 */
	public synchronized void close() {
		this.writer = null;
		try {
			if (this.mBLE != null)
				this.mBLE.close();
		} catch (Exception e) {
		}
		this.mBLE = null;
	}

	/**
	 * Frames are hex text: byte 25, a length byte, then data. A length byte below ff gives at most
	 * 508 characters, so the below-510 branches handle one-byte lengths and the others the
	 * ff-extended form.
	 */
	public final void receiveData(String data) {
		// Removal can arrive merged with another frame, so it is checked before reassembly and
		// also cancels any running inherited EMV flow.
		if ((data.endsWith("2503ff3f2503373f")) || (data.equals("2503373f2503ff3f"))) {
			onCardDected(CardDetected.REMOVED);
			this.data.setLength(0);
			this.dataLen = -1;
			if(this.isRunning())
				this.cancel();
		} else {// 如果没有这个数值
			// Chunks that neither start a frame nor continue one are dropped with a log entry.
			if ((data.startsWith("25")) && (this.data.length() == 0)) {
				this.data.append(data);
			} else if ((this.data.length() > 0)
					&& (this.data.toString().startsWith("25"))) {
				this.data.append(data);
			} else {
				Log.e(TAG, "无效数据:" + data);
				return;
			}
			// Example: 2503363f has length byte 03, giving dataLen 6, and the frame completes when
			// length minus 2 equals 6.
			if ((this.dataLen <= 0) && (this.data.length() >= 4)) {
				this.dataLen = Integer.parseInt(
						this.data.substring(2, 4), 16);
				// Example: ff then 10 gives 255 + 16 = 271 bytes, that is 542 characters, counted
				// after the first two bytes.
				if (this.dataLen == 255) {
					this.dataLen += Integer.parseInt(
							this.data.substring(4, 6), 16);
				}
				this.dataLen *= 2;
			}
			if ((this.dataLen > 0) && (this.dataLen < 510)
					&& (this.dataLen == this.data.length() - 2)) {
				// The 500 ms sleep blocks the thread feeding receiveData before INSERTED is sent.
				if (this.data.toString().equals("2503363f")) {
					try {
						Thread.sleep(500L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					onCardDected(CardDetected.INSERTED);
				} else if (this.data.toString().equals("2503373f")) {
					onCardDected(CardDetected.REMOVED);
				} else if (this.data.toString().endsWith(this._magERR)) {
					onCardDected(CardDetected.MAGERR);
				} else {
					// Track fields are filled and SWIPED sent before listeners see the raw payload
					// without its header.
					checkValueForMag(this.data.substring(4));
					onParseData(this.data.substring(4));
				}
				this.data.setLength(0);
				this.dataLen = -1;
			} else if ((this.dataLen > 0) && (this.dataLen >= 510)
					&& (this.dataLen == this.data.length() - 4)) {
				// Extended frames drop three header bytes, counting the extension byte, before
				// parsing.
				checkValueForMag(this.data.substring(6));
				onParseData(this.data.substring(6));
				this.data.setLength(0);
				this.dataLen = -1;
			} else if ((this.dataLen > 0) && (this.dataLen < 510)
					&& (this.data.length() - 2 > this.dataLen)) {
				// An overrun past the expected length discards the buffer and reports null, which
				// getDataWithCipherCode treats as no reply.
				onParseData(null);
				this.data.setLength(0);
				this.dataLen = -1;
			} else if ((this.dataLen > 0) && (this.dataLen >= 510)
					&& (this.data.length() - 4 > this.dataLen)) {
				onParseData(null);
				this.data.setLength(0);
				this.dataLen = -1;
			}
		}
	}

	/**
	 * Track fields are cleared for every non-null payload, so the previous swipe's data is gone
	 * once any later frame completes.
	 */
	private void checkValueForMag(String hex) {
		try {
			if (hex == null) {
				return;
			}
			_track1 = "";
			_track2 = "";
			_track3 = "";
			_pan = "";
			_exp = "";
			// Plain swipe: converted to ASCII and split. Example: B123^X?;123=4567? gives track1
			// B123^X, PAN 123 and track2 123=4567.
			if (hex.endsWith(_magP)) {
				String ret = StringUtils.covertHexToASCII(hex);
				int bIndex = ret.indexOf("B");
				int cardDataL0;
				if (bIndex >= 0) {
					cardDataL0 = ret.indexOf("?");
					int cardDataL1 = ret.indexOf("^");
					_track1 = ret.substring(bIndex, cardDataL0);
					_pan = ret.substring(bIndex + 1, cardDataL1);
				}

				// A ; that begins ;99 is taken as track 3, not track 2; the PAN falls back to the
				// text before = when no B section exists.
				bIndex = ret.indexOf(";");
				cardDataL0 = ret.indexOf(";99");
				if (bIndex >= 0 && bIndex != cardDataL0) {
					_track2 = ret.substring(bIndex + 1,
							ret.indexOf("?", bIndex));
					if (_pan.equals("")) {
						_pan = ret.substring(bIndex + 1, ret.indexOf("="));
					}
				}

				// Track 3 here stops one character before the last ?, while the _magD branch keeps
				// up to the last ?.
				if (cardDataL0 >= 0) {
					_track3 = ret.substring(cardDataL0 + 1,
							ret.lastIndexOf("?") - 1);
				}

				onCardDected(CardDetected.SWIPED);
				return;
			} else if (hex.endsWith(this._magD)) {
				// Everything before the suffix is decoded, and the resulting ASCII is kept whole
				// in _magAllData before being split.
				String data = hex.substring(0, hex.indexOf(this._magD));
				String result = MessageDigestUtils.decodeTripleDES(data,
						TRK_DEFAULT + TRK_DEFAULT);
				String ret = StringUtils.covertHexToASCII(result);
				_magAllData = ret;
				int bIndex = ret.indexOf("B");
				int cardDataL0;
				if (bIndex >= 0) {
					cardDataL0 = ret.indexOf("?");
					int cardDataL1 = ret.indexOf("^");
					_track1 = ret.substring(bIndex, cardDataL0);
					_pan = ret.substring(bIndex + 1, cardDataL1);
				}

				bIndex = ret.indexOf(";");
				cardDataL0 = ret.indexOf(";99");
				if (bIndex >= 0 && bIndex != cardDataL0) {
					_track2 = ret.substring(bIndex + 1,
							ret.indexOf("?", bIndex));
					if (_pan.equals("")) {
						_pan = ret.substring(bIndex + 1, ret.indexOf("="));
					}
				}

				if (cardDataL0 >= 0) {
					_track3 = ret.substring(cardDataL0 + 1,
							ret.lastIndexOf("?"));
				}

				onCardDected(CardDetected.SWIPED);
				return;
			} else if (hex.endsWith(this._magE)) {
				// _magE and _magT keep the hex before the suffix as _magAllData without filling
				// any track field.
				int i = hex.indexOf(this._magE);
				String data = hex.substring(0, i);
				_magAllData = data;
				onCardDected(CardDetected.SWIPED);
				return;
			} else if (hex.endsWith(this._ic55field)) {
				// Skips the first byte of the payload and sends no card event; SppHandler receives
				// the listener and the current list.
				this.tlvData = com.symevan.spp.SppHandler.onIc55Field(hex.substring(2, hex.indexOf(this._ic55field)),
						this.mEmvSwipeListener, this.tlvData);
				return;
			} else if (hex.endsWith(this._magT)) {
				int i = hex.indexOf(this._magT);
				String data = hex.substring(0, i);
				_magAllData = data;
				onCardDected(CardDetected.SWIPED);
				return;
			} else {
				return;
			}
		} catch (Exception e) {
			// On a parse failure, fields set before it keep their values, the rest stay empty, and
			// SWIPED is not sent.
			e.printStackTrace();
			Log.d(TAG, e.getMessage());
		}
	}

	public String getMagPan() {
		return this._pan;
	}

	public String getTrack1Data() {
		return this._track1;
	}

	public String getTrack2Data() {
		return this._track2;
	}

	public String getTrack3Data() {
		return this._track3;
	}

	/**
	 * Falls back to the four characters after = in track 2; with the example above that is 4567,
	 * and null when track 2 is empty or has no =.
	 */
	public String getMagExpDate() {
		if (this._exp.equals("")) {
			if ((this._track2.equals("")) || (this._track2 == null)
					|| (!this._track2.contains("="))) {
				return null;
			}
			int nIndex = this._track2.indexOf("=") + 1;
			return this._track2.substring(nIndex, nIndex + 4);
		}
		return this._exp;
	}

	/**
	 * commit writes synchronously, so a later init, even in a new process, reads hasLoad as true.
	 */
	public final void commitPreferences() {
		SharedPreferences.Editor editor = this._sp.edit();
		editor.putBoolean("hasLoad", true);
		editor.commit();
		this._loadFlag = true;
	}


	/**
	 * Holds decoded ASCII for _magD frames and raw hex for _magE and _magT frames;
	 * checkValueForMag never clears it.
	 */
	public String getMagAllData() {
		return this._magAllData;
	}
}
