package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the self-update server that UpdateManager asks (update.example/update/u_...):
 * GET /update/u_&lt;major&gt;_&lt;version&gt;?osVersion=..&amp;versionCode=.. answers the version XML
 * (v, c, url, f) it was given, and GET /update.apk serves the package bytes it was given, with
 * the Content-Length header that the app's Downloader needs.
 */
public class UpdateServer {
    private HttpServer server;
    private int versionCode;
    private byte[] apk = new byte[0];
    private final List<String> asked = new ArrayList<String>();

    /** The version the server offers and the package it serves for it. */
    public synchronized void offer(int versionCode, byte[] apk) {
        this.versionCode = versionCode;
        this.apk = apk;
    }

    /** Returns the base address to give UpdateManager.updateUrl. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/update/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String xml;
                synchronized (UpdateServer.this) {
                    asked.add(exchange.getRequestURI().toString());
                    xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><update><v>" + versionCode + "</v><c>1</c>"
                            + "<url>" + base + "/update.apk</url><f>0</f></update>";
                }
                send(exchange, xml.getBytes("UTF-8"));
            }
        });
        server.createContext("/update.apk", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body;
                synchronized (UpdateServer.this) {
                    body = apk;
                }
                send(exchange, body);
            }
        });
        server.start();
        return base + "/update/u_";
    }

    /** The version-check requests received, path and query. */
    public synchronized List<String> getRequests() {
        return new ArrayList<String>(asked);
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }
}
