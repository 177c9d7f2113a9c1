package com.example.myspellsaddon.network;

import com.example.myspellsaddon.spellmaker.CraftedSpellData;
import com.example.myspellsaddon.spellmaker.CraftedSpellStore;
import com.example.myspellsaddon.spellmaker.GlobalSpellRegistry;
import com.example.myspellsaddon.spellmaker.LockedSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.ScrollCrafting;
import com.example.myspellsaddon.spellmaker.SpellIconUtil;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplates;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.LoggerFactory;

/**
 * Client -> server: the player chose a template, filled in the slots, and asked for a spell.
 * Server re-checks op status (never trust the client), then either updates the crafted scroll
 * already in the chosen hand or builds a new one via {@link ScrollCrafting}.
 *
 * <p>Naming: the custom name and spell icon are saved with the spell and synced to all clients
 * via {@link SyncSpellNamesPacket} and {@link SyncSpellIconsPacket}.</p>
 */
public class CraftSpellPacket {

    private final String templateId;
    private final Map<String, String> params;
    /**
     * A blank name resets the item to its default name.
     */
    private final String customName;  // "" = no name given
    /** Hand holding the scroll to edit: 0 = main hand, 1 = off hand, anything else = always
     *  craft a new scroll. */
    private final int editingHand;
    /** Level requested for the crafted spell. */
    private final int spellLevel;
    /** Icon item id or "" for the default scroll icon. */
    private final String iconItemId;
    /** Icon item id for the spell itself, or "". */
    private final String spellIconItemId;

    public CraftSpellPacket(String templateId, ParamValues values, String customName,
                            int editingHand, int spellLevel, String iconItemId, String spellIconItemId) {
        this.templateId = templateId;
        this.params = values.asMap();
        this.customName = customName == null ? "" : customName;
        this.editingHand = editingHand;
        this.spellLevel = spellLevel;
        this.iconItemId = iconItemId == null ? "" : iconItemId;
        this.spellIconItemId = spellIconItemId == null ? "" : spellIconItemId;
    }

    /**
     * Used by decode; it skips the null-to-empty defaults because decoded strings are never null.
     */
    private CraftSpellPacket(String templateId, Map<String, String> params, String customName,
                             int editingHand, int spellLevel, String iconItemId, String spellIconItemId) {
        this.templateId = templateId;
        this.params = params;
        this.customName = customName;
        this.editingHand = editingHand;
        this.spellLevel = spellLevel;
        this.iconItemId = iconItemId;
        this.spellIconItemId = spellIconItemId;
    }

    /**
     * Field order here must match decode; editingHand and spellLevel go out as varints.
     */
    public static void encode(CraftSpellPacket pkt, FriendlyByteBuf buf) {
        buf.m_130072_(pkt.templateId, 64);
        buf.m_130072_(pkt.customName, 64);
        buf.m_130130_(pkt.editingHand);
        buf.m_130130_(pkt.spellLevel);
        buf.m_130072_(pkt.iconItemId, 128);
        buf.m_130072_(pkt.spellIconItemId, 128);
        buf.writeInt(pkt.params.size());
        for (Map.Entry<String, String> e : pkt.params.entrySet()) {
            buf.m_130072_(e.getKey(), 64);
            buf.m_130072_(e.getValue(), 256);
        }
    }

