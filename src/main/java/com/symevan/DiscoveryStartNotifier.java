package com.symevan;

import com.symevan.ble.BleHandler;
import com.symevan.ble.BleListener;

/**
 * Notifica aos listeners do handler que a descoberta foi iniciada.
 */
public final class DiscoveryStartNotifier
	implements Runnable {

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		for (final BleListener l : this.handler.blelisteners) {
			l.onStartedDiscovery();
		}
	}

    /* dependencies */
    private       BleHandler handler;

	/**
	 * Ctor
	 * @param handler
	 */
	public DiscoveryStartNotifier(final BleHandler handler) {
		super();

        this.handler = handler;
	}
}
