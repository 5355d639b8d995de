package standin;

import com.symevan.emv.Apdu_Resp;
import com.symevan.emv.Apdu_Send;
import com.symevan.emv.EMVApp;
import com.symevan.emv.EMVCapk;
import com.symevan.emv.EMVConstants;
import com.symevan.emv.EMVHandler;
import com.symevan.emv.EMVRevoc;
import com.symevan.emv.EMV_Param;
import com.symevan.emv.EMV_TransData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the native EMV kernel libJNIEMV (not the SDK): a Robolectric shadow of
 * EMVHandler's native methods. A plain contact kernel: it runs each step as APDUs that it hands
 * to the SDK's APDU pump through getApduCommand/setApduResult (application selection by AID,
 * GET PROCESSING OPTIONS, READ RECORD, the CVM list with offline PIN, GENERATE AC with the
 * terminal's choice of TC or ARQC, and the second GENERATE AC after the host's answer), keeps
 * the TLVs it reads and sets, and reports through the handler's status field. It performs no
 * offline data authentication, and its signature check always answers "not verified".
 */
@Implements(EMVHandler.class)
public class ShadowEmvKernel {

    private static final int AC_ARQC = 0x80;

    @RealObject
    private EMVHandler handler;

    private final Object exchange = new Object();
    private Apdu_Send pending;
    private Apdu_Resp result;
    private boolean closed;

    private final Map<Integer, String> tlv = new HashMap<Integer, String>();
    private final List<EMVApp> apps = new ArrayList<EMVApp>();
    private final List<String> candidates = new ArrayList<String>();
    private final List<EMVCapk> capks = new ArrayList<EMVCapk>();
    private final List<EMVRevoc> revocs = new ArrayList<EMVRevoc>();
    private EMVApp selected;
    private String script;
    private byte[] shakeHand;

    @Implementation
    protected void kernelInit(EMV_Param param, EMV_TransData trans) {
        tlv.clear();
        apps.clear();
        candidates.clear();
        capks.clear();
        revocs.clear();
        selected = null;
        script = null;
        synchronized (exchange) {
            closed = false;
            pending = null;
            result = null;
        }
        put(0x9f02, String.format(Locale.ROOT, "%012d", trans.authAmnt));
        put(0x9f03, String.format(Locale.ROOT, "%012d", trans.otherAmnt));
        put(0x9a, trans.transDate);
        put(0x9f21, trans.transTime);
        put(0x9c, String.format("%02x", param.transType));
        put(0x5f2a, param.transCurrCode);
        put(0x9f1a, param.countryCode);
        put(0x9f33, param.capability);
        put(0x9f40, param.exCapability);
        put(0x9f35, String.format("%02x", param.terminalType));
        put(0x9f16, param.merchId);
        put(0x9f1c, param.termId);
        put(0x95, "0000000000");
        put(0x9b, "0000");
        byte[] unpredictable = new byte[4];
        new SecureRandom().nextBytes(unpredictable);
        put(0x9f37, CardReader.hex(unpredictable));
        handler.status = EMVConstants.STATUS_OK;
    }

    @Implementation
    protected void addApp(EMVApp app) {
        apps.add(app);
    }

    @Implementation
    protected List appSelect(int slot) {
        candidates.clear();
        List<String> list = new ArrayList<String>();
        for (EMVApp app : apps) {
            String aid = app.getAID().toLowerCase();
            String rsp = send("00a40400" + lc(aid) + aid);
            if (rsp == null) {
                return null;
            }
            if (!rsp.endsWith("9000")) {
                continue;
            }
            Map<Integer, String> fci = Tlv.parse(rsp.substring(0, rsp.length() - 4));
            String priority = fci.get(0x87);
            String label = fci.get(0x50);
            String json = "{\"priorityExistFlg\":" + (priority == null ? 0 : 1)
                    + ",\"priority\":" + (priority == null ? 0 : Integer.parseInt(priority, 16))
                    + ",\"appPreName\":\"\",\"appLabel\":\""
                    + (label == null ? "" : new String(CardReader.bytes(label)))
                    + "\",\"aid\":\"" + fci.get(0x84) + "\"}";
            list.add(json);
            candidates.add(aid);
        }
        // no application that both the card and the terminal know
        handler.status = list.isEmpty() ? EMVConstants.EMV_NOT_ACCEPT : EMVConstants.STATUS_OK;
        return list;
    }

