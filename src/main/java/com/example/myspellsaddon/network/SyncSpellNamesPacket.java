/*
 * Sends spell-id-to-custom-name pairs from server to client: encode writes an entry count and then
 * each id and name, decode reads them back in the same order into a new HashMap, and handle stores
 * them in ClientSpellNameCache on the client work queue.
 */
package com.example.myspellsaddon.network;

import com.example.myspellsaddon.spellmaker.ClientSpellNameCache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client. Sends custom names for Spell Maker spells.
 * Entry: spellId → customName (null is sent as "")
 */
public class SyncSpellNamesPacket {

    private final Map<String, String> names;

    public SyncSpellNamesPacket(Map<String, String> names) {
        this.names = names;
    }

    public static SyncSpellNamesPacket single(String spellId, String customNameOrEmpty) {
        Map<String, String> m = new HashMap<>();
        m.put(spellId, customNameOrEmpty == null ? "" : customNameOrEmpty);
        return new SyncSpellNamesPacket(m);
    }

    public static void encode(SyncSpellNamesPacket p, FriendlyByteBuf buf) {
        buf.writeInt(p.names.size());
        for (var e : p.names.entrySet()) {
            buf.m_130072_(e.getKey(), 128);
            // Names use 64 where ids use 128, and decode must pass the same value for each field.
            buf.m_130072_(e.getValue(), 64);
        }
    }

    public static SyncSpellNamesPacket decode(FriendlyByteBuf buf) {
        int size = buf.readInt();
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < size; i++)
            m.put(buf.m_130136_(128), buf.m_130136_(64));
        return new SyncSpellNamesPacket(m);
    }

    public static void handle(SyncSpellNamesPacket p, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            // When f_91074_ is null the update is dropped rather than cached.
            if (Minecraft.m_91087_().f_91074_ == null) return;
            ClientSpellNameCache.putAll(p.names);
        });
        // Set outside the queued task, so the packet counts as handled even when the task returns
        // early.
        context.setPacketHandled(true);
    }
}
