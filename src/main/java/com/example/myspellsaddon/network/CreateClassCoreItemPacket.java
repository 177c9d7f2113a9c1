package com.example.myspellsaddon.network;

import com.example.myspellsaddon.item.ClassCoreItem;
import com.example.myspellsaddon.registry.ModItems;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: ask the server to give the player a brand-new (empty) Class Core.
 * Server re-checks op status; we never trust the client's claim.
 */
public class CreateClassCoreItemPacket {

    private final int iconIndex;

    public CreateClassCoreItemPacket(int iconIndex) {
        this.iconIndex = iconIndex;
    }

    public static void encode(CreateClassCoreItemPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.iconIndex);
    }

    public static CreateClassCoreItemPacket decode(FriendlyByteBuf buf) {
        return new CreateClassCoreItemPacket(buf.readInt());
    }

    public static void handle(CreateClassCoreItemPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> {
            ServerPlayer player = c.getSender();
            if (player == null) return;
            if (!player.m_20310_(2)) {
                // no-op for non-ops; don't even message.
                return;
            }
            ItemStack core = ClassCoreItem.createFresh((Item) ModItems.CLASS_CORE.get());
            // The icon index is stored as given, without any range check here.
            ClassCoreItem.setIconIndex(core, pkt.iconIndex);
            // Prefer inventory; if full, drop it so the item is never lost.
            if (!player.m_150109_().m_36054_(core)) {
                // Passing false as the second argument controls how the item is dropped; either
                // way it ends up in the world instead of vanishing.
                player.m_36176_(core, false);
            }
        });
        c.setPacketHandled(true);
    }
}
