package com.symevan;

/** Ends the front door's BLE scan once its time is up and tells the listeners. */
final class BleScanTimeoutTask implements Runnable {

    private final BluetoothHandler handler;

    BleScanTimeoutTask(BluetoothHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        if (!handler.mScanning) {
            return;
        }
        handler.isScaning = false;
        handler.mScanning = false;
        handler.mBluetoothAdapter.stopLeScan(handler.mLeScanCallback);
        for (BluetoothListener listener : handler.listeners) {
            listener.finishedDiscovery();
        }
    }
}
