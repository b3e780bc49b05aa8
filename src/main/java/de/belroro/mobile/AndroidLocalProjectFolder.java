/*
 * The app's own workspace folder on the device. list and read go through an AndroidStorageTree
 * over the folder, and the text variant of execute writes a new file there ("write"), refusing to
 * replace one that exists.
 */
package de.belroro.mobile;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.json.JSONException;
import org.json.JSONObject;

final class AndroidLocalProjectFolder implements AndroidProjectSource {
    private final Path root;
    private final AndroidStorageTree tree;

    AndroidLocalProjectFolder(Context context) throws IOException {
        root = Files.createDirectories(context.getFilesDir().toPath().resolve("workspace"));
        tree = new AndroidStorageTree(root, false);
    }

    Path path() { return root; }

    @Override public String probe() { return tree.probe(); }

    @Override public JSONObject execute(String operation, String path) throws JSONException {
        return tree.execute(operation, path);
    }

    @Override public JSONObject execute(String operation, String path, String text) throws JSONException {
        if (!operation.equals("write")) return execute(operation, path);
        if (!AndroidProjectFolder.validPath(path, false)) return AndroidProjectFolder.status("invalid_path");
        Path target = root.resolve(path);
        try {
            Files.createDirectories(target.getParent());
            // The folders on the way must still lie inside the workspace once links are resolved.
            if (!target.getParent().toRealPath().startsWith(root.toRealPath()))
                return AndroidProjectFolder.status("protected_path");
            try (OutputStream output = Files.newOutputStream(target, StandardOpenOption.CREATE_NEW)) {
                output.write(text.getBytes(StandardCharsets.UTF_8));
            }
            return AndroidProjectFolder.status("ok").put("source", tree.source());
        } catch (FileAlreadyExistsException exists) {
            return AndroidProjectFolder.status("file_exists");
        } catch (IOException failed) {
            return AndroidProjectFolder.status("device_folder_unavailable");
        }
    }
}
