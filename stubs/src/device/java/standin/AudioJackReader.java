package standin;

import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for an audio-jack card reader plugged into the phone (not the SDK). It takes its power
 * from a tone on one channel of the jack, reads the command pulses on the other channel (a long
 * pulse is a 0, a short one a 1; nine pulses a byte, low bit first, then parity) and answers
 * through the microphone line as alternating half-waves: slow by default (a 1 is 0.75 ms + 0.25
 * ms, a 0 is 2 x 0.25 ms), fast after a command with the high-speed prefix 00 00 00 02 (a 1 is
 * four half-waves of 4/44100 s, a 0 two of 10/44100 s). A reply frame is 25, its length, a key
 * byte, the payload's first byte, a second key byte and the rest of the payload, the payload
 * XORed with the product of the keys.
 */
public final class AudioJackReader {

    private static volatile AudioJackReader current;

    private final CardReader reader;
    private final int powerChannel;
    private final int minHz;
    private final int maxHz;
    private final Map<AudioTrack, TrackState> tracks = new WeakHashMap<AudioTrack, TrackState>();
    private volatile long poweredUntil;
    private volatile boolean fast;
    private short[] sending;
    private int sendingPos;

    /**
     * @param powerChannel the jack channel the reader takes power from: 0 left, 1 right
     * @param minHz lowest power tone the reader runs on
     * @param maxHz highest power tone the reader runs on
     */
    public AudioJackReader(CardReader reader, int powerChannel, int minHz, int maxHz) {
        this.reader = reader;
        this.powerChannel = powerChannel;
        this.minHz = minHz;
        this.maxHz = maxHz;
    }

    static AudioJackReader current() {
        return current;
    }

