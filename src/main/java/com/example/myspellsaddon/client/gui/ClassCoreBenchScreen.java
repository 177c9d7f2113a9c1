package com.example.myspellsaddon.client.gui;

import com.example.myspellsaddon.item.ClassCoreItem;
import com.example.myspellsaddon.network.BindClassCoreSpellPacket;
import com.example.myspellsaddon.network.ModNetwork;
import com.example.myspellsaddon.spellmaker.CraftedSpellData;

import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellData;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * Holding-GUI for configuring the bound spells of a {@link ClassCoreItem}
 * held in the main hand.
 *
 * <p>Lets the player bind spells to the core's sub-slots, set the bound
 * level, and clear sub-slots. Changes are sent to the server through
 * {@link BindClassCoreSpellPacket}.
 */
public class ClassCoreBenchScreen extends Screen {
    /**
     * Each sub-slot row is 36 pixels tall, leaving room for the label drawn 10 pixels above the
     * fields.
     */
    private static final int ROW_HEIGHT = 36;
    private static final int TOP_MARGIN = 40;

    private final InteractionHand hand = InteractionHand.MAIN_HAND;

    /** Sub-slot count of the held core. {@code 0} means no class core could
     *  be read from the main hand; the screen renders a notice and no
     *  buttons. */
    private int slotCount;

    /** Per-sub-slot text-field state. Index = sub-slot index. */
    private final String[] spellIdText = new String[ClassCoreItem.MAX_SLOT_COUNT];
    private final String[] spellLevelText = new String[ClassCoreItem.MAX_SLOT_COUNT];
    private final String[] currentSpellDisplay = new String[ClassCoreItem.MAX_SLOT_COUNT];

    /** Per-sub-slot crafted-spell payload. When non-null and the spell-id text
     *  field still contains {@link #pendingCraftedForSpellId}, the next bind
     *  click sends the crafted template and params along with the bind. */
    private final String[] pendingCraftedTemplate = new String[ClassCoreItem.MAX_SLOT_COUNT];
    /**
     * Generic arrays cannot be created directly, so this is a raw array; each element is either
     * null or the map read from the offhand stack.
     */
    private final Map<String, String>[] pendingCraftedParams = new Map[ClassCoreItem.MAX_SLOT_COUNT];
    private final String[] pendingCraftedForSpellId = new String[ClassCoreItem.MAX_SLOT_COUNT];

    public ClassCoreBenchScreen() {
        super(Component.m_237115_("gui.myspellsaddon.class_core_bench.title"));
    }

    @Override
    protected void m_7856_() {
        readCurrentState();
        rebuild();
    }

    private void readCurrentState() {
        ItemStack stack = heldStack();
        if (stack.m_41619_() || !(stack.m_41720_() instanceof ClassCoreItem)) {
            slotCount = 0;
            return;
        }
        ClassCoreItem.ensureInitialized(stack);
        try {
            var container = ISpellContainer.get(stack);
            // A negative max count from the container is treated as zero, which shows the no-core
            // notice.
            slotCount = Math.max(0, container.getMaxSpellCount());
            for (int i = 0; i < slotCount; i++) {
                SpellData data = container.getSpellAtIndex(i);
                boolean empty = data == null || data.equals(SpellData.EMPTY)
                        || data.getSpell() == null;
                currentSpellDisplay[i] = empty
                        ? "(empty)"
                        : data.getSpell().getSpellId() + " Lv" + data.getLevel();
                // Existing field text is kept across refreshes; only first-time nulls get
                // defaults, so rebuilding after a bind does not wipe what the user typed.
                if (spellIdText[i] == null) spellIdText[i] = "";
                if (spellLevelText[i] == null) spellLevelText[i] = "1";
            }
        } catch (Throwable ignored) {
            slotCount = 0;
        }
    }

    private ItemStack heldStack() {
        var player = Minecraft.m_91087_().f_91074_;
        // Without a local player the empty stack is returned, which readCurrentState reports as no
        // core.
        return player == null ? ItemStack.f_41583_ : player.m_21120_(hand);
    }

    private void rebuild() {
        m_169413_();
        int cx = this.f_96543_ / 2;
        // Clearing widgets happens before this return, so a screen with no core has no leftover
        // buttons.
        if (slotCount <= 0) return;

        for (int slot = 0; slot < slotCount; slot++) {
            final int s = slot;
            int rowY = TOP_MARGIN + slot * ROW_HEIGHT;

            EditBox spellField = new EditBox(f_96547_, cx - 190, rowY, 130, 20,
                    Component.m_237115_("gui.myspellsaddon.class_core_bench.spell_id"));
            // The spell-id field allows up to 256 characters; the level field below allows 3
            // digits.
            spellField.m_94199_(256);
            spellField.m_94144_(spellIdText[s]);
            spellField.m_94151_(v -> spellIdText[s] = v);
            m_142416_(spellField);

            EditBox levelField = new EditBox(f_96547_, cx - 55, rowY, 30, 20,
                    Component.m_237115_("gui.myspellsaddon.class_core_bench.level"));
            levelField.m_94199_(3);
            levelField.m_94144_(spellLevelText[s]);
            // Allow empty (lets the user clear-and-retype) but cap to digits.
            levelField.m_94153_(v -> v.isEmpty() || v.chars().allMatch(Character::isDigit));
            levelField.m_94151_(v -> spellLevelText[s] = v);
            m_142416_(levelField);

            // "From Offhand" — copies spell-id + level from the spell
            // container held in the offhand.
            m_142416_(Button.m_253074_(
                    Component.m_237115_("gui.myspellsaddon.class_core_bench.bind_offhand"),
                    b -> bindFromOffhand(s)
            ).m_252987_(cx - 20, rowY, 60, 20).m_253136_());

            m_142416_(Button.m_253074_(
                    Component.m_237115_("gui.myspellsaddon.class_core_bench.bind"),
                    b -> bindSlot(s)
            ).m_252987_(cx + 45, rowY, 55, 20).m_253136_());

            m_142416_(Button.m_253074_(
                    Component.m_237115_("gui.myspellsaddon.class_core_bench.clear"),
                    b -> clearSlot(s)
            ).m_252987_(cx + 105, rowY, 55, 20).m_253136_());
        }
    }

