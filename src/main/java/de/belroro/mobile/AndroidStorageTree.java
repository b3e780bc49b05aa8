/*
 * Gives read-only access to a directory tree under a canonical root path. Every incoming path
 * passes through checked, which re-checks the shared-storage permission and rejects paths outside
 * the root or under Android/data or Android/obb. It also rejects any path whose real path differs
 * from itself. Nodes carry their absolute path as id, so children and open re-check that id on
 * each use. execute serves list and read requests and maps each failure to a status string.
 */
package de.belroro.mobile;

import android.os.Build;
import android.os.CancellationSignal;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Read-only shared-storage access with protected Android paths removed from every walk. */
final class AndroidStorageTree implements AndroidProjectSource, AndroidFileInspector.Tree {
    private final Path root;
    private final boolean shared;

    /**
     * The root is stored as its real path so that the startsWith and equality checks in checked
     * compare canonical forms.
     */
    AndroidStorageTree(Path root, boolean shared) throws IOException {
        this.root = root.toRealPath();
        this.shared = shared;
    }

    @Override public String source() {
        return shared ? "android_shared_storage" : "belroro_workspace";
    }

    /**
     * Only shared trees need this check: they require Android 11 or later and all-files access for
     * the root, and workspace trees skip it.
     */
    private void authorize() {
        if (shared && (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                || !Environment.isExternalStorageManager(root.toFile())))
            throw new SecurityException("Shared storage permission unavailable");
    }

    /**
     * The first two components of the path relative to root are matched case-insensitively. For
     * example, "android/DATA/x" is protected, while "Android/media" and "Android" alone are not.
     */
    private boolean protectedPath(Path candidate) {
        Path relative = root.relativize(candidate);
        return shared && relative.getNameCount() >= 2
                && relative.getName(0).toString().equalsIgnoreCase("Android")
                && (relative.getName(1).toString().equalsIgnoreCase("data")
                || relative.getName(1).toString().equalsIgnoreCase("obb"));
    }

    private Path checked(Path candidate) throws IOException {
        authorize();
        if (!candidate.startsWith(root) || protectedPath(candidate))
            throw new ProtectedPath();
        // toRealPath resolves symlinks and "..", so any redirected or non-canonical path fails
        // here. A missing path throws NoSuchFileException, which resolve turns into null.
        if (!candidate.toRealPath().equals(candidate)) throw new IOException("Redirected path");
        return candidate;
    }

    @Override public String probe() {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(checked(root))) {
            stream.iterator();
            return "ready";
        } catch (SecurityException denied) { return "permission_revoked"; }
        catch (IOException missing) { return "device_folder_unavailable"; }
    }

    @Override public AndroidFileInspector.Node resolve(String relativePath, CancellationSignal signal)
            throws IOException {
        signal.throwIfCanceled();
        try {
            // checked rejects any result that escapes the root, including an absolute
            // relativePath.
            return node(checked(root.resolve(relativePath)));
        } catch (NoSuchFileException missing) { return null; }
    }

    private static AndroidFileInspector.Node node(Path path) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);
        // Because links are not followed, symlinks and special files yield null. resolve then
        // reports not found, and children skips them.
        if (!attributes.isRegularFile() && !attributes.isDirectory()) return null;
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // The MIME type comes from the last extension only, with an empty string when it is
        // unknown or absent.
        String mime = dot < 0 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return new AndroidFileInspector.Node(path.toString(), name, attributes.isDirectory(),
                attributes.isDirectory() ? -1 : attributes.size(),
                attributes.lastModifiedTime().toMillis(), mime == null ? "" : mime);
    }

    @Override public boolean children(AndroidFileInspector.Node parent, AndroidFileInspector.Visitor visitor,
            CancellationSignal signal) throws IOException, JSONException {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(checked(Paths.get(parent.id())))) {
            for (Path child : stream) {
                signal.throwIfCanceled();
                if (protectedPath(child)) continue;  // skip Android/data and Android/obb
                try {
                    AndroidFileInspector.Node node = node(child);
                    // A visitor returning false stops the listing, and the false result tells
                    // callers it is incomplete.
                    if (node != null && !visitor.accept(node)) return false;
                } catch (NoSuchFileException raced) { /* removed during traversal */ }
            }
        }
        return true;
    }

    @Override public InputStream open(AndroidFileInspector.Node node, CancellationSignal signal)
            throws IOException {
        signal.throwIfCanceled();
        return Files.newInputStream(checked(Paths.get(node.id())), LinkOption.NOFOLLOW_LINKS);
    }

    @Override
    public JSONObject execute(String action, String relativePath) throws JSONException {
        return execute(this, action, relativePath);
    }

    /** Answers list and read for any tree, so a picked folder answers like this one. */
    static JSONObject execute(AndroidFileInspector.Tree tree, String action, String relativePath)
            throws JSONException {
        // Only list may use an empty path, which addresses the root itself.
        boolean emptyAllowed = action.equals("list");
        if (!AndroidProjectFolder.validPath(relativePath, emptyAllowed))
            return AndroidProjectFolder.status("invalid_path");
        try {
            CancellationSignal signal = new CancellationSignal();
            AndroidFileInspector.Node target = tree.resolve(relativePath, signal);
            if (target == null) return AndroidProjectFolder.status("not_found_or_ambiguous");
            if (action.equals("list") && target.directory()) {
                JSONArray entries = new JSONArray();
                boolean complete = tree.children(target, child -> {
                    // Up to 80 entries are kept. An 81st child stops the walk and marks truncated,
                    // while exactly 80 children still count as complete.
                    if (entries.length() >= 80) return false;
                    // Children whose names fail path validation are left out, but the listing
                    // continues.
                    if (AndroidProjectFolder.validPath(child.name(), false)
                            && !child.name().contains("/"))
                        entries.put(new JSONObject().put("name", child.name())
                                .put("directory", child.directory()));
                    return true;
                }, signal);
                return AndroidProjectFolder.status("ok").put("source", tree.source())
                        .put("entries", entries).put("truncated", !complete);
            }
            // A read on a directory or a list on a file falls through to wrong_document_type.
            if (action.equals("read") && !target.directory())
                try (InputStream input = tree.open(target, signal)) {
                    return AndroidProjectFolder.readText(input).put("source", tree.source());
                }
            return AndroidProjectFolder.status("wrong_document_type");
        } catch (ProtectedPath blocked) {
            return AndroidProjectFolder.status("protected_path");
        } catch (SecurityException denied) {
            return AndroidProjectFolder.status("permission_revoked");
        } catch (IOException readFailed) {
            return AndroidProjectFolder.status("device_folder_unavailable");
        }
    }

    /**
     * Extends IOException so it can pass through methods that only declare IOException.
     */
    static final class ProtectedPath extends IOException {}
}
