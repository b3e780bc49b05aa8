/*
 * Runs one folder-sharing session on a worker thread. It obtains a grant token from the remote
 * service, using either the one-time code or an account access token. It then repeatedly polls for
 * project jobs, runs each one against an AndroidProjectSource and posts the result back, until the
 * grant expires or stop() is called. Storage availability is probed every 30 seconds and reported
 * through Events, which also receives draft offers and the closing message. stop() works from
 * another thread: it sets the shared stopped flag, interrupts the worker and disconnects the
 * in-flight connection held in active. The finally block closes the folder, sends a best-effort
 * close request once a token exists, and reports the final message.
 */
package de.belroro.mobile;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

final class AndroidProjectSession implements Runnable {
    /**
     * Opens the connection for one service action; the default factory appends the action name to
     * ENDPOINT, and the last constructor lets callers supply their own.
     */
    interface ConnectionFactory { HttpURLConnection open(String action) throws IOException; }

    /**
     * Callbacks invoked from the thread running run(): activated when storage is ready,
     * connectionStatus for degraded states, acceptDraft for incoming drafts and finished at the
     * end.
     */
    interface Events {
        void activated();
        default void connectionStatus(String text) {}
        boolean acceptDraft(AndroidProjectDraft draft);
        void finished(String message);
    }

    private static final String ENDPOINT = "https://service.example/v1/android-project/";
    /**
     * Backoff for consecutive poll failures: three retries after 1 s, 2 s and 4 s; the fourth
     * consecutive failure finds failures == 3 == length and ends the session.
     */
    private static final long[] POLL_DELAYS = {1_000L, 2_000L, 4_000L};
    /**
     * Carries the HTTP status of an unexpected response so canPollAgain and the 400 check in run()
     * can tell retryable errors from final ones.
     */
    private static final class HttpFailure extends IOException {
        final int status;
        HttpFailure(int status) { this.status = status; }
    }
    /**
     * Set by stop() or on interrupt; run() checks it between steps, and request() refuses to start
     * while it is set unless drainError is true.
     */
    private final AtomicBoolean stopped = new AtomicBoolean();
    private final String code;
    private final AndroidAccountSession account;
    private final AndroidProjectSource folder;
    private final boolean allowDrafts;
    private final int capabilities;
    private final int leaseMinutes;
    private final Events events;
    private final ConnectionFactory connectionFactory;
    /**
     * Thread currently inside run(), cleared in finally; stop() interrupts it to break out of
     * sleeps and blocking calls.
     */
    private volatile Thread worker;
    /**
     * Connection of the request in flight, published so stop() can disconnect it from another
     * thread; request() resets it to null when done.
     */
    private volatile HttpURLConnection active;

    AndroidProjectSession(String code, AndroidAccountSession account, AndroidProjectSource folder,
            boolean allowDrafts, Events events) {
        // Defaults of no extra capabilities and a 480-minute lease count as not requested, so
        // run() leaves them out of the connect body.
        this(code, account, folder, allowDrafts, 0, 480, events);
    }

    AndroidProjectSession(String code, AndroidAccountSession account, AndroidProjectSource folder,
            boolean allowDrafts, int capabilities, int leaseMinutes, Events events) {
        // Each action becomes a path segment under ENDPOINT, e.g. the poll action opens ENDPOINT +
        // "poll".
        this(code, account, folder, allowDrafts, capabilities, leaseMinutes, events,
                path -> (HttpURLConnection) new URL(ENDPOINT + path).openConnection());
    }

    AndroidProjectSession(String code, AndroidAccountSession account, AndroidProjectSource folder,
            boolean allowDrafts, int capabilities, int leaseMinutes, Events events,
            ConnectionFactory connectionFactory) {
        this.code = code;
        this.account = account;
        this.folder = folder;
        this.allowDrafts = allowDrafts;
        this.capabilities = capabilities;
        this.leaseMinutes = leaseMinutes;
        this.events = events;
        this.connectionFactory = connectionFactory;
    }

