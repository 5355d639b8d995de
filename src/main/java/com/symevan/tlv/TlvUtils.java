/*
 * Parses a hex string of TLV objects, two characters per byte, into Tlv objects, either as an
 * ordered list or as a map keyed by tag. Both parsers loop the same way: getTag reads the tag,
 * getLengthAndPosition reads the length and where the value starts, and the next object begins
 * right after the value. Lengths count bytes, so a value of length n spans 2n characters.
 */
package com.symevan.tlv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TlvUtils {


    public static List<Tlv> builderTlvList(String tlvString) {
        List<Tlv> list = new ArrayList<Tlv>();
        int position = 0;
        // The loop ends only when position lands exactly on the string's end; a value cut short is
        // clipped by the tolerant substring, which also puts position at the end.
        while (position != length(tlvString)) {
            String tag = getTag(tlvString, position);
            // 00 bytes before, between or after the objects are padding
            if (tag.equals("00")) {
                position += 2;
                continue;
            }
            int startPosition = position + tag.length();
            LPosition lPosition = getLengthAndPosition(tlvString, startPosition);
            int length = lPosition.get_vL();
            int vStartPosition = lPosition.get_position();
            //已经拿到长度了,下面拿个数值
            String value = substring(tlvString, vStartPosition, vStartPosition + (length * 2));
            //设置下一组TLV的头位置
            position = vStartPosition + value.length();
            list.add(new Tlv(tag, length, value));

        }
        return list;
    }

    /**
     * Unlike builderTlvList, 00 bytes are not skipped here, and a repeated tag keeps only its last
     * object.
     */
    public static Map<String, Tlv> builderTlvMap(String tlvString) {
        Map<String, Tlv> map = new HashMap<String, Tlv>();
        int position = 0;
        while (position != tlvString.length()) {
            String tag = getTag(tlvString, position);
            int startPosition = position + tag.length();
            LPosition lPosition = getLengthAndPosition(tlvString, startPosition);
            int length = lPosition.get_vL();
            int vStartPosition = lPosition.get_position();
            String value = tlvString.substring(vStartPosition, vStartPosition + (length * 2));
            //设置下一组TLV的头位置
            position = vStartPosition + value.length();
            map.put(tag, new Tlv(tag, length, value));
        }
        return map;
    }


    /**
     * In the short form the byte is the length itself, e.g. "05" gives 5 with the value two
     * characters later. With bit 7 set, its low seven bits count the length bytes that follow,
     * e.g. "8190" gives 144 with the value four characters later.
     */
    private static LPosition getLengthAndPosition(String tag, int startPosition) {
        String intFormInt = tag.substring(startPosition, startPosition + 2);
        int valueLength = Integer.parseInt(intFormInt, 16);
        String value = "";
        int position = 0;
        if (((valueLength >>> 7) & 1) == 0) {
            value = tag.substring(startPosition, startPosition + 2);
            position = startPosition + 2;
        } else {
            valueLength = valueLength & 127;
            value = tag.substring(startPosition + 2, startPosition + 2 + (valueLength * 2));
            position = startPosition + 2 + (valueLength * 2);
        }
        return new LPosition(Integer.parseInt(value, 16), position);
    }

    /**
     * 截取标签
     */
    private static String getTag(String tag, int startPosition) {
        // A first byte whose low five bits are all set, e.g. 9F, makes a two-byte tag of four
        // characters; otherwise the tag is one byte.
        String intFormInt = substring(tag, startPosition, startPosition + 2);
        int value = Integer.parseInt(intFormInt, 16);
        if ((value & 31) == 31) {
            return tag.substring(startPosition, startPosition + 4);
        } else {
            return tag.substring(startPosition, startPosition + 2);
        }
    }


    //////////////common//////////////////////
    public static int length(CharSequence cs) {
        return cs == null ? 0 : cs.length();
    }

    /**
     * Negative indexes count from the end and out-of-range ones are clamped, e.g.
     * substring("ABCD", -2, 10) gives "CD"; a start past the end gives "" and null gives null.
     */
    public static String substring(String str, int start, int end) {
        if (str == null) {
            return null;
        }

        // handle negatives, which means last n characters
        if (end < 0) {
            end = str.length() + end; // remember end is negative
        }
        if (start < 0) {
            start = str.length() + start; // remember start is negative
        }

        // check length next
        if (end > str.length()) {
            end = str.length();
        }

        // if start is greater than end, return ""
        if (start > end) {
            return "";
        }

        if (start < 0) {
            start = 0;
        }
        if (end < 0) {
            end = 0;
        }

        return str.substring(start, end);
    }
}
