package com.symevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import standin.CardReader;
import standin.IcCard;

/** The Settings calls that read a reply byte by byte, over a transport that gives replies unspaced. */
public final class UnspacedReplies {

    private UnspacedReplies() {
    }

    public static void assertParsed(Settings settings, CardReader reader) {
        assertEquals("SYMV1.0.2", settings.getVersion());
        settings.pinOpen(Settings.PIN_TYPE_PLAIN_TEXT);
        reader.typePin("2580");
        assertEquals(4, settings.getPinCount());
        assertEquals("2580", settings.getPinData());
        assertTrue(settings.writeICDetect(false));
        reader.insert(Settings.SLOT_RF, new IcCard("3b8f8001"));
        assertTrue(settings.writeDetectCard());
    }
}
