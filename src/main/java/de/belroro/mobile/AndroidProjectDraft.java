/*
 * A draft file that the BelroRo service offers during a share: a relative path and its text. It
 * waits in AndroidProjectForeground until the user saves or discards it.
 */
package de.belroro.mobile;

import java.nio.charset.StandardCharsets;

record AndroidProjectDraft(String path, String text) {
    /**
     * 20 KiB of UTF-8 text: with its path and the job's fields it still fits the 25,600 bytes
     * that the session reads of a poll that may carry a draft.
     */
    static final int TEXT_LIMIT = 20 * 1024;

    static boolean valid(String path, String text) {
        return AndroidProjectFolder.validPath(path, false) && text != null
                && text.getBytes(StandardCharsets.UTF_8).length <= TEXT_LIMIT;
    }

    /** The last component of the path, offered as the name when saving elsewhere. */
    String fileName() { return path.substring(path.lastIndexOf('/') + 1); }
}