    @Implementation
    protected void finalSelect(int index) {
        String aid = candidates.get(index);
        String rsp = send("00a40400" + lc(aid) + aid);
        if (rsp == null) {
            return;
        }
        if (!rsp.endsWith("9000")) {
            handler.status = EMVConstants.EMV_RESELECT_APP;
            return;
        }
        tlv.putAll(Tlv.parse(rsp.substring(0, rsp.length() - 4)));
        for (EMVApp app : apps) {
            if (app.getAID().equalsIgnoreCase(aid)) {
                selected = app;
            }
        }
        handler.status = EMVConstants.STATUS_OK;
    }

    @Implementation
    protected void getFinalApp() {
        put(0x4f, tlv.get(0x84));
        if (selected != null) {
            // the terminal's AID of the selected application, whose RID names the CA keys
            put(0x9f06, selected.getAID().toLowerCase());
        }
        handler.status = selected == null ? EMVConstants.EMV_RSP_ERR : EMVConstants.STATUS_OK;
    }

    @Implementation
    protected void getProcessOption() {
        String pdol = tlv.get(0x9f38);
        String data = Tlv.of("83", pdol == null ? "" : Tlv.dolData(pdol, tlv));
        String rsp = send("80a80000" + lc(data) + data + "00");
        if (rsp == null) {
            return;
        }
        if (rsp.endsWith("6985")) {
            handler.status = EMVConstants.ICC_RSP_6985;
            return;
        }
        if (!rsp.endsWith("9000")) {
            handler.status = EMVConstants.EMV_RSP_ERR;
            return;
        }
        tlv.putAll(Tlv.parse(rsp.substring(0, rsp.length() - 4)));
        handler.status = EMVConstants.STATUS_OK;
    }

    @Implementation
    protected void readAppData() {
        String afl = tlv.get(0x94);
        for (int i = 0; afl != null && i + 8 <= afl.length(); i += 8) {
            int sfi = Integer.parseInt(afl.substring(i, i + 2), 16) >> 3;
            int first = Integer.parseInt(afl.substring(i + 2, i + 4), 16);
            int last = Integer.parseInt(afl.substring(i + 4, i + 6), 16);
            for (int record = first; record <= last; record++) {
                String rsp = send("00b2" + String.format("%02x%02x", record, (sfi << 3) | 4) + "00");
                if (rsp == null) {
                    return;
                }
                if (!rsp.endsWith("9000")) {
                    handler.status = EMVConstants.EMV_RSP_ERR;
                    return;
                }
                tlv.putAll(Tlv.parse(rsp.substring(0, rsp.length() - 4)));
            }
        }
        handler.status = EMVConstants.STATUS_OK;
    }

    @Implementation
    protected String getTLVDataByTag(int tag) {
        return tlv.get(tag);
    }

    @Implementation
    protected void setTLVData(int tag, String value) {
        put(tag, value);
    }

    @Implementation
    protected void addCapk(EMVCapk capk) {
        capks.add(capk);
        handler.status = EMVConstants.STATUS_OK;
    }

    @Implementation
    protected void addRevoc(EMVRevoc revoc) {
        revocs.add(revoc);
        handler.status = EMVConstants.STATUS_OK;
    }

    /** No offline data authentication: the TVR says it was not performed. */
    @Implementation
    protected void cardAuth() {
        put(0x95, "8000000000");
        handler.status = EMVConstants.STATUS_OK;
    }

