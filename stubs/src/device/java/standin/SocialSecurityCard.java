package standin;

/**
 * Stand-in for a social-security card (not the SDK): master file 3F00, directory DDF1, and the
 * elementary files EF05 (card data, tags 01-08) and EF06 (cardholder, tags 09-0D), whose records
 * READ RECORD gives all at once.
 */
public class SocialSecurityCard extends IcCard {

    private final String ef05;
    private final String ef06;
    private String selected = "";

    /**
     * @param name the cardholder's name as GBK hex
     * @param nation the nationality code (GB 3304)
     */
    public SocialSecurityCard(String cardNo, String ssNo, String nameGbkHex, boolean male, int nation,
            String birthDay) {
        super("3b6d000057444b7e8686009000");
        ef05 = Tlv.of("01", "11223344556677889900aabbccddeeff") + Tlv.of("02", "01")
                + Tlv.of("03", CardReader.hex("2.00".getBytes())) + Tlv.of("04", "01020304")
                + Tlv.of("05", "20240101") + Tlv.of("06", "20340101")
                + Tlv.of("07", CardReader.hex(cardNo.getBytes())) + Tlv.of("08", CardReader.hex(ssNo.getBytes()));
        ef06 = Tlv.of("09", nameGbkHex) + Tlv.of("0a", male ? "31" : "32") + Tlv.of("0b", String.format("%02x", nation))
                + Tlv.of("0c", "1100") + Tlv.of("0d", birthDay);
    }

    @Override
    public String transmit(String apdu) {
        String cmd = apdu.toLowerCase();
        if (cmd.startsWith("00a40000023f00") || cmd.startsWith("00a4000002ddf1")
                || cmd.startsWith("00a4000002ef05") || cmd.startsWith("00a4000002ef06")) {
            selected = cmd.substring(10, 14);
            return "9000";
        }
        if (cmd.startsWith("00b20105")) {
            if (selected.equals("ef05")) {
                return ef05 + "9000";
            }
            if (selected.equals("ef06")) {
                return ef06 + "9000";
            }
            return "6a83";
        }
        return super.transmit(apdu);
    }
}
