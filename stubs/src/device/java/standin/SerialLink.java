package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a POS reader on a serial line (not the SDK): the CardReader in TPOS framing at the
 * other end of a device node, talking at one line speed; opened at another speed the line is
 * noise and the reader hears nothing.
 */
public final class SerialLink {

    private static final Map<String, SerialLink> LINKS = new ConcurrentHashMap<String, SerialLink>();

    private final CardReader reader;
    private final int speed;
    private ByteLine toReader;
    private ByteLine toPhone;
    private SppLink link;

    private SerialLink(CardReader reader, int speed) {
        this.reader = reader;
        this.speed = speed;
    }

    /** Puts the reader behind the device node. */
    public static SerialLink at(String devicePath, CardReader reader, int speed) {
        SerialLink link = new SerialLink(reader, speed);
        LINKS.put(devicePath, link);
        return link;
    }

    static SerialLink of(String devicePath) {
        return LINKS.get(devicePath);
    }

    synchronized void open(int baudrate) {
        close();
        toReader = new ByteLine();
        toPhone = new ByteLine();
        if (baudrate == speed) {
            link = new SppLink(reader, true).attach(toReader.input, toPhone.output);
        }
    }

    synchronized InputStream phoneInput() {
        return toPhone.input;
    }

    synchronized OutputStream phoneOutput() {
        return toReader.output;
    }

    synchronized void close() {
        if (link != null) {
            link.detach();
            link = null;
        }
        if (toReader != null) {
            toReader.close();
            toPhone.close();
        }
    }
}
