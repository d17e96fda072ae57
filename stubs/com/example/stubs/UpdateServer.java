/*
 * Serves the newest version plus a newline on a free loopback port for a GET of VERSION_PAGE, and
 * 404 otherwise, pointing http.proxyHost and http.proxyPort at itself; stop leaves both set.
 */
package com.example.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the app's update server, which can't be had here. It runs on this machine and
 * answers the GET for the version page with the newest version number it was started with, and
 * 404 for anything else. While it runs, the JVM's http.proxyHost / http.proxyPort point the app's
 * http:// requests at it, so the app's URL stays as written.
 */
public class UpdateServer {
    static final String VERSION_PAGE = "/led_tablo/big/last_versia_prog.php";

    private final HttpServer server;

    public UpdateServer(String newestVersion) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (newestVersion + "\n").getBytes(StandardCharsets.UTF_8);
            if (!exchange.getRequestMethod().equals("GET") || !exchange.getRequestURI().getPath().equals(VERSION_PAGE)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Stops answering; the proxy settings stay, so the app's requests now find nobody. */
    public void stop() {
        server.stop(0);
    }
}
