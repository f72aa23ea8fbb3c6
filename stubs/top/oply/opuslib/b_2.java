package top.oply.opuslib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import io.github.jaredmdobson.concentus.OpusDecoder;

import java.io.File;

import org.gagravarr.opus.OpusAudioData;
import org.gagravarr.opus.OpusFile;

/**
 * Stand-in for the Opus player library's shared player (the library is not served by any
 * registry). f(path) decodes the Ogg Opus file with a served decoder and writes the PCM (48 kHz,
 * 16-bit) to an AudioTrack from a worker thread, then reports the end of playback to the listener;
 * a file that can't be read or decoded reports nothing. d() is true while that runs.
 */
public class b_2 {
    private static final int RATE = 48000, MAX_FRAME = 5760;
    private static final b_2 instance = new b_2();
    private a_2 listener;
    private volatile Thread worker;

    public static b_2 c() {
        return instance;
    }

    /** True while a file is playing. */
    public boolean d() {
        return worker != null;
    }

    public void h(a_2 listener) {
        this.listener = listener;
    }

    public void f(String path) {
        final a_2 done = listener;
        worker = new Thread(() -> {
            boolean played = false;
            try (OpusFile opus = new OpusFile(new File(path))) {
                int channels = opus.getInfo().getNumChannels();
                OpusDecoder decoder = new OpusDecoder(RATE, channels);
                int config = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, config,
                        AudioFormat.ENCODING_PCM_16BIT,
                        AudioTrack.getMinBufferSize(RATE, config, AudioFormat.ENCODING_PCM_16BIT),
                        AudioTrack.MODE_STREAM);
                track.play();
                byte[] pcm = new byte[MAX_FRAME * channels * 2];
                for (OpusAudioData packet; (packet = opus.getNextAudioPacket()) != null; ) {
                    byte[] data = packet.getData();
                    int samples = decoder.decode(data, 0, data.length, pcm, 0, MAX_FRAME, false);
                    track.write(pcm, 0, samples * channels * 2);
                }
                track.stop();
                track.release();
                played = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            worker = null;
            if (played && done != null) {
                done.a();
            }
        });
        worker.start();
    }
}
