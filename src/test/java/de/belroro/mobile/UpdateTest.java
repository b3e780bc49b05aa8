package de.belroro.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Button;

import de.belroro.stubs.PackageStandIn;
import de.belroro.stubs.ServiceStandIn;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static ServiceStandIn service;
    /** The update that the build made and the stand-in serves. */
    private static byte[] update;
    private MainActivity screen;

    @BeforeClass public static void startService() throws Exception {
        service = ServiceStandIn.start();
        update = service.apk;
    }
    @AfterClass public static void stopService() { service.close(); }
    @Before public void openScreen() throws Exception {
        PackageStandIn.signApp();
        screen = Screen.open().get();
    }
    @After public void endShare() throws Exception {
        Screen.end(screen);
        service.publish(System.getProperty("update.version"), Long.getLong("update.code"), update);
    }

    private String press(Button button, int busy) throws Exception {
        button.performClick();
        Screen.until(() -> !screen.updateStatus.getText().toString().equals(screen.getString(busy)));
        return screen.updateStatus.getText().toString();
    }

    private File[] staged() {
        File[] files = new File(screen.getCacheDir(), AndroidUpdateClient.CACHE_FOLDER)
                .listFiles(file -> file.getName().matches("[a-f0-9]{32}\\.apk"));
        return files == null ? new File[0] : files;
    }

    @Test public void newerUpdateIsVerifiedStagedAndHandedToTheInstaller() throws Exception {
        String available = screen.getString(R.string.android_update_available, "1.1.0");
        assertEquals(available, press(screen.check, R.string.android_update_checking));
        assertEquals(available, press(screen.download, R.string.android_update_downloading));
        assertEquals(1, staged().length);

        screen.install.performClick();
        assertEquals(screen.getString(R.string.android_update_allow_source), screen.updateStatus.getText().toString());
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.setCanRequestPackageInstalls(true);
        screen.install.performClick();
        assertEquals(screen.getString(R.string.android_update_installer_missing), screen.updateStatus.getText().toString());

        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, AndroidUpdateClient.MIME_APK);
        filter.addDataScheme("content");
        Screen.handler(filter);
        screen.install.performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertTrue((started.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream apk = screen.getContentResolver().openInputStream(started.intent.getData())) {
            assertArrayEquals(update, apk.readAllBytes());
        }
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(screen.getString(R.string.android_update_installer_closed), screen.updateStatus.getText().toString());
    }

    @Test public void installedVersionIsCurrentAndABrokenSignatureFails() throws Exception {
        service.publish("1.0.0", 1, update);
        assertEquals(screen.getString(R.string.android_update_current), press(screen.check, R.string.android_update_checking));

        service.publish("1.1.0", 2, update);
        JSONObject catalog = new JSONObject(new String(service.catalog, "UTF-8"));
        String signature = catalog.getString("signature");
        catalog.put("signature", (signature.charAt(0) == 'A' ? "B" : "A") + signature.substring(1));
        service.catalog = catalog.toString().getBytes("UTF-8");
        assertEquals(screen.getString(R.string.android_update_check_failed), press(screen.check, R.string.android_update_checking));
    }

    @Test public void apkWithAnotherHashIsRefusedAndAShareHoldsTheDownload() throws Exception {
        press(screen.check, R.string.android_update_checking);
        byte[] changed = update.clone();
        changed[changed.length / 2] ^= 1;
        service.apk = changed;
        assertEquals(screen.getString(R.string.android_update_download_failed),
                press(screen.download, R.string.android_update_downloading));
        assertEquals(0, staged().length);

        screen.storage.setChecked(true);
        Screen.share(screen, service.code());
        screen.download.performClick();
        assertEquals(screen.getString(R.string.android_update_active_share), screen.updateStatus.getText().toString());
    }
}
