/*
 * Wraps a project source and adds device and security actions. The two-argument execute passes
 * straight to the wrapped source, while the three-argument one routes to package inventory, device
 * diagnostics, scan jobs or time-limited file inspection. The constructor picks the file tree from
 * the wrapped source's concrete type and throws for other types. close shuts down only the scan
 * jobs.
 */
package de.belroro.mobile;

import android.content.Context;
import android.os.CancellationSignal;

import org.json.JSONException;
import org.json.JSONObject;

final class AndroidDiagnosticsSource implements AndroidProjectSource {
    /**
     * Distinct bits returned by required, which maps each action to one of them or to 0.
     */
    static final int STORAGE = 1;
    static final int APPS = 2;
    static final int DIAGNOSTICS = 4;

    private final AndroidProjectSource project;
    private final AndroidDeviceInspection device;
    private final AndroidFileInspector files;
    private final AndroidSecurityJobs jobs;

    AndroidDiagnosticsSource(Context context, AndroidProjectSource project) throws java.io.IOException {
        this.project = project; device = new AndroidDeviceInspection(context);
        final AndroidFileInspector.Tree tree;
        if (project instanceof AndroidStorageTree) tree = (AndroidStorageTree) project;
        else if (project instanceof AndroidProjectFolder) tree = ((AndroidProjectFolder) project).inspectionTree();
        else if (project instanceof AndroidLocalProjectFolder) tree = new AndroidStorageTree(
                ((AndroidLocalProjectFolder) project).path(), false
        );
        else throw new java.io.IOException("Unknown storage source");
        // The file inspector gets the device inspection instance, and the scan jobs run on that
        // inspector.
        files = new AndroidFileInspector(tree, context.getCacheDir(), device); jobs = new AndroidSecurityJobs(files);
    }

    static int required(String action) {
        switch (action) {
            // These storage actions include file actions such as "info" and "hash", which reach
            // the default branch of execute.
            case "info": case "hash": case "search": case "archive": case "scan": case "scan_status": case "scan_cancel":
            case "rules": case "usage": return STORAGE;
            case "apps": case "privacy": case "app": return APPS;
            case "diagnostics": return DIAGNOSTICS;
            default : return 0;
        }
    }

    @Override public JSONObject execute(String action, String remotePath) throws JSONException { return project.execute(action, remotePath); }

    @Override public JSONObject execute(String action, String remotePath, String option) throws JSONException {
        // The path check applies to every action, including "apps" and "app", where remotePath
        // carries a cursor or package name.
        if (!AndroidProjectFolder.validPath(remotePath, true)) return AndroidProjectFolder.status("invalid_path");
        switch (action) {
            case "apps": case "privacy": return device.inventory(remotePath, action.equals("privacy"));
            case "app": return device.installed(remotePath);
            case "diagnostics": return device.diagnostics();
            // An empty option starts a "quick" scan.
            case "scan": return jobs.start(remotePath, option.isEmpty() ? "quick" : option);
            case "scan_status": case "scan_cancel":
                return jobs.view(remotePath, action.equals("scan_cancel"));
            case "rules": return AndroidSecurityJobs.rules();
            default :
                // File actions are cancelled after twelve seconds.
                CancellationSignal signal = new CancellationSignal();
                java.util.concurrent.ScheduledExecutorService timer = java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
                java.util.concurrent.ScheduledFuture<?> future = timer.schedule(signal::cancel, 12, java.util.concurrent.TimeUnit.SECONDS);
                // Each call gets its own timer thread. The finally block cancels the pending
                // cancellation and shuts the thread down, so no thread outlives the call.
                try { return files.execute(action, remotePath, option, signal); }
                finally { future.cancel(false); timer.shutdownNow(); }
        }
    }
    @Override public String probe() { return project.probe(); }
    /**
     * Only the scan jobs are closed; the wrapped project source is left open.
     */
    @Override public void close() { jobs.close(); }
}
