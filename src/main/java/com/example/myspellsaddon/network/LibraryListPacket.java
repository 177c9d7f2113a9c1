/*
 * Sends a list of library entries plus a pending flag from server to client, and hands both to
 * ClientSpellLibrary.receive on the client. encode writes the flag, an entry count and each entry
 * via LibraryEntry.write, and decode reads them back in that order with LibraryEntry.read.
 */
package com.example.myspellsaddon.network;

import com.example.myspellsaddon.client.gui.ClientSpellLibrary;
import com.example.myspellsaddon.library.LibraryEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S2C: a full list of library entries (approved or pending) for the client library GUI. */
public class LibraryListPacket {

    /** Cap on entries per packet. */
    private static final int MAX_ENTRIES = 300;

    private final List<LibraryEntry> entries;
    private final boolean pending;

    public LibraryListPacket(List<LibraryEntry> entries, boolean pending) {
        this.entries = entries;
        this.pending = pending;
    }

    public static void encode(LibraryListPacket pkt, FriendlyByteBuf buf) {
        buf.writeBoolean(pkt.pending);
        // A longer list is cut to its first MAX_ENTRIES entries, so a 450-entry list sends indices
        // 0 to 299 and the other 150 never reach the client.
        int count = Math.min(MAX_ENTRIES, pkt.entries.size());
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) pkt.entries.get(i).write(buf);
    }

    public static LibraryListPacket decode(FriendlyByteBuf buf) {
        boolean pending = buf.readBoolean();
        int count = buf.m_130242_();
        // The same cap guards the read side: a count above 300 or below 0 throws before any list
        // is allocated.
        if (count < 0 || count > MAX_ENTRIES) throw new IllegalArgumentException("Bad library size: " + count);
        List<LibraryEntry> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) list.add(LibraryEntry.read(buf));
        return new LibraryListPacket(list, pending);
    }

    public static void handle(LibraryListPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientSpellLibrary.receive(pkt.entries, pkt.pending)));
        c.setPacketHandled(true);
    }
}
