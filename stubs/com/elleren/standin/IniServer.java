// Stand-in for the INI download server that the definition requesters (FirebaseDefinitionRequester,
// SpeeduinoDefinitionRequester) fetch an unknown ECU's definition from: no outside server may be
// reached here. It serves the INI files of one folder over HTTP on 127.0.0.1, a request's last path
// segment naming the file (".../ini/<signature>.ini" or ".../<firmware>.ini"); a missing file is
// answered 404. An outage can be set, answering every request with that status.
package com.elleren.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public class IniServer implements Closeable {
    private final File folder;
    private final HttpServer server;
    private volatile int outageStatus;

    public IniServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The server root to give the app's definition_server_url setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** A status other than 0 answers every request with it, as a failing server would. */
    public void setOutage(int status) {
        outageStatus = status;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = URI.create(exchange.getRequestURI().getRawPath()).getPath();
        File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
        byte[] body = new byte[0];
        int status = outageStatus;
        if (status == 0) {
            status = file.isFile() && path.endsWith(".ini") ? 200 : 404;
            if (status == 200) {
                body = Files.readAllBytes(file.toPath());
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
