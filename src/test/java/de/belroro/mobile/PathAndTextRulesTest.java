/*
 * Checks the pure rules of AndroidProjectFolder and AndroidProjectDraft without a share: which
 * relative paths are valid, how a byte stream becomes a text result, and the draft text length
 * limit.
 */
package de.belroro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PathAndTextRulesTest {
    private static JSONObject read(byte[] data) throws Exception {
        return AndroidProjectFolder.readText(new ByteArrayInputStream(data));
    }

    @Test public void onlyPlainRelativePathsAreValid() {
        assertTrue(AndroidProjectFolder.validPath("src/Main.java", false));
        // The empty path passes only when the second argument is true; with false it fails, as in
        // the loop below.
        assertTrue(AndroidProjectFolder.validPath("", true));
        // Each is refused: empty, absolute, trailing or doubled slash, dot segments, backslash,
        // line break, and a 1025-character name.
        for (String path : new String[] {"", "/etc", "src/", "a//b", "./a", "a/../b", "a\\b", "a\nb",
                "a".repeat(1025)}) {
            assertFalse(path, AndroidProjectFolder.validPath(path, false));
        }
    }

    @Test public void textIsCutAtTheLimitAndOtherFilesAreNotText() throws Exception {
        JSONObject small = read("kurz".getBytes(StandardCharsets.UTF_8));
        assertEquals("kurz", small.getString("text"));
        assertFalse(small.getBoolean("truncated"));
        // The limit falls inside the last "ä": the cut text ends before it.
        byte[] large = ("x" + "ä".repeat(AndroidProjectFolder.TEXT_LIMIT)).getBytes(StandardCharsets.UTF_8);
        JSONObject cut = read(large);
        assertEquals("ok", cut.getString("status"));
        assertTrue(cut.getBoolean("truncated"));
        // The x takes one byte and each ä two. With an even byte limit, the x plus TEXT_LIMIT/2 -
        // 1 whole ä fit, so the kept text has TEXT_LIMIT/2 characters.
        assertEquals(AndroidProjectFolder.TEXT_LIMIT / 2, cut.getString("text").length());
        // A zero byte marks the data as not text.
        assertEquals("not_text", read(new byte[] {'a', 0, 'b'}).getString("status"));
        // A lead byte with no continuation at the true end of the data is invalid UTF-8, so this
        // is not text even though it is far below the limit.
        assertEquals("not_text", read(new byte[] {'a', (byte) 0xC3}).getString("status"));
    }

    @Test public void draftTextMustFitItsLimit() {
        // The limit is inclusive: exactly TEXT_LIMIT characters pass, one more fails, and null
        // text is refused.
        assertTrue(AndroidProjectDraft.valid("a.txt", "x".repeat(AndroidProjectDraft.TEXT_LIMIT)));
        assertFalse(AndroidProjectDraft.valid("a.txt", "x".repeat(AndroidProjectDraft.TEXT_LIMIT + 1)));
        assertFalse(AndroidProjectDraft.valid("a.txt", null));
    }
}
