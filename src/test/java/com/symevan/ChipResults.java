package com.symevan;

import static org.junit.Assert.assertEquals;

import com.symevan.tlv.Tlv;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import standin.CardReader;

/**
 * Chip results (field 55) of several lengths, sent by the reader behind a transport: each reaches
 * the EMV listener and the handler's getTLV, whether the 3DES block carries zero padding or not.
 */
public final class ChipResults implements EmvSwipeControllerListener {

    private final List<String> seen = new CopyOnWriteArrayList<String>();

    public void assertEachCardReported(CardReader reader, String trackKey, Function<String, Tlv> getTLV)
            throws InterruptedException {
        // 48 bytes (no padding), 53 (three padding bytes), 52 (four)
        String[][] cards = {{"6222021234567890", ""}, {"4761739001010119", "9F1A020156"},
                {"5413339000001513", "82025C00"}};
        for (String[] card : cards) {
            seen.clear();
            reader.emvResult("9F26081122334455667788" + "5A08" + card[0] + "5F2403491231" + "5F340101"
                    + "570F" + card[0] + "D491220112345F" + card[1], trackKey);
            long end = System.currentTimeMillis() + 5000;
            while (!seen.contains("finished") && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertEquals("[55 9F2608, seq 01, pan " + card[0] + ", track2 15, exp 491231, finished]", seen.toString());
            assertEquals(card[0], getTLV.apply("5A").getValue());
        }
    }

    @Override public void onReturnEmvCardDataResult(String field55) { seen.add("55 " + field55.substring(0, 6)); }
    @Override public void onReturnEmvCardPAN(String pan) { seen.add("pan " + pan); }
    @Override public void onReturnEmvCardExpiryDate(String date) { seen.add("exp " + date); }
    @Override public void onReturnEmvCardServiceCode(String code) { }
    @Override public void onReturnEmvCardTrack2Data(String track2, int length) { seen.add("track2 " + length); }
    @Override public void onReturnEmvCardEncTrack2Data(String track2, int length) { }
    @Override public void onReturnEmvCardSeqNumber(String seq) { seen.add("seq " + seq); }
    @Override public void onEmvProcessFinished() { seen.add("finished"); }
    @Override public void onEmvProcessFailed() { seen.add("failed"); }
}
