package com.example.myspellsaddon.item;

import com.example.myspellsaddon.client.ClientSetup;

import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.ISpellContainerMutable;
import io.redspace.ironsspellbooks.item.SpellBook;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import top.theillusivec4.curios.api.SlotContext;

/**
 * Spell book item whose spell slots each carry their own resource, amount, cooldown,
 * private resource pool and item cost, stored as a list in the stack NBT.
 */
public class ClassCoreItem extends SpellBook {

    // ---- NBT tag names ----------------------------------------------------

    public static final String TAG_SLOTS = "ClassCoreSlots";

    // Per-entry sub-keys
    private static final String KEY_RESOURCE          = "resource";
    private static final String KEY_AMOUNT            = "amount";
    private static final String KEY_COOLDOWN_TICKS    = "cooldownTicks";
    // Absolute game-time (tick) when the cooldown expires.
    // 0 = no active cooldown.
    private static final String KEY_COOLDOWN_UNTIL    = "cooldownUntil";
    // Crafted ability data stored alongside each slot
    private static final String KEY_CRAFTED_TEMPLATE  = "craftedTemplate";
    private static final String KEY_CRAFTED_PARAMS    = "craftedParams";
    // Per-slot private resource pool
    private static final String KEY_POOL_NAME         = "poolName";
    private static final String KEY_POOL_MAX          = "poolMax";
    private static final String KEY_POOL_CURRENT      = "poolCurrent";
    private static final String KEY_POOL_COST         = "poolCost";
    private static final String KEY_POOL_REGEN_PER_SECOND   = "poolRegenPerSecond";
    private static final String KEY_POOL_REGEN_DELAY_TICKS  = "poolRegenDelayTicks";
    private static final String KEY_POOL_DEPLETE_PER_SECOND = "poolDepletePerSecond";
    // HUD colours for this pool (RGB 0xRRGGBB). Shared pools read colours from the source slot so a
    // shared pool keeps its own appearance.
    private static final String KEY_POOL_COLOR    = "poolColor";
    private static final String KEY_POOL_BG_COLOR = "poolBgColor";
    public  static final int DEFAULT_POOL_COLOR    = 0xDD3355;
    public  static final int DEFAULT_POOL_BG_COLOR = 0x202020;
    // Game-time (ticks) when this pool was last charged the per-cast cost.
    private static final String KEY_POOL_LAST_SPENT_TICK = "poolLastSpentTick";
    // Shared-pool link: index of another slot whose pool this slot uses, or -1 for its own pool.
    // Pool config, current value and last-spend tick are read and written through the source slot.
    private static final String KEY_POOL_SHARE_WITH = "poolShareWith";
    public  static final int NO_POOL_SHARE = -1;

    // Per-entry sub-keys for item costs
    private static final String KEY_ITEM_ID           = "itemId";
    private static final String KEY_ITEM_AMOUNT       = "itemAmount";
    public static final int    DEFAULT_ITEM_AMOUNT    = 1;

    // Default / limits for the private resource pool
    public static final float DEFAULT_POOL_MAX       = 100f;
    public static final float MIN_POOL_MAX           = 1f;
    public static final float MAX_POOL_MAX           = 1000f;

    // Legacy tag, removed from the stack whenever the slots are written.
    public static final String TAG_SLOT_RESOURCES_LEGACY = "ClassCoreSlotResources";

    public static final float DEFAULT_AMOUNT         = -1f;  // -1 = no explicit amount
    public static final int   DEFAULT_COOLDOWN_TICKS = 0;    // 0  = no cooldown
    public static final float MIN_COOLDOWN_SECONDS   = 0f;
    public static final float MAX_COOLDOWN_SECONDS   = 5f;
    public static final int   DEFAULT_SLOT_COUNT = 4;
    public static final int   MIN_SLOT_COUNT     = 4;
    public static final int   MAX_SLOT_COUNT     = 7;

    /** Number of distinct icon variants shown in the selector (indices 0 through 10). */
    public static final int ICON_VARIANT_COUNT = 11;

    // Custom icons use CustomModelData ids in [1000, 1000000)
    private static final String KEY_CUSTOM_MODEL_DATA = "CustomModelData";
    public static final int CUSTOM_ICON_BASE = 1000;
    public static final int CUSTOM_ICON_END = 1000000;

    public static int customIconId(String key) {
        // Lower-casing with Locale.ROOT makes the id ignore case and the default locale. floorMod
        // keeps negative hashes in [0, 999000), so the result always falls in [CUSTOM_ICON_BASE,
        // CUSTOM_ICON_END).
        return CUSTOM_ICON_BASE + Math.floorMod(key.toLowerCase(Locale.ROOT).hashCode(), CUSTOM_ICON_END - CUSTOM_ICON_BASE);
    }
    public static boolean isCustomIcon(int id) { return id >= CUSTOM_ICON_BASE && id < CUSTOM_ICON_END; }
    /**
     * Custom ids pass through unchanged. Any other value is clamped to the built-in variants
     * 0..10, e.g. 15 becomes 10 and -3 becomes 0.
     */
    private static int sanitize(int id) { return isCustomIcon(id) ? id : Mth.m_14045_(id, 0, ICON_VARIANT_COUNT - 1); }

