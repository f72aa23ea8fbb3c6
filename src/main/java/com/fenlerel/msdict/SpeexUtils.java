package com.fenlerel.msdict;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.IOException;
import java.io.InputStream;

import org.gagravarr.ogg.OggFile;
import org.gagravarr.speex.SpeexAudioData;
import org.gagravarr.speex.SpeexFile;
import org.gagravarr.speex.SpeexInfo;
import org.xiph.speex.SpeexDecoder;

/**
 * Plays pronunciation audio of encoding 2. The stream is an Ogg Speex file; it is decoded to
 * 16-bit PCM at the rate, mode and channels its header gives.
 */
public class SpeexUtils {

    /**
     * Plays the whole stream and returns the stopped track; an unreadable stream plays what was
     * decoded before the error, or nothing (and returns null) when it is not Ogg Speex.
     */
    public static AudioTrack createAudioTrack(InputStream audio) {
        AudioTrack track = null;
        try {
            SpeexFile speex = new SpeexFile(new OggFile(audio));
            SpeexInfo info = speex.getInfo();
            SpeexDecoder decoder = new SpeexDecoder();
            decoder.init(info.getMode(), info.getSampleRate(), info.getNumChannels(), false);
            int config = info.getNumChannels() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int min = AudioTrack.getMinBufferSize(info.getSampleRate(), config, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, info.getSampleRate(), config,
                    AudioFormat.ENCODING_PCM_16BIT, min, AudioTrack.MODE_STREAM);
            track.play();
            for (SpeexAudioData packet; (packet = speex.getNextAudioPacket()) != null; ) {
                decoder.processData(packet.getData(), 0, packet.getData().length);
                for (int i = 1; i < info.getFramesPerPacket(); i++) {
                    decoder.processData(false);
                }
                byte[] pcm = new byte[decoder.getProcessedDataByteSize()];
                track.write(pcm, 0, decoder.getProcessedData(pcm, 0));
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (track != null) {
            track.stop();
            track.release();
        }
        return track;
    }
}
