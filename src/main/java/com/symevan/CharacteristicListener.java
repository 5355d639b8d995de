/*
 * Receives characteristic callbacks relayed by GattEventHandler for a BleHandler. Read results are
 * only logged, and only when the read status is GATT_SUCCESS. Each notification's value is turned
 * into a hex string and passed to receiveData.
 */
package com.symevan;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.symevan.ble.BleHandler;
import com.symevan.utils.StringUtils;

public class CharacteristicListener {

    public void handleRead (BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.e("BLE_data","read" + ByteFormatter.format(characteristic.getValue()));
        }
        if (ByteFormatter.format(characteristic.getValue()) == null) {
            return;
        }
    }

    public void handleNotify (BluetoothGattCharacteristic characteristic) {
        if (handler.isDebug()) {
            Log.e(BleHandler.TAG, "Notify:" + StringUtils.convertBytesToHex(characteristic.getValue()));
        }
        // Forwarded whether or not debug logging is on.
        String hex = StringUtils.convertBytesToHex(characteristic.getValue());
        handler.receiveData(hex);
    }

    public CharacteristicListener (BleHandler handlers) {
        handler = handlers;
    }

    final BleHandler handler;
}
