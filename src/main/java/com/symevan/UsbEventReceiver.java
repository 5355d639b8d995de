package com.symevan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.symevan.usb.UsbHandler;

/**
 * The USB reader (VID 0x0801, PID 0x0005) plugged in or out: a detach disconnects the handler,
 * an attach connects it when it is set to connect by itself.
 */
public final class UsbEventReceiver extends BroadcastReceiver {

    private final UsbHandler handler;

    /** @param unused kept from the handler's call */
    public UsbEventReceiver(UsbHandler handler, byte unused) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (device == null || device.getVendorId() != 0x0801 || device.getProductId() != 5) {
            return;
        }
        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
            Log.d(UsbHandler.getTag(), "reader detached");
            if (UsbHandler.getClaimedState(handler) > 0 || UsbHandler.isHandlerConnected(handler)) {
                UsbHandler.notifyDisconnected(handler);
            }
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            Log.d(UsbHandler.getTag(), "reader attached");
            if (handler.isAutoConn()) {
                handler.connect();
            }
        }
    }
}
