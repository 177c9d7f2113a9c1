/*
 * When a player logs in, the server sends that player the custom spell names and the spell icons
 * held by GlobalSpellRegistry. Each set goes in its own packet, and a set is skipped when its map
 * is empty.
 */
package com.example.myspellsaddon.spellmaker;

import com.example.myspellsaddon.network.ModNetwork;
import com.example.myspellsaddon.network.SyncSpellIconsPacket;
import com.example.myspellsaddon.network.SyncSpellNamesPacket;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpellNameSyncEvents {
    private SpellNameSyncEvents() {}

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side player entities are handled; any other entity in the event is ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Map<String, String> names = GlobalSpellRegistry.allCustomNames(player.m_284548_());
        if (!names.isEmpty()) {
            // Targets only the joining player, so players already online are not sent the maps
            // again.
            ModNetwork.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new SyncSpellNamesPacket(names));
        }
        // Custom spell icons are synced on join the same way.
        Map<String, String> icons = GlobalSpellRegistry.allSpellIcons(player.m_284548_());
        // Icons are sent even when no names were sent, because each map is checked on its own.
        if (!icons.isEmpty()) {
            ModNetwork.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new SyncSpellIconsPacket(icons));
        }
    }
}
