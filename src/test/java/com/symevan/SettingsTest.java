/*
 * Drives Settings against a reader simulated through AudioRig. It covers reader information,
 * serial number and key writes, EMV parameter loading, chip card reset and APDUs, the PIN pad, M1
 * blocks, and a handler that is connected but not powered. Most tests build Settings on a started
 * rig. They check the parsed replies and also what the simulated reader stored, through
 * rig.reader.setting and emvData. The rig is destroyed after every test.
 */
package com.symevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.symevan.helper.M1Helper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.IcCard;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * JUnit creates a new instance per test method, so each test gets a fresh rig.
     */
    private final AudioRig rig = new AudioRig();

    @After
    public void tearDown() {
        rig.destroy();
    }

    @Test
    public void readerInfoSerialNumberAndKeys() throws Exception {
        Settings settings = new Settings(rig.started().handler);

        assertEquals("SYMV1.0.2", settings.getVersion().trim());
        assertTrue(settings.getBattery().startsWith("5a"));
        assertTrue(settings.getKSN().startsWith("ff ff 98 76 54 32 10 e0 00 01"));

        // formatSN turns ten digits into the form writeSN sends; reading back shows two digits per
        // byte, 12 34 56 78 90, then ff padding.
        assertTrue(settings.writeSN(settings.formatSN("1234567890")));
        assertTrue(settings.getSN(), settings.getSN().startsWith("12 34 56 78 90 ff ff"));

        assertTrue(settings.writeMode(Settings.TYPE_DUKPT));
        assertTrue(settings.writeTMK("0123456789abcdeffedcba9876543210"));
        // The key is checked in the reader's stored settings, not only through the true returned
        // by writeTMK.
        assertEquals("0123456789abcdeffedcba9876543210", rig.reader.setting("tmk"));
        assertTrue(settings.writeTDK("00112233445566778899aabbccddeeff"));
        // The reader records the mode chosen by writeMode(TYPE_DUKPT) as 01.
        assertEquals("01", rig.reader.setting("mode"));
    }

    @Test
    public void emvParametersAmountAndPinBlockReachTheReader() throws Exception {
        Settings settings = new Settings(rig.started().handler);
        com.symevan.emv.EMVParam param = new com.symevan.emv.EMVConfigure().getEmvConfig();
        // Loads the first AID and the first CA public key of the default EMV configuration, each
        // at index 0.
        assertTrue(settings.loadEMVAid(param.getApps().get(0), 0));
        // a 144-byte modulus goes in two chunks, the first acknowledged 01 3f
        assertTrue(settings.loadEMVCapk(param.getCapks().get(0), 0));
        // The reader keeps the modulus in lower case under modulus00, so the configured value is
        // lowercased for the comparison.
        assertEquals(param.getCapks().get(0).getModul().toLowerCase(), rig.reader.emvData("modulus00"));
        assertTrue(settings.setAmount(1234).startsWith("00 3f"));
        // 1234 is 0x4d2, so the amount the reader stored ends in 000004d2.
        assertTrue(rig.reader.emvData("amount").endsWith("000004d2"));

        assertTrue(settings.writeTMK("0123456789abcdeffedcba9876543210"));
        String pinBlock = settings.getEncryptedPIN("6222021234567890123", "1234");
        // With the TMK just written, this PAN and PIN always give the same encrypted block, so the
        // reply is compared exactly.
        assertEquals("00 21 b9 72 51 db 63 35 8d 00 00 00 00 00 00 00 00", pinBlock);
    }

    @Test
    public void chipCardResetApduAndDetection() throws Exception {
        Settings settings = new Settings(rig.started().handler);
        // The card answers reset with the given ATR and answers a select of a0000003330101 with
        // the given response.
        rig.reader.insert(Settings.SLOT_IC, new IcCard("3b6900008131fe45")
                .withApplication("a0000003330101", "6f25dfe5bf3a9dabc7a94a"));

        // The reply is a length byte, then that many bytes: 08, then the 8-byte ATR.
        assertTrue(settings.reset(Settings.SLOT_IC).startsWith("08 3b 69 00 00 81 31 fe 45"));
        String reply = settings.getDataWithAPDU(Settings.SLOT_IC, "00 a4 04 00 07 a0 00 00 03 33 01 01");
        // Likewise 0b is followed by the 11-byte response 6f0a8407a0000003330101 and status 9000,
        // returned unspaced.
        assertTrue(reply, reply.startsWith("0b6f25dfe5bf3a9dabc7a94a9000"));
        reply = settings.getDataWithAPDU(Settings.SLOT_IC, "00 a4 04 00 05 a0 00 00 00 04");
        // Selecting an application the card lacks returns length 00 and status 6a82, the ISO 7816
        // status for not found.
        assertTrue(reply, reply.startsWith("006a82"));

        assertTrue(settings.writeICDetect(true));
        assertEquals("01", rig.reader.setting("icdetect"));
    }

    @Test
    public void pinPadGivesTheTypedDigits() throws Exception {
        Settings settings = new Settings(rig.started().handler);
        assertTrue(settings.pinOpen(Settings.PIN_TYPE_PLAIN_TEXT).startsWith("00 3f"));
        rig.reader.typePin("4321");
        assertEquals(4, settings.getPinCount());
        assertEquals("4321", settings.getPinData());
        settings.clearPinData();
        assertEquals(0, settings.getPinCount());
        assertNull(settings.getPinData());
    }

    @Test
    public void aHandlerThatIsNotPoweredSendsNothing() throws Exception {
        // Stores an 8000 Hz environment and plugs in on channel 0 without powering on, so the
        // handler is connected but not powered.
        rig.storeEnvironment(8000).plug(0);
        Settings settings = Settings.getInstance(rig.handler);
        // getInstance returns the same Settings object for the same handler.
        assertTrue(settings == Settings.getInstance(rig.handler));

        // Without power, reads give null, writes give false, the PIN count is 0, and the reader
        // stores no mode.
        assertNull(settings.getVersion());
        assertNull(settings.getDataWithAPDU("00 84 00 00 08"));
        assertFalse(settings.writeMode(Settings.TYPE_3DES));
        assertFalse(settings.writeTMK("0123456789abcdeffedcba9876543210"));
        assertEquals(0, settings.getPinCount());
        assertNull(rig.reader.setting("mode"));
    }

    @Test
    public void m1BlocksAreWrittenAndReadThroughSettings() throws Exception {
        Settings settings = new Settings(rig.started().handler);
        // Authenticates block 4 with key type PWD_TYPE_0A before that block is written and read
        // back.
        assertTrue(settings.getDataWithCipherCode(M1Helper.getCheckPWDCommand(4, M1Helper.PWD_TYPE_0A, "ffffffffffff")).startsWith("00"));
        assertTrue(M1Helper.writeBlock(settings, 4, "0a0b0c0d"));
        assertEquals("0a 0b 0c 0d", M1Helper.readBlock(settings, 4));
        // Only the command text is checked here: block 1 and amount 0x12 build 07 04 04 01 12 00
        // 00 00.
        assertEquals("07 04 04 01 12 00 00 00", M1Helper.getWriteAmountCommand(1, 0x12));
    }
}
