// Stand-in for the host class of the same name: only what the mod calls.
package io.redspace.ironsspellbooks.item;

import io.redspace.ironsspellbooks.api.spells.CastResult;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A scroll: one spell at a level, kept in the stack's spell container; using it casts the spell. */
public class Scroll extends Item {
    public Scroll() {
        super(new Item.Properties());
    }

    /**
     * On the server, casts the scroll's spell from the scroll (no mana, no cooldown) and uses the
     * scroll up unless the player is in creative mode; a failed cast tells the player why.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        SpellData data = ISpellContainer.get(stack).getSpellAtIndex(0);
        if (data.getSpell() == null) return InteractionResultHolder.m_19098_(stack);
        if (level.m_5776_()) return InteractionResultHolder.m_19092_(stack, true);
        CastResult result = data.getSpell().attemptInitiateCast(level, data.getLevel(), player, CastSource.SCROLL, false);
        if (!result.isSuccess()) {
            player.m_5661_(Component.m_237113_(result.message()), true);
            return InteractionResultHolder.m_19098_(stack);
        }
        if (!player.m_7500_()) stack.m_41774_(1);
        return InteractionResultHolder.m_19092_(stack, false);
    }
}
