package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A strand of the Needle Weaver Grenade.
 *
 * Each strand flies along its forward direction with a small sinusoidal
 * perpendicular offset (a "weave"). On a living-entity hit it deals a chunk
 * of magic damage and discards. On block hit or lifetime expiry it discards
 * silently.
 */
public class NeedleWeaverStrandProjectile extends ThrowableItemProjectile {

    private static final float DAMAGE = 30.0f;
    /**
     * This cap applies only once the weave is set and only on the server. An unset strand never
     * ages out through this path.
     */
    private static final int MAX_LIFETIME_TICKS = 80;   // 4s
    private static final double WEAVE_RADIUS = 0.6;
    private static final double WEAVE_SPEED = 0.35;

    /** Ticks counted since the weave was set. */
    private int ticksAlive = 0;

    /** Phase offset so strands can weave out of phase with each other. */
    private double phaseOffset = 0.0;

    /** Forward direction, plus right and up vectors perpendicular to it. */
    private Vec3 axisDirection, axisRight, axisUp;

    /** Base speed along the strand's forward direction (m per tick). */
    private double speed = 1.4;

    public NeedleWeaverStrandProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public NeedleWeaverStrandProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.NEEDLE_WEAVER_STRAND.get(), thrower, level);
    }

    /**
     * direction must be non-zero, or normalisation leaves no usable axis.
     */
    public void setWeave(Vec3 direction, double phaseOffset, double speed) {
        this.axisDirection = direction.m_82541_();
        this.phaseOffset = phaseOffset;
        this.speed = speed;

        // When the direction is nearly vertical, crossing it with the up vector would give an
        // almost zero vector, so the x-axis is used as the reference instead.
        Vec3 reference = (Math.abs(axisDirection.f_82480_) > 0.99)
                ? new Vec3(1, 0, 0)
                : new Vec3(0, 1, 0);
        // These two lines build an orthonormal frame: axisRight is perpendicular to the direction,
        // and axisUp is perpendicular to both.
        this.axisRight = axisDirection.m_82537_(reference).m_82541_();
        this.axisUp = axisRight.m_82537_(axisDirection).m_82541_();
    }

    @Override
    protected Item m_7881_() {
        return ModItems.NEEDLE_WEAVER_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        return 0.0f; // no gravity — strands fly straight along the weave
    }

    @Override
    protected void m_5790_(EntityHitResult hitResult) {
        super.m_5790_(hitResult);
        if (!this.m_9236_().f_46443_ && hitResult.m_82443_() instanceof LivingEntity le) {
            Entity thrower = this.m_19749_();
            LivingEntity shooter = thrower instanceof LivingEntity lt ? lt : null;
            le.m_6469_(this.m_269291_().m_269104_(this, shooter), DAMAGE);
            this.m_146870_();
        }
    }

    @Override
    protected void m_6532_(HitResult hitResult) {
        super.m_6532_(hitResult);
        if (!this.m_9236_().f_46443_ && !(hitResult instanceof EntityHitResult)) this.m_146870_();
    }

    @Override
    public void m_8119_() {
        // On the client, or before setWeave, the strand moves with its existing velocity and the
        // tick counter does not advance.
        if (this.m_9236_().f_46443_ || axisDirection == null) {
            super.m_8119_();
            return;
        }

        ticksAlive++;
        // The tick counter is incremented first, so the strand is discarded on its 80th server
        // tick.
        if (ticksAlive >= MAX_LIFETIME_TICKS) {
            this.m_146870_();
            return;
        }

        // Compute the sinusoidal weave offset and update velocity. The vanilla
        // ThrowableProjectile motion integrator does the actual move step.
        double angle = WEAVE_SPEED * ticksAlive + phaseOffset;
        // The unit offset vector rotates in the right/up plane, so the strand corkscrews rather
        // than wiggling in a single plane.
        Vec3 weave = axisRight.m_82490_(Math.cos(angle))
                .m_82549_(axisUp.m_82490_(Math.sin(angle)));
        // Perpendicular weave component mixed into the forward direction.
        Vec3 perpVel = weave.m_82490_(WEAVE_SPEED * WEAVE_RADIUS);

        // Renormalising keeps the total speed equal to speed. A side component of 0.21 tilts the
        // heading by about 12° (atan 0.21) without speeding the strand up.
        m_20256_(axisDirection.m_82549_(perpVel).m_82541_().m_82490_(speed));

        super.m_8119_();
    }
}
