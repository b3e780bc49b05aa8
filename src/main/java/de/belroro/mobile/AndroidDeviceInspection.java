/*
 * Reads installed-package data from PackageManager and device battery, memory and network state,
 * and returns it as JSON reports with capped sizes. inventory pages through packages sorted by
 * name. installed and inspectArchive both build on describe and identity. installed also hashes
 * the APK files and compares them with a saved reference in the "trusted_app_signers" shared
 * preferences, which trustInstalled writes and forget removes. diagnostics adds each call's
 * battery reading to a queue of at most twelve samples held by the instance, so samples build up
 * across calls on the same object.
 */
package de.belroro.mobile;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Bounded public Android APIs for installed apps, hashes and battery values. */
final class AndroidDeviceInspection {
    /**
     * Page size for inventory; once a page holds this many entries, every later package counts as
     * hidden and the response carries a cursor.
     */
    private static final int MAXIMUM_BATCH = 30;
    /**
     * Only this many split APKs are hashed per package; splitCount still reports the real number.
     */
    private static final int MAXIMUM_SPLIT_HASHES = 8;
    /**
     * 48 MiB; APK parts larger than this are not hashed and get a hashStatus
     * instead of sha256.
     */
    private static final long MAXIMUM_APK_HASH_BYTES = 48L * 1024 * 1024;
    /**
     * Permissions kept by inventory in privacy mode, matched by exact string in isPrivacy.
     */
    private static final String[] PRIVACY = {
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_BACKGROUND_LOCATION",
            "android.permission.CAMERA",
            "android.permission.RECORD_AUDIO",
            "android.permission.POST_NOTIFICATIONS",
            "android.permission.SYSTEM_ALERT_WINDOW",
            "android.permission.REQUEST_INSTALL_PACKAGES",
            "android.permission.MANAGE_EXTERNAL_STORAGE",
            "android.permission.PACKAGE_USAGE_STATS"
    };

    private final Context app;
    private final PackageManager packages;
    /**
     * Rolling session history filled only by diagnostics and trimmed there to twelve entries; it
     * is not synchronized.
     */
    private final ArrayDeque<JSONObject> batterySamples = new ArrayDeque<>();

    AndroidDeviceInspection(Context context) {
        // The passed context is replaced by its application context, and every later preference,
        // service and receiver lookup goes through it.
        app = context.getApplicationContext();
        packages = app.getPackageManager();
    }

    /**
     * Returns one page of packages whose names sort strictly after the cursor "after"; passing
     * back the returned "after" yields the next page. Example: 75 packages past the cursor,
     * non-privacy mode: entries 1–30 are returned, hidden is 45, and "after" is the 30th name. The
     * next call returns 31–60. "after" is null only when nothing was hidden.
     */
    JSONObject inventory(String after, boolean privacyOnly) throws JSONException {
        // Permission data is requested only in privacy mode, the only mode that reads it.
        int flags = privacyOnly ? PackageManager.GET_PERMISSIONS : 0;
        ArrayList<PackageInfo> installed = new ArrayList<>(packages.getInstalledPackages(flags));
        // Sorting a copy by package name gives a stable order, so the string cursor picks up where
        // the previous page ended.
        installed.sort(Comparator.comparing(package_ -> package_.packageName));
        JSONArray packageItems = new JSONArray();
        int hidden = 0;
        String lastReturned = "";
        for (PackageInfo package_ : installed) {
            if (package_.packageName.compareTo(after) <= 0) continue;
            // The page-full check comes before the privacy filter, so hidden also counts packages
            // that privacy mode would drop; a returned cursor can lead to an empty next page.
            if (packageItems.length() == MAXIMUM_BATCH) { hidden++; continue; }
            JSONObject item = identity(package_);
            if (privacyOnly) {
                JSONArray permissions = permissions(package_, true);
                // In privacy mode, packages with none of the listed permissions are skipped and
                // take no page slot.
                if (permissions.length() == 0) continue;
                item.put("permissions", permissions);
            }
            packageItems.put(item); lastReturned = package_.packageName;
        }
        // visiblePackages is the size of the whole installed list, not of this page.
        return AndroidProjectFolder.status("ok").put("source", "android_package_manager")
                .put("visiblePackages", installed.size()).put("entries", packageItems)
                .put("after", hidden == 0 ? JSONObject.NULL : lastReturned)
                .put("limitations", privacyOnly
                        ? "Berechtigungsbestand. Zeitpunkt, Häufigkeit, tatsächlich genutzter Standort und privates Profil sind nicht nachgewiesen."
                        : "Pakete des sichtbaren Android-Profils. Andere Profile und vom System ausgeblendete Pakete können fehlen.");
    }

