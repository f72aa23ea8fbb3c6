/*
 * Opens a java.net URL connection and exposes its stream and content type; connect must be called
 * before any other method.
 */
package dict.storage;

import dict.api.StreamSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class UrlStreamSource implements StreamSource {

    URLConnection connection;

    @Override
    public InputStream openStream() throws IOException {
        return connection.getInputStream();
    }

    @Override
    public void connect(String address) throws IOException {
        URL url = new URL(address);
        connection = url.openConnection();
        // Only connecting is limited, to 3000 ms; no read timeout is set here.
        connection.setConnectTimeout(3000);
        connection.connect();
    }

    @Override
    public void closeConnection() throws IOException {
        InputStream feedStream = connection.getInputStream();
        feedStream.close();
    }

    @Override
    public String getContentType() throws IOException {
        // URLConnection returns null when the content type is not known.
        return connection.getContentType();
    }
}
