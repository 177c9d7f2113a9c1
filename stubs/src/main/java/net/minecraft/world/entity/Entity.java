// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private Level level;
    private Vec3 position = Vec3.f_82478_;

    public Level m_9236_() {
        return level;
    }

    public Vec3 m_20182_() {
        return position;
    }
}
