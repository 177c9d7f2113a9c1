/*
 * Tells a client to show the flash overlay: the duration in ticks is written as a plain int, read
 * back unchanged, and passed to FlashOverlay.trigger on the main thread, only on the client dist.
 */
package com.example.myspellsaddon.network;

import com.example.myspellsaddon.client.FlashOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: trigger the flash overlay for N ticks. */
public class FlashbangPacket {

    private final int durationTicks;

    public FlashbangPacket(int durationTicks) {
        this.durationTicks = durationTicks;
    }

    public static void encode(FlashbangPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.durationTicks);
    }

    public static FlashbangPacket decode(FriendlyByteBuf buf) {
        return new FlashbangPacket(buf.readInt());
    }

    public static void handle(FlashbangPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // The nested supplier means FlashOverlay is referenced only when the dist is the client.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> FlashOverlay.trigger(pkt.durationTicks)));
        c.setPacketHandled(true);
    }
}
