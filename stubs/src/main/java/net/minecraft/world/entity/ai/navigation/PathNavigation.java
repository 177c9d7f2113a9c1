// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Walks a mob in a straight line toward a point or an entity until it gets there or is stopped. */
public class PathNavigation {
    protected final Mob f_26494_;
    private Entity targetEntity;
    private double targetX;
    private double targetY;
    private double targetZ;
    private double speed;
    private boolean active;

    public PathNavigation(Mob mob) {
        this.f_26494_ = mob;
    }

    /**
     * Always returns true; the host builds a path here and returns false when it finds none.
     */
    public boolean m_26519_(double x, double y, double z, double speed) {
        this.targetEntity = null;
        this.targetX = x;
        this.targetY = y;
        this.targetZ = z;
        this.speed = speed;
        this.active = true;
        return true;
    }

    public boolean m_5624_(Entity target, double speed) {
        m_26519_(target.m_20185_(), target.m_20186_(), target.m_20189_(), speed);
        this.targetEntity = target;
        return true;
    }

    public void m_26573_() {
        active = false;
        targetEntity = null;
        f_26494_.m_21566_().stop();
    }

    public void m_7638_() {
        if (!active) return;
        // Follows the entity's current position each tick, which the host's path to an entity does
        // not.
        if (targetEntity != null) {
            if (!targetEntity.m_6084_()) {
                m_26573_();
                return;
            }
            targetX = targetEntity.m_20185_();
            targetY = targetEntity.m_20186_();
            targetZ = targetEntity.m_20189_();
        }
        double dx = targetX - f_26494_.m_20185_(), dz = targetZ - f_26494_.m_20189_();
        double reach = Math.max(0.5, f_26494_.m_20205_());
        if (dx * dx + dz * dz < reach * reach) {
            active = false;
            return;
        }
        f_26494_.m_21566_().m_6849_(targetX, targetY, targetZ, speed);
    }
}
