package standin;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the phone's NFC field (not the SDK): the cards that tags stand for. A tag of an
 * ISO-DEP card passes APDUs to its IcCard; a MIFARE Classic tag reaches its M1Card.
 */
public final class NfcField {

    private static final Map<String, Object> CARDS = new ConcurrentHashMap<String, Object>();

    private NfcField() {
    }

    /** A tag for a chip card that answers APDUs. */
    public static Tag present(byte[] id, IcCard card) {
        CARDS.put(CardReader.hex(id), card);
        return tag(id, new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()});
    }

    /** A tag for a MIFARE Classic card, 1K or 4K by its block count. */
    public static Tag present(byte[] id, M1Card card, boolean fourK) {
        CARDS.put(CardReader.hex(id), card);
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) (fourK ? 0x18 : 0x08));
        nfcA.putByteArray("atqa", new byte[] {fourK ? (byte) 0x02 : (byte) 0x04, 0});
        return tag(id, new int[] {TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC}, new Bundle[] {nfcA, new Bundle()});
    }

    static Object cardOf(Tag tag) {
        return CARDS.get(CardReader.hex(tag.getId()));
    }

    private static Tag tag(byte[] id, int[] techs, Bundle[] extras) {
        return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, id), ClassParameter.from(int[].class, techs),
                ClassParameter.from(Bundle[].class, extras), ClassParameter.from(long.class, 0L));
    }
}
