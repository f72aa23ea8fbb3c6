/*
 * Lazily created shared factory whose sources are new, unconnected URL-backed StreamSource
 * objects; reset drops the instance so the next getInstance builds a fresh one.
 */
package dict.storage;

import dict.api.StreamSource;
import dict.api.StreamSourceFactory;

public class UrlStreamSourceFactory implements StreamSourceFactory {

    private static UrlStreamSourceFactory instance;
    private UrlStreamSourceFactory() {}
    public static UrlStreamSourceFactory getInstance() {
        if (instance == null)
            instance = new UrlStreamSourceFactory();
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    @Override
    public StreamSource createSource() {
        return new UrlStreamSource();
    }
}
