/*
 * Sends spell-id-to-icon-path pairs from server to client: encode writes an entry count and then
 * each key and value, decode reads them back in the same order into a new HashMap, and handle
 * applies them on the client work queue.
 */
package com.example.myspellsaddon.network;

import com.example.myspellsaddon.client.SpellSlotIconRenderer;
import com.example.myspellsaddon.spellmaker.ClientSpellIconCache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client. Sends custom icon paths for Spell Maker spells.
 * Entry: spellId → iconPath (null is sent as "")
 */
public class SyncSpellIconsPacket {

    /**
     * Stored by reference as given, never copied.
     */
    private final Map<String, String> icons;

    public SyncSpellIconsPacket(Map<String, String> icons) {
        this.icons = icons;
    }

    public static SyncSpellIconsPacket single(String spellId, String iconPathOrEmpty) {
        Map<String, String> m = new HashMap<>();
        m.put(spellId, iconPathOrEmpty == null ? "" : iconPathOrEmpty);
        return new SyncSpellIconsPacket(m);
    }

    public static void encode(SyncSpellIconsPacket p, FriendlyByteBuf buf) {
        buf.writeInt(p.icons.size());
        for (var e : p.icons.entrySet()) {
            buf.m_130072_(e.getKey(), 128);
            buf.m_130072_(e.getValue(), 128);
        }
    }

    public static SyncSpellIconsPacket decode(FriendlyByteBuf buf) {
        int size = buf.readInt();
        Map<String, String> m = new HashMap<>();
        // Reads the key before the value, matching encode, and both sides must use the same 128
        // limits.
        for (int i = 0; i < size; i++)
            m.put(buf.m_130136_(128), buf.m_130136_(128));
        return new SyncSpellIconsPacket(m);
    }

    public static void handle(SyncSpellIconsPacket p, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            // When f_91074_ is null the packet is dropped, and neither the cache nor the renderer
            // sees it.
            if (Minecraft.m_91087_().f_91074_ == null) return;
            ClientSpellIconCache.putAll(p.icons);

            // Applied after putAll, so the cache already holds every entry of this packet.
            for (var e : p.icons.entrySet())
                SpellSlotIconRenderer.applyIcon(e.getKey(), e.getValue());
        });
        context.setPacketHandled(true);
    }
}
