/*
 * Receives the Android GATT callbacks for a GattConnector, which passes it to connectGatt, and
 * routes them to the listeners set on that connector. Characteristic reads and changes go to
 * characteristicListener, disconnects to disconnectListener and discovered services to
 * servicesListener. A new connection starts service discovery, whose outcome arrives later in
 * onServicesDiscovered. Callbacks for writes, descriptors, RSSI and reliable writes only call the
 * base class. Any listener may be unset, and a missing one is skipped.
 */
package com.symevan;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

/**
 * Manipula eventos de GATT lançados pelo Android.
 */
final class GattEventHandler extends BluetoothGattCallback {

	GattEventHandler(final GattConnector gattManager) {
		super();
		this.gattManager = gattManager;
	}

	@Override
	public final void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        if (this.gattManager.characteristicListener != null) {
            this.gattManager.characteristicListener.handleRead(characteristic, status);
        }
	}


	@Override
	public final void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        if (this.gattManager.characteristicListener != null) {
            this.gattManager.characteristicListener.handleNotify(characteristic);
        }
	}

	/**
	 * Write completions are not tracked, so CharacteristicWriter cannot wait on them and paces its
	 * chunks with sleeps instead.
	 */
	@Override
	public final void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
			final int status) {
		super.onCharacteristicWrite(gatt, characteristic, status);
	}

	@Override
	public final void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
		// Uses gattManager.bluetoothGatt, the object GattConnector.connect stored; the boolean
		// returned by discoverServices is only logged.
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			Log.i(GattConnector.TAG, "Connected to GATT server.");
			// Attempts to discover services after successful connection.
			Log.i(GattConnector.TAG, "Attempting to start service discovery:" + this.gattManager.bluetoothGatt.discoverServices());

		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			if (this.gattManager.disconnectListener != null) {
				this.gattManager.disconnectListener.handleDisconnect();
			}

			Log.i(GattConnector.TAG, "Disconnected from GATT server.");
		}
	}

	@Override
	public final void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
		super.onDescriptorRead(gatt, descriptor, status);
	}

	@Override
	public final void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
		super.onDescriptorWrite(gatt, descriptor, status);

	}

	@Override
	public final void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
		super.onReadRemoteRssi(gatt, rssi, status);
	}

	@Override
	public final void onReliableWriteCompleted(final BluetoothGatt gatt, final int status) {
		super.onReliableWriteCompleted(gatt, status);
	}

	@Override
	public final void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
		// A failed discovery and a successful one with no listener set both end in the warning,
		// which logs the status code.
		if (status == BluetoothGatt.GATT_SUCCESS && this.gattManager.servicesListener != null) {
			this.gattManager.servicesListener.handleServicesDiscovered(gatt);
		} else {
			Log.w(GattConnector.TAG, "onServicesDiscovered received: " + status);
		}
	}

	private GattConnector gattManager;
}
