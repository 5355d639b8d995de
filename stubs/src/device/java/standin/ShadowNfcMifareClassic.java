package standin;

import android.nfc.tech.MifareClassic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

/** Stand-in for the phone's MIFARE Classic link (not the SDK): the calls reach the card in the NFC field. */
@Implements(MifareClassic.class)
public class ShadowNfcMifareClassic extends ShadowBasicTagTechnology {

    @RealObject
    private MifareClassic realMifare;

    private M1Card card() {
        return (M1Card) NfcField.cardOf(realMifare.getTag());
    }

    @Implementation
    protected void setTimeout(int timeout) {
    }

    @Implementation
    protected boolean authenticateSectorWithKeyA(int sector, byte[] key) {
        return card().authenticate(sector, false, CardReader.hex(key));
    }

    @Implementation
    protected boolean authenticateSectorWithKeyB(int sector, byte[] key) {
        return card().authenticate(sector, true, CardReader.hex(key));
    }

    @Implementation
    protected byte[] readBlock(int block) throws IOException {
        byte[] data = card().read(block);
        if (data == null) {
            throw new IOException("Transceive failed");
        }
        return data;
    }

    @Implementation
    protected void writeBlock(int block, byte[] data) throws IOException {
        if (!card().write(block, data)) {
            throw new IOException("Transceive failed");
        }
    }
}