    /**
     * Cardholder verification: the first rule of the card's CVM list that this kernel performs.
     * Offline plaintext PIN gives EMV_CVM_OFF_PLAIN_PIN and returns the card's PIN try counter.
     */
    @Implementation
    protected int transProcess() {
        String cvm = tlv.get(0x8e);
        for (int i = 16; cvm != null && i + 4 <= cvm.length(); i += 4) {
            int code = Integer.parseInt(cvm.substring(i, i + 2), 16) & 0x3f;
            if (code == 0x01) {
                String rsp = send("80ca9f1700");
                if (rsp == null) {
                    return -1;
                }
                int tries = rsp.endsWith("9000") ? Integer.parseInt(Tlv.parse(rsp.substring(0, rsp.length() - 4)).get(0x9f17), 16) : 3;
                handler.status = EMVConstants.EMV_CVM_OFF_PLAIN_PIN;
                return tries;
            }
            if (code == 0x02) {
                handler.status = EMVConstants.EMV_CVM_ONLINE_PIN;
                return 0;
            }
            if (code == 0x1f) {
                break;
            }
        }
        handler.status = EMVConstants.STATUS_OK;
        return 0;
    }

    @Implementation
    protected void pinVerify(int pinType, String pin) {
        if (pinType == EMVConstants.EMV_CVM_ONLINE_PIN || pin == null || pin.isEmpty()) {
            // online PIN goes with the authorisation; an empty PIN bypasses entry
            handler.status = EMVConstants.STATUS_OK;
            return;
        }
        String block = ("2" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16);
        String rsp = send("00200080" + "08" + block);
        if (rsp == null) {
            return;
        }
        if (rsp.endsWith("9000")) {
            handler.status = EMVConstants.STATUS_OK;
        } else if (rsp.startsWith("63c")) {
            handler.status = pinType;
        } else {
            handler.status = EMVConstants.STATUS_OK;
            put(0x95, "8000800000");
        }
    }

    /**
     * Terminal action analysis: an amount at or above the application's floor limit goes
     * online (ARQC), a smaller one asks the card for a TC. An AAC ends in EMV_DENIAL.
     */
    @Implementation
    protected int actionAnalyse() {
        long amount = Long.parseLong(tlv.get(0x9f02));
        int ac = selected != null && amount < selected.getFloorLimit() ? EMVConstants.EMV_AC_TC : AC_ARQC;
        int cid = generateAc(ac);
        if (cid < 0) {
            return -1;
        }
        if (cid == 0) {
            handler.status = EMVConstants.EMV_DENIAL;
            return 0;
        }
        handler.status = EMVConstants.STATUS_OK;
        return cid;
    }

    /** The second GENERATE AC: a TC when the host approved, else an AAC. */
    @Implementation
    protected void onlineDataProcess(String issuerScript, int acType, int onlineResult) {
        script = issuerScript == null || issuerScript.isEmpty() ? null : "";
        if (!tlv.containsKey(0x8a)) {
            put(0x8a, onlineResult == EMVConstants.ONLINE_APPROVE ? "3030" : "3035");
        }
        int cid = generateAc(onlineResult == EMVConstants.ONLINE_APPROVE ? EMVConstants.EMV_AC_TC : 0);
        if (cid < 0) {
            return;
        }
        handler.status = cid == EMVConstants.EMV_AC_TC ? EMVConstants.STATUS_OK : EMVConstants.EMV_DENIAL;
    }

    @Implementation
    protected String getScriptResult() {
        return script;
    }

    /** SHA-1 over RID, key index, modulus and exponent, as the CA key's checksum is defined. */
    @Implementation
    protected String getCapkCheckSum(EMVCapk capk) {
        try {
            String data = capk.getRID() + String.format("%02x", capk.getKeyID()) + capk.getModul() + capk.getExponent();
            return CardReader.hex(MessageDigest.getInstance("SHA-1").digest(CardReader.bytes(data)))
                    .toUpperCase(Locale.ROOT);
        } catch (java.security.NoSuchAlgorithmException e) {
            return null;
        }
    }

    @Implementation
    protected Apdu_Send getApduCommand() {
        synchronized (exchange) {
            Apdu_Send command = pending;
            pending = null;
            return command;
        }
    }