    @Override public void run() {
        // Published so stop() can interrupt a sleep or blocking call on this thread.
        worker = Thread.currentThread();
        String end = "Verbindung zum BelroRo-Dienst beendet oder Code ungültig.";
        // Stays null until a grant is received; the 400 message choice and the close request in
        // finally both depend on that.
        String secret = null;
        try {
            JSONObject create = new JSONObject();
            if (allowDrafts) create.put("allowDrafts", true);
            JSONObject grant;
            // Without an account the one-time code itself is the bearer for activate; with an
            // account the access token authorizes connect, and deviceId plus the options go in the
            // body.
            if (account == null) {
                grant = request("activate", code, create, false);
            } else {
                create.put("deviceId", account.deviceId()).put("allowDrafts", allowDrafts);
                // Only non-default options are sent, so older services still accept the request.
                if (capabilities != 0) create.put("capabilities", capabilities);
                if (leaseMinutes != 480) create.put("leaseMinutes", leaseMinutes);
                grant = request("connect", account.accessToken(), create, false);
            }
            secret = grant.getString("token");
            // A token that is not 64 lowercase hex characters aborts the session before any poll.
            if (!validSecret(secret)) throw new IOException("Invalid grant");
            long expiresAt = expiresAt(grant);
            // Only account-based grants are renewed, and renewal stops once the service returns an
            // expiry no later than the current one.
            boolean canRenew = account != null;
            // Protocol 2 or later lets each poll carry the last known storage status.
            boolean storageStatus = grant.optInt("protocol") >= 2;
            String lastStorage = folder.probe();
            long nextStorageProbe = SystemClock.elapsedRealtime() + 30_000L;
            reportStorage(lastStorage);
            int failures = 0;
            while (!stopped.get() && System.currentTimeMillis() < expiresAt) {
                // Renews when fewer than 50 seconds remain; e.g. with expiresAt at 1,000,000 ms,
                // renewal starts once the clock passes 950,000 ms.
                if (canRenew && expiresAt - System.currentTimeMillis() < 50_000L) {
                    long renewed = expiresAt(request("renew", account.accessToken(),
                            new JSONObject().put("token", secret), false));
                    canRenew = renewed > expiresAt;
                    expiresAt = renewed;
                }
                // Uses elapsedRealtime so the 30-second probe interval ignores wall-clock changes;
                // a status report goes out only when the probed value differs from the last one.
                if (SystemClock.elapsedRealtime() >= nextStorageProbe) {
                    String currentStorage = folder.probe();
                    if (!lastStorage.equals(currentStorage)) reportStorage(currentStorage);
                    lastStorage = currentStorage;
                    nextStorageProbe = SystemClock.elapsedRealtime() + 30_000L;
                }
                JSONObject job;
                try {
                    JSONObject poll = new JSONObject();
                    if (storageStatus) poll.put("storageStatus", lastStorage);
                    job = request("poll", secret, poll, false);
                    // After a recovered outage the storage state is reported again, replacing the
                    // interruption message.
                    if (failures > 0) reportStorage(lastStorage);
                } catch (IOException error) {
                    // Transient poll failures are retried with increasing delays before giving up.
                    if (stopped.get() || !canPollAgain(error) || failures == POLL_DELAYS.length) throw error;
                    // The interruption message is shown once per outage, on its first failure.
                    if (failures == 0) events.connectionStatus("Verbindung unterbrochen. BelroRo wartet auf das Netz.");
                    Thread.sleep(POLL_DELAYS[failures++]);
                    continue;
                }
                failures = 0;
                // A 204 from poll yields null, meaning no job, so the loop polls again
                // immediately.
                if (job == null) continue;
                // Jobs that arrive after a stop or after expiry are dropped without posting a
                // result.
                if (stopped.get() || System.currentTimeMillis() >= expiresAt) continue;
                String id = job.getString("requestId");
                String action = job.getString("action");
                // A request id that is not 32 lowercase hex characters ends the session instead of
                // being answered.
                if (!id.matches("[a-f0-9]{32}")) throw new IOException("Invalid project request");
                String path = job.getString("path");
                JSONObject result;
                try {
                    // Drafts go to receiveDraft and read and list always run; any other action
                    // needs all bits of its required mask, e.g. capabilities 0b110 with required
                    // 0b010 passes, while a required mask of 0 yields scope_not_granted.
                    if (action.equals("draft")) {
                        result = receiveDraft(path, job, expiresAt);
                    } else if (action.equals("read") || action.equals("list")) {
                        result = folder.execute(action, path);
                    } else {
                        int required = AndroidDiagnosticsSource.required(action);
                        if (required != 0 && (capabilities & required) == required) {
                            result = folder.execute(action, path, job.optString("text", ""));
                        } else {
                            result = AndroidProjectFolder.status("scope_not_granted");
                        }
                    }
                } catch (SecurityException denied) {
                    result = AndroidProjectFolder.status("operation_permission_revoked");
                } catch (RuntimeException error) {
                    result = AndroidProjectFolder.status("operation_unavailable");
                }
                // Folder-level failures reported by a job update lastStorage, so the next poll and
                // the next probe comparison use the new state.
                String status = result.optString("status");
                if ((status.equals("permission_revoked") || status.equals("device_folder_unavailable"))
                        && !status.equals(lastStorage)) {
                    lastStorage = status;
                    reportStorage(status);
                }
                if (stopped.get() || System.currentTimeMillis() >= expiresAt) continue;
                // Results over 60 KiB (61,440 UTF-8 bytes) are replaced by a size-limit status
                // before posting.
                if (result.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 60 * 1024) {
                    result = AndroidProjectFolder.status("result_size_limit");
                }
                try {
                    // The result is posted once; a retryable failure is ignored and polling
                    // continues without resending it.
                    request("result", secret, new JSONObject().put("requestId", id).put("result", result), false);
                } catch (IOException post) {
                    if (!canPollAgain(post)) throw post;
                }
            }
            // Leaving the loop normally means either expiry or stop; a stop overrides this message
            // in finally.
            end = System.currentTimeMillis() >= expiresAt
                    ? "Ordnerfreigabe abgelaufen."
                    : "Verbindung zum BelroRo-Dienst beendet oder Code ungültig.";
        } catch (IOException error) {
            // A 400 before any token exists, while non-default capabilities or lease were
            // requested, is reported as the service not supporting those options.
            end = error instanceof HttpFailure && ((HttpFailure) error).status == 400
                    && (capabilities != 0 || leaseMinutes != 480) && secret == null
                    ? "Der BelroRo-Dienst unterstützt diese erweiterten Freigaben noch nicht."
                    : "Verbindung zum BelroRo-Dienst beendet oder Code ungültig.";
        } catch (InterruptedException error) {
            // Marking stopped makes finally report a user-ended session.
            stopped.set(true);
            end = "Verbindung zum BelroRo-Dienst beendet oder Code ungültig.";
        } catch (JSONException | DateTimeParseException error) {
            end = "Verbindung zum BelroRo-Dienst beendet oder Code ungültig.";
        } finally {
            worker = null;
            // Clears any pending interrupt from stop() before the cleanup steps below.
            Thread.interrupted();
            folder.close();
            // drainError=true lets close run even after stop; its errors are ignored.
            if (secret != null && validSecret(secret))
                try { request("close", secret, new JSONObject(), true); } catch (IOException | JSONException ignored) {}
            events.finished(stopped.get() ? "Ordnerfreigabe beendet." : end);
        }
    }

