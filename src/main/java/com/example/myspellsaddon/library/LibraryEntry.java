/*
 * Holds one library spell and converts it to and from a JSON object for files on disk and a binary
 * layout for packets. toJson and fromJson share property names, and write and read must keep the
 * same field order and the same per-field caps. Free text and params are cut with clip before
 * sending, while readParams refuses a count above MAX_PARAMS.
 */
package com.example.myspellsaddon.library;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;

/**
 * One spell in the server Spell Library: its template id and parameters, plus its name, author
 * and description.
 */
public record LibraryEntry(String id, String name, String author, String description,
                           String templateId, Map<String, String> params) {

    // Caps keep a malicious submission from ballooning the library file or the packet stream.
    public static final int MAX_NAME = 64;
    public static final int MAX_AUTHOR = 32;
    public static final int MAX_DESCRIPTION = 256;
    /**
     * Also the size limit that spell validation in SpellLibrary checks.
     */
    public static final int MAX_PARAMS = 4000;
    public static final int MAX_KEY = 256;
    public static final int MAX_VALUE = 2048;

    // ---- Disk (.json) -------------------------------------------------------

    public JsonObject toJson() {
        // The name goes under customName; any key renamed here must be renamed in fromJson too.
        JsonObject obj = new JsonObject();
        obj.addProperty("template", templateId);
        obj.addProperty("customName", name);
        obj.addProperty("author", author);
        obj.addProperty("description", description);
        JsonObject p = new JsonObject();
        params.forEach(p::addProperty);
        obj.add("params", p);
        return obj;
    }

    /** Parses a saved entry, with {@code id} as its stable filename identity; null if invalid. */
    public static LibraryEntry fromJson(String id, JsonElement el) {
        if (el == null || !el.isJsonObject()) return null;
        JsonObject obj = el.getAsJsonObject();
        String template = string(obj, "template");
        // A missing, non-string or blank template makes the entry unreadable.
        if (template.isBlank()) return null;
        Map<String, String> params = new LinkedHashMap<>();
        if (obj.has("params") && obj.get("params").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : obj.getAsJsonObject("params").entrySet()) {
                // Object, array and JSON null values are skipped, not stringified.
                if (e.getValue().isJsonPrimitive()) params.put(e.getKey(), e.getValue().getAsString());
            }
        }
        String name = string(obj, "customName");
        // A blank name falls back to the file id.
        return new LibraryEntry(id, name.isBlank() ? id : name,
                string(obj, "author"), string(obj, "description"), template, params);
    }

    private static String string(JsonObject obj, String key) {
        // Missing keys and non-primitive values both yield an empty string, never null.
        return obj.has(key) && obj.get(key).isJsonPrimitive() ? obj.get(key).getAsString() : "";
    }

    // ---- Wire ---------------------------------------------------------------
    // Name, author, description and params go through clip() so a large spell can't trip the
    // per-field codec cap on either side and blank the whole list.

    public void write(FriendlyByteBuf buf) {
        // Each cap here matches the one read() uses for that field, in the same order; id and
        // templateId are capped but not clipped.
        buf.m_130072_(id, 128);
        buf.m_130072_(clip(name, MAX_NAME), 256);
        buf.m_130072_(clip(author, MAX_AUTHOR), MAX_AUTHOR * 4);
        buf.m_130072_(clip(description, MAX_DESCRIPTION), MAX_DESCRIPTION * 4);
        buf.m_130072_(templateId, 128);
        writeParams(buf, params);
    }

    public static LibraryEntry read(FriendlyByteBuf buf) {
        String id = buf.m_130136_(128);
        String name = buf.m_130136_(256);
        String author = buf.m_130136_(MAX_AUTHOR * 4);
        String description = buf.m_130136_(MAX_DESCRIPTION * 4);
        String template = buf.m_130136_(128);
        Map<String, String> params = readParams(buf);
        return new LibraryEntry(id, name, author, description, template, params);
    }

    public static void writeParams(FriendlyByteBuf buf, Map<String, String> params) {
        // Example: 5000 params send a count of 4000 and then the first 4000 in map iteration
        // order; the break keeps the pairs sent equal to the count.
        int n = Math.min(MAX_PARAMS, params.size());
        buf.m_130130_(n);
        int i = 0;
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (i++ >= n) break;
            buf.m_130072_(clip(e.getKey(), MAX_KEY), MAX_KEY * 4);
            buf.m_130072_(clip(e.getValue(), MAX_VALUE), MAX_VALUE * 4);
        }
    }

    public static Map<String, String> readParams(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        // A negative or oversized count throws before any pair is read.
        if (n < 0 || n > MAX_PARAMS) throw new IllegalArgumentException("Too many spell params: " + n);
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < n; i++) {
            // The HashMap drops the sender's order, and a repeated key keeps its last value.
            params.put(buf.m_130136_(MAX_KEY * 4), buf.m_130136_(MAX_VALUE * 4));
        }
        return params;
    }

    public static String clip(String s, int max) {
        if (s == null) return "";
        // Null gives the empty string; clip("abcdef", 4) gives "abcd".
        return s.length() > max ? s.substring(0, max) : s;
    }
}
