/*
 * Tests FingerprintManager and FingerprintWriter against a SmartPosJni whose receive call can be
 * made to return a reply with no header. The first test registers an Events listener and opens the
 * manager. It then walks enrol, capture, upload, store, query, search and delete, confirming each
 * asynchronous step by waiting for the matching callback string. The second test gives two raw
 * command packets to a FingerprintWriter and checks that each reply reaches the handler, tagged
 * with its command byte and in send order.
 */
package com.symevan.fingerprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentavel.base.SmartPosJni;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FingerprintManagerTest {

    /** When set, the module answers with bytes that hold no packet header. */
    private volatile boolean garbled;
    /**
     * Only the receive call is overridden. While garbled is set it reports 10 bytes without
     * writing to the buffer, so the parser sees whatever the buffer already held; otherwise it
     * defers to SmartPosJni.
     */
    private final SmartPosJni sdk = new SmartPosJni() {
        @Override
        public synchronized int sdkFingerRecv(byte[] buffer, int maxLength, int timeoutMillis) {
            return garbled ? 10 : super.sdkFingerRecv(buffer, maxLength, timeoutMillis);
        }
    };
    private final Events events = new Events();

    @Test
    public void enrolCaptureStoreQueryAndDelete() throws Exception {
        FingerprintManager fingerprint = new FingerprintManager(sdk);
        fingerprint.clearListeners();
        fingerprint.addListener(events);
        // The test expects 0 both from open here and from close at the end.
        assertEquals(0, fingerprint.open());

        fingerprint.enroll(1);
        // Events formats onGetImageComplete as "image result length", so this is result 0 with an
        // image array of 92160 bytes.
        events.await("image 0 92160");
        fingerprint.captureImage(2);
        events.await("feature 0 33");
        fingerprint.uploadImage(1);
        events.await("iso 0 33");

        // Storing reports through onAuthenticationSucceeded as "succeeded nIndex fingerIndex",
        // here 1 and 1.
        fingerprint.storeTemplate(1, 3);
        events.await("succeeded 1 1");
        // After one store the user count is 1, and the status lists the single slot used, 3.
        assertEquals(1, fingerprint.queryUserCount().getIndex());
        Result status = fingerprint.queryStatus();
        assertEquals(0, status.getCode());
        assertEquals(Arrays.asList(3), status.getIndexes());
        Result stored = fingerprint.queryTemplate(0, 4);
        assertEquals(0, stored.getCode());
        assertArrayEquals(new byte[] {3}, stored.getData());
        // The search result arrives through onEnrollmentProgress as index 1, count 3, result 0.
        fingerprint.search(1, 0, 3);
        events.await("progress 1 3 0");

        // Deleting slot 3 leaves a count of 0, so the second delete of the same slot must fail,
        // here with result 1.
        fingerprint.deleteTemplate(3);
        events.await("succeeded 3 100");
        assertEquals(0, fingerprint.queryUserCount().getIndex());
        fingerprint.deleteTemplate(3);
        events.await("failed 1");
        // a capture reply without a packet header still ends in a failure callback
        garbled = true;
        fingerprint.captureImage(2);
        // Events writes -1 for a null array, so this is result -1 with no feature data.
        events.await("feature -1 -1");
        // Cleared before close, so the override stops intercepting receives.
        garbled = false;
        assertEquals(0, fingerprint.close());
    }

    @Test
    public void theWriterHandsEachReplyToItsHandler() throws Exception {
        // The writer works on sdk directly, so the module is opened here rather than through
        // FingerprintManager.open.
        sdk.sdkFingerOpen();
        // A list the test thread can read while the callback adds to it from the background send.
        final List<String> replies = new CopyOnWriteArrayList<String>();
        FingerprintWriter writer = new FingerprintWriter(new FingerprintHandler() {
            @Override
            public boolean isShowLog() {
                return false;
            }

            @Override
            public void onCallBackData(byte command, String responseHex) {
                replies.add(String.format("%02x:%s", command, responseHex));
            }
        }, sdk);
        // The two packets differ only in the byte that comes back as the command tag in the
        // expected replies, 76 and 78.
        writer.sendCommandsInBackground(new String[] {"ef01ffffffff010003760000", "ef01ffffffff010003780000"}, false);
        // Polls every 10 ms for at most 5 seconds; if fewer replies arrive, the assertion below
        // shows what did arrive.
        long end = System.currentTimeMillis() + 5000;
        while (replies.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Comparing the whole list checks both the replies and their order.
        assertEquals("[76:ef01ffffffff070005000000000c, 78:ef01ffffffff07000300000a]", replies.toString());
    }

    static final class Events implements FingerprintListener {
        final List<String> seen = new CopyOnWriteArrayList<String>();

        /**
         * Polls every 10 ms for up to 5 seconds, then removes one occurrence. A repeated event
         * therefore needs a repeated callback.
         */
        void await(String event) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (!seen.contains(event) && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertTrue(event + " not in " + seen, seen.remove(event));
        }

        @Override public void onEnrollmentProgress(int index, int count, int result) { seen.add("progress " + index + " " + count + " " + result); }
        /**
         * A null array shows as -1, so a failure with no data is told apart from an empty array,
         * which shows 0.
         */
        @Override public void onGetImageComplete(int result, byte[] image) { seen.add("image " + result + " " + (image == null ? -1 : image.length)); }
        @Override public void onGetImageFeature(int result, byte[] feature) { seen.add("feature " + result + " " + (feature == null ? -1 : feature.length)); }
        @Override public void onGetImageISOFeature(int result, byte[] iso) { seen.add("iso " + result + " " + (iso == null ? -1 : iso.length)); }
        @Override public void onAuthenticationSucceeded(int nIndex, int fingerIndex) { seen.add("succeeded " + nIndex + " " + fingerIndex); }
        @Override public void onAuthenticationFailed(int result) { seen.add("failed " + result); }
    }
}