    /**
     * Builds the full report for one installed package. describe supplies signers, permissions and
     * components, and the APK part hashes and installer are added here. A package the manager
     * cannot see yields status "package_not_visible" instead of an exception.
     */
    JSONObject installed(String packageName) throws JSONException {
        try {
            PackageInfo package_ = packages.getPackageInfo(packageName, packageFlags());
            JSONObject report = describe(package_).put("source", "android_package_manager");
            ApplicationInfo application = package_.applicationInfo;
            JSONArray parts = new JSONArray();
            // Parts are labelled "base", then "split-1", "split-2", and so on in array order.
            // Example: with 10 splits, parts base and split-1…split-8 are hashed, splitCount is 10
            // and splitHashesTruncated is true.
            if (application != null && application.sourceDir != null) {
                parts.put(apkFacts("base", application.sourceDir));
                if (application.splitSourceDirs != null) {
                    for (int i = 0; i < Math.min(application.splitSourceDirs.length, MAXIMUM_SPLIT_HASHES); i++) {
                        parts.put(apkFacts("split-" + (i + 1), application.splitSourceDirs[i]));
                    }
                    report.put("splitCount", application.splitSourceDirs.length);
                    report.put("splitHashesTruncated", application.splitSourceDirs.length > MAXIMUM_SPLIT_HASHES);
                }
            }
            report.put("apkParts", parts);
            // The part comparison runs only when a saved reference has apkParts and its
            // versionCode equals the current one. optLong yields 0 for a missing key, so a
            // reference without a version only matches a package reporting 0.
            JSONObject reference = trustedReference(packageName);
            JSONArray referenceParts = reference == null ? null : reference.optJSONArray("apkParts");
            if (referenceParts != null && reference.optLong("versionCode") == report.optLong("versionCode")) {
                report.put("apkReferenceComparison", compareParts(referenceParts, parts));
            }
            try {
                // SDK 30 and later read the installer through InstallSourceInfo, and older
                // releases through getInstallerPackageName. Either failure is recorded as a null
                // installer instead of failing the report.
                String installer = Build.VERSION.SDK_INT >= 30
                        ? packages.getInstallSourceInfo(packageName).getInstallingPackageName()
                        : packages.getInstallerPackageName(packageName);
                report.put("installer", installer == null ? JSONObject.NULL : installer);
            } catch (SecurityException | PackageManager.NameNotFoundException ignored) {
                report.put("installer", JSONObject.NULL);
            }
            return report;
        } catch (PackageManager.NameNotFoundException ignored) {
            return AndroidProjectFolder.status("package_not_visible");
        }
    }

    /**
     * Describes an APK file that need not be installed. Since nothing installed backs it, only
     * certificate fingerprints are reported, and any runtime failure while parsing maps to
     * "manifest_unreadable".
     */
    JSONObject inspectArchive(java.io.File file) throws JSONException {
        try {
            PackageInfo package_ = packages.getPackageArchiveInfo(file.getAbsolutePath(), packageFlags());
            if (package_ == null) return AndroidProjectFolder.status("manifest_unreadable");
            return describe(package_)
                    .put("source", "android_package_archive")
                    .put("certificateTrust", "certificate_fingerprints_only");
        } catch (RuntimeException ignored) {
            return AndroidProjectFolder.status("manifest_unreadable");
        }
    }