    public static int getIconIndex(ItemStack stack) {
        CompoundTag data = stack.m_41783_();
        // A missing tag, or no CustomModelData key, reads as variant 0.
        if (data != null && data.m_128441_(KEY_CUSTOM_MODEL_DATA)) return sanitize(data.m_128451_(KEY_CUSTOM_MODEL_DATA));
        return 0;
    }

    public static void setIconIndex(ItemStack stack, int index) {
        int value = sanitize(index);
        // Variant 0 is stored by removing the key rather than writing 0, so a default icon leaves
        // no CustomModelData entry. The remove only runs when the stack already has a tag, so none
        // is created just to clear it.
        if (value == 0) { if (stack.m_41782_()) stack.m_41783_().m_128473_(KEY_CUSTOM_MODEL_DATA);}
        else stack.m_41784_().m_128405_(KEY_CUSTOM_MODEL_DATA, value);
    }


    // ---- pool config record -----------------------------------------------------------
    public record PoolConfig(String name, float max, float costPerCast,
                             float regenPerSecond, int regenDelayTicks, float depletePerSecond,
                             int shareWith) {
        public static PoolConfig defaultConfig() {
            return new PoolConfig("", DEFAULT_POOL_MAX, 0f, 0f, 0, 0f, NO_POOL_SHARE);
        }
    }

    // ---- item cost config record -----------------------------------------------------------
    public record ItemCostConfig(String itemId, int amount) {
        public static ItemCostConfig defaultConfig() {
            return new ItemCostConfig("", DEFAULT_ITEM_AMOUNT);
        }
    }

    // ---- creation helpers -------------------------------------------------

    public static ItemStack createFresh(Item item) {
        ItemStack stack = new ItemStack(item);
        // The spell container must exist before the slot list is written, because
        // ensureInitialized later sizes the slot list from the container's max spell count.
        ISpellContainer.create(DEFAULT_SLOT_COUNT, true, false).save(stack);
        setSlots(stack, defaultResourceOrdinals(DEFAULT_SLOT_COUNT),
                        defaultAmounts(DEFAULT_SLOT_COUNT),
                        defaultCooldownTicks(DEFAULT_SLOT_COUNT),
                        defaultPoolConfigs(DEFAULT_SLOT_COUNT),
                        defaultItemCostConfigs(DEFAULT_SLOT_COUNT));
        return stack;
    }

    public static void ensureInitialized(ItemStack stack) {
        // A stack with no spell container gets a fresh container and default slot data. Nothing
        // old is carried over here beyond what setSlots itself keeps.
        if (!ISpellContainer.isSpellContainer(stack)) {
            ISpellContainer.create(DEFAULT_SLOT_COUNT, true, false).save(stack);
            setSlots(stack, defaultResourceOrdinals(DEFAULT_SLOT_COUNT),
                            defaultAmounts(DEFAULT_SLOT_COUNT),
                            defaultCooldownTicks(DEFAULT_SLOT_COUNT),
                            defaultPoolConfigs(DEFAULT_SLOT_COUNT),
                            defaultItemCostConfigs(DEFAULT_SLOT_COUNT));
            return;
        }

        int slotCount = ISpellContainer.get(stack).getMaxSpellCount();
        int[] resources  = readSlotResourceOrdinals(stack);
        float[] amounts  = readSlotAmounts(stack);
        int[] cooldowns  = readSlotCooldownTicks(stack);
        PoolConfig[] pools = readSlotPoolConfigs(stack);
        ItemCostConfig[] items = readSlotItemCosts(stack);
        // The slot list is rewritten only when its length differs from the container's spell
        // count. Surviving entries keep their values, missing ones get defaults, and extra ones
        // are dropped.
        if (resources.length != slotCount)
            setSlots(stack,
                    resizeResources(resources, slotCount),
                    resizeAmounts(amounts, slotCount),
                    resizeCooldownTicks(cooldowns, slotCount),
                    resizePoolConfigs(pools, slotCount),
                    resizeItemCostConfigs(items, slotCount));
    }

