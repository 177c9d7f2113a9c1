// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Turns a mob's head toward a point it was told to look at. */
public class LookControl {
    protected final Mob f_24937_;
    private double wantedX;
    private double wantedY;
    private double wantedZ;
    private boolean looking;

    public LookControl(Mob mob) {
        this.f_24937_ = mob;
    }

    /**
     * Ignores both limits, which cap each tick's turn in the host.
     */
    public void m_24960_(Entity target, float maxYaw, float maxPitch) {
        m_24946_(target.m_20185_(), target.m_20188_(), target.m_20189_());
    }

    public void m_24946_(double x, double y, double z) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.looking = true;
    }

    public void m_8128_() {
        if (!looking) return;
        looking = false;
        f_24937_.m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                new net.minecraft.world.phys.Vec3(wantedX, wantedY, wantedZ));
    }
}
