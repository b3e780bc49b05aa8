/*
 * Stand-in for the phone's package manager where Robolectric leaves it short, registered in
 * robolectric.properties. Incremental answers that an archive is read with plain reads, so that
 * the framework checks an APK's signature through ReadFileDataSource (its memory-mapped path needs
 * the device's DirectByteBuffer, which a desktop JVM does not give it). Signing gives the signers
 * that the framework found, as the phone does. signApp gives the installed app the stand-in
 * certificate (target/stubs/app.p12) that the build signs the served update with.
 */
package de.belroro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

public final class PackageStandIn {
    private PackageStandIn() {}

    public static void signApp() throws Exception {
        char[] password = System.getProperty("stub.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("stub.dir") + "/app.p12")) {
            keys.load(input, password);
        }
        Signature signer = new Signature(keys.getCertificate("app").getEncoded());
        String name = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(name)
                .signingInfo = new SigningInfo(new SigningDetails(new Signature[] {signer},
                        SigningDetails.SignatureSchemeVersion.SIGNING_BLOCK_V3));
    }

    @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
    public static class Incremental {
        @Implementation
        protected static boolean isIncrementalFileFd(FileDescriptor descriptor) {
            return true;
        }
    }

    @Implements(SigningInfo.class)
    public static class Signing {
        @RealObject private SigningInfo real;

        @Implementation
        protected Signature[] getApkContentsSigners() {
            return real.getSigningDetails().getSignatures();
        }
    }
}
