package ru.valvovo.hardware.reader.bbpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bbpos.emvswipe.EmvSwipeController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.valvovo.hardware.reader.ReaderListener;

@RunWith(RobolectricTestRunner.class)
public class EMVSwipeHandlerTest {

    private final EmvSwipeController.Reader reader = EmvSwipeController.READER;
    private final Host host = new Host();
    private final Locale locale = Locale.getDefault();
    private EMVSwipeHandler handler;

    @Before
    public void setUp() {
        reader.clear();
        reader.setBattery(85);
        reader.plugIn();
        handler = new EMVSwipeHandler(RuntimeEnvironment.getApplication(), host);
    }

    @After
    public void tearDown() {
        handler.Stop();
        reader.unplug();
        Locale.setDefault(locale);
    }

    @Test
    public void plugInBatterySwipesBusyRetryAndResume() throws Exception {
        reader.busyFor(1);
        handler.Start();
        host.await("connected true");
        host.await("battery 85");
        host.await("error");
        host.await("waiting");
        assertTrue(handler.isConnected());
        assertTrue(handler.EMVSupported() && handler.canDetectChip() && !handler.isWireless()
                && !handler.isPinInputSupported() && handler.requestSignForEMV() && handler.requestSignForSwipe());

        reader.badSwipe();
        host.await("event BAD_SWIPE");
        reader.swipe("FFFF9876543210E00001", "A1B2C3", "D4E5F6");
        host.await("swiped FFFF9876543210E00001A1B2C3;D4E5F6");
        handler.finalizeTransaction();

        handler.pause();
        handler.resume();
        host.await("connected true");
        reader.unplug();
        host.await("connected false");
        assertFalse(handler.isConnected());
    }

    @Test
    public void chipSaleWithApplicationChoiceAndOnlineApproval() throws Exception {
        // a phone in Arabic (Egypt): its own digits and decimal separator
        Locale.setDefault(new Locale("ar", "EG"));
        handler.Start();
        host.await("waiting");
        handler.StartEMVTransaction(12.5, "0840", 2);
        reader.insertChip("4761739001010119", "4912", "DEBIT", "CREDIT");
        host.await("inserted");
        host.await("select [DEBIT, CREDIT]");
        host.await("online");
        host.await("finished APPROVED");
        assertTrue(host.batch, host.batch.contains("9F0206000000001250") && host.batch.contains("8A023030"));
        // the terminal date went to the reader in ASCII digits
        assertTrue(host.batch, host.batch.matches(".*9A03[0-9]{6}.*"));
        handler.finalizeTransaction();
    }

    @Test
    public void aSaleOfNothingEndsAsAZeroTransactionAndAWholeUnitSaleIsApproved() throws Exception {
        handler.Start();
        host.await("waiting");
        reader.insertChip("4761739001010119", "4912", "DEBIT");
        host.await("finished ZERO_TRAN_EMV");
        handler.finalizeTransaction();
        handler.requestInsertCard();
        host.await("waiting");

        // whole units on a phone in Arabic (Egypt): the amount goes in ASCII digits
        Locale.setDefault(new Locale("ar", "EG"));
        handler.StartEMVTransaction(1234, "0818", 0);
        reader.insertChip("4761739001010119", "4912", "DEBIT");
        host.await("inserted");
        host.await("online");
        host.await("finished APPROVED");
    }

    static final class Host implements ReaderListener {
        final List<String> seen = new CopyOnWriteArrayList<String>();
        volatile String batch;

        void await(String event) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (!seen.contains(event) && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertTrue(event + " not in " + seen, seen.remove(event));
        }

        @Override public void onWaitingForCard() { seen.add("waiting"); }
        @Override public void onCardSwiped(String data) { seen.add("swiped " + data); }
        @Override public void onEMVInserted() { seen.add("inserted"); }
        @Override public void onEMVFinished(transactionResult result, String batchData) { batch = batchData; seen.add("finished " + result); }
        @Override public void onEvent(ReaderEvent event) { seen.add("event " + event); }
        @Override public void onConnectionChanged(boolean connected) { seen.add("connected " + connected); }
        @Override public void onBatteryStatus(int percent) { seen.add("battery " + percent); }
        @Override public String onProcessOnline(String data) { seen.add("online"); return "8A023030"; }
        @Override public int onSelectApplication(ArrayList<String> applications) { seen.add("select " + applications); return 1; }
        @Override public void onError() { seen.add("error"); }
    }
}
