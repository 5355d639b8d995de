/*
 * Tests BleHandler with Robolectric's Bluetooth shadows: permissions granted, adapter enabled and
 * LE reported as supported. The first test connects to a device that a BleLink to a CardReader
 * accepts and waits for the single environment report to a local HTTPS server. It then checks a
 * command, the parsing of unspaced replies, a swipe and a pin pad event, drops the link, and
 * reconnects without a second report. The second test scans and expects a start, one found reader
 * and a finish once the scan time has passed on the main looper. Events records listener callbacks
 * as strings for polling.
 */
package com.symevan.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;

import com.symevan.CipherCommands;
import com.symevan.ErrMsg;
import com.symevan.enums.BleInitStatus;
import com.symevan.enums.CardDetected;
import com.symevan.enums.PinPadEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.BleLink;
import standin.CardReader;

@RunWith(RobolectricTestRunner.class)
public class BleHandlerTest {

    @Test
    public void connectCommandSwipePinPadAndAnUnaskedDrop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The grants, the enabled adapter and the LE feature are all set before BleHandler is
        // built so that init returns SUCCESS.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothDevice device = adapter.getRemoteDevice("66:55:44:33:22:11");
        CardReader reader = new CardReader();
        BleLink link = new BleLink(reader);
        com.symevan.LocalServerAccess server = new com.symevan.LocalServerAccess();

        BleHandler ble = new BleHandler(app);
        ble.setAutoScan(false);
        Events events = new Events();
        ble.addBleListener(events);
        assertEquals(BleInitStatus.SUCCESS, ble.init());
        // The environment report goes to the local server instead of the default host.
        ble._app.setHost("127.0.0.1");
        ble._app.setPort(server.port());

        assertTrue(ble.connect(device));
        // connect only starts the attempt; the link's accept completes it and raises onConnected.
        link.accept(device);
        events.await("connected");
        // the first connect reports the environment once
        for (int i = 0; i < 250 && server.requests().isEmpty(); i++) {
            Thread.sleep(20);
        }
        // The report is sent in the background, hence the poll of up to 250 times 20 ms; its query
        // must carry releaseVersion.
        assertTrue(server.requests().toString(), server.requests().get(0).contains("releaseVersion="));

        // Over this transport the reply comes back as unspaced hex.
        assertEquals("53594d56312e302e32", ble.getDataWithCipherCode(CipherCommands.versionCommand));
        // Runs the shared checks that Settings parses unspaced replies, against the same reader.
        com.symevan.UnspacedReplies.assertParsed(new com.symevan.Settings(ble), reader);
        reader.swipe("B4761739001010119^SMITH/JOHN^25121010000000000000",
                "4761739001010119=25121010000000000000", null);
        events.await("card SWIPED");
        assertEquals("4761739001010119=25121010000000000000", ble.getTrack2Data());
        // A raw frame from the reader that the handler must report as the pin pad EXIT event.
        reader.send("23fb23");
        events.await("pin EXIT");

        // A drop the app did not ask for, which must still raise onDisconnect.
        link.drop(device);
        events.await("disconnected");
        // the environment was reported on the first connect: a reconnect does not report again
        assertTrue(ble.connect(device));
        link.accept(device);
        events.await("connected");
        // Waits a second so that a late second report would be counted before asserting there was
        // only one.
        Thread.sleep(1000);
        assertEquals(1, server.requests().size());
        ble.onDestroy();
        server.close();
    }

    @Test
    public void scanReportsReadersUntilItsTimeIsUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BleHandler ble = new BleHandler(app);
        Events events = new Events();
        ble.addBleListener(events);
        // Auto-scan is off before init, so only the explicit scanDevice call produces discovery
        // events.
        ble.setAutoScan(false);
        ble.init();

        // The scan start is delivered on the main looper, which is idled before the reader
        // advertises.
        ble.scanDevice();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        BluetoothDevice device = adapter.getRemoteDevice("66:55:44:33:22:11");
        new standin.SppLink(new CardReader()).advertise(device);
        // Advancing the main looper's clock by 11 s runs past the scan's time limit, so
        // onFinishedDiscovery fires.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(11, java.util.concurrent.TimeUnit.SECONDS);
        // The three events must appear once each, in this order.
        assertEquals("[started, found 66:55:44:33:22:11, finished]", events.seen.toString());
        ble.onDestroy();
    }

    /**
     * await polls every 10 ms for up to 5 s and removes the match, so one callback satisfies one
     * await.
     */
    static final class Events extends BleListener {
        final List<String> seen = new CopyOnWriteArrayList<String>();

        void await(String event) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (!seen.contains(event) && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertTrue(event + " not in " + seen, seen.remove(event));
        }

        /**
         * Records the address and returns false for every reader found.
         */
        @Override public boolean onFindReader(BluetoothDevice device, int rssi) { seen.add("found " + device.getAddress()); return false; }
        @Override public void onStartedDiscovery() { seen.add("started"); }
        @Override public void onFinishedDiscovery() { seen.add("finished"); }
        @Override public void onConnected() { seen.add("connected"); }
        @Override public void onParseData(String data) { }
        @Override public void onDisconnect() { seen.add("disconnected"); }
        @Override public void onCardDetected(CardDetected mode) { seen.add("card " + mode); }
        @Override public void onErrMsg(ErrMsg errMsg) { }
        @Override public void onReturnCardInfo(HashMap info) { }
        @Override public void onPinPad(PinPadEvent event) { seen.add("pin " + event); }
    }
}
