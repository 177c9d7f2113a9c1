/*
 * Stores one payload per exact spell id for the whole world as saved data: template id, params,
 * custom name and icon. save replaces an id's entry, and findParams returns params only when the
 * template id matches. The name and icon lookups return either a single value or a map of every id
 * that has a non-blank one. m_7176_ and load convert the map to a "spells" list and back.
 */
package com.example.myspellsaddon.spellmaker;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World-level registry of SpellMaker payloads, keeping the latest payload, custom
 * name and icon for every exact spell id.
 */
public class GlobalSpellRegistry extends SavedData {
    private static final String DATA_NAME = "myspellsaddon_global_spells";
    private static final String TEMPLATE_KEY = "template";
    private static final String PARAMS_KEY = "params";
    private static final String NAME_KEY = "customName";
    private static final String ICON_KEY = "spellIcon";

    /**
     * There is no per-player level as in CraftedSpellStore, so a later save for the same id
     * replaces whatever any earlier caller stored.
     */
    private final Map<String, CompoundTag> byExactSpellId = new HashMap<>();

    /**
     * A null name or icon is stored as an empty string, so the lookups below read a blank value
     * that the all-maps skip.
     */
    public static void save(ServerLevel anyLevel, String spellId, String templateId, ParamValues values, String customName, String spellIcon) {
        GlobalSpellRegistry store = get(anyLevel);
        CompoundTag tag = new CompoundTag();
        tag.m_128359_(TEMPLATE_KEY, templateId);
        tag.m_128365_(PARAMS_KEY, values.write());
        tag.m_128359_(NAME_KEY, customName == null ? "" : customName);
        tag.m_128359_(ICON_KEY, spellIcon == null ? "" : spellIcon);
        store.byExactSpellId.put(spellId, tag);
        store.m_77762_();
    }

    /**
     * Empty for an unknown id or a template mismatch. Params come back as stored, without template
     * defaults.
     */
    public static Optional<ParamValues> findParams(ServerLevel anyLevel, String spellId, String expectedTemplateId) {
        CompoundTag tag = get(anyLevel).byExactSpellId.get(spellId);
        if (tag == null) return Optional.empty();
        if (!expectedTemplateId.equals(tag.m_128461_(TEMPLATE_KEY))) return Optional.empty();
        return Optional.of(ParamValues.read(tag.m_128469_(PARAMS_KEY)));
    }

    /**
     * Returns "" for an unknown id, and an id saved without a name also reads as blank.
     */
    public static String findCustomName(ServerLevel anyLevel, String spellId) {
        CompoundTag tag = get(anyLevel).byExactSpellId.get(spellId);
        return tag == null ? "" : tag.m_128461_(NAME_KEY);
    }

    /**
     * Leaves out blank names, the same rule ClientSpellNameCache.put uses to drop an entry.
     */
    public static java.util.Map<String, String> allCustomNames(ServerLevel anyLevel) {
        GlobalSpellRegistry store = get(anyLevel);
        java.util.Map<String, String> out = new HashMap<>();
        for (var entry : store.byExactSpellId.entrySet()) {
            String name = entry.getValue().m_128461_(NAME_KEY);
            if (!name.isBlank()) out.put(entry.getKey(), name);
        }
        return out;
    }

    public static String findSpellIcon(ServerLevel anyLevel, String spellId) {
        CompoundTag tag = get(anyLevel).byExactSpellId.get(spellId);
        return tag == null ? "" : tag.m_128461_(ICON_KEY);
    }

    /**
     * Same filter as allCustomNames, applied to icons.
     */
    public static java.util.Map<String, String> allSpellIcons(ServerLevel anyLevel) {
        GlobalSpellRegistry store = get(anyLevel);
        java.util.Map<String, String> out = new HashMap<>();
        for (var entry : store.byExactSpellId.entrySet()) {
            String icon = entry.getValue().m_128461_(ICON_KEY);
            if (!icon.isBlank()) out.put(entry.getKey(), icon);
        }
        return out;
    }

    /**
     * After its first step this follows the same call chain as CraftedSpellStore.get. It passes
     * load, the no-argument constructor and its own DATA_NAME, so the two stores stay separate.
     */
    private static GlobalSpellRegistry get(ServerLevel anyLevel) {
        return anyLevel.m_7654_().m_129783_().m_8895_().m_164861_(GlobalSpellRegistry::load, GlobalSpellRegistry::new, DATA_NAME);
    }

    /**
     * Writes each map entry as an id and data compound into the "spells" list. load reads the same
     * keys, and if an id repeats, the later entry is kept.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<String, CompoundTag> entry : byExactSpellId.entrySet()) {
            CompoundTag entryTag = new CompoundTag();
            entryTag.m_128359_("id", entry.getKey());
            entryTag.m_128365_("data", entry.getValue());
            list.add(entryTag);
        }
        tag.m_128365_("spells", list);
        return tag;
    }

    private static GlobalSpellRegistry load(CompoundTag tag) {
        GlobalSpellRegistry store = new GlobalSpellRegistry();
        ListTag list = tag.m_128437_("spells", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entryTag = list.m_128728_(i);
            store.byExactSpellId.put(entryTag.m_128461_("id"), entryTag.m_128469_("data"));
        }
        return store;
    }
}
