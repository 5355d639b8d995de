/*
 * Exercises MposHandler over serial links that SerialLink.at binds, by device path and speed, to
 * CardReader instances. connect registers the shared SwipeEvents listener, calls connect and waits
 * for its connected event. The tests cover speed fallback, card events and track parsing, config
 * caching, transparent mode and both print queues. With Build.DISPLAY overwritten, they also cover
 * chip, settings and M1 commands sent to a Tag delivered by broadcast. Tests that change
 * Build.DISPLAY restore it in finally.
 */
package com.symevan.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.symevan.PrintPacket;
import com.symevan.Settings;
import com.symevan.SwipeEvents;
import com.symevan.enums.PosModel;
import com.symevan.utils.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;


import com.symevan.emv.TransConstants;
import com.symevan.emv.nfc.NFCEmvHandler;
import com.symevan.helper.M1Helper;

import standin.CardReader;
import standin.EmvCard;
import standin.M1Card;
import standin.NfcField;
import standin.SerialLink;

@RunWith(RobolectricTestRunner.class)
public class MposHandlerTest {

    /**
     * JUnit builds a new test instance for each test, so each test starts with an empty event
     * record.
     */
    private final SwipeEvents events = new SwipeEvents(8000);

    @Test
    public void connectFallsBackToTheReadersSpeedThenCommandsAndCardEvents() throws Exception {
        CardReader reader = new CardReader();
        // The reader listens at 115200, so connect has to settle on that speed and isHighSpeed
        // reads false; the other tests bind 230400.
        MposHandler pos = connect(handlerAt(reader, 115200));
        assertFalse(pos.isHighSpeed());
        // The version command "0104" gets the same hex answer directly and through
        // Settings.readVersion.
        assertEquals("53594d56312e302e32", pos.getDataWithCipherCode("0104"));
        assertEquals("53594d56312e302e32", Settings.getInstance(pos).readVersion());
        com.symevan.UnspacedReplies.assertParsed(Settings.getInstance(pos), reader);

        // The single byte 49 reports an inserted card.
        reader.send("49");
        events.await("card INSERTED");
        // The same 49 behind a leading 00 and more bytes is reported as an EMV status, not a card
        // event.
        reader.send("00 49 43 4f 4b");
        events.await("emv OK");
        // The expiry and service code come from after the "=" in track 2:
        // "4111111111111111=25122010000" gives 2512, then 201.
        reader.swipe("B4111111111111111^DOE/JOHN^25122010000", "4111111111111111=25122010000", null);
        events.await("card SWIPED");
        // the tracks are there as soon as the fetch returns
        assertTrue(pos.getDataWithCipherCode("0204").startsWith("07"));
        assertEquals("4111111111111111", pos.getMagPan());
        assertEquals("DOE/JOHN", pos.getCardHolder());
        assertEquals("4111111111111111=25122010000", pos.getTrack2Data());
        assertEquals("2512", pos.getMagExpDate());
        assertEquals("201", pos.getTrackServiceCode());
        // Service code 201 starts with 2, the ISO 7813 mark for a chip card, and the test expects
        // ICCHIP to follow the swipe.
        events.await("card ICCHIP");
        // No track 1 this time, but a track 3; each track is read back on its own.
        reader.swipe(null, "5413339000001513=28021010000", "996250941006528599000000");
        events.await("card SWIPED");
        assertTrue(pos.getDataWithCipherCode("0204").startsWith("07"));
        assertEquals("5413339000001513=28021010000", pos.getTrack2Data());
        assertEquals("996250941006528599000000", pos.getTrack3Data());
        // a chip result after the fetch is an EMV status, and the tracks stay
        reader.send("00 49 43 4f 4b");
        events.await("emv OK");
        assertEquals("5413339000001513=28021010000", pos.getTrack2Data());
        // The byte 4f reports removal.
        reader.send("4f");
        events.await("card REMOVED");

        // Destroying the handler must end with the disconnected event.
        pos.onDestroy();
        events.await("disconnected");
    }

    @Test
    public void configStateIsCachedOnlyOnceReadAndReadAgainAfterEachChange() throws Exception {
        CardReader reader = new CardReader();
        MposHandler pos = handlerAt(reader, 230400);
        // Before connect, the config reads as empty.
        assertEquals("", pos.mPoscheckConfig());
        connect(pos);
        try {
            // The second read must give the same value, which the test expects to come from the
            // cache.
            assertEquals("00000000", pos.mPoscheckConfig());
            assertEquals("00000000", pos.mPoscheckConfig());
            // The modify reply is "0000", and the reader's stored settings show that both config
            // entries changed.
            assertEquals("0000", pos.mPosmodifyConfig(MposHandler.MPOS_BPOS_STATE));
            assertEquals("03", reader.setting("config2301"));
            assertEquals("0003", reader.setting("config0902"));
            // After the change the cached value must not be reused: the fresh read combines the
            // two new values, "0003" and "0003".
            assertEquals("00030003", pos.mPoscheckConfig());
            // An unknown config name gives an empty string.
            assertEquals("", pos.mPosmodifyConfig("none"));
        } finally {
            // In finally, so a failed assertion still destroys the handler before the next test
            // calls getInstance.
            pos.onDestroy();
        }
    }

