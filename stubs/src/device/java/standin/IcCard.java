package standin;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for a chip card (not the SDK) in the reader's contact or contactless slot: answers
 * reset with its ATR and APDUs from the data a test gives it. It knows SELECT by name and GET
 * CHALLENGE; anything else gets 6D00.
 */
public class IcCard {

    private final String atr;
    private final Map<String, String> applications = new LinkedHashMap<String, String>();
    private final SecureRandom random = new SecureRandom();

    public IcCard(String atr) {
        this.atr = atr;
    }

    /** An application the card answers SELECT for, with the FCI it returns (hex). */
    public IcCard withApplication(String aid, String fci) {
        applications.put(aid.toLowerCase(), fci.toLowerCase());
        return this;
    }

    public String atr() {
        return atr.toLowerCase();
    }

    /** One command APDU in, the response APDU (data and status word) out, both hex. */
    public String transmit(String apdu) {
        String cmd = apdu.toLowerCase();
        String ins = cmd.substring(2, 4);
        if (ins.equals("a4") && cmd.length() >= 10) {
            int lc = Integer.parseInt(cmd.substring(8, 10), 16);
            String name = cmd.substring(10, 10 + lc * 2);
            for (Map.Entry<String, String> app : applications.entrySet()) {
                if (app.getKey().startsWith(name)) {
                    return app.getValue() + "9000";
                }
            }
            return "6a82";
        }
        if (ins.equals("84")) {
            int le = cmd.length() >= 10 ? Integer.parseInt(cmd.substring(8, 10), 16) : 8;
            byte[] challenge = new byte[le == 0 ? 8 : le];
            random.nextBytes(challenge);
            return CardReader.hex(challenge) + "9000";
        }
        return "6d00";
    }
}
