package com.symevan.emv;

import java.util.List;

/** What an EMV transaction asks the app while it runs. */
public interface EMVListener {

    /**
     * @param apps the candidate applications as JSON (priority, appPreName, appLabel, aid)
     * @return the index of the chosen one, or a negative number to let another listener choose
     */
    int onSelectApp(List<String> apps);

    /** The card's data has been read; true goes on with the transaction. */
    boolean onReadData();

    /** The card asks for a PIN of the given EMVConstants CVM type; null when none is given. */
    String onReadPin(int type, int tries);

    /** The transaction goes online: the host's answer, or null when there is none. */
    EMVResponse onSubmitData();

    /** The transaction was approved and is to be confirmed to the host. */
    void onConfirmData();

    /** An online approval did not complete on the card and is to be reversed. */
    void onReversalData();
}
