package com.symevan;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * Controlador de GATT
 */
@SuppressLint("NewApi")
public class GattConnector {

    public final void setDisconnectListener(final DisconnectListener disconnectListener) {
        this.disconnectListener = disconnectListener;
    }

    public final void setServicesListener(final ServicesListener servicesListener) {
        this.servicesListener = servicesListener;
    }

    public final void setCharacteristicListener(final CharacteristicListener characteristicListener) {
        this.characteristicListener = characteristicListener;
    }

    /**
	 * @param context
	 */
	public GattConnector(final Context context) {
		super();
		this.context = context;
	}

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 *
	 * @return Return true if the initialization is successful.
	 */
	public final boolean initialize() {
		// Get a reference to BluetoothAdapter through BluetoothManager.
		if (this.bluetoothManager == null) {
			this.bluetoothManager = (BluetoothManager)this.context.getSystemService(Context.BLUETOOTH_SERVICE);
			if (this.bluetoothManager == null) {
				Log.e(GattConnector.TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		this.bluetoothAdapter = this.bluetoothManager.getAdapter();
		if (this.bluetoothAdapter == null) {
			Log.e(GattConnector.TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 *
	 * @param address The device address of the destination device.
	 *
	 * @return Return true if the connection is initiated successfully. The
	 *         connection result is reported asynchronously through the
	 *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)} callback.
	 */
	public final boolean connect(final String address) {
		if ((this.bluetoothAdapter == null) || (address == null)) {
			Log.w(GattConnector.TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// Previously connected device.  Try to reconnect.
		if ((this.deviceAddress != null) && address.equals(this.deviceAddress) && (this.bluetoothGatt != null)) {
			Log.d(GattConnector.TAG, "Trying to use an existing mBluetoothGatt for connection.");
			if (this.bluetoothGatt.connect()) {
				return true;
			} else {
				return false;
			}
		}

		final BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.w(GattConnector.TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// Connect directly (autoConnect is false).
		this.bluetoothGatt = device.connectGatt(this.context, false, this.gattCallback);
		Log.d(GattConnector.TAG, "Trying to create a new connection.");
		this.deviceAddress = address;
		return true;
	}

	/**
	 * Disconnects an existing connection or cancel a pending connection. The disconnection result
	 * is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public final void disconnect() {
		if ((this.bluetoothAdapter == null) || (this.bluetoothGatt == null)) {
			Log.w(GattConnector.TAG, "BluetoothAdapter not initialized");
			return;
		}
		this.bluetoothGatt.disconnect();
	}

	/**
	 * Releases the GATT client resources.
	 */
	public final void close() {
		if (this.bluetoothGatt == null) {
			return;
		}
		this.bluetoothGatt.close();
		this.bluetoothGatt = null;
	}

	public final void writeCharacteristic (final BluetoothGattCharacteristic characteristic) {
		this.bluetoothGatt.writeCharacteristic(characteristic);
	}

	public final List<BluetoothGattService> getServices() {
		return (this.bluetoothGatt == null)? null : this.bluetoothGatt.getServices();
	}

	static final String TAG = GattConnector.class.getSimpleName();

	private String    deviceAddress;
	private final BluetoothGattCallback   gattCallback = new GattEventHandler(this);
	private Context   context;
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	BluetoothGatt  bluetoothGatt;

	DisconnectListener	disconnectListener;
	ServicesListener servicesListener;
	CharacteristicListener characteristicListener;
}