    /**
     * Reads the offhand stack and pre-fills the slot's spell-id and level
     * fields without committing. The user still hits "Bind" to actually
     * persist the binding.
     */
    private void bindFromOffhand(int slot) {
        var player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        // Unreadable offhand stacks are ignored.
        try {
            ItemStack offhand = player.m_21206_();
            if (!ISpellContainer.isSpellContainer(offhand)) return;
            var container = ISpellContainer.get(offhand);
            // Use sub-slot 0 of the offhand stack as the source.
            var data = container.getSpellAtIndex(0);
            if (data == null || data.getSpell() == null) return;
            spellIdText[slot] = data.getSpell().getSpellId();
            // Levels below 1 from the source container are raised to 1.
            spellLevelText[slot] = String.valueOf(Math.max(1, data.getLevel()));

            // If the source spell carries crafted-spell data, remember the
            // payload so the next bind click sends it along.
            if (CraftedSpellData.hasData(offhand)) {
                String templateId = CraftedSpellData.readTemplateId(offhand);
                if (templateId != null) {
                    pendingCraftedTemplate[slot] = templateId;
                    pendingCraftedParams[slot] = CraftedSpellData.readValues(offhand).asMap();
                    pendingCraftedForSpellId[slot] = spellIdText[slot];
                } else {
                    pendingCraftedTemplate[slot] = null;
                    pendingCraftedParams[slot] = null;
                    pendingCraftedForSpellId[slot] = null;
                }
            } else {
                pendingCraftedTemplate[slot] = null;
                pendingCraftedParams[slot] = null;
                pendingCraftedForSpellId[slot] = null;
            }

            // Rebuilding recreates the edit boxes so they show the newly filled text.
            rebuild();
        } catch (Throwable ignored) {
        }
    }

    private void bindSlot(int slot) {
        // Empty, non-numeric or overflowing input becomes 1, and parsed values below 1 are raised
        // to 1.
        int level = parseIntOrDefault(spellLevelText[slot], 1);
        // Both a stored template and an unchanged spell-id text are required; otherwise an empty
        // template and empty params are sent.
        boolean hasCraften = pendingCraftedTemplate[slot] != null
                && spellIdText[slot].equals(pendingCraftedForSpellId[slot]);
        String templateId = hasCraften ? pendingCraftedTemplate[slot] : "";
        Map<String, String> params = hasCraften
                ? pendingCraftedParams[slot] : Map.of();

        ModNetwork.CHANNEL.sendToServer(new BindClassCoreSpellPacket(
                hand, slot, spellIdText[slot], level, false, templateId, params
        ));
        // Refresh the on-screen display from the held stack.
        readCurrentState();
        rebuild();
    }

    private void clearSlot(int slot) {
        ModNetwork.CHANNEL.sendToServer(new BindClassCoreSpellPacket(
                hand, slot, "", 1, true
        ));
        // Only the id text is reset; the level text and any pending crafted payload for the slot
        // stay.
        spellIdText[slot] = "";
        readCurrentState();
        rebuild();
    }

    private static int parseIntOrDefault(String s, int fallback) {
        try { return Math.max(1, Integer.parseInt(s.trim())); }
        catch (Exception ignored) { return fallback; }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 10, 0xFFFFFF);
        // With no core, only the title and the red notice are drawn.
        if (slotCount <= 0) {
            g.m_280653_(this.f_96547_,
                    Component.m_237115_("gui.myspellsaddon.class_core_bench.no_core_held"),
                    this.f_96543_ / 2, TOP_MARGIN, 0xFF5555);
            return;
        }
        for (int slot = 0; slot < slotCount; slot++) {
            int rowY = TOP_MARGIN + slot * ROW_HEIGHT;
            g.m_280614_(this.f_96547_,
                    Component.m_237110_(
                            "gui.myspellsaddon.class_core_bench.slot_label",
                            slot + 1, currentSpellDisplay[slot]
                    ),
                    this.f_96543_ / 2 - 190, rowY - 10, 0xAAAAAA, false
            );
        }
    }

    @Override
    public boolean m_7043_() { return false; }
}
