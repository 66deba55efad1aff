/*
 * STAND-IN, not the real servers: one small HTTP server that plays the three outside servers the
 * library talks to, so that its sign-in jobs can run on this machine.
 *  - the OpenSSO sign-in server: /UI/Login, /UI/Logout and /identity/{isTokenValid,attributes,logout},
 *  - the remember-me service: /rememberme/services-rs/{authenticate,validateToken,invalidateToken,getAttributes},
 *  - the privileges service: /privilegesService/services-rs/grantedAuthority.
 * Its users and their authorities come from a properties file (stubs/users.properties).
 *
 * Start: java stubs/SsoServices.java [port, default 9090] [data file, default stubs/users.properties]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class SsoServices {
    private static final String COOKIE = "iPlanetDirectoryPro";

    private final Properties data = new Properties();
    /** live SSO token -> user name */
    private final Map<String, String> ssoTokens = new ConcurrentHashMap<>();
    /** live remember-me token -> user name */
    private final Map<String, String> rememberMeTokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
        String file = args.length > 1 ? args[1] : "stubs/users.properties";
        SsoServices services = new SsoServices();
        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            services.data.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", services::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("SSO, remember-me and privileges stand-in on http://localhost:" + port + " with " + file);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            System.out.println(method + " " + path);
            switch (path) {
                case "/UI/Login":
                    login(ex, method.equals("POST") ? params(new String(ex.getRequestBody().readAllBytes(),
                            StandardCharsets.UTF_8)) : q, method.equals("POST"));
                    break;
                case "/UI/Logout":
                    String cookie = cookie(ex);
                    if (cookie != null) {
                        ssoTokens.remove(cookie);
                    }
                    ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0");
                    redirect(ex, q.getOrDefault("gotoUrl", "/UI/Login"));
                    break;
                case "/identity/isTokenValid":
                    send(ex, 200, "text/plain", "boolean=" + ssoTokens.containsKey(q.getOrDefault("tokenid", "")));
                    break;
                case "/identity/attributes":
                    userJson(ex, ssoTokens, q.get("subjectid"), 401);
                    break;
                case "/identity/logout":
                    ssoTokens.remove(q.getOrDefault("subjectid", ""));
                    send(ex, 200, "text/plain", "");
                    break;
                case "/rememberme/services-rs/authenticate":
                    String user = q.get("userName");
                    if (user != null && user.equals(ssoTokens.get(q.getOrDefault("ssoToken", "")))) {
                        String token = UUID.randomUUID().toString();
                        rememberMeTokens.put(token, user);
                        send(ex, 200, "text/plain", token);
                    } else {
                        send(ex, 500, "text/plain", "invalid user or SSO token");
                    }
                    break;
                case "/rememberme/services-rs/validateToken":
                    String valid = q.getOrDefault("token", "");
                    send(ex, rememberMeTokens.containsKey(valid) ? 200 : 500, "text/plain", valid);
                    break;
                case "/rememberme/services-rs/invalidateToken":
                    String owner = rememberMeTokens.get(q.getOrDefault("token", ""));
                    if (owner != null) {
                        rememberMeTokens.values().removeIf(owner::equals);
                    }
                    send(ex, owner != null ? 200 : 500, "text/plain", "");
                    break;
                case "/rememberme/services-rs/getAttributes":
                    userJson(ex, rememberMeTokens, q.get("token"), 500);
                    break;
                case "/privilegesService/services-rs/grantedAuthority":
                    privileges(ex, q.getOrDefault("wamId", ""), q.getOrDefault("appCd", ""));
                    break;
                default:
                    send(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    /** GET shows the form; a POST with a known user and the right password signs in. */
    private void login(HttpExchange ex, Map<String, String> form, boolean post) throws IOException {
        String gotoUrl = form.getOrDefault("gotoUrl", "");
        String user = form.get("username");
        if (post && user != null && form.getOrDefault("password", "").equals(data.getProperty("user." + user + ".password"))) {
            String token = UUID.randomUUID().toString().replace("-", "");
            ssoTokens.put(token, user);
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/");
            redirect(ex, gotoUrl.isEmpty() ? "/UI/Login" : gotoUrl);
            return;
        }
        send(ex, post ? 401 : 200, "text/html", "<html><body><h1>SSO stand-in: sign in</h1>"
                + (post ? "<p>Wrong user name or password.</p>" : "")
                + "<form method=\"post\" action=\"/UI/Login\"><input type=\"hidden\" name=\"gotoUrl\" value=\""
                + gotoUrl.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\">"
                + "User <input name=\"username\"> Password <input name=\"password\" type=\"password\">"
                + " <button type=\"submit\">Sign in</button></form></body></html>");
    }

    /** The user of a token as the SsoUser JSON, or the given status for an unknown token. */
    private void userJson(HttpExchange ex, Map<String, String> tokens, String token, int unknownStatus) throws IOException {
        String user = token == null ? null : tokens.get(token);
        if (user == null) {
            send(ex, unknownStatus, "text/plain", "unknown token");
            return;
        }
        StringBuilder json = new StringBuilder("{\"username\":" + quote(user) + ",\"token\":" + quote(token));
        String prefix = "user." + user + ".";
        for (String key : new TreeSet<>(data.stringPropertyNames())) {
            if (key.startsWith(prefix) && !key.endsWith(".password")) {
                String value = data.getProperty(key);
                json.append(',').append(quote(key.substring(prefix.length()))).append(':')
                        .append(value.matches("-?\\d+") ? value : quote(value));
            }
        }
        send(ex, 200, "application/json", json.append('}').toString());
    }

    /** Authorities of authority.WAMID.APPCD = authority:institutionId:groupId, ... */
    private void privileges(HttpExchange ex, String wamId, String appCd) throws IOException {
        boolean known = data.stringPropertyNames().stream()
                .anyMatch(k -> k.startsWith("user.") && k.endsWith(".wamId") && data.getProperty(k).equals(wamId));
        if (!known) {
            send(ex, 200, "application/json", "{\"errorObject\":" + quote("No user with wamId " + wamId)
                    + ",\"valueObject\":null,\"error\":true}");
            return;
        }
        StringBuilder list = new StringBuilder();
        for (String entry : data.getProperty("authority." + wamId + "." + appCd, "").split(",")) {
            String[] parts = (entry.trim() + "::").split(":", -1);
            if (!parts[0].isEmpty()) {
                list.append(list.length() > 0 ? "," : "").append("{\"authority\":").append(quote(parts[0]))
                        .append(",\"institutionId\":").append(parts[1].isEmpty() ? "null" : quote(parts[1]))
                        .append(",\"groupId\":").append(parts[2].isEmpty() ? "null" : quote(parts[2])).append('}');
            }
        }
        send(ex, 200, "application/json", "{\"errorObject\":null,\"valueObject\":[" + list + "],\"error\":false}");
    }

    private static String cookie(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().add("Location", location);
        send(ex, 302, "text/plain", "");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
