package com.symevan.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.symevan.CipherCommands;
import com.symevan.SwipeEvent;
import com.symevan.SwipeListener;
import com.symevan.enums.CardDetected;
import com.symevan.enums.EmvStatus;
import com.symevan.enums.PrintStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.CardReader;
import standin.UsbLink;

@RunWith(RobolectricTestRunner.class)
public class UsbHandlerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final CardReader reader = new CardReader();
    private final Events events = new Events();

    @Test
    public void connectCommandChipCardAndDetach() throws Exception {
        UsbHandler usb = new UsbHandler(app);
        usb.addSwipeListener(events);
        assertEquals(USBConstants.USB_NO_USB_DEVICE, usb.connect());

        UsbLink link = new UsbLink(reader);
        link.attach(app, true);
        ShadowLooper.idleMainLooper();
        assertEquals(USBConstants.USB_STATUS_OK, usb.connect());
        assertEquals(USBConstants.USB_HAS_CONNECTED, usb.connect());
        assertTrue(events.seen.contains("connected"));

        assertEquals("53594d56312e302e32", usb.getDataWithCipherCode(CipherCommands.versionCommand));
        com.symevan.UnspacedReplies.assertParsed(new com.symevan.Settings(usb), reader);
        reader.send("36 3f");
        events.await("ic " + SwipeEvent.TYPE_IC_INSERTED);

        link.detach(app);
        ShadowLooper.idleMainLooper();
        events.await("disconnected");
        assertFalse(usb.isConnected());
        usb.onDestroy();
    }

    @Test
    public void anAttachConnectsAHandlerSetToConnectByItselfOnlyWithPermission() throws Exception {
        UsbHandler usb = new UsbHandler(app);
        usb.addSwipeListener(events);
        usb.setAutoConn(true);
        UsbLink link = new UsbLink(reader);
        link.attach(app, false);
        ShadowLooper.idleMainLooper();
        assertFalse(usb.isPowerOn());
        assertEquals(USBConstants.USB_STATUS_ERR, usb.connect());

        link.attach(app, true);
        ShadowLooper.idleMainLooper();
        assertTrue(usb.isPowerOn());
        usb.onDestroy();
    }

    static final class Events implements SwipeListener {
        final List<String> seen = new CopyOnWriteArrayList<String>();

        void await(String event) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (!seen.contains(event) && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertTrue(event + " not in " + seen, seen.remove(event));
        }

        @Override public void onDisconnected(SwipeEvent e) { seen.add("disconnected"); }
        @Override public void onConnected(SwipeEvent e) { seen.add("connected"); }
        @Override public void onStarted(SwipeEvent e) { }
        @Override public void onStopped(SwipeEvent e) { }
        @Override public void onReadData(SwipeEvent e) { }
        @Override public void onParseData(SwipeEvent e) { }
        @Override public void onPermission(SwipeEvent e) { }
        @Override public void onCardDetect(CardDetected e) { }
        @Override public void onPrintStatus(PrintStatus e) { }
        @Override public void onICDetected(SwipeEvent e) { seen.add("ic " + e.getType()); }
        @Override public void onEmvStatus(EmvStatus e) { }
    }
}
