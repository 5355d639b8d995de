package mobile.android.emvl2test.activity;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the contactless (quick EMV) kernel library (not this SDK): a plain kernel that
 * runs its steps as APDUs through the TransAPDU it is given: SELECT of the applications it knows,
 * GET PROCESSING OPTIONS, READ RECORD by the AFL, GET DATA of the electronic cash balance, and
 * GENERATE AC asking for an offline approval. No offline data authentication.
 */
public class EmvCoreJNI {

    private static final String[] AIDS = {"A000000333010101", "A0000003330101", "A0000000031010"};

    private TransAPDU card;
    private String amount = "000000000000";
    private final Map<Integer, String> tlv = new LinkedHashMap<Integer, String>();

    public String exists() {
        return "/data/emv";
    }

    public void addTransMethod(TransAPDU transAPDU) {
        card = transAPDU;
    }

    public void EmvQTransParamInit(String amount12) {
        amount = amount12;
    }

    /**
     * Runs the contactless transaction. 0 when the card answered every step; status is 0x40 for
     * an offline approval (balance filled), 0x80 when the card wants to go online, 0 for a decline.
     */
    public int EmvQTrans(byte[] balance, byte[] status, byte[] error) {
        tlv.clear();
        tlv.put(0x9F02, amount);
        tlv.put(0x9F03, "000000000000");
        tlv.put(0x9F1A, "0156");
        tlv.put(0x5F2A, "0156");
        tlv.put(0x9C, "00");
        tlv.put(0x95, "0000000000");
        tlv.put(0x9F37, String.format("%08X", (int) (System.nanoTime() & 0x7fffffff)));
        String fci = null;
        for (String aid : AIDS) {
            String rsp = send("00A40400" + lc(aid) + aid + "00");
            if (rsp != null && rsp.endsWith("9000")) {
                fci = rsp;
                break;
            }
        }
        if (fci == null) {
            error[0] = 1;
            return -1;
        }
        parse(fci.substring(0, fci.length() - 4));
        String pdol = tlv.get(0x9F38);
        String data = "83" + lc(dol(pdol)) + dol(pdol);
        String gpo = send("80A80000" + lc(data) + data + "00");
        if (gpo == null || !gpo.endsWith("9000")) {
            error[0] = 2;
            return -1;
        }
        parse(gpo.substring(0, gpo.length() - 4));
        String afl = tlv.get(0x94);
        for (int i = 0; afl != null && i + 8 <= afl.length(); i += 8) {
            int sfi = Integer.parseInt(afl.substring(i, i + 2), 16) >> 3;
            for (int r = Integer.parseInt(afl.substring(i + 2, i + 4), 16); r <= Integer.parseInt(afl.substring(i + 4, i + 6), 16); r++) {
                String rec = send(String.format("00B2%02X%02X00", r, (sfi << 3) | 4));
                if (rec == null || !rec.endsWith("9000")) {
                    error[0] = 3;
                    return -1;
                }
                parse(rec.substring(0, rec.length() - 4));
            }
        }
        String ec = send("80CA9F7900");
        String balanceHex = ec != null && ec.endsWith("9000") && ec.length() >= 10 ? ec.substring(6, ec.length() - 4) : "000000000000";
        balanceHex = ("000000000000" + balanceHex).substring(balanceHex.length());
        for (int i = 0; i < 6; i++) {
            balance[i] = (byte) Integer.parseInt(balanceHex.substring(i * 2, i * 2 + 2), 16);
        }
        String cdol = tlv.get(0x8C);
        String acData = dol(cdol);
        String ac = send("80AE4000" + lc(acData) + acData + "00");
        if (ac == null || !ac.endsWith("9000") || !ac.startsWith("80")) {
            error[0] = 4;
            return -1;
        }
        String body = ac.substring(4, ac.length() - 4);
        tlv.put(0x9F27, body.substring(0, 2));
        tlv.put(0x9F36, body.substring(2, 6));
        tlv.put(0x9F26, body.substring(6, 22));
        tlv.put(0x9F10, body.substring(22));
        status[0] = (byte) (Integer.parseInt(body.substring(0, 2), 16) & 0xC0);
        return 0;
    }

    /** The tags asked for as tag, length and value, in order; absent tags are left out. */
    public String getIcField(int[] tags) {
        StringBuilder sb = new StringBuilder();
        for (int tag : tags) {
            String value = tlv.get(tag);
            if (value != null) {
                sb.append(Integer.toHexString(tag).toUpperCase(Locale.ROOT)).append(lc(value)).append(value);
            }
        }
        return sb.toString();
    }

    public String EmvGetTLVData(int tag) {
        return tlv.get(tag);
    }

    private String send(String apdu) {
        if (card == null) {
            return null;
        }
        byte[] bytes = new byte[apdu.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(apdu.substring(i * 2, i * 2 + 2), 16);
        }
        byte[] rsp = card.onTransmitApdu(bytes);
        if (rsp == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : rsp) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    private String dol(String dol) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; dol != null && i < dol.length(); ) {
            int end = i + 2;
            if ((Integer.parseInt(dol.substring(i, i + 2), 16) & 0x1F) == 0x1F) {
                end += 2;
            }
            String v = tlv.get(Integer.parseInt(dol.substring(i, end), 16));
            int len = Integer.parseInt(dol.substring(end, end + 2), 16) * 2;
            v = v == null ? "" : v;
            v = v.length() >= len ? v.substring(v.length() - len) : String.format("%" + len + "s", v).replace(' ', '0');
            sb.append(v);
            i = end + 2;
        }
        return sb.toString();
    }

    private void parse(String hex) {
        int i = 0;
        while (i + 4 <= hex.length()) {
            int first = Integer.parseInt(hex.substring(i, i + 2), 16);
            int end = i + 2;
            if ((first & 0x1F) == 0x1F) {
                end += 2;
            }
            int tag = Integer.parseInt(hex.substring(i, end), 16);
            int len = Integer.parseInt(hex.substring(end, end + 2), 16);
            int start = end + 2;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = Integer.parseInt(hex.substring(start, start + n * 2), 16);
                start += n * 2;
            }
            String value = hex.substring(start, Math.min(hex.length(), start + len * 2));
            if ((first & 0x20) != 0) {
                parse(value);
            } else {
                tlv.put(tag, value.toUpperCase(Locale.ROOT));
            }
            i = start + len * 2;
        }
    }

    private static String lc(String hex) {
        return String.format("%02X", hex.length() / 2);
    }
}
