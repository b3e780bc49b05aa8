/*
 * Covers the service reachability check and the saved chat address on MainActivity. checkService
 * clicks the check button and waits until the status leaves the checking text, then returns the
 * final text. The chat test saves addresses, restarts the activity to see the canonical form
 * restored, and opens it with and without a browser installed.
 */
package de.belroro.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;


import de.belroro.stubs.ServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ServiceAndChatTest {
    private static final String CHAT = "https://chatgpt.com/c/0123abcd-4567-89ab-cdef-0123456789ab";

    private static String checkService(MainActivity screen) throws Exception {
        screen.checkService.performClick();
        Screen.until(() -> !screen.serviceStatus.getText().toString()
                .equals(screen.getString(R.string.service_checking)));
        return screen.serviceStatus.getText().toString();
    }

    @Test public void checkIsReachableOnlyWhileTheServiceAnswersWithItsMetadata() throws Exception {
        MainActivity screen = Screen.open().get();
        try (ServiceStandIn service = ServiceStandIn.start()) {
            assertEquals("BelroRo-Dienst erreichbar.", checkService(screen));
            // A different resource in the metadata makes the check report unreachable even though
            // the service still answers.
            service.metadataResource = "https://other.example/mcp";
            assertEquals("BelroRo-Dienst nicht erreichbar.", checkService(screen));
        }
        // Once the try block has closed the service, nothing answers and the check reports
        // unreachable.
        assertEquals("BelroRo-Dienst nicht erreichbar.", checkService(screen));
    }

    @Test public void chatAddressIsKeptCanonicalAcrossRestartRefusedWhenInvalidAndOpened() {
        ActivityController<MainActivity> controller = Screen.open();
        MainActivity screen = controller.get();
        screen.chatAddress.setText("");
        screen.chatSave.performClick();
        assertEquals(screen.getString(R.string.mobile_chat_empty), screen.chatStatus.getText().toString());
        // An http address is refused as invalid.
        screen.chatAddress.setText("http://chatgpt.com/c/0123abcd-4567-89ab-cdef-0123456789ab");
        screen.chatSave.performClick();
        assertEquals(screen.getString(R.string.mobile_chat_invalid), screen.chatStatus.getText().toString());

        // Surrounding spaces and a trailing slash are accepted and stripped, since the restored
        // field below holds CHAT exactly.
        screen.chatAddress.setText(" " + CHAT + "/ ");
        screen.chatSave.performClick();
        assertEquals(screen.getString(R.string.mobile_chat_saved), screen.chatStatus.getText().toString());
        controller.pause().stop().destroy();

        screen = Screen.open().get();
        assertEquals(CHAT, screen.chatAddress.getText().toString());
        screen.chatOpen.performClick();
        // With no app for the address, opening reports the missing handler instead of starting
        // anything.
        assertEquals(screen.getString(R.string.mobile_chat_no_handler), screen.chatStatus.getText().toString());
        Screen.browser();
        screen.chatOpen.performClick();
        assertEquals(CHAT, shadowOf(screen).getNextStartedActivity().getDataString());

        screen.chatRemove.performClick();
        assertEquals("", screen.chatAddress.getText().toString());
        screen.chatOpen.performClick();
        // With no saved address, opening falls back to ChatTarget.HOME.
        assertEquals(ChatTarget.HOME, shadowOf(screen).getNextStartedActivity().getDataString());
    }
}
