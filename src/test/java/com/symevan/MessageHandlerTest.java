/*
 * Checks that MessageHandler writes each message into a TextView as a timestamped line, newest
 * first, joined by CRLF.
 */
package com.symevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MessageHandlerTest {

    @Test
    public void newestLineFirstAndOldLinesCappedAtMaxLines() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        // With a limit of 2 the view holds three lines after three messages, and a fourth drops
        // the oldest, one, leaving four, three and two.
        MessageHandler log = new MessageHandler(view, 2);
        log.sendMessage("one");
        log.sendMessage("two");
        log.sendMessage("three");
        // Messages are applied on the main looper, so it is idled before the text is read.
        ShadowLooper.idleMainLooper();

        String[] lines = view.getText().toString().split("\r\n");
        assertEquals(3, lines.length);
        // Each line starts with two-digit date and time fields, then a colon and the message.
        assertTrue(lines[0].matches("\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d:three"));
        assertTrue(lines[2].endsWith(":one"));

        log.sendMessage("four");
        ShadowLooper.idleMainLooper();
        lines = view.getText().toString().split("\r\n");
        assertEquals(3, lines.length);
        assertTrue(lines[0].endsWith(":four"));
        assertTrue(lines[2].endsWith(":two"));
    }
}
