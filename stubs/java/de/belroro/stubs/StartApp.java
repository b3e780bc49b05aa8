/*
 * The start here: Robolectric plays the phone. It runs the stand-ins, opens MainActivity as the
 * launcher would, leaves a screenshot of the main screen in target/main-screen.png and prints what
 * the screen shows, with a one-time code that the service stand-in accepts.
 * Run with: mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package de.belroro.stubs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test public void start() throws Exception {
        PackageStandIn.signApp();
        try (ServiceStandIn service = ServiceStandIn.start()) {
            FolderProvider.register(Files.createDirectories(
                    RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve("picked")).toFile());
            // The phone's shared storage, which Robolectric does not register as a volume.
            ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            View screen = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                    .asSubclass(android.app.Activity.class), launcher).setup().get().getWindow().getDecorView();
            screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            screen.layout(0, 0, screen.getMeasuredWidth(), screen.getMeasuredHeight());
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (OutputStream output = new FileOutputStream("target/main-screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            System.out.println("[start] MainActivity shown; screenshot target/main-screen.png");
            print(screen);
            System.out.println("[start] one-time code for the service stand-in: " + service.code());
        }
    }

    private static void print(View view) {
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) print(group.getChildAt(index));
        } else if (view instanceof TextView text && view.getVisibility() == View.VISIBLE) {
            String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "(" + text.getHint() + ")";
            if (!shown.isEmpty()) System.out.println("[screen] " + shown + (view.isEnabled() ? "" : " [inaktiv]"));
        }
    }
}
