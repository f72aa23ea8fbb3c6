/*
 * Source that connects to an address, then gives its stream and content type, then closes.
 */
package dict.api;

import java.io.IOException;
import java.io.InputStream;

public interface StreamSource {

    void connect(String address) throws IOException;
    InputStream openStream() throws IOException;
    void closeConnection() throws IOException;
    String getContentType() throws IOException;
}
