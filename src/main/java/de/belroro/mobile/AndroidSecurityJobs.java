/*
 * Runs at most one local file inspection at a time on a single worker thread, while a second
 * single-thread scheduler cancels the job's CancellationSignal after a deadline or on request.
 * start creates a Job, records it as the latest job and submits run, and view and close act only
 * on that latest job. run resolves the path through the inspector's tree and visits each file. It
 * hashes files within a byte budget, applies name, hash, duplicate and archive rules, and stores a
 * report holding at most 30 findings on the job. Callers poll view until the phase is ended to
 * receive that report.
 */
package de.belroro.mobile;

import android.os.CancellationSignal;
import android.os.OperationCanceledException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Orchestrates cancellable local file inspections. */
final class AndroidSecurityJobs {
    static final String RULES_VERSION = "2026-11-28.1";
    private static final long DEADLINE_SECONDS = 45;
    private static final String EICAR_SHA256 =
            "275a021bbfb6489e54d471899f7db9d1663fc695ec2fe2a2c4538aabf651fd0f";

    private final AndroidFileInspector files;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService deadlines = Executors.newSingleThreadScheduledExecutor();
    private Job latest;

    AndroidSecurityJobs(AndroidFileInspector files) { this.files = files; }

    /**
     * Accepts only the three known profiles. While the latest job is unfinished, a new request
     * gets that job's state with scan_already_running instead of being queued. The finally block
     * cancels the deadline so a job that ended early is not cancelled later. It sets done only
     * after run has stored the report, so a caller who sees done also sees the report.
     */
    synchronized JSONObject start(String path, String profile) throws JSONException {
        if (!profile.equals("quick") && !profile.equals("extended") && !profile.equals("single")) {
            return AndroidProjectFolder.status("invalid_profile");
        }
        if (latest != null && !latest.done) return state(latest, "scan_already_running");
        Job job = new Job(path, profile);
        latest = job;
        ScheduledFuture<?> deadline = deadlines.schedule(job.signal::cancel,
                DEADLINE_SECONDS, TimeUnit.SECONDS);
        worker.submit(() -> {
            try {
                run(job);
            } finally {
                deadline.cancel(false);
                job.done = true;
            }
        });
        return state(job, "accepted");
    }

    /**
     * An empty scanId matches the latest job, and any other id must equal its id. Cancellation is
     * handed to the deadlines thread instead of running on the caller's thread. The report is
     * attached only once the job is done.
     */
    synchronized JSONObject view(String scanId, boolean cancel) throws JSONException {
        Job job = latest;
        if (job == null || (!scanId.isEmpty() && !job.id.equals(scanId))) {
            return AndroidProjectFolder.status("scan_not_found");
        }
        if (cancel && !job.done) deadlines.execute(job.signal::cancel);
        JSONObject result = state(job, "ok");
        if (job.done && job.report != null) result.put("report", job.report);
        return result;
    }

    /**
     * Phase is ended when done, cancelling when the signal is cancelled but the worker has not
     * finished, and running otherwise.
     */
    private static JSONObject state(Job job, String status) throws JSONException {
        return AndroidProjectFolder.status(status).put("scanId", job.id)
                .put("profile", job.profile).put("path", job.path)
                .put("phase", job.done ? "ended" : job.signal.isCanceled()
                        ? "cancelling" : "running")
                .put("visited", job.visited).put("hashed", job.hashed)
                .put("rulesVersion", RULES_VERSION);
    }

    /**
     * The same description is embedded in every completed report under the rules key.
     */
    static JSONObject rules() throws JSONException {
        return AndroidProjectFolder.status("ok")
                .put("source", "belroro_builtin_rules")
                .put("version", RULES_VERSION)
                .put("updatedWith", "signed_app_updates")
                .put("methods", new JSONArray()
                        .put("eicar_test_hash")
                        .put("archive_metadata")
                        .put("duplicate_sha256")
                        .put("file_extension_signals"))
                .put("malwareDatabaseInstalled", false)
                .put("coverage", "Lokale Regeln und Testsignatur. Kein vollständiger " +
                        "Virenscanner und keine Reputationsabfragen.");
    }

