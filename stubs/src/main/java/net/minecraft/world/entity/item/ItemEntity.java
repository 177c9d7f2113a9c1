// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private net.minecraft.world.item.ItemStack stack = net.minecraft.world.item.ItemStack.f_41583_;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    /** A stack lying in the level at that spot. */
    public ItemEntity(Level level, double x, double y, double z, net.minecraft.world.item.ItemStack stack) {
        this(EntityType.f_20461_, level);
        // No random toss motion here, unlike Minecraft.
        m_6034_(x, y, z);
        this.stack = stack;
    }

    public net.minecraft.world.item.ItemStack m_32055_() {
        return stack;
    }

    private int pickupDelay;

    /** Ticks before a player can pick the item up. */
    public void m_32010_(int ticks) {
        this.pickupDelay = ticks;
    }
}
