/*
 * Folder operations a session runs: probe reports storage state (ready by default), execute
 * answers jobs, and the text variant ignores text by default.
 */
package de.belroro.mobile;

import org.json.JSONException;
import org.json.JSONObject;

interface AndroidProjectSource {
    default String probe() { return "ready"; }
    JSONObject execute(String operation, String path) throws JSONException;
    default JSONObject execute(String operation, String path, String text)
            throws JSONException { return execute(operation, path); }
    default void close() {}
}
