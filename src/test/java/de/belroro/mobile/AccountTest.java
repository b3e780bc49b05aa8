/*
 * Exercises the account sign-in flow of MainActivity against a service object started once for the
 * class. signIn plays the browser. It clicks sign in, fetches the started https page without
 * following redirects, and hands the Location header back as a VIEW intent. One test shares with a
 * signed-in account and checks the connect request and lease renewal, then that the session
 * survives an activity restart until sign-out. The other test checks a refused sign-in; its
 * refuseSignIn flag lives on the shared service and is reset after every test.
 */
package de.belroro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import de.belroro.stubs.ServiceStandIn;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static ServiceStandIn service;
    private ActivityController<MainActivity> controller;
    private MainActivity screen;

    @BeforeClass public static void startService() throws Exception { service = ServiceStandIn.start(); }
    @AfterClass public static void stopService() { service.close(); }
    /**
     * A browser handler must be installed before any sign-in click, or the activity has nothing to
     * start for the https sign-in page.
     */
    @Before public void openScreen() {
        Screen.browser();
        controller = Screen.open();
        screen = controller.get();
    }
    /**
     * Ending the share and resetting refuseSignIn keeps a running share or a refusing service from
     * leaking into the next test.
     */
    @After public void endShare() throws Exception { Screen.end(screen); service.refuseSignIn = false; }

    /** Plays the browser: opens the sign-in page and hands its redirect back to the app. */
    private void signIn() throws Exception {
        screen.signIn.performClick();
        assertEquals(screen.getString(R.string.android_account_finish_in_browser), screen.accountStatus.getText().toString());
        Uri page = shadowOf(screen).getNextStartedActivity().getData();
        HttpsURLConnection connection = (HttpsURLConnection) new URL(page.toString()).openConnection();
        // Redirects are not followed so the Location header can be read and delivered to the app
        // by hand.
        connection.setInstanceFollowRedirects(false);
        String answer = connection.getHeaderField("Location");
        connection.disconnect();
        // A new intent mimics the browser returning to the already running activity.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(answer)));
        // Waits on the main looper until the status leaves the checking text, whether it ends
        // signed in or failed.
        Screen.until(() -> !screen.accountStatus.getText().toString()
                .equals(screen.getString(R.string.android_account_checking)));
    }

    @Test public void accountShareConnectsRenewsAndIsRememberedUntilSignOut() throws Exception {
        screen.remember.setChecked(true);
        signIn();
        assertEquals(screen.getString(R.string.android_account_signed_in), screen.accountStatus.getText().toString());

        // Clearing earlier calls makes the connect request element zero of the recorded calls.
        service.calls.clear();
        // A grant of only 52 seconds makes the app renew its lease within the wait below, so a
        // renew call appears.
        service.grantSeconds = 52;
        screen.storage.setChecked(true);
        screen.minutes.setText("30");
        Screen.share(screen, service.code());
        assertEquals("ok", Screen.answer(service, "list", "", null).getString("status"));
        String connect = service.calls.get(0);
        assertTrue(connect, connect.startsWith("connect "));
        JSONObject body = new JSONObject(connect.substring("connect ".length()));
        // The connect body must carry the stored session's device id, the storage capability flag
        // alone and the 30 minutes typed in.
        assertEquals(AndroidAccountSession.restore(screen).deviceId(), body.getString("deviceId"));
        assertEquals(AndroidDiagnosticsSource.STORAGE, body.getInt("capabilities"));
        assertEquals(30, body.getInt("leaseMinutes"));
        Screen.until(() -> service.calls.stream().anyMatch(call -> call.startsWith("renew ")));
        assertFalse(service.calls.stream().anyMatch(call -> call.startsWith("activate")));
        Screen.end(screen);
        // Restores the longer grant so the rest of the test does not see short leases.
        service.grantSeconds = 600;

        // Rebuilding the activity checks that the session was persisted because the remember box
        // was ticked.
        controller.pause().stop().destroy();
        controller = Screen.open();
        screen = controller.get();
        assertEquals(screen.getString(R.string.android_account_signed_in), screen.accountStatus.getText().toString());
        screen.signOut.performClick();
        assertEquals(screen.getString(R.string.android_account_signed_out), screen.accountStatus.getText().toString());
        // Sign-out also clears the stored session, so a freshly opened activity shows signed out.
        assertNull(AndroidAccountSession.restore(screen));
        assertEquals(screen.getString(R.string.android_account_signed_out),
                Screen.open().get().accountStatus.getText().toString());
    }

    @Test public void refusedSignInShowsFailure() throws Exception {
        service.refuseSignIn = true;
        signIn();
        assertEquals(screen.getString(R.string.android_account_failed), screen.accountStatus.getText().toString());
        // After a failure the sign-in button must be usable again for another attempt.
        assertTrue(screen.signIn.isEnabled());
    }
}
