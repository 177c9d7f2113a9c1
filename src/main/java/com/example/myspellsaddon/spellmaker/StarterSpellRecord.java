/*
 * Keeps a persistent set of player UUIDs that have received starter spells, stored as level saved
 * data under DATA_NAME. hasReceived and markReceived both fetch the instance through get, and save
 * and load write and read the same "granted" list.
 */
package com.example.myspellsaddon.spellmaker;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/** Persists which players have already been granted the starter spells, so it only happens once. */
public class StarterSpellRecord extends SavedData {

    private static final String DATA_NAME = "myspellsaddon_starter_spells_granted";

    /**
     * Being a set, it holds each UUID at most once, so marking twice changes nothing.
     */
    private final Set<UUID> granted = new HashSet<>();

    public static boolean hasReceived(ServerPlayer player) {
        return get(player).granted.contains(player.m_20148_());
    }

    public static void markReceived(ServerPlayer player) {
        StarterSpellRecord data = get(player);
        data.granted.add(player.m_20148_());
        data.m_77762_();
    }

    /**
     * load rebuilds stored data; the no-argument constructor supplies an empty record.
     */
    private static StarterSpellRecord get(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_8895_().m_164861_(
                StarterSpellRecord::load, StarterSpellRecord::new, DATA_NAME);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        // Each UUID becomes one list entry, in the set's iteration order.
        for (UUID id : granted) {
            list.add(NbtUtils.m_129226_(id));
        }
        tag.m_128365_("granted", list);
        return tag;
    }

    private static StarterSpellRecord load(CompoundTag tag) {
        StarterSpellRecord record = new StarterSpellRecord();
        ListTag list = tag.m_128437_("granted", 11); // 11 = INT_ARRAY tag type (UUID form)
        for (int i = 0; i < list.size(); i++) {
            record.granted.add(NbtUtils.m_129233_(list.get(i)));
        }
        return record;
    }
}
