package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * Stand-in for a BLE card reader (not the SDK): the CardReader behind a GATT server with one
 * service, a write characteristic the phone sends 02, the command and its XOR to (in 20-byte
 * writes), and a notify characteristic it answers on with 25, the length and the payload, in
 * 20-byte notifications.
 */
public final class BleLink implements Runnable {

    static final UUID SERVICE = UUID.fromString("11112233-4455-6677-8899-aabbccddeeff");
    static final UUID WRITE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static volatile BleLink current;

    private final CardReader reader;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private final BluetoothGattCharacteristic notify;
    private final BluetoothGattService service;
    private volatile long lastWrite;
    private volatile BluetoothGatt gatt;
    private volatile boolean running;

    public BleLink(CardReader reader) {
        this.reader = reader;
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
    }

    static BleLink current() {
        return current;
    }

    /** Accepts the phone's GATT connection to the device: connected, with the reader's service. */
    public void accept(BluetoothDevice device) {
        current = this;
        reader.setPowered(true);
        for (BluetoothGatt g : shadowOf(device).getBluetoothGatts()) {
            ShadowBluetoothGatt shadow = shadowOf(g);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(notify);
            gatt = g;
        }
        if (!running) {
            running = true;
            Thread thread = new Thread(this, "ble-reader");
            thread.setDaemon(true);
            thread.start();
        }
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** The reader goes out of range: the phone sees the link drop. */
    public void drop(BluetoothDevice device) {
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    synchronized void heard(byte[] value) {
        incoming.write(value, 0, value.length);
        lastWrite = System.nanoTime();
    }

    @Override
    public void run() {
        try {
            while (running) {
                byte[] frame = null;
                synchronized (this) {
                    if (incoming.size() > 0 && System.nanoTime() - lastWrite > 40_000_000L) {
                        frame = incoming.toByteArray();
                        incoming.reset();
                    }
                }
                if (frame != null) {
                    command(frame);
                }
                String out = reader.nextOutput();
                if (out != null) {
                    notifyFrame(CardReader.bytes(out.replace(" ", "")));
                } else {
                    Thread.sleep(5);
                }
            }
        } catch (InterruptedException e) {
            running = false;
        }
    }

    private void command(byte[] bytes) {
        if (bytes.length < 3 || bytes[0] != 0x02) {
            return;
        }
        int xor = 0;
        for (int i = 1; i < bytes.length - 1; i++) {
            xor ^= bytes[i] & 0xff;
        }
        if (xor != (bytes[bytes.length - 1] & 0xff)) {
            reader.send(CardReader.REPLY_FAILED);
            return;
        }
        byte[] cmd = new byte[bytes.length - 2];
        System.arraycopy(bytes, 1, cmd, 0, cmd.length);
        reader.command(CardReader.spaced(CardReader.hex(cmd)));
    }

    private void notifyFrame(byte[] payload) throws InterruptedException {
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        framed.write(0x25);
        framed.write(payload.length + 1);
        framed.write(payload, 0, payload.length);
        byte[] all = framed.toByteArray();
        BluetoothGatt g = gatt;
        for (int i = 0; i < all.length; i += 20) {
            byte[] chunk = new byte[Math.min(20, all.length - i)];
            System.arraycopy(all, i, chunk, 0, chunk.length);
            notify.setValue(chunk);
            shadowOf(g).getGattCallback().onCharacteristicChanged(g, notify);
            Thread.sleep(5);
        }
    }
}
