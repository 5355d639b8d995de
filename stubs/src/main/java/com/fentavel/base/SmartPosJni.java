package com.fentavel.base;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.TreeSet;

/**
 * Stand-in for the POS vendor's JNI library (not the SDK), the fingerprint calls only, in front of
 * a plain fingerprint module: it answers the module's packets (ef01, address, packet id, length,
 * content, 16-bit sum), keeps the templates it is told to store, and gives a 92160-byte image in
 * 40 parts after an enrolment step.
 */
public class SmartPosJni {

    private static final int IMAGE_PART = 2304;

    private final Deque<byte[]> replies = new ArrayDeque<byte[]>();
    private final TreeSet<Integer> templates = new TreeSet<Integer>();
    private boolean open;
    private int enrolStep;

    public synchronized int sdkFingerOpen() {
        open = true;
        return 0;
    }

    public synchronized int sdkFingerOpenNew(String devicePath) {
        return sdkFingerOpen();
    }

    public synchronized int sdkFingerClose() {
        open = false;
        replies.clear();
        return 0;
    }

    /** One command packet to the module; the number of bytes taken, or -1 when it is closed. */
    public synchronized int sdkFingerSend(byte[] buffer, int length) {
        if (!open || length < 12 || (buffer[0] & 0xff) != 0xef || (buffer[1] & 0xff) != 0x01) {
            return -1;
        }
        int contentLength = ((buffer[7] & 0xff) << 8 | (buffer[8] & 0xff)) - 2;
        byte[] content = new byte[contentLength];
        System.arraycopy(buffer, 9, content, 0, contentLength);
        replies.add(answer(content));
        return length;
    }

    /** The module's next reply packet, or -1 when it has none. */
    public synchronized int sdkFingerRecv(byte[] buffer, int maxLength, int timeoutMillis) {
        byte[] reply = replies.poll();
        if (reply == null) {
            return -1;
        }
        int n = Math.min(maxLength, reply.length);
        System.arraycopy(reply, 0, buffer, 0, n);
        return n;
    }

    private byte[] answer(byte[] content) {
        int command = content[0] & 0xff;
        switch (command) {
            case 0x71: // an enrolment step
                enrolStep = content.length > 2 ? (content[2] & 0xff) / 5 : 0;
                return packet(0x00);
            case 0x0a: { // one part of the enrolment image, no result code
                int part = content.length > 2 ? content[2] & 0xff : 0;
                byte[] image = new byte[IMAGE_PART];
                for (int i = 0; i < image.length; i++) {
                    image[i] = (byte) ((part * IMAGE_PART + i + enrolStep) & 0xff);
                }
                return raw(image);
            }
            case 0x72: // capture: a 32-byte feature
            case 0x62: { // upload image: its ISO feature
                byte[] feature = new byte[33];
                for (int i = 1; i < feature.length; i++) {
                    feature[i] = (byte) (i * (command == 0x72 ? 3 : 5));
                }
                return raw(feature);
            }
            case 0x73: // search: found when a template is stored
                return packet(templates.isEmpty() ? 0x09 : 0x00);
            case 0x74: { // store template
                int id = (content[2] & 0xff) / 5;
                templates.add(id);
                return packet(0x00, 0, id);
            }
            case 0x75: { // delete template
                int id = (content[1] & 0xff) / 5;
                boolean had = templates.remove(id);
                return packet(had ? 0x00 : 0x01, 0, id, 0, had ? 100 : 0);
            }
            case 0x76: // how many templates
                return packet(0x00, 0, templates.size());
            case 0x77: { // the stored ids from startIndex on, at most count of them
                int start = content[1] & 0xff;
                int count = content[3] & 0xff;
                int[] ids = new int[1 + count];
                int n = 1;
                for (int id : templates.tailSet(start)) {
                    if (n > count) {
                        break;
                    }
                    ids[n++] = id;
                }
                int[] out = new int[n];
                System.arraycopy(ids, 0, out, 0, n);
                return packet(out);
            }
            case 0x1e: { // status: a bitmap of the stored ids
                int[] bitmap = new int[9];
                for (int id : templates) {
                    if (id < 64) {
                        bitmap[1 + id / 8] |= 1 << (id % 8);
                    }
                }
                return packet(bitmap);
            }
            default: // 0x78, 0x79 and the rest
                return packet(0x00);
        }
    }

    private static byte[] packet(int... content) {
        byte[] bytes = new byte[content.length];
        for (int i = 0; i < content.length; i++) {
            bytes[i] = (byte) content[i];
        }
        return raw(bytes);
    }

    /** An acknowledge packet (id 07) around the content. */
    private static byte[] raw(byte[] content) {
        int length = content.length + 2;
        byte[] packet = new byte[9 + length];
        packet[0] = (byte) 0xef;
        packet[1] = 0x01;
        for (int i = 2; i < 6; i++) {
            packet[i] = (byte) 0xff;
        }
        packet[6] = 0x07;
        packet[7] = (byte) (length >> 8);
        packet[8] = (byte) length;
        System.arraycopy(content, 0, packet, 9, content.length);
        int sum = 0x07 + (length >> 8) + (length & 0xff);
        for (byte b : content) {
            sum += b & 0xff;
        }
        packet[packet.length - 2] = (byte) (sum >> 8);
        packet[packet.length - 1] = (byte) sum;
        return packet;
    }
}
