package standin;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an EMV debit/credit chip card (not the SDK): its applications answer SELECT with
 * their FCI, GET PROCESSING OPTIONS with AIP and AFL, READ RECORD with the card data (track 2,
 * PAN, expiry, cardholder name), VERIFY with its offline PIN and try counter, and GENERATE AC
 * with a cryptogram of the type it decides: a TC when the terminal asks for one, an ARQC for an
 * online request, and after the host's answer a TC when the response code is 00, else an AAC.
 */
public class EmvCard extends IcCard {

    private final List<String[]> apps = new ArrayList<String[]>();
    private final String pan;
    private final String expiry;
    private final String pin;
    private int pinTries = 3;
    private int atc = 0x10;
    private boolean firstAcDone;
    /** The index of the CA key that signed the card's issuer key (8F), or null. */
    private String caIndex;

    /**
     * @param expiry YYMMDD
     */
    public EmvCard(String pan, String expiry, String pin) {
        super("3b6900008131fe4580");
        this.pan = pan;
        this.expiry = expiry;
        this.pin = pin;
    }

    /** An application with its AID, label and priority (bit 8 set: the cardholder must confirm). */
    public EmvCard application(String aid, String label, int priority) {
        apps.add(new String[] {aid.toLowerCase(), label, String.format("%02x", priority)});
        return this;
    }

    /** The card's CA key index (8F), for the terminal to pick the CA key with its RID. */
    public EmvCard caKey(String index) {
        caIndex = index;
        return this;
    }

    public int pinTries() {
        return pinTries;
    }

    @Override
    public String transmit(String apdu) {
        String cmd = apdu.toLowerCase();
        String cla = cmd.substring(0, 2);
        String ins = cmd.substring(2, 4);
        String data = cmd.length() > 10 ? cmd.substring(10, 10 + Integer.parseInt(cmd.substring(8, 10), 16) * 2) : "";
        if (cla.equals("00") && ins.equals("a4")) {
            for (String[] app : apps) {
                if (app[0].startsWith(data)) {
                    firstAcDone = false;
                    String label = CardReader.hex(app[1].getBytes());
                    String prop = Tlv.of("50", label) + Tlv.of("87", app[2]) + Tlv.of("9f38", "9f02065f2a02");
                    return Tlv.of("6f", Tlv.of("84", app[0]) + Tlv.of("a5", prop)) + "9000";
                }
            }
            return "6a82";
        }
        if (cla.equals("80") && ins.equals("a8")) {
            return Tlv.of("77", Tlv.of("82", "1800") + Tlv.of("94", "08010200")) + "9000";
        }
        if (cla.equals("00") && ins.equals("b2")) {
            int record = Integer.parseInt(cmd.substring(4, 6), 16);
            if (record == 1) {
                String name = CardReader.hex("CARDHOLDER/TEST".getBytes());
                String track2 = pan + "d" + expiry.substring(0, 4) + "2201000000000";
                if (track2.length() % 2 != 0) {
                    track2 += "f";
                }
                return Tlv.of("70", Tlv.of("57", track2) + Tlv.of("5f20", name)) + "9000";
            }
            if (record == 2) {
                String panField = pan.length() % 2 == 0 ? pan : pan + "f";
                String cdol1 = "9f02069f03069f1a0295055f2a029a039c019f3704";
                String cvm = "00000000000000004103" + "1f00";
                return Tlv.of("70", Tlv.of("5a", panField) + Tlv.of("5f24", expiry) + Tlv.of("5f25", "200101")
                        + Tlv.of("5f34", "01") + (caIndex == null ? "" : Tlv.of("8f", caIndex)) + Tlv.of("8c", cdol1) + Tlv.of("8d", "8a02") + Tlv.of("8e", cvm)) + "9000";
            }
            return "6a83";
        }
        if (cla.equals("80") && ins.equals("ca") && cmd.startsWith("9f17", 4)) {
            return Tlv.of("9f17", String.format("%02x", pinTries)) + "9000";
        }
        if (cla.equals("00") && ins.equals("20")) {
            if (pinTries == 0) {
                return "6983";
            }
            int len = Integer.parseInt(data.substring(1, 2), 16);
            if (data.substring(2, 2 + len).equals(pin)) {
                pinTries = 3;
                return "9000";
            }
            pinTries--;
            return "63c" + pinTries;
        }
        if (cla.equals("80") && ins.equals("ae")) {
            int requested = Integer.parseInt(cmd.substring(4, 6), 16) & 0xc0;
            int cid;
            if (!firstAcDone) {
                cid = requested == 0x40 ? 0x40 : requested == 0x80 ? 0x80 : 0x00;
                firstAcDone = true;
            } else {
                cid = requested == 0x40 && data.startsWith("3030") ? 0x40 : 0x00;
            }
            atc++;
            String atcHex = String.format("%04x", atc);
            return "80" + String.format("%02x", 11 + 7) + String.format("%02x", cid) + atcHex
                    + cryptogram(data + atcHex) + "07010103a00000" + "9000";
        }
        return super.transmit(apdu);
    }

    private static String cryptogram(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(CardReader.bytes(input));
            return CardReader.hex(digest).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
