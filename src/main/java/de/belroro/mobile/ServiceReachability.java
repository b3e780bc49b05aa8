/*
 * Tests whether the service is reachable by fetching its OAuth protected-resource metadata over
 * HTTPS. check returns true only for a 200 response of at most 8 KiB whose JSON names the expected
 * resource, lists the expected issuer among its authorization servers and offers the
 * "commander.status" scope. Connection errors surface as IOException and malformed JSON as
 * JSONException.
 */
package de.belroro.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/// Service discovery through the mobile platform's normal CA-backed TLS.
final class ServiceReachability {
    private static final String METADATA =
            "https://service.example/.well-known/oauth-protected-resource/mcp";
    private static final String RESOURCE = "https://service.example/mcp";
    private static final String ISSUER = "https://service.example/identity/realms/main";
    private static final int MAX_RESPONSE_BYTES = 8 * 1024;

    private ServiceReachability() {}

    static boolean check() throws IOException, JSONException {
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(METADATA).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setUseCaches(false);
            // A redirect is not followed, so any 3xx code makes check return false.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            // Returns before reading the body; the finally block still disconnects.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) return false;
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before writing: with 8000 bytes buffered, another 1024-byte read
                    // exceeds 8192 and gives false.
                    if (output.size() + read > MAX_RESPONSE_BYTES) return false;
                    output.write(buffer, 0, read);
                }
                return isBelroRo(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    static boolean isBelroRo(String body) throws JSONException {
        JSONObject metadata = new JSONObject(body);
        // optString gives an empty string for a missing field, which never matches.
        if (!RESOURCE.equals(metadata.optString("resource"))) return false;
        return contains(metadata.optJSONArray("authorization_servers"), ISSUER)
                && contains(metadata.optJSONArray("scopes_supported"), "commander.status");
    }

    /**
     * A null array means the field is absent or not an array; entries must match exactly,
     * including case.
     */
    private static boolean contains(JSONArray values, String expected) {
        if (values == null) return false;
        for (int index = 0; index < values.length(); index++) {
            if (expected.equals(values.optString(index))) return true;
        }
        return false;
    }
}
