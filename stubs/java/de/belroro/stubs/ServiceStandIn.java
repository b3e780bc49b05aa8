/*
 * Stand-in, not the product's server: a small HTTPS server on this machine that plays the BelroRo
 * service (share API under /v1/android-project/, its protected-resource metadata), the sign-in
 * service (/identity/realms/main, which approves or refuses a sign-in as told) and the update
 * server (updates.example). The JVM setting jdk.net.hosts.file points service.example and
 * updates.example at 127.0.0.1; its certificate is trusted through javax.net.ssl.trustStore.
 * It knows one-time codes, grants tokens with an expiry, hands the polling app the jobs it is given
 * and prints each result that comes back.
 */
package de.belroro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class ServiceStandIn implements AutoCloseable {
    private static final String SHARE = "/v1/android-project/";
    private static final String IDENTITY = "/identity/realms/main/protocol/openid-connect/";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpsServer server;
    private final Set<String> codes = new HashSet<>();
    private final Set<String> accessTokens = new HashSet<>();
    private final Map<String, String> signInCodes = new HashMap<>();
    private final Map<String, Long> grants = new HashMap<>();
    private final BlockingDeque<JSONObject> jobs = new LinkedBlockingDeque<>();
    /** Each answered job as {"requestId", "result"}. */
    public final BlockingQueue<JSONObject> results = new LinkedBlockingQueue<>();
    /** Every share call in order, as "action" or "action {body}". */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /** How long a grant lasts; renew extends it by as much. */
    public volatile long grantSeconds = 600;
    public volatile boolean refuseSignIn;
    public volatile String metadataResource = "https://service.example/mcp";
    /** The update stand-in's files: latest.json and the APK it describes. */
    public volatile byte[] catalog;
    public volatile byte[] apk;
    public volatile String apkPath;

    private ServiceStandIn(HttpsServer server) { this.server = server; }

    /** Listens on 127.0.0.1:443 with the stand-in certificate made by stubs/make-keys.sh. */
    public static ServiceStandIn start() throws Exception {
        char[] password = System.getProperty("stub.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("stub.dir") + "/tls.p12")) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        ServiceStandIn standIn = new ServiceStandIn(server);
        server.createContext("/", exchange -> {
            try {
                standIn.handle(exchange);
            } catch (Exception failed) {
                failed.printStackTrace();
                standIn.send(exchange, 500, "text/plain", new byte[0]);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        File update = new File(System.getProperty("stub.dir"), "update.apk");
        if (update.isFile()) standIn.publish(System.getProperty("update.version"), Long.getLong("update.code"),
                Files.readAllBytes(update.toPath()));
        return standIn;
    }

    /**
     * Publishes an update as the update server does: the APK at the address that the catalog names,
     * and latest.json signed with the stand-in publisher key (stubs/update-publisher-stand-in.key.pem).
     */
    public void publish(String version, long versionCode, byte[] file) throws Exception {
        apkPath = "/updates/android/stable/" + version + "/Mobile-App-" + version + ".apk";
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        byte[] payload = new JSONObject().put("format", 1).put("channel", "stable").put("platform", "android")
                .put("packageName", "de.belroro.mobile").put("versionName", version).put("versionCode", versionCode)
                .put("url", "https://updates.example" + apkPath).put("bytes", file.length)
                .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(file)))
                .put("publishedAt", now.toString()).put("expiresAt", now.plus(Duration.ofDays(7)).toString())
                .toString().getBytes(StandardCharsets.UTF_8);
        String pem = Files.readString(Paths.get("stubs", "update-publisher-stand-in.key.pem"));
        Signature signer = Signature.getInstance("RSASSA-PSS");
        signer.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "")))));
        signer.update(payload);
        apk = file;
        catalog = new JSONObject().put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(signer.sign())).toString()
                .getBytes(StandardCharsets.UTF_8);
    }

    /** A new one-time code that activate accepts once. */
    public synchronized String code() {
        String code = "BR-" + hex(4).toUpperCase();
        codes.add(code);
        return code;
    }

    /** Queues a job for the next poll; text carries a draft's text or an option. */
    public void job(String action, String path, String text) throws Exception {
        JSONObject job = new JSONObject().put("requestId", hex(16)).put("action", action).put("path", path);
        if (text != null) job.put("text", text);
        jobs.add(job);
    }

    /** The next answered job, waiting up to the given seconds. */
    public JSONObject result(int seconds) throws InterruptedException {
        return results.poll(seconds, TimeUnit.SECONDS);
    }

    @Override public void close() { server.stop(0); }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (host != null && host.startsWith("updates.example")) {
            if (path.equals("/updates/android/stable/latest.json") && catalog != null)
                send(exchange, 200, "application/json", catalog);
            else if (path.equals(apkPath) && apk != null)
                send(exchange, 200, "application/vnd.android.package-archive", apk);
            else send(exchange, 404, "text/plain", new byte[0]);
        } else if (path.equals("/.well-known/oauth-protected-resource/mcp")) {
            send(exchange, 200, "application/json", new JSONObject().put("resource", metadataResource)
                    .put("authorization_servers", new org.json.JSONArray().put("https://service.example/identity/realms/main"))
                    .put("scopes_supported", new org.json.JSONArray().put("commander.status"))
                    .toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith(IDENTITY)) {
            signIn(exchange, path.substring(IDENTITY.length()), body);
        } else if (path.startsWith(SHARE)) {
            share(exchange, path.substring(SHARE.length()), body);
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** auth stands for the browser page: it approves at once unless told to refuse. */
    private synchronized void signIn(HttpExchange exchange, String action, byte[] body) throws IOException {
        if (action.equals("auth")) {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String code = hex(16);
            signInCodes.put(code, query.get("redirect_uri"));
            exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?state="
                    + query.get("state") + (refuseSignIn ? "&error=access_denied" : "&code=" + code));
            send(exchange, 302, "text/plain", new byte[0]);
        } else if (action.equals("token")) {
            Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
            String redirect = signInCodes.remove(form.get("code"));
            if (refuseSignIn || redirect == null || !redirect.equals(form.get("redirect_uri"))) {
                send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String token = hex(32);
            accessTokens.add(token);
            send(exchange, 200, "application/json", ("{\"access_token\":\"" + token
                    + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}").getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private void share(HttpExchange exchange, String action, byte[] body) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String bearer = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        JSONObject request = new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8));
        calls.add(action + " " + request);
        switch (action) {
            case "activate": case "connect": {
                boolean known;
                synchronized (this) { known = action.equals("activate") ? codes.remove(bearer) : accessTokens.contains(bearer); }
                if (!known) { send(exchange, 401, "text/plain", new byte[0]); return; }
                String token = hex(32);
                long expires = System.currentTimeMillis() + grantSeconds * 1000;
                synchronized (this) { grants.put(token, expires); }
                json(exchange, new JSONObject().put("token", token).put("expiresAt", time(expires)).put("protocol", 2));
                return;
            }
            case "renew": {
                String token = request.optString("token");
                long expires = System.currentTimeMillis() + grantSeconds * 1000;
                synchronized (this) {
                    if (!accessTokens.contains(bearer) || !grants.containsKey(token)) { send(exchange, 401, "text/plain", new byte[0]); return; }
                    grants.put(token, expires);
                }
                json(exchange, new JSONObject().put("token", token).put("expiresAt", time(expires)));
                return;
            }
            default:
        }
        Long expires;
        synchronized (this) { expires = grants.get(bearer); }
        if (expires == null || expires < System.currentTimeMillis()) { send(exchange, 401, "text/plain", new byte[0]); return; }
        switch (action) {
            case "poll": {
                JSONObject job = jobs.poll(1, TimeUnit.SECONDS);
                if (job == null) { send(exchange, 204, "text/plain", null); return; }
                // A job that does not reach its app (stopped meanwhile) waits for the next poll.
                try { json(exchange, job); } catch (IOException lost) { jobs.addFirst(job); }
                return;
            }
            case "result":
                System.out.println("[service stand-in] result " + request);
                results.add(request);
                send(exchange, 204, "text/plain", null);
                return;
            case "close":
                synchronized (this) { grants.remove(bearer); }
                send(exchange, 204, "text/plain", null);
                return;
            default:
                send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private void json(HttpExchange exchange, JSONObject value) throws IOException {
        send(exchange, 200, "application/json", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
        exchange.close();
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null) return values;
        for (String pair : text.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static String time(long millis) {
        return OffsetDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC).toString();
    }

    static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return hex(value);
    }

    private static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b & 255));
        return out.toString();
    }

    /**
     * Runs the stand-in by itself: prints a one-time code and hands out the jobs of the file given
     * (one a line: action, path and an optional text, separated by tabs).
     */
    public static void main(String[] args) throws Exception {
        ServiceStandIn standIn = start();
        System.out.println("[service stand-in] one-time code " + standIn.code());
        if (args.length > 0) for (String line : Files.readAllLines(Paths.get(args[0]))) {
            String[] parts = line.split("\t", 3);
            if (parts.length >= 2) standIn.job(parts[0], parts[1], parts.length > 2 ? parts[2] : null);
        }
    }
}
