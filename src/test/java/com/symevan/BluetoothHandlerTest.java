package com.symevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.symevan.enums.BluetoothType;
import com.symevan.enums.CardDetected;
import com.symevan.enums.PinPadEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.CardReader;
import standin.SppLink;

@RunWith(RobolectricTestRunner.class)
public class BluetoothHandlerTest {

    private final CardReader reader = new CardReader();
    private final Events events = new Events();
    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @Test
    public void discoveryReportsBleReadersUntilTheScanEnds() {
        BluetoothHandler front = new BluetoothHandler(app);
        front.addBluetoothListener(events);
        assertEquals(0, front.startDiscovery());

        BluetoothDevice ble = device("66:55:44:33:22:11", "IMABT-0042");
        BluetoothDevice other = device("66:55:44:33:22:12", "Headphones");
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(other, -60, new byte[0]);
            callback.onLeScan(ble, -50, new byte[0]);
        }
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("[started, found BLE 66:55:44:33:22:11, finished]", events.seen.toString());
    }

    @Test
    public void connectsAnSppReaderAndSharesItsSettings() throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:55", "D180-0001");
        new SppLink(reader).attach(device);
        BluetoothHandler front = new BluetoothHandler(app);
        front.addBluetoothListener(events);

        assertEquals(0, front.connect(device.getAddress()));
        events.await("connected SPP");
        assertTrue(front.isConnected());
        assertEquals("53594d56312e302e32", front.shareSettingsInstance().readVersion());
        assertTrue(app.getSharedPreferences("BluetoothHandler", Context.MODE_PRIVATE)
                .getString("beans", "").contains("00:11:22:33:44:55"));

        reader.swipe("B4761739001010119^SMITH/JOHN^25121010000000000000",
                "4761739001010119=25121010000000000000", null);
        events.await("card SWIPED");
        assertEquals("4761739001010119", front.shareSppInstance().getMagPan());
        reader.send("23fe23");
        events.await("pin CANCEL");

        front.onDestory();
        events.await("disconnect");
    }

    @Test
    public void connectsABleReaderThroughItsBranch() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothDevice device = device("66:55:44:33:22:11", "IMABT-0042");
        standin.BleLink link = new standin.BleLink(reader);
        BluetoothHandler front = new BluetoothHandler(app);
        front.addBluetoothListener(events);
        ChipResults emv = new ChipResults();
        front.setEmvSwipeListener(emv);
        LocalServer server = new LocalServer();

        assertEquals(0, front.connect(device.getAddress()));
        front.shareBleInstance()._app.setHost("127.0.0.1");
        front.shareBleInstance()._app.setPort(server.port());
        link.accept(device);
        events.await("connected BLE");
        assertEquals("53594d56312e302e32", front.shareSettingsInstance().readVersion());
        // chip results reach the EMV listener and getTLV as over SPP
        String trackKey = org.robolectric.util.ReflectionHelpers.getStaticField(com.symevan.ble.BleHandler.class, "TRK_DEFAULT");
        emv.assertEachCardReported(reader, trackKey, front::getTLV);
        front.onDestory();
        server.close();
    }

    @Test
    public void aChipResultReachesTheEmvListenerAndItsTags() throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:55", "D180-0001");
        new SppLink(reader).attach(device);
        BluetoothHandler front = new BluetoothHandler(app);
        ChipResults emv = new ChipResults();
        front.setEmvSwipeListener(emv);
        front.addBluetoothListener(events);
        assertEquals(0, front.connect(device.getAddress()));
        events.await("connected SPP");

        String trackKey = org.robolectric.util.ReflectionHelpers.getStaticField(com.symevan.spp.SppHandler.class, "TRK_DEFAULT");
        emv.assertEachCardReported(reader, trackKey, front::getTLV);
        front.onDestory();
    }

    @Test
    public void classicDiscoverySortsReadersAndPairsWithThePin() throws Exception {
        List<Throwable> escaped = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> escaped.add(e));
        BluetoothHandler front = new BluetoothHandler(app);
        front.addBluetoothListener(events);
        front.setScanTime(2000);
        front.setPinFlag(true);
        front.setPwd("4321");
        front.startDiscovery();
        // a second call while the BLE scan runs looks for classic readers
        front.startDiscovery();

        BluetoothDevice spp = device("00:11:22:33:44:55", "D180-0001");
        android.content.Intent found = new android.content.Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, spp);
        app.sendBroadcast(found);
        app.sendBroadcast(new android.content.Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, spp));
        ShadowLooper.idleMainLooper();
        assertTrue(events.seen.toString(), events.seen.contains("found SPP 00:11:22:33:44:55"));
        org.junit.Assert.assertArrayEquals("4321".getBytes(), shadowOf(spp).getPin());

        // a classic scan after the receiver was let go registers it again
        front.unRegisterReceiver();
        events.seen.clear();
        front.startDiscovery();
        app.sendBroadcast(found);
        ShadowLooper.idleMainLooper();
        assertTrue(events.seen.toString(), events.seen.contains("found SPP 00:11:22:33:44:55"));
        front.onDestory();

        // past the scan period both classic scans, let go of inside it, still end at their timeout
        try {
            events.await("finished");
            events.await("finished");
            assertTrue(escaped.toString(), escaped.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    private BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    static final class Events implements BluetoothListener {
        final List<String> seen = new CopyOnWriteArrayList<String>();

        void await(String event) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (!seen.contains(event) && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertTrue(event + " not in " + seen, seen.remove(event));
        }

        @Override public void findReader(BluetoothBean bean) { seen.add("found " + bean.getType() + " " + bean.getDevice().getAddress()); }
        @Override public void disconnect() { seen.add("disconnect"); }
        @Override public void connected(BluetoothType type) { seen.add("connected " + type); }
        @Override public void startedDiscovery() { seen.add("started"); }
        @Override public void finishedDiscovery() { seen.add("finished"); }
        @Override public void parseData(String data) { }
        @Override public void cardDetected(CardDetected mode) { seen.add("card " + mode); }
        @Override public void pinPad(PinPadEvent event) { seen.add("pin " + event); }
        @Override public void errMsg(ErrMsg msg) { seen.add("error " + msg); }
        @Override public void returnCardInfo(HashMap info) { }
    }
}
