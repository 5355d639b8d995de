package standin;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the phone's audio output (not the SDK): lets the plugged-in audio-jack reader hear
 * what the SDK plays through 16-bit AudioTracks, with each channel's volume, at the pace a real
 * track plays it.
 */
@Implements(AudioTrack.class)
public class ShadowSignalTrack extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;

    private volatile float left = 1f;
    private volatile float right = 1f;

    @Implementation
    protected void native_setVolume(float leftVolume, float rightVolume) {
        left = leftVolume;
        right = rightVolume;
    }

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format,
            boolean blocking) {
        AudioJackReader jack = AudioJackReader.current();
        if (jack != null) {
            jack.heard(track, data, offset, size, left, right);
        }
        long nanos = size * 1_000_000_000L / (track.getChannelCount() * (long) track.getSampleRate());
        try {
            Thread.sleep(nanos / 1_000_000, (int) (nanos % 1_000_000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }
}
