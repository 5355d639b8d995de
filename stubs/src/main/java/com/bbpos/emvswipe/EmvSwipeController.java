/*
 * Imitates the vendor controller over the shared static READER: tests plug it in, queue cards, and
 * set the battery level and busy count. Controllers registered by startAudio get the plug events.
 * Callbacks run in order on each controller's single-thread executor. checkCard takes one queued
 * card and remembers a chip card, which startEmv then drives on its own thread. That thread posts
 * each request and waits up to 10 seconds per step for the answer the app queues through
 * setAmount, sendTerminalTime and the other send or cancel methods.
 */
package com.bbpos.emvswipe;

import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the card-reader vendor's audio-jack SDK (not this SDK): the members, enums and
 * listener the bbpos plug-in uses, in front of a plain EMV and magstripe reader (READER) that a
 * test or an example plugs in, charges, and presents cards to. Every callback comes on the
 * controller's own thread, in the order a reader gives them.
 */
public class EmvSwipeController {

    public enum CheckCardResult { NONE, ICC, NOT_ICC, BAD_SWIPE, MCR }

    public enum EmvOption { START }

    public enum TransactionType { GOODS }

    public enum TransactionResult {
        APPROVED, DECLINED, CANCEL, TERMINATED, APPLICATION_BLOCKED, CAPK_FAIL, CARD_BLOCKED,
        CARD_NOT_SUPPORTED, CONDITION_NOT_SATISFIED, DEVICE_ERROR, INVALID_ICC_DATA,
        MISSING_MANDATORY_DATA, NO_EMV_APPS, NOT_ICC
    }

    public enum Error {
        CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_RESET, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT,
        INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR
    }

    public enum StartEmvResult { SUCCESS }

    public enum DisplayText { PLEASE_WAIT, APPROVED, DECLINED }

    public enum BatteryStatus { LOW, CRITICALLY_LOW }

    public enum NfcDataExchangeStatus { SUCCESS, FAIL }

    public interface EmvSwipeControllerListener {
        void onWaitingForCard();
        void onReturnCheckCardResult(CheckCardResult result, Hashtable<String, String> decodeData);
        void onRequestAdviceProcess(String advice);
        void onDevicePlugged();
        void onDeviceUnplugged();
        void onReturnCancelCheckCardResult(boolean cancelled);
        void onReturnEncryptPinResult(String pinBlock, String ksn);
        void onReturnEncryptDataResult(String encryptedData, String ksn);
        void onReturnStartEmvResult(StartEmvResult result, String ksn);
        void onReturnDeviceInfo(Hashtable<String, String> deviceInfo);
        void onReturnTransactionResult(TransactionResult result);
        void onReturnBatchData(String batchData);
        void onReturnTransactionLog(String log);
        void onReturnReversalData(String reversalData);
        void onReturnPowerOnIccResult(boolean success, String atr, String data, int sw12);
        void onReturnPowerOffIccResult(boolean success);
        void onReturnApduResult(boolean success, String apdu, int sw12);
        void onReturnApduResultWithPkcs7Padding(boolean success, String apduResponse);
        void onReturnEmvCardDataResult(boolean success, String emvData);
        void onReturnPowerOnNfcResult(boolean success, String atr, int sw12);
        void onReturnPowerOffNfcResult(boolean success);
        void onReturnNfcDataResult(NfcDataExchangeStatus status, String data, int sw12);
        void onReturnKsn(Hashtable<String, String> ksn);
        void onRequestSelectApplication(ArrayList<String> applications);
        void onRequestSetAmount();
        void onRequestPinEntry();
        void onRequestCheckServerConnectivity();
        void onRequestOnlineProcess(String tlv);
        void onRequestTerminalTime();
        void onRequestDisplayText(DisplayText displayText);
        void onRequestClearDisplay();
        void onRequestReferProcess(String pan);
        void onRequestFinalConfirm();
        void onBatteryLow(BatteryStatus batteryStatus);
        void onNoDeviceDetected();
        void onDeviceHere(boolean isHere);
        void onError(Error error);
        void onPowerDown();
    }