    /** Plugs the reader in; the phone gets the headset-plug broadcast. */
    public void plugIn(Context context) {
        current = this;
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                return microphone(record, buffer, offset, size);
            }
        });
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
    }

    public void unplug(Context context) {
        current = null;
        reader.setPowered(false);
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
    }

    /** Whether the reader is running on the phone's power tone now. */
    public boolean isPowered() {
        return System.nanoTime() < poweredUntil && reader.isPowered();
    }

    void heard(AudioTrack track, short[] data, int offset, int size, float left, float right) {
        TrackState state;
        synchronized (tracks) {
            state = tracks.get(track);
            if (state == null) {
                state = new TrackState();
                tracks.put(track, state);
            }
        }
        int channels = track.getChannelCount();
        float powerVolume = powerChannel == 0 ? left : right;
        float dataVolume = powerChannel == 0 ? right : left;
        int frames = 0;
        int crossings = 0;
        int peak = 0;
        int previous = 0;
        synchronized (state) {
            for (int i = 0; i < size; i++) {
                int channel = channels == 2 ? (int) ((state.written + i) % 2) : powerChannel;
                int sample = data[offset + i];
                if (channel == powerChannel) {
                    int v = (int) (sample * powerVolume);
                    if (frames > 0 && (v >= 0) != (previous >= 0)) {
                        crossings++;
                    }
                    previous = v;
                    peak = Math.max(peak, Math.abs(v));
                    frames++;
                }
                if (channel != powerChannel || channels == 1) {
                    state.feed((int) (sample * dataVolume));
                }
            }
            state.written += size;
        }
        double hz = frames == 0 ? 0 : crossings / 2.0 * track.getSampleRate() / frames;
        if (peak > 8000 && hz >= minHz && hz <= maxHz) {
            poweredUntil = System.nanoTime() + 150_000_000L;
            if (reader.setPowered(true)) {
                reader.send(CardReader.HELLO);
            }
        }
    }

    private void command(List<Integer> bytes) {
        // a lead 00, the command, its checksum and a closing 00
        if (bytes.size() < 4) {
            return;
        }
        List<Integer> cmd = bytes.subList(1, bytes.size() - 2);
        boolean highSpeed = cmd.size() > 4 && cmd.get(0) == 0 && cmd.get(1) == 0 && cmd.get(2) == 0
                && cmd.get(3) == 2;
        if (highSpeed) {
            cmd = cmd.subList(4, cmd.size());
        }
        if (!isPowered()) {
            return;
        }
        fast = highSpeed;
        StringBuilder sb = new StringBuilder();
        for (int b : cmd) {
            sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02x", b));
        }
        reader.command(sb.toString());
    }

    private int microphone(AudioRecord record, short[] buffer, int offset, int size) {
        int rate = record.getSampleRate();
        if (System.nanoTime() > poweredUntil) {
            reader.setPowered(false);
        }
        if (sending == null) {
            String out = reader.nextOutput();
            if (out != null) {
                sending = encode(out, rate, fast);
                sendingPos = 0;
            }
        }
        int n;
        if (sending != null) {
            n = Math.min(size, sending.length - sendingPos);
            System.arraycopy(sending, sendingPos, buffer, offset, n);
            sendingPos += n;
            if (sendingPos >= sending.length) {
                sending = null;
            }
        } else {
            n = Math.min(size, rate / 50);
            java.util.Arrays.fill(buffer, offset, offset + n, (short) 0);
        }
        long nanos = n * 1_000_000_000L / rate;
        try {
            Thread.sleep(nanos / 1_000_000, (int) (nanos % 1_000_000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return n;
    }

    /** One reply frame as the reader's line signal, sampled at the phone's record rate. */
    static short[] encode(String payload, int rate, boolean fast) {
        String[] tokens = payload.trim().split(" ");
        int k1 = 0x5a;
        int k3 = 0x03;
        int lrc = (k1 * k3) % 256;
        List<Integer> frame = new ArrayList<Integer>();
        frame.add(0x25);
        int length = tokens.length + 1;
        if (length < 255) {
            frame.add(length);
        } else {
            frame.add(255);
            frame.add(length - 255);
        }
        frame.add(k1);
        frame.add(Integer.parseInt(tokens[0], 16) ^ lrc);
        frame.add(k3);
        for (int i = 1; i < tokens.length; i++) {
            frame.add(Integer.parseInt(tokens[i], 16) ^ lrc);
        }
        List<Double> halfWaves = new ArrayList<Double>();
        for (int i = 0; i < 8; i++) {
            bit(halfWaves, 0, fast);
        }
        for (int b : frame) {
            for (int i = 0; i < 8; i++) {
                bit(halfWaves, (b >> i) & 1, fast);
            }
        }
        bit(halfWaves, 0, fast);
        bit(halfWaves, 0, fast);
        double total = 0;
        for (double h : halfWaves) {
            total += h;
        }
        int lead = rate / 100;
        int body = (int) Math.ceil(total * rate);
        short[] out = new short[lead + body + lead];
        int wave = 0;
        double end = halfWaves.get(0);
        for (int k = 0; k < body; k++) {
            double t = (k + 0.5) / rate;
            while (t > end && wave < halfWaves.size() - 1) {
                wave++;
                end += halfWaves.get(wave);
            }
            out[lead + k] = (short) (wave % 2 == 0 ? 12000 : -12000);
        }
        return out;
    }

    private static void bit(List<Double> halfWaves, int bit, boolean fast) {
        if (fast) {
            double t = (bit == 1 ? 4 : 10) / 44100.0;
            for (int i = 0; i < (bit == 1 ? 4 : 2); i++) {
                halfWaves.add(t);
            }
        } else {
            halfWaves.add(bit == 1 ? 0.00075 : 0.00025);
            halfWaves.add(0.00025);
        }
    }

    /** The command pulses heard on one track's data channel. */
    private final class TrackState {
        long written;
        Integer base;
        boolean inPulse;
        int run;
        final List<Integer> bits = new ArrayList<Integer>();

        void feed(int v) {
            if (base == null) {
                base = v;
            }
            boolean pulse = v - base >= 16384;
            if (pulse == inPulse) {
                run++;
            } else {
                if (inPulse) {
                    bits.add(run >= 8 ? 0 : 1);
                }
                inPulse = pulse;
                run = 1;
            }
            if (!inPulse && run == 20 && !bits.isEmpty()) {
                if (bits.size() % 9 == 0) {
                    List<Integer> bytes = new ArrayList<Integer>();
                    for (int i = 0; i < bits.size(); i += 9) {
                        int value = 0;
                        int parity = 0;
                        for (int k = 0; k < 8; k++) {
                            value |= bits.get(i + k) << k;
                            parity ^= bits.get(i + k);
                        }
                        if (parity != bits.get(i + 8)) {
                            bytes = null;
                            break;
                        }
                        bytes.add(value);
                    }
                    if (bytes != null) {
                        command(bytes);
                    }
                }
                bits.clear();
            }
        }
    }
}
