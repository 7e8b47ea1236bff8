package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the cloud virus-scan server that MalwareCloudQuery posts to: reads the "md5"
 * parts of the multipart request and answers one line "md5,black,desc" per md5, black = 1 when
 * the md5 is on this server's danger list. The reply is XOR-encoded with the key that
 * KHttpClientQuery decodes with (the protocol's own encoding).
 */
public class CloudScanServer {
    private static final String KEY = "hCZHGrLSqVZLWvNN";
    private static final Pattern MD5_PART = Pattern.compile(
            "name=\"md5\"\r\n\r\n([^\r\n]*)\r\n");

    private final Set<String> dangerMd5s = new HashSet<String>();
    private final List<String> queried = new ArrayList<String>();
    private HttpServer server;

    public CloudScanServer(Collection<String> dangerMd5s) {
        for (String md5 : dangerMd5s) {
            this.dangerMd5s.add(md5.toLowerCase(Locale.US));
        }
    }

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/query", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
                StringBuilder reply = new StringBuilder();
                Matcher m = MD5_PART.matcher(body);
                while (m.find()) {
                    String md5 = m.group(1).trim().toLowerCase(Locale.US);
                    synchronized (queried) {
                        queried.add(md5);
                    }
                    reply.append(md5).append(',').append(dangerMd5s.contains(md5) ? "1" : "0")
                            .append(",0\n");
                }
                byte[] out = new byte[reply.length()];
                for (int i = 0; i < out.length; i++) {
                    out[i] = (byte) (reply.charAt(i) ^ KEY.charAt(i % KEY.length()));
                }
                exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
                OutputStream os = exchange.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/query";
    }

    /** The md5s asked about so far, in request order. */
    public List<String> getQueried() {
        synchronized (queried) {
            return new ArrayList<String>(queried);
        }
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs the stand-in until stopped: args are the danger md5s; prints its URL. */
    public static void main(String[] args) throws IOException {
        System.out.println(new CloudScanServer(Arrays.asList(args)).start());
    }
}
