package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Each impact explodes and then forks into two children, one generation deeper, until
 * MAX_GENERATION is reached. That gives at most 1 + 2 + 4 = 7 detonations from one throw.
 */
public class SplitterGrenadeProjectile extends ThrowableItemProjectile {

    // Each forked child stores its generation here so children know their tier
    private int generation = 0;

    private static final int MAX_GENERATION = 2;
    private static final float BASE_DAMAGE = 50.0F;
    private static final float BASE_RADIUS = 3.0F;
    /** Speed of child grenades. */
    private static final double CHILD_SPEED = 0.6D;
    /** Half-angle of the Y-fork in degrees — children deviate by ±20° from parent heading. */
    private static final double FORK_ANGLE_DEGREES = 20.0D;

    private boolean hasDetonated = false;

    public SplitterGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public SplitterGrenadeProjectile(Level level, LivingEntity shooter) {
        // When shooter is null the owner stays unset, and the damage source is built without an
        // owner.
        super(ModEntities.SPLITTER_GRENADE.get(), level);
        if (shooter != null) {
            this.m_5602_(shooter);
        }
    }

    /** Called by a parent to mark this entity as a child of the given generation. */
    public void setGeneration(int gen) {
        this.generation = gen;
    }

    @Override
    protected Item m_7881_() {
        return ModItems.SPLITTER_GRENADE.get();
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // hasDetonated guards against a second hit in the same tick, which would fork again and
        // double the children.
        if (!this.m_9236_().f_46443_ && !this.hasDetonated) {
            this.hasDetonated = true;
            this.detonate((ServerLevel) this.m_9236_());
            this.m_146870_();
        }
    }

    // Splitter explodes on any impact — never sticks to entities
    @Override
    protected void m_5790_(EntityHitResult result) {}

    // ── Detonation ────────────────────────────────────────────────────────────

    private float damageForGeneration() {
        // Damage halves with each generation: 50, then 25, then 12.5.
        return (float)(BASE_DAMAGE / Math.pow(2.0, generation));
    }

    private float radiusForGeneration() {
        // Radius shrinks to three quarters each generation: 3.0, then 2.25, then about 1.69.
        return (float)(BASE_RADIUS * Math.pow(0.75, generation));
    }

    private void detonate(ServerLevel level) {
        double ex = this.m_20185_(), ey = this.m_20186_(), ez = this.m_20189_();
        float damage = this.damageForGeneration();
        float radius = this.radiusForGeneration();

        // This explosion uses ExplosionInteraction.NONE, the fire flag is false and the radius is
        // zero, so it only gives sound and particles. The actual hits are applied separately below.
        level.m_255391_(this, ex, ey, ez, 0.0F, false, Level.ExplosionInteraction.NONE);

        LivingEntity shooter = (this.m_19749_() instanceof LivingEntity s) ? s : null;
        DamageSource ds = this.m_269291_().m_269036_(this, shooter);

        // The hit area is a cube of half-width radius, so entities in the corners, beyond the
        // spherical radius, are still hit.
        AABB box = new AABB(ex - radius, ey - radius, ez - radius,
                            ex + radius, ey + radius, ez + radius);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box,
                e -> e != shooter);
        for (LivingEntity t : targets) {
            t.m_6469_(ds, damage);
        }

        if (this.generation < MAX_GENERATION) {
            this.fork(level, shooter);
        }
    }

    // ── Y-fork ────────────────────────────────────────────────────────────────

    private void fork(ServerLevel level, LivingEntity shooter) {
        Vec3 parentVel = this.m_20184_();

        // A near-zero velocity (squared length 0.01 or less) has no usable heading, so the fork
        // falls back to +Z.
        Vec3 parentDir = (parentVel.m_82556_() > 0.01D)
                ? parentVel.m_82541_()
                : new Vec3(0.0D, 0.0D, 1.0D);

        Vec3 leftFork  = rotateYaw(parentDir,  FORK_ANGLE_DEGREES);
        Vec3 rightFork = rotateYaw(parentDir, -FORK_ANGLE_DEGREES);

        this.spawnChild(level, shooter, leftFork);
        this.spawnChild(level, shooter, rightFork);
    }

    private void spawnChild(ServerLevel level, LivingEntity shooter, Vec3 direction) {
        SplitterGrenadeProjectile child = new SplitterGrenadeProjectile(this.m_9236_(), shooter);
        child.setGeneration(this.generation + 1);
        // The small lift keeps the child from hitting the same surface on its first tick.
        child.m_6034_(this.m_20185_(), this.m_20186_() + 0.1D, this.m_20189_());
        // The direction keeps its vertical tilt, so it can be slightly shorter or longer than 1
        // after the yaw rotation. CHILD_SPEED is therefore an approximate speed.
        child.m_20256_(direction.m_82490_(CHILD_SPEED));
        level.m_7967_(child);
    }

    /**
     * Rotates 'dir' around the world-Y axis by 'degrees' without touching its
     * vertical component, so upward/downward tilt is fully preserved.
     */
    private Vec3 rotateYaw(Vec3 dir, double degrees) {
        double rad = Math.toRadians(degrees);
        double cos = Math.cos(rad), sin = Math.sin(rad);
        double nx = dir.f_82479_ * cos - dir.f_82481_ * sin;
        double nz = dir.f_82479_ * sin + dir.f_82481_ * cos;
        return new Vec3(nx, dir.f_82480_, nz);
    }
}
