/*
 * Turns a thrown grenade into a stationary turret that shoots beams at nearby living entities.
 * Until the first hit it flies as a normal thrown item with light gravity; the hit handler then
 * records the landing point, stops motion and sets the no-physics flag. From then on the tick pins
 * the entity to that point and, on the server only, counts active ticks and shot intervals,
 * calling fireShot when an interval elapses. The pod is discarded when either the active duration
 * or the shot count is reached.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Laser Pod Grenade. A short-lived sniper node: falls under gravity in
 * flight, then holds still at the impact point and, every
 * {@value #SHOT_INTERVAL_TICKS} ticks for up to
 * {@value #ACTIVE_DURATION_TICKS} ticks, fires a piercing beam at the nearest
 * LivingEntity within {@value #SEARCH_RADIUS} blocks, up to
 * {@value #SHOT_COUNT} shots. Each beam damages every entity along the
 * straight line toward the target.
 */
public class LaserPodGrenadeProjectile extends ThrowableItemProjectile {

    private static final int ACTIVE_DURATION_TICKS = 160;
    private static final int SHOT_INTERVAL_TICKS = 40;
    private static final int SHOT_COUNT = 4;
    private static final double SEARCH_RADIUS = 10.0;
    private static final float DAMAGE_PER_SHOT = 15.0f;

    /**
     * -1 means still in flight; the hit handler sets it to 0, and the tick uses its sign to choose
     * flight or turret mode.
     */
    private int ticksSinceLanded = -1;
    private int activeTicks = 0;
    private int ticksSinceShot = 0;
    private int shotsFired = 0;
    private Vec3 landedPos;

    public LaserPodGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public LaserPodGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.LASER_POD_GRENADE.get(), thrower, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.LASER_POD_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        // Light gravity, so the throw arcs gently before landing.
        return 0.05f;
    }

    @Override
    protected void m_6532_(HitResult hitResult) {
        super.m_6532_(hitResult);
        // Only the first hit records the landing point; later hits leave it unchanged.
        if (ticksSinceLanded >= 0) return;
        ticksSinceLanded = 0;
        landedPos = m_20182_();
        m_20256_(Vec3.f_82478_);
        // The no-physics flag stops the grounded pod from colliding or being pushed further.
        this.f_19794_ = true;
    }

    @Override
    public void m_8119_() {
        if (ticksSinceLanded < 0) {
            super.m_8119_();
            return;
        }
        // Re-setting the position every tick keeps the pod at the landing point.
        this.m_6034_(landedPos.f_82479_, landedPos.f_82480_, landedPos.f_82481_);
        if (m_9236_().f_46443_) {
            return;
        }
        ServerLevel serverLevel = (ServerLevel) m_9236_();

        activeTicks++;
        // The duration check runs before the shot logic, so with 160 ticks and a 40-tick interval,
        // shots fire at active ticks 40, 80 and 120, and tick 160 discards the pod without firing.
        if (activeTicks >= ACTIVE_DURATION_TICKS || shotsFired >= SHOT_COUNT) {
            m_146870_();
            return;
        }

        ticksSinceShot++;
        if (ticksSinceShot >= SHOT_INTERVAL_TICKS) {
            ticksSinceShot = 0;
            fireShot(serverLevel);
            // The count rises even when fireShot finds no target and returns early, so an empty
            // interval still uses up one of the shots.
            shotsFired++;
        }
    }

    private void fireShot(ServerLevel serverLevel) {
        LivingEntity thrower = (m_19749_() instanceof LivingEntity l) ? l : null;

        // The search box is the pod's own bounding box grown by 10 blocks on every side, so
        // candidates at the box corners can be farther than 10 blocks away.
        AABB searchBox = this.m_20191_().m_82400_(SEARCH_RADIUS);
        List<LivingEntity> candidates = serverLevel.m_6443_(
                LivingEntity.class, searchBox,
                e -> e != thrower && e.m_6084_());
        LivingEntity nearest = null;
        double nearestDist = Double.MAX_VALUE;
        for (LivingEntity e : candidates) {
            // Squared distances give the same nearest entity as true distances without a square
            // root.
            double d = e.m_20280_(this);
            if (d < nearestDist) {
                nearestDist = d;
                nearest = e;
            }
        }
        if (nearest == null) return;

        // The beam starts 0.3 blocks above the landing point and ends at the target's bounding-box
        // center.
        Vec3 start = landedPos.m_82520_(0, 0.3, 0);
        Vec3 end = nearest.m_20191_().m_82399_();

        List<LivingEntity> hit = PiercingBeamUtil.gatherAlongLine(serverLevel, start, end, thrower);
        // Every entity returned for the segment takes the same magic-type damage of 15.
        DamageSource src = m_269291_().m_269425_();
        for (LivingEntity t : hit) {
            t.m_6469_(src, DAMAGE_PER_SHOT);
        }

        // Thirteen particles are placed at t = 0, 1/12, ..., 1 along the beam, so both ends are
        // marked.
        int steps = 12;
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            Vec3 point = start.m_165921_(end, t);
            serverLevel.m_8767_(ParticleTypes.f_123810_,
                    point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.02, 0.02, 0.02, 0.0);
        }
    }
}
