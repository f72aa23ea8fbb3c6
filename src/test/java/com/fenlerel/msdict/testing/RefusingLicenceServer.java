package com.fenlerel.msdict.testing;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * A licence server on the loopback port that R.string.voucher_verify_url names, answering "1"
 * (refused) to every key, as the stand-in in stubs/ does. Stop it with stop(0).
 */
public class RefusingLicenceServer {

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8741), 0);
        server.createContext("/voucher_verify.php", exchange -> {
            exchange.sendResponseHeaders(200, 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write('1');
            }
        });
        server.start();
        return server;
    }
}
