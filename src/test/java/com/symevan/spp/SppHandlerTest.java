/*
 * Runs SppHandler over a Bluetooth link that SppLink attaches, for one remote device, to a
 * CardReader. setUp grants the connect permission, connects and waits for the connected event;
 * tearDown closes and restores the default locale, which one test changes. The tests cover
 * commands, card, PIN pad and swipe events, and key functions with long frames. They also check
 * Settings calls against the reader's stored state and against local 3DES, and M1 block, value and
 * sector operations. Events records listener calls as strings, and await consumes them one at a
 * time.
 */
package com.symevan.spp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.symevan.CipherCommands;
import com.symevan.ErrMsg;
import com.symevan.Settings;
import com.symevan.enums.CardDetected;
import com.symevan.enums.PinPadEvent;
import com.symevan.helper.M1Helper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.CardReader;
import standin.SppLink;

@RunWith(RobolectricTestRunner.class)
public class SppHandlerTest {

    private final CardReader reader = new CardReader();
    private final Events events = new Events();
    private SppHandler spp;
    /**
     * Captured when the test instance is built, so tearDown can undo the Arabic locale set in
     * settingsCallsGetTheReadersAnswers.
     */
    private final java.util.Locale locale = java.util.Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // From API 31 the platform requires BLUETOOTH_CONNECT for device connections, so it is
        // granted before connect.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The reader answers for this one address; SppHandler reaches it only through the device
        // passed to connect.
        new SppLink(reader).attach(device);
        spp = new SppHandler(app);
        spp.addSppListener(events);
        assertTrue(spp.connect(device));
        events.await("connected");
    }

    @After
    public void tearDown() {
        // commandsCardEventsPinPadAndSwipe closes the handler itself, so here close also runs on
        // an already closed handler.
        spp.close();
        java.util.Locale.setDefault(locale);
    }

    @Test
    public void commandsCardEventsPinPadAndSwipe() throws Exception {
        assertTrue(spp.isPowerOn());
        assertEquals("53594d56312e302e32", spp.getDataWithCipherCode(CipherCommands.versionCommand));
        assertEquals("53594d56312e302e32", new Settings(spp).readVersion());

        // In this framing the inserted-card report is "363f" and a PIN pad exit is "23fb23", not
        // the bytes used on the serial handler.
        reader.send("363f");
        events.await("card INSERTED");
        reader.send("23fb23");
        events.await("pin EXIT");

        // The PAN is the track 1 field between the leading B and the first caret, and it matches
        // track 2 up to "=".
        reader.swipe("B4761739001010119^SMITH/JOHN^25121010000000000000",
                "4761739001010119=25121010000000000000", null);
        events.await("card SWIPED");
        assertEquals("4761739001010119", spp.getMagPan());
        assertEquals("4761739001010119=25121010000000000000", spp.getTrack2Data());
        // A raw swipe is read back byte for byte through getMagAllData.
        reader.swipeRaw("0102030405");
        events.await("card SWIPED");
        assertEquals("0102030405", spp.getMagAllData());
        // With BCD tracks the expiry is still the four digits after "=", here 2802.
        reader.swipeBcd("5413339000001513=2802101", "995413339000001513", "5413339000001513");
        events.await("card SWIPED");
        assertEquals("2802", spp.getMagExpDate());
        // the masked layouts: the PAN, expiry and service code as the card holds them
        reader.send("0000d06e6d6c6b6d69636a6a6b6a6b6a6b6b6331303104323531323f4d414745");
        events.await("card SWIPED");
        assertEquals("4761739001010119", spp.getMagPan());
        assertEquals("2512", spp.getMagExpDate());
        // The second masked layout puts a run of zero bytes before the same card bytes and must
        // yield the service code 101.
        reader.send("00000000000000000000000000000000000000000000000000000000000000000000000000000000"
                + "d06e6d6c6b6d69636a6a6b6a6b6a6b6b6331303104323531323f4d41474a");
        events.await("card SWIPED");
        assertEquals("101", spp.getTrackServiceCode());
        // A later track 2 replaces the expiry from before, giving 2802.
        reader.swipe(null, "4761739001010119=28021010000000000000", null);
        events.await("card SWIPED");
        assertEquals("2802", spp.getMagExpDate());

        // a swipe while a contactless APDU waits is not its reply
        reader.insert(Settings.SLOT_RF, new standin.IcCard("3b00") {
            @Override
            public String transmit(String apdu) {
                // The swipe is sent from inside transmit, so it reaches the handler while the APDU
                // reply is still pending.
                reader.swipe(null, "4761739001010119=25121010000000000000", null);
                return super.transmit(apdu);
            }
        });
        // Ending in 9000 shows the APDU got the card's reply and not the swipe frame.
        assertTrue(new Settings(spp).getDataWithAPDU(Settings.SLOT_RF, "00 84 00 00 08").endsWith("9000"));

        spp.close();
        events.await("disconnected");
        assertFalse(spp.isConnected());
        // Once closed, a command gives null instead of a reply.
        assertEquals(null, spp.getDataWithCipherCode(CipherCommands.versionCommand));

        // writers tell a failed or interrupted send, and keep the interrupt
        SerialWriter stopped = new SerialWriter(spp, new java.io.ByteArrayOutputStream());
        stopped.stop();
        assertFalse(stopped.send("0200"));
        com.symevan.ble.SerialWriter bleStopped = new com.symevan.ble.SerialWriter(spp, new java.io.ByteArrayOutputStream());
        bleStopped.stop();
        assertFalse(bleStopped.send("0200"));
        // 200 bytes as hex, the command that the interrupted serial send is given.
        StringBuilder longCommand = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            longCommand.append("00");
        }
        // The interrupt flag is set before the send, and send must return false.
        Thread.currentThread().interrupt();
        assertFalse(new SerialWriter(spp, new java.io.ByteArrayOutputStream()).send(longCommand.toString()));
        // Thread.interrupted reads and clears the flag, so this both checks that the writer kept
        // the interrupt and leaves the thread clean for the next lines.
        assertTrue(Thread.interrupted());
        Thread.currentThread().interrupt();
        assertFalse(new com.symevan.ble.SerialWriter(null, (android.bluetooth.BluetoothGattCharacteristic) null).send("0200"));
        assertTrue(Thread.interrupted());
    }

    @Test
    public void securityFunctionsAndTagPagesOverUnspacedFrames() throws Exception {
        Settings settings = new Settings(spp);
        // The error code of success is "000000" here and in the key calls below.
        java.util.Map version = settings.ktcGetPublicKeyVersion();
        assertEquals("000000", version.get(com.symevan.KtcResultKeys.ERROR_CODE));

        StringBuilder key = new StringBuilder();
        // Each byte is i & 0xff, so the key is 00 to ff four times over: 1024 bytes, 2048 hex
        // digits.
        for (int i = 0; i < 1024; i++) {
            key.append(String.format("%02x", i & 0xff));
        }
        // 1026 bytes with the function code: sent behind 00 and a two-byte count, and the reply
        // comes framed the same way
        assertEquals("000000", settings.ktcSave1kRawPublicKey(key.toString()).get(com.symevan.KtcResultKeys.ERROR_CODE));
        // Read back with a leading "00" status byte.
        java.util.Map read = settings.ktcRead1kRawPublicKey();
        assertEquals("00" + key, read.get(com.symevan.KtcResultKeys.RESULT_DATA));
        // After the save, the key version changes from its first read.
        assertEquals("000102", settings.ktcGetPublicKeyVersion().get(com.symevan.KtcResultKeys.RESULT_DATA));
        // No success here: the error code is "999999" rather than "000000".
        assertEquals("999999", settings.ktcRead1kRawKek().get(com.symevan.KtcResultKeys.ERROR_CODE));
        // a reply of 509 bytes: the longest that the ff form of the length carries
        String echo = key.substring(0, 1016);
        assertEquals("00" + echo, settings.ktcDebug(echo).get(com.symevan.KtcResultKeys.RESULT_DATA));

        // The first byte, 04, is the page; reading one page back gives "00" plus the same four
        // bytes.
        settings.TagSetPageData("04" + "a1b2c3d4");
        assertEquals("00a1b2c3d4", settings.TagGetPageData("04", "01"));
    }

    @Test
    public void settingsCallsGetTheReadersAnswers() throws Exception {
        Settings settings = new Settings(spp);
        com.symevan.UnspacedReplies.assertParsed(settings, reader);

        // The TDK must be written before getMacBlock, which the reader computes under it.
        assertTrue(settings.writeTDK("0123456789abcdeffedcba9876543210"));
        // the reader's MAC: 3DES CBC under the TDK, of the data zero-padded to 8 bytes
        assertEquals("00" + mac("0123456789abcdeffedcba9876543210", "1122334455000000"), settings.getMacBlock("1122334455"));
        // Spaces are dropped: the reader stores "36323232".
        settings.writePAN("36 32 32 32");
        // The OTG output mode is stored as "01"; the ktcDebug call in between must not disturb
        // either setting.
        settings.setOtgKeyboardMode(Settings.OTG_KEYBOARD_OUTPUT_MODE);
        assertEquals("00a1b2", settings.ktcDebug("a1b2").get(com.symevan.KtcResultKeys.RESULT_DATA));
        assertEquals("36323232", reader.setting("pan"));
        assertEquals("01", reader.setting("otg"));

        // After this call ffffffff is refused with ff3f and 12345678 is accepted.
        assertEquals("00", settings.TagKeyProtect("12345678", "ffffffff"));
        assertTrue(settings.TagVerifyKey("ffffffff").startsWith("ff3f"));
        assertEquals("00", settings.TagVerifyKey("12345678"));
        // After the change, the old key 12345678 is refused.
        assertEquals("00", settings.TagChangeKey("87654321"));
        assertTrue(settings.TagVerifyKey("12345678").startsWith("ff3f"));

        // ISO-0 PIN blocks under the TMK, for a 4- and a 6-digit PIN (one block: CBC from zero is ECB)
        assertTrue(settings.writeTMK("0123456789abcdeffedcba9876543210"));
        // The PIN field 041234ffffffffff is XORed with 0000 and the 12 PAN digits before the check
        // digit, 120201158434. That gives 04 12 26 fd fe ea 7b cb.
        assertEquals("00" + mac("0123456789abcdeffedcba9876543210", "041226fdfeea7bcb"), settings.getEncryptedPIN("6212261202011584349", "1234"));
        // 06860931ffffffff XOR 0000120201158434 gives 06861b33feea7bcb.
        assertEquals("00" + mac("0123456789abcdeffedcba9876543210", "06734359b7330273"), settings.getEncryptedPIN("6212261202011584349", "860931"));

        // on a phone in Arabic (Egypt) the EMV start still sends the date and time in ASCII digits
        java.util.Locale.setDefault(new java.util.Locale("ar", "EG"));
        // Debug logging is needed so the SPP writer's frames appear under the "SPP Writer" tag,
        // where the loop below looks for them.
        spp.setDebug(true);
        reader.insert(Settings.SLOT_IC, new standin.EmvCard("4761739001010119", "281231", "1234"));
        assertTrue(settings.icnewEMV());
        boolean sent = false;
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("SPP Writer")) {
            // The EMV start frame must carry twelve ASCII decimal digits after its fixed prefix.
            sent |= item.msg.matches("020d070000[0-9]{12}00000100[0-9a-f]{2}");
        }
        assertTrue(sent);
        assertEquals("4761739001010119", settings.readICCardNum());
        assertEquals("281231", settings.readICExpdate());
        assertEquals("43415244484f4c4445522f54455354", settings.readICCardHolder());

        // the counter behind the reader's status byte: 42 after 41
        spp.icReset();
        // The counter is read by reflection after a reset.
        assertEquals(42L, (long) org.robolectric.util.ReflectionHelpers.getField(spp, "counter"));
    }

    @Test
    public void m1CardAuthenticatesWritesReadsAndCounts() throws Exception {
        Settings settings = new Settings(spp);
        // Block 5 lies in sector 1 (5 / 4 = 1), so these are the keys the next lines use.
        reader.m1Card().setKeys(1, "a0a1a2a3a4a5", "b0b1b2b3b4b5");
        assertTrue(settings.getDataWithCipherCode(M1Helper.getCheckPWDCommand(5, M1Helper.PWD_TYPE_0A, "ffffffffffff")).startsWith("ff3f"));
        assertEquals("00", settings.getDataWithCipherCode(M1Helper.getCheckPWDCommand(5, M1Helper.PWD_TYPE_0B, "b0b1b2b3b4b5")));
        // Six bytes written, but readBlock returns the first four.
        assertTrue(M1Helper.writeBlock(settings, 5, "4956414e205b"));
        assertEquals("4956414e", M1Helper.readBlock(settings, 5));
        // The plain read returns the whole 16-byte block: the six bytes written followed by ten
        // zero bytes.
        assertEquals("4956414e205b" + "00000000000000000000",
                settings.getDataWithM1CipherCode(M1Helper.receiveReadBlockCommand(M1Helper._3DES, 5).replace(" ", ""), M1Helper._PLAINTEXT));

        // values go lowest byte first: 100000 + 250 - 0x1234
        assertEquals("00", settings.getDataWithCipherCode(M1Helper.getWriteAmountCommand(6, 100000)));
        assertEquals("00", settings.getDataWithCipherCode(M1Helper.getWriteAmountCommand(6, true, 250)));
        assertEquals("00", settings.getDataWithCipherCode(M1Helper.getWriteAmountCommand(6, false, 0x1234)));
        // 100000 + 250 - 4660 = 95590 = 0x017566, sent lowest byte first as 66 75 01 00 behind the
        // "00" status.
        assertEquals("0066750100", settings.getDataWithCipherCode(M1Helper.getReadAmountCommand(6)));
        assertTrue(settings.getDataWithCipherCode(M1Helper.getReadBlockCommand(8)).startsWith("ff3f"));

        // a sector written with the reader's key reads back; its keys changed, the old one is refused
        StringBuilder blocks = new StringBuilder();
        // 48 bytes fill the three data blocks of sector 2, blocks 8 to 10.
        for (int i = 0; i < 48; i++) {
            blocks.append(String.format("%02x", i));
        }
        assertEquals("00", settings.getDataWithCipherCode(M1Helper.getWriteSectorCommand(2, blocks.toString())));
        // After the data comes the trailer: key A ffffffffffff, access bytes ff078069 and key B
        // ffffffffffff.
        assertEquals("00" + blocks + "ffffffffffffff078069ffffffffffff", settings.getDataWithCipherCode(M1Helper.getReadSectorCommand(2)));
        // New keys for sector 2: key A a1a2a3a4a5a6 and key B b1b2b3b4b5b6, with "ff" passed
        // between them.
        assertEquals("00", settings.getDataWithCipherCode(M1Helper.getWritePWDCommand(2, M1Helper.PWD_TYPE_0A, "a1a2a3a4a5a6", "ff", "b1b2b3b4b5b6")));
        assertTrue(settings.getDataWithCipherCode(M1Helper.getCheckPWDCommand(8, M1Helper.PWD_TYPE_0A, "ffffffffffff")).startsWith("ff3f"));
        assertEquals("00", settings.getDataWithCipherCode(M1Helper.getCheckPWDCommand(8, M1Helper.PWD_TYPE_0B, "b1b2b3b4b5b6")));
        // Writing the sector again with the reader's key now fails, since its keys have changed.
        assertTrue(settings.getDataWithCipherCode(M1Helper.getWriteSectorCommand(2, blocks.toString())).startsWith("ff3f"));
    }

    /**
     * Two-key 3DES in CBC mode from a zero IV, used for both the MAC and the PIN block checks.
     */
    private static String mac(String key, String data) throws Exception {
        javax.crypto.Cipher des = javax.crypto.Cipher.getInstance("DESede/CBC/NoPadding");
        // K1 K2 becomes K1 K2 K1 by appending the first 8 bytes, since DESede takes a 24-byte key.
        byte[] k = com.symevan.utils.StringUtils.convertHexToBytes(key + key.substring(0, 16));
        // NoPadding means data must already be a multiple of 8 bytes, which is why callers pad it
        // themselves.
        des.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(k, "DESede"),
                new javax.crypto.spec.IvParameterSpec(new byte[8]));
        return com.symevan.utils.StringUtils.convertBytesToHex(des.doFinal(com.symevan.utils.StringUtils.convertHexToBytes(data))).toLowerCase();
    }

    /**
     * Records only connect, disconnect, card, PIN pad and error events; the other callbacks are
     * left empty.
     */
    static final class Events extends SppListener {
        final List<String> seen = new CopyOnWriteArrayList<String>();

        void await(String event) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (!seen.contains(event) && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertTrue(event + " not in " + seen, seen.remove(event));
        }

        @Override public boolean onFindReader(BluetoothDevice device) { return false; }
        @Override public void onDisconnect() { seen.add("disconnected"); }
        @Override public void onConnected() { seen.add("connected"); }
        @Override public void onStartedDiscovery() { }
        @Override public void onFinishedDiscovery() { }
        @Override public void onParseData(String data) { }
        @Override public void onCardDetected(CardDetected mode) { seen.add("card " + mode); }
        @Override public void onPinPad(PinPadEvent event) { seen.add("pin " + event); }
        @Override public void onErrMsg(ErrMsg errMsg) { seen.add("error " + errMsg); }
        @Override public void onReturnCardInfo(HashMap info) { }
    }
}
