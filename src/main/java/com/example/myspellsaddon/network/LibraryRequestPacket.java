package com.example.myspellsaddon.network;

import com.example.myspellsaddon.library.LibraryEntry;
import com.example.myspellsaddon.library.SpellLibrary;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** C2S: request the approved library (or, for admins, the pending queue). */
public class LibraryRequestPacket {

    /** Server-side throttle: min ms between two replied requests per player. */
    private static final long MIN_INTERVAL_MS = 250;
    /** Remember when each player last requested, so a bursting client can't
     *  drive a reply per packet. */
    private static final Map<UUID, Long> LAST_REQUEST = new ConcurrentHashMap<>();

    private final boolean pending;

    public LibraryRequestPacket() { this(false); }
    public LibraryRequestPacket(boolean pending) { this.pending = pending; }

    public static void encode(LibraryRequestPacket pkt, FriendlyByteBuf buf) {
        buf.writeBoolean(pkt.pending);
    }

    public static LibraryRequestPacket decode(FriendlyByteBuf buf) {
        return new LibraryRequestPacket(buf.readBoolean());
    }

    public static void sendList(ServerPlayer sp, boolean pending) {
        // Pending queue is admin-only; non-admins get the approved set no matter what they asked.
        boolean admin = pending && sp.m_20310_(2);
        // Replies with the approved list whenever admin is false, including non-admins who asked
        // for pending.
        List<LibraryEntry> list = admin ? SpellLibrary.listPending() : SpellLibrary.listApproved();
        // The list flag echoes admin rather than the request, so the client learns which list it
        // really got.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new LibraryListPacket(list, admin));
    }

    public static void handle(LibraryRequestPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        ServerPlayer sp = c.getSender();
        c.enqueueWork(() -> {
            if (sp == null) return;
            long now = System.currentTimeMillis();
            // Keyed by player UUID; entries are never removed here, so the map keeps one timestamp
            // per player who ever asked.
            Long last = LAST_REQUEST.get(sp.m_20148_());
            // Example: requests at 0 ms and 200 ms give one reply; a third at 260 ms is answered
            // since 260 - 0 >= 250.
            if (last != null && now - last < MIN_INTERVAL_MS) return;   // rapid re-request: ignore
            // Only replied requests update the timestamp, so ignored bursts don't push the window
            // forward.
            LAST_REQUEST.put(sp.m_20148_(), now);
            sendList(sp, pkt.pending);
        });
        c.setPacketHandled(true);
    }
}
