/*
 * Exercises SwipeHandler over AudioRig, which simulates the headset jack and a card reader. It
 * covers plugging, powering and unplugging, and calibration with its report to a local HTTPS
 * server and the preferences it stores. It also covers a listed phone model powering on without
 * stored settings, the read-only quick test, magnetic swipes in two track layouts, high-speed
 * mode, and how AudioSignalEncoder queues long commands. Listener events are counted through
 * rig.events, and reader output is awaited with rig.awaitFrame before the parsed tracks are read.
 * The rig is destroyed after each test.
 */
package com.symevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.symevan.utils.AudioUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.CardReader;

@RunWith(RobolectricTestRunner.class)
public class SwipeHandlerTest {

    /**
     * The handler's reply to versionCommand as spaced hex bytes, shared by the normal and
     * high-speed tests.
     */
    private static final String VERSION_REPLY = "53 59 4d 56 31 2e 30 2e 32 00 00 00 00 00 00 00 00";

    private final AudioRig rig = new AudioRig();

    @After
    public void tearDown() {
        rig.destroy();
    }

    @Test
    public void plugPowerCommandAndUnplug() throws Exception {
        // A stored 8000 Hz environment lets plug connect with known settings.
        rig.storeEnvironment(8000).plug(AudioUtils.CHANNEL_LEFT);
        SwipeHandler handler = rig.handler;
        assertTrue(handler.isConnected());
        // CONNECTED must be raised exactly once for one plug.
        assertEquals(1, rig.events.count(SwipeEvent.TYPE_CONNECTED));

        handler.powerOn();
        assertTrue(handler.isPowerOn());
        assertEquals(1, rig.events.count(SwipeEvent.TYPE_STARTED));
        // the first commands after power-on get their own replies, not the reader's power-up frame
        assertEquals(VERSION_REPLY, handler.getDataWithCipherCode(CipherCommands.versionCommand));
        Settings settings = new Settings(handler);
        assertTrue(settings.getSN(), settings.getSN().startsWith("53 4e 32 30"));
        assertTrue(settings.getBattery(), settings.getBattery().startsWith("5a"));
        // Waits until the reader has sent its HELLO frame before checking that the simulated jack
        // is powered.
        rig.awaitFrame(CardReader.HELLO);
        assertTrue(rig.jack.isPowered());

        handler.powerOff();
        assertFalse(handler.isPowerOn());
        assertTrue(rig.events.count(SwipeEvent.TYPE_STOPPED) > 0);
        // Gives the output 300 ms to stop after powerOff before the jack is checked as unpowered.
        Thread.sleep(300);
        assertFalse(rig.jack.isPowered());

        rig.jack.unplug(rig.context);
        // The unplug is processed on the main looper, which is idled before the disconnect is
        // checked.
        ShadowLooper.idleMainLooper();
        assertFalse(handler.isConnected());
        assertEquals(1, rig.events.count(SwipeEvent.TYPE_DISCONNECTED));
    }

    @Test
    public void calibrationFindsTheReaderStoresAndReportsIt() throws Exception {
        // Plugged without a stored environment, so test() has to find the channel, sample rate and
        // signals itself.
        rig.plug(AudioUtils.CHANNEL_LEFT);
        SwipeHandler handler = rig.handler;
        LocalServer server = new LocalServer();
        // Sends the calibration report to the local server instead of the default host.
        handler.getAppContext().setHost("127.0.0.1");
        handler.getAppContext().setPort(server.port());

        assertTrue(handler.test());
        server.close();
        // test() sends one report, a GET to envapi.jsp with type=senv.
        assertEquals(1, server.requests.size());
        String report = server.requests.get(0);
        assertTrue(report, report.startsWith("GET /symevan/common/envapi.jsp?type=senv"));
        // The report carries what calibration found: channel 0, 8000 Hz, and -32768 and 32767, the
        // short minimum and maximum, as the two signal levels.
        assertTrue(report, report.contains("powerChannel=0") && report.contains("sampleRate=8000")
                && report.contains("defaultSignal=-32768") && report.contains("otherSignal=32767"));
        assertTrue(handler.isReadable());
        assertTrue(handler.isWritable());

        // The values are checked in the private preferences file named symevan, after powerOff.
        handler.powerOff();
        SharedPreferences prefs = rig.context.getSharedPreferences("symevan", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("writable", false));
        assertEquals(AudioUtils.CHANNEL_LEFT, prefs.getInt("powerchannel", -1));
        assertEquals(8000, prefs.getInt("samplerate", 0));
        assertEquals(32767, prefs.getInt("othercommandsignal", 0));

        // clearEnvironment resets the stored readable flag as well as the handler's own state.
        handler.clearEnvironment();
        assertFalse(prefs.getBoolean("readable", true));
        assertFalse(handler.isReadable());
    }

