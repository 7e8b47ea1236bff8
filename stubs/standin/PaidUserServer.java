package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;

/**
 * Stands in for the paid-user server that UpgradeUserPrefs.requestPaidUser posts to
 * (users.example/api/v1/paiduser) with the form fields email and type. It answers
 * {"status":1} for an e-mail on its list of paying accounts and {"status":0} for any other.
 */
public class PaidUserServer {
    private final Set<String> paidEmails = new HashSet<String>();
    private HttpServer server;

    /** Stores email as an account that has paid. */
    public synchronized void addPaidAccount(String email) {
        paidEmails.add(email);
    }

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/paiduser", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String form = new String(LicenseServer.readAll(exchange.getRequestBody()), "UTF-8");
                String email = "";
                for (String pair : form.split("&")) {
                    if (pair.startsWith("email=")) {
                        email = URLDecoder.decode(pair.substring(6), "UTF-8");
                    }
                }
                int status;
                synchronized (PaidUserServer.this) {
                    status = paidEmails.contains(email) ? 1 : 0;
                }
                byte[] out = ("{\"status\":" + status + "}").getBytes("UTF-8");
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, out.length);
                OutputStream os = exchange.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/paiduser";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }
}