    /**
     * ready maps to activated; any other status shows a message, with revoked permission
     * distinguished from unreachable storage.
     */
    private void reportStorage(String status) {
        if (status.equals("ready")) events.activated();
        else events.connectionStatus(status.equals("permission_revoked")
                ? "Android hat den Speicherzugriff widerrufen. Wähle den Ordner erneut aus."
                : "Der gewählte Speicher ist gerade nicht erreichbar.");
    }

    /**
     * Parses an ISO-8601 offset timestamp into epoch milliseconds; a missing or malformed value
     * throws and ends the session.
     */
    private static long expiresAt(JSONObject grant) throws JSONException {
        return OffsetDateTime.parse(grant.getString("expiresAt")).toInstant().toEpochMilli();
    }

    /**
     * Returns a status object instead of throwing so the job still gets an answer; draft_prepared
     * or draft_pending follows acceptDraft's return value.
     */
    private JSONObject receiveDraft(String path, JSONObject job, long expiresAt) throws JSONException {
        if (!allowDrafts || stopped.get() || System.currentTimeMillis() >= expiresAt)
            return new JSONObject().put("status", "drafts_disabled");
        Object value = job.opt("text");
        if (!(value instanceof String) || !AndroidProjectDraft.valid(path, (String) value))
            return new JSONObject().put("status", "invalid_draft");
        boolean opened = events.acceptDraft(new AndroidProjectDraft(path, (String) value));
        return new JSONObject().put("status", opened ? "draft_prepared" : "draft_pending");
    }

