package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the phone's GATT client (not the SDK): every characteristic write reaches the BLE
 * reader link.
 */
@Implements(BluetoothGatt.class)
public class ShadowReaderGatt extends ShadowBluetoothGatt {

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        BleLink link = BleLink.current();
        if (link != null) {
            link.heard(characteristic.getValue());
        }
        return true;
    }
}
