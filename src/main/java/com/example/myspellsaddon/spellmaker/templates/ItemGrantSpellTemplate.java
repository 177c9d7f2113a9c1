package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Support template: grants/lends a player an item.
 *
 * <ul>
 *   <li>{@code grantDurationTicks = 0}: permanent grant; the item stays with the player forever.</li>
 *   <li>Any value &gt; 0: the item is lent temporarily — after this many ticks the granted count is
 *       matched by item type and reclaimed from the inventory (without checking NBT/enchantments).</li>
 * </ul>
 *
 * <p>Note: item grant only works for {@link Player} casters — non-player mobs have no inventory.
 */
public class ItemGrantSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "item_grant"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUPPORT; }
    @Override public String displayName() { return "Item Grant"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("grantItem", "minecraft:feather", "Item to Grant"),
                ParamDef.intParam("grantCount", 1, "Stack Count to Grant"),
                ParamDef.intParam("grantDurationTicks", 200, "Duration Before Reclaimed (0 = permanent, never taken back)"),
                ParamDef.boolParam("equipToMainHand", false,
                        "Immediately Swap Into Main Hand (pushes whatever was held into inventory instead of overwriting it)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // Non-player casters get nothing.
        if (!(caster instanceof Player player)) return;

        Item item = SpellMakerUtil.resolveItem(params.getResourceLocation("grantItem", "minecraft:feather"));
        if (item == null) return;
        // Count is at least 1; duration is clamped to 0 or more, so a negative value becomes a
        // permanent grant.
        int count = Math.max(1, params.getInt("grantCount", 1));
        int durationTicks = Math.max(0, params.getInt("grantDurationTicks", 200));

        giveItem(player, item, count, params.getBoolean("equipToMainHand", false));

        if (durationTicks > 0) {
            // The reclaim keeps references to this player and item and removes only up to count of
            // that item type.
            DelayedTaskScheduler.schedule(() -> reclaimItem(player, item, count), durationTicks);
        }
    }

    private void giveItem(Player player, Item item, int count, boolean equipToMainHand) {
        ItemStack granted = new ItemStack(item, count);
        if (equipToMainHand) {
            // Swap straight into the main hand: the grant takes the hand slot first, then whatever
            // was already held is moved into the inventory (not overwritten), so it cannot merge
            // back into the hand slot it left.
            ItemStack previous = player.m_21205_();
            player.m_21008_(InteractionHand.MAIN_HAND, granted);
            if (!previous.m_41619_()) {
                // A copy is added to the inventory.
                ItemStack moved = previous.m_41777_();
                if (!player.m_150109_().m_36054_(moved)) {
                    player.m_36176_(moved, false); // Inventory full: toss what didn't fit onto the ground.
                }
            }
            return;
        }
        // add returns false if the inventory is full; drop the rest on the ground as a fallback.
        if (!player.m_150109_().m_36054_(granted)) {
            player.m_36176_(granted, false);
        }
    }

    private void reclaimItem(Player player, Item item, int count) {
        // Nothing is reclaimed from a player who is not alive when the timer fires.
        if (!player.m_6084_()) return;
        int remaining = count;
        Inventory inventory = player.m_150109_();
        // Slots are scanned in index order, taking from any matching stack until count is removed;
        // if fewer are found, the rest is not taken.
        for (int slot = 0; slot < inventory.m_6643_() && remaining > 0; slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_41619_() || stack.m_41720_() != item) continue;
            int taken = Math.min(remaining, stack.m_41613_());
            stack.m_41774_(taken);
            remaining -= taken;
        }
    }
}
