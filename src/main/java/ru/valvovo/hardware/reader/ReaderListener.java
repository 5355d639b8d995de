package ru.valvovo.hardware.reader;

import java.util.ArrayList;

/** What a reader tells the host app. */
public interface ReaderListener {

    enum ReaderEvent {
        BAD_SWIPE, LOW_BATTERY
    }

    /** How a card transaction ended. */
    enum transactionResult {
        ERROR, NOT_ICC, ZERO_TRAN_EMV, APPROVED, DECLINED, CANCEL, TERMINATED, APPLICATION_BLOCKED,
        CAPK_FAIL, CARD_BLOCKED, CARD_NOT_SUPPORTED, CONDITION_NOT_SATISFIED, DEVICE_ERROR,
        INVALID_ICC_DATA, MISSING_MANDATORY_DATA, NO_EMV_APPS, CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_RESET,
        DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT, INPUT_ZERO_VALUES, INPUT_INVALID,
        CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR
    }

    void onWaitingForCard();

    /** A swiped card: the KSN, the encrypted track 2, ";" and the encrypted track 1. */
    void onCardSwiped(String data);

    void onEMVInserted();

    /** The chip transaction's end, with the batch data when the reader gave any. */
    void onEMVFinished(transactionResult result, String batchData);

    void onEvent(ReaderEvent event);

    void onConnectionChanged(boolean connected);

    void onBatteryStatus(int percent);

    /** The online authorisation: the card's request in, the host's answer out. */
    String onProcessOnline(String data);

    /** The application to use, by index; 9999 cancels. */
    int onSelectApplication(ArrayList<String> applications);

    void onError();
}
