/*
 * Sends a pose override for one entity from server to client: its id and pitch, yaw and roll
 * angles. encode and decode treat the four values in the same order, and handle queues
 * EntityPoseClient.set on the main thread, running it only on the client dist.
 */
package com.example.myspellsaddon.network;

import com.example.myspellsaddon.client.EntityPoseClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: set an entity's pitch/yaw/roll pose override. */
public class EntityPosePacket {

    private final int entityId;
    private final float pitch;
    private final float yaw;
    private final float roll;

    public EntityPosePacket(int entityId, float pitch, float yaw, float roll) {
        this.entityId = entityId;
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
    }

    public static void encode(EntityPosePacket p, FriendlyByteBuf buf) {
        buf.m_130130_(p.entityId);
        buf.writeFloat(p.pitch);
        buf.writeFloat(p.yaw);
        buf.writeFloat(p.roll);
    }

    public static EntityPosePacket decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the three readFloat calls fill pitch, yaw and
        // roll in the order encode wrote them.
        return new EntityPosePacket(buf.m_130242_(), buf.readFloat(),
                buf.readFloat(), buf.readFloat());
    }

    public static void handle(EntityPosePacket p, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> EntityPoseClient.set(p.entityId, p.pitch, p.yaw, p.roll)));
        c.setPacketHandled(true);
    }
}
