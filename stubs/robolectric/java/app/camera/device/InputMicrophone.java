package app.camera.device;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the phone's microphone (host runs only; StartScreen.installDevice installs it):
 * Robolectric's AudioRecord hands back every read at once, so audio stamped by the samples read
 * ran far ahead of the recording. Here a record delivers silence in real time at its sample rate
 * and channel count (16-bit PCM): a blocking read returns once the samples that it fills have
 * been captured since the record's first read; a non-blocking read returns those captured so far.
 */
public final class InputMicrophone {
    private InputMicrophone() {
    }

    public static void install() {
        // Robolectric asks for the source at every read: each record keeps its own clock.
        Map<AudioRecord, Source> sources = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, Source::new));
    }

    private static final class Source implements ShadowAudioRecord.AudioRecordSource {
        private final int frameBytes;
        private final long bytesPerSecond;
        private long startNanos = -1L;
        private long deliveredBytes;

        Source(AudioRecord record) {
            frameBytes = 2 * record.getChannelCount();
            bytesPerSecond = (long) frameBytes * record.getSampleRate();
        }

        @Override
        public synchronized int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            long now = System.nanoTime();
            if (startNanos < 0) {
                startNanos = now;
            }
            // Whole frames (a 16-bit sample of every channel).
            int size = sizeInBytes - sizeInBytes % frameBytes;
            if (!isBlocking) {
                long captured = (now - startNanos) * bytesPerSecond / 1_000_000_000L;
                size = (int) Math.min(size, Math.max(0L, captured - deliveredBytes));
                size -= size % frameBytes;
            } else {
                long due = startNanos + (deliveredBytes + size) * 1_000_000_000L / bytesPerSecond;
                try {
                    while (System.nanoTime() < due) {
                        Thread.sleep(Math.max(1L, (due - System.nanoTime()) / 1_000_000L));
                    }
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return AudioRecord.ERROR_DEAD_OBJECT;
                }
            }
            Arrays.fill(audioData, offsetInBytes, offsetInBytes + size, (byte) 0);
            deliveredBytes += size;
            return size;
        }
    }
}
