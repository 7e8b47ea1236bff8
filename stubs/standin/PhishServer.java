package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the phishing-check server (AppUtils.phishUrl, GET /warty/phish?appkey=&q=&timestamp=&sign=).
 * q is the checked URL, Base64 (URL-safe) and URL-encoded; sign is the MD5 hex of
 * "/warty/phish?appkey=..&q=..&timestamp=.." followed by the API key. A well-signed request gets
 * {"success":0,"phish":0|1,"type","scope","ai","rate"} with phish=1 for the URLs on this server's
 * own list (compared without scheme, case and trailing slash); any other request gets an answer
 * with "errno".
 */
public class PhishServer {
    private static final String PATH = "/warty/phish";

    private final HttpServer server;
    private final String appCode;
    private final String apiKey;
    private final Set<String> phishingUrls = ConcurrentHashMap.newKeySet();

    public PhishServer(String appCode, String apiKey) throws IOException {
        this.appCode = appCode;
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = answer(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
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

    public void addPhishingUrl(String url) {
        phishingUrls.add(normalize(url));
    }

    public void stop() {
        server.stop(0);
    }

    private String answer(String rawQuery) {
        Map<String, String> params = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        String q = params.get("q");
        String signed = String.format("%s?appkey=%s&q=%s&timestamp=%s", PATH, params.get("appkey"), q,
                params.get("timestamp")) + apiKey;
        if (!appCode.equals(params.get("appkey")) || q == null || !md5Hex(signed).equals(params.get("sign"))) {
            return "{\"success\":1,\"errno\":403,\"msg\":\"bad signature\"}";
        }
        String url;
        try {
            url = new String(Base64.getUrlDecoder().decode(URLDecoder.decode(q, "UTF-8")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | IOException e) {
            return "{\"success\":1,\"errno\":400,\"msg\":\"bad q\"}";
        }
        boolean phish = phishingUrls.contains(normalize(url));
        return "{\"success\":0,\"phish\":" + (phish ? 1 : 0) + ",\"type\":" + (phish ? 1 : 0)
                + ",\"scope\":0,\"ai\":0,\"rate\":" + (phish ? 100 : 0) + "}";
    }

    private static String normalize(String url) {
        String u = url.trim().toLowerCase(Locale.ROOT);
        int scheme = u.indexOf("://");
        if (scheme >= 0) {
            u = u.substring(scheme + 3);
        }
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }

    private static String md5Hex(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