    @Test
    public void transparentModeCarriesUnframedCommandsAndReplies() throws Exception {
        CardReader reader = new CardReader();
        MposHandler pos = connect(handlerAt(reader, 230400));
        try {
            assertTrue(pos.setTransparentMode());
            // unframed replies come whole, however the bytes arrive
            for (int i = 0; i < 10; i++) {
                // Alternating two commands ten times means a reply left over from one would show
                // up as a wrong answer to the next.
                assertEquals("53594d56312e302e32", pos.getDataWithTransparentCode("0104"));
                assertEquals("534e3230323631323136", pos.getDataWithTransparentCode("0103"));
            }
        } finally {
            pos.onDestroy();
        }
    }

    @Test
    public void textAndBitmapQueuesPrintInTurnAndReportTheirStatus() throws Exception {
        CardReader reader = new CardReader();
        MposHandler pos = connect(handlerAt(reader, 230400));
        try {
            // Each text job reports print IMAGES once, and await removes one event per call, hence
            // the two awaits.
            pos.printQueueStart();
            pos.printCipherCode(new PrintPacket("A"));
            pos.printCipherCode(new PrintPacket("B"));
            events.await("print IMAGES");
            events.await("print IMAGES");
            // The reader's printed record grows across jobs, so the bitmap's bytes are later
            // appended after these.
            assertEquals("410a420a", reader.printed());
            pos.printQueueStop();

            // The bitmap queue is separate from the text queue started above; printCipherCode
            // returns true once the bitmap is accepted.
            pos.prnQueueStart();
            Bitmap bitmap = Bitmap.createBitmap(9, 1, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            // Nine pixels need two bytes per row. Black pixels 0 and 8 each set the top bit of
            // their byte, so the row is 8080, while the header carries the width 02 00 and the
            // height 01 00.
            bitmap.setPixel(0, 0, Color.BLACK);
            bitmap.setPixel(8, 0, Color.BLACK);
            assertTrue(pos.printCipherCode(bitmap));
            events.await("print IMAGES");
            assertEquals("410a420a" + "1d76300002000100" + "8080", reader.printed());

            // With the paper flag cleared, the next job must report LACK_PAPER instead of IMAGES.
            reader.setPaper(false);
            pos.printCipherCode(bitmap);
            events.await("print LACK_PAPER");
            pos.prnQueueStop();
        } finally {
            pos.onDestroy();
        }
    }

    @Test
    public void onTheZ91mChipCommandsForTheNfcSlotGoToTheTagFromTheBroadcast() throws Exception {
        String display = Build.DISPLAY;
        // DISPLAY is overwritten before getInstance so the handler is built under that model.
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "Z91M_V1.0");
        Application app = RuntimeEnvironment.getApplication();
        MposHandler pos = MposHandler.getInstance(app);
        try {
            // Tag's hidden createMockTag is reached by reflection: id 01020304, a single ISO-DEP
            // technology and an empty extras bundle.
            Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                    ClassParameter.from(byte[].class, new byte[] {1, 2, 3, 4}),
                    ClassParameter.from(int[].class, new int[] {TagTechnology.ISO_DEP}),
                    ClassParameter.from(Bundle[].class, new Bundle[] {new Bundle()}),
                    ClassParameter.from(long.class, 0L));
            app.sendBroadcast(new Intent("com.ktesmart.send.tag").putExtra(NfcAdapter.EXTRA_TAG, tag));
            // Broadcast receivers run on the main looper, so it is idled before any command relies
            // on the tag.
            shadowOf(Looper.getMainLooper()).idle();

            // The reply is "00" followed by the tag id {1,2,3,4} as hex.
            assertEquals("0001020304", pos.getDataWithCipherCode("070008"));
            // The IsoDep the handler built from the tag is read by reflection, so its transceive
            // answer can be set.
            IsoDep isoDep = ReflectionHelpers.getField(pos, "isoDep");
            // A 300-byte answer whose last two bytes are 90 00, the ISO 7816 success status word.
            byte[] response = new byte[300];
            response[298] = (byte) 0x90;
            shadowOf(isoDep).setTransceiveResponse(response);
            // The length ahead of the data is 012c, that is 300, in two bytes.
            assertEquals("00012c" + StringUtils.convertBytesToHex(response),
                    pos.getDataWithCipherCode("070308000500a4040000"));
            assertEquals("00", pos.getDataWithCipherCode("070108"));
        } finally {
            pos.onDestroy();
            ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
        }
    }

    @Test
    public void onTheZ91mSettingsNfcSlotAndM1CommandsReachTheTag() throws Exception {
        String display = Build.DISPLAY;
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "Z91M_V1.0");
        Application app = RuntimeEnvironment.getApplication();
        // Under this DISPLAY the reader is bound on /dev/ttyMT1 rather than the default path.
        SerialLink.at("/dev/ttyMT1", new CardReader(), 230400);
        MposHandler pos = connect(MposHandler.getInstance(app));
        Settings settings = Settings.getInstance(pos);
        try {
            app.sendBroadcast(new Intent("com.ktesmart.send.tag").putExtra(NfcAdapter.EXTRA_TAG,
                    NfcField.present(new byte[] {0x11, 0x22, 0x33, 0x44}, new EmvCard("6222021234567890123", "491231", "1234")
                            .application("A0000003330101", "QUICKPASS", 1))));
            shadowOf(Looper.getMainLooper()).idle();
            // Resetting the NFC slot returns "00" plus the UID 11223344.
            assertEquals("0011223344", settings.reset(Settings.SLOT_NFC));
            // A read-record APDU through the NFC slot must end in the 9000 status word.
            assertTrue(settings.getDataWithAPDU(Settings.SLOT_NFC, "00 b2 01 0c 00").endsWith("9000"));
            // The EMV kernel runs over the same tag and has to produce the PAN of the card the tag
            // holds.
            NFCEmvHandler nfc = NFCEmvHandler.getInstance(app);
            nfc.kernelInit("100");
            assertEquals(TransConstants.TRANS_OK, nfc.process());
            assertEquals("6222021234567890123", nfc.getMaskedPAN());
            nfc.onDestroy();

            // a 4K card: block 200 lies in sector 36, behind its own keys
            M1Card m1 = new M1Card(256);
            // 256 blocks of 16 bytes make 4096. Blocks 0 to 127 fill 32 sectors of four blocks and
            // later sectors hold 16, so block 200 is (200 - 128) / 16 = 4 past sector 32, which is
            // sector 36.
            m1.setKeys(36, "a0a1a2a3a4a5", "b0b1b2b3b4b5");
            app.sendBroadcast(new Intent("com.ktesmart.send.tag").putExtra(NfcAdapter.EXTRA_TAG,
                    NfcField.present(new byte[] {5, 6, 7, 8}, m1, true)));
            shadowOf(Looper.getMainLooper()).idle();
            // The reply is "00" plus this tag's UID 05060708.
            assertEquals("0005060708", settings.getDataWithCipherCode("02 04 00"));
            // Sector 36 refuses the all-ff key with "fe" and accepts its own key A with "00"; the
            // block write and read below depend on that.
            assertEquals("fe", settings.getDataWithCipherCode(M1Helper.getCheckPWDCommand(200, M1Helper.PWD_TYPE_0A, "ffffffffffff")));
            assertEquals("00", settings.getDataWithCipherCode(M1Helper.getCheckPWDCommand(200, M1Helper.PWD_TYPE_0A, "a0a1a2a3a4a5")));
            assertTrue(M1Helper.writeBlock(settings, 200, "4956414e"));
            assertEquals("4956414e", M1Helper.readBlock(settings, 200));
        } finally {
            pos.onDestroy();
            ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
        }
    }

    @Test
    public void aModelGivenByTheCallerPicksItsPort() throws Exception {
        // Readers sit on both paths, the default one at 9600, so the version reply must come
        // through the port that the given model selects.
        SerialLink.at("/dev/ttyMT1", new CardReader(), 230400);
        SerialLink.at("/dev/ttyS2", new CardReader(), 9600);
        MposHandler pos = connect(MposHandler.getInstance(RuntimeEnvironment.getApplication(), PosModel.Z91M));
        assertEquals("53594d56312e302e32", pos.getDataWithCipherCode("0104"));
        // closing before destroying: the tag receiver goes once, at destroy
        pos.close();
        // onDestroy after close must still succeed.
        pos.onDestroy();
    }

    /** The handler for the default port, with the reader behind it at the given speed. */
    private MposHandler handlerAt(CardReader reader, int speed) {
        // The link is bound before getInstance so it exists when the handler opens the port.
        SerialLink.at("/dev/ttyS2", reader, speed);
        return MposHandler.getInstance(RuntimeEnvironment.getApplication());
    }

    private MposHandler connect(MposHandler pos) throws InterruptedException {
        // The listener is added before connect so the connected event cannot be missed.
        pos.addSwipeListener(events);
        assertTrue(pos.connect());
        events.await("connected");
        return pos;
    }
}
