/*
 * Sends an entity's prop skin from server to client: a model id, a scale and a VisualTransform
 * made of a facing plus pitch, yaw and roll. decode rebuilds a PropSkins.Skin from those fields,
 * and handle passes it with the entity id to SkinnedFallingBlockRenderer.receive on the client.
 */
package com.example.myspellsaddon.network;

import com.example.myspellsaddon.spellmaker.PropSkins;
import com.example.myspellsaddon.spellmaker.VisualTransform;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S2C: an entity's model skin, scale and transform, handed to the
 *  skinned falling-block renderer on the client. */
public class PropSkinPacket {

    private final int entityId;
    private final PropSkins.Skin skin;

    public PropSkinPacket(int entityId, PropSkins.Skin skin) {
        this.entityId = entityId;
        this.skin = skin;
    }

    public static void encode(PropSkinPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        buf.m_130072_(msg.skin.modelId(), 256);
        buf.writeFloat(msg.skin.scale());
        VisualTransform t = msg.skin.transform();
        // The facing is sent as its enum ordinal in one byte, so decode depends on Facing keeping
        // the same constant order on both sides.
        buf.writeByte(t.facing().ordinal());
        buf.writeFloat(t.pitch());
        buf.writeFloat(t.yaw());
        buf.writeFloat(t.roll());
    }

    public static PropSkinPacket decode(FriendlyByteBuf buf) {
        int id = buf.m_130242_();
        String model = buf.m_130136_(256);
        float scale = buf.readFloat();
        VisualTransform.Facing[] facings = VisualTransform.Facing.values();
        int fi = buf.readByte();
        // An ordinal outside the Facing array, including a negative byte, falls back to AUTO
        // instead of throwing. The three readFloat calls run left to right as arguments, which
        // matches the pitch, yaw, roll write order.
        VisualTransform t = new VisualTransform(
                fi >= 0 && fi < facings.length ? facings[fi] : VisualTransform.Facing.AUTO,
                buf.readFloat(), buf.readFloat(), buf.readFloat());
        return new PropSkinPacket(id, new PropSkins.Skin(model, scale, t));
    }

    public static void handle(PropSkinPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> com.example.myspellsaddon.client.SkinnedFallingBlockRenderer
                        .receive(msg.entityId, msg.skin)));
        c.setPacketHandled(true);
    }
}
