/*
 * Lets an operator remove an approved Spell Library entry or approve or reject a pending one.
 * handle runs on the main thread, rechecks the sender with m_20310_(2), reads the entry from the
 * folder its action points at, runs the matching SpellLibrary operation and reports back in chat.
 * After an approve or reject, the entry's author is told the outcome if online and not the sender.
 * Whenever the permission check passes, the sender's list is re-sent so the panel shows the
 * current state.
 */
package com.example.myspellsaddon.network;

import com.example.myspellsaddon.library.LibraryEntry;
import com.example.myspellsaddon.library.SpellLibrary;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client -> server: operator moderation of the Spell Library (op-only - the
 *  server re-checks). */
public class LibraryAdminPacket {

    /** Action codes - REMOVE is only valid for approved entries, APPROVE/REJECT
     *  only for pending ones. */
    public enum Action { REMOVE, APPROVE, REJECT }

    private final Action action;
    private final String id;

    public LibraryAdminPacket(Action action, String id) {
        this.action = action;
        this.id = id;
    }

    public static void encode(LibraryAdminPacket pkt, FriendlyByteBuf buf) {
        buf.m_130068_(pkt.action);
        buf.m_130072_(pkt.id, 128);
    }

    public static LibraryAdminPacket decode(FriendlyByteBuf buf) {
        return new LibraryAdminPacket(buf.m_130066_(Action.class), buf.m_130136_(128));
    }

    public static void handle(LibraryAdminPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // The sender is taken from the context before queueing, and the lambda captures it.
        ServerPlayer sender = c.getSender();
        c.enqueueWork(() -> {
            if (sender == null) return;
            // A sender failing this check gets a red message, nothing changes, and no list is
            // re-sent.
            if (!sender.m_20310_(2)) {
                sender.m_213846_(Component.m_237113_("Spell Library: only operators can do that.")
                        .m_130940_(ChatFormatting.RED));
                return;
            }

            // Only REMOVE acts on approved entries, so every other action reads from the pending
            // folder; the same flag picks which list is re-sent at the end, e.g. APPROVE reads
            // pendingDir and refreshes the pending list.
            boolean pendingEntry = pkt.action != Action.REMOVE;
            java.nio.file.Path source = SpellLibrary.fileIn(
                    pendingEntry ? SpellLibrary.pendingDir() : SpellLibrary.approvedDir(), pkt.id);
            LibraryEntry entry = SpellLibrary.read(source);
            // A null entry is treated as already gone, and no SpellLibrary operation is attempted.
            if (entry == null) {
                // the list is still re-sent below so the panel refreshes
                sender.m_213846_(Component.m_237113_("Spell Library: that spell is already gone.")
                        .m_130940_(ChatFormatting.YELLOW));
            } else {
                switch (pkt.action) {
                    case REMOVE -> {
                        // A message follows only a true result; a false result sends nothing but
                        // still reaches the list refresh below.
                        if (SpellLibrary.remove(pkt.id)) {
                            // The entry was read before the operation, so its name is still
                            // available for the messages.
                            sender.m_213846_(Component.m_237113_("Removed \"" + entry.name()
                                    + "\" from the Spell Library.").m_130940_(ChatFormatting.YELLOW));
                        }
                    }
                    case APPROVE -> {
                        if (SpellLibrary.approve(pkt.id)) {
                            sender.m_213846_(Component.m_237113_("Approved \"" + entry.name()
                                    + "\" - it's now in the Spell Library.").m_130940_(ChatFormatting.GREEN));
                            notifyAuthor(sender, entry, "Your spell \"" + entry.name()
                                    + "\" was approved and added to the Spell Library!",
                                    ChatFormatting.GREEN);
                        }
                    }
                    case REJECT -> {
                        if (SpellLibrary.reject(pkt.id)) {
                            sender.m_213846_(Component.m_237113_("Rejected \"" + entry.name() + "\".")
                                    .m_130940_(ChatFormatting.YELLOW));
                            notifyAuthor(sender, entry, "Your spell \"" + entry.name()
                                    + "\" wasn't accepted into the Spell Library.", ChatFormatting.YELLOW);
                        }
                    }
                }
            }
            // Refresh the sender's list
            LibraryRequestPacket.sendList(sender, pendingEntry);
        });
        c.setPacketHandled(true);
    }

    private static void notifyAuthor(ServerPlayer admin, LibraryEntry entry, String message,
                                     ChatFormatting colour) {
        // authors can be offline - then nobody is notified
        ServerPlayer author = admin.m_20194_().m_6846_().m_11255_(entry.author());
        // The identity check keeps an operator who moderates their own spell from getting a second
        // message.
        if (author != null && author != admin) {
            author.m_213846_(Component.m_237113_(message).m_130940_(colour));
        }
    }
}
