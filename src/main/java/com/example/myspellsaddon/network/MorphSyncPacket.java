/*
 * Tells clients which type an entity is morphed into, keyed by entity id, and passes both to
 * MorphClient.applySync on the client. A null type is written as an empty string.
 */
package com.example.myspellsaddon.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S2C: which type an entity is currently morphed into (null type =
 *  morph cleared). */
public class MorphSyncPacket {

    private final int entityId;
    private final ResourceLocation type;

    public MorphSyncPacket(int entityId, ResourceLocation type) {
        this.entityId = entityId;
        this.type = type;
    }

    public static void encode(MorphSyncPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.entityId);
        buf.m_130070_(pkt.type == null ? "" : pkt.type.toString());
    }

    public static MorphSyncPacket decode(FriendlyByteBuf buf) {
        int id = buf.m_130242_();
        String type = buf.m_130277_();
        // An empty string turns back into null, so a cleared morph survives the round trip. Any
        // other text is parsed by ResourceLocation.m_135820_.
        return new MorphSyncPacket(id, type.isEmpty() ? null : ResourceLocation.m_135820_(type));
    }

    public static void handle(MorphSyncPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // The queued work runs the client call only on the client dist.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> com.example.myspellsaddon.client.MorphClient.applySync(pkt.entityId, pkt.type)));
        c.setPacketHandled(true);
    }
}