    public static CraftSpellPacket decode(FriendlyByteBuf buf) {
        String templateId = buf.m_130136_(64);
        String customName = buf.m_130136_(64);
        int editingHand = buf.m_130242_();
        int spellLevel = buf.m_130242_();
        String iconItemId = buf.m_130136_(128);
        String spellIconItemId = buf.m_130136_(128);
        // A negative count from the client reads no entries.
        int n = buf.readInt();
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < n; i++) {
            params.put(buf.m_130136_(64), buf.m_130136_(256));
        }
        return new CraftSpellPacket(templateId, params, customName, editingHand, spellLevel,
                iconItemId, spellIconItemId);
    }

    public static void handle(CraftSpellPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> {
            ServerPlayer player = c.getSender();
            if (player == null) return;
            // Permission level 2 is needed; anyone else is dropped silently.
            if (!player.m_20310_(2)) return; // silent reject

            Optional<SpellMakerTemplate> tplOpt = SpellMakerTemplates.get(pkt.templateId);
            if (tplOpt.isEmpty()) return;
            SpellMakerTemplate tpl = tplOpt.get();

            // Edit-in-place: if the scroll in the chosen hand is already crafted from this
            // same template, update it with the new values instead of minting a second scroll.
            if (pkt.editingHand == 0 || pkt.editingHand == 1) {
                InteractionHand wantedHand = pkt.editingHand == 0
                        ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
                ItemStack held = player.m_21120_(wantedHand);
                ISpellContainer cont = ISpellContainer.isSpellContainer(held)
                        ? ISpellContainer.get(held) : null;
                // Edit-in-place is used only when this is the spell-maker scroll, it carries
                // crafted data from the same template, and it holds at least one spell; otherwise
                // a new scroll is crafted below.
                if (held.m_41720_() == SpellMakerTemplates.scrollItem()
                        && CraftedSpellData.hasData(held)
                        && pkt.templateId.equals(CraftedSpellData.readTemplateId(held))
                        && cont != null && cont.getActiveSpellCount() > 0) {
                    // The scroll's first spell id is the key under which its stored data, name and
                    // icon are saved and synced.
                    String oldId = cont.getSpellAtIndex(0).getSpell().getSpellId();
                    // A toggle flipped in the editor changes WHICH spell the scroll must
                    // hold (hold-to-cast or not) - claim the matching one; if none is
                    // available the scroll keeps its current spell.
                    boolean wantHold = ScrollCrafting.isHoldToCast(pkt.params);
                    // The level is clamped to 1..5 and zero or negative becomes 1; for
                    // example 0 becomes 1 and 9 becomes 5.
                    int lvl = Math.max(1, Math.min(5, pkt.spellLevel <= 0 ? 1 : pkt.spellLevel));
                    if (wantHold != ScrollCrafting.isHoldSpellId(oldId)) {
                        AbstractSpell spell = ScrollCrafting.claimPoolSlot(player, tpl, pkt.params);
                        if (spell != null) {
                            // This runs only when a matching pool spell was claimed; otherwise
                            // oldId keeps the current spell.
                            ISpellContainer.createScrollContainer(spell, lvl, held);
                            oldId = spell.getSpellId();
                        }
                    } else {
                        ISpellContainer.createScrollContainer(cont.getSpellAtIndex(0).getSpell(), lvl, held);
                    }
                    ParamValues vals = new ParamValues(pkt.params);
                    CraftedSpellData.write(held, pkt.templateId, vals);
                    SpellIconUtil.setIconItem(held, pkt.iconItemId);
                    // Creative-made scrolls get the creative override mark
                    if (player.m_7500_()) LockedSpellUtil.markCreativeOverride(held);
                    // rename when a name was typed; a blank field resets to the default name
                    if (pkt.customName != null && !pkt.customName.isBlank()) {
                        held.m_41714_(Component.m_237113_(pkt.customName));
                    } else {
                        held.m_41787_();
                    }
                    // Saved under oldId, which may have just changed to the newly claimed spell
                    // id.
                    CraftedSpellStore.save(player, oldId, pkt.templateId, vals);
                    GlobalSpellRegistry.save(player.m_284548_(), oldId, pkt.templateId, vals,
                            pkt.customName, pkt.spellIconItemId);
                    // Sent to every client, so names and icons show for all players and not just
                    // the crafter.
                    ModNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(),
                            SyncSpellNamesPacket.single(oldId, pkt.customName));
                    ModNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(),
                            SyncSpellIconsPacket.single(oldId, pkt.spellIconItemId));
                    return;
                }
            }

            // Reached when the hand was not 0 or 1, or when the held scroll did not qualify for
            // editing.
            String newId = ScrollCrafting.craftAndGive(player, pkt.templateId, pkt.params,
                    pkt.customName, pkt.spellLevel, pkt.iconItemId, pkt.spellIconItemId,
                    player.m_7500_());
            if (newId != null) {
                LoggerFactory.getLogger("myspellsaddon").info(
                        "[CraftSpellPacket] {} crafted {} -> id={}",
                        player.m_36316_().getName(), pkt.templateId, newId);
            }
        });
        c.setPacketHandled(true);
    }
}
