package com.symevan;

import com.symevan.ble.BleHandler;
import com.symevan.ble.BleListener;

/**
 * Termina a operação de descoberta de dispositivos e notifica aos listeners
 * do handler.
 */
public final class DiscoveryStopNotifier
	implements Runnable {

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		if (this.handler.mScanning) {
			this.handler.mScanning = false;
			this.handler.mBluetoothAdapter.stopLeScan(handler.mLeScanCallback);

			for (final BleListener l : this.handler.blelisteners) {
				l.onFinishedDiscovery();
			}
		}
	}

    /* dependencies */
    private       BleHandler handler;

	/**
	 * Ctor.
	 * @param handler
	 */
	public DiscoveryStopNotifier(final BleHandler handler) {
		super();

		this.handler = handler;
	}
}
