/*
 * Makes a grenade that bounces off blocks and entities, losing speed with each bounce. After each
 * of the first three impacts it rolls one of four equal outcomes: a 1.5x speed burst, arming a
 * 1.5x damage boost, splitting off two sub-grenades angled 25 degrees to each side, or nothing.
 * Impacts, bounces and the roll are handled only where f_46443_ is false, which is where the level
 * is cast to ServerLevel, and all stop once hasExploded is set. The fourth impact or 200 ticks of
 * life calls finalExplode, which damages living entities in a cube around the grenade and removes
 * it.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class DiceRollGrenadeProjectile extends ThrowableItemProjectile {

    /**
     * Applied to each living entity in the cube except the owner, or 52.5 when damageBoostArmed is
     * set.
     */
    private static final float BASE_DAMAGE = 35.0f;
    /**
     * Half-width of an axis-aligned box, so the hit area is a 6-block cube, not a sphere.
     */
    private static final float RADIUS = 3.0f;
    private static final int MAX_BOUNCES = 4;
    /**
     * Fraction of speed kept after each reflection, so a speed of 1.0 becomes 0.55.
     */
    private static final float BOUNCE_RESTITUTION = 0.55f;
    private static final int LIFETIME_TICKS = 200;

    private int bounceCount = 0;
    private int ticksAlive = 0;
    /**
     * Set by roll case 1 and read only in finalExplode; once set, it stays set for all later
     * bounces.
     */
    private boolean damageBoostArmed = false;
    /**
     * Set at the start of finalExplode so later impact and tick calls do nothing.
     */
    private boolean hasExploded = false;

    public DiceRollGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public DiceRollGrenadeProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.DICE_ROLL_GRENADE.get(), shooter, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.DICE_ROLL_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        return 0.06f;
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // super runs before this check, and only the bounce logic is skipped.
        if (m_9236_().f_46443_ || hasExploded) return;

        if (result instanceof BlockHitResult blockHit) {
            // The block face's unit normal, e.g. (0,1,0) when landing on a floor.
            bounceOffSurface(Vec3.m_82528_(blockHit.m_82434_().m_122436_()));
        } else if (result instanceof EntityHitResult) {
            // With the normalized velocity as the normal, v - 2(v·n)n equals -v, so an entity hit
            // sends the grenade straight back at 55% speed.
            bounceOffSurface(m_20184_().m_82541_());
        }
        // Block and entity impacts both count toward MAX_BOUNCES.
        registerBounce((ServerLevel) m_9236_());
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // Do nothing on direct hit.
    }

    /**
     * Reflects v as v - 2(v·n)n, then scales it by BOUNCE_RESTITUTION. For example, v=(0.4,-1,0)
     * against n=(0,1,0) gives (0.4,1,0) and then (0.22,0.55,0). The position is then moved 0.05
     * blocks along n, off the surface.
     */
    private void bounceOffSurface(Vec3 surfaceNormal) {
        Vec3 velocity = m_20184_();
        Vec3 reflected = velocity.m_82546_(surfaceNormal.m_82490_(2 * velocity.m_82526_(surfaceNormal)))
                .m_82490_(BOUNCE_RESTITUTION);
        m_20256_(reflected);
        m_6034_(m_20185_() + surfaceNormal.f_82479_ * 0.05, m_20186_() + surfaceNormal.f_82480_ * 0.05,
                m_20189_() + surfaceNormal.f_82481_ * 0.05);
    }

    /**
     * The fourth call explodes before rolling, so at most three effects ever apply.
     */
    private void registerBounce(ServerLevel level) {
        bounceCount++;

        if (bounceCount >= MAX_BOUNCES) {
            finalExplode(level);
            return;
        }

        int pick = f_19796_.m_188503_(4);
        switch (pick) {
            // Scales the velocity after damping, e.g. 0.55 becomes 0.825.
            case 0 -> m_20256_(m_20184_().m_82490_(1.5));
            case 1 -> damageBoostArmed = true;
            case 2 -> split(level);
            case 3 -> {
            }
        }
    }

    /**
     * The owner is passed as null when it is not a LivingEntity.
     */
    private void split(ServerLevel level) {
        LivingEntity owner = m_19749_() instanceof LivingEntity lo ? lo : null;
        // If the squared speed is 0.01 or less, the code uses +Z so the rotation still has a
        // direction.
        Vec3 base = m_20184_().m_82556_() > 0.01
                ? m_20184_().m_82541_()
                : new Vec3(0, 0, 1);

        double[] offsets = {25, -25};
        for (double angle : offsets) {
            double rad = Math.toRadians(angle);
            double cos = Math.cos(rad);
            double sin = Math.sin(rad);
            // Rotates about the vertical axis and keeps Y. For example, base (0,0,1) at 25 degrees
            // gives about (-0.42,0,0.91), and at -25 degrees about (0.42,0,0.91).
            Vec3 rotated = new Vec3(
                    base.f_82479_ * cos - base.f_82481_ * sin,
                    base.f_82480_,
                    base.f_82479_ * sin + base.f_82481_ * cos);
            MirvSubGrenadeProjectile sub = new MirvSubGrenadeProjectile(m_9236_(), owner);
            sub.m_6034_(m_20185_(), m_20186_(), m_20189_());
            // Sub-grenade speed comes from the normalized direction, not from the parent's current
            // speed.
            sub.m_20256_(rotated.m_82490_(1.0));
            level.m_7967_(sub);
        }
    }

    private void finalExplode(ServerLevel level) {
        hasExploded = true;
        double x = m_20185_(), y = m_20186_(), z = m_20189_();
        // Zero power, no fire and ExplosionInteraction.NONE; all damage comes from the loop below.
        level.m_255391_(this, x, y, z, 0.0f, false, Level.ExplosionInteraction.NONE);

        LivingEntity owner = m_19749_() instanceof LivingEntity lo ? lo : null;
        DamageSource source = m_269291_().m_269036_(this, owner);
        float damage = damageBoostArmed ? BASE_DAMAGE * 1.5f : BASE_DAMAGE;
        AABB area = new AABB(x - RADIUS, y - RADIUS, z - RADIUS, x + RADIUS, y + RADIUS, z + RADIUS);
        // The filter excludes only the owner, so with a null owner nothing is excluded.
        for (LivingEntity hit : level.m_6443_(LivingEntity.class, area, e -> e != owner)) {
            hit.m_6469_(source, damage);
        }
        m_146870_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_ || hasExploded) return;

        // While m_20096_ is true, horizontal velocity drops to 90% each tick and vertical velocity
        // is unchanged.
        if (m_20096_()) {
            Vec3 vel = m_20184_();
            m_20256_(vel.m_82542_(0.9, 1.0, 0.9));
        }

        // Counted only past the early return, so the 200-tick limit ends the grenade even without
        // a fourth bounce.
        ticksAlive++;
        if (ticksAlive >= LIFETIME_TICKS) {
            finalExplode((ServerLevel) m_9236_());
        }
    }
}