    /**
     * The report is always assigned, either from the walk or from one of the catch blocks.
     * Cancellation, permission loss and I/O or JSON failures end the scan with a status report and
     * no findings.
     */
    private void run(Job job) {
        JSONArray findings = new JSONArray();
        JSONObject report;
        Map<String, String> firstHash = new HashMap<>();
        // The counters live in an array because the visitor lambda below cannot reassign captured
        // locals.
        long[] sample = new long[3];  // bytes, skipped, archives
        AndroidFileInspector.Tree tree = files.tree();
        try {
            AndroidFileInspector.Node root = tree.resolve(job.path, job.signal);
            if (root == null) {
                report = AndroidProjectFolder.status("not_found_or_ambiguous");
            } else if (root.directory() && job.profile.equals("single")) {
                report = AndroidProjectFolder.status("wrong_document_type");
            } else {
                // This is the total hashing budget for the job: 32 MiB for extended and 8 MiB for
                // quick and single.
                long maximum = job.profile.equals("extended") ? 32L * 1024 * 1024 : 8L * 1024 * 1024;
                AndroidFileInspector.ItemVisitor visitor = item -> {
                    job.visited++;
                    AndroidFileInspector.Node node = item.node();
                    // Directories count toward visited but get no checks, and returning true lets
                    // the walk continue into them.
                    if (node.directory()) return true;
                    String lower = node.name().toLowerCase(Locale.ROOT);
                    // This matches a document or image extension followed by an executable one.
                    // For example, "invoice.pdf.exe" matches but "invoice.exe" does not.
                    if (lower.matches(".*\\.(pdf|jpg|png|txt|docx)\\.(apk|exe|js|vbs|scr)$")) {
                        finding(findings, "review", "double_extension", item.path(), node.name(),
                                "Prüfe Herkunft und tatsächlichen Dateityp vor dem Öffnen.");
                    }
                    // The per-file limit is the smaller of 4 MiB and the remaining budget. For
                    // example, in quick after 6 MiB hashed, per is 2 MiB, so a 3 MiB file is
                    // skipped. Once the budget is used up, per is 0 or less and every remaining
                    // file is skipped.
                    long per = Math.min(4L * 1024 * 1024, maximum - sample[0]);
                    if (per <= 0 || node.bytes() > per) sample[1]++;
                    else try {
                        ProjectFileFacts facts = files.facts(node, per, job.signal);
                        sample[0] += facts.bytes;
                        job.hashed++;
                        if (EICAR_SHA256.equals(facts.sha256)) {
                            finding(findings, "test_indicator", "eicar_test_file", item.path(),
                                    facts.sha256, "Der Hash gehört zur standardisierten Testdatei. " +
                                            "Sie dient nur der Funktionsprüfung.");
                        }
                        // Duplicate detection runs only in extended and ignores empty files, since
                        // every empty file has the same hash. putIfAbsent keeps the first path, so
                        // each later copy is reported against that first one.
                        if (job.profile.equals("extended") && facts.bytes > 0) {
                            String previous = firstHash.putIfAbsent(facts.sha256, item.path());
                            if (previous != null) {
                                finding(findings, "info", "duplicate", item.path(), previous,
                                        "Gleiche SHA-256-Prüfsumme. Prüfe beide Pfade vor " +
                                                "möglicher Bereinigung.");
                            }
                        }
                    } catch (ProjectFileFacts.SizeLimitExceeded ignored) {
                        // A file that outgrew the limit while being read is charged the full
                        // per-file limit against the budget and counted as skipped.
                        sample[0] += per;
                        sample[1]++;
                    } catch (IOException ioError) { sample[1]++; }
                    // Archive checks run even when hashing was skipped. They apply only outside
                    // quick, to at most 10 archives per job, and to .apk or .zip files of 0 to 4
                    // MiB.
                    if (!job.profile.equals("quick") && sample[2] < 10 &&
                            node.bytes() >= 0 && node.bytes() <= 4L * 1024 * 1024 &&
                            (lower.endsWith(".apk") || lower.endsWith(".zip"))) {
                        sample[2]++;
                        JSONObject archive = files.execute("archive", item.path(), "", job.signal);
                        if (!archive.optString("status").equals("ok")) {
                            // A revoked permission aborts the whole scan through the
                            // SecurityException catch. A cancelled status ends the scan only if
                            // the job's own signal is cancelled; otherwise it falls through and is
                            // reported as archive_unreadable.
                            if (archive.optString("status").equals("permission_revoked"))
                                throw new SecurityException();
                            if (archive.optString("status").equals("cancelled"))
                                job.signal.throwIfCanceled();
                            finding(findings, "review", "archive_unreadable", item.path(),
                                    archive.optString("status"),
                                    "Bei erwarteten APKs oder ZIPs die Quelle und Dateiintegrität prüfen.");
                        }
                        else if (archive.optInt("unsafePaths") != 0 ||
                                archive.optInt("highCompressionEntries") != 0)
                            finding(findings, "review", "archive_structure", item.path(),
                                    "Pfad oder Kompressionsverhältnis auffällig",
                                    "Archivinhalt in einer isolierten Umgebung prüfen.");
                        else {
                            JSONObject apk = archive.optJSONObject("apk");
                            if (apk != null && apk.optString("trustReference")
                                    .equals("signer_changed_or_unavailable"))
                                finding(findings, "review", "apk_signer_changed", item.path(),
                                        apk.optString("packageName"),
                                        "Vergleiche das APK-Zertifikat mit dem eigenen Build oder der Originalquelle.");
                        }
                    }
                    // Returning false stops the walk as soon as the job is cancelled.
                    return !job.signal.isCanceled();
                };
                AndroidFileInspector.Item start = new AndroidFileInspector.Item(root, job.path);
                AndroidFileInspector.Coverage coverage;
                // A single file gets no walk: the visitor is called once, and coverage is built
                // from the visited count with no unreadable directories.
                if (root.directory()) {
                    coverage = AndroidFileInspector.walk(tree, start, job.signal, visitor);
                } else {
                    visitor.accept(start);
                    coverage = new AndroidFileInspector.Coverage(job.visited, 0, false);
                }
                // If the walk stopped early because of cancellation, this throws, so partial
                // results become a cancelled_or_deadline report instead of completed.
                job.signal.throwIfCanceled();
                report = AndroidProjectFolder.status("completed").put("source", tree.source())
                        .put("findings", findings).put("findingsCapped", findings.length() == 30)
                        .put("checkedEntries", job.visited).put("bytesHashed", sample[0])
                        .put("skippedFiles", sample[1]).put("archivesChecked", sample[2])
                        .put("unreadableDirectories", coverage.unreadable())
                        .put("truncated", coverage.truncated()).put("rules", rules());
            }
        } catch (OperationCanceledException cancelled) {
            report = status("cancelled_or_deadline");
        } catch (SecurityException denied) {
            report = status("permission_revoked");
        } catch (IOException | JSONException | IllegalArgumentException failed) {
            report = status("scan_failed");
        }
        job.report = report;
    }

