/*
 * Reports each BLE scan result to findReader on every listener of the BluetoothHandler, wrapped in
 * a new BluetoothBean. Devices whose name starts with one of the fixed prefixes, or with the
 * handler's SPP prefix when that is not empty, are typed SPP. All other devices are typed BLE,
 * including those with no name.
 */
package com.symevan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.symevan.enums.BluetoothType;

/**
 * 蓝牙扫描结果流转
 */
final class ReaderScanCallback implements BluetoothAdapter.LeScanCallback {

    private BluetoothHandler handler;

    ReaderScanCallback(BluetoothHandler handler) {
        this.handler = handler;
    }

    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

        if (device == null) {
            return;
        }

        try {

            // startsWith is case-sensitive, which is why both "DB" and "db" are listed.
            if (device.getName()!=null&&(device.getName().startsWith("DB")||device.getName().startsWith("SZZCS")||device.getName().startsWith("Dual")||device.getName().startsWith("db")||device.getName().startsWith("ZCS01")||device.getName().startsWith("XN2")||device.getName().startsWith("D"))) {
                for (BluetoothListener listener : handler.listeners) {
                    listener.findReader(new BluetoothBean(device, BluetoothType.SPP));
                }
            }
           else if(device.getName()!=null&&!handler.getSppPrefix().equals("")&&device.getName().startsWith(handler.getSppPrefix())){
                for (BluetoothListener listener : handler.listeners) {
                    listener.findReader(new BluetoothBean(device, BluetoothType.SPP));
                }
            }else {
                for (BluetoothListener listener : handler.listeners) {
                    listener.findReader(new BluetoothBean(device, BluetoothType.BLE));
                }
            }
        } catch (Exception ex) {
            // An exception thrown while classifying or notifying is only printed, and listeners
            // after the failing one do not hear about this device.
            ex.printStackTrace();
        }
    }

}
