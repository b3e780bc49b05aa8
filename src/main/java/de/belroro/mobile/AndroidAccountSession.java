/*
 * The signed-in BelroRo account: a stable id of this installation and the bearer token that the
 * sign-in service issued. begin gives the browser address of a sign-in; the browser returns to the
 * app with a code, which finish exchanges for the token. A token is kept across starts only when
 * the user asks for it, and signOut clears what was kept.
 */
package de.belroro.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class AndroidAccountSession {
    static final String ISSUER = "https://service.example/identity/realms/main";
    static final String CLIENT = "belroro-mobile";
    /** The address the browser returns to; MainActivity receives it. */
    static final String REDIRECT = "de.belroro.mobile://signed-in";
    private static final String PREFERENCES = "belroro_account";

    private final String deviceId;
    private final String accessToken;

    private AndroidAccountSession(String deviceId, String accessToken) {
        this.deviceId = deviceId;
        this.accessToken = accessToken;
    }

    String deviceId() { return deviceId; }
    String accessToken() { return accessToken; }

    /** Starts a sign-in; the state it keeps ties the browser's answer to this request. */
    static Uri begin(Context context) {
        String state = UUID.randomUUID().toString();
        preferences(context).edit().putString("state", state).apply();
        return Uri.parse(ISSUER + "/protocol/openid-connect/auth").buildUpon()
                .appendQueryParameter("client_id", CLIENT).appendQueryParameter("response_type", "code")
                .appendQueryParameter("redirect_uri", REDIRECT).appendQueryParameter("scope", "openid")
                .appendQueryParameter("state", state).build();
    }

    /** Exchanges the browser's answer for a token; it uses the network, so not on the main thread. */
    static AndroidAccountSession finish(Context context, Uri answer, boolean remember)
            throws IOException, JSONException {
        String state = preferences(context).getString("state", null);
        String code = answer.getQueryParameter("code");
        if (state == null || !state.equals(answer.getQueryParameter("state")) || code == null)
            throw new IOException("Sign-in refused");
        preferences(context).edit().remove("state").apply();
        byte[] form = ("grant_type=authorization_code&client_id=" + CLIENT + "&code="
                + URLEncoder.encode(code, "UTF-8") + "&redirect_uri=" + URLEncoder.encode(REDIRECT, "UTF-8"))
                .getBytes(StandardCharsets.UTF_8);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                ISSUER + "/protocol/openid-connect/token").openConnection();
        try {
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(8_000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) { output.write(form); }
            if (connection.getResponseCode() != 200) throw new IOException("Sign-in refused");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int read; (read = input.read(buffer)) != -1 && body.size() <= 16 * 1024;)
                    body.write(buffer, 0, read);
            }
            String token = new JSONObject(body.toString(StandardCharsets.UTF_8.name())).getString("access_token");
            if (remember && !preferences(context).edit().putString("token", token).commit())
                throw new IOException("Sign-in not kept");
            return new AndroidAccountSession(deviceId(context), token);
        } finally {
            connection.disconnect();
        }
    }

    /** The remembered account, or null. */
    static AndroidAccountSession restore(Context context) {
        String token = preferences(context).getString("token", null);
        return token == null ? null : new AndroidAccountSession(deviceId(context), token);
    }

    /** Clears the kept sign-in; false when that could not be written. */
    static boolean signOut(Context context) {
        return preferences(context).edit().remove("token").remove("state").commit();
    }

    /** Made once and kept apart from the sign-in, so it outlives a sign-out. */
    private static synchronized String deviceId(Context context) {
        SharedPreferences device = context.getSharedPreferences("belroro_device", Context.MODE_PRIVATE);
        String id = device.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            device.edit().putString("id", id).apply();
        }
        return id;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
