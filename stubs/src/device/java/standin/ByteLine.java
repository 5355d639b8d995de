package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

/** One direction of a serial line: what is written to its output can be read from its input. */
final class ByteLine {

    private final LinkedBlockingQueue<Integer> bytes = new LinkedBlockingQueue<Integer>();
    private volatile boolean closed;

    final OutputStream output = new OutputStream() {
        @Override
        public void write(int b) {
            if (!closed) {
                bytes.add(b & 0xff);
            }
        }
    };

    final InputStream input = new InputStream() {
        @Override
        public int read() {
            try {
                while (!closed) {
                    Integer b = bytes.poll(50, java.util.concurrent.TimeUnit.MILLISECONDS);
                    if (b != null) {
                        return b;
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return -1;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) {
            int first = read();
            if (first < 0) {
                return -1;
            }
            buffer[offset] = (byte) first;
            int n = 1;
            while (n < length && !bytes.isEmpty()) {
                buffer[offset + n++] = (byte) (int) bytes.poll();
            }
            return n;
        }

        @Override
        public int available() {
            return bytes.size();
        }

        @Override
        public void close() {
            closed = true;
        }
    };

    void close() {
        closed = true;
    }
}
