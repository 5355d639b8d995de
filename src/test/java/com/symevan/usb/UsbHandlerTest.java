package com.symevan.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.symevan.CipherCommands;
import com.symevan.SwipeEvent;
import com.symevan.SwipeEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


import standin.CardReader;
import standin.UsbLink;

@RunWith(RobolectricTestRunner.class)
public class UsbHandlerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final CardReader reader = new CardReader();
    private final SwipeEvents events = new SwipeEvents(5000);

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
        assertFalse(usb.isConnected());

        link.attach(app, true);
        ShadowLooper.idleMainLooper();
        assertTrue(usb.isPowerOn());
        usb.onDestroy();
    }
}
