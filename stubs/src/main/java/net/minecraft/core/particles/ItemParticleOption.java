// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

/** Options of a particle that shows an item. */
public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack itemStack;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack itemStack) {
        this.type = type;
        this.itemStack = itemStack;
    }
}
