package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the licence server that OnlineAuthManager posts to
 * (auth-server.example/Activation/requestActivation). It reads the form field "xml"
 * (&lt;data&gt;&lt;hwId/&gt;&lt;sn/&gt;&lt;productVersion/&gt;&lt;buildId/&gt;&lt;/data&gt;) and always refuses:
 * resultCode "100" (ending in 0) with the detail code of the serial from its own list of refused
 * serials, 3 (no such serial) for any other serial and 8 for an empty one.
 */
public class LicenseServer {
    private static final Pattern SN = Pattern.compile("<sn>(.*?)</sn>", Pattern.DOTALL);

    private final Map<String, Integer> refused = new HashMap<String, Integer>();
    private final List<String> serialsAsked = new ArrayList<String>();
    private HttpServer server;

    /** Records why serial is refused: its detail code (2 device limit ... 8 check and retry). */
    public synchronized void refuse(String serial, int detail) {
        refused.put(serial, detail);
    }

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Activation/requestActivation", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String form = new String(readAll(exchange.getRequestBody()), "UTF-8");
                String xml = "";
                for (String pair : form.split("&")) {
                    if (pair.startsWith("xml=")) {
                        xml = URLDecoder.decode(pair.substring(4), "UTF-8");
                    }
                }
                Matcher m = SN.matcher(xml);
                String serial = m.find() ? m.group(1).trim() : "";
                int detail;
                synchronized (LicenseServer.this) {
                    serialsAsked.add(serial);
                    Integer listed = refused.get(serial);
                    detail = serial.isEmpty() ? 8 : listed != null ? listed : 3;
                }
                byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><resultCode>100</resultCode>"
                        + "<detail>" + detail + "</detail></response>").getBytes("UTF-8");
                exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
                exchange.sendResponseHeaders(200, out.length);
                OutputStream os = exchange.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/Activation/requestActivation";
    }

    /** The serials asked about so far, in request order. */
    public synchronized List<String> getSerialsAsked() {
        return new ArrayList<String>(serialsAsked);
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
