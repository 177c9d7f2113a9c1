// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.level.block;

/** A liquid: neither air nor solid. */
public class LiquidBlock extends Block {
    public LiquidBlock() {
        super(false, false);
    }
}
