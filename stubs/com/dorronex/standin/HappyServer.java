package com.dorronex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * A stand-in for the Happy fusion platform server (the com.dorronex.sdk.cn sign-in service), so
 * the SDK can run without it. Plain: state lives in memory; it listens on 127.0.0.1:18702 only.
 *
 * API for the other stand-in files in this package:
 * - start(): idempotent; creates the server, installs the routes and listens. Route files hook in
 *   with one line each in start(), e.g. {@code PaymentRoutes.install();}.
 * - operation(name, handler): an account-service operation, i.e. what NativeAccountHttpClient
 *   sends as POST /api/account/v1/applications/{applicationId}/{name} (body = the envelope's
 *   body, Authorization: Bearer = accessToken, Idempotency-Key = registrationKey).
 * - route(path, handler): any other path; a path ending in "/" takes every path below it.
 * - A Handler gets a Call (method, path, query, headers, JSON body, token, key) and returns a
 *   JSONObject, answered as 200 {ok:true, data:…}, or a Reply (own status, type and bytes), or
 *   throws Refusal(status, code), answered as {ok:false, error:{code}} (code may be null).
 * - session(token) / call.session(): the open session an access token belongs to, or Refusal
 *   401 invalid_player_session. Accounts, sessions and ids: see the fields and helpers below.
 * - BASE is the URL the app's profile names (http://127.0.0.1:18702).
 */
public final class HappyServer {
    public static final int PORT = 18702;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    private static final String ACCOUNT = "/api/account/v1/applications/";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Handler> ROUTES = new HashMap<>();
    private static final Map<String, Handler> OPERATIONS = new HashMap<>();
    /** Accounts by player account id; sessions by access token and by refresh token. */
    public static final Map<String, Account> ACCOUNTS = new HashMap<>();
    public static final Map<String, Session> SESSIONS = new HashMap<>();
    public static final Map<String, Session> REFRESH = new HashMap<>();
    private static HttpServer server;

    private HappyServer() {
    }

