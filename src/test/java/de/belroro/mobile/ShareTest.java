/*
 * Runs whole shares through MainActivity against a service object shared by the class. Each test
 * picks one source or capability set: the app's workspace folder, a folder picked through a
 * document provider, shared storage behind all-files access, or diagnostics with a quick scan.
 * Screen.share starts the foreground service. After that, each Screen.answer sends one job and
 * returns the result the app posts back. listsAndReads checks list and read for a folder holding
 * one file, and the source reported for it. endShare stops any share still running so the next
 * test can start one.
 */
package de.belroro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import de.belroro.stubs.FolderProvider;
import de.belroro.stubs.ServiceStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /** The EICAR anti-virus test string, which the quick scan knows by its hash. */
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
    private static ServiceStandIn service;
    private MainActivity screen;

    @BeforeClass public static void startService() throws Exception { service = ServiceStandIn.start(); }
    @AfterClass public static void stopService() { service.close(); }
    @After public void endShare() throws Exception { Screen.end(screen); }

    /**
     * Creates the workspace folder with an empty docs subfolder and one file, so the root listing
     * has exactly two entries.
     */
    private Path workspace(String name, String text) throws Exception {
        Path root = Files.createDirectories(RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve("workspace"));
        Files.createDirectories(root.resolve("docs"));
        Files.writeString(root.resolve(name), text);
        return root;
    }

    @Test public void workspaceShareAnswersListReadAndHash() throws Exception {
        Path root = workspace("notes.txt", "Hallo Welt");
        screen = Screen.open().get();
        screen.storage.setChecked(true);
        Screen.share(screen, service.code());

        JSONObject list = Screen.answer(service, "list", "", null);
        List<String> entries = new ArrayList<>();
        // Directory names get a trailing slash and the list is sorted, so the check does not
        // depend on the app's listing order.
        for (int index = 0; index < list.getJSONArray("entries").length(); index++) {
            JSONObject entry = list.getJSONArray("entries").getJSONObject(index);
            entries.add(entry.getString("name") + (entry.getBoolean("directory") ? "/" : ""));
        }
        Collections.sort(entries);
        assertEquals(List.of("docs/", "notes.txt"), entries);
        assertEquals("Hallo Welt", Screen.answer(service, "read", "notes.txt", null).getString("text"));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("Hallo Welt".getBytes(StandardCharsets.UTF_8));
        // The hash job answers the SHA-256 of the file's bytes in hex, formatted as
        // AndroidUpdateClient.hex does.
        assertEquals(AndroidUpdateClient.hex(digest), Screen.answer(service, "hash", "notes.txt", null).getString("sha256"));
        assertEquals("invalid_path", Screen.answer(service, "read", "../x", null).getString("status"));
        assertEquals("invalid_path", Screen.answer(service, "list", "/etc", null).getString("status"));
        // A change time before 1970 is stored as negative; an empty query still finds the file.
        Files.setLastModifiedTime(root.resolve("notes.txt"), FileTime.fromMillis(-1000));
        assertEquals(2, Screen.answer(service, "search", "", null).getJSONArray("entries").length());
        // This share was started with a code alone and sends an activate call to the service.
        assertTrue(service.calls.stream().anyMatch(call -> call.startsWith("activate")));
    }

    @Test public void pickedFolderShareAnswersListAndRead() throws Exception {
        File picked = Files.createTempDirectory("picked").toFile();
        Files.createDirectories(picked.toPath().resolve("src"));
        Files.writeString(picked.toPath().resolve("src/Main.java"), "class Main {}");
        // The system's folder picker, which hands back the stand-in provider's tree.
        Screen.handler(new IntentFilter(Intent.ACTION_OPEN_DOCUMENT_TREE));
        screen = Screen.open().get();
        // The folder button starts the tree picker for a result under the PICK_FOLDER request
        // code.
        screen.folder.performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MainActivity.PICK_FOLDER, request.requestCode);
        // The result carries the tree address registered for the temporary folder, which becomes
        // the share's root.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(FolderProvider.register(picked)));
        Screen.share(screen, service.code());

        // Paths are relative to the picked folder, and reads report android_picked_folder as their
        // source.
        listsAndReads("src", "Main.java", "class Main {}", "android_picked_folder");
        assertEquals("invalid_path", Screen.answer(service, "read", "../x", null).getString("status"));
        assertEquals("invalid_path", Screen.answer(service, "list", "/etc", null).getString("status"));
    }

    @Test public void sharedStorageNeedsAllFilesAccessThenAnswersListAndRead() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        ShadowEnvironment.addExternalDir(root.getPath());
        Files.writeString(root.toPath().resolve("hallo.txt"), "Hallo Speicher");
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppOpsManager access = shadowOf(app.getSystemService(AppOpsManager.class));
        int uid = app.getApplicationInfo().uid;
        // With all-files access denied, confirming must show the allow prompt and start no
        // service.
        access.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        screen = Screen.open().get();
        screen.shared.setChecked(true);
        screen.code.setText(service.code());
        screen.confirm.performClick();
        assertEquals(screen.getString(R.string.android_project_allow), screen.shareStatus.getText().toString());
        assertNull(shadowOf(app).getNextStartedService());

        // Once access is allowed, the same code starts the share, and the shared-storage root
        // lists hallo.txt.
        access.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Screen.share(screen, service.code());
        listsAndReads("", "hallo.txt", "Hallo Speicher", "android_shared_storage");
    }

    /** The folder lists the one file, and reading it gives its text from the given source. */
    private static void listsAndReads(String folder, String name, String text, String source) throws Exception {
        JSONObject list = Screen.answer(service, "list", folder, null);
        // Only the first entry is checked, so the folder must list the file first.
        assertEquals(name, list.getJSONArray("entries").getJSONObject(0).getString("name"));
        // The empty folder is the root, so the path is the bare name; otherwise it is folder/name.
        String path = folder.isEmpty() ? name : folder + "/" + name;
        JSONObject read = Screen.answer(service, "read", path, null);
        assertEquals(text, read.getString("text"));
        assertEquals(source, read.getString("source"));
    }

    @Test public void grantedCapabilitiesRunDiagnosticsAndQuickScan() throws Exception {
        workspace("eicar.com", EICAR);
        screen = Screen.open().get();
        screen.storage.setChecked(true);
        screen.diagnostics.setChecked(true);
        Screen.share(screen, service.code());

        assertEquals("ok", Screen.answer(service, "diagnostics", "", null).getString("status"));
        // The scan job only starts the scan. Its state is polled with scan_status every 100 ms
        // until the phase is ended, and only then does the report hold findings. The loop has no
        // bound of its own beyond each answer's wait.
        assertEquals("accepted", Screen.answer(service, "scan", "", "quick").getString("status"));
        JSONObject scan;
        do {
            Thread.sleep(100);
            scan = Screen.answer(service, "scan_status", "", null);
        } while (!scan.getString("phase").equals("ended"));
        JSONObject finding = scan.getJSONObject("report").getJSONArray("findings").getJSONObject(0);
        assertEquals("eicar_test_file", finding.getString("rule"));
        // The finding names the workspace-relative path of the file written above.
        assertEquals("eicar.com", finding.getString("path"));
    }

    @Test public void withoutCapabilitiesJobsAreRefusedAndStopEndsShare() throws Exception {
        screen = Screen.open().get();
        Screen.share(screen, service.code());
        // With no capability box ticked, diagnostics, scan and apps jobs are each refused with
        // scope_not_granted.
        assertEquals("scope_not_granted", Screen.answer(service, "diagnostics", "", null).getString("status"));
        assertEquals("scope_not_granted", Screen.answer(service, "scan", "", "quick").getString("status"));
        assertEquals("scope_not_granted", Screen.answer(service, "apps", "", null).getString("status"));

        // The share has ended once the stop button is disabled, after which confirm is usable
        // again for a new share.
        screen.stop.performClick();
        Screen.until(() -> !screen.stop.isEnabled());
        assertEquals("Ordnerfreigabe beendet.", screen.shareStatus.getText().toString());
        assertTrue(screen.confirm.isEnabled());
    }

    @Test public void malformedCodeStartsNothing() {
        screen = Screen.open().get();
        // A code containing a space is refused before any service start.
        screen.code.setText("a b");
        screen.confirm.performClick();
        assertEquals(screen.getString(R.string.android_project_invalid_code), screen.shareStatus.getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
