/*
 * Gets and checks Android app updates. check downloads latest.json with a bounded read and loads
 * the bundled publisher key from a raw resource. Both go to AndroidUpdateCatalog.verify, and a
 * Release is returned only when it is strictly newer than the installed app. download takes that
 * Release, checks again that it is current, and streams the APK into a temporary file in the cache
 * folder while hashing it. The size and SHA-256, then the archive's package name, version and
 * signer set, are compared against the Release and the installed app before the file is moved to a
 * random name. open, requireDownload and copyBounded are shared by both paths.
 */
package de.belroro.mobile;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

/** Network, APK-hash and package-identity verification for updates. */
final class AndroidUpdateClient {
    /**
     * Sent as the Accept value and required as the response content type for APK downloads.
     */
    static final String MIME_APK = "application/vnd.android.package-archive";
    /**
     * Subfolder of the app cache directory that holds staged and accepted APKs.
     */
    static final String CACHE_FOLDER = "verified-updates";
    private final Context context;

    AndroidUpdateClient(Context context) {
        // Keeps the application context, which lives as long as the process.
        this.context = context.getApplicationContext();
    }

    AndroidUpdateCatalog.Release check() throws IOException, GeneralSecurityException,
            PackageManager.NameNotFoundException {
        HttpsURLConnection connection = open(new URL(
                AndroidUpdateCatalog.ENDPOINT + "latest.json"), "application/json");
        try {
            // One 15-second deadline covers both the catalog body read and the key resource read;
            // connect and read timeouts apply separately.
            long deadline = SystemClock.elapsedRealtime() + 15_000;
            requireDownload(connection, "application/json");
            byte[] catalog;
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream catalogBytes = new ByteArrayOutputStream()) {
                copyBounded(input, catalogBytes, AndroidUpdateCatalog.MAX_CATALOG_BYTES,
                        deadline, null);
                catalog = catalogBytes.toByteArray();
            }
            byte[] publicKey;
            try (InputStream keyInput = context.getResources().openRawResource(
                    R.raw.android_update_publisher_spki);
                    ByteArrayOutputStream keyBytes = new ByteArrayOutputStream()) {
                // The key resource is capped at 2,048 bytes; its Base64 text is trimmed of
                // surrounding whitespace before decoding.
                copyBounded(keyInput, keyBytes, 2048, deadline, null);
                publicKey = Base64.getDecoder().decode(new String(keyBytes.toByteArray(),
                        StandardCharsets.US_ASCII).trim());
            }
            PackageInfo installed = installed();
            AndroidUpdateCatalog.Release release = AndroidUpdateCatalog.verify(catalog,
                    publicKey, versionCode(installed), Instant.now());
            // verify accepts an equal version code, so an equal code returns null here, meaning no
            // update.
            return release.versionCode() > versionCode(installed) ? release : null;
        } finally {
            connection.disconnect();
        }
    }

    File download(AndroidUpdateCatalog.Release release) throws IOException, GeneralSecurityException,
            PackageManager.NameNotFoundException {
        PackageInfo installed = installed();
        // Checked again because the offer may have expired, or a newer version may have been
        // installed, since check returned it.
        if (!release.expiresAt().isAfter(Instant.now())
                || release.versionCode() <= versionCode(installed)) {
            throw new IOException("Update offer no longer current");
        }
        File folder = new File(context.getCacheDir(), CACHE_FOLDER);
        // mkdir creates only one level, so the cache directory itself must already exist.
        if ((!folder.isDirectory() && !folder.mkdir())) {
            throw new IOException("Update cache unavailable");
        }
        // Only files older than a day are removed, so recently accepted APKs survive.
        removeOldFiles(folder);
        // Needs the declared size plus 4 MiB of headroom: a 50,000,000-byte APK needs 54,194,304
        // usable bytes.
        if (folder.getUsableSpace() < release.bytes() + 4L * 1024 * 1024) {
            throw new IOException("Update needs more space");
        }
        File temporary = File.createTempFile("stage-", ".apk", folder);
        HttpsURLConnection connection = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            connection = open(release.download(), MIME_APK);
            long deadline = SystemClock.elapsedRealtime() + 180_000;
            requireDownload(connection, MIME_APK);
            // The value is -1 when the server sends no length; then only the copied count is
            // checked.
            long contentLength = connection.getContentLengthLong();
            if (contentLength >= 0 && contentLength != release.bytes()) {
                throw new IOException("Unexpected APK length");
            }
            try (InputStream input = connection.getInputStream();
                    FileOutputStream output = new FileOutputStream(temporary)) {
                // release.bytes() is the limit, so a longer body aborts mid-stream, and the count
                // check catches a shorter one.
                long copied = copyBounded(input, output, release.bytes(), deadline, digest);
                if (copied != release.bytes() || !hex(digest.digest()).equals(release.sha256())) {
                    throw new GeneralSecurityException("APK hash mismatch");
                }
                // Flushes the file to storage before it is parsed and moved.
                output.getFD().sync();
            }
            // Setting connection to null keeps the finally block from disconnecting a second time.
            connection.disconnect();
            connection = null;
            PackageInfo staged = context.getPackageManager().getPackageArchiveInfo(
                    temporary.getAbsolutePath(), signingFlags());
            Signature[] installedSigners = signers(installed);
            Signature[] stagedSigners = staged == null ? null : signers(staged);
            // Signers are compared as sets, so order is ignored. Expiry is checked again because
            // the download may take up to 180 seconds.
            if (staged == null || !installed.packageName.equals(staged.packageName)
                    || versionCode(staged) != release.versionCode()
                    || !release.version().equals(staged.versionName)
                    || installedSigners == null || installedSigners.length == 0
                    || stagedSigners == null
                    || !new HashSet<>(Arrays.asList(installedSigners)).equals(
                    new HashSet<>(Arrays.asList(stagedSigners)))
                    || !release.expiresAt().isAfter(Instant.now())) {
                throw new GeneralSecurityException("Wrong APK package, version or signing certificate");
            }
            // The 32-hex-digit name matches the pattern in removeOldFiles, so accepted APKs are
            // cleaned up after a day.
            File accepted = new File(folder,
                    UUID.randomUUID().toString().replace("-", "") + ".apk");
            // Without options, Files.move fails if the target already exists.
            return Files.move(temporary.toPath(), accepted.toPath()).toFile();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // After a successful move the temporary file is gone and this does nothing; after any
            // failure it deletes the staged file.
            Files.deleteIfExists(temporary.toPath());
        }
    }

    private PackageInfo installed() throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), signingFlags());
    }

    private static int signingFlags() {
        return Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    }

    /**
     * On API 28 and later this returns the current content signers, or null when signingInfo is
     * missing.
     */
    private static Signature[] signers(PackageInfo info) {
        if (Build.VERSION.SDK_INT < 28) {
            return info.signatures;
        }
        if (info.signingInfo == null) {
            return null;
        }
        return info.signingInfo.getApkContentsSigners();
    }

    private static long versionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    static HttpsURLConnection open(URL url, String accept) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx response fails the 200 check in requireDownload.
        // Identity encoding keeps the counted bytes equal to the file bytes.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(10_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", accept);
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    static void requireDownload(HttpsURLConnection connection, String mime) throws IOException {
        String actualMime = connection.getContentType();
        String encoding = connection.getContentEncoding();
        if (connection.getResponseCode() != 200 || actualMime == null
                || !mime.equalsIgnoreCase(actualMime.split(";", 2)[0].trim())
                || (encoding != null && !"identity".equalsIgnoreCase(encoding))) {
            throw new IOException("Update download unavailable");
        }
    }

    /**
     * Copies until end of stream; throws once more than {@code maximum} bytes arrive, the
     * deadline passes or the thread is interrupted. Callers must verify the exact expected count.
     */
    static long copyBounded(InputStream input, OutputStream output, long maximum,
            long deadline, MessageDigest digest) throws IOException {
        byte[] buffer = new byte[8192];
        long sent = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            // The total is checked before writing, so an over-limit chunk is never written or
            // hashed; the deadline is checked only after a read returns.
            sent += read;
            if (sent > maximum || SystemClock.elapsedRealtime() >= deadline
                    || Thread.currentThread().isInterrupted()) {
                throw new IOException("Update download limit reached");
            }
            output.write(buffer, 0, read);
            if (digest != null) {
                digest.update(buffer, 0, read);
            }
        }
        return sent;
    }

    private static void removeOldFiles(File folder) throws IOException {
        // listFiles returns null when the folder cannot be listed; the filter only matches the two
        // name forms used by this class.
        File[] old = folder.listFiles(file -> file.getName().matches("(?:[a-f0-9]{32}|stage-[0-9]+)\\.apk"));
        if (old == null) {
            return;
        }
        // The cutoff is 86,400,000 ms, one day, before now.
        long oldest = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
        for (File file : old) {
            if (file.lastModified() < oldest) {
                Files.deleteIfExists(file.toPath());
            }
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Masking with 255 avoids sign extension, so byte -1 becomes "ff"; the lowercase
            // output matches the catalog's hash format.
            out.append(String.format(Locale.ROOT, "%02x", value & 255));
        }
        return out.toString();
    }
}
