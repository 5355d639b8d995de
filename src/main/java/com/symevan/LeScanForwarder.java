package com.symevan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.symevan.ble.BleHandler;
import com.symevan.ble.BleListener;

/**
 * Recebe notificações de descoberta de dispositivos da API do Android e
 * as repassa aos listeners do handler.
 */
public final class LeScanForwarder
	implements BluetoothAdapter.LeScanCallback {

    /**
     * Recebe a notificação de descoberta de um dispositivo.
     * @param device o dispositivo encontrado
     * @param rssi
     * @param scanRecord
     */
	@Override
	public final void onLeScan(
		final BluetoothDevice device,
		final int             rssi,
		final byte[]          scanRecord) {
		for (final BleListener l : this.handler.blelisteners) {
			l.onFindReader(device, rssi);
		}
	}

    /* dependencies */
    private       BleHandler handler;

	/**
	 * Ctor.
	 * @param handler
	 */
	public LeScanForwarder(final BleHandler handler) {
		super();
		this.handler = handler;
	}
}
