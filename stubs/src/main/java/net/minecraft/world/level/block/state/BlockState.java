// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

/** A block in place; each block has one state here. */
public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block m_60734_() {
        return block;
    }

    public boolean m_60713_(Block other) {
        return block == other;
    }

    public boolean is(Block other) {
        return m_60713_(other);
    }

    /** Whether the state carries a property; the flat level's blocks carry none. */
    public boolean m_61138_(net.minecraft.world.level.block.state.properties.Property<?> property) {
        // Always false in this stub, unlike Minecraft, where a state answers true for each
        // property its block defines.
        return false;
    }

    /** Whether placing a block may replace this one: air and liquids. */
    public boolean m_247087_() {
        return !block.isSolid();
    }

    public boolean m_60795_() {
        return block.isAir();
    }

    public boolean isAir() {
        return m_60795_();
    }

    /** Whether entities and rays are stopped by it. */
    public boolean isSolid() {
        return block.isSolid();
    }

    public boolean m_280296_() {
        return isSolid();
    }

    /** The shape entities collide with: a full cube for a solid block, none otherwise. */
    public net.minecraft.world.phys.shapes.VoxelShape m_60812_(net.minecraft.world.level.Level level,
                                                              net.minecraft.core.BlockPos pos) {
        return isSolid() ? net.minecraft.world.phys.shapes.Shapes.m_83144_()
                : net.minecraft.world.phys.shapes.Shapes.m_83040_();
    }

    /** Water for a liquid block (the only liquid here), the empty fluid otherwise. */
    public net.minecraft.world.level.material.FluidState getFluidState() {
        return (block instanceof net.minecraft.world.level.block.LiquidBlock
                ? net.minecraft.world.level.material.Fluids.WATER
                : net.minecraft.world.level.material.Fluids.EMPTY).defaultFluidState();
    }

    @Override
    public String toString() {
        return "Block{" + block + "}";
    }
}
