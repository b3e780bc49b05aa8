/*
 * Checks a signed update catalog and turns it into a Release. The outer JSON must hold exactly a
 * Base64 payload and a Base64 signature. The payload bytes must carry a valid RSA-PSS signature
 * under a 3072-bit key before they are parsed. The payload is then read as a flat JSON object with
 * a fixed field set, and its channel, package, version, download URL, size, hash and time window
 * are each checked. Malformed input ends in IOException; key or signature problems end in
 * GeneralSecurityException.
 */
package de.belroro.mobile;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** Signed Android update-catalog model and verifier. */
final class AndroidUpdateCatalog {
    /**
     * Base directory: verify builds the APK URL under it, and the client appends "latest.json" to
     * it.
     */
    static final String ENDPOINT = "https://updates.example/updates/android/stable/";
    static final String PACKAGE = "de.belroro.mobile";
    /**
     * 256 MiB, i.e. 268,435,456 bytes, the largest APK size a catalog may declare.
     */
    static final long MAX_APK_BYTES = 256L * 1024 * 1024;
    /**
     * 32 KiB, i.e. 32,768 bytes, the limit for the whole signed catalog and for the client's read
     * of it.
     */
    static final int MAX_CATALOG_BYTES = 32 * 1024;
    /**
     * The payload must contain every one of these eleven names and nothing else; fields() enforces
     * both.
     */
    private static final Set<String> FIELDS = Set.of("format", "channel", "platform",
            "packageName", "versionName", "versionCode", "url", "bytes", "sha256",
            "publishedAt", "expiresAt");
    /**
     * Three dot-separated numbers, each 0 or one to five digits with no leading zero: "1.12.0"
     * matches, "01.2.3" does not. The version text is later spliced into the download URL.
     */
    private static final Pattern VERSION = Pattern.compile(
            "(0|[1-9][0-9]{0,4})\\.(0|[1-9][0-9]{0,4})\\.(0|[1-9][0-9]{0,4})");
    /**
     * Positive decimal with one to ten digits and no sign, zero, fraction or exponent; the largest
     * value, 9,999,999,999, fits in a long, so parseLong cannot overflow.
     */
    private static final Pattern INTEGER = Pattern.compile("[1-9][0-9]{0,9}");
    private static final Pattern SHA256 = Pattern.compile("[a-f0-9]{64}");

    /**
     * The download URL is rebuilt from ENDPOINT and the version, and is not taken from catalog
     * text.
     */
    record Release(String version, long versionCode, URL download, long bytes,
            String sha256, Instant expiresAt) {
    }