    public static synchronized void start() {
        if (server != null) return;
        try {
            HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 16);
            created.createContext("/", HappyServer::serve);
            created.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
                Thread thread = new Thread(runnable, "happy-standin");
                thread.setDaemon(true);
                return thread;
            }));
            // Route files hook in here, one line each.
            PaymentRoutes.install();
            created.start();
            server = created;
        } catch (Exception error) {
            throw new IllegalStateException("happy_standin_unavailable", error);
        }
    }

    public static synchronized void operation(String name, Handler handler) {
        OPERATIONS.put(name, handler);
    }

    public static synchronized void route(String path, Handler handler) {
        ROUTES.put(path, handler);
    }

    private static synchronized Handler find(String path) {
        if (path.startsWith(ACCOUNT)) {
            String[] parts = path.substring(ACCOUNT.length()).split("/");
            return parts.length == 2 ? OPERATIONS.get(parts[1]) : null;
        }
        Handler exact = ROUTES.get(path);
        if (exact != null) return exact;
        for (int end = path.lastIndexOf('/'); end >= 0; end = path.lastIndexOf('/', end - 1)) {
            Handler below = ROUTES.get(path.substring(0, end + 1));
            if (below != null) return below;
            if (end == 0) break;
        }
        return null;
    }

    private static void serve(HttpExchange exchange) {
        Reply reply;
        try {
            reply = answer(exchange);
        } catch (Exception error) {
            System.out.println("standin: " + exchange.getRequestURI().getPath() + " failed " + error);
            reply = new Reply(500, "application/json", "{\"ok\":false,\"error\":{\"code\":null}}".getBytes(StandardCharsets.UTF_8));
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            exchange.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(reply.bytes);
            }
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }

    private static Reply answer(HttpExchange exchange) throws Exception {
        try {
            Handler handler = find(exchange.getRequestURI().getPath());
            if (handler == null) throw new Refusal(404, "not_found");
            Object result = handler.handle(new Call(exchange, read(exchange.getRequestBody())));
            return result instanceof Reply ? (Reply) result
                    : Reply.json(200, new JSONObject().put("ok", true).put("data", result));
        } catch (Refusal refusal) {
            return Reply.json(refusal.status, new JSONObject().put("ok", false).put("error",
                    new JSONObject().put("code", refusal.code == null ? JSONObject.NULL : refusal.code)));
        }
    }

    private static byte[] read(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
        return output.toByteArray();
    }

    /** The open session of an access token, or Refusal 401 invalid_player_session. */
    public static synchronized Session session(String accessToken) throws Refusal {
        Session session = accessToken == null ? null : SESSIONS.get(accessToken);
        if (session == null || session.revoked || session.accessExpires < System.currentTimeMillis()) {
            throw new Refusal(401, "invalid_player_session");
        }
        return session;
    }

    /** A random token: prefix + 43 base64url characters (32 bytes). */
    public static String token(String prefix) {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** A new ULID-shaped id: 26 lowercase Crockford base32 characters, time first. */
    public static String ulid() {
        String alphabet = "0123456789abcdefghjkmnpqrstvwxyz";
        StringBuilder id = new StringBuilder();
        long time = System.currentTimeMillis();
        for (int shift = 45; shift >= 0; shift -= 5) id.append(alphabet.charAt((int) (time >>> shift) & 31));
        while (id.length() < 26) id.append(alphabet.charAt(RANDOM.nextInt(32)));
        return id.toString();
    }

    /** An ISO-8601 UTC time millis from now. */
    public static String at(long millisFromNow) {
        return Instant.ofEpochMilli(System.currentTimeMillis() + millisFromNow).toString();
    }

    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    public static final class Call {
        public final String method;
        public final String path;
        public final String query;
        public final String application;
        public final Map<String, java.util.List<String>> headers;
        public final byte[] raw;
        public final JSONObject body;
        public final String token;
        public final String key;

        Call(HttpExchange exchange, byte[] raw) throws Refusal {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            headers = exchange.getRequestHeaders();
            application = path.startsWith(ACCOUNT) ? path.substring(ACCOUNT.length()).split("/")[0] : null;
            this.raw = raw;
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            try {
                body = raw.length > 0 && type != null && type.startsWith("application/json")
                        ? new JSONObject(new String(raw, StandardCharsets.UTF_8)) : new JSONObject();
            } catch (Exception error) {
                throw new Refusal(400, "request_invalid");
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
            key = exchange.getRequestHeaders().getFirst("Idempotency-Key");
        }

        public Session session() throws Refusal {
            return HappyServer.session(token);
        }

        /** A body string field, or Refusal 422 with no code. */
        public String text(String name) throws Refusal {
            Object value = body.opt(name);
            if (!(value instanceof String) || ((String) value).isEmpty()) throw new Refusal(422, null);
            return (String) value;
        }
    }

    public static final class Reply {
        public final int status;
        public final String type;
        public final byte[] bytes;

        public Reply(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }

        public static Reply json(int status, JSONObject json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    public static final class Refusal extends Exception {
        public final int status;
        public final String code;

        public Refusal(int status, String code) {
            super(status + " " + code);
            this.status = status;
            this.code = code;
        }
    }

    public static final class Account {
        public final String id = ulid();
        public String login;
        public String phone;
        public String password;
        public String nickname;
        public String tapOpenId;
        public String realName;
        public String idCard;
        public final Map<String, Integer> consentRevisions = new HashMap<>();
    }

    public static final class Session {
        public final String id = ulid();
        public final Account account;
        public final String application;
        public final String distribution;
        public final String provider;
        public final int generation;
        public final String accessToken = token("us1_a_");
        public final String refreshToken = token("us1_r_");
        public final long accessExpires = System.currentTimeMillis() + 3_600_000L;
        public final long refreshExpires = System.currentTimeMillis() + 30L * 86_400_000L;
        public boolean revoked;

        public Session(Account account, String application, String distribution, String provider, int generation) {
            this.account = account;
            this.application = application;
            this.distribution = distribution;
            this.provider = provider;
            this.generation = generation;
        }
    }
}
