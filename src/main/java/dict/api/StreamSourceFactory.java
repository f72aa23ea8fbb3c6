/*
 * Creates StreamSource objects so callers need not name an implementation.
 */
package dict.api;

public interface StreamSourceFactory {

    StreamSource createSource();
}