    /**
     * The signature is checked before the payload JSON is parsed. A versionCode equal to
     * installedVersionCode passes here; only a lower one is rejected as a downgrade.
     */
    static Release verify(byte[] data, byte[] publicKeySpki, long installedVersionCode,
            Instant now) throws IOException, GeneralSecurityException {
        if (data.length < 1 || data.length > MAX_CATALOG_BYTES) {
            throw new IOException("Invalid catalog size");
        }
        try {
            Map<String, Field> outer = fields(data, Set.of("payload", "signature"));
            // At most 12,288 decoded bytes for the payload and 1,024 for the signature.
            byte[] payload = decode(string(outer, "payload"), 12 * 1024);
            byte[] signature = decode(string(outer, "signature"), 1024);
            RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(publicKeySpki));
            int bits = key.getModulus().bitLength();
            // For a 3072-bit modulus the signature must be exactly 384 bytes.
            if (bits != 3072 || signature.length != bits / 8) {
                throw new GeneralSecurityException("Unexpected signing key size");
            }
            Signature verifier = Signature.getInstance("SHA256withRSA/PSS");
            // SHA-256 digest, MGF1 with SHA-256, a 32-byte salt and trailer field 1; the signer
            // must use the same values.
            verifier.setParameter(new PSSParameterSpec("SHA-256", "MGF1",
                    MGF1ParameterSpec.SHA256, 32, 1));
            verifier.initVerify(key);
            verifier.update(payload);
            if (!verifier.verify(signature)) {
                throw new GeneralSecurityException("Invalid catalog signature");
            }

            Map<String, Field> fields = fields(payload, FIELDS);
            if (integer(fields, "format") != 1 || !"stable".equals(string(fields, "channel"))
                    || !"android".equals(string(fields, "platform"))
                    || !PACKAGE.equals(string(fields, "packageName"))) {
                throw new IOException("Unexpected update channel or package");
            }
            String version = string(fields, "versionName");
            long code = integer(fields, "versionCode");
            // Accepted codes run from installedVersionCode up to 2,100,000,000 inclusive.
            if (!VERSION.matcher(version).matches() || code < installedVersionCode
                    || code > 2_100_000_000L) {
                throw new IOException("Invalid version or downgrade");
            }
            // For version "1.4.2" this is ENDPOINT + "1.4.2/Mobile-App-1.4.2.apk", and the
            // catalog's url must equal it exactly.
            String urlText = ENDPOINT + version + "/Mobile-App-" + version + ".apk";
            long bytes = integer(fields, "bytes");
            String sha = string(fields, "sha256");
            if (!urlText.equals(string(fields, "url")) || bytes > MAX_APK_BYTES
                    || !SHA256.matcher(sha).matches()) {
                throw new IOException("Invalid artifact description");
            }
            Instant published = timestamp(string(fields, "publishedAt"));
            Instant expires = timestamp(string(fields, "expiresAt"));
            // Allows five minutes of clock skew for publishedAt. For example, published at 12:00
            // with now at 11:57 passes. expiresAt must be after both now and publishedAt, and at
            // most 14 days after publishedAt.
            if (published.isAfter(now.plus(Duration.ofMinutes(5)))
                    || !expires.isAfter(now) || !expires.isAfter(published)
                    || expires.isAfter(published.plus(Duration.ofDays(14)))) {
                throw new IOException("Expired or invalid catalog");
            }
            return new Release(version, code, new URL(urlText), bytes, sha, expires);
        } catch (IllegalArgumentException | IllegalStateException | DateTimeException e) {
            throw new IOException("Invalid catalog", e);
        }
    }

    private static Instant timestamp(String value) throws IOException {
        // Only second precision with a literal Z is allowed. Instant.parse still checks field
        // ranges, so month 13 throws DateTimeException.
        if (!value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}Z")) {
            throw new IOException("Noncanonical timestamp");
        }
        return Instant.parse(value);
    }

    private static Map<String, Field> fields(byte[] data, Set<String> expected)
            throws IOException {
        // A fresh decoder reports malformed UTF-8 as a CharacterCodingException, which is an
        // IOException, instead of substituting characters.
        String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data))
                .toString();
        Map<String, Field> out = new HashMap<>();
        try (JsonReader reader = new JsonReader(new StringReader(text))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // The token type is read before the value is consumed; objects, arrays, booleans
                // and null are rejected.
                JsonToken type = reader.peek();
                if (!expected.contains(name) || out.containsKey(name) || (type != JsonToken.STRING
                        && type != JsonToken.NUMBER)) {
                    throw new IOException("Unexpected catalog field");
                }
                // nextString also returns a number token's literal text, so integer() can check
                // its exact spelling.
                out.put(name, new Field(type, reader.nextString()));
            }
            reader.endObject();
            // With unknown names and duplicates already rejected, equal sizes mean every expected
            // name is present; trailing content after the object fails.
            if (reader.peek() != JsonToken.END_DOCUMENT || out.size() != expected.size()) {
                throw new IOException("Incomplete catalog");
            }
        }
        return out;
    }

    private static String string(Map<String, Field> fields, String name) throws IOException {
        Field field = fields.get(name);
        // The field is never absent here because fields() required the full set; a NUMBER token is
        // rejected even when a string was wanted.
        if (field.type() != JsonToken.STRING) {
            throw new IOException("Expected catalog string");
        }
        return field.value();
    }

    private static long integer(Map<String, Field> fields, String name)
            throws IOException {
        Field field = fields.get(name);
        // The value "5" sent as a JSON string is rejected; only an unquoted number token that
        // matches INTEGER passes.
        if (field.type() != JsonToken.NUMBER || !INTEGER.matcher(field.value()).matches()) {
            throw new IOException("Expected catalog integer");
        }
        return Long.parseLong(field.value());
    }

    private static byte[] decode(String encoded, int maximum) throws IOException {
        byte[] decoded = Base64.getDecoder().decode(encoded);
        if (decoded.length < 1 || decoded.length > maximum
                || !Base64.getEncoder().encodeToString(decoded).equals(encoded)) {
            throw new IOException("Invalid catalog encoding");
        }
        return decoded;
    }

    /**
     * Keeps the JSON token type together with the raw text, so callers can demand a string or a
     * number.
     */
    private record Field(JsonToken type, String value) {
    }
}
