package com.symevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.symevan.enums.CardDetected;
import com.symevan.enums.EmvStatus;
import com.symevan.enums.PrintStatus;
import com.symevan.utils.AudioUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.AudioJackReader;
import standin.CardReader;

@RunWith(RobolectricTestRunner.class)
public class SwipeHandlerTest {

    private Context context;
    private CardReader reader;
    private SwipeHandler handler;
    private final Events events = new Events();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        reader = new CardReader();
    }

    @After
    public void tearDown() {
        if (handler != null) {
            handler.onDestroy();
        }
    }

    @Test
    public void plugPowerCommandAndUnplug() throws Exception {
        storeEnvironment(8000);
        AudioJackReader jack = plug(AudioUtils.CHANNEL_LEFT);
        assertTrue(handler.isConnected());
        assertEquals(1, events.count(SwipeEvent.TYPE_CONNECTED));

        handler.powerOn();
        assertTrue(handler.isPowerOn());
        assertEquals(1, events.count(SwipeEvent.TYPE_STARTED));
        awaitFrame(CardReader.HELLO);
        assertTrue(jack.isPowered());

        String reply = handler.getDataWithCipherCode(CipherCommands.versionCommand);
        assertEquals("53 59 4d 56 31 2e 30 2e 32 00 00 00 00 00 00 00 00", reply);

        handler.powerOff();
        assertFalse(handler.isPowerOn());
        assertTrue(events.count(SwipeEvent.TYPE_STOPPED) > 0);
        Thread.sleep(300);
        assertFalse(jack.isPowered());

        jack.unplug(context);
        ShadowLooper.idleMainLooper();
        assertFalse(handler.isConnected());
        assertEquals(1, events.count(SwipeEvent.TYPE_DISCONNECTED));
    }

    @Test
    public void calibrationFindsTheReaderStoresAndReportsIt() throws Exception {
        plug(AudioUtils.CHANNEL_LEFT);
        LocalServer server = new LocalServer();
        handler.getAppContext().setHost("127.0.0.1");
        handler.getAppContext().setPort(server.port());

        assertTrue(handler.test());
        server.close();
        assertEquals(1, server.requests.size());
        String report = server.requests.get(0);
        assertTrue(report, report.startsWith("GET /symevan/common/envapi.jsp?type=senv"));
        assertTrue(report, report.contains("powerChannel=0") && report.contains("sampleRate=8000")
                && report.contains("defaultSignal=-32768") && report.contains("otherSignal=32767"));
        assertTrue(handler.isReadable());
        assertTrue(handler.isWritable());
        assertEquals(AudioUtils.CHANNEL_LEFT, handler.getPowerChannel());
        assertEquals(8000, handler.getSampleRate());
        assertEquals(-32768, handler.getDefaultCommandSignal());
        assertEquals(32767, handler.getOtherCommandSignal());

        handler.powerOff();
        SharedPreferences prefs = context.getSharedPreferences("symevan", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("writable", false));
        assertEquals(8000, prefs.getInt("samplerate", 0));
        assertEquals(32767, prefs.getInt("othercommandsignal", 0));

        handler.clearEnvironment();
        assertFalse(prefs.getBoolean("readable", true));
        assertFalse(handler.isReadable());
    }

    @Test
    public void quickTestTriesEachChannelReadOnly() throws Exception {
        plug(AudioUtils.CHANNEL_RIGHT);
        assertTrue(handler.quickTest());
        assertTrue(handler.isReadable());
        assertFalse(handler.isWritable());
        assertEquals(AudioUtils.CHANNEL_RIGHT, handler.getPowerChannel());
    }

    @Test
    public void swipeInBothLayouts() throws Exception {
        storeEnvironment(8000);
        plug(AudioUtils.CHANNEL_LEFT);
        handler.powerOn();
        awaitFrame(CardReader.HELLO);

        reader.swipe("B4761739001010119^SMITH/JOHN^25121010000000000000",
                "4761739001010119=25121010000000000000", "99011200000000000000");
        awaitFrame("3f 4d 41 47 50");
        assertEquals("B4761739001010119^SMITH/JOHN^25121010000000000000", handler.getTrack1Data());
        assertEquals("4761739001010119=25121010000000000000", handler.getTrack2Data());
        assertEquals("99011200000000000000", handler.getTrack3Data());
        assertEquals("4761739001010119", handler.getMagPan());
        assertEquals("2512", handler.getMagExpDate());

        // an odd track 3 length: the PAN follows its padded last byte
        reader.swipeBcd("6222021234567890123=4912101", "996222021234567", "6222021234567890123");
        awaitFrame("3f 4d 41 47 45");
        assertEquals("6222021234567890123d4912101", handler.getTrack2Data());
        assertEquals("996222021234567", handler.getTrack3Data());
        assertEquals("6222021234567890123", handler.getMagPan());
        assertEquals("4912", handler.getMagExpDate());
    }

    @Test
    public void highSpeedCommandsAnswerInTheFastSignal() throws Exception {
        storeEnvironment(22050);
        plug(AudioUtils.CHANNEL_LEFT);
        handler.setHighSpeed(true);
        handler.powerOn();
        Thread.sleep(500);
        String reply = handler.getDataWithCipherCode(CipherCommands.versionCommand);
        assertEquals("53 59 4d 56 31 2e 30 2e 32 00 00 00 00 00 00 00 00", reply);
    }

    private AudioJackReader plug(int powerChannel) {
        handler = new SwipeHandler(context);
        handler.addSwipeListener(events);
        AudioJackReader jack = new AudioJackReader(reader, powerChannel, 7000, 11000);
        jack.plugIn(context);
        ShadowLooper.idleMainLooper();
        return jack;
    }

    private void storeEnvironment(int sampleRate) {
        context.getSharedPreferences("symevan", Context.MODE_PRIVATE).edit()
                .putInt("powerfrequency", 8000)
                .putInt("powerchannel", AudioUtils.CHANNEL_LEFT)
                .putInt("defaultcommandsignal", -32768)
                .putInt("othercommandsignal", 32767)
                .putInt("samplerate", sampleRate)
                .putBoolean("readable", true)
                .putBoolean("writable", true)
                .commit();
    }

    private void awaitFrame(String part) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (String frame : events.frames) {
                if (frame.contains(part)) {
                    events.frames.clear();
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no frame with " + part + " in " + events.frames);
    }

    static final class Events implements SwipeListener {
        final List<Integer> types = new CopyOnWriteArrayList<Integer>();
        final List<String> frames = new CopyOnWriteArrayList<String>();

        int count(int type) {
            int n = 0;
            for (int t : types) {
                n += t == type ? 1 : 0;
            }
            return n;
        }

        @Override public void onDisconnected(SwipeEvent e) { types.add(e.getType()); }
        @Override public void onConnected(SwipeEvent e) { types.add(e.getType()); }
        @Override public void onStarted(SwipeEvent e) { types.add(e.getType()); }
        @Override public void onStopped(SwipeEvent e) { types.add(e.getType()); }
        @Override public void onReadData(SwipeEvent e) { }
        @Override public void onParseData(SwipeEvent e) { frames.add(e.getValue()); }
        @Override public void onPermission(SwipeEvent e) { }
        @Override public void onCardDetect(CardDetected e) { }
        @Override public void onPrintStatus(PrintStatus e) { }
        @Override public void onICDetected(SwipeEvent e) { types.add(e.getType()); }
        @Override public void onEmvStatus(EmvStatus e) { }
    }
}