    @Test
    public void aListedPhoneWithNoStoredEnvironmentPowersOnWithItsSettings() throws Exception {
        // With this manufacturer and model and no stored environment, powerOn uses the handler's
        // built-in settings for the phone, here 8000 Hz.
        org.robolectric.shadows.ShadowBuild.setManufacturer("nubia");
        org.robolectric.shadows.ShadowBuild.setModel("NX503A");
        rig.plug(AudioUtils.CHANNEL_LEFT);
        rig.handler.setUpload(false);
        rig.handler.powerOn();
        assertTrue(rig.handler.isPowerOn());
        assertEquals(8000, rig.handler.getPowerFrequency());
    }

    @Test
    public void quickTestTriesEachChannelReadOnly() throws Exception {
        rig.plug(AudioUtils.CHANNEL_RIGHT);
        // quickTest checks reading only, so it succeeds with the reader readable while writable
        // stays false.
        assertTrue(rig.handler.quickTest());
        assertTrue(rig.handler.isReadable());
        assertFalse(rig.handler.isWritable());
        // The channel it found, right, becomes the power channel.
        assertEquals(AudioUtils.CHANNEL_RIGHT, rig.handler.getPowerChannel());
    }

    @Test
    public void swipeInBothLayouts() throws Exception {
        rig.started();
        SwipeHandler handler = rig.handler;

        rig.reader.swipe("B4761739001010119^SMITH/JOHN^25121010000000000000",
                "4761739001010119=25121010000000000000", "99011200000000000000");
        // awaitFrame blocks until the reader has sent this frame, so the tracks are parsed before
        // they are read.
        rig.awaitFrame("3f 4d 41 47 50");
        assertEquals("B4761739001010119^SMITH/JOHN^25121010000000000000", handler.getTrack1Data());
        assertEquals("4761739001010119=25121010000000000000", handler.getTrack2Data());
        assertEquals("99011200000000000000", handler.getTrack3Data());
        // The PAN is the track 2 text before =, and the expiry is the four digits after it, 2512.
        assertEquals("4761739001010119", handler.getMagPan());
        assertEquals("2512", handler.getMagExpDate());

        // an odd track 3 length: the PAN follows its padded last byte
        rig.reader.swipeBcd("6222021234567890123=4912101", "996222021234567", "6222021234567890123");
        rig.awaitFrame("3f 4d 41 47 45");
        // In this layout the = separator comes back as the hex digit d.
        assertEquals("6222021234567890123d4912101", handler.getTrack2Data());
        assertEquals("996222021234567", handler.getTrack3Data());
        // The 19-digit PAN is still read correctly after the odd-length track 3, and the expiry is
        // 4912, the four digits after d.
        assertEquals("6222021234567890123", handler.getMagPan());
        assertEquals("4912", handler.getMagExpDate());
    }

    @Test
    public void highSpeedCommandsAnswerInTheFastSignal() throws Exception {
        rig.storeEnvironment(22050).plug(AudioUtils.CHANNEL_LEFT);
        // High speed is set before powerOn, on a stored 22050 Hz environment.
        rig.handler.setHighSpeed(true);
        rig.handler.powerOn();
        // Lets power-up settle before the first command, whose reply must match the normal-speed
        // reply.
        Thread.sleep(500);
        assertEquals(VERSION_REPLY, rig.handler.getDataWithCipherCode(CipherCommands.versionCommand));
    }

    @Test
    public void theEncoderFitsLongCommandsInItsSignals() {
        // The two encoders differ only in their last argument; the first gets a 39-byte command,
        // the second a 398-byte one.
        AudioSignalEncoder twoTone = new AudioSignalEncoder(null, 0, 0, 50, (short) 30000, (short) -30000, false);
        twoTone.sendCommand(hexBytes(39));
        AudioSignalEncoder sine = new AudioSignalEncoder(null, 0, 0, 50, (short) 30000, (short) -30000, true);
        sine.sendCommand(hexBytes(398));
        // Each command must fit in one queued signal, so the two queues hold two entries in all.
        assertEquals(2, twoTone.queue.size() + sine.queue.size());
    }

    /**
     * Builds count bytes as spaced hex: 01, then count - 1 bytes of 5a, so 3 gives 01 5a 5a.
     */
    private static String hexBytes(int count) {
        StringBuilder command = new StringBuilder("01");
        for (int i = 1; i < count; i++) {
            command.append(" 5a");
        }
        return command.toString();
    }

}
