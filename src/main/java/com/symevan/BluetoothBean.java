package com.symevan;

import android.bluetooth.BluetoothDevice;

import com.symevan.enums.BluetoothType;

/** A reader found or used: its device and whether it talks SPP or BLE. Equal by address and type. */
public class BluetoothBean {

    private final BluetoothDevice device;
    private final BluetoothType type;

    public BluetoothBean(BluetoothDevice device, BluetoothType type) {
        this.device = device;
        this.type = type;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public BluetoothType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BluetoothBean)) {
            return false;
        }
        BluetoothBean other = (BluetoothBean) o;
        return device.getAddress().equals(other.device.getAddress()) && type == other.type;
    }

    @Override
    public int hashCode() {
        return device.getAddress().hashCode() * 31 + (type == null ? 0 : type.hashCode());
    }
}
