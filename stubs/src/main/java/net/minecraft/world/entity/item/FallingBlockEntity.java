// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** A block that falls; where it lands it becomes that block again (or is lost if it cannot). */
public class FallingBlockEntity extends Entity {
    /** Whether it leaves an item when it cannot be placed where it lands. */
    public boolean f_31943_ = true;
    private BlockState blockState = Blocks.f_50069_.m_49966_();

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    /** Turns the block at {@code pos} into a falling block showing {@code state}, added to the level. */
    public static FallingBlockEntity m_201971_(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity entity = new FallingBlockEntity(EntityType.f_20450_, level);
        entity.blockState = state;
        entity.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        // Always air; Minecraft leaves the block's fluid.
        level.m_46597_(pos, Blocks.f_50016_.m_49966_());
        level.m_7967_(entity);
        return entity;
    }

    public BlockState m_31980_() {
        return blockState;
    }

    /** Falls (0.04 more each tick, unless it has no gravity); on the ground it places its block and is gone. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0, -0.04, 0));
        m_6478_(MoverType.SELF, m_20184_());
        m_20256_(m_20184_().m_82490_(0.98));
        if (m_20096_() && !m_9236_().f_46443_) {
            BlockPos at = m_20183_();
            // Only air is replaced and no item drops, unlike Minecraft.
            if (m_9236_().m_8055_(at).m_60795_()) m_9236_().m_46597_(at, blockState);
            m_146870_();
        }
    }
}
