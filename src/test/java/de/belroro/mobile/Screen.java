package de.belroro.mobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import de.belroro.stubs.ServiceStandIn;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/** Drives MainActivity as the user and the system would, against the service stand-in. */
final class Screen {
    private Screen() {}

    static ActivityController<MainActivity> open() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Installs a browser that opens https addresses. */
    static void browser() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("https");
        handler(filter);
    }

    /** Installs an activity that handles the filter's intents, as the system's apps would. */
    static void handler(IntentFilter filter) {
        ComponentName handler = new ComponentName("org.example.handler", filter.getAction(0));
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(handler);
        packages.addIntentFilterForActivity(handler, filter);
    }

    /** Runs the main thread's tasks until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        fail("Condition not reached");
    }

    /** Types the code and confirms; then starts the service as the system does. */
    static void share(MainActivity screen, String code) throws InterruptedException {
        screen.code.setText(code);
        screen.confirm.performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        Robolectric.buildService(AndroidProjectForeground.class, started).create().startCommand(0, 1);
        until(AndroidProjectForeground::ready);
    }

    /** Hands the app one job and gives its result. */
    static JSONObject answer(ServiceStandIn service, String action, String path, String text) throws Exception {
        service.job(action, path, text);
        JSONObject answered = service.result(20);
        assertNotNull(action + " not answered", answered);
        return answered.getJSONObject("result");
    }

    /** Stops a share that is still running, so that the next test can begin one. */
    static void end(MainActivity screen) throws InterruptedException {
        if (screen == null || !screen.stop.isEnabled()) return;
        screen.stop.performClick();
        until(() -> !screen.stop.isEnabled());
    }
}
