// Replacement for the app's backend, for runs and tests on loopback: the HTTP server, its
// lifecycle (start/stop/reset), the router, request parsing, sessions and the log.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The replacement backend. Paths are accepted with or without the app's "/api/v2.0.1" prefix.
 * Business failures are HTTP 200 with {"code":&lt;not 200&gt;,"message":...}, as the app expects.
 *
 * Test API (all static): {@link #start(int)}, {@link #stop()}, {@link #reset()}, {@link #log()},
 * {@link #clearLog()}, {@link #lastSmsCode(String)}, {@link #store()}.
 */
public final class StubServer {
    public static final String JSON = "application/json; charset=utf-8";
    public static final String COOKIE = "SID";
    static final String PREFIX = "/api/v2.0.1";

    private static StubServer running;
    private static final String OTHER_LOADER_STOP = "stubserver.stop.";
    private static final List<String> LOG = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer http;
    private final ExecutorService pool;
    private final int port;
    final Store store;
    private final List<Route> routes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private StubServer(int port) throws IOException {
        this.store = Store.load();
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        this.port = http.getAddress().getPort();
        this.pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        AccountRoutes.register(this);
        ShopRoutes.register(this);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    // ---------------------------------------------------------------- lifecycle (static API)

    /** Starts the server on the port (0 = any free port); returns the running one if already started. */
    public static synchronized StubServer start(int port) {
        if (running != null) return running;
        // Each Robolectric sandbox loads this class anew: a server that another class loader
        // started on this port is stopped first, through the stop it left in the system properties.
        Object other = System.getProperties().get(OTHER_LOADER_STOP + port);
        if (other instanceof Runnable) ((Runnable) other).run();
        try {
            StubServer s = new StubServer(port);
            s.http.start();
            running = s;
            System.getProperties().put(OTHER_LOADER_STOP + port, (Runnable) StubServer::stop);
            log("Stub server listening on http://127.0.0.1:" + s.port);
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stub server on port " + port, e);
        }
    }

    public static synchronized void stop() {
        if (running == null) return;
        running.http.stop(0);
        running.pool.shutdownNow();
        log("Stub server stopped");
        running = null;
    }

    /** Reloads the seed: users, sessions, carts, orders and uploads return to their first state. */
    public static synchronized void reset() {
        if (running == null) return;
        synchronized (running.store) {
            running.store.reload();
        }
        log("State reset from seed");
    }

    public static List<String> log() {
        synchronized (LOG) {
            return new ArrayList<>(LOG);
        }
    }

    public static void clearLog() {
        LOG.clear();
    }

    /** The last SMS code logged for the phone, or null. */
    public static String lastSmsCode(String phone) {
        List<String> lines = log();
        Pattern p = Pattern.compile("^SMS code for " + Pattern.quote(phone) + " \\(op \\d+\\): (\\d{6})$");
        for (int i = lines.size() - 1; i >= 0; i--) {
            Matcher m = p.matcher(lines.get(i));
            if (m.find()) return m.group(1);
        }
        return null;
    }

    public static StubServer instance() {
        return running;
    }

    public static Store store() {
        return running == null ? null : running.store;
    }

    public int port() {
        return port;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public static void log(String line) {
        LOG.add(line);
        System.out.println(line);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8083;
        start(port);
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- routing

    /** What a route answers when the session is unknown. */
    enum Auth { PUBLIC, EMPTY, JSON, ARRAY }

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    static final class Route {
        final String method;
        final Pattern path;
        final Auth auth;
        final String[] emptyLists;
        final Handler handler;

        Route(String method, String path, Auth auth, String[] emptyLists, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.auth = auth;
            this.emptyLists = emptyLists;
            this.handler = handler;
        }
    }

    /**
     * Adds a route. method may be "GET|POST"; path is a regex on the path without the prefix.
     * For Auth.JSON, emptyLists names list keys added (empty) to the "login expired" answer, so
     * screens that read them get an empty list rather than a crash.
     */
    void route(String method, String path, Auth auth, Handler h, String... emptyLists) {
        routes.add(new Route(method, path, auth, emptyLists, h));
    }

    private void handle(HttpExchange ex) throws IOException {
        Req r = null;
        Res res;
        try {
            r = new Req(ex);
            res = dispatch(r);
        } catch (Exception e) {
            log("ERROR " + ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + e);
            e.printStackTrace(System.out);
            res = Res.json(500, Store.obj("code", 500, "message", "服务器内部错误"));
        }
        try {
            Headers h = ex.getResponseHeaders();
            h.set("Content-Type", res.type);
            if (r != null && r.newCookie != null) h.add("Set-Cookie", r.newCookie);
            byte[] body = res.body;
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(res.status, -1);
            } else {
                ex.sendResponseHeaders(res.status, body.length == 0 ? -1 : body.length);
                if (body.length > 0) {
                    try (OutputStream os = ex.getResponseBody()) {
                        os.write(body);
                    }
                }
            }
            String q = ex.getRequestURI().getRawQuery();
            log("HTTP " + ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + (q == null ? "" : "?" + q)
                    + " -> " + res.status + " " + res.summary());
        } finally {
            ex.close();
        }
    }

    private Res dispatch(Req r) throws Exception {
        boolean pathMatched = false;
        for (Route route : routes) {
            Matcher m = route.path.matcher(r.path);
            if (!m.matches()) continue;
            pathMatched = true;
            List<String> methods = java.util.Arrays.asList(route.method.split("\\|"));
            if (!methods.contains(r.method) && !(r.method.equals("HEAD") && methods.contains("GET"))) continue;
            r.groups = new String[m.groupCount() + 1];
            for (int i = 0; i <= m.groupCount(); i++) r.groups[i] = m.group(i);
            Object out;
            synchronized (store) {
                r.user = store.sessionUser(r.sid);
                if (r.user == null && route.auth != Auth.PUBLIC) {
                    return unauthorized(route);
                }
                out = route.handler.handle(r);
            }
            return Res.of(out);
        }
        JsonObject o = Store.obj("code", pathMatched ? 405 : 404, "message", pathMatched ? "请求方法不支持" : "接口不存在");
        return Res.json(pathMatched ? 405 : 404, o);
    }

    private Res unauthorized(Route route) {
        switch (route.auth) {
            case EMPTY:
                return Res.empty();
            case ARRAY:
                return Res.raw(JSON, "[]".getBytes(StandardCharsets.UTF_8));
            default:
                JsonObject o = Store.obj("code", 401, "message", "登录已失效，请重新登录");
                for (String k : route.emptyLists) {
                    if (k.startsWith("#")) o.addProperty(k.substring(1), 0);
                    else o.add(k, new com.google.gson.JsonArray());
                }
                return Res.json(200, o);
        }
    }

    String newSessionCookie(Req r, long userId) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sid = new StringBuilder();
        for (byte x : b) sid.append(String.format("%02x", x));
        store.sessions.put(sid.toString(), userId);
        r.sid = sid.toString();
        r.newCookie = COOKIE + "=" + sid + "; Path=/; HttpOnly";
        return sid.toString();
    }

    // ---------------------------------------------------------------- request

    /** One parsed request: path without prefix, decoded query, body parameters (form, JSON or multipart). */
    static final class Req {
        final String method;
        final String path;
        final String host;
        final Map<String, String> query;
        final byte[] rawBody;
        final String contentType;
        JsonObject json;                       // JSON body, when the body is a JSON object
        final Map<String, String> form = new LinkedHashMap<>();
        final Map<String, Part> parts = new LinkedHashMap<>();
        String sid;
        String newCookie;
        Store.User user;
        String[] groups;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod().toUpperCase();
            String p = ex.getRequestURI().getRawPath();
            p = decode(p, false);
            if (p.startsWith(PREFIX)) p = p.substring(PREFIX.length());
            if (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
            path = p.isEmpty() ? "/" : p;
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h != null && !h.isEmpty() ? h : "127.0.0.1:" + ex.getLocalAddress().getPort();
            query = parseForm(ex.getRequestURI().getRawQuery());
            rawBody = readAll(ex.getRequestBody());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            contentType = ct == null ? "" : ct;
            parseBody();
            List<String> cookies = ex.getRequestHeaders().get("Cookie");
            if (cookies != null) {
                for (String line : cookies) {
                    for (String c : line.split(";")) {
                        String[] kv = c.trim().split("=", 2);
                        if (kv.length == 2 && kv[0].trim().equals(COOKIE)) sid = kv[1].trim();
                    }
                }
            }
        }

        private void parseBody() {
            if (rawBody.length == 0) return;
            if (contentType.toLowerCase().startsWith("multipart/")) {
                Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
                if (m.find()) parseMultipart(m.group(1));
                return;
            }
            String text = new String(rawBody, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                try {
                    JsonElement e = new JsonParser().parse(text);
                    if (e.isJsonObject()) json = e.getAsJsonObject();
                } catch (RuntimeException ignored) {
                    // not JSON after all
                }
            } else if (contentType.toLowerCase().startsWith("image/") || contentType.toLowerCase().startsWith("application/octet")) {
                parts.put("file", new Part("file", "upload.png", contentType, rawBody));
            } else {
                form.putAll(parseForm(new String(rawBody, StandardCharsets.ISO_8859_1)));
            }
        }

        private void parseMultipart(String boundary) {
            String all = new String(rawBody, StandardCharsets.ISO_8859_1);
            String[] chunks = all.split(Pattern.quote("--" + boundary));
            for (String chunk : chunks) {
                int headEnd = chunk.indexOf("\r\n\r\n");
                if (headEnd < 0) continue;
                String head = chunk.substring(0, headEnd);
                String content = chunk.substring(headEnd + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(head);
                String n = name.find() ? name.group(1) : "file";
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (file.find()) {
                    parts.put(n, new Part(n, file.group(1), type.find() ? type.group(1).trim() : "application/octet-stream", bytes));
                } else {
                    form.put(n, new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }

        /** A parameter from the JSON body, the form body or the query, in that order ("" = absent). */
        String p(String name) {
            if (json != null && json.has(name) && !json.get(name).isJsonNull()) {
                JsonElement e = json.get(name);
                return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            }
            if (form.containsKey(name)) return form.get(name);
            if (query.containsKey(name)) return query.get(name);
            return "";
        }

        long pLong(String name, long dflt) {
            String v = p(name).trim();
            if (v.isEmpty()) return dflt;
            try {
                return v.contains(".") ? (long) Double.parseDouble(v) : Long.parseLong(v);
            } catch (NumberFormatException e) {
                return dflt;
            }
        }

        /** A parameter holding a JSON object, given as an object or as a JSON string (the app nests JSON strings). */
        JsonObject pObject(String name) {
            JsonElement e = json != null ? json.get(name) : null;
            if (e == null && !p(name).isEmpty()) e = new com.google.gson.JsonPrimitive(p(name));
            if (e == null || e.isJsonNull()) return null;
            if (e.isJsonObject()) return e.getAsJsonObject();
            try {
                JsonElement in = new JsonParser().parse(e.getAsString());
                return in.isJsonObject() ? in.getAsJsonObject() : null;
            } catch (RuntimeException ex) {
                return null;
            }
        }

        String group(int i) {
            return groups[i];
        }

        /** An absolute URL on this server, built from the Host header ("/files/x.png" → "http://host/files/x.png"). */
        String url(String relative) {
            if (relative == null || relative.isEmpty() || !relative.startsWith("/")) return relative == null ? "" : relative;
            return "http://" + host + relative;
        }
    }

    static final class Part {
        final String name, filename, type;
        final byte[] bytes;

        Part(String name, String filename, String type, byte[] bytes) {
            this.name = name;
            this.filename = filename;
            this.type = type;
            this.bytes = bytes;
        }
    }

    // ---------------------------------------------------------------- response

    static final class Res {
        final int status;
        final String type;
        final byte[] body;

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Res json(int status, JsonElement e) {
            return new Res(status, JSON, Store.GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
        }

        static Res empty() {
            return new Res(200, JSON, new byte[0]);
        }

        static Res raw(String type, byte[] bytes) {
            return new Res(200, type, bytes);
        }

        static Res of(Object out) {
            if (out instanceof Res) return (Res) out;
            if (out == null) return empty();
            if (out instanceof JsonElement) return json(200, (JsonElement) out);
            return json(200, Store.GSON.toJsonTree(out));
        }

        String summary() {
            if (!type.startsWith("application/json")) return type + " " + body.length + " bytes";
            if (body.length == 0) return "(empty)";
            String s = new String(body, StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("^\\{\"code\":(\\d+)(,\"message\":\"([^\"]*)\")?").matcher(s);
            if (m.find()) return "code " + m.group(1) + (m.group(3) != null ? " " + m.group(3) : "");
            return body.length + " bytes";
        }
    }

    // ---------------------------------------------------------------- helpers

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            m.put(decode(kv[0], true), kv.length > 1 ? decode(kv[1], true) : "");
        }
        return m;
    }

    /**
     * Percent-decodes as UTF-8. Raw non-ASCII bytes arrive as Latin-1 chars and are put back
     * together as UTF-8 too.
     */
    static String decode(String s, boolean plusIsSpace) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+' && plusIsSpace) {
                out.write(' ');
            } else if (c <= 0xFF) {
                out.write(c);
            } else {
                int cp = s.codePointAt(i);
                byte[] b = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
                i += Character.charCount(cp) - 1;
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }
}
