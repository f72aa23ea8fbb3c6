package com.fenlerel.msdict;

import android.content.Context;

import com.google.common.io.ByteStreams;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import top.oply.opuslib.a_2;
import top.oply.opuslib.b_2;

/**
 * Plays an encoded audio stream and reports its progress through an optional TaskCallback.
 */
public class OpusAudioPlayer {
    /**
     * Overwrites files/temp/buffer.opus with the stream. Errors are printed and false is returned.
     */
    private static boolean saveTempAudio(Context context, InputStream audio) {
        File path = new File(context.getFilesDir(), "temp");
        if (!path.exists()) {
            path.mkdir();
        }

        try {
            File audioBuffer = new File(path, "buffer.opus");
            DataOutputStream outStream = new DataOutputStream(new FileOutputStream(audioBuffer));
            try {
                ByteStreams.copy(audio, outStream);
                outStream.flush();
            } finally {
                outStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private static void deleteTempAudio(Context context) {
        File path = new File(context.getFilesDir(), "temp");
        if (path.exists()) {
            try {
                File audioBuffer = new File(path, "buffer.opus");
                if (audioBuffer.exists()) {
                    audioBuffer.delete();
                }
            } catch (Exception e) {
            }
        }
    }

    // Encoding 2 is played as Speex, encoding 3 as Opus; anything else is not handled.
    public static boolean playAudio(Context context, int encoding, InputStream audio, TaskHelper.TaskCallback callback) {
        boolean success = false;
        if (encoding == 2) {
            // The callback is called in a fixed order: onPlaybackStarting before playback starts, then
            // onSuccess after createAudioTrack returns.
            if (callback != null) {
                callback.onPlaybackStarting();
            }
            SpeexUtils.createAudioTrack(audio);
            if (callback != null) {
                callback.onSuccess();
            }
            success = true;
        }
        else if (encoding == 3) {
            // When b_2.c().d() is true, nothing is written and only onDone is called.
            if (!b_2.c().d()) {
                if (!saveTempAudio(context, audio)) {
                    return false;
                }
                // This must be the same path that saveTempAudio writes to.
                String audioUri = context.getFilesDir() + "/temp/buffer.opus";

                if (callback != null) {
                    callback.onPlaybackStarting();
                }
                // The listener is registered before f is called with the file. Its a() deletes the
                // temp file first, then calls onSuccess.
                b_2.c().h(new a_2()
                {
                    @Override
                    public void a() {
                        deleteTempAudio(context);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                });
                b_2.c().f(audioUri);
            }
            else {
                if (callback != null) {
                    callback.onDone();
                }
            }
            // Returns true for both handled encodings, even when the else branch played nothing;
            // only a temp file that could not be written returns false above.
            success = true;
        }
        return success;
    }
}
