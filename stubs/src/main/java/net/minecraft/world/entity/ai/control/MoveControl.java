// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Moves a mob toward a wanted point at a speed (a factor of its movement speed attribute). */
public class MoveControl {
    protected final Mob f_24974_;
    protected double f_24975_;
    protected double f_24976_;
    protected double f_24977_;
    protected double f_24978_;
    private boolean wanted;

    public MoveControl(Mob mob) {
        this.f_24974_ = mob;
    }

    public void m_6849_(double x, double y, double z, double speed) {
        this.f_24975_ = x;
        this.f_24976_ = y;
        this.f_24977_ = z;
        this.f_24978_ = speed;
        this.wanted = true;
    }

    public void stop() {
        wanted = false;
    }

    /** Sets the mob's horizontal motion toward the wanted point (vertical too when it flies). */
    public void m_8126_() {
        if (!wanted) return;
        double dx = f_24975_ - f_24974_.m_20185_(), dy = f_24976_ - f_24974_.m_20186_(), dz = f_24977_ - f_24974_.m_20189_();
        double dist = Math.sqrt(dx * dx + dz * dz + (flies() ? dy * dy : 0));
        if (dist < 0.1) {
            wanted = false;
            return;
        }
        double speed = f_24978_ * f_24974_.m_6113_() * 0.3;
        double step = Math.min(speed, dist);
        net.minecraft.world.phys.Vec3 v = f_24974_.m_20184_();
        // Sets velocity directly; the host sets forward speed and turns at most 90 degrees a tick.
        f_24974_.m_20334_(dx / dist * step, flies() ? dy / dist * step : v.f_82480_, dz / dist * step);
        f_24974_.m_146922_((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
    }

    protected boolean flies() {
        return false;
    }
}
