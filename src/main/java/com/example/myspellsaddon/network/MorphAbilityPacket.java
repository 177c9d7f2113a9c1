package com.example.myspellsaddon.network;

import com.example.myspellsaddon.morph.MorphAbilities;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client -> server: the morph-ability key was pressed; the server fires the current form's ability. */
public class MorphAbilityPacket {

    public MorphAbilityPacket() {
    }

    public static void encode(MorphAbilityPacket pkt, FriendlyByteBuf buf) {
        // No payload: the server decides what the ability is from the sender's current morph.
    }

    public static MorphAbilityPacket decode(FriendlyByteBuf buf) {
        return new MorphAbilityPacket();
    }

    public static void handle(MorphAbilityPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // Read on the network thread; the player is only used inside the queued work.
        NetworkEvent.Context c = ctx.get();
        // Null when the packet did not come from a player connection; then nothing happens.
        ServerPlayer sender = c.getSender();
        // Cooldown and "not morphed" are checked by MorphAbilities.use itself.
        c.enqueueWork(() -> {
            // Runs later on the main server thread, where touching the player and the world is
            // allowed.
            if (sender != null) MorphAbilities.use(sender);
        });
        // Marked as handled at once, before the queued work has run.
        c.setPacketHandled(true);
    }
}
