/*
 * Checked exception that carries an integer code; here code 3 marks audio-file failures and code 6
 * an unsupported index version.
 */
package dict.api;

public class StorageException extends Exception {

    private int code;

    public StorageException(int code) {
        this.code = code;
    }

    public StorageException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
