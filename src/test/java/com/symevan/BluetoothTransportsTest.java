package com.symevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import standin.CardReader;
import standin.SppLink;

/** The Bluetooth Classic handlers other than the SPP one, each against the reader behind its socket. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTransportsTest {

    private final CardReader reader = new CardReader();
    private final SwipeEvents events = new SwipeEvents(5000);
    private Application app;
    private BluetoothDevice device;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
    }

    @Test
    public void audioProtocolReaderAnswersInSpacedHexAndReportsTheChipCard() throws Exception {
        SppLink link = new SppLink(reader).attach(device);
        com.symevan.bluetooth.BluetoothHandler bt = new com.symevan.bluetooth.BluetoothHandler(app);
        bt.addSwipeListener(events);
        assertTrue(bt.connect(device));
        assertEquals("53 59 4d 56 31 2e 30 2e 32", bt.getDataWithCipherCode(CipherCommands.versionCommand));
        reader.send("36 3f");
        events.await("ic " + SwipeEvent.TYPE_IC_INSERTED);
        // the reader goes away
        link.drop();
        events.await("disconnected");
        org.junit.Assert.assertFalse(bt.isConnected());
        bt.onDestroy();
    }

    @Test
    public void tposReaderAnswersAndReportsCards() throws Exception {
        new SppLink(reader, true).attach(device);
        com.symevan.ble.BluetoothHandler tpos = new com.symevan.ble.BluetoothHandler(app);
        tpos.addSwipeListener(events);
        assertTrue(tpos.connect(device));
        events.await("connected");
        assertEquals("53594d56312e302e32", tpos.getDataWithCipherCode(CipherCommands.versionCommand));
        reader.send("49");
        events.await("card INSERTED");
        tpos.onDestroy();

        // two frames in one read: the second one is not lost
        com.symevan.ble.SerialReader both = new com.symevan.ble.SerialReader(tpos,
                new java.io.ByteArrayInputStream(new byte[] {2, 0, 1, 0x49, 0x4a, 2, 0, 1, 0x4f, 0x4c}));
        both.start();
        events.await("card INSERTED");
        events.await("card REMOVED");
        both.stop();
    }

    @Test
    public void posSppReaderAnswersReportsCardsAndServesSettings() throws Exception {
        new SppLink(reader, true).attach(device);
        com.symevan.bluetooth.spp.SppHandler spp = new com.symevan.bluetooth.spp.SppHandler(app);
        spp.addSwipeListener(events);
        assertTrue(spp.connectDevice(device));
        assertEquals("53594d56312e302e32", new Settings(spp).readVersion());
        reader.send("4f");
        events.await("card REMOVED");
        // flag 02: track 2 as digits behind its length, the name behind its own, service code, expiry
        reader.send("02" + "18" + "6212261202011584349d2512" + "08" + "5a48414f2f4c4549" + "323031" + "3d" + "32353132" + "4d414752");
        events.await("card ICCHIP");
        assertEquals("ZHAO/LEI", spp.getCardholderName());
        reader.swipe(null, "4111111111111111=25122010000", "996250941006528599000000");
        events.await("card SWIPED");
        spp.getDataWithCipherCode("0204");
        events.await("card ICCHIP");
        assertEquals("996250941006528599000000", spp.getTrack3());
        spp.close();
    }
}
