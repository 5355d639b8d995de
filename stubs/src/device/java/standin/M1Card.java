package standin;

/**
 * Stand-in for a MIFARE Classic card (not the SDK): 1K (16 sectors of 4 blocks) or 4K (32 sectors
 * of 4 blocks, then 8 of 16), each sector's last block its trailer (key A, access bits, key B).
 * Blocks are read and written only in the sector last authenticated; a wrong key undoes it.
 */
public class M1Card {

    /** The key a new card's sectors have, and the one a reader tries by itself. */
    public static final String TRANSPORT_KEY = "ffffffffffff";

    private final byte[][] blocks;
    private int authenticated = -1;

    /** @param blockCount 64 for a 1K card, 256 for a 4K card */
    public M1Card(int blockCount) {
        blocks = new byte[blockCount][16];
        for (int sector = 0; sector <= sectorOf(blockCount - 1); sector++) {
            setKeys(sector, TRANSPORT_KEY, TRANSPORT_KEY);
        }
    }

    public static int sectorOf(int block) {
        return block < 128 ? block / 4 : 32 + (block - 128) / 16;
    }

    private static int trailerOf(int sector) {
        return sector < 32 ? sector * 4 + 3 : 128 + (sector - 32) * 16 + 15;
    }

    /** The first block of a sector. */
    public static int firstBlockOf(int sector) {
        return sector < 32 ? sector * 4 : 128 + (sector - 32) * 16;
    }

    public synchronized void setKeys(int sector, String keyA, String keyB) {
        blocks[trailerOf(sector)] = CardReader.bytes(keyA + "ff078069" + keyB);
    }

    public synchronized boolean authenticate(int sector, boolean keyB, String key) {
        String trailer = CardReader.hex(blocks[trailerOf(sector)]);
        authenticated = (keyB ? trailer.substring(20, 32) : trailer.substring(0, 12)).equalsIgnoreCase(key) ? sector : -1;
        return authenticated >= 0;
    }

    /** The block, or null outside the sector last authenticated. */
    public synchronized byte[] read(int block) {
        return sectorOf(block) == authenticated ? blocks[block].clone() : null;
    }

    public synchronized boolean write(int block, byte[] data) {
        if (sectorOf(block) != authenticated) {
            return false;
        }
        blocks[block] = java.util.Arrays.copyOf(data, 16);
        return true;
    }

    /** The value a value block holds. */
    public synchronized int value(int block) {
        return valueOf(blocks[block]);
    }

    /** Writes a value block: the value (4 bytes, lowest first), its inverse, the value, the address. */
    public synchronized boolean writeValue(int block, int value) {
        byte[] out = new byte[16];
        for (int i = 0; i < 4; i++) {
            out[i] = (byte) (value >> (8 * i));
            out[i + 4] = (byte) ~out[i];
            out[i + 8] = out[i];
        }
        out[12] = (byte) block;
        out[13] = (byte) ~block;
        out[14] = (byte) block;
        out[15] = (byte) ~block;
        return write(block, out);
    }

    /** Whether the block holds a value in the value-block layout. */
    public synchronized boolean isValue(int block) {
        byte[] b = blocks[block];
        for (int i = 0; i < 4; i++) {
            if (b[i] != b[i + 8] || b[i] != (byte) ~b[i + 4]) {
                return false;
            }
        }
        return true;
    }

    static int valueOf(byte[] b) {
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }
}
