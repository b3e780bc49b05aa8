/*
 * Reads a stream to its end, counting its bytes and hashing them into lowercase hex SHA-256.
 * Reading stops with SizeLimitExceeded once more than maximumBytes arrive, or with
 * InterruptedIOException if the thread is interrupted between chunks.
 */
package de.belroro.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/// Reads the given stream once, counting and hashing its bytes.
final class ProjectFileFacts {
    /**
     * 256 MiB, which is 268,435,456 bytes.
     */
    static final long HASH_LIMIT = 256L * 1024 * 1024;

    final long bytes;
    final String sha256;

    private ProjectFileFacts(long bytes, String sha256) {
        this.bytes = bytes;
        this.sha256 = sha256;
    }

    static ProjectFileFacts read(InputStream input, long maximumBytes) throws IOException {
        if (input == null) throw new IOException("No readable stream");
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException unsupported) {
            throw new IllegalStateException("Android requires SHA-256", unsupported);
        }
        byte[] buffer = new byte[32 * 1024];
        long total = 0;
        while (!Thread.currentThread().isInterrupted()) {
            // Asks for at most one byte beyond the allowance, so overflow shows without reading
            // further: with a limit of 100 and 90 read, it requests 11.
            int read = input.read(buffer, 0, (int) Math.min(buffer.length, maximumBytes - total + 1));
            if (read == -1) {
                return new ProjectFileFacts(total, hex(digest.digest()));
            }
            total += read;
            // Thrown before the digest update, so no hash is produced for an oversized stream.
            if (total > maximumBytes) throw new SizeLimitExceeded();
            digest.update(buffer, 0, read);
        }
        throw new InterruptedIOException();
    }

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private static String hex(byte[] bytes) {
        final StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte current : bytes) {
            // Masking stops negative bytes from sign-extending, so 0xAB becomes 171 and prints
            // "ab".
            int unsigned = current & 0xff;
            result.append(HEX[unsigned >>> 4]).append(HEX[unsigned & 0x0f]);
        }
        return result.toString();
    }

    static final class SizeLimitExceeded extends IOException {}
}