    /**
     * Shared core of installed and inspectArchive. It hashes each signing certificate's encoded
     * bytes with SHA-256, limited to 64 KiB each. It then compares them with the saved signer. It
     * reports "signer_matches_reference" only when exactly one signer hash exists and equals the
     * reference, so several signers never count as a match.
     */
    private JSONObject describe(PackageInfo package_) throws JSONException {
        JSONArray signerHashes = new JSONArray();
        // On SDK 28 and later, signingInfo is used when present; otherwise the legacy signatures
        // array, which packageFlags requests on older releases.
        android.content.pm.Signature[] signatures = Build.VERSION.SDK_INT >= 28
                && package_.signingInfo != null
                ? package_.signingInfo.getApkContentsSigners() : package_.signatures;
        if (signatures != null) {
            for (android.content.pm.Signature signature : signatures) {
                // A certificate that fails to read is left out of signerHashes, so the
                // single-signer comparison then reports a change.
                try (ByteArrayInputStream bytes = new ByteArrayInputStream(signature.toByteArray())) {
                    signerHashes.put(ProjectFileFacts.read(bytes, 64 * 1024L).sha256);
                } catch (java.io.IOException ignored) { }
            }
        }
        JSONArray permissions = permissions(package_, false);
        JSONObject report = identity(package_);
        String trustedSigner = trustedFingerprint(package_.packageName);
        String signerComparison = trustedSigner.isEmpty() ? "no_local_reference"
                : signerHashes.length() == 1 && trustedSigner.equals(signerHashes.optString(0))
                ? "signer_matches_reference" : "signer_changed_or_unavailable";
        // permissionCount is the raw requested count, while the permissions list is filtered and
        // capped at 100 entries.
        return report.put("permissions", permissions)
                .put("permissionCount", package_.requestedPermissions == null ? 0 : package_.requestedPermissions.length)
                .put("signerSha256", signerHashes)
                .put("trustReference", signerComparison)
                .put("activities", componentCounts(package_.activities))
                .put("services", componentCounts(package_.services))
                .put("receivers", componentCounts(package_.receivers))
                .put("providers", componentCounts(package_.providers))
                .put("bootPermissionRequested", requested(package_, "android.permission.RECEIVE_BOOT_COMPLETED"))
                .put("foregroundServicePermissionRequested", requested(package_, "android.permission.FOREGROUND_SERVICE"))
                .put("limitations", "Manifest und Zertifikate sind statische Merkmale; laufende Dienste, Aktivitäten und Schadsoftware sind daraus nicht belegt.");
    }