    @Implementation
    protected void setApduResult(Apdu_Resp resp) {
        synchronized (exchange) {
            result = resp;
            exchange.notifyAll();
        }
    }

    @Implementation
    protected void finishExchangeAPDU() {
        synchronized (exchange) {
            closed = true;
            pending = null;
            exchange.notifyAll();
        }
    }

    @Implementation
    protected String getShakeHand() {
        byte[] challenge = new byte[8];
        new SecureRandom().nextBytes(challenge);
        return CardReader.spaced(CardReader.hex(challenge));
    }

    @Implementation
    protected void setShakeHand(byte[] answer) {
        shakeHand = answer;
    }

    /** The CA keys the handler gave the kernel for this transaction. */
    public List<EMVCapk> capks() {
        return capks;
    }

    /** The reader's answer to the kernel's shake-hand, as the handler handed it on. */
    public byte[] shakeHand() {
        return shakeHand;
    }

    /** The kernel's own signature check; this stand-in never verifies it. */
    @Implementation
    protected int checkSignatureStatus() {
        return 0;
    }

    private int generateAc(int type) {
        String cdol = tlv.get(type == 0 || tlv.containsKey(0x9f26) ? 0x8d : 0x8c);
        String data = cdol == null ? "" : Tlv.dolData(cdol, tlv);
        String rsp = send("80ae" + String.format("%02x", type) + "00" + lc(data) + data + "00");
        if (rsp == null) {
            return -1;
        }
        if (!rsp.endsWith("9000") || !rsp.startsWith("80")) {
            handler.status = EMVConstants.EMV_RSP_ERR;
            return -1;
        }
        String body = rsp.substring(4, rsp.length() - 4);
        int cid = Integer.parseInt(body.substring(0, 2), 16) & 0xc0;
        put(0x9f27, body.substring(0, 2));
        put(0x9f36, body.substring(2, 6));
        put(0x9f26, body.substring(6, 22));
        put(0x9f10, body.substring(22));
        return cid;
    }

    /**
     * One APDU through the SDK's pump: the pump takes it with getApduCommand and brings the
     * card's answer with setApduResult. Null (and EMV_TIME_OUT) when the exchange was closed.
     */
    private String send(String apdu) {
        byte[] bytes = CardReader.bytes(apdu);
        Apdu_Send command = new Apdu_Send();
        command.setCommand(new byte[] {bytes[0], bytes[1], bytes[2], bytes[3]});
        int lc = bytes.length > 5 ? bytes[4] & 0xff : 0;
        byte[] dataIn = new byte[512];
        System.arraycopy(bytes, 5, dataIn, 0, Math.min(lc, bytes.length - 5));
        command.setLC((short) lc);
        command.setDataIn(dataIn);
        command.setLE((short) 0);
        long deadline = System.currentTimeMillis() + 30000;
        synchronized (exchange) {
            if (closed) {
                handler.status = EMVConstants.EMV_TIME_OUT;
                return null;
            }
            result = null;
            pending = command;
            while (result == null && !closed && System.currentTimeMillis() < deadline) {
                try {
                    exchange.wait(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            Apdu_Resp resp = result;
            if (resp == null) {
                pending = null;
                if (handler.status == EMVConstants.STATUS_OK || handler.status > 0) {
                    handler.status = EMVConstants.EMV_TIME_OUT;
                }
                return null;
            }
            int lenOut = resp.getLenOut();
            String out = lenOut > 0 ? CardReader.hex(java.util.Arrays.copyOf(resp.getDataOut(), lenOut)) : "";
            return out + String.format("%02x%02x", resp.getSWA() & 0xff, resp.getSWB() & 0xff);
        }
    }

    private void put(int tag, String value) {
        if (value != null) {
            tlv.put(tag, value.toLowerCase(Locale.ROOT));
        }
    }

    private static String lc(String hex) {
        return String.format("%02x", hex.length() / 2);
    }
}
