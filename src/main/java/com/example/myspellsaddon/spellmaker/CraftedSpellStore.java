/*
 * Persists each player's crafted spell payloads as world saved data, mapping player UUID to spell
 * id to a compound that holds the template id and params. save overwrites an entry. find reads an
 * entry back only when its template id matches. nextPoolIndex picks, or frees, a numbered variant
 * id to save under. m_7176_ and load turn the nested maps into a players list and back.
 */
package com.example.myspellsaddon.spellmaker;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-side persistence for SpellMaker payloads, kept per player and keyed by spell id.
 */
public class CraftedSpellStore extends SavedData {
    private static final String DATA_NAME = "myspellsaddon_crafted_spells";
    private static final String TEMPLATE_KEY = "template";
    private static final String PARAMS_KEY = "params";

    private final Map<UUID, Map<String, CompoundTag>> byPlayer = new HashMap<>();

    /**
     * Finds a free variant slot for the base id, reclaiming slots the player no
     * longer references. Returns 0 when every slot is in use.
     */
    public static int nextPoolIndex(ServerPlayer player, String baseSpellId, int maxSpells) {
        CraftedSpellStore store = get(player);
        Map<String, CompoundTag> byId = store.byPlayer.computeIfAbsent(player.m_20148_(), ignored -> new HashMap<>());
        for (int i = 0; i < maxSpells; i++) {
            // Slot 0 is the bare base id, and later slots add "_v" plus the index. With base
            // "bolt" and maxSpells 3, the loop checks "bolt", "bolt_v1" and "bolt_v2".
            String id = baseSpellId + (i <= 0 ? "" : "_v" + i);
            if (!byId.containsKey(id)) return i;
            // An occupied slot that the player no longer references is deleted and reused, and
            // m_77762_ is called because the map changed.
            if (!SpellMakerTemplates.stillReferencedByPlayer(player, id)) {
                byId.remove(id);
                store.m_77762_();
                return i;
            }
        }
        // Also reached when maxSpells is zero or less, since the loop never runs. Either way the
        // caller gets the base-id slot.
        return 0;
    }

    public static void save(ServerPlayer player, String spellId, String templateId, ParamValues values) {
        CraftedSpellStore store = get(player);
        Map<String, CompoundTag> byId = store.byPlayer.computeIfAbsent(player.m_20148_(), ignored -> new HashMap<>());
        CompoundTag tag = new CompoundTag();
        tag.m_128359_(TEMPLATE_KEY, templateId);
        tag.m_128365_(PARAMS_KEY, values.write());
        byId.put(spellId, tag);
        store.m_77762_();
    }

    /**
     * Unlike save, this creates no map for the player. It returns empty for an unknown player or
     * id, and when the stored template id differs from expectedTemplateId. Values come back as
     * stored, with no template defaults filled in.
     */
    public static Optional<ParamValues> find(ServerPlayer player, String spellId, String expectedTemplateId) {
        CraftedSpellStore store = get(player);
        Map<String, CompoundTag> byId = store.byPlayer.get(player.m_20148_());
        if (byId == null) return Optional.empty();
        CompoundTag tag = byId.get(spellId);
        if (tag == null || !expectedTemplateId.equals(tag.m_128461_(TEMPLATE_KEY))) return Optional.empty();
        return Optional.of(ParamValues.read(tag.m_128469_(PARAMS_KEY)));
    }

    /**
     * Every static method reaches the store through this call, which passes load, the no-argument
     * constructor and DATA_NAME.
     */
    private static CraftedSpellStore get(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_8895_().m_164861_(CraftedSpellStore::load, CraftedSpellStore::new, DATA_NAME);
    }

    /**
     * Layout: "players" is a list of compounds, each with the UUID under "player" and a "spells"
     * list of id and data pairs. load reads the same keys.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag playerList = new ListTag();
        for (Map.Entry<UUID, Map<String, CompoundTag>> playerEntry : byPlayer.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            playerTag.m_128362_("player", playerEntry.getKey());
            ListTag spells = new ListTag();
            for (Map.Entry<String, CompoundTag> spellEntry : playerEntry.getValue().entrySet()) {
                CompoundTag spellTag = new CompoundTag();
                spellTag.m_128359_("id", spellEntry.getKey());
                spellTag.m_128365_("data", spellEntry.getValue());
                spells.add(spellTag);
            }
            playerTag.m_128365_("spells", spells);
            playerList.add(playerTag);
        }
        tag.m_128365_("players", playerList);
        return tag;
    }

    private static CraftedSpellStore load(CompoundTag tag) {
        CraftedSpellStore store = new CraftedSpellStore();
        ListTag playerList = tag.m_128437_("players", 10);
        for (int i = 0; i < playerList.size(); i++) {
            CompoundTag playerTag = playerList.m_128728_(i);
            UUID playerId = playerTag.m_128342_("player");
            Map<String, CompoundTag> spells = new HashMap<>();
            ListTag spellList = playerTag.m_128437_("spells", 10);
            for (int j = 0; j < spellList.size(); j++) {
                CompoundTag spellTag = spellList.m_128728_(j);
                spells.put(spellTag.m_128461_("id"), spellTag.m_128469_("data"));
            }
            // If the same UUID appears twice in the list, the later entry replaces the earlier
            // one.
            store.byPlayer.put(playerId, spells);
        }
        return store;
    }
}