    /**
     * Closes the folder without touching the worker or the stopped flag.
     */
    void abandon() { folder.close(); }

    /**
     * Disconnect runs on its own thread so stop() returns without waiting for network teardown.
     */
    void stop() {
        stopped.set(true);
        Thread current = worker;
        if (current != null) current.interrupt();
        final HttpURLConnection connection = active;
        if (connection != null) new Thread(connection::disconnect, "BelroRo connection stop").start();
    }

    /**
     * Non-HTTP errors and 409, 429 and 5xx count as retryable; e.g. 503 retries, 401 does not.
     */
    private static boolean canPollAgain(IOException error) {
        return !(error instanceof HttpFailure)
                || ((HttpFailure) error).status == 409
                || ((HttpFailure) error).status == 429
                || ((HttpFailure) error).status >= 500;
    }

    /**
     * Requires exactly 64 lowercase hex characters; uppercase digits fail.
     */
    static boolean validSecret(String value) { return value.length() == 64 && value.matches("[a-f0-9]{64}"); }

    /**
     * Posts body as JSON with the bearer token and returns the parsed 200 body, or null for 204 on
     * poll, result and close; any other status, or a 200 on an action not expected to return a
     * body, throws HttpFailure.
     */
    private JSONObject request(String action, String bearer, JSONObject body, boolean drainError)
            throws IOException, JSONException {
        HttpURLConnection connection = connectionFactory.open(action);
        // Published before the stop check so stop() can disconnect even while connecting.
        active = connection;
        try {
            if (!drainError && stopped.get()) throw new IOException("Project grant ended");
            connection.setConnectTimeout(6_000);
            // Poll waits up to 21 s for a response; other actions give up after 6 s.
            connection.setReadTimeout(action.equals("poll") ? 21_000 : 6_000);
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx surfaces as HttpFailure.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + bearer);
            connection.setDoOutput(true);
            byte[] bytes = body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            int status = connection.getResponseCode();
            if (status == 204 && (action.equals("poll") || action.equals("result") || action.equals("close"))) return null;
            if (status != 200 || (!action.equals("activate") && !action.equals("connect")
                    && !action.equals("renew") && !action.equals("poll")))
                throw new HttpFailure(status);
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Response cap is 25,600 bytes for polls when drafts are allowed, since a job can
                // carry draft text, and 4,096 otherwise; exceeding it throws.
                int limit = action.equals("poll") && allowDrafts ? 25600 : 4096;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (data.size() + read > limit) throw new IOException("Project response too large");
                    data.write(buffer, 0, read);
                }
                return new JSONObject(new String(data.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
            }
        } finally {
            // Cleared before disconnect so a later stop() does not target a finished connection.
            active = null;
            connection.disconnect();
        }
    }
}
