/*
 * Registers an operator-only /spelllibrary command whose subcommands list, preview, approve,
 * reject and remove spells stored by SpellLibrary. Every handler goes back to disk through
 * SpellLibrary on each call, so results reflect the pending and approved folders at that moment.
 * List and preview output carries clickable buttons that simply run further /spelllibrary
 * commands, so moderation is driven from chat. Approve and reject read the pending entry before
 * touching the file, so its name and author are still available for the confirmation and the
 * message to an online author.
 */
package com.example.myspellsaddon.library;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@code /spelllibrary} — operator-only moderation for the server Spell Library ({@code <config>/cc spells
 * library/}). Submissions from players land in {@code pending/} and are reviewed here:
 *
 * <ul>
 *   <li>{@code pending} — list waiting submissions (with clickable buttons).</li>
 *   <li>{@code approved} — list what's already in the library (with a Remove button).</li>
 *   <li>{@code preview <id>} — show one spell's author, description and effects.</li>
 *   <li>{@code approve <id>} / {@code reject <id>} — move a pending spell into the library or delete it.</li>
 *   <li>{@code remove <id>} — delete an approved spell.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpellLibraryCommands {

    private SpellLibraryCommands() {
    }

    /**
     * Tab-completion for approve and reject offers the pending ids, reading the pending folder
     * each time suggestions are asked for.
     */
    private static final SuggestionProvider<CommandSourceStack> PENDING =
            (c, b) -> SharedSuggestionProvider.m_82981_(SpellLibrary.listPending().stream().map(LibraryEntry::id), b);
    private static final SuggestionProvider<CommandSourceStack> APPROVED =
            (c, b) -> SharedSuggestionProvider.m_82981_(SpellLibrary.listApproved().stream().map(LibraryEntry::id), b);
    /**
     * Both calls add to the same builder b, so the future returned by the second carries pending
     * and approved ids together, letting preview complete either kind.
     */
    private static final SuggestionProvider<CommandSourceStack> ANY =
            (c, b) -> {
                SharedSuggestionProvider.m_82981_(SpellLibrary.listPending().stream().map(LibraryEntry::id), b);
                return SharedSuggestionProvider.m_82981_(SpellLibrary.listApproved().stream().map(LibraryEntry::id), b);
            };

    /**
     * Subscribed on the Forge event bus, so the command tree is built each time
     * RegisterCommandsEvent fires.
     */
    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The permission check sits on the root literal, so it guards every subcommand; word()
        // arguments accept the a-z, 0-9, underscore and hyphen ids that safeId produces, and
        // fileIn runs the typed id through safeId again, so an id typed in capitals still finds
        // its file.
        dispatcher.register(Commands.m_82127_("spelllibrary")
                .requires(src -> src.m_6761_(2)) // permission level 2 (operators) only
                .then(Commands.m_82127_("pending")
                        .executes(ctx -> listPending(ctx)))
                .then(Commands.m_82127_("approved")
                        .executes(ctx -> listApproved(ctx)))
                .then(Commands.m_82127_("preview")
                        .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(ANY)
                                .executes(ctx -> preview(ctx, StringArgumentType.getString(ctx, "id")))))
                .then(Commands.m_82127_("approve")
                        .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(PENDING)
                                .executes(ctx -> approve(ctx, StringArgumentType.getString(ctx, "id")))))
                .then(Commands.m_82127_("reject")
                        .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(PENDING)
                                .executes(ctx -> reject(ctx, StringArgumentType.getString(ctx, "id")))))
                .then(Commands.m_82127_("remove")
                        .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(APPROVED)
                                .executes(ctx -> remove(ctx, StringArgumentType.getString(ctx, "id"))))));
    }

    /** A run-command button component. */
    private static MutableComponent button(String label, String command, ChatFormatting color) {
        // Clicking sends the command as the clicking player, so the operator check in register
        // still applies to them; hovering shows the exact command.
        return Component.m_237113_(label).m_130938_(st -> st
                .m_131140_(color)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(command))));
    }

    /**
     * Returns the number of entries listed, or 0 when there are none, as the command's result;
     * SpellLibrary.list stops at MAX_LISTED files.
     */
    private static int listPending(CommandContext<CommandSourceStack> ctx) {
        List<LibraryEntry> entries = SpellLibrary.listPending();
        if (entries.isEmpty()) {
            // The false flag keeps listings to the caller, while approve, reject and remove pass
            // true so the action is also broadcast to other operators.
            ctx.getSource().m_288197_(
                    () -> Component.m_237113_("No spells waiting for approval.").m_130940_(ChatFormatting.GRAY), false);
            return 0;
        }
        ctx.getSource().m_288197_(
                () -> Component.m_237113_("Pending spells (" + entries.size() + "):").m_130940_(ChatFormatting.GOLD), false);
        for (LibraryEntry e : entries) {
            // Built per entry as a fresh local so the supplier on the next line can capture it.
            MutableComponent line = Component.m_237113_(" - " + e.name() + " by " + e.author() + " (" + e.id() + ")  ")
                    .m_7220_(button("[Preview]", "/spelllibrary preview " + e.id(), ChatFormatting.AQUA))
                    .m_130946_(" ")
                    .m_7220_(button("[Approve]", "/spelllibrary approve " + e.id(), ChatFormatting.GREEN))
                    .m_130946_(" ")
                    .m_7220_(button("[Reject]", "/spelllibrary reject " + e.id(), ChatFormatting.RED));
            ctx.getSource().m_288197_(() -> line, false);
        }
        return entries.size();
    }

    private static int listApproved(CommandContext<CommandSourceStack> ctx) {
        List<LibraryEntry> entries = SpellLibrary.listApproved();
        if (entries.isEmpty()) {
            ctx.getSource().m_288197_(
                    () -> Component.m_237113_("The Spell Library is empty.").m_130940_(ChatFormatting.GRAY), false);
            return 0;
        }
        ctx.getSource().m_288197_(
                () -> Component.m_237113_("Approved spells (" + entries.size() + "):").m_130940_(ChatFormatting.GOLD), false);
        for (LibraryEntry e : entries) {
            // Approved rows leave out the author when it is blank, unlike the pending list, which
            // always prints "by".
            MutableComponent line = Component.m_237113_(" - " + e.name() + (e.author().isBlank() ? "" : " by " + e.author())
                    + " (" + e.id() + ")  ")
                    .m_7220_(button("[Preview]", "/spelllibrary preview " + e.id(), ChatFormatting.AQUA))
                    .m_130946_(" ")
                    .m_7220_(button("[Remove]", "/spelllibrary remove " + e.id(), ChatFormatting.RED));
            ctx.getSource().m_288197_(() -> line, false);
        }
        return entries.size();
    }

    private static int preview(CommandContext<CommandSourceStack> ctx, String id) {
        // Pending is checked first, so an id present in both folders previews the pending copy; an
        // id in neither falls through to the approved path, where read returns null and the error
        // below is shown.
        boolean pending = Files.exists(SpellLibrary.fileIn(SpellLibrary.pendingDir(), id));
        Path file = SpellLibrary.fileIn(pending ? SpellLibrary.pendingDir() : SpellLibrary.approvedDir(), id);
        LibraryEntry e = SpellLibrary.read(file);
        if (e == null) {
            ctx.getSource().m_81352_(Component.m_237113_("No library spell called '" + id + "'."));
            return 0;
        }
        // validate does not stop the preview: problems such as an unknown template show as a red
        // warning so an operator sees them before approving.
        String problem = SpellLibrary.validate(e.templateId(), e.params());
        ctx.getSource().m_288197_(
                () -> Component.m_237113_(e.name() + (pending ? "  [PENDING]" : "  [APPROVED]")).m_130940_(ChatFormatting.GOLD), false);
        ctx.getSource().m_288197_(
                () -> Component.m_237113_("By: " + (e.author().isBlank() ? "unknown" : e.author())), false);
        if (!e.description().isBlank()) {
            ctx.getSource().m_288197_(
                    () -> Component.m_237113_("\"" + e.description() + "\"").m_130940_(ChatFormatting.ITALIC), false);
        }
        ctx.getSource().m_288197_(
                () -> Component.m_237113_("Effects: " + SpellLibrary.describeEffects(e)), false);
        if (problem != null) {
            ctx.getSource().m_288197_(
                    () -> Component.m_237113_("Warning: " + problem).m_130940_(ChatFormatting.RED), false);
        }
        // Only pending spells get Approve and Reject buttons; approved ones are managed from the
        // approved list.
        if (pending) {
            ctx.getSource().m_288197_(
                    () -> button("[Approve]", "/spelllibrary approve " + e.id(), ChatFormatting.GREEN)
                            .m_130946_(" ")
                            .m_7220_(button("[Reject]", "/spelllibrary reject " + e.id(), ChatFormatting.RED)), false);
        }
        return 1;
    }

    private static int approve(CommandContext<CommandSourceStack> ctx, String id) {
        // The entry is read before SpellLibrary.approve moves the file, since afterwards the
        // pending path is gone and the id may gain a _2-style suffix in approved/. An unreadable
        // file or a failed move is reported the same way as a missing one.
        LibraryEntry e = SpellLibrary.read(SpellLibrary.fileIn(SpellLibrary.pendingDir(), id));
        if (e == null || !SpellLibrary.approve(id)) {
            ctx.getSource().m_81352_(Component.m_237113_("No pending spell called '" + id + "'."));
            return 0;
        }
        // The message names the spell, not the possibly changed file id.
        ctx.getSource().m_288197_(
                () -> Component.m_237113_("Approved \"" + e.name() + "\" — it's now in the Spell Library.")
                        .m_130940_(ChatFormatting.GREEN), true);
        // The author is told only after the move succeeded.
        notifyAuthor(ctx, e, "Your spell \"" + e.name() + "\" was approved and added to the Spell Library!", ChatFormatting.GREEN);
        return 1;
    }

    private static int reject(CommandContext<CommandSourceStack> ctx, String id) {
        // Same read-then-act order as approve: an entry that read() cannot parse counts as missing
        // and the file is left in place.
        LibraryEntry e = SpellLibrary.read(SpellLibrary.fileIn(SpellLibrary.pendingDir(), id));
        if (e == null || !SpellLibrary.reject(id)) {
            ctx.getSource().m_81352_(Component.m_237113_("No pending spell called '" + id + "'."));
            return 0;
        }
        ctx.getSource().m_288197_(
                () -> Component.m_237113_("Rejected \"" + e.name() + "\".").m_130940_(ChatFormatting.YELLOW), true);
        notifyAuthor(ctx, e, "Your spell \"" + e.name() + "\" wasn't accepted into the Spell Library.", ChatFormatting.YELLOW);
        return 1;
    }

    private static int remove(CommandContext<CommandSourceStack> ctx, String id) {
        // Reads from approved/ only, and unlike approve and reject sends nothing to the spell's
        // author.
        LibraryEntry e = SpellLibrary.read(SpellLibrary.fileIn(SpellLibrary.approvedDir(), id));
        if (e == null || !SpellLibrary.remove(id)) {
            ctx.getSource().m_81352_(Component.m_237113_("No approved spell called '" + id + "'."));
            return 0;
        }
        ctx.getSource().m_288197_(
                () -> Component.m_237113_("Removed \"" + e.name() + "\" from the Spell Library.").m_130940_(ChatFormatting.YELLOW), true);
        return 1;
    }

    /** Best-effort: tell the submitting player their spell was reviewed, if they're online. */
    private static void notifyAuthor(CommandContext<CommandSourceStack> ctx, LibraryEntry e, String text, ChatFormatting color) {
        // Looks the player up by the author name stored in the entry, which holds no UUID; null
        // means nobody by that name is online, and nothing is sent.
        ServerPlayer player = ctx.getSource().m_81377_().m_6846_().m_11255_(e.author());
        if (player != null) {
            player.m_213846_(Component.m_237113_(text).m_130940_(color));
        }
    }
}
