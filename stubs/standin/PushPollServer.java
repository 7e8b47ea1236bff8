package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the notice poll server (PushPoller.pollUrl, GET /show_message.php): serves the
 * notice JSON it was last given ({type,title,content,destination,version,oemid,date}) with its
 * length, or 404 while it has none. Counts the polls it answers.
 */
public class PushPollServer {
    private static final String PATH = "/show_message.php";

    private final HttpServer server;
    private volatile String notice;
    private volatile int pollCount;

    public PushPollServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                pollCount++;
                String current = notice;
                if (current == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] body = current.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream os = exchange.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void setNotice(String json) {
        notice = json;
    }

    public int getPollCount() {
        return pollCount;
    }

    public void stop() {
        server.stop(0);
    }
}
