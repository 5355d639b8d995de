package com.symevan;

import android.util.Log;

import com.symevan.spp.BTReceiver;

/**
 * 蓝牙扫描超时计时器
 */
final class SppScanTimeoutTask implements Runnable {

    private BluetoothHandler handler;
    // the receiver whose scan this task times; a release drops handler._receiver but not the scan
    private final BTReceiver receiver;

    SppScanTimeoutTask(BluetoothHandler handler) {
        this.handler = handler;
        this.receiver = handler._receiver;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {

        // Blocks this thread for one scan period. An interrupt cuts the wait short, but the check
        // below still runs.
        try {
            Thread.sleep(handler.SCAN_PERIOD);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // SPP模式扫描
        if (receiver.isDiscovery()) {
            Log.e(BluetoothHandler.TAG, "SPP扫描结束...");
            receiver.stop(); // 等待一个扫描周期后判断还在发现中，则停止

            // Listeners are told only when this task stopped the scan itself.
            for (BluetoothListener listener : handler.listeners) {
                listener.finishedDiscovery();
            }
        }
    }

}
