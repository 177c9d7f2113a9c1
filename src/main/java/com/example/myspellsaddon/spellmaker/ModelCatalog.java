package com.example.myspellsaddon.spellmaker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * Registry of spell models by id. A template names a model <em>id</em>; this catalog holds the
 * resource locations. Only one entry per model location is kept: the first registered wins.
 */
public final class ModelCatalog {
    /**
     * A template refers to an entry by id; model, texture and animation are resource locations.
     */
    public record ModelEntry(String id, String displayName, ResourceLocation model,
                             ResourceLocation texture, ResourceLocation animation, String animationName) {}

    /**
     * Insertion-ordered so all() lists entries in registration order.
     */
    private static final Map<String, ModelEntry> ENTRIES = new LinkedHashMap<>();

    // Model ids with this prefix name an entity type instead of a catalog entry.
    public static final String ENTITY_MODEL_PREFIX = "entity:";

    static {
        registerIfAbsent("hammer", "Spectral Hammer",
                new ResourceLocation("myspellsaddon", "geo/hammer.geo.json"),
                new ResourceLocation("myspellsaddon", "textures/entity/hammer.png"),
                new ResourceLocation("irons_spellbooks", "animations/spectral_hammer.animation.json"),
                "hammer_swing");
    }

    /** Adds the entry unless its id or its model location is already registered. */
    public static void registerIfAbsent(String id, String displayName, ResourceLocation model,
                                        ResourceLocation texture, ResourceLocation animation, String animationName) {
        // Duplicates are skipped silently, leaving the first registration in place.
        if (ENTRIES.containsKey(id) || hasModel(model)) return;
        ENTRIES.put(id, new ModelEntry(id, displayName, model, texture, animation, animationName));
    }

    private static boolean hasModel(ResourceLocation model) {
        // Linear scan over all entries; acceptable only while the catalog stays small.
        for (ModelEntry entry : ENTRIES.values()) {
            if (entry.model().equals(model)) return true;
        }
        return false;
    }

    /** Model spec naming an entity type, e.g. "entity:minecraft:ghast". */
    public static String entityModelId(ResourceLocation entityType) {
        return ENTITY_MODEL_PREFIX + entityType;
    }

    public static boolean isEntityModel(String id) {
        // The bare prefix "entity:" with no type after it is rejected.
        return id != null && id.startsWith(ENTITY_MODEL_PREFIX) && id.length() > ENTITY_MODEL_PREFIX.length();
    }

    /** The entity type of an "entity:" model spec, or null for catalog ids. */
    public static ResourceLocation entityTypeOf(String modelId) {
        // m_135820_ may return null for a malformed type, so callers can get null even when
        // isEntityModel is true.
        return isEntityModel(modelId)
                ? ResourceLocation.m_135820_(modelId.substring(ENTITY_MODEL_PREFIX.length()))
                : null;
    }

    /** True when the spec can render at all — catalog entry OR entity spec. */
    public static boolean isRenderableModel(String modelId) {
        // Entity specs count as renderable without checking that the entity type exists.
        return isEntityModel(modelId) || get(modelId).isPresent();
    }

    public static Optional<ModelEntry> get(String id) {
        return id == null || id.isBlank() ? Optional.empty() : Optional.ofNullable(ENTRIES.get(id));
    }

    public static List<ModelEntry> all() {
        // A copy, so callers cannot change the registry through the list.
        return new ArrayList<>(ENTRIES.values());
    }

    private ModelCatalog() {}
}
