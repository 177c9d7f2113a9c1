/*
 * Models a thrown item that, on its first impact, pins itself to the hit point and for a fixed
 * span hops in place, firing a ring of MagicMissileBoltProjectile entities on each hop. m_6532_
 * records restPos and sets landed. Until then m_8119_ only runs the parent logic. Afterwards it
 * counts activeTicks and alternates between holding at restPos and an airborne phase started by
 * hopAndSpray. With the constants shown, hops fall at activeTicks 20, 48 and 76, giving three
 * sprays of six bolts before removal at 100.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class BouncingBettyProjectile extends ThrowableItemProjectile {

    /**
     * Lifetime is counted from landing, not from the throw, since activeTicks only advances once
     * landed is set.
     */
    private static final int ACTIVE_DURATION_TICKS = 100; // 5 seconds
    /**
     * Grounded calls needed between hops. The counter pauses while airborne, so after the first
     * hop, hops are 20 + 8 = 28 calls apart.
     */
    private static final int HOP_INTERVAL_TICKS = 20; // 1 second floor time before hopping
    private static final int HOP_AIRBORNE_TICKS = 8; // ticks spent in the air after each hop
    private static final double HOP_STRENGTH = 0.55D;
    private static final int BOLTS_PER_SPRAY = 6;
    private static final double BOLT_SPEED = 0.9D;

    private boolean landed = false;
    private int activeTicks = 0;
    private int ticksSinceLastHop = 0;
    private int hopAirborneTicksLeft = 0;
    /**
     * Null until the first hit. m_8119_ returns before reading it while landed is false, so every
     * read sees the recorded hit point.
     */
    private Vec3 restPos = null;

    public BouncingBettyProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public BouncingBettyProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.BOUNCING_BETTY.get(), shooter, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.BOUNCING_BETTY.get();
    }

    @Override
    protected float m_7139_() {
        return 0.06F;
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // The landed guard keeps later hits from moving restPos. super runs first so the parent
        // handling still happens for every hit.
        if (m_9236_().f_46443_ || landed) return;

        landed = true;
        Vec3 hitPoint = result.m_82450_();
        restPos = hitPoint;
        m_6034_(hitPoint.f_82479_, hitPoint.f_82480_, hitPoint.f_82481_);
        m_20256_(Vec3.f_82478_);
        // f_19794_ is set here and cleared only by hopAndSpray, then set again when the airborne
        // countdown reaches zero.
        f_19794_ = true;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!landed || m_9236_().f_46443_) return;

        ServerLevel serverLevel = (ServerLevel) m_9236_();
        activeTicks++;

        // Checked before the hop logic, so at activeTicks 100 the entity is removed even mid-hop,
        // and a hop that would fall at 104 never happens.
        if (activeTicks >= ACTIVE_DURATION_TICKS) {
            m_146870_();
            return;
        }

        // While the countdown runs the position is not pinned, so the velocity set by hopAndSpray
        // carries the entity up. At zero it jumps straight back to restPos instead of falling.
        if (hopAirborneTicksLeft > 0) {
            hopAirborneTicksLeft--;
            if (hopAirborneTicksLeft == 0) {
                // Landing — instantly snap back to rest position.
                m_6034_(restPos.f_82479_, restPos.f_82480_, restPos.f_82481_);
                m_20256_(Vec3.f_82478_);
                f_19794_ = true;
            }
        } else {
            // Hold position on the ground.
            m_6034_(restPos.f_82479_, restPos.f_82480_, restPos.f_82481_);
            m_20256_(Vec3.f_82478_);

            // Counted only on grounded calls. hopAndSpray runs after the hold above, so the hop
            // velocity it sets is not replaced by the m_20256_ call on this same call.
            ticksSinceLastHop++;
            if (ticksSinceLastHop >= HOP_INTERVAL_TICKS) {
                ticksSinceLastHop = 0;
                hopAndSpray(serverLevel);
            }
        }
    }

    private void hopAndSpray(ServerLevel serverLevel) {
        // Hop up, stay airborne briefly, then land back on the same spot.
        f_19794_ = false;
        m_20334_(0, HOP_STRENGTH, 0);
        hopAirborneTicksLeft = HOP_AIRBORNE_TICKS;

        // Radiate a ring of magic missile bolts from the rest position.
        double cx = restPos.f_82479_;
        // Bolts start 0.3 above the rest point rather than at the current position, so every hop's
        // ring has the same origin.
        double cy = restPos.f_82480_ + 0.3D;
        double cz = restPos.f_82481_;

        for (int i = 0; i < BOLTS_PER_SPRAY; i++) {
            // Six bolts are spaced 60 degrees apart, plus a random offset scaled by 0.3 radians.
            // For example, i = 2 aims at 120 degrees plus that jitter, with dx and dz on the
            // horizontal plane.
            double angle = (2 * Math.PI / BOLTS_PER_SPRAY) * i
                    + f_19796_.m_188500_() * 0.3D;
            double dx = Math.cos(angle);
            double dz = Math.sin(angle);

            // Bolts take the thrower as owner when m_19749_ is a LivingEntity, otherwise null.
            MagicMissileBoltProjectile bolt = new MagicMissileBoltProjectile(
                    m_9236_(),
                    m_19749_() instanceof LivingEntity l ? l : null);
            bolt.m_6034_(cx, cy, cz);
            // Horizontal speed 0.9 along the chosen direction, with a slight 0.05 upward
            // component.
            bolt.m_20334_(dx * BOLT_SPEED, 0.05D, dz * BOLT_SPEED);
            serverLevel.m_7967_(bolt);
        }
    }
}
