/*
 * Holds parameter values as a string-to-string map and parses them on every typed read, falling
 * back when a value is missing or unparseable. write and read turn the map into an NBT compound
 * with one string entry per key, and back. The map is kept by reference, so setRaw and
 * fillMissingDefaults change the caller's map, and asMap hands it out.
 */
package com.example.myspellsaddon.spellmaker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public class ParamValues {
    private final Map<String, String> raw;

    public ParamValues(Map<String, String> raw) {
        // The map is kept as given; callers that must not share it pass a copy.
        this.raw = raw;
    }

    public static ParamValues defaultsFor(SpellMakerTemplate template) {
        Map<String, String> map = new HashMap<>();
        for (ParamDef def : template.params()) {
            map.put(def.key(), def.defaultValue());
        }
        return new ParamValues(map);
    }

    public String getRaw(String key, String fallback) {
        String value = raw.get(key);
        return value != null ? value : fallback;
    }

    public void setRaw(String key, String value) {
        raw.put(key, value);
    }

    /**
     * An unparseable value such as "abc" returns the fallback.
     */
    public float getFloat(String key, float fallback) {
        try {
            return Float.parseFloat(getRaw(key, String.valueOf(fallback)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public int getInt(String key, int fallback) {
        try {
            // The value is parsed as a float and then rounded, so "2.6" gives 3, "2.5" gives 3 and
            // "-2.5" gives -2.
            return Math.round(Float.parseFloat(getRaw(key, String.valueOf(fallback))));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public ResourceLocation getResourceLocation(String key, String fallback) {
        ResourceLocation parsed = ResourceLocation.m_135820_(getRaw(key, fallback));
        // When parsing the stored value gives null, the fallback string is parsed instead, and
        // that result is returned as is.
        return parsed != null ? parsed : ResourceLocation.m_135820_(fallback);
    }

    public boolean getBoolean(String key, boolean fallback) {
        // Only "true", in any case, reads as true, so a stored "yes" gives false even when the
        // fallback is true.
        return Boolean.parseBoolean(getRaw(key, String.valueOf(fallback)));
    }

    public String getString(String key, String fallback) {
        return getRaw(key, fallback);
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<String, String> entry : raw.entrySet()) {
            tag.m_128359_(entry.getKey(), entry.getValue());
        }
        return tag;
    }

    public static ParamValues read(CompoundTag tag) {
        Map<String, String> map = new HashMap<>();
        for (String key : tag.m_128431_()) {
            map.put(key, tag.m_128461_(key));
        }
        return new ParamValues(map);
    }

    /** Adds defaults only for params this map lacks. */
    public void fillMissingDefaults(List<ParamDef> defs) {
        for (ParamDef def : defs) {
            // Existing values are kept; only absent keys, or keys mapped to null, get the default.
            raw.putIfAbsent(def.key(), def.defaultValue());
        }
    }

    public Map<String, String> asMap() {
        return raw;
    }
}
