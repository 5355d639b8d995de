/*
 * Runs a chip sale through EMVSwipeHandler against the reader held in EmvSwipeController.READER,
 * under Robolectric, printing every listener callback. Two latches set the order of the steps. The
 * waiting latch opens in onWaitingForCard, so the transaction starts only once the handler asks
 * for a card. The finished latch opens in onEMVFinished, so finalizeTransaction runs after the
 * result has arrived.
 */
package com.symevan.example;

import com.bbpos.emvswipe.EmvSwipeController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.valvovo.hardware.reader.IReaderHandler;
import ru.valvovo.hardware.reader.ReaderListener;
import ru.valvovo.hardware.reader.bbpos.EMVSwipeHandler;

/**
 * The host app's part with the bbpos reader plug-in: create the handler with a ReaderListener,
 * start it, run a sale on a chip card and print what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void chipSale() throws Exception {
        // the reader plugged into the phone
        EmvSwipeController.READER.clear();
        EmvSwipeController.READER.setBattery(72);
        EmvSwipeController.READER.plugIn();

        final CountDownLatch waiting = new CountDownLatch(1);
        final CountDownLatch finished = new CountDownLatch(1);
        IReaderHandler reader = new EMVSwipeHandler(RuntimeEnvironment.getApplication(), new ReaderListener() {
            @Override public void onWaitingForCard() { System.out.println("insert or swipe a card"); waiting.countDown(); }
            @Override public void onCardSwiped(String data) { System.out.println("swiped: " + data); }
            @Override public void onEMVInserted() { System.out.println("chip card inserted"); }
            @Override public void onEMVFinished(transactionResult result, String batchData) {
                System.out.println("result: " + result + ", batch data " + batchData);
                finished.countDown();
            }
            @Override public void onEvent(ReaderEvent event) { System.out.println("event: " + event); }
            @Override public void onConnectionChanged(boolean connected) { System.out.println("reader connected: " + connected); }
            @Override public void onBatteryStatus(int percent) { System.out.println("battery " + percent + "%"); }
            // The returned string goes back to the handler as the online authorisation reply; here
            // it is a fixed value, so no server is contacted.
            @Override public String onProcessOnline(String data) {
                System.out.println("authorising online: " + data);
                return "8A023030";
            }
            // The return value is an index into applications, so 0 picks the first entry.
            @Override public int onSelectApplication(ArrayList<String> applications) {
                System.out.println("applications " + applications + ", taking the first");
                return 0;
            }
            @Override public void onError() { System.out.println("reader error"); }
        });
        reader.Start();
        // await returns false after 10 seconds with no card prompt, and that result is ignored, so
        // the sale starts anyway; the same holds for the wait on finished below.
        waiting.await(10, TimeUnit.SECONDS);
        System.out.println("sale of 25.00 (840)");
        // The transaction is started before the chip is inserted, so the insertion arrives while
        // the sale is running; the amount and code match the line printed above.
        reader.StartEMVTransaction(25.0, "0840", 2);
        EmvSwipeController.READER.insertChip("4761739001010119", "4912", "VISA DEBIT", "VISA CREDIT");
        finished.await(10, TimeUnit.SECONDS);
        // The order is finalize, then Stop, then unplug, so the handler is shut down before the
        // reader goes away.
        reader.finalizeTransaction();
        reader.Stop();
        EmvSwipeController.READER.unplug();
    }
}
