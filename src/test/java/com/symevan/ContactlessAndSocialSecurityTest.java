package com.symevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.symevan.emv.TransConstants;
import com.symevan.emv.TransListener;
import com.symevan.emv.nfc.NFCEmvHandler;
import com.symevan.ssc.SSCard;
import com.symevan.ssc.SSConstants;
import com.symevan.tlv.Tlv;
import com.symevan.tlv.TlvUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import standin.CardReader;
import standin.EmvCard;
import standin.SocialSecurityCard;
import standin.SppLink;

/** Contactless and social-security cards through a connected TPOS reader. */
@RunWith(RobolectricTestRunner.class)
public class ContactlessAndSocialSecurityTest {

    private final CardReader reader = new CardReader();
    private com.symevan.bluetooth.spp.SppHandler tpos;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        new SppLink(reader, true).attach(device);
        tpos = new com.symevan.bluetooth.spp.SppHandler(app);
        assertTrue(tpos.connectDevice(device));
        Settings.getInstance(tpos);
    }

    @After
    public void tearDown() {
        tpos.close();
    }

    @Test
    public void contactlessCardIsReadThroughTheConnectedReader() {
        reader.insert(Settings.SLOT_NFC, new EmvCard("6222021234567890123", "491231", "1234")
                .application("A0000003330101", "QUICKPASS", 1));
        NFCEmvHandler nfc = NFCEmvHandler.getInstance(RuntimeEnvironment.getApplication());
        final Map<String, Object>[] result = new Map[1];
        nfc.addTransListener(new TransListener() {
            @Override
            public void onTransCompleted(boolean success, Map<String, Object> cardData) {
                result[0] = success ? cardData : null;
            }
        });

        nfc.kernelInit("100");
        assertEquals(TransConstants.TRANS_OK, nfc.process());
        assertEquals(TransConstants.SWIPE_NFC, result[0].get(TransConstants.CARD_TYPE));
        assertEquals((byte) 0x40, result[0].get(TransConstants.TRANS_RESULT));
        assertEquals("0.00", result[0].get(TransConstants.CARD_BALANCE));
        assertEquals("6222021234567890123", result[0].get(TransConstants.CARD_MASKEDPAN));
        assertTrue(((String) result[0].get(TransConstants.CARD_55FIELD)).contains("9F2701"));
        assertEquals("6222021234567890123", nfc.getMaskedPAN());
        assertEquals("4912", nfc.getExpiryDate());
        assertTrue(nfc.getTrack2().startsWith("6222021234567890123D4912"));
        assertEquals("000000000100", nfc.getEmvDataByTag(0x9F02));
        nfc.onDestroy();
    }

    @Test
    public void socialSecurityCardIsResetAndRead() {
        reader.insert(Settings.SLOT_IC, new SocialSecurityCard("C12345678", "110101199001011234",
                "d5c5c8fd", true, 1, "19900101"));
        SSCard card = new SSCard(Settings.getInstance(tpos));

        assertTrue(card.ssReset().contains("3b6d000057444b7e8686009000"));
        assertEquals(SSConstants.STATUS_OK, card.ssReadProcess());
        assertEquals("C12345678", card.getCardNo());
        assertEquals("110101199001011234", card.getSSNo());
        assertEquals("张三", card.getUserName());
        assertEquals("男", card.getUserSex());
        assertEquals("汉族", card.getUserNation());
        assertEquals("19900101", card.getUserBirthDay());

        reader.insert(Settings.SLOT_IC, null);
        assertEquals(SSConstants.SSC_MF_ERR, card.ssReadProcess());
        assertEquals(null, card.getCardNo());

        // a record that does not parse is an error, not a card without that data
        reader.insert(Settings.SLOT_IC, new SocialSecurityCard("C12345678", "110101199001011234",
                "d5c5c8fd", true, 1, "19900101") {
            private int reads;

            @Override
            public String transmit(String apdu) {
                String rsp = super.transmit(apdu);
                return apdu.toLowerCase().startsWith("00b20105") && ++reads == 2 ? rsp.substring(0, rsp.length() - 4) + "0d9000" : rsp;
            }
        });
        card.ssReset();
        assertEquals(SSConstants.SSC_EF06_RECORD, card.ssReadProcess());
    }

    @Test
    public void tlvParsingHandlesTwoByteTagsAndLongLengths() {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            value.append("ab");
        }
        String hex = "9f2608" + "0102030405060708" + "5a" + "82012c" + value;
        Map<String, Tlv> map = TlvUtils.builderTlvMap(hex);
        assertEquals("0102030405060708", map.get("9f26").getValue());
        assertEquals(300, map.get("5a").getLength());
        assertEquals(2, TlvUtils.builderTlvList(hex).size());
    }
}