    /** The reader behind the audio jack. */
    public static final class Reader {
        private volatile boolean plugged;
        private volatile int battery = 85;
        private volatile int busy;
        private final BlockingQueue<String[]> cards = new LinkedBlockingQueue<String[]>();
        private final List<EmvSwipeController> controllers = new ArrayList<EmvSwipeController>();

        public synchronized void plugIn() {
            plugged = true;
            for (EmvSwipeController c : controllers) {
                c.post(() -> c.listener.onDevicePlugged());
            }
        }

        public synchronized void unplug() {
            plugged = false;
            for (EmvSwipeController c : controllers) {
                c.post(() -> c.listener.onDeviceUnplugged());
            }
        }

        public void setBattery(int percent) {
            battery = percent;
        }

        /** The next so many card checks answer that the reader is busy. */
        public void busyFor(int checks) {
            busy = checks;
        }

        public void swipe(String ksn, String encTrack2, String encTrack1) {
            cards.add(new String[] {"MCR", ksn, encTrack2, encTrack1});
        }

        public void badSwipe() {
            cards.add(new String[] {"BAD_SWIPE"});
        }

        /** A chip card: its PAN, expiry (YYMM), and the labels of its applications. */
        public void insertChip(String pan, String expiry, String... applications) {
            String[] card = new String[3 + applications.length];
            card[0] = "ICC";
            card[1] = pan;
            card[2] = expiry;
            System.arraycopy(applications, 0, card, 3, applications.length);
            cards.add(card);
        }

        public void clear() {
            cards.clear();
            busy = 0;
        }
    }

    public static final Reader READER = new Reader();

    private final EmvSwipeControllerListener listener;
    private final ExecutorService thread = Executors.newSingleThreadExecutor();
    private final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<Object[]>();
    private volatile boolean audio;
    private volatile String[] chip;

    public EmvSwipeController(Context context, EmvSwipeControllerListener listener) {
        this.listener = listener;
    }

    private void post(Runnable callback) {
        thread.execute(callback);
    }

    public void startAudio() {
        audio = true;
        synchronized (READER) {
            if (!READER.controllers.contains(this)) {
                READER.controllers.add(this);
            }
        }
        post(() -> {
            if (READER.plugged) {
                listener.onDevicePlugged();
            } else {
                listener.onNoDeviceDetected();
            }
        });
    }

    public void stopAudio() {
        audio = false;
        synchronized (READER) {
            READER.controllers.remove(this);
        }
    }

    public void resetEmvSwipeController() {
        answers.clear();
        chip = null;
    }

    public void isDeviceHere() {
        post(() -> listener.onDeviceHere(audio && READER.plugged));
    }

    public void getDeviceInfo() {
        post(() -> {
            Hashtable<String, String> info = new Hashtable<String, String>();
            info.put("batteryPercentage", READER.battery + "%");
            listener.onReturnDeviceInfo(info);
        });
    }