    /**
     * Basic identity fields shared by every report. The label is loaded only when a sourceDir
     * exists, and otherwise falls back to the package name. Label and versionName are cut to 120
     * characters. Install and update times of 0 become null.
     */
    private JSONObject identity(PackageInfo package_) throws JSONException {
        ApplicationInfo application = package_.applicationInfo;
        String label = application == null || application.sourceDir == null
                ? package_.packageName : application.loadLabel(packages).toString();
        return AndroidProjectFolder.status("ok")
                .put("packageName", package_.packageName)
                .put("label", label.substring(0, Math.min(label.length(), 120)))
                .put("versionName", package_.versionName == null ? JSONObject.NULL
                        : package_.versionName.substring(0, Math.min(120, package_.versionName.length())))
                .put("versionCode", Build.VERSION.SDK_INT >= 28
                        ? package_.getLongVersionCode() : package_.versionCode)
                .put("system", application != null && (application.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                .put("debuggable", application != null && (application.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                .put("firstInstallEpochMillis", package_.firstInstallTime == 0 ? JSONObject.NULL : package_.firstInstallTime)
                .put("lastUpdateEpochMillis", package_.lastUpdateTime == 0 ? JSONObject.NULL : package_.lastUpdateTime);
    }

    /**
     * Counts components and exported ones, listing up to eight exported names of at most 160
     * characters. A null array, when nothing of that type is declared or returned, reports total
     * 0.
     */
    private static JSONObject componentCounts(android.content.pm.ComponentInfo[] components) throws JSONException {
        int exported = 0;
        JSONArray examples = new JSONArray();
        if (components != null) for (android.content.pm.ComponentInfo component : components) {
            if (component.exported) {
                exported++;
                if (examples.length() < 8 && component.name.length() <= 160) examples.put(component.name);
            }
        }
        return new JSONObject().put("total", components == null ? 0 : components.length)
                .put("exported", exported).put("exportedExamples", examples);
    }

    private static boolean requested(PackageInfo package_, String permission) {
        if (package_.requestedPermissions == null) return false;
        for (String requested : package_.requestedPermissions) if (permission.equals(requested)) return true;
        return false;
    }

    /**
     * Scans at most the first 500 requested permissions and keeps at most 100, skipping null names
     * and names over 150 characters. index stays aligned with requestedPermissionsFlags even when
     * entries are skipped, so each grant flag belongs to its own name.
     */
    private static JSONArray permissions(PackageInfo package_, boolean privacyOnly) throws JSONException {
        JSONArray result = new JSONArray();
        if (package_.requestedPermissions == null) return result;
        for (int index = 0; index < Math.min(package_.requestedPermissions.length, 500) && result.length() < 100; index++) {
            String permission = package_.requestedPermissions[index];
            if (permission == null || permission.length() > 150 || (privacyOnly && !isPrivacy(permission))) continue;
            Object granted = JSONObject.NULL;
            // granted stays null for these four special-access permissions, whose state the
            // requested-permission grant flag does not carry. It also stays null when
            // firstInstallTime is 0 or no flag exists at this index.
            if (!permission.equals("android.permission.SYSTEM_ALERT_WINDOW")
                    && !permission.equals("android.permission.MANAGE_EXTERNAL_STORAGE")
                    && !permission.equals("android.permission.PACKAGE_USAGE_STATS")
                    && !permission.equals("android.permission.REQUEST_INSTALL_PACKAGES")
                    && package_.firstInstallTime != 0 && package_.requestedPermissionsFlags != null
                    && index < package_.requestedPermissionsFlags.length) {
                granted = (package_.requestedPermissionsFlags[index]
                        & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
            }
            result.put(new JSONObject().put("name", permission).put("granted", granted));
        }
        return result;
    }

    private static boolean isPrivacy(String permission) {
        for (String privacy : PRIVACY) if (privacy.equals(permission)) return true;
        return false;
    }

    /**
     * Flags for installed and inspectArchive: signing data in the form the SDK supports, plus
     * permissions and all four component types needed by describe.
     */
    private static int packageFlags() {
        return (Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES)
                | PackageManager.GET_PERMISSIONS
                | PackageManager.GET_ACTIVITIES
                | PackageManager.GET_SERVICES
                | PackageManager.GET_RECEIVERS
                | PackageManager.GET_PROVIDERS;
    }

    /**
     * Describes one APK part. bytes is null when the path is not a regular file. A missing file,
     * one over the size limit or a read error gives hashStatus instead of sha256, which
     * compareParts later treats as not fully checked.
     */
    private static JSONObject apkFacts(String label, String path) throws JSONException {
        java.io.File file = new java.io.File(path);
        JSONObject part = new JSONObject().put("part", label)
                .put("bytes", file.isFile() ? file.length() : JSONObject.NULL);
        if (!file.isFile() || file.length() > MAXIMUM_APK_HASH_BYTES) {
            return part.put("hashStatus", "file_unavailable_or_above_limit");
        }
        try (java.io.FileInputStream input = new java.io.FileInputStream(file)) {
            return part.put("sha256", ProjectFileFacts.read(input, MAXIMUM_APK_HASH_BYTES).sha256);
        } catch (java.io.IOException | SecurityException ignored) {
            return part.put("hashStatus", "unavailable");
        }
    }

    /**
     * Compares saved and current part lists by position, so reordered parts count as changed. A
     * differing count is reported first, and the first entry without both hashes stops the check.
     * Example: saved [base A, split-1 B] and now [base A, split-1 C] give
     * "hash_changed_same_version".
     */
    private static String compareParts(JSONArray before, JSONArray now) {
        if (before.length() != now.length()) return "parts_changed";
        for (int index = 0; index < before.length(); index++) {
            JSONObject previous = before.optJSONObject(index);
            JSONObject current = now.optJSONObject(index);
            if (previous == null || current == null || previous.optString("sha256").isEmpty()
                    || current.optString("sha256").isEmpty()) return "not_fully_checked";
            if (!previous.optString("sha256").equals(current.optString("sha256"))) {
                return "hash_changed_same_version";
            }
        }
        return "matches_saved_version";
    }

    /**
     * Each package's reference is stored as a JSON string under its package name. A missing entry
     * or one that fails to parse both yield null.
     */
    private JSONObject trustedReference(String packageName) {
        String serialized = app.getSharedPreferences("trusted_app_signers", Context.MODE_PRIVATE)
                .getString(packageName, "");
        if (serialized.isEmpty()) return null;
        try { return new JSONObject(serialized); } catch (JSONException ignored) { return null; }
    }

    /**
     * Returns "" when no reference exists, which describe reports as "no_local_reference".
     */
    String trustedFingerprint(String packageName) {
        JSONObject reference = trustedReference(packageName);
        return reference == null ? "" : reference.optString("signer");
    }

    /**
     * Saves the package's current single signer, version and APK part hashes as its reference. A
     * package that is not visible has no signerSha256, so it fails here like a multi-signer
     * package. New packages are refused once 50 references exist, but an existing entry may always
     * be overwritten.
     */
    void trustInstalled(String packageName) throws IOException, JSONException {
        JSONObject identity = installed(packageName);
        JSONArray signers = identity.optJSONArray("signerSha256");
        if (signers == null || signers.length() != 1) throw new IOException("Kein eindeutiger App-Signierer verfügbar.");
        SharedPreferences preferences = app.getSharedPreferences("trusted_app_signers", Context.MODE_PRIVATE);
        if (preferences.getAll().size() >= 50 && !preferences.contains(packageName)) {
            throw new IOException("Signaturreferenzliste ist voll.");
        }
        JSONObject reference = new JSONObject().put("signer", signers.getString(0))
                .put("versionCode", identity.optLong("versionCode"))
                .put("versionName", identity.optString("versionName"))
                .put("apkParts", identity.optJSONArray("apkParts"))
                .put("savedEpochMillis", System.currentTimeMillis());
        // commit writes synchronously and reports failure, so a reference that failed to save
        // raises an exception instead of vanishing.
        if (!preferences.edit().putString(packageName, reference.toString()).commit()) {
            throw new IOException("Referenz konnte nicht gespeichert werden.");
        }
    }

    /**
     * apply writes asynchronously and reports no result.
     */
    void forget(String packageName) {
        app.getSharedPreferences("trusted_app_signers", Context.MODE_PRIVATE)
                .edit().remove(packageName).apply();
    }

    /**
     * Takes one snapshot of battery, power, memory, network and this app's own traffic, and
     * records level and temperature in the session history. Values a source cannot supply become
     * JSON null.
     */
    JSONObject diagnostics() throws JSONException {
        // Registering a null receiver for the sticky battery broadcast returns its last intent
        // without keeping a registration; it may be null, which extra turns into nulls.
        Intent battery = app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        ActivityManager activityManager = app.getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        if (activityManager != null) activityManager.getMemoryInfo(memory);
        PowerManager power = app.getSystemService(PowerManager.class);
        BatteryManager batteryManager = app.getSystemService(BatteryManager.class);
        // Integer.MIN_VALUE marks a missing BatteryManager and is also what getIntProperty returns
        // when the property is unsupported; both become null below.
        int microampere = batteryManager == null ? Integer.MIN_VALUE
                : batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network active = connectivity == null ? null : connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = active == null ? null : connectivity.getNetworkCapabilities(active);
        long now = System.currentTimeMillis();
        Object capacity = extra(battery, BatteryManager.EXTRA_LEVEL);
        Object temperature = extra(battery, BatteryManager.EXTRA_TEMPERATURE);
        // Dropping the oldest sample before adding keeps the history at twelve entries at most.
        if (batterySamples.size() == 12) batterySamples.removeFirst();
        batterySamples.add(new JSONObject().put("capturedEpochMillis", now)
                .put("level", capacity).put("temperatureTenthsCelsius", temperature));
        return AndroidProjectFolder.status("ok").put("source", "android_public_apis")
                .put("capturedEpochMillis", now)
                .put("android", Build.VERSION.RELEASE).put("sdk", Build.VERSION.SDK_INT)
                .put("model", Build.MODEL)
                .put("batteryLevel", capacity)
                .put("batteryScale", extra(battery, BatteryManager.EXTRA_SCALE))
                .put("temperatureTenthsCelsius", temperature)
                .put("currentMicroamps", microampere == Integer.MIN_VALUE ? JSONObject.NULL : microampere)
                .put("cycleCount", Build.VERSION.SDK_INT >= 34
                        ? extra(battery, BatteryManager.EXTRA_CYCLE_COUNT) : JSONObject.NULL)
                .put("sessionSamples", new JSONArray(batterySamples))
                .put("batteryHealthCode", extra(battery, BatteryManager.EXTRA_HEALTH))
                .put("chargingStatusCode", extra(battery, BatteryManager.EXTRA_STATUS))
                .put("pluggedCode", extra(battery, BatteryManager.EXTRA_PLUGGED))
                .put("powerSave", power != null && power.isPowerSaveMode())
                .put("interactive", power != null && power.isInteractive())
                .put("systemRamBytes", memory.totalMem > 0 ? memory.totalMem : JSONObject.NULL)
                .put("availableRamBytes", memory.availMem > 0 ? memory.availMem : JSONObject.NULL)
                .put("usbDebuggingEnabled", Settings.Global.getInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0)
                .put("network", capabilities == null ? "unknown"
                        : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? "vpn"
                        : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                        : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular" : "other")
                .put("ownRxBytesSinceBoot", counter(TrafficStats.getUidRxBytes(app.getApplicationInfo().uid)))
                .put("ownTxBytesSinceBoot", counter(TrafficStats.getUidTxBytes(app.getApplicationInfo().uid)))
                .put("limitations", new JSONArray()
                        .put("Kein App-spezifischer Akkuverbrauch oder fremde Prozesse über diese Schnittstelle.")
                        .put("Kein Zugriffsverlauf für Standort, Kamera und Mikrofon.")
                        .put("Keine fremden Netzwerkziele, DNS-Namen oder Paketinhalte."));
    }

    /**
     * TrafficStats returns a negative value when a counter is unsupported, which is reported as
     * null.
     */
    private static Object counter(long value) { return value < 0 ? JSONObject.NULL : value; }

    /**
     * A missing intent or extra becomes null; -1 appears only when the extra exists but is not an
     * int.
     */
    private static Object extra(Intent intent, String key) {
        return intent == null || !intent.hasExtra(key) ? JSONObject.NULL : intent.getIntExtra(key, -1);
    }
}
