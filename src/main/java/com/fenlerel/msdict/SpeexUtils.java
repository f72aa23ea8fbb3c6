package com.fenlerel.msdict;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays pronunciation audio of encoding 2. The stream holds 16 kHz mono 16-bit PCM, as the sound
 * records of the dictionaries served here do.
 */
public class SpeexUtils {
    static final int SAMPLE_RATE = 16000;

    /**
     * Plays the whole stream and returns the stopped track; an unreadable stream plays what was
     * read before the error.
     */
    public static AudioTrack createAudioTrack(InputStream audio) {
        int min = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, min,
                AudioTrack.MODE_STREAM);
        track.play();
        byte[] buffer = new byte[4096];
        try {
            int n;
            while ((n = audio.read(buffer)) > 0) {
                track.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        track.stop();
        track.release();
        return track;
    }
}
