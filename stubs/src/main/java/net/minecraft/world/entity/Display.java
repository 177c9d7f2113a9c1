// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Display extends Entity {
    public Display(EntityType<? extends Display> type, Level level) {
        super(type, level);
    }

    /** A display entity showing a block. */
    public static class BlockDisplay extends Display {
        private net.minecraft.world.level.block.state.BlockState blockState =
                net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();

        public BlockDisplay(EntityType<? extends BlockDisplay> type, Level level) {
            super(type, level);
        }

        public void m_269329_(net.minecraft.world.level.block.state.BlockState state) {
            // The host keeps this in synced data.
            this.blockState = state;
        }
    }
}
