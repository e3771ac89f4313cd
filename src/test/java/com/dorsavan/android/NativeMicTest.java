/*
 * Checks the window.NativeMic bridge: start records from AudioRecord, stop returns all that was
 * captured as a Base64 WAV, and isAvailable follows the RECORD_AUDIO permission. Microphone feeds
 * Robolectric's AudioRecord a fixed 10000-byte pattern. The test waits until all of it has been
 * read, then compares the WAV body byte for byte. The source is cleared after each test because
 * ShadowAudioRecord keeps it statically.
 */
package com.dorsavan.android;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeMicTest {

    /** The microphone: hands out a bounded amount of PCM, then nothing. */
    private static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        final byte[] pcm = new byte[10000];
        /**
         * volatile because the reads that advance it and the test's polling loop run on different
         * threads.
         */
        volatile int delivered;

        Microphone() {
            for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (i * 7);
        }

        @Override
        public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            // Hands out at most what is left, so once all 10000 bytes are out every read returns
            // 0.
            int n = Math.min(sizeInBytes, pcm.length - delivered);
            System.arraycopy(pcm, delivered, audioData, offsetInBytes, n);
            delivered += n;
            return n;
        }
    }

    @After
    public void unplug() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordsWhatTheMicrophoneDeliversAsA16kMonoWav() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Host.start();
        NativeMicPlugin mic = (NativeMicPlugin) Host.bridge(activity, "NativeMic");
        Microphone microphone = new Microphone();
        ShadowAudioRecord.setSource(microphone);

        assertTrue(mic.isAvailable());
        mic.start();
        assertTrue(mic.isRecording());
        // A second start while recording must not restart the capture, or the WAV would lose the
        // bytes already read.
        mic.start(); // ignored: the recording goes on
        // Polls up to 500 times at 10 ms, about five seconds, until the whole pattern has been
        // read.
        for (int i = 0; i < 500 && microphone.delivered < microphone.pcm.length; i++) Thread.sleep(10);
        byte[] wav = Base64.decode(mic.stop(), Base64.DEFAULT);
        assertFalse(mic.isRecording());

        ByteBuffer header = ByteBuffer.wrap(wav, 0, 44).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // The RIFF size counts the 36 header bytes after this field plus the data: 36 + 10000 =
        // 10036.
        assertEquals(36 + microphone.pcm.length, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
        assertEquals(1, header.getShort(20));        // PCM
        assertEquals(1, header.getShort(22));        // mono
        assertEquals(16000, header.getInt(24));
        // 16000 samples per second × 1 channel × 2 bytes = 32000.
        assertEquals(32000, header.getInt(28));      // bytes per second
        assertEquals(16, header.getShort(34));       // bits per sample
        assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
        assertEquals(microphone.pcm.length, header.getInt(40));
        assertArrayEquals(microphone.pcm, Arrays.copyOfRange(wav, 44, wav.length));

        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        // The listener released at stop must be the one that requested focus at start, so the
        // focus is given back.
        assertSame(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void stopWithoutStartGivesNothingAndAvailabilityFollowsThePermission() {
        MainActivity activity = Host.start();
        NativeMicPlugin mic = (NativeMicPlugin) Host.bridge(activity, "NativeMic");
        // RECORD_AUDIO is not granted here, so isAvailable is false, and stop without start
        // returns an empty string, not an empty WAV.
        assertFalse(mic.isAvailable());
        assertEquals("", mic.stop());
    }
}
