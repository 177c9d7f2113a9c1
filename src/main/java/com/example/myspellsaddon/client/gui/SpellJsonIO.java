package com.example.myspellsaddon.client.gui;

import com.example.myspellsaddon.spellmaker.PackSpells;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Shared {@code .json} export/import for spell-maker templates. Files live in one
 * shared folder, {@code config/cc spells lib/}. Each export records the template id
 * and a custom name, so importing only accepts files for the spell you're
 * currently editing.
 */
final class SpellJsonIO {

    private SpellJsonIO() {}

    private static final String TEMPLATE_KEY = "template";
    private static final String NAME_KEY = "customName";
    private static final String PARAMS_KEY = "params";
    /** A spell file's parsed contents — which template it's for, its custom name, and its params. */
    record ImportedSpell(String templateId, String customName, Map<String, String> params) {}

    /**
     * Writes the spell to {@code config/cc spells lib/}, the shared folder the
     * import picker lists.
     */
    static File export(String templateId, String customName, Map<String, String> params, int maxLevel) {
        return exportTo(sharedSpellsDirectory(), templateId, customName, params, maxLevel);
    }

    /** Writes the spell into the pack spells folder. */
    static File exportToCustomTab(String templateId, String customName, Map<String, String> params, int maxLevel) {
        return exportTo(PackSpells.folder().toFile(), templateId, customName, params, maxLevel);
    }

    private static File exportTo(File dir, String templateId, String customName, Map<String, String> params, int maxLevel) {
        // Falls back to the template id when no name is given, so the file name is never empty.
        String display = (customName != null && !customName.isBlank()) ? customName : templateId;
        // Keeps only letters, digits, underscore, hyphen and space, so the name can't contain path
        // separators. Two spells with the same cleaned name overwrite each other.
        String base = display.replaceAll("[^a-zA-Z0-9_\\- ]", "").trim();
        // A name made only of dropped characters, e.g. "???", becomes "spell.json".
        if (base.isBlank()) base = "spell";
        File file = new File(dir, base + ".json");

        JsonObject root = new JsonObject();
        root.addProperty(TEMPLATE_KEY, templateId);
        // Always writes the key, using an empty string for a null name, so readers always find it.
        root.addProperty(NAME_KEY, customName == null ? "" : customName);
        // Who exported this spell file (importing ignores it).
        root.addProperty("author", Minecraft.m_91087_().m_91094_().m_92546_());
        // Level and author are written for reference; readSpellFile reads neither.
        root.addProperty("level", maxLevel);
        JsonObject obj = new JsonObject();
        for (Map.Entry<String, String> e : params.entrySet()) obj.addProperty(e.getKey(), e.getValue());
        root.add(PARAMS_KEY, obj);

        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            gson.toJson(root, w);
            return file;
        } catch (IOException e) {
            // A write failure returns null instead of throwing, so callers must check the result.
            return null;
        }
    }

    /** Opens the file picker; {@code onLoaded} gets the parsed spell for {@code template}. */
    static void importSpell(Screen parent, SpellMakerTemplate template, Consumer<ImportedSpell> onLoaded) {
        Minecraft.m_91087_().m_91152_(new SpellFilePickerScreen(parent, template, onLoaded));
    }

    /** The shared spells folder, newest files first (for the picker list). */
    static File[] listSpellFiles() {
        File[] files = sharedSpellsDirectory().listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".json"));
        // listFiles returns null when the folder can't be listed; an empty array keeps the picker
        // from failing.
        if (files == null) return new File[0];
        // Newest first by modification time, so a fresh export sits at the top.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        return files;
    }

    /** Parses one spell file, or {@code null} if it's unreadable. */
    static ImportedSpell readSpellFile(File file) {
        try (InputStreamReader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            JsonElement el = JsonParser.parseReader(r);
            if (!el.isJsonObject()) return null;
            JsonObject root = el.getAsJsonObject();
            String templateId = root.has(TEMPLATE_KEY) ? root.get(TEMPLATE_KEY).getAsString() : "";
            String customName = root.has(NAME_KEY) ? root.get(NAME_KEY).getAsString() : "";
            Map<String, String> params = new HashMap<>();
            if (root.has(PARAMS_KEY) && root.get(PARAMS_KEY).isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : root.getAsJsonObject(PARAMS_KEY).entrySet()) {
                    // getAsString fails on nested objects or arrays, and the catch below then
                    // rejects the whole file rather than skipping the entry.
                    params.put(e.getKey(), e.getValue().getAsString());
                }
            }
            return new ImportedSpell(templateId, customName, params);
        } catch (Exception e) {
            return null;
        }
    }

    /** The shared spells folder, {@code config/cc spells lib/}, creating it if needed. */
    static File sharedSpellsDirectory() {
        // The path is relative to the game directory; mkdirs runs on every call, so both export
        // and listing work before the folder exists.
        File dir = new File(Minecraft.m_91087_().f_91069_, "config/cc spells lib");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }
}
