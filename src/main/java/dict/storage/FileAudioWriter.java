/*
 * Records raw audio bytes into a file and plays it back through an AudioTrack. startRecording must
 * run first: it creates the file and its folders and opens the stream that write appends to. close
 * finishes the file and plays it at once. Failures surface as StorageException code 3, and a
 * failing write or close also deletes the partial file.
 */
package dict.storage;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import dict.api.AudioWriter;
import dict.api.StorageException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileAudioWriter implements AudioWriter {

    protected File file;
    /**
     * Open only between startRecording and close and null otherwise, so a write outside that
     * window throws NullPointerException.
     */
    protected FileOutputStream output;
    private AudioTrack track;

    @Override
    public void write(byte buffer[], int size) throws StorageException {
        try {
            output.write(buffer, 0, size);
        } catch (IOException e) {
            cleanup();
            throw new StorageException(3, e.getMessage());
        }
    }

    @Override
    public void close() throws StorageException {
        try {
            output.close();
            output = null;
            // close does not return until play has handed every sample to the track.
            play(file.getAbsolutePath());
        } catch (Exception e) {
            cleanup();
            throw new StorageException(3, e.getMessage());
        }
    }

    @Override
    public void startRecording(String url) throws StorageException {
        file = new File(url);
        // The recording stays on disk until the JVM exits normally.
        file.deleteOnExit();

        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }

        output = null;
        try {
            output = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new StorageException(3, e.getMessage());
        }
    }

    protected static final int SAMPLE_RATE = 16000;

    @Override
    public void play(String url) throws StorageException {
        // Smallest buffer the platform allows for 16 kHz mono 16-bit PCM, used as the track's
        // stream buffer.
        int min = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, min,
                AudioTrack.MODE_STREAM);

        byte[] buffer = new byte[1000];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            int size;
            FileInputStream stream = new FileInputStream(new File(url));
            try {
                while ((size = stream.read(buffer)) >= 0) {
                    bytes.write(buffer, 0, size);
                }
            } finally {
                stream.close();
            }

            byte[] audioBuffer = bytes.toByteArray();

            track.play(); // Start the audio playback

            // A 32,044-byte file leaves 32,000 bytes, that is 16,000 two-byte samples or one
            // second at 16 kHz; a file of 44 bytes or fewer plays nothing.
            int offset = 44; // Skip the WAVE header
            while (offset < audioBuffer.length) {
                // The track may take fewer bytes than offered, so offset moves forward by what was
                // accepted until the buffer is used up; a negative result is an error code.
                int written = track.write(audioBuffer, offset, audioBuffer.length - offset);
                if (written < 0)
                    throw new IOException("AudioTrack error " + written);
                offset += written;
            }

            track.stop(); // Stop the audio playback

        } catch (IOException e) {
            throw new StorageException(3, e.getMessage());
        } finally {
            // Released on success and on error, so each call builds a new track.
            track.release();
        }
    }

    /**
     * Deletes the file before closing any open stream, and swallows close errors so the caller's
     * own exception is the one thrown.
     */
    void cleanup() {
        if (file != null) {
            file.delete();
            file = null;
        }
        if (output == null) {
            return;
        }
        try {
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        output = null;
    }
}