    /**
     * Wraps the checked JSONException so the catch blocks in run can build reports without
     * declaring it.
     */
    private static JSONObject status(String value) {
        try { return AndroidProjectFolder.status(value); }
        catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    }

    /**
     * Once 30 findings exist, further findings are silently dropped.
     */
    private static void finding(JSONArray output, String severity, String rule, String path,
                                String evidence, String recommendation) throws JSONException {
        if (output.length() < 30)
            output.put(new JSONObject().put("severity", severity).put("rule", rule)
                    .put("path", path).put("evidence", evidence)
                    .put("recommendation", recommendation));
    }

    /**
     * Any unfinished latest job is cancelled through the deadlines thread before it shuts down.
     * shutdownNow also interrupts the worker.
     */
    synchronized void close() {
        if (latest != null && !latest.done && !deadlines.isShutdown()) deadlines.execute(latest.signal::cancel);
        worker.shutdownNow();
        deadlines.shutdown();
    }

    /**
     * The mutable fields are volatile because the worker thread writes them while view reads them
     * from other threads. The id is the random UUID's 32 hex characters without dashes.
     */
    private static final class Job {
        final String id = UUID.randomUUID().toString().replace("-", "");
        final String path;
        final String profile;
        final CancellationSignal signal = new CancellationSignal();
        volatile boolean done;
        volatile int visited;
        volatile int hashed;
        volatile JSONObject report;

        Job(String path, String profile) { this.path = path; this.profile = profile; }
    }
}
