package com.example.myspellsaddon.client.gui;

import com.example.myspellsaddon.client.ClassCoreImagePack;
import com.example.myspellsaddon.item.ClassCoreItem;
import com.example.myspellsaddon.item.ClassCoreResource;
import com.example.myspellsaddon.network.ModNetwork;
import com.example.myspellsaddon.network.SetClassCoreConfigPacket;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * Holding-GUI for configuring a class core: how many of its 7 slots are
 * active, which {@link ClassCoreResource} powers each slot, and each slot's
 * per-use amount cost and cooldown.
 *
 * <p>Layout, top to bottom:
 * <ol>
 *   <li>{@code [-] Slots: N [+]} — toggles the active count, clamped 4..7,
 *       followed by an {@code Icon: <variant>} button that cycles through
 *       {@link ClassCoreImagePack}'s icons.</li>
 *   <li>One row per active slot:
 *     <ul>
 *       <li>Resource cycle button.</li>
 *       <li>Amount text field — digits only. Not editable for
 *           {@link ClassCoreResource#CUSTOM}, {@link ClassCoreResource#CUSTOM_POOL}
 *           and {@link ClassCoreResource#ITEM}.</li>
 *       <li>Cooldown text field in seconds — digits only.</li>
 *       <li>A configure button for custom-pool and item slots.</li>
 *     </ul>
 *   </li>
 *   <li>{@code [ Save ]}.</li>
 * </ol>
 *
 * <p>All field state is buffered locally until "Save"; closing without
 * hitting Save discards edits.
 */
public class ClassCoreConfigScreen extends Screen {
    private static final int ROW_HEIGHT = 22;
    private static final int TOP_MARGIN = 40;

    private final InteractionHand hand;

    /** Active slot count, 4..7. */
    int slotCount;

    /** Per-slot resource ordinal. */
    final int[] slotResources = new int[ClassCoreItem.MAX_SLOT_COUNT];

    /** Per-slot amount text. Only editable when the slot's resource is not
     *  CUSTOM, CUSTOM_POOL or ITEM. Empty string means unset. */
    private final String[] amountText = new String[ClassCoreItem.MAX_SLOT_COUNT];

    /** Per-slot cooldown text in seconds. Empty string means no cooldown. */
    private final String[] cooldownText = new String[ClassCoreItem.MAX_SLOT_COUNT];

    /** Per-slot custom pool staging arrays, edited by
     *  {@link ClassCorePoolConfigScreen}. Only used when the slot's resource
     *  is {@link ClassCoreResource#CUSTOM_POOL}; the inline row shows a
     *  "Configure..." button that opens that screen on click. */
    final String[] poolNameText = new String[ClassCoreItem.MAX_SLOT_COUNT];
    final String[] poolMaxText = new String[ClassCoreItem.MAX_SLOT_COUNT];
    final String[] poolCostText = new String[ClassCoreItem.MAX_SLOT_COUNT];
    final String[] poolRegenText = new String[ClassCoreItem.MAX_SLOT_COUNT];
    final String[] poolRegenDelayText = new String[ClassCoreItem.MAX_SLOT_COUNT];
    final String[] poolDepleteText = new String[ClassCoreItem.MAX_SLOT_COUNT];
    final int[] poolShareWith = new int[ClassCoreItem.MAX_SLOT_COUNT];
    /** Per-slot custom bar fill color (24-bit RGB). */
    final int[] poolColor = new int[ClassCoreItem.MAX_SLOT_COUNT];
    /** Per-slot custom bar background color. */
    final int[] poolBgColor = new int[ClassCoreItem.MAX_SLOT_COUNT];
    /** Per-slot snapshot of the slot's current pool fill (read when the
     *  screen opens). Used to render the "X/Y" fraction on the Configure
     *  button. Not editable. */
    private final float[] poolCurrentSnapshot = new float[ClassCoreItem.MAX_SLOT_COUNT];

    /** Per-slot ITEM-cost staging arrays. Only used when a slot's resource is
     *  {@link ClassCoreResource#ITEM}; the inline row exposes a "Configure..."
     *  button that opens {@link ClassCoreItemConfigScreen}. */
    final String[] itemIdText = new String[ClassCoreItem.MAX_SLOT_COUNT];
    final String[] itemAmountText = new String[ClassCoreItem.MAX_SLOT_COUNT];

    /** Currently-selected icon id. */
    private int iconIndex;

    private Button slotCountLabelButton;

    public ClassCoreConfigScreen(InteractionHand hand) {
        super(Component.m_237115_("gui.myspellsaddon.class_core.title"));
        this.hand = hand;
        // Reads the player directly, so this constructor requires a local player to exist.
        ItemStack stack = Minecraft.m_91087_().f_91074_.m_21120_(hand);
        ClassCoreItem.ensureInitialized(stack);

        this.iconIndex = ClassCoreItem.getIconIndex(stack);
        int[] resources = ClassCoreItem.readSlotResourceOrdinals(stack);
        float[] amounts = ClassCoreItem.readSlotAmounts(stack);
        int[] cooldowns = ClassCoreItem.readSlotCooldownTicks(stack);
        ClassCoreItem.PoolConfig[] pools = ClassCoreItem.readSlotPoolConfigs(stack);
        ClassCoreItem.ItemCostConfig[] itemCosts = ClassCoreItem.readSlotItemCosts(stack);
        int[] poolColors = ClassCoreItem.readSlotPoolColors(stack, false);
        int[] poolBgColors = ClassCoreItem.readSlotPoolColors(stack, true);

        // The count is clamped to 4..7 whatever the stack reports; for example 2 stored resources
        // still open with 4 slots.
        this.slotCount = Math.max(ClassCoreItem.MIN_SLOT_COUNT, Math.min(ClassCoreItem.MAX_SLOT_COUNT, resources.length));
        // All 7 entries are filled, not just the active ones, so raising the slot count later
        // shows defaults instead of nulls.
        for (int i = 0; i < slotResources.length; i++) {
            // Slots beyond the stored data default to MANA.
            slotResources[i] = i < resources.length ? resources[i] : ClassCoreResource.MANA.ordinal();
            float a = i < amounts.length ? amounts[i] : ClassCoreItem.DEFAULT_AMOUNT;
            amountText[i] = formatOptional(a, ClassCoreItem.DEFAULT_AMOUNT);
            int ticks = i < cooldowns.length ? cooldowns[i] : 0;
            // Ticks are shown as seconds; for example 30 ticks becomes "1.5" and 40 ticks becomes
            // "2".
            cooldownText[i] = ticks > 0 ? formatOptional(ticks / 20f, 0f) : "";

            ClassCoreItem.PoolConfig p = i < pools.length ? pools[i] : ClassCoreItem.PoolConfig.defaultConfig();
            poolNameText[i] = p.name() == null ? "" : p.name();
            // NaN marks an unset pool max and shows as an empty field.
            poolMaxText[i] = formatOptional(p.max(), Float.NaN);
            poolCostText[i] = formatOptional(p.costPerCast(), 0f);
            poolRegenText[i] = formatOptional(p.regenPerSecond(), 0f);
            poolRegenDelayText[i] = p.regenDelayTicks() > 0 ? formatOptional(p.regenDelayTicks() / 20f, 0f) : "";
            poolDepleteText[i] = formatOptional(p.depletePerSecond(), 0f);
            poolShareWith[i] = p.shareWith();
            poolColor[i] = i < poolColors.length ? poolColors[i] : ClassCoreItem.DEFAULT_POOL_COLOR;
            poolBgColor[i] = i < poolBgColors.length ? poolBgColors[i] : ClassCoreItem.DEFAULT_POOL_BG_COLOR;
            // Snapshot the slot's current fill so the config button can show
            // "X/Y".
            poolCurrentSnapshot[i] = i < resources.length
                    ? ClassCoreItem.getPoolCurrentForSlot(stack, i)
                    : 0f;

            ClassCoreItem.ItemCostConfig ic = i < itemCosts.length ? itemCosts[i] : ClassCoreItem.ItemCostConfig.defaultConfig();
            itemIdText[i] = ic.itemId() == null ? "" : ic.itemId();
            // Item amounts below 1 are shown as 1.
            itemAmountText[i] = String.valueOf(Math.max(1, ic.amount()));
        }
    }

    private static String formatOptional(float value, float emptyMarker) {
        // NaN never equals itself, so a NaN marker needs the separate isNaN check.
        if (value == emptyMarker || (Float.isNaN(emptyMarker) && Float.isNaN(value))) return "";
        // Whole numbers drop the ".0"; for example 5.0 shows as "5" while 2.5 stays "2.5".
        if (value == Math.round(value)) return String.valueOf(Math.round(value));
        return String.valueOf(value);
    }

    @Override
    protected void m_7856_() {
        rebuildMyWidgets();
    }

    private void rebuildMyWidgets() {
        m_169413_();
        int cx = this.f_96543_ / 2;

        // [-] N [+] up top.
        m_142416_(Button.m_253074_(Component.m_237113_("-"),
                b -> changeSlotCount(-1))
                .m_252987_(cx - 80, TOP_MARGIN, 20, 20).m_253136_());
        slotCountLabelButton = Button.m_253074_(
                Component.m_237110_("gui.myspellsaddon.class_core.slot_count", slotCount),
                b -> {})
                .m_252987_(cx - 55, TOP_MARGIN, 110, 20).m_253136_();
        // Deactivating the label button makes it display-only; its click handler does nothing
        // anyway.
        slotCountLabelButton.f_93623_ = false;
        m_142416_(slotCountLabelButton);
        m_142416_(Button.m_253074_(Component.m_237113_("+"),
                b -> changeSlotCount(+1))
                .m_252987_(cx + 60, TOP_MARGIN, 20, 20).m_253136_());

        m_142416_(Button.m_253074_(
                Component.m_237113_("Icon: " + ClassCoreImagePack.label(iconIndex)),
                b -> cycleIcon())
                .m_252987_(cx + 85, TOP_MARGIN, 100, 20).m_253136_());

        // Per-slot rows: resource cycle button, amount and cooldown fields,
        // and a Configure... button for CUSTOM_POOL and ITEM slots.
        for (int slot = 0; slot < slotCount; slot++) {
            final int s = slot;
            // Rows start two rows down to leave room for the slot-count line; slot 0 sits at
            // TOP_MARGIN plus 44.
            int rowY = TOP_MARGIN + ROW_HEIGHT * (slot + 2);
            ClassCoreResource r = ClassCoreResource.byOrdinal(slotResources[s]);

            m_142416_(Button.m_253074_(
                    Component.m_237110_(
                            "gui.myspellsaddon.class_core.slot_label", s + 1)
                            .m_130946_(": ")
                            .m_7220_(r.getDisplayName()),
                    b -> cycleSlotResource(s))
                    .m_252987_(cx - 150, rowY, 150, 20).m_253136_());

            EditBox amountBox = new EditBox(f_96547_, cx + 5, rowY, 45, 20,
                    Component.m_237115_("gui.myspellsaddon.class_core.amount"));
            amountBox.m_94199_(6);
            // The digit filter rejects a decimal point, so amounts and cooldowns can only be typed
            // as whole numbers.
            amountBox.m_94153_(ClassCoreConfigScreen::isDigitsOnly);
            amountBox.m_94144_(amountText[s]);
            boolean amountEnabled = r != ClassCoreResource.CUSTOM
                    && r != ClassCoreResource.CUSTOM_POOL
                    && r != ClassCoreResource.ITEM;
            amountBox.m_94186_(amountEnabled);
            amountBox.m_257544_(Tooltip.m_257550_(
                    Component.m_237115_(amountEnabled
                            ? "gui.myspellsaddon.class_core.amount.tooltip"
                            : (r == ClassCoreResource.CUSTOM_POOL
                                    ? "gui.myspellsaddon.class_core.amount.pool_disabled_tooltip"
                                    : (r == ClassCoreResource.ITEM
                                            ? "gui.myspellsaddon.class_core.amount.item_disabled_tooltip"
                                            : "gui.myspellsaddon.class_core.amount.custom_disabled_tooltip")))));
            amountBox.m_94151_(v -> amountText[s] = v);
            m_142416_(amountBox);

            // Cooldown text box (seconds) with explanatory tooltip.
            EditBox cooldownBox = new EditBox(f_96547_, cx + 55, rowY, 45, 20,
                    Component.m_237115_("gui.myspellsaddon.class_core.cooldown"));
            cooldownBox.m_94199_(5);
            cooldownBox.m_94153_(ClassCoreConfigScreen::isDigitsOnly);
            cooldownBox.m_94144_(cooldownText[s]);
            cooldownBox.m_257544_(Tooltip.m_257550_(
                    Component.m_237115_("gui.myspellsaddon.class_core.cooldown.tooltip")));
            cooldownBox.m_94151_(v -> cooldownText[s] = v);
            m_142416_(cooldownBox);

            // Custom pool: Configure... button opens the per-pool GUI.
            if (r == ClassCoreResource.CUSTOM_POOL) {
                String current = formatPoolCurrentDisplay(s);
                m_142416_(Button.m_253074_(
                        Component.m_237110_(
                                "gui.myspellsaddon.class_core.pool_configure", current),
                        b -> Minecraft.m_91087_().m_91152_(
                                new ClassCorePoolConfigScreen(this, s)))
                        .m_252987_(cx + 105, rowY, 90, 20).m_253136_());
            }
            // Item-container mode: Configure... button opens the per-slot
            // item picker. Display shows the current configured item id +
            // amount (or a placeholder when unset).
            else if (r == ClassCoreResource.ITEM) {
                String display = formatItemCostDisplay(s);
                m_142416_(Button.m_253074_(
                        Component.m_237110_(
                                "gui.myspellsaddon.class_core.item_configure", display),
                        b -> Minecraft.m_91087_().m_91152_(
                                new ClassCoreItemConfigScreen(this, s)))
                        .m_252987_(cx + 105, rowY, 90, 20).m_253136_());
            }
        }

        // Places Save one row below the last slot row.
        int saveY = TOP_MARGIN + ROW_HEIGHT * (slotCount + 3);
        m_142416_(Button.m_253074_(
                Component.m_237115_("gui.myspellsaddon.class_core.save"),
                b -> saveAndClose())
                .m_252987_(cx - 60, saveY, 120, 20).m_253136_());
    }

    /** "X/Y" for the inline Configure button. */
    private String formatPoolCurrentDisplay(int slot) {
        // An unset or unreadable max shows as 100, the same default used on save.
        float max = parseFloatOrDefault(poolMaxText[slot], ClassCoreItem.DEFAULT_POOL_MAX);
        int cur = Math.round(poolCurrentSnapshot[slot]);
        int max2 = Math.round(max);
        return cur + "/" + max2;
    }

    /** {@code <amount>x <itemName>} for the inline Configure button. Namespace
     *  dropped to fit. */
    private String formatItemCostDisplay(int slot) {
        String id = itemIdText[slot];
        if (id == null || id.isBlank()) return "(unset)";
        int colon = id.indexOf(':');
        // For an id with a namespace, only the part after the first colon is shown; for example
        // "minecraft:stick" shows as "stick".
        String path = colon >= 0 ? id.substring(colon + 1) : id;
        return itemAmountText[slot] + "x " + path;
    }

    private static boolean isDigitsOnly(String s) {
        if (s.isEmpty()) return true;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) return false;
        }
        return true;
    }

    private void changeSlotCount(int delta) {
        // Clicks past either end of 4..7 are ignored with no rebuild.
        int newCount = Math.max(ClassCoreItem.MIN_SLOT_COUNT, Math.min(ClassCoreItem.MAX_SLOT_COUNT, slotCount + delta));
        if (newCount == slotCount) return;
        slotCount = newCount;
        rebuildMyWidgets();
    }

    private void cycleIcon() {
        List<Integer> ids = ClassCoreImagePack.allIconIds();
        // If the current icon is not in the list, indexOf gives -1 and the cycle starts at the
        // first id.
        int idx = ids.indexOf(iconIndex);
        iconIndex = ids.get((idx + 1) % ids.size());
        rebuildMyWidgets();
    }

    private void cycleSlotResource(int slot) {
        ClassCoreResource current = ClassCoreResource.byOrdinal(slotResources[slot]);
        slotResources[slot] = current.next().ordinal();
        rebuildMyWidgets();
    }

    private void saveAndClose() {
        // Only active slots are sent; data held for slots above the count is not included.
        int[] resources = new int[slotCount];
        float[] amounts = new float[slotCount];
        float[] cooldowns = new float[slotCount];
        String[] poolNames = new String[slotCount];
        float[] poolMaxes = new float[slotCount];
        float[] poolCosts = new float[slotCount];
        float[] poolRegens = new float[slotCount];
        float[] poolRegenDelays = new float[slotCount];
        float[] poolDepletes = new float[slotCount];
        int[] poolShareWiths = new int[slotCount];
        String[] itemIds = new String[slotCount];
        int[] itemAmounts = new int[slotCount];
        for (int i = 0; i < slotCount; i++) {
            resources[i] = slotResources[i];
            // An empty amount becomes -1, the same marker shown as empty on load.
            amounts[i] = parseFloatOrDefault(amountText[i], ClassCoreItem.DEFAULT_AMOUNT);
            // Cooldown in seconds, clamped to 0..5.
            float seconds = parseFloatOrDefault(cooldownText[i], 0f);
            // For example "12" is saved as 5 seconds.
            seconds = Math.max(ClassCoreItem.MIN_COOLDOWN_SECONDS, Math.min(ClassCoreItem.MAX_COOLDOWN_SECONDS, seconds));
            cooldowns[i] = seconds;
            poolNames[i] = poolNameText[i] == null ? "" : poolNameText[i];
            poolMaxes[i] = parseFloatOrDefault(poolMaxText[i], ClassCoreItem.DEFAULT_POOL_MAX);
            poolCosts[i] = parseFloatOrDefault(poolCostText[i], 0f);
            poolRegens[i] = parseFloatOrDefault(poolRegenText[i], 0f);
            poolRegenDelays[i] = parseFloatOrDefault(poolRegenDelayText[i], 0f);
            poolDepletes[i] = parseFloatOrDefault(poolDepleteText[i], 0f);
            poolShareWiths[i] = poolShareWith[i];
            itemIds[i] = itemIdText[i] == null ? "" : itemIdText[i];
            // Casting truncates any fraction; an empty field becomes 1.
            itemAmounts[i] = (int) parseFloatOrDefault(itemAmountText[i], 1f);
        }
        ModNetwork.CHANNEL.sendToServer(
                new SetClassCoreConfigPacket(hand, slotCount, resources, amounts, cooldowns,
                        poolNames, poolMaxes, poolCosts, poolRegens, poolRegenDelays, poolDepletes,
                        poolShareWiths, itemIds, itemAmounts, iconIndex)
                        .withPoolColors(Arrays.copyOf(poolColor, slotCount),
                                Arrays.copyOf(poolBgColor, slotCount)));
        // Closing is called right after the send, without waiting for the server to confirm.
        this.m_7379_();
    }

    private static float parseFloatOrDefault(String s, float fallback) {
        if (s == null || s.isBlank()) return fallback;
        try { return Float.parseFloat(s); }
        catch (NumberFormatException ignored) { return fallback; }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 15, 0xFFFFFF);
    }

    @Override
    public boolean m_7043_() { return false; }
}
