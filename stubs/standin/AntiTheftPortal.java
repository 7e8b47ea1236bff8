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
import java.util.Random;

/**
 * Stands in for the anti-theft portal API that BurglarApi posts forms to (AppUtils.apiBaseUrl +
 * device/get_device_id, device/save_push_token, device/save_device_name, user/send_verify_code,
 * user/regist, user/login, geo/save_user_geo, sim/save_user_sim). It keeps the devices, accounts,
 * verify codes, positions and SIM reports it is sent, in memory, and answers in the JSON the app
 * reads: status "1" with the data, or status "0" with msg. The verify code that the real portal
 * mails is kept here for the one who holds the mailbox (verifyCode).
 */
public class AntiTheftPortal implements HttpHandler {
    private final HttpServer server;
    private final Random random = new Random();
    private final Map<String, Map<String, String>> devices = new HashMap<>();
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, String> userIds = new HashMap<>();
    private final Map<String, String> verifyCodes = new HashMap<>();
    private final List<Map<String, String>> geos = new ArrayList<>();
    private final List<Map<String, String>> sims = new ArrayList<>();

    private AntiTheftPortal(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this);
        server.start();
    }

    /** Starts on the given port of 127.0.0.1 (0 picks a free one). */
    public static AntiTheftPortal start(int port) throws IOException {
        return new AntiTheftPortal(port);
    }

    public static void main(String[] args) throws IOException {
        AntiTheftPortal portal = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(portal.baseUrl());
    }

    /** The address that stands for apiBaseUrl, ending with "/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String verifyCode(String email) {
        return verifyCodes.get(email);
    }

    public synchronized Map<String, String> device(String deviceId) {
        return devices.get(deviceId);
    }

    public synchronized List<Map<String, String>> geos() {
        return new ArrayList<>(geos);
    }

    public synchronized List<Map<String, String>> sims() {
        return new ArrayList<>(sims);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body;
        try {
            String path = exchange.getRequestURI().getPath().substring("/api/".length());
            body = answer(path, readForm(exchange.getRequestBody()));
        } catch (Exception e) {
            body = fail("bad request");
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized String answer(String path, Map<String, String> form) {
        String email = form.get("email");
        switch (path) {
            case "device/get_device_id": {
                String uuid = form.get("uuid");
                for (Map.Entry<String, Map<String, String>> device : devices.entrySet()) {
                    if (uuid != null && uuid.equals(device.getValue().get("uuid"))) {
                        device.getValue().putAll(form);
                        return ok("\"device_id\":" + quote(device.getKey()));
                    }
                }
                String deviceId = "device" + (devices.size() + 1);
                devices.put(deviceId, new HashMap<>(form));
                return ok("\"device_id\":" + quote(deviceId));
            }
            case "device/save_push_token":
            case "device/save_device_name": {
                Map<String, String> device = devices.get(form.get("device_id"));
                if (device == null) {
                    return fail("Unknown device.");
                }
                device.putAll(form);
                return ok(null);
            }
            case "user/send_verify_code":
                if (email == null || !email.contains("@")) {
                    return fail("Invalid e-mail address.");
                }
                if (accounts.containsKey(email)) {
                    return fail("This e-mail address is already registered.");
                }
                verifyCodes.put(email, String.format("%06d", random.nextInt(1000000)));
                return ok(null);
            case "user/regist": {
                String code = verifyCodes.get(email);
                if (code == null || !code.equals(form.get("confirm_number"))) {
                    return fail("Wrong verification code.");
                }
                String password = form.get("password");
                if (password == null || password.length() < 6 || !password.equals(form.get("confirm_password"))) {
                    return fail("Invalid password.");
                }
                if (accounts.containsKey(email)) {
                    return fail("This e-mail address is already registered.");
                }
                accounts.put(email, password);
                userIds.put(email, String.valueOf(1000 + userIds.size()));
                verifyCodes.remove(email);
                return userInfo(email, form.get("device_id"));
            }
            case "user/login":
                if (email == null || !form.get("password").equals(accounts.get(email))) {
                    return fail("Wrong e-mail address or password.");
                }
                return userInfo(email, form.get("device_id"));
            case "geo/save_user_geo":
                geos.add(new HashMap<>(form));
                return ok(null);
            case "sim/save_user_sim":
                sims.add(new HashMap<>(form));
                return ok(null);
            default:
                return fail("Unknown request.");
        }
    }

    private String userInfo(String email, String deviceId) {
        String userId = userIds.get(email);
        Map<String, String> device = devices.get(deviceId);
        if (device != null) {
            device.put("user_id", userId);
        }
        return ok("\"user_info\":{\"user_id\":" + quote(userId) + ",\"email\":" + quote(email) + "}");
    }

    private static String ok(String fields) {
        return "{\"status\":\"1\"" + (fields == null ? "" : "," + fields) + "}";
    }

    private static String fail(String msg) {
        return "{\"status\":\"0\",\"msg\":" + quote(msg) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
