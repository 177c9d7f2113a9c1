/*
 * Sends a player's spell submission (name, description, template id and a parameter map) to the
 * server, which stores it through SpellLibrary.submit and reports back in chat. On success the
 * submitter gets a green confirmation. Each online player passing m_20310_(2) also gets a gold
 * line with clickable buttons that run the /spelllibrary preview, approve and reject commands for
 * the new entry's id. A failed submission only shows the submitter the error in red.
 */
package com.example.myspellsaddon.network;

import com.example.myspellsaddon.library.LibraryEntry;
import com.example.myspellsaddon.library.SpellLibrary;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C2S: a player submits a spell to the server library. */
public class LibrarySubmitPacket {
    private final String name;
    private final String description;
    private final String templateId;
    private final Map<String, String> params;

    public LibrarySubmitPacket(String name, String description, String templateId, Map<String, String> params) {
        this.name = name;
        this.description = description;
        this.templateId = templateId;
        this.params = params;
    }

    public static void encode(LibrarySubmitPacket pkt, FriendlyByteBuf buf) {
        // Name and description are clipped to 64 and 256 characters, below the 256 and 1024 limits
        // passed here and read back in decode. The template id is written unclipped under its 128
        // limit.
        buf.m_130072_(LibraryEntry.clip(pkt.name, 64), 256);
        buf.m_130072_(LibraryEntry.clip(pkt.description, 256), 1024);
        buf.m_130072_(pkt.templateId, 128);
        LibraryEntry.writeParams(buf, pkt.params);
    }

    public static LibrarySubmitPacket decode(FriendlyByteBuf buf) {
        String name = buf.m_130136_(256);
        String desc = buf.m_130136_(1024);
        String tpl = buf.m_130136_(128);
        return new LibrarySubmitPacket(name, desc, tpl, LibraryEntry.readParams(buf));
    }

    public static void handle(LibrarySubmitPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        ServerPlayer sp = c.getSender();
        c.enqueueWork(() -> {
            if (sp == null) return;
            // Checks and storage happen inside SpellLibrary.submit. The result carries either an
            // error message or the id that the admin buttons below embed in their commands.
            SpellLibrary.SubmitResult result = SpellLibrary.submit(
                    sp.m_20148_(), sp.m_36316_().getName(),
                    pkt.name, pkt.description, pkt.templateId, pkt.params);

            if (result.error() != null) {
                sp.m_213846_(Component.m_237113_("Spell Library: " + result.error())
                        .m_130940_(ChatFormatting.RED));
                return;
            }
            sp.m_213846_(Component.m_237113_("Spell Library: \"" + pkt.name + "\" was submitted and is waiting for approval.")
                    .m_130940_(ChatFormatting.GREEN));

            // Notify admins with a clickable [Preview] [Approve] [Reject] row.
            MutableComponent adminMsg = Component.m_237113_("[Spell Library] " + sp.m_36316_().getName()
                            + " submitted \"" + pkt.name + "\"  ")
                    .m_130940_(ChatFormatting.GOLD)
                    .m_7220_(button("[Preview]", "/spelllibrary preview " + result.id(), ChatFormatting.AQUA))
                    .m_7220_(Component.m_237113_(" "))
                    .m_7220_(button("[Approve]", "/spelllibrary approve " + result.id(), ChatFormatting.GREEN))
                    .m_7220_(Component.m_237113_(" "))
                    .m_7220_(button("[Reject]", "/spelllibrary reject " + result.id(), ChatFormatting.RED));
            // The notification goes out only after a successful submit, and the submitter receives
            // it too if it passes the same m_20310_(2) check.
            for (ServerPlayer online : sp.f_8924_.m_6846_().m_11314_()) {
                if (online.m_20310_(2)) online.m_213846_(adminMsg);
            }
        });
        c.setPacketHandled(true);
    }

    /**
     * Builds a coloured chat label that runs command when clicked and shows the command text on
     * hover, e.g. [Approve] running /spelllibrary approve followed by the entry id.
     */
    static MutableComponent button(String label, String command, ChatFormatting color) {
        return Component.m_237113_(label).m_130938_(s -> s
                .m_131140_(color)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(command))));
    }
}
