package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the activation server that ActivationChecker posts to
 * (activation-check.example/checkcompany.php) with the form fields SerialNumber and HardwareID.
 * It knows no company serial, so it refuses every one: {"result":"ng","islitcity":false}.
 */
public class ActivationServer {
    private final List<String> serialsAsked = new ArrayList<String>();
    private HttpServer server;

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/checkcompany.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String form = new String(LicenseServer.readAll(exchange.getRequestBody()), "UTF-8");
                for (String pair : form.split("&")) {
                    if (pair.startsWith("SerialNumber=")) {
                        synchronized (serialsAsked) {
                            serialsAsked.add(URLDecoder.decode(pair.substring(13), "UTF-8"));
                        }
                    }
                }
                byte[] out = "{\"result\":\"ng\",\"islitcity\":false}".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, out.length);
                OutputStream os = exchange.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/checkcompany.php";
    }

    /** The serials asked about so far, in request order. */
    public List<String> getSerialsAsked() {
        synchronized (serialsAsked) {
            return new ArrayList<String>(serialsAsked);
        }
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }
}
