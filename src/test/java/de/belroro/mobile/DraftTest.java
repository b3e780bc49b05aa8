/*
 * Tests how drafts sent by the service during a share are shown, saved or discarded.
 * shareWithDrafts opens the activity with drafts enabled and starts a share. offer then sends one
 * draft job, expects draft_prepared and waits until the save button shows with the path and a
 * ready note. The waiting draft sits in the static slot AndroidProjectForeground.drafts(). The
 * tests read that slot to see whether a draft still waits, and endShare clears it. Saving goes
 * either into the workspace folder under the app's files directory or through a create-document
 * picker.
 */
package de.belroro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;

import de.belroro.stubs.ServiceStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DraftTest {
    private static ServiceStandIn service;
    private MainActivity screen;

    @BeforeClass public static void startService() throws Exception { service = ServiceStandIn.start(); }
    @AfterClass public static void stopService() { service.close(); }
    /**
     * The draft slot is static and outlives the activity, so it is cleared here besides ending the
     * share.
     */
    @After public void endShare() throws Exception {
        Screen.end(screen);
        AndroidProjectForeground.drafts().set(null);
    }

    private void shareWithDrafts() throws Exception {
        screen = Screen.open().get();
        screen.drafts.setChecked(true);
        Screen.share(screen, service.code());
    }

    private void offer(String path, String text) throws Exception {
        assertEquals("draft_prepared", Screen.answer(service, "draft", path, text).getString("status"));
        // The draft appears only after the main looper runs, so the test waits for the save button
        // to become visible.
        Screen.until(() -> screen.save.getVisibility() == View.VISIBLE);
        assertTrue(screen.draftView.getText().toString().contains(path));
        assertTrue(screen.chatDraft.getText().toString().contains(screen.getString(R.string.mobile_chat_draft_ready)));
    }

    @Test public void draftsAreSavedIntoTheWorkspaceOrDiscarded() throws Exception {
        // The workspace is the folder named workspace inside the app's files directory; saving
        // below creates plan/first.txt in it.
        Path workspace = RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve("workspace");
        shareWithDrafts();
        offer("plan/first.txt", "Erster Entwurf");
        screen.save.performClick();
        // Saving writes the draft's text to its relative path, creating the plan folder, then
        // empties the slot and hides the save button.
        assertEquals("Erster Entwurf", Files.readString(workspace.resolve("plan/first.txt")));
        assertEquals(screen.getString(R.string.android_workspace_file_saved), screen.draftStatus.getText().toString());
        assertNull(AndroidProjectForeground.drafts().get());
        assertEquals(View.GONE, screen.save.getVisibility());

        offer("plan/second.txt", "Zweiter Entwurf");
        screen.discard.performClick();
        assertEquals(screen.getString(R.string.android_draft_discarded), screen.draftStatus.getText().toString());
        assertNull(AndroidProjectForeground.drafts().get());
        // Discarding empties the slot without writing any file.
        assertFalse(Files.exists(workspace.resolve("plan/second.txt")));

        // A path leading out of the workspace is answered invalid_draft at once and never reaches
        // the slot.
        assertEquals("invalid_draft", Screen.answer(service, "draft", "../x.txt", "Text").getString("status"));
        assertNull(AndroidProjectForeground.drafts().get());
    }

    @Test public void waitingDraftHoldsTheSlotAndAnExistingFileIsKept() throws Exception {
        // The folder is made beforehand so that notes.txt exists before the share begins.
        Path workspace = Files.createDirectories(RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve("workspace"));
        Files.writeString(workspace.resolve("notes.txt"), "Alt");
        shareWithDrafts();
        offer("notes.txt", "Neu");
        // While one draft waits, a second is answered draft_pending and does not replace it.
        assertEquals("draft_pending", Screen.answer(service, "draft", "other.txt", "Mehr").getString("status"));
        screen.save.performClick();
        // Saving onto an existing file leaves its old text, and the draft stays in the slot for
        // another choice.
        assertEquals(screen.getString(R.string.android_workspace_file_exists), screen.draftStatus.getText().toString());
        assertEquals("Alt", Files.readString(workspace.resolve("notes.txt")));
        assertEquals("notes.txt", AndroidProjectForeground.drafts().get().path());
    }

    @Test public void draftIsSavedElsewhereThroughTheCreateDocumentPicker() throws Exception {
        shareWithDrafts();
        offer("report.md", "# Bericht");
        ((android.widget.RadioGroup) screen.saveWorkspace.getParent()).getChildAt(1).performClick();
        // The second child of the radio group holding the workspace option selects saving
        // elsewhere. With no app for a create-document intent, the save reports the picker
        // missing.
        screen.save.performClick();
        assertEquals(screen.getString(R.string.android_draft_picker_missing), screen.draftStatus.getText().toString());

        IntentFilter filter = new IntentFilter(Intent.ACTION_CREATE_DOCUMENT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addDataType("text/plain");
        // Installs an activity for openable text/plain create-document intents, so the next save
        // starts a picker for a result.
        Screen.handler(filter);
        screen.save.performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The picker is offered the draft's file name as the suggested title.
        assertEquals("report.md", request.intent.getStringExtra(Intent.EXTRA_TITLE));
        File target = File.createTempFile("report", ".md");
        // Returning a file address as the picker's result makes the app write the draft there and
        // clear the slot.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertEquals("# Bericht", Files.readString(target.toPath()));
        assertEquals(screen.getString(R.string.android_draft_saved), screen.draftStatus.getText().toString());
        assertNull(AndroidProjectForeground.drafts().get());
    }
}