    private static int[]     defaultResourceOrdinals(int count) { return new int[count]; }
    private static float[]   defaultAmounts(int count)         { float[] a = new float[count]; Arrays.fill(a, DEFAULT_AMOUNT); return a; }
    private static int[]     defaultCooldownTicks(int count)   { return new int[count]; }
    /**
     * Every element is the same default record instance. This is fine because records are
     * immutable.
     */
    private static PoolConfig[] defaultPoolConfigs(int count)  { PoolConfig[] a = new PoolConfig[count]; Arrays.fill(a, PoolConfig.defaultConfig()); return a; }
    private static PoolConfig[] resizePoolConfigs(PoolConfig[] src, int newSize) {
        PoolConfig[] out = new PoolConfig[newSize];
        // Indices past the old length get the default config, so growing 4 -> 6 slots adds two
        // default pools.
        for (int i = 0; i < newSize; i++) out[i] = i < src.length ? src[i] : PoolConfig.defaultConfig();
        return out;
    }
    private static ItemCostConfig[] defaultItemCostConfigs(int count) { ItemCostConfig[] a = new ItemCostConfig[count]; Arrays.fill(a, ItemCostConfig.defaultConfig()); return a; }
    private static ItemCostConfig[] resizeItemCostConfigs(ItemCostConfig[] src, int newSize) {
        ItemCostConfig[] out = new ItemCostConfig[newSize];
        for (int i = 0; i < newSize; i++) out[i] = i < src.length ? src[i] : ItemCostConfig.defaultConfig();
        return out;
    }
    private static int[]   resizeResources(int[] src, int newSize) {
        int[] out = new int[newSize];
        // New slots default to MANA, matching the reader's fallback for entries without a resource
        // key.
        for (int i = 0; i < newSize; i++) out[i] = i < src.length ? src[i] : ClassCoreResource.MANA.ordinal();
        return out;
    }
    private static float[] resizeAmounts(float[] src, int newSize) {
        float[] out = new float[newSize];
        for (int i = 0; i < newSize; i++) out[i] = i < src.length ? src[i] : DEFAULT_AMOUNT;
        return out;
    }
    private static int[]   resizeCooldownTicks(int[] src, int newSize) {
        int[] out = new int[newSize];
        for (int i = 0; i < newSize; i++) out[i] = i < src.length ? src[i] : DEFAULT_COOLDOWN_TICKS;
        return out;
    }

    // ---- NBT read helpers -------------------------------------------------

    private static ListTag readSlotsListTag(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A missing tag or a missing key yields an empty list, so every reader treats the stack as
        // having zero slots.
        if (tag == null || !tag.m_128441_(TAG_SLOTS)) return new ListTag();
        try {
            // A value under TAG_SLOTS that is not a list is also treated as empty rather than
            // failing.
            if (tag.m_128423_(TAG_SLOTS) instanceof ListTag listTag) return listTag;
        } catch (Exception ignored) {
        }
        return new ListTag();
    }

