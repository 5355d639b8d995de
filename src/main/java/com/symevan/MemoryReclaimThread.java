/*
 * Calls System.gc every five seconds for as long as the PowerSignal's running flag stays true, but
 * only on SDK versions below 14. On newer versions run returns at once, and any exception,
 * including an interrupt during the sleep, ends the loop.
 */
package com.symevan;

import com.symevan.utils.DeviceUtils;

/**
 * 5秒进行一次垃圾回收
 *
 */
final class MemoryReclaimThread extends Thread {

    private PowerSignal controller;

    public MemoryReclaimThread(SwipeHandler handler, PowerSignal controller) {
        this.controller = controller;
    }

    @Override
    public void run() {

        // API版本14及以上不执行
        if (DeviceUtils.getSDKVersion() >= 14) {
            return;
        }

        while (controller != null && controller.running) {
            try {
                Thread.sleep(5000);
                System.gc();
            } catch (Exception e) {
                break;
            }
        }
    }

}
