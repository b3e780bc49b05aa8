/*
 * Answers file-inspection requests against an abstract tree of nodes. execute resolves a path,
 * dispatches on an action string and turns each caught failure into a status string in a JSON
 * result. Directory actions go through walk, a breadth-first traversal bounded by a node count, a
 * nine-second deadline and path validation. File actions either hash the stream up to a size limit
 * or copy an archive into the cache directory, check its ZIP footer and tally entry names. For
 * complete APKs without findings, they also pass the copy to the device inspection and sample DEX
 * prefixes. Cancellation is checked between steps and on every stream read.
 */
package de.belroro.mobile;

import android.os.CancellationSignal;
import android.os.OperationCanceledException;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AndroidFileInspector {
    /**
     * Caps how many children one walk hands out, counted across all directories, including
     * children later skipped for invalid names.
     */
    static final int MAX_NODES = 1_400;

    private static final long HASH_LIMIT = 64L * 1024 * 1024;
    private static final long ARCHIVE_LIMIT = 48L * 1024 * 1024;
    private static final int DEX_PREFIX_LIMIT = 512 * 1024;
    private static final int MAX_RESULTS = 65;
    private static final Pattern URL_HOST = Pattern.compile(
            "https?://([A-Za-z0-9][A-Za-z0-9.-]{0,251}[A-Za-z0-9])(?=[/:?&#\\x00-\\x20]|$)");
    /**
     * In each row the first element is the signal name reported and the rest are substrings; any
     * one of them being present adds the name once.
     */
    private static final String[][] DEX_INDICATORS = {
            {"dynamic_code_reference", "Ldalvik/system/DexClassLoader;", "Ldalvik/system/InMemoryDexClassLoader;"},
            {"native_code_load_reference", "loadLibrary"},
            {"process_api_reference", "Ljava/lang/ProcessBuilder;"},
            {"location_api_reference", "Landroid/location/LocationManager;", "FusedLocationProviderClient"},
            {"camera_api_reference", "Landroid/hardware/camera2/CameraManager;"},
            {"audio_record_api_reference", "Landroid/media/AudioRecord;", "Landroid/media/MediaRecorder;"},
            {"network_api_reference", "Ljava/net/HttpURLConnection;", "Lokhttp3/"},
            {"cryptography_api_reference", "Ljavax/crypto/Cipher;"},
            {"analytics_sdk_reference", "com/google/firebase/analytics", "com/adjust/sdk", "com/facebook/appevents"},
    };

    interface Tree {
        /**
         * execute treats a null result as "not_found_or_ambiguous".
         */
        Node resolve(String path, CancellationSignal cancellation) throws IOException, JSONException;
        /**
         * walk reads a false return as truncation and ends the whole walk; an IOException counts
         * the directory as unreadable.
         */
        boolean children(Node directory, Visitor visitor, CancellationSignal cancellation)
                throws IOException, JSONException;
        InputStream open(Node file, CancellationSignal cancellation) throws IOException;
        String source();
    }

    @FunctionalInterface
    interface Visitor {
        boolean accept(Node node) throws IOException, JSONException;
    }

    /**
     * A negative bytes value and a modified value of zero or less are treated as unknown by
     * describe and the index totals; id is the key walk uses to avoid queueing a directory twice.
     */
    record Node(String id, String name, boolean directory, long bytes, long modified, String mime) {}

    /**
     * Ein besuchter Node sowie sein relativer Pfad ab der Wurzel.
     */
    record Item(Node node, String path) {}

    @FunctionalInterface
    interface ItemVisitor {
        boolean accept(Item item) throws IOException, JSONException;
    }

    /**
     * Abdeckung: wie viele Einträge besucht wurden, wie viele Verzeichnisse nicht lesbar waren
     * und ob irgendeine Grenze die Auswahl abgeschnitten hat.
     */
    record Coverage(int visited, int unreadable, boolean truncated) {}

    /**
     * Visits the start node's children level by level: each dequeued directory's children go to
     * the visitor, and new subdirectories are queued behind the current ones. The walk ends when
     * the queue is empty, when a visitor or the node cap or deadline makes children return false,
     * or through cancellation, which propagates as an exception.
     */
    static Coverage walk(
            Tree tree, Item start, CancellationSignal cancellation, ItemVisitor visitor)
            throws IOException, JSONException {
        ArrayDeque<Item> pending = new ArrayDeque<>();
        Set<String> seen = new HashSet<>();
        pending.add(start);
        seen.add(start.node().id());
        // Held in an array because the lambda below can only capture effectively final locals.
        int[] visited = {0};
        int unreadable = 0;
        boolean truncated = false;
        // The whole walk is bounded to nine seconds.
        long deadline = System.nanoTime() + 9_000_000_000L;
        while (!pending.isEmpty()) {
            cancellation.throwIfCanceled();
            Item item = pending.remove();
            boolean accepted;
            try {
                Node current = item.node();
                accepted = tree.children(current, child -> {
                    cancellation.throwIfCanceled();
                    // Checked before counting, so exactly MAX_NODES children are counted and the
                    // next one stops the walk as truncated.
                    if (visited[0] >= MAX_NODES || System.nanoTime() >= deadline) return false;
                    visited[0]++;
                    // Untrusted names may contain separators, traversal syntax, or controls.
                    // Only ordinary relative components make a safe result path.
                    String childPath = item.path().isEmpty()
                            ? child.name()
                            : item.path() + "/" + child.name();
                    // A rejected name still counts as visited but is neither queued nor shown to
                    // the visitor, so its subtree is never entered.
                    if (!AndroidProjectFolder.validPath(childPath, false)) return true;
                    Item childItem = new Item(child, childPath);
                    // Only directories whose id is new are queued, so a directory reached twice is
                    // listed twice but read once.
                    if (child.directory() && seen.add(child.id())) pending.add(childItem);
                    return visitor.accept(childItem);
                }, cancellation);
                if (!accepted) {
                    truncated = true;
                    break;
                }
            } catch (IOException directoryFailure) {
                unreadable++;
            }
        }
        // Any unreadable directory means some entries were not seen, so the result is marked
        // truncated as well.
        truncated |= unreadable > 0;
        return new Coverage(visited[0], unreadable, truncated);
    }

    private final Tree tree;
    private final File cache;
    private final AndroidDeviceInspection device;

    AndroidFileInspector(Tree tree, File cache, AndroidDeviceInspection device) {
        this.tree = tree;
        this.cache = cache;
        this.device = device;
    }

    /**
     * Every outcome, including failures, is returned as a JSON object with a status, so the caller
     * only handles JSONException.
     */
    JSONObject execute(
            String action, String path, String query, CancellationSignal cancellation) throws JSONException {
        try {
            Node node = tree.resolve(path, cancellation);
            if (node == null) return result("not_found_or_ambiguous", path);
            return switch (action) {
                case "info" -> result("ok", path).put("entry", describe(node, path));
                case "hash" -> hash(node, path, cancellation);
                case "archive" -> archive(node, path, cancellation);
                // Both actions share one walk; only the reported fields differ.
                case "search", "usage" -> index(action, node, path, query, cancellation);
                default -> result("invalid_action", path);
            };
        } catch (ProjectFileFacts.SizeLimitExceeded ignored) {
            return result("file_too_large", path);
        } catch (ZipException ignored) {
            return result("invalid_archive", path);
        } catch (OperationCanceledException ignored) {
            return result("cancelled", path);
        } catch (InterruptedIOException ignored) {
            return result("cancelled", path);
        } catch (AndroidStorageTree.ProtectedPath ignored) {
            return result("protected_path", path);
        } catch (SecurityException ignored) {
            return result("permission_revoked", path);
        } catch (IOException ignored) {
            return result("file_unavailable", path);
        }
    }

    Tree tree() {
        return tree;
    }

    /**
     * Every response carries status, tree source and the requested path, so callers can match
     * replies even on failure.
     */
    private JSONObject result(String status, String path) throws JSONException {
        return new JSONObject().put("status", status).put("source", tree.source()).put("path", path);
    }

    /**
     * Unknown sizes and times become JSON null rather than placeholder numbers.
     */
    private static JSONObject describe(Node node, String path) throws JSONException {
        return new JSONObject().put("name", node.name()).put("path", path)
                .put("directory", node.directory())
                .put("bytes", node.bytes() < 0 ? JSONObject.NULL : node.bytes())
                .put("modifiedEpochMillis", node.modified() <= 0 ? JSONObject.NULL : node.modified())
                .put("mime", node.mime());
    }

    /**
     * A null stream becomes an IOException, which execute reports as "file_unavailable".
     */
    private static InputStream checked(InputStream stream, CancellationSignal cancellation)
            throws IOException {
        if (stream == null) throw new IOException("Missing file stream");
        // Cancellation is checked before every read so a cancelled request stops streaming promptly.
        return new FilterInputStream(stream) {
            @Override public int read(byte[] buffer, int offset, int count) throws IOException {
                cancellation.throwIfCanceled();
                return super.read(buffer, offset, count);
            }

            @Override public int read() throws IOException {
                cancellation.throwIfCanceled();
                return super.read();
            }
        };
    }

    ProjectFileFacts facts(Node node, long limit, CancellationSignal cancellation) throws IOException {
        // The reported size is checked first, so an oversized file is rejected without opening it;
        // the same limit is also passed to the reader.
        if (node.bytes() > limit) throw new ProjectFileFacts.SizeLimitExceeded();
        try (InputStream stream = checked(tree.open(node, cancellation), cancellation)) {
            return ProjectFileFacts.read(stream, limit);
        }
    }

    private JSONObject hash(Node node, String path, CancellationSignal cancellation)
            throws IOException, JSONException {
        // Directories cannot be hashed; the limit is echoed as maxBytes so callers can see why a
        // large file was refused.
        if (node.directory()) return result("wrong_document_type", path);
        ProjectFileFacts facts = facts(node, HASH_LIMIT, cancellation);
        return result("ok", path).put("bytes", facts.bytes)
                .put("sha256", facts.sha256)
                .put("maxBytes", HASH_LIMIT);
    }

    /**
     * The query is a JSON filter in which every key is optional and an empty query means no
     * filter. For example, {"extension":"pdf","minBytes":1000} matches a file "Report.PDF" of 2048
     * bytes, because names and extensions are compared in lower case. Directories never match once
     * an extension is set.
     */
    private JSONObject index(
            String action, Node root, String path, String query, CancellationSignal cancellation)
            throws IOException, JSONException {
        if (!root.directory()) return result("wrong_document_type", path);
        JSONObject filter = query.isEmpty() ? new JSONObject() : new JSONObject(query);
        String name = filter.optString("name", "").toLowerCase(Locale.ROOT);
        String extension = filter.optString("extension", "").toLowerCase(Locale.ROOT);
        String mimePrefix = filter.optString("mime", "").toLowerCase(Locale.ROOT);
        long minBytes = filter.optLong("minBytes", -1);
        long maxBytes = filter.optLong("maxBytes", Long.MAX_VALUE);
        long newerThan = filter.optLong("changedSince", Long.MIN_VALUE);
        JSONArray matches = new JSONArray();
        // Slots: 0 directories, 1 files, 2 sum of known file sizes, 3 files whose size is unknown.
        long[] totals = new long[4];
        Coverage coverage = walk(tree, new Item(root, path), cancellation, item -> {
            Node node = item.node();
            if (node.directory()) {
                totals[0]++;
            } else {
                totals[1]++;
                // Adds at most the remaining headroom, so the sum stops at Long.MAX_VALUE instead
                // of wrapping negative.
                if (node.bytes() >= 0) totals[2] += Math.min(node.bytes(), Long.MAX_VALUE - totals[2]);
                else totals[3]++;
            }
            String lowerName = node.name().toLowerCase(Locale.ROOT);
            if (action.equals("search") && lowerName.contains(name)
                    && (extension.isEmpty() || (!node.directory() && lowerName.endsWith("." + extension)))
                    && (mimePrefix.isEmpty() || node.mime().toLowerCase(Locale.ROOT).startsWith(mimePrefix))
                    && node.bytes() >= minBytes && node.bytes() <= maxBytes
                    && node.modified() >= newerThan) {
                // When the 66th match arrives, returning false ends the walk, which is then
                // reported as truncated.
                if (matches.length() == MAX_RESULTS) return false;
                matches.put(describe(node, item.path()));
            }
            return true;
        });
        JSONObject response = result("ok", path)
                .put("checkedEntries", coverage.visited())
                .put("unreadableDirectories", coverage.unreadable())
                .put("truncated", coverage.truncated());
        return action.equals("search")
                ? response.put("entries", matches)
                : response.put("directories", totals[0]).put("files", totals[1])
                        .put("knownBytes", totals[2]).put("unknownFileSizes", totals[3]);
    }

    /**
     * Scans up to four entries named classes.dex or classesN.dex whose content starts with the DEX
     * magic. From each it takes a prefix of at most 512 KiB, records the indicator rows it
     * contains, and collects up to 24 distinct lower-case hosts in first-seen order.
     */
    private static JSONObject sampleDex(ZipFile archive, CancellationSignal cancellation)
            throws IOException, JSONException {
        LinkedHashSet<String> signals = new LinkedHashSet<>();
        LinkedHashSet<String> hosts = new LinkedHashSet<>();
        int prefixes = 0;
        long bytes = 0;
        for (Enumeration<? extends ZipEntry> entries = archive.entries();
                entries.hasMoreElements() && prefixes < 4;) {
            cancellation.throwIfCanceled();
            ZipEntry entry = entries.nextElement();
            // Entries reporting fewer than eight bytes, including an unknown size of -1, are
            // skipped without being opened.
            if (!entry.getName().matches("classes[0-9]*\\.dex") || entry.getSize() < 8) continue;
            try (InputStream stream = checked(archive.getInputStream(entry), cancellation)) {
                byte[] buffer = new byte[DEX_PREFIX_LIMIT];
                int have = 0, read;
                // A single read may return fewer bytes than asked, so the loop continues until the
                // buffer is full or the stream ends.
                while (have < buffer.length
                        && (read = stream.read(buffer, have, buffer.length - have)) >= 0) {
                    have += read;
                }
                // Only a bounded prefix of each entry is read; the four magic bytes identify a DEX file.
                if (have < 8 || buffer[0] != 'd' || buffer[1] != 'e' || buffer[2] != 'x'
                        || buffer[3] != '\n') continue;
                prefixes++;
                bytes += have;
                // ISO-8859-1 maps each byte to exactly one character, so arbitrary binary data
                // converts without decoding errors and ASCII substrings can be searched directly.
                String text = new String(buffer, 0, have, StandardCharsets.ISO_8859_1);
                for (String[] indicator : DEX_INDICATORS) {
                    // Index 0 holds the signal name, so matching starts at 1.
                    for (int i = 1; i < indicator.length; i++) {
                        if (text.contains(indicator[i])) {
                            signals.add(indicator[0]);
                            break;
                        }
                    }
                }
                Matcher matcher = URL_HOST.matcher(text);
                while (hosts.size() < 24 && matcher.find()) {
                    hosts.add(matcher.group(1).toLowerCase(Locale.ROOT));
                }
            }
        }
        // Indicators are reported as observations of referenced strings, not of behavior.
        return new JSONObject().put("checkedDexPrefixes", prefixes).put("checkedBytes", bytes)
                .put("signals", new JSONArray(signals)).put("referencedHosts", new JSONArray(hosts))
                .put("limitations", "Begrenzte statische Zeichenkettenprobe. Treffer belegen weder ausgeführte Funktionen noch tatsächliche Verbindungen.");
    }

    /**
     * Locates the end-of-central-directory record and rejects archives whose directory layout is
     * not a single plain block directly before it. The record is at least 22 bytes, followed by a
     * comment of up to 0xFFFF bytes, so the tail read here covers every possible position.
     */
    private static void verifyCentralDirectoryBounds(File file) throws IOException {
        try (RandomAccessFile source = new RandomAccessFile(file, "r")) {
            long length = source.length();
            byte[] tail = new byte[(int) Math.min(length, 0xFFFF + 22)];
            long tailOffset = length - tail.length;
            source.seek(tailOffset);
            source.readFully(tail);
            ByteBuffer bytes = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN);
            // Scans backwards so the candidate nearest the end is tried first; a file shorter than
            // 22 bytes never enters the loop and ends with "Missing ZIP footer".
            for (int offset = tail.length - 22; offset >= 0; offset--) {
                if (bytes.getInt(offset) != 0x06054b50) continue;
                int comment = Short.toUnsignedInt(bytes.getShort(offset + 20));
                // A candidate is only taken if its comment length reaches exactly the end of the
                // file, which skips signature bytes found elsewhere in the tail.
                if (offset + 22 + comment != tail.length) continue;
                long size = Integer.toUnsignedLong(bytes.getInt(offset + 12));
                long directoryOffset = Integer.toUnsignedLong(bytes.getInt(offset + 16));
                int entries = Short.toUnsignedInt(bytes.getShort(offset + 10));
                // The ordinary non-Zip64 directory has to describe this exact central directory
                // and sit immediately before the footer. Any split/other offset would change what
                // ZipFile parses, so it is outside the bounded inspector even if individually small.
                if (bytes.getInt(offset + 4) != 0
                        || Short.toUnsignedInt(bytes.getShort(offset + 8)) != entries
                        || entries > 6_000 || size > 3L * 1024 * 1024
                        || directoryOffset + size != tailOffset + offset) {
                    throw new ZipException("Unsupported ZIP directory");
                }
                return;
            }
            throw new ZipException("Missing ZIP footer");
        }
    }

    /**
     * Works on a local copy because ZipFile needs a file, and the footer check, the hash and
     * ZipFile must all see the same bytes.
     */
    private JSONObject archive(Node node, String path, CancellationSignal cancellation)
            throws IOException, JSONException {
        if (node.directory()) return result("wrong_document_type", path);
        // The reported size may be unknown or wrong, so the copy loop enforces the same limit on
        // the bytes actually received.
        if (node.bytes() > ARCHIVE_LIMIT) throw new ProjectFileFacts.SizeLimitExceeded();
        String lower = node.name().toLowerCase(Locale.ROOT);
        // Only a name ending in .apk leads to the package and DEX inspection below.
        String suffix = lower.endsWith(".apk") ? ".apk" : ".zip";
        File temporary = File.createTempFile("belroro-analysis-", suffix, cache);
        try {
            try (InputStream input = checked(tree.open(node, cancellation), cancellation);
                    OutputStream output = Files.newOutputStream(temporary.toPath())) {
                byte[] buffer = new byte[32 * 1024];
                long copied = 0;
                for (int count; (count = input.read(buffer)) != -1;) {
                    copied += count;
                    if (copied > ARCHIVE_LIMIT) throw new ProjectFileFacts.SizeLimitExceeded();
                    output.write(buffer, 0, count);
                }
            }
            ProjectFileFacts facts;
            // The digest is taken from the copy, so it describes exactly the bytes the ZIP checks
            // read.
            try (InputStream stream = checked(Files.newInputStream(temporary.toPath()), cancellation)) {
                facts = ProjectFileFacts.read(stream, ARCHIVE_LIMIT);
            }
            int archiveEntries = 0, unsafe = 0, highCompression = 0, executables = 0;
            int dex = 0, native_ = 0;
            boolean manifest = false;
            JSONArray sample = new JSONArray();
            // ZIP field math below operates on the exact local copy and never a provider handle.
            verifyCentralDirectoryBounds(temporary);
            try (ZipFile archive = new ZipFile(temporary)) {
                Enumeration<? extends ZipEntry> entries = archive.entries();
                // The 6,000-entry cap matches the footer check, so for accepted archives it rarely
                // cuts the listing short.
                while (entries.hasMoreElements() && archiveEntries < 6_000) {
                    cancellation.throwIfCanceled();
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName();
                    archiveEntries++;
                    // Counts names that are absolute, use backslashes, contain a ".." component
                    // such as "a/../b", start with a drive letter, or contain control characters.
                    if (name.startsWith("/") || name.indexOf('\\') >= 0
                            || name.matches("(^|.*/)\\.\\.(/.*|$)") || name.matches("^[A-Za-z]:.*")
                            || name.chars().anyMatch(Character::isISOControl)) unsafe++;
                    // Flags entries above 16 MiB that expand more than 150 times; 20 MiB from 100
                    // KiB gives a ratio of 204. Math.max avoids dividing by zero or by an unknown
                    // size of -1.
                    if (entry.getSize() > 16L * 1024 * 1024
                            && entry.getSize() / Math.max(1, entry.getCompressedSize()) > 150) highCompression++;
                    if (name.equals("AndroidManifest.xml")) {
                        // A second manifest, or one with empty, unknown or over 2 MiB size, counts
                        // as an unsafe entry.
                        if (manifest || entry.getSize() <= 0 || entry.getSize() > 2L * 1024 * 1024) unsafe++;
                        manifest = true;
                    }
                    if (name.matches("classes[0-9]*\\.dex")) dex++;
                    if (name.startsWith("lib/") && name.endsWith(".so")) native_++;
                    if (name.matches("(?i).*\\.(apk|exe|sh|jar|dll)$")) executables++;
                    // Up to 35 names are sampled; long names or names with control characters are
                    // left out of the sample but are still counted.
                    if (sample.length() < 35 && name.length() <= 220
                            && name.chars().noneMatch(Character::isISOControl)) {
                        sample.put(new JSONObject().put("name", name).put("bytes", entry.getSize()));
                    }
                }
                // truncated is true only when entries remained after the 6,000-entry cap.
                JSONObject response = result("ok", path)
                        .put("bytes", facts.bytes).put("sha256", facts.sha256)
                        .put("archiveEntries", archive.size()).put("checkedEntries", archiveEntries)
                        .put("entrySample", sample).put("truncated", entries.hasMoreElements())
                        .put("unsafePaths", unsafe).put("highCompressionEntries", highCompression)
                        .put("manifestPresent", manifest).put("dexFiles", dex)
                        .put("nativeLibraries", native_).put("embeddedExecutables", executables)
                        .put("limitations", "ZIP-Verzeichnis und ggf. Android-Paketmetadaten. Inhalte werden nicht entpackt oder ausgeführt.");
                // Equality with archive.size() ensures every entry was checked before any content
                // is read.
                if (manifest && suffix.equals(".apk") && archiveEntries == archive.size()
                        && unsafe == 0 && highCompression == 0) {
                    // Package metadata and DEX sampling only for complete archives without structural findings.
                    response.put("apk", device.inspectArchive(temporary));
                    response.put("dexStringSample", sampleDex(archive, cancellation));
                }
                return response;
            }
        } finally {
            // The copy is removed on every path, including exceptions; the ZipFile has already
            // been closed by its inner try block.
            Files.deleteIfExists(temporary.toPath());
        }
    }
}
