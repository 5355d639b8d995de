/*
 * Runs discovery, connection, a settings read and a card swipe against a CardReader attached
 * through an SppLink, with Robolectric supplying Bluetooth. Permissions are granted and the
 * adapter is enabled first, because startDiscovery casts its context to Activity to ask for
 * Bluetooth when it is off, and the context here is an Application. The listener pushes found
 * beans, connection types and card results onto one queue. Each step polls that queue with a
 * five-second limit, so the polls must follow the order in which events arrive.
 */
package com.symevan.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.symevan.BluetoothBean;
import com.symevan.BluetoothHandler;
import com.symevan.BluetoothListener;
import com.symevan.ErrMsg;
import com.symevan.enums.BluetoothType;
import com.symevan.enums.CardDetected;
import com.symevan.enums.PinPadEvent;
import com.symevan.spp.SppHandler;
import com.symevan.utils.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.CardReader;
import standin.SppLink;

/**
 * The SDK as an app uses it, with Robolectric as the phone and the reader stand-in as the card
 * reader: find the reader, connect, read its version through Settings, print a swipe's tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void findConnectReadVersionAndSwipe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);

        // the reader in the room
        CardReader reader = new CardReader();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The name starts with D180 to pass the BLE scan filter set below, and it also starts with
        // D, which connect later treats as an SPP device.
        shadowOf(device).setName("D180-0001");
        SppLink link = new SppLink(reader).attach(device);

        // the app
        final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
        BluetoothHandler front = new BluetoothHandler(app);
        front.addBluetoothListener(new BluetoothListener() {
            @Override public void findReader(BluetoothBean bean) { events.add(bean); }
            @Override public void disconnect() { events.add("disconnected"); }
            @Override public void connected(BluetoothType type) { events.add(type); }
            @Override public void startedDiscovery() { }
            @Override public void finishedDiscovery() { }
            @Override public void parseData(String data) { }
            @Override public void cardDetected(CardDetected type) { events.add(type); }
            @Override public void pinPad(PinPadEvent event) { }
            @Override public void errMsg(ErrMsg msg) { }
            @Override public void returnCardInfo(HashMap info) { }
        });
        // With a prefix set, the scan reports only named devices starting with it, and the
        // built-in name list is not used.
        front.setBlePrefix("D180");
        front.startDiscovery();
        link.advertise(device);
        // poll returns null after 5 seconds with no event, and the next line would then throw
        // NullPointerException.
        BluetoothBean found = (BluetoothBean) events.poll(5, TimeUnit.SECONDS);
        System.out.println("found reader " + found.getDevice().getName() + " (" + found.getDevice().getAddress() + ")");

        // connect works out the type again from the device name, so this device connects over SPP
        // even though the scan reported it as BLE, and Settings then wraps the SPP layer.
        front.connect(found);
        System.out.println("connected over " + events.poll(5, TimeUnit.SECONDS));
        // shareSettingsInstance stays null until a connect has built Settings.
        String version = front.shareSettingsInstance().readVersion();
        System.out.println("reader version " + StringUtils.covertHexToASCII(version));

        System.out.println("swipe a card...");
        reader.swipe("B4761739001010119^SMITH/JOHN^25121010000000000000",
                "4761739001010119=25121010000000000000", "99011200000000000000");
        System.out.println("card " + events.poll(5, TimeUnit.SECONDS));
        // shareSppInstance returns the SPP layer that connect created.
        SppHandler spp = front.shareSppInstance();
        System.out.println("track 1: " + spp.getTrack1Data());
        System.out.println("track 2: " + spp.getTrack2Data());
        System.out.println("track 3: " + spp.getTrack3Data());
        System.out.println("PAN " + spp.getMagPan() + ", expires " + spp.getMagExpDate());
        // onDestory saves the connected device to SharedPreferences before it destroys the layers.
        front.onDestory();
    }
}
