package com.example.myspellsaddon.network;

import com.example.myspellsaddon.item.ClassCoreItem;
import com.example.myspellsaddon.spellmaker.ParamValues;

import io.redspace.ironsspellbooks.api.events.InscribeSpellEvent;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.ISpellContainerMutable;
import io.redspace.ironsspellbooks.api.spells.SpellData;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: bind a spell (optionally with crafted metadata) to a spell-slot of the
 * Class Core the player is holding, or clear that slot. Server re-validates op status and the
 * held item, then uses Iron's own {@link ISpellContainerMutable#addSpellAtIndex}.
 */
public class BindClassCoreSpellPacket {

    private final InteractionHand hand;
    private final int slotIndex;
    private final String spellId;
    private final int spellLevel;
    private final boolean clear;
    /** Crafted spell-maker template the spell came from. Blank for plain spells - then the
     *  slot's crafted data is cleared so a previously bound spell doesn't leave its old
     *  crafted data behind. */
    private final String craftedTemplateId;
    /**
     * Keys are capped at 64 characters and values at 256 on the wire; an empty map means no
     * crafted params.
     */
    private final Map<String, String> craftedParams;

    public BindClassCoreSpellPacket(InteractionHand hand, int slotIndex, String spellId, int spellLevel, boolean clear) {
        this(hand, slotIndex, spellId, spellLevel, clear, "", Map.of());
    }

    public BindClassCoreSpellPacket(InteractionHand hand, int slotIndex, String spellId, int spellLevel,
                                    boolean clear, String craftedTemplateId, Map<String, String> craftedParams) {
        this.hand = hand;
        this.slotIndex = slotIndex;
        this.spellId = spellId == null ? "" : spellId;
        this.spellLevel = spellLevel;
        this.clear = clear;
        this.craftedTemplateId = craftedTemplateId == null ? "" : craftedTemplateId;
        this.craftedParams = craftedParams == null ? Map.of() : craftedParams;
    }

    /**
     * Field order here must match decode; the params map is prefixed with its entry count.
     */
    public static void encode(BindClassCoreSpellPacket pkt, FriendlyByteBuf buf) {
        buf.m_130068_(pkt.hand);
        buf.writeInt(pkt.slotIndex);
        buf.m_130072_(pkt.spellId, 256);
        buf.writeInt(pkt.spellLevel);
        buf.writeBoolean(pkt.clear);
        buf.m_130072_(pkt.craftedTemplateId, 64);
        buf.writeInt(pkt.craftedParams.size());
        for (Map.Entry<String, String> e : pkt.craftedParams.entrySet()) {
            buf.m_130072_(e.getKey(), 64);
            buf.m_130072_(e.getValue(), 256);
        }
    }

    public static BindClassCoreSpellPacket decode(FriendlyByteBuf buf) {
        InteractionHand hand = buf.m_130066_(InteractionHand.class);
        int slot = buf.readInt();
        String spellId = buf.m_130136_(256);
        int lvl = buf.readInt();
        boolean clear = buf.readBoolean();
        String tpl = buf.m_130136_(64);
        // The count comes from the client as a raw int, and a negative count reads no entries.
        int n = buf.readInt();
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < n; i++) {
            params.put(buf.m_130136_(64), buf.m_130136_(256));
        }
        return new BindClassCoreSpellPacket(hand, slot, spellId, lvl, clear, tpl, params);
    }

    public static void handle(BindClassCoreSpellPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> {
            ServerPlayer player = c.getSender();
            if (player == null) return;
            // Binding needs permission level 2, the op level; all other senders are rejected
            // without a message.
            if (!player.m_20310_(2)) {
                // Silent reject for non-ops.
                return;
            }

            ItemStack held = player.m_21120_(pkt.hand);
            if (!(held.m_41720_() instanceof ClassCoreItem)) return;

            // Make sure the core is initialized before touching the container.
            ClassCoreItem.ensureInitialized(held);

            ISpellContainer container = ISpellContainer.get(held);
            int maxSlots = container.getMaxSpellCount();
            // Out-of-range slots are dropped here, before any copy is made or anything is written
            // back.
            if (pkt.slotIndex < 0 || pkt.slotIndex >= maxSlots) return;

            // Work on a mutable copy and write it back with set; edits to the copy alone never
            // reach the stack.
            ISpellContainerMutable mutable = container.mutableCopy();
            if (pkt.clear) {
                mutable.removeSpellAtIndex(pkt.slotIndex);
                ISpellContainer.set(held, mutable.toImmutable());
                ClassCoreItem.setCraftedDataForSlot(held, pkt.slotIndex, null, null);
                return;
            }

            AbstractSpell spell = SpellRegistry.getSpell(pkt.spellId);
            if (spell == null) return;
            // Levels of zero or below are raised to 1; there is no upper clamp here.
            int lvl = Math.max(1, pkt.spellLevel);
            SpellData data = new SpellData(spell, lvl);

            // Fire InscribeSpellEvent so listeners can cancel the inscription.
            InscribeSpellEvent event = new InscribeSpellEvent(player, data);
            // A cancelled event leaves the container and the crafted data untouched.
            if (MinecraftForge.EVENT_BUS.post(event)) return;

            // Crafted data is written only when the add succeeds, so a failed add keeps the slot's
            // old metadata. Binding replaces what the slot holds.
            mutable.removeSpellAtIndex(pkt.slotIndex);
            boolean ok = mutable.addSpellAtIndex(spell, lvl, pkt.slotIndex, false);
            if (ok) {
                ISpellContainer.set(held, mutable.toImmutable());
                // Keep the slot's crafted metadata in step with the newly bound spell.
                if (pkt.craftedTemplateId.isEmpty()) {
                    ClassCoreItem.setCraftedDataForSlot(held, pkt.slotIndex, null, null);
                } else {
                    ClassCoreItem.setCraftedDataForSlot(held, pkt.slotIndex, pkt.craftedTemplateId,
                            new ParamValues(pkt.craftedParams).write());
                }
            }
        });
        c.setPacketHandled(true);
    }
}
