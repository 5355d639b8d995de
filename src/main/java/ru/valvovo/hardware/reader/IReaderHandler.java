package ru.valvovo.hardware.reader;

/** A card reader as the host app drives it. */
public interface IReaderHandler {

    void Stop();

    void Start();

    void pause();

    void resume();

    boolean isConnected();

    void setAcceptEMV(boolean acceptEMV);

    void setCurrencyName(String currencyName);

    void SetListener(ReaderListener listener);

    void StartEMVTransaction(double amount, String currency, int decimalsCount);

    boolean EMVSupported();

    boolean requestSignForEMV();

    boolean requestSignForSwipe();

    boolean isWireless();

    boolean canDetectChip();

    boolean isPinInputSupported();

    void startAutoConfig();

    void finalizeTransaction();

    void requestInsertCard();

    void requestPin();

    void cancelRequestPin();
}
