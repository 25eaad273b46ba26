package com.dorronex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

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
 *   401 (no code). Accounts, sessions and ids: see the fields and helpers below.
 * - BASE is the URL the app's profile names (http://127.0.0.1:18702); TLS_BASE serves the same
 *   routes over https on 18703 with a certificate made for this stand-in, which start() makes the
 *   JVM's default HttpsURLConnection trust.
 */
public final class HappyServer {
    public static final int PORT = 18702;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    /** The same routes over TLS (for the https terms and privacy pages). */
    public static final int TLS_PORT = 18703;
    public static final String TLS_BASE = "https://127.0.0.1:" + TLS_PORT;
    /** The same https routes on the default port, for what the app takes only from there (the portal's poster). */
    public static final String TLS_DEFAULT_BASE = "https://127.0.0.1";
    /** A self-signed certificate for IP 127.0.0.1 (PKCS12, password "standin"), made for this stand-in. */
    private static final String KEYSTORE = "MIIELgIBAzCCA9gGCSqGSIb3DQEHAaCCA8kEggPFMIIDwTCCASgGCSqGSIb3DQEHAaCCARkEggEVMIIBETCCAQ0GCyqGSIb3DQEMCgECoIG9MIG6MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBQ8PdYdfwtAMKoP4pe+8EYhvjoNBQICJxACASAwDAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEENjjsD3nNYSQbivIadAl+0QEUIN7n+kYdMPZXGXj2UszG1qRl0j0sx2/plL/i2sYMW7WM7W94wg72b4MHEEdCnErI4t9OxZKSJblseJbQWEXcCylZvZ9WlNSKnj8iNxe1PaaMT4wGQYJKoZIhvcNAQkUMQweCgBoAGEAcABwAHkwIQYJKoZIhvcNAQkVMRQEElRpbWUgMTc5NzUxMzU1Njg3OTCCApEGCSqGSIb3DQEHBqCCAoIwggJ+AgEAMIICdwYJKoZIhvcNAQcBMGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBTB+4KgwyrLa4FzLkAObjB9LfaYtwICJxACASAwDAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEEErRYOBVDQeh22vS+MMr1GeAggIAOiSILA690/NLZYyeJ/lUTovJrGtKA4Z9gxaCx68d/zKPAGc1MN+rmXrr8iexQOZ0d6Ckg9/6mlLaHdQyBx6i3SAe7ZahwcLUQdYtzw+2UHOkR4CxKgsbtbxesITNM1E9cc4oOUSeCNoXyamAjMmItLXfuc7r8H9qu/kJXDnSCNg+118kAbMrF3qilY8LuUJ9keX0y5Pb5QzIdX131tUnfBqCTrO91oQf3+SxR5DYJZIqK6C3Pja4GpdaTexlirczRrWwYTiqUOYgcgZLgORC97Xe+Yxp+aHxFZG6itUOCVIJs/c79VgQfkiUYFWv/9+KM5JyRd8HOEFpYPOoM6koZbwiE0/jeaXGBXDdWa0UVGTbX6EMtVZcKi2+XOTvD8a6xHr/zdQ/K3aHTh9neUrpkHiqcXZvxTqkal6jSp8ee/wh9PniKK6rRAGfWogzALGE+VhntYFD7HTOoUAgJ+Fw5J3cg/yLzrRKbm/0n/GTz1KhIa/gUz5st8gVlTbT34i1f81op6GBYCFiGZCUvtbvPATKX7ARCvSc6IFuWH5fx6nGMVkd2U5sWt5X+qoL8m2oYLPSf4Ob3cntpximL2NwtVUym1rvxQS+GGYVi8g5W/uEpF6rzYiSKwzE0vLrp/YQVzHccW9NItva/Ro//WlzUeT7AT7mTLGJYY2rUmL/MG0wTTAxMA0GCWCGSAFlAwQCAQUABCDDolU5OP+v1aTuhTsPZuNDZHgIB21wDKui80FbstzD9wQUsm1cXq/lmb4dE0zT7J5ugWq6lnUCAicQ";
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
            HttpsServer secure = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), TLS_PORT), 16);
            secure.createContext("/", HappyServer::serve);
            HttpsConfigurator configurator = new HttpsConfigurator(tls());
            secure.setHttpsConfigurator(configurator);
            java.util.concurrent.ExecutorService threads = Executors.newFixedThreadPool(6, runnable -> {
                Thread thread = new Thread(runnable, "happy-standin");
                thread.setDaemon(true);
                return thread;
            });
            created.setExecutor(threads);
            secure.setExecutor(threads);
            AccountRoutes.install();
            TapRoutes.install();
            // Route files hook in here, one line each.
            PaymentRoutes.install();
            FloatRoutes.install();
            created.start();
            secure.start();
            try {
                HttpsServer standard = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 16);
                standard.createContext("/", HappyServer::serve);
                standard.setHttpsConfigurator(configurator);
                standard.setExecutor(threads);
                standard.start();
            } catch (java.io.IOException unavailable) {
                System.out.println("standin: port 443 unavailable (" + unavailable + "), so the portal's poster is not served");
            }
            server = created;
        } catch (Exception error) {
            throw new IllegalStateException("happy_standin_unavailable", error);
        }
    }

    /**
     * The server's TLS context; the JVM's default HttpsURLConnection is made to trust this
     * certificate, as a device would trust the real server's.
     */
    private static SSLContext tls() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new ByteArrayInputStream(Base64.getDecoder().decode(KEYSTORE)), "standin".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "standin".toCharArray());
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("happy", keys.getCertificate("happy"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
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

    /** The open session of an access token, or Refusal 401 (no code). */
    public static synchronized Session session(String accessToken) throws Refusal {
        Session session = accessToken == null ? null : SESSIONS.get(accessToken);
        if (session == null || session.revoked || session.accessExpires < System.currentTimeMillis()) {
            throw new Refusal(401, null);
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
        public final String id;
        public final Account account;
        public final String application;
        public final String distribution;
        public final String provider;
        public final int generation;
        public final String accessToken = token("us1_a_");
        public final String refreshToken = token("us1_r_");
        public final long accessExpires = System.currentTimeMillis() + 3_600_000L;
        public final long refreshExpires = System.currentTimeMillis() + 30L * 86_400_000L;
        /** When the player signed in; a refresh keeps it. */
        public final long signedInAt;
        public boolean revoked;

        private Session(String id, Account account, String application, String distribution, String provider,
                int generation, long signedInAt) {
            this.id = id;
            this.signedInAt = signedInAt;
            this.account = account;
            this.application = application;
            this.distribution = distribution;
            this.provider = provider;
            this.generation = generation;
        }

        /** A new open session for the account, registered under both of its tokens. */
        public static synchronized Session open(Account account, String application, String distribution, String provider) {
            return keep(new Session(ulid(), account, application, distribution, provider, 1, System.currentTimeMillis()));
        }

        /** A refresh: the same session, one generation on, with new tokens; this one is spent. */
        public Session rotate() {
            synchronized (HappyServer.class) {
                revoked = true;
                return keep(new Session(id, account, application, distribution, provider, generation + 1, signedInAt));
            }
        }

        private static Session keep(Session session) {
            synchronized (HappyServer.class) {
                SESSIONS.put(session.accessToken, session);
                REFRESH.put(session.refreshToken, session);
            }
            return session;
        }

        /** The session answer NativeAccountResponses.session reads. */
        public JSONObject json() throws Exception {
            return new JSONObject().put("token_type", "Bearer").put("scope", "account:session")
                    .put("gameplay_authorized", false)
                    .put("access_token", accessToken).put("refresh_token", refreshToken)
                    .put("access_expires_at", Instant.ofEpochMilli(accessExpires).toString())
                    .put("refresh_expires_at", Instant.ofEpochMilli(refreshExpires).toString())
                    .put("session", new JSONObject().put("id", id).put("player_account_id", account.id)
                            .put("generation", generation).put("application_id", application)
                            .put("distribution_id", distribution).put("market", "cn").put("status", "open")
                            .put("authentication_provider", provider));
        }
    }
}
