// Stand-in for the app's backend, written from the app's calls (ApiManager, VolleyProvider, ApiResponse):
// an in-memory HTTP server on 127.0.0.1 that answers every /api/v1 request the app sends and serves
// uploaded files back. Tests and the start run it in-process.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {

    /** A failed request: status and the message the app reads from {"errors":[message]}. */
    static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request, as the routes see it. */
    static final class Req {
        String method, key, token, contentType;
        final List<Long> ids = new ArrayList<>();
        JSONObject body = new JSONObject();
        byte[] raw;
        /** The signed-in user; set for every route that needs a session. */
        Store.User user;
        Store.Session session;

        long id(int i) {
            return ids.get(i);
        }
    }

    /** A ready answer. */
    static final class Resp {
        final int status;
        final byte[] body;
        final String contentType;

        Resp(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        static Resp json(JSONObject o) {
            return new Resp(200, o.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }
    }

    interface Route {
        Resp handle(Req r) throws Exception;
    }

    /** Routes the app calls without X-Authentication-Token (or where it must not be required). */
    private static final Set<String> OPEN = new HashSet<>(Arrays.asList(
            "POST sessions", "POST users/registration", "POST users/sms_confirmation", "GET roles",
            "POST users/forgot_pwd", "POST users/#/forgot_pwd_confirm", "POST users/#/forgot_pwd_new_password",
            "GET feedbacks/healthcheck", "POST users/create_guest", "POST users/registration_guest"));

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;
    private final Map<String, Route> routes = new HashMap<>();

    private StubServer(HttpServer http, ExecutorService executor) {
        this.http = http;
        this.executor = executor;
        this.store = new Store("http://127.0.0.1:" + http.getAddress().getPort());
        new AccountRoutes(store).register(routes);
        new ProjectRoutes(store).register(routes);
        new TaskRoutes(store).register(routes);
        http.createContext("/", this::exchange);
        http.setExecutor(executor);
    }

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public static StubServer start() {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            StubServer server = new StubServer(http, executor);
            http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("stub server could not start", e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return store.baseUrl;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The last SMS code made for that phone, or null if none. */
    public String smsCode(String phone) {
        synchronized (store) {
            return store.lastCodes.get(Store.normPhone(phone));
        }
    }

    /** The push token the session with that token last sent, or null if no such session. */
    public String pushToken(String sessionToken) {
        synchronized (store) {
            Store.Session session = store.sessions.get(sessionToken);
            return session == null ? null : session.pushToken;
        }
    }

    /** A registered (confirmed) user a test can log in with; returns its id. */
    public long createUser(String phone, String password, String name) {
        synchronized (store) {
            if (store.confirmedUserByPhone(phone) != null) throw new IllegalArgumentException("user already exists");
            Store.User u = new Store.User();
            u.id = store.newId();
            u.phone = Store.normPhone(phone);
            u.password = password;
            u.name = name;
            u.role = "owner";
            u.confirmed = true;
            store.users.put(u.id, u);
            store.acceptInvites(u);
            return u.id;
        }
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    private void exchange(HttpExchange ex) throws IOException {
        Resp resp;
        try (InputStream in = ex.getRequestBody()) {
            resp = answer(ex, in.readAllBytes());
        } catch (ApiError e) {
            resp = error(e.status, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            resp = error(500, "internal error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", resp.contentType);
        ex.getResponseHeaders().set("Cache-Control", "no-cache, no-store");
        ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(resp.body);
        }
    }

    private static Resp error(int status, String message) {
        JSONObject o = Json.obj("errors", new JSONArray().put(message));
        return new Resp(status, o.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private Resp answer(HttpExchange ex, byte[] raw) throws Exception {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod().toUpperCase();
        if (path.startsWith("/files/") && method.equals("GET")) {
            return file(path);
        }
        if (!path.startsWith("/api/v1/")) throw new ApiError(404, "not found");

        Req r = new Req();
        r.method = method;
        r.raw = raw;
        r.token = ex.getRequestHeaders().getFirst("X-Authentication-Token");
        r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        StringBuilder key = new StringBuilder();
        for (String seg : path.substring("/api/v1/".length()).split("/")) {
            if (seg.isEmpty()) continue;
            if (key.length() > 0) key.append('/');
            if (seg.matches("\\d{1,18}")) {
                r.ids.add(Long.parseLong(seg));
                key.append('#');
            } else {
                key.append(seg);
            }
        }
        r.key = method + " " + key;
        Route route = routes.get(r.key);
        if (route == null) throw new ApiError(404, "not found");

        boolean multipart = r.contentType != null && r.contentType.toLowerCase().startsWith("multipart/");
        if (!multipart && raw.length > 0) {
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            if (!text.isEmpty()) {
                try {
                    r.body = new JSONObject(text);
                } catch (Exception e) {
                    throw new ApiError(400, "bad request");
                }
            }
        }
        synchronized (store) {
            if (!OPEN.contains(r.key)) {
                r.session = r.token == null || r.token.isEmpty() ? null : store.sessions.get(r.token);
                r.user = r.session == null ? null : store.users.get(r.session.userId);
                if (r.user == null) throw new ApiError(401, "authentication failed");
            }
            return route.handle(r);
        }
    }

    /** GET /files/{id}/{name}: the uploaded bytes. Image views load these without a token. */
    private Resp file(String path) {
        String[] parts = path.split("/");
        if (parts.length < 3 || !parts[2].matches("\\d{1,18}")) throw new ApiError(404, "not found");
        synchronized (store) {
            Store.Doc d = store.docs.get(Long.parseLong(parts[2]));
            if (d == null) throw new ApiError(404, "not found");
            return new Resp(200, d.bytes, d.contentType);
        }
    }
}