    public static int[] readSlotResourceOrdinals(ItemStack stack) {
        ListTag list = readSlotsListTag(stack);
        int[] result = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            // Entries without a resource key fall back to MANA's ordinal.
            result[i] = entry.m_128441_(KEY_RESOURCE) ? entry.m_128451_(KEY_RESOURCE) : ClassCoreResource.MANA.ordinal();
        }
        return result;
    }

    public static float[] readSlotAmounts(ItemStack stack) {
        ListTag list = readSlotsListTag(stack);
        float[] result = new float[list.size()];
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            result[i] = entry.m_128441_(KEY_AMOUNT) ? entry.m_128457_(KEY_AMOUNT) : DEFAULT_AMOUNT;
        }
        return result;
    }

    public static int[] readSlotCooldownTicks(ItemStack stack) {
        ListTag list = readSlotsListTag(stack);
        int[] result = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            result[i] = entry.m_128441_(KEY_COOLDOWN_TICKS) ? entry.m_128451_(KEY_COOLDOWN_TICKS) : DEFAULT_COOLDOWN_TICKS;
        }
        return result;
    }

    /** Returns the pool configuration for each slot, with defaults for missing data. */
    public static PoolConfig[] readSlotPoolConfigs(ItemStack stack) {
        ListTag list = readSlotsListTag(stack);
        PoolConfig[] result = new PoolConfig[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = readPoolConfigFromEntry(list.m_128728_(i));
        }
        return result;
    }

    private static PoolConfig readPoolConfigFromEntry(CompoundTag entry) {
        // Each field falls back on its own when absent, so partially written entries still read as
        // a complete config.
        String name           = entry.m_128441_(KEY_POOL_NAME)                ? entry.m_128461_(KEY_POOL_NAME)                : "";
        float max             = entry.m_128441_(KEY_POOL_MAX)                 ? entry.m_128457_(KEY_POOL_MAX)                 : DEFAULT_POOL_MAX;
        float costPerCast     = entry.m_128441_(KEY_POOL_COST)                ? entry.m_128457_(KEY_POOL_COST)                : 0f;
        float regenPerSecond  = entry.m_128441_(KEY_POOL_REGEN_PER_SECOND)    ? entry.m_128457_(KEY_POOL_REGEN_PER_SECOND)    : 0f;
        int regenDelayTicks   = entry.m_128441_(KEY_POOL_REGEN_DELAY_TICKS)   ? entry.m_128451_(KEY_POOL_REGEN_DELAY_TICKS)   : 0;
        float depletePerSecond= entry.m_128441_(KEY_POOL_DEPLETE_PER_SECOND)  ? entry.m_128457_(KEY_POOL_DEPLETE_PER_SECOND)  : 0f;
        // Entries without a poolShareWith key use their own pool.
        int shareWith         = entry.m_128441_(KEY_POOL_SHARE_WITH)          ? entry.m_128451_(KEY_POOL_SHARE_WITH)          : NO_POOL_SHARE;
        return new PoolConfig(name, max, costPerCast, regenPerSecond, regenDelayTicks, depletePerSecond, shareWith);
    }

    /** Returns the item costs for each slot, with defaults for missing data. */
    public static ItemCostConfig[] readSlotItemCosts(ItemStack stack) {
        ListTag list = readSlotsListTag(stack);
        ItemCostConfig[] result = new ItemCostConfig[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = readItemCostFromEntry(list.m_128728_(i));
        }
        return result;
    }

    private static ItemCostConfig readItemCostFromEntry(CompoundTag entry) {
        String itemId = entry.m_128441_(KEY_ITEM_ID)     ? entry.m_128461_(KEY_ITEM_ID)     : "";
        int amount    = entry.m_128441_(KEY_ITEM_AMOUNT) ? entry.m_128451_(KEY_ITEM_AMOUNT) : DEFAULT_ITEM_AMOUNT;
        return new ItemCostConfig(itemId, amount);
    }

    /** Returns the item cost for a single slot, with safe defaults. */
    public static ItemCostConfig getItemCostForSlot(ItemStack stack, int slot) {
        ListTag list = readSlotsListTag(stack);
        // An out-of-range slot, including any slot on a stack with no slot list, gets the default
        // item cost.
        if (slot < 0 || slot >= list.size()) return ItemCostConfig.defaultConfig();
        return readItemCostFromEntry(list.m_128728_(slot));
    }

    // ---- write policies ---------------------------------------------------

    public static void setSlots(ItemStack stack,
                                int[]   resourceOrdinals,
                                float[] amounts,
                                int[]   cooldownTicks,
                                PoolConfig[] poolConfigs,
                                ItemCostConfig[] itemCosts) {
        // Snapshot the old list before we replace it,
        // resourceOrdinals is int[] (ordinals), amounts is float[]
        ListTag old = readSlotsListTag(stack);

        CompoundTag root = stack.m_41784_();
        ListTag list = new ListTag();
        // The resourceOrdinals length decides the slot count. Shorter parallel arrays, or null
        // config arrays, fall back to defaults for the missing slots.
        for (int slot = 0; slot < resourceOrdinals.length; slot++) {
            CompoundTag entry = new CompoundTag();
            entry.m_128405_(KEY_RESOURCE,       resourceOrdinals[slot]);
            entry.m_128350_(KEY_AMOUNT,        slot < amounts.length ? amounts[slot] : DEFAULT_AMOUNT);
            entry.m_128405_(KEY_COOLDOWN_TICKS,  slot < cooldownTicks.length ? cooldownTicks[slot] : DEFAULT_COOLDOWN_TICKS);
            // Pool configuration
            PoolConfig pc = (poolConfigs != null && slot < poolConfigs.length) ? poolConfigs[slot] : PoolConfig.defaultConfig();
            entry.m_128359_(KEY_POOL_NAME,           pc.name());
            entry.m_128350_(KEY_POOL_MAX,             pc.max());
            // poolCurrent is runtime-managed; it is carried from the old entry below (0 when there is none).
            entry.m_128350_(KEY_POOL_COST,            pc.costPerCast());
            entry.m_128350_(KEY_POOL_REGEN_PER_SECOND, pc.regenPerSecond());
            entry.m_128405_(KEY_POOL_REGEN_DELAY_TICKS,  pc.regenDelayTicks());
            entry.m_128350_(KEY_POOL_DEPLETE_PER_SECOND, pc.depletePerSecond());
            entry.m_128405_(KEY_POOL_SHARE_WITH,         pc.shareWith());
            // HUD pool colours (user-editable). Carry from the old entry if present; otherwise the getter defaults.
            if (slot < old.size()) {
                CompoundTag oe = old.m_128728_(slot);
                if (oe.m_128441_(KEY_POOL_COLOR))    entry.m_128405_(KEY_POOL_COLOR,    oe.m_128451_(KEY_POOL_COLOR));
                if (oe.m_128441_(KEY_POOL_BG_COLOR)) entry.m_128405_(KEY_POOL_BG_COLOR, oe.m_128451_(KEY_POOL_BG_COLOR));
            }
            // Item costs
            ItemCostConfig ic = (itemCosts != null && slot < itemCosts.length) ? itemCosts[slot] : ItemCostConfig.defaultConfig();
            entry.m_128359_(KEY_ITEM_ID,     ic.itemId() == null ? "" : ic.itemId());
            // The item amount is stored as at least 1, so 0 or a negative value becomes 1.
            entry.m_128405_(KEY_ITEM_AMOUNT,    Math.max(DEFAULT_ITEM_AMOUNT, ic.amount()));
            // Carry runtime-managed fields (cooldownUntil, poolCurrent, poolLastSpentTick) from the previous entry.
            // These survive applyConfig / createFresh / ensureInitialized normalisation.
            long   keptCooldown = 0L;
            float  keptPool     = 0f;
            long   keptLastSpend = 0L;
            if (slot < old.size()) {
                CompoundTag oe = old.m_128728_(slot);
                if (oe.m_128441_(KEY_COOLDOWN_UNTIL)) keptCooldown  = oe.m_128454_(KEY_COOLDOWN_UNTIL);
                if (oe.m_128441_(KEY_POOL_CURRENT))   keptPool      = oe.m_128457_(KEY_POOL_CURRENT);
                if (oe.m_128441_(KEY_POOL_LAST_SPENT_TICK)) keptLastSpend = oe.m_128454_(KEY_POOL_LAST_SPENT_TICK);
                // Carry crafted ability data
                if (oe.m_128441_(KEY_CRAFTED_TEMPLATE)) {
                    entry.m_128359_(KEY_CRAFTED_TEMPLATE, oe.m_128461_(KEY_CRAFTED_TEMPLATE));
                    entry.m_128365_(KEY_CRAFTED_PARAMS, oe.m_128469_(KEY_CRAFTED_PARAMS));
                }
            }
            // When there is no old entry, the cooldown is stored as 0, which means no active
            // cooldown.
            entry.m_128356_(KEY_COOLDOWN_UNTIL,  keptCooldown);
            // Clamp the carried pool value to the (possibly new) max so a shrunk pool doesn't overflow.
            entry.m_128350_(KEY_POOL_CURRENT,   Math.max(0f, Math.min(pc.max(), keptPool)));
            entry.m_128356_(KEY_POOL_LAST_SPENT_TICK, keptLastSpend);

            list.add(entry);
        }

        // The new list fully replaces the old one, so any key not written above is lost.
        root.m_128365_(TAG_SLOTS, list);
        // Wipe the legacy list so old data never lingers after migration.
        root.m_128473_(TAG_SLOT_RESOURCES_LEGACY);
    }

    // ---- public read helpers ---------------------------------------------

    /** Returns the ClassCoreResource for a specific slot, with safe defaults. */
    public static ClassCoreResource getResourceForSlot(ItemStack stack, int slot) {
        int[] r = readSlotResourceOrdinals(stack);
        // Ordinals are mapped through byOrdinal, and out-of-range slots return MANA.
        return slot >= 0 && slot < r.length
                ? ClassCoreResource.byOrdinal(r[slot])
                : ClassCoreResource.MANA;
    }

    /** Returns the amount for a specific slot, with safe defaults. */
    public static float getAmountForSlot(ItemStack stack, int slot) {
        float[] a = readSlotAmounts(stack);
        return slot >= 0 && slot < a.length ? a[slot] : DEFAULT_AMOUNT;
    }

    /** Returns the cooldown (in ticks) for a specific slot, with safe defaults. */
    public static int getCooldownTicksForSlot(ItemStack stack, int slot) {
        int[] c = readSlotCooldownTicks(stack);
        return slot >= 0 && slot < c.length ? c[slot] : DEFAULT_COOLDOWN_TICKS;
    }

    /**
     * Returns the absolute game-time tick when the slot's cooldown expires.
     * Compare against level.getGameTime() to check if the slot is ready:
     *   boolean ready = level.getGameTime() >= getCooldownUntilForSlot(stack, slot);
     */
    public static long getCooldownUntilForSlot(ItemStack stack, int slot) {
        ListTag list = readSlotsListTag(stack);
        // 0 for a missing slot or key compares as already expired, so the slot reads as ready.
        if (slot < 0 || slot >= list.size()) return 0L;
        CompoundTag entry = list.m_128728_(slot);
        return entry.m_128441_(KEY_COOLDOWN_UNTIL) ? entry.m_128454_(KEY_COOLDOWN_UNTIL) : 0L;
    }

    /**
     * Stamps the slot's cooldown-until tick directly in the NBT without touching anything else.
     */
    public static void setCooldownUntilForSlot(ItemStack stack, int slot, long until) {
        ListTag list = readSlotsListTag(stack);
        // An out-of-range slot is ignored silently. With no slot list, every slot is out of range.
        if (slot < 0 || slot >= list.size()) return;
        list.m_128728_(slot).m_128356_(KEY_COOLDOWN_UNTIL, until);
        // The list is put back under TAG_SLOTS after the entry is changed.
        stack.m_41784_().m_128365_(TAG_SLOTS, list);
    }

    // ---- crafted ability per-slot helpers -------------------------------------------------

    /** Returns the crafted ability template ID for the given slot, or null if none. */
    public static String getCraftedTemplateIdForSlot(ItemStack stack, int slot) {
        ListTag list = readSlotsListTag(stack);
        if (slot < 0 || slot >= list.size()) return null;
        CompoundTag entry = list.m_128728_(slot);
        // null means the slot has no crafted ability. It is never an empty string unless one was
        // stored.
        return entry.m_128441_(KEY_CRAFTED_TEMPLATE) ? entry.m_128461_(KEY_CRAFTED_TEMPLATE) : null;
    }

    /** Returns the crafted ability params for the given slot, or null if none. */
    public static CompoundTag getCraftedParamsForSlot(ItemStack stack, int slot) {
        ListTag list = readSlotsListTag(stack);
        if (slot < 0 || slot >= list.size()) return null;
        CompoundTag entry = list.m_128728_(slot);
        return entry.m_128441_(KEY_CRAFTED_PARAMS) ? entry.m_128469_(KEY_CRAFTED_PARAMS) : null;
    }

    /**
     * Stores crafted ability data for a slot directly in the NBT.
     * Pass null templateId to clear the crafted data from that slot.
     */
    public static void setCraftedDataForSlot(ItemStack stack, int slot, String templateId, CompoundTag params) {
        ListTag list = readSlotsListTag(stack);
        if (slot < 0 || slot >= list.size()) return;
        CompoundTag entry = list.m_128728_(slot);
        // A null templateId clears both keys, leaving no params behind without a template.
        if (templateId == null) {
            entry.m_128473_(KEY_CRAFTED_TEMPLATE);
            entry.m_128473_(KEY_CRAFTED_PARAMS);
        } else {
            entry.m_128359_(KEY_CRAFTED_TEMPLATE, templateId);
            // params is stored as passed.
            entry.m_128365_(KEY_CRAFTED_PARAMS, params);
        }
        stack.m_41784_().m_128365_(TAG_SLOTS, list);
    }

    // ---- pool public helpers --------------------------------------------------

    /**
     * The slot whose pool this slot actually uses: its configured share target if that target is
     * a valid, in-range, different slot — otherwise its own slot index. Only one hop is followed.
     */
    public static int resolvePoolSourceIndex(ItemStack stack, int slot) {
        ListTag list = readSlotsListTag(stack);
        // An out-of-range slot is returned unchanged, and callers range-check the result.
        if (slot < 0 || slot >= list.size()) return slot;
        CompoundTag entry = list.m_128728_(slot);
        int share = entry.m_128441_(KEY_POOL_SHARE_WITH) ? entry.m_128451_(KEY_POOL_SHARE_WITH) : NO_POOL_SHARE;
        // Only one hop is followed. If slot 0 shares with 1 and slot 1 shares with 2, slot 0
        // resolves to 1, not 2.
        return (share >= 0 && share != slot && share < list.size()) ? share : slot;
    }

    /**
     * Per-slot pool RGB colour (0xRRGGBB, alpha-free). {@code background=true}
     * returns the pool's background/track colour, {@code false} the fill colour. Colours come from
     * the slot's pool *source* (shared pools keep their own colours). Falls back to the
     * {@link #DEFAULT_POOL_COLOR} / {@link #DEFAULT_POOL_BG_COLOR} defaults when unset.
     */
    public static int getPoolColorForSlot(ItemStack stack, int slot, boolean background) {
        ListTag list = readSlotsListTag(stack);
        int src = resolvePoolSourceIndex(stack, slot);
        // This happens only when the slot itself is out of range, since the resolved source is
        // otherwise in range.
        if (src < 0 || src >= list.size()) return background ? DEFAULT_POOL_BG_COLOR : DEFAULT_POOL_COLOR;
        return poolColorOf(list.m_128728_(src), background);
    }

    /** All slots' own pool colours at once (length = slot count), without resolving share sources. */
    public static int[] readSlotPoolColors(ItemStack stack, boolean background) {
        ListTag list = readSlotsListTag(stack);
        int[] out = new int[list.size()];
        for (int i = 0; i < list.size(); i++) out[i] = poolColorOf(list.m_128728_(i), background);
        return out;
    }

    private static int poolColorOf(CompoundTag entry, boolean background) {
        String key = background ? KEY_POOL_BG_COLOR : KEY_POOL_COLOR;
        int def = background ? DEFAULT_POOL_BG_COLOR : DEFAULT_POOL_COLOR;
        // Masking with 0xFFFFFF drops any alpha bits, so the result is always a plain RGB value.
        return entry.m_128441_(key) ? entry.m_128451_(key) & 0xFFFFFF : def;
    }

    /**
     * Writes per-slot pool colours into the stack NBT without touching spells/cooldowns. Arrays are
     * applied per slot when given and long enough; passing null skips that channel.
     */
    public static void applyPoolColors(ItemStack stack, int[] fillColors, int[] bgColors) {
        ListTag list = readSlotsListTag(stack);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            // Colours are written onto the entries of the list read from the stack. A null or
            // short array leaves those slots' colours as they were.
            if (fillColors != null && i < fillColors.length)
                entry.m_128405_(KEY_POOL_COLOR, fillColors[i] & 0xFFFFFF);
            if (bgColors != null && i < bgColors.length)
                entry.m_128405_(KEY_POOL_BG_COLOR, bgColors[i] & 0xFFFFFF);
        }
    }

    /** Returns the pool configuration for a specific slot, resolved through its share source if any.
     *  For a shared slot this is the source's config (name, max, regen…). */
    public static PoolConfig getPoolConfigForSlot(ItemStack stack, int slot) {
        ListTag list = readSlotsListTag(stack);
        int src = resolvePoolSourceIndex(stack, slot);
        // A shared slot gets the source slot's whole config, including its name, max and regen
        // settings.
        if (src < 0 || src >= list.size()) return PoolConfig.defaultConfig();
        return readPoolConfigFromEntry(list.m_128728_(src));
    }

    /**
     * The per-cast cost this slot's OWN spell costs from its pool — i.e. the slot's own configured
     * cost, NOT the shared pool's.
     */
    public static float getOwnPoolCostPerCast(ItemStack stack, int slot) {
        ListTag list = readSlotsListTag(stack);
        if (slot < 0 || slot >= list.size()) return 0f;
        // The slot's own entry is read without resolving the share, so each slot sharing a pool
        // can still charge its own cost.
        return readPoolConfigFromEntry(list.m_128728_(slot)).costPerCast();
    }

    /** Returns the current pool amount for a specific slot's effective pool (source), with safe default. */
    public static float getPoolCurrentForSlot(ItemStack stack, int slot) {
        ListTag list = readSlotsListTag(stack);
        int src = resolvePoolSourceIndex(stack, slot);
        if (src < 0 || src >= list.size()) return 0f;
        CompoundTag entry = list.m_128728_(src);
        // Reads from the source, so all slots sharing a pool see the same value.
        return entry.m_128441_(KEY_POOL_CURRENT) ? entry.m_128457_(KEY_POOL_CURRENT) : 0f;
    }

    /**
     * Stamps the slot's current pool value directly in the NBT without touching anything else.
     * Always writes to the effective pool source so shared pools stay in sync.
     */
    public static void setPoolCurrentForSlot(ItemStack stack, int slot, float current) {
        ListTag list = readSlotsListTag(stack);
        int src = resolvePoolSourceIndex(stack, slot);
        if (src < 0 || src >= list.size()) return;
        // The value is stored as given, with no clamp to the pool max here, unlike setSlots.
        list.m_128728_(src).m_128350_(KEY_POOL_CURRENT, current);
        stack.m_41784_().m_128365_(TAG_SLOTS, list);
    }

    /**
     * Game-time (ticks) when the slot's pool was last charged the per-cast cost (0 = never).
     *
     * @see #setPoolLastSpentTickForSlot(ItemStack, int, long)
     */
    public static long getPoolLastSpentTickForSlot(ItemStack stack, int slot) {
        ListTag list = readSlotsListTag(stack);
        int src = resolvePoolSourceIndex(stack, slot);
        if (src < 0 || src >= list.size()) return 0L;
        CompoundTag entry = list.m_128728_(src);
        return entry.m_128441_(KEY_POOL_LAST_SPENT_TICK) ? entry.m_128454_(KEY_POOL_LAST_SPENT_TICK) : 0L;
    }

    /**
     * Stamps the slot's last-spend tick directly in the NBT, on the effective pool source.
     */
    public static void setPoolLastSpentTickForSlot(ItemStack stack, int slot, long tick) {
        ListTag list = readSlotsListTag(stack);
        int src = resolvePoolSourceIndex(stack, slot);
        if (src < 0 || src >= list.size()) return;
        // The spend tick lives on the source, so a cast from any sharing slot updates it for all
        // of them.
        list.m_128728_(src).m_128356_(KEY_POOL_LAST_SPENT_TICK, tick);
        stack.m_41784_().m_128365_(TAG_SLOTS, list);
    }

    // ---- config application -----------------------------------------------

    /**
     * Applies new slot count and per-slot data from the terminal UI.
     * Preserves existing spells and existing cooldownUntil values by copying
     * from the old entries before normalising (handled inside setSlots).
     */
    public static void applyConfig(ItemStack stack,
                                   int targetSlots,
                                   int[]   resourceOrdinals,
                                   float[] amounts,
                                   float[] cooldownSeconds,
                                   String[] poolNames,
                                   float[] poolMaxValues,
                                   float[] poolCostsPerCast,
                                   float[] poolRegenPerSecond,
                                   float[] poolRegenDelaySeconds,
                                   float[] poolDepletionPerSecond,
                                   int[]   poolShareWith,
                                   String[] poolItemIds,
                                   int[]   poolItemAmounts) {
        // This guarantees a container exists before it is copied and resized below.
        ensureInitialized(stack);
        // The slot count is clamped to 4..7, e.g. a request for 9 becomes 7 and a request for 2
        // becomes 4.
        targetSlots = Math.max(MIN_SLOT_COUNT, Math.min(MAX_SLOT_COUNT, targetSlots));

        ISpellContainerMutable mutable = ISpellContainer.get(stack).mutableCopy();
        mutable.setMaxSpellCount(targetSlots);
        // The container is resized before setSlots so its spell count matches the new slot list
        // length.
        ISpellContainer.set(stack, mutable.toImmutable());

        int[]   finalResources = new int[targetSlots];
        float[] finalAmounts   = new float[targetSlots];
        int[]   finalCooldowns = new int[targetSlots];
        PoolConfig[] finalPools   = new PoolConfig[targetSlots];
        ItemCostConfig[] finalItems  = new ItemCostConfig[targetSlots];
        for (int i = 0; i < targetSlots; i++) {
            // Passing the value through byOrdinal and back normalises whatever ordinal byOrdinal
            // does not accept as is.
            finalResources[i] = ClassCoreResource.byOrdinal(
                    resourceOrdinals != null && i < resourceOrdinals.length
                            ? resourceOrdinals[i] : ClassCoreResource.MANA.ordinal()).ordinal();
            finalAmounts[i]   = amounts != null && i < amounts.length ? amounts[i] : DEFAULT_AMOUNT;
            float secs = Math.max(MIN_COOLDOWN_SECONDS, Math.min(MAX_COOLDOWN_SECONDS,
                    cooldownSeconds != null && i < cooldownSeconds.length ? cooldownSeconds[i] : 0f));
            // Seconds are converted at 20 ticks per second and clamped to 0..5, e.g. 2.5 s becomes
            // 50 ticks, and the maximum is 100 ticks.
            finalCooldowns[i] = secs > 0f ? Math.round(secs * 20f) : DEFAULT_COOLDOWN_TICKS;
            // Pool configuration
            String pName = poolNames != null && i < poolNames.length && poolNames[i] != null ? poolNames[i] : "";
            // Pool max is clamped to 1..1000, so a 0 becomes 1.
            float pMax   = Math.max(MIN_POOL_MAX, Math.min(MAX_POOL_MAX,
                    poolMaxValues != null && i < poolMaxValues.length ? poolMaxValues[i] : DEFAULT_POOL_MAX));
            // This value comes from poolCostsPerCast and fills PoolConfig's costPerCast position.
            // Negative values become 0.
            float pRegen = poolCostsPerCast != null && i < poolCostsPerCast.length ? Math.max(0f, poolCostsPerCast[i]) : 0f;
            float pRPS   = poolRegenPerSecond != null && i < poolRegenPerSecond.length ? Math.max(0f, poolRegenPerSecond[i]) : 0f;
            float pRDS   = poolRegenDelaySeconds != null && i < poolRegenDelaySeconds.length ? poolRegenDelaySeconds[i] : 0f;
            // The regen delay in seconds has no upper clamp. Values of 0 or below become 0 ticks,
            // and 1.5 s becomes 30 ticks.
            int pRDT     = pRDS > 0f ? Math.round(pRDS * 20f) : 0;
            float pDPS   = poolDepletionPerSecond != null && i < poolDepletionPerSecond.length ? Math.max(0f, poolDepletionPerSecond[i]) : 0f;
            // Shared pool: a slot cannot share with itself, and the target must be a valid, in-range
            // slot. Anything else means the slot keeps its own pool (NO_POOL_SHARE).
            int shareTarget = poolShareWith != null && i < poolShareWith.length ? poolShareWith[i] : NO_POOL_SHARE;
            // The share target is checked against the new slot count, so a link to a slot removed
            // by shrinking falls back to the slot's own pool.
            if (shareTarget == i || shareTarget < 0 || shareTarget >= targetSlots) shareTarget = NO_POOL_SHARE;
            finalPools[i] = new PoolConfig(pName, pMax, pRegen, pRPS, pRDT, pDPS, shareTarget);
            // Item costs
            String iId   = poolItemIds != null && i < poolItemIds.length && poolItemIds[i] != null ? poolItemIds[i] : "";
            // The item amount is clamped here as in setSlots, so values below 1 become 1.
            int    iAmt  = poolItemAmounts != null && i < poolItemAmounts.length ? Math.max(DEFAULT_ITEM_AMOUNT, poolItemAmounts[i]) : DEFAULT_ITEM_AMOUNT;
            finalItems[i] = new ItemCostConfig(iId, iAmt);
        }

        // setSlots carries each slot's cooldown-until, pool value, last-spend tick, colours and
        // crafted data from the old entry at the same index.
        setSlots(stack, finalResources, finalAmounts, finalCooldowns, finalPools, finalItems);
    }

    // ---- item behaviour ---------------------------------------------------

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The stack is normalised on every use, even when the screen is not opened.
        ensureInitialized(stack);
        // Unless both player checks pass, the use passes through with the stack unchanged.
        if (!player.m_6144_() || !player.m_20310_(2))
            return InteractionResultHolder.m_19098_(stack);
        // The screen is opened only when this level check holds. The returned result carries the
        // same flag.
        if (level.m_5776_()) openConfigScreenClient(hand);
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) { return false; }

    private void openConfigScreenClient(InteractionHand hand) {
        ClientSetup.openClassCoreConfig(hand);
    }

    /**
     * Built with DEFAULT_SLOT_COUNT, the same count createFresh and ensureInitialized use for new
     * containers.
     */
    public ClassCoreItem(Item.Properties properties) { super(DEFAULT_SLOT_COUNT, properties); }
}