    /** Waits about a second for a card, then reports it, or NONE. */
    public void checkCard() {
        post(() -> {
            if (READER.busy > 0) {
                READER.busy--;
                listener.onError(Error.DEVICE_BUSY);
                return;
            }
            listener.onWaitingForCard();
            String[] card;
            try {
                card = READER.cards.poll(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (card == null) {
                listener.onReturnCheckCardResult(CheckCardResult.NONE, null);
            } else if (card[0].equals("MCR")) {
                Hashtable<String, String> data = new Hashtable<String, String>();
                data.put("ksn", card[1]);
                data.put("encTrack2", card[2]);
                data.put("encTrack1", card[3]);
                listener.onReturnCheckCardResult(CheckCardResult.MCR, data);
            } else if (card[0].equals("ICC")) {
                chip = card;
                listener.onReturnCheckCardResult(CheckCardResult.ICC, null);
            } else {
                listener.onReturnCheckCardResult(CheckCardResult.BAD_SWIPE, null);
            }
        });
    }

    /**
     * The chip transaction: amount, application choice, terminal time, server check, online
     * authorisation (approved when the host answers with response code 00, 8A023030), final
     * confirmation, batch data and the result.
     */
    public void startEmv(EmvOption option) {
        final String[] card = chip;
        new Thread(() -> runEmv(card), "emv").start();
    }

    private void runEmv(String[] card) {
        // The KSN here is a fixed value, whereas a real reader reports its own.
        post(() -> listener.onReturnStartEmvResult(StartEmvResult.SUCCESS, "ffff9876543210e00002"));
        post(() -> listener.onRequestSetAmount());
        Object[] amount = answer();
        if (amount == null || amount[0].equals("cancelSetAmount")) {
            return;
        }
        String value = (String) amount[1];
        if (!value.matches("\\d+(\\.\\d+)?")) {
            post(() -> listener.onError(Error.INPUT_INVALID_FORMAT));
            return;
        }
        long minor = Math.round(Double.parseDouble(value) * 100);
        if (card.length > 4) {
            ArrayList<String> apps = new ArrayList<String>();
            for (int i = 3; i < card.length; i++) {
                apps.add(card[i]);
            }
            post(() -> listener.onRequestSelectApplication(apps));
            Object[] choice = answer();
            if (choice == null || choice[0].equals("cancelSelectApplication")) {
                post(() -> listener.onReturnTransactionResult(TransactionResult.CANCEL));
                return;
            }
        }
        post(() -> listener.onRequestTerminalTime());
        Object[] time = answer();
        post(() -> listener.onRequestCheckServerConnectivity());
        Object[] server = answer();
        if (time == null || server == null) {
            return;
        }
        // This online TLV holds only the PAN, expiry, amount and date from the inserted card,
        // fewer tags than a real card's online request. A 15-digit PAN gets an F pad to fill 8
        // bytes, and an amount of 12.34 becomes 9F0206000000001234.
        String tlv = "5A" + String.format("%02X", (card[1].length() + 1) / 2) + (card[1].length() % 2 == 0 ? card[1] : card[1] + "F")
                + "5F2402" + card[2] + "9F0206" + String.format(Locale.ROOT, "%012d", minor) + "9A03" + ((String) time[1]).substring(0, 6);
        if (Boolean.TRUE.equals(server[1])) {
            post(() -> listener.onRequestOnlineProcess(tlv));
            Object[] online = answer();
            boolean approved = online != null && online[1] != null && ((String) online[1]).toUpperCase(Locale.ROOT).contains("8A023030");
            post(() -> listener.onRequestFinalConfirm());
            Object[] confirm = answer();
            boolean confirmed = confirm != null && Boolean.TRUE.equals(confirm[1]);
            post(() -> listener.onReturnBatchData(tlv + (approved ? "8A023030" : "8A023035")));
            TransactionResult result = !confirmed ? TransactionResult.TERMINATED
                    : approved ? TransactionResult.APPROVED : TransactionResult.DECLINED;
            post(() -> listener.onReturnTransactionResult(result));
        } else {
            post(() -> listener.onReturnTransactionResult(TransactionResult.DECLINED));
        }
    }

    private Object[] answer() {
        try {
            return answers.poll(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType type) {
        answers.add(new Object[] {"setAmount", amount, cashbackAmount, currencyCode});
    }

    public void cancelSetAmount() {
        answers.add(new Object[] {"cancelSetAmount"});
    }

    /**
     * The index is queued but never read, so only a cancel changes the run here, whereas the
     * vendor SDK goes on with the chosen application.
     */
    public void selectApplication(int index) {
        answers.add(new Object[] {"selectApplication", index});
    }

    public void cancelSelectApplication() {
        answers.add(new Object[] {"cancelSelectApplication"});
    }

    public void sendServerConnectivity(boolean connected) {
        answers.add(new Object[] {"sendServerConnectivity", connected});
    }

    public void sendOnlineProcessResult(String tlv) {
        answers.add(new Object[] {"sendOnlineProcessResult", tlv});
    }

    public void sendTerminalTime(String yyMMddHHmmss) {
        answers.add(new Object[] {"sendTerminalTime", yyMMddHHmmss});
    }

    public void sendFinalConfirmResult(boolean confirmed) {
        answers.add(new Object[] {"sendFinalConfirmResult", confirmed});
    }
}
