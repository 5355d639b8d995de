/*
 * Flattens BER-TLV hex into a map from each primitive tag to its lower-case value, in order of
 * appearance. It recurses into constructed tags and skips 00 and FF padding bytes. The of method
 * builds one TLV. The dolData method joins the values a DOL asks for, left-padding them with zeros
 * or keeping their rightmost digits.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

/** BER-TLV for the stand-ins: hex in, every primitive tag's value out, templates opened. */
final class Tlv {

    private Tlv() {
    }

    static Map<Integer, String> parse(String hex) {
        Map<Integer, String> out = new LinkedHashMap<Integer, String>();
        parse(hex.toLowerCase(), out);
        return out;
    }

    private static void parse(String hex, Map<Integer, String> out) {
        int i = 0;
        while (i + 4 <= hex.length()) {
            int first = Integer.parseInt(hex.substring(i, i + 2), 16);
            if (first == 0 || first == 0xff) {
                i += 2;
                continue;
            }
            int tagEnd = i + 2;
            if ((first & 0x1f) == 0x1f) {
                while ((Integer.parseInt(hex.substring(tagEnd, tagEnd + 2), 16) & 0x80) != 0) {
                    tagEnd += 2;
                }
                tagEnd += 2;
            }
            int tag = Integer.parseInt(hex.substring(i, tagEnd), 16);
            int len = Integer.parseInt(hex.substring(tagEnd, tagEnd + 2), 16);
            int valueStart = tagEnd + 2;
            if (len > 0x80) {
                int n = len & 0x7f;
                len = Integer.parseInt(hex.substring(valueStart, valueStart + n * 2), 16);
                valueStart += n * 2;
            }
            String value = hex.substring(valueStart, Math.min(hex.length(), valueStart + len * 2));
            if ((first & 0x20) != 0) {
                parse(value, out);
            } else {
                out.put(tag, value);
            }
            i = valueStart + len * 2;
        }
    }

    /** One TLV: tag, length and value. */
    static String of(String tag, String value) {
        int n = value.length() / 2;
        return tag + (n < 0x80 ? String.format("%02x", n) : String.format("81%02x", n)) + value;
    }

    /** A data object list (tags with lengths) filled from the values known. */
    static String dolData(String dol, Map<Integer, String> values) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < dol.length()) {
            int tagEnd = i + 2;
            if ((Integer.parseInt(dol.substring(i, i + 2), 16) & 0x1f) == 0x1f) {
                tagEnd += 2;
            }
            int tag = Integer.parseInt(dol.substring(i, tagEnd), 16);
            int len = Integer.parseInt(dol.substring(tagEnd, tagEnd + 2), 16);
            String v = values.get(tag);
            if (v == null) {
                v = "";
            }
            v = v.length() >= len * 2 ? v.substring(v.length() - len * 2) : zeros(len * 2 - v.length()) + v;
            sb.append(v);
            i = tagEnd + 2;
        }
        return sb.toString();
    }

    static String zeros(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append('0');
        }
        return sb.toString();
    }
}
