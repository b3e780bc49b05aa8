package de.belroro.mobile;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

/// Accepts only a ChatGPT conversation URL.
final class ChatTarget {
    private static final String CHAT_ID =
            "[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}";
    /**
     * An optional "/g/g-" prefix of 1 to 160 characters, then "/c/" and a UUID-shaped id, with an
     * optional trailing slash.
     */
    private static final Pattern PRIVATE_CHAT = Pattern.compile(
            "(?:/g/g-[A-Za-z0-9_-]{1,160})?/c/" + CHAT_ID + "/?");

    private ChatTarget() {}

    static String canonicalUrl(CharSequence candidate) {
        // Rejects missing or oversized input before parsing and matching.
        if (candidate == null || candidate.length() > 2048) return null;
        URI uri;
        try {
            uri = new URI(candidate.toString().trim());
        } catch (URISyntaxException ignored) {
            return null;
        }
        // The raw authority must equal the host exactly, so a port or user info fails.
        if (!"https".equalsIgnoreCase(uri.getScheme())
                || !"chatgpt.com".equalsIgnoreCase(uri.getRawAuthority())) return null;
        String path = uri.getRawPath();
        if (path == null || !PRIVATE_CHAT.matcher(path).matches()) return null;
        return HOME.substring(0, HOME.length() - 1)
                + (path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
    }

    static final String HOME = "https://chatgpt.com/";
}
