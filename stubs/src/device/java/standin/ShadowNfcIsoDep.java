package standin;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

/** Stand-in for the phone's ISO-DEP link (not the SDK): APDUs go to the card in the NFC field. */
@Implements(IsoDep.class)
public class ShadowNfcIsoDep extends ShadowIsoDep {

    @RealObject
    private IsoDep realIsoDep;

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        Tag tag = realIsoDep.getTag();
        Object card = tag == null ? null : NfcField.cardOf(tag);
        if (!(card instanceof IcCard)) {
            return super.transceive(data);
        }
        return CardReader.bytes(((IcCard) card).transmit(CardReader.hex(data)));
    }
}
