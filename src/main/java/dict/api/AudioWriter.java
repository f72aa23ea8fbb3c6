/*
 * Audio sink: startRecording opens a target, write appends bytes, close finishes it, play plays a
 * location.
 */
package dict.api;

public interface AudioWriter {

    public void write(byte buffer[], int size) throws StorageException;
    public void close() throws StorageException;

    public void startRecording(String url) throws StorageException;
    public void play(String url) throws StorageException;
}
