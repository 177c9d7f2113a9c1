// Stand-in for the host class of the same name: only what the mod calls.
package io.redspace.ironsspellbooks.api.util;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Utils {
    /**
     * Whether a ray from the first entity's eyes to the second's eyes passes no block. The
     * stand-in has no shields, so {@code checkForShields} changes nothing.
     */
    public static boolean hasLineOfSight(Level level, Entity from, Entity to, boolean checkForShields) {
        Vec3 start = from.m_146892_();
        Vec3 end = to.m_146892_();
        HitResult hit = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, from));
        return hit.m_6662_() == HitResult.Type.MISS;
    }
}
