package mobile.android.emvl2test.activity;

/**
 * Stand-in for the contactless kernel vendor's callback interface (not this SDK): how the kernel
 * reaches the card.
 */
public interface TransAPDU {

    /** One command APDU to the card; its response APDU (data and status word), or null. */
    byte[] onTransmitApdu(byte[] capdu);

    /** Where the kernel keeps its data files. */
    String onGetDataPath();
}
