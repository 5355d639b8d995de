package com.symevan;

import com.symevan.ble.BleHandler;

/**
 * Executa as tarefas pouco depois da conexão ter sido estabelecida.
 */
public final class DelayedConnectTask
	implements Runnable {

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
			try {
				Thread.sleep(500);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
			this.handler.onConnected(true);

			if (!this.handler._loadFlag) {
				this.handler._app.commitServer(2);

				this.handler.commitPreferences();
			}
	}

    /* dependencies */
    private       BleHandler       handler;

	/**
	 * Ctor
	 * @param handler
	 */
	public DelayedConnectTask(final BleHandler handler) {
		super();
		this.handler = handler;
	}
}
