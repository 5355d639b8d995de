/*
 * Emulates the card reader as a Robolectric USB device. The attach method registers the device
 * with the shadow UsbManager, starts one daemon thread and broadcasts the attach, and detach
 * removes the device and broadcasts that. Bytes the app writes arrive through heard and are
 * buffered. The run loop treats 30 ms of silence as a complete frame, unwraps the command and
 * hands it to the CardReader. It then cuts each reader output into 8-byte reports, which report
 * hands out one per call, waiting up to the timeout.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the USB card reader (not the SDK): the CardReader as USB device VID 0x0801 /
 * PID 0x0005 with one interface of two interrupt endpoints. The phone sends 02, the command and
 * its XOR, padded with zeros to 8-byte reports; the reader answers 25, the length (itself
 * included) and the payload, in 8-byte reports.
 */
public final class UsbLink implements Runnable {

    private static volatile UsbLink current;

    private final CardReader reader;
    private final UsbDevice device;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private final BlockingQueue<byte[]> reports = new LinkedBlockingQueue<byte[]>();
    private volatile long lastWrite;
    private volatile boolean running;

    public UsbLink(CardReader reader) {
        this.reader = reader;
        UsbEndpoint out = ReflectionHelpers.callConstructor(UsbEndpoint.class, ClassParameter.from(int.class, 0x01),
                ClassParameter.from(int.class, 3), ClassParameter.from(int.class, 8), ClassParameter.from(int.class, 1));
        UsbEndpoint in = ReflectionHelpers.callConstructor(UsbEndpoint.class, ClassParameter.from(int.class, 0x81),
                ClassParameter.from(int.class, 3), ClassParameter.from(int.class, 8), ClassParameter.from(int.class, 1));
        UsbInterface usbInterface = ReflectionHelpers.callConstructor(UsbInterface.class,
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "reader"), ClassParameter.from(int.class, 3),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0));
        usbInterface.setEndpoints(new Parcelable[] {out, in});
        UsbConfiguration configuration = ReflectionHelpers.callConstructor(UsbConfiguration.class,
                ClassParameter.from(int.class, 1), ClassParameter.from(String.class, "reader"),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 50));
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        device = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"), ClassParameter.from(int.class, 0x0801),
                ClassParameter.from(int.class, 5), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "reader"),
                ClassParameter.from(String.class, "card reader"), ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[] {configuration}),
                ClassParameter.from(android.hardware.usb.IUsbSerialReader.class, new android.hardware.usb.IUsbSerialReader() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN20261216";
                    }

                    @Override
                    public android.os.IBinder asBinder() {
                        return null;
                    }
                }),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
    }

    static UsbLink current() {
        return current;
    }

    public UsbDevice device() {
        return device;
    }

    /** Plugs the reader in (permission granted, as the app's device filter gives it) and says so. */
    public void attach(Context context, boolean permitted) {
        current = this;
        reader.setPowered(true);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
        if (!running) {
            running = true;
            Thread thread = new Thread(this, "usb-reader");
            thread.setDaemon(true);
            thread.start();
        }
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Pulls the reader out. */
    public void detach(Context context) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        reader.setPowered(false);
        current = null;
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    synchronized void heard(byte[] buffer, int offset, int length) {
        incoming.write(buffer, offset, length);
        lastWrite = System.nanoTime();
    }

    int report(byte[] buffer, int offset, int length, int timeoutMillis) {
        try {
            byte[] report = reports.poll(timeoutMillis, TimeUnit.MILLISECONDS);
            if (report == null) {
                return -1;
            }
            int n = Math.min(length, report.length);
            System.arraycopy(report, 0, buffer, offset, n);
            return n;
        } catch (InterruptedException e) {
            return -1;
        }
    }

    @Override
    public void run() {
        try {
            while (running) {
                byte[] frame = null;
                synchronized (this) {
                    if (incoming.size() > 0 && System.nanoTime() - lastWrite > 30_000_000L) {
                        frame = incoming.toByteArray();
                        incoming.reset();
                    }
                }
                if (frame != null) {
                    command(frame);
                }
                String out = reader.nextOutput();
                if (out != null) {
                    send(CardReader.bytes(out.replace(" ", "")));
                    Thread.sleep(60);
                } else {
                    Thread.sleep(5);
                }
            }
        } catch (InterruptedException e) {
            running = false;
        }
    }

    /**
     * The 02 … XOR at the start of the padded reports: as long as the command's length byte says,
     * or else the shortest that checks.
     */
    private void command(byte[] bytes) {
        // The first command byte counts the bytes after it, so 02 03 A1 B2 C3 X ends at 3 + 3 = 6.
        // If that fails, each end from 3 upward is tried, and the first whose XOR and zero padding
        // check out wins.
        int declared = (bytes[1] & 0xff) + 3;
        if (declared <= bytes.length && accept(bytes, declared)) {
            return;
        }
        for (int end = 3; end <= bytes.length; end++) {
            if (accept(bytes, end)) {
                return;
            }
        }
    }

    private boolean accept(byte[] bytes, int end) {
        {
            if (bytes[0] != 0x02) {
                return false;
            }
            int xor = 0;
            for (int i = 1; i < end - 1; i++) {
                xor ^= bytes[i] & 0xff;
            }
            boolean padded = true;
            for (int i = end; i < bytes.length; i++) {
                padded &= bytes[i] == 0;
            }
            if (padded && xor == (bytes[end - 1] & 0xff)) {
                byte[] cmd = new byte[end - 2];
                System.arraycopy(bytes, 1, cmd, 0, cmd.length);
                reader.command(CardReader.spaced(CardReader.hex(cmd)));
                return true;
            }
            return false;
        }
    }

    private void send(byte[] payload) {
        // The 25 and length header plus the payload, rounded up to whole reports: a 10-byte
        // payload becomes 12 bytes, then 16, which is two reports.
        byte[] frame = new byte[((payload.length + 2 + 7) / 8) * 8];
        frame[0] = 0x25;
        frame[1] = (byte) (payload.length + 1);
        System.arraycopy(payload, 0, frame, 2, payload.length);
        for (int i = 0; i < frame.length; i += 8) {
            byte[] report = new byte[8];
            System.arraycopy(frame, i, report, 0, 8);
            reports.add(report);
        }
    }
}
