/*
 * A thrown grenade that, on its first server-side hit, anchors at the impact point and becomes a
 * lingering storm: every tick it scatters particles over the area, and every DAMAGE_INTERVAL ticks
 * it damages each living entity inside a cube around the anchor except the thrower. m_6532_ sets
 * landed and anchor, which gate the linger logic in m_8119_; ticksAlive counts only landed server
 * ticks and ends the entity at LINGER_TICKS.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class SquallGrenadeProjectile extends ThrowableItemProjectile {

    // ── Tuning ────────────────────────────────────────────────────────────────
    private static final double RADIUS         = 3.0D;  // blocks, half-extent of the damage box
    /**
     * Counted after landing; the entity is removed on the 100th tick, before that tick's particles
     * or damage.
     */
    private static final int    LINGER_TICKS   = 100;   // 5 seconds
    /**
     * Hits fall on ticksAlive 4, 8, ..., 96: 24 applications, up to 48 damage per target over the
     * storm.
     */
    private static final int    DAMAGE_INTERVAL = 4;    // apply AoE hit every N ticks
    private static final float  DAMAGE_PER_TICK = 2.0F; // one heart per application

    // ── State ─────────────────────────────────────────────────────────────────
    private Vec3   anchor;          // world-space center set on first impact
    private int    ticksAlive = 0;
    private boolean landed    = false;

    public SquallGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public SquallGrenadeProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.SQUALL_GRENADE.get(), shooter, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.SQUALL_GRENADE.get();
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Runs only on the server and only once; the client never sets landed, so its m_8119_
        // returns early after the parent tick.
        if (!this.m_9236_().f_46443_ && !this.landed) {
            this.landed = true;
            this.anchor = result.m_82450_();
            // Freeze the projectile where it landed
            this.m_6034_(this.anchor.f_82479_, this.anchor.f_82480_, this.anchor.f_82481_);
            this.m_20256_(Vec3.f_82478_);
            // With zero velocity and gravity off, the super.m_8119_ call that still runs each tick
            // leaves the grenade at the anchor.
            this.m_20242_(true);
            this.f_19794_ = true;
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_(); // handles in-flight movement pre-landing

        if (!this.landed || this.m_9236_().f_46443_) return;

        ++this.ticksAlive;

        if (this.ticksAlive >= LINGER_TICKS) {
            this.m_146870_();
            return;
        }

        ServerLevel level = (ServerLevel) this.m_9236_();
        double ax = this.anchor.f_82479_, ay = this.anchor.f_82480_, az = this.anchor.f_82481_;

        // Ambient particles scattered above the area for visual feedback
        for (int i = 0; i < 6; ++i) {
            // Offsets span -3 to +3 blocks on X and Z, so particles cover the damage box's
            // footprint, two blocks above the anchor.
            double ox = (this.f_19796_.m_188500_() - 0.5D) * RADIUS * 2.0D;
            double oz = (this.f_19796_.m_188500_() - 0.5D) * RADIUS * 2.0D;
            level.m_8767_(ParticleTypes.f_123761_, ax + ox, ay + 2.0D, az + oz, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        // Apply damage every DAMAGE_INTERVAL ticks
        if (this.ticksAlive % DAMAGE_INTERVAL != 0) return;

        LivingEntity shooter = (this.m_19749_() instanceof LivingEntity s) ? s : null;
        // A 6-block cube centered on the anchor; with no living thrower the filter excludes
        // nobody.
        AABB box = new AABB(ax - RADIUS, ay - RADIUS, az - RADIUS,
                            ax + RADIUS, ay + RADIUS, az + RADIUS);

        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box,
                e -> e != shooter);

        for (LivingEntity target : targets) {
            // Cleared before each hit so applications four ticks apart are not blocked by the
            // target's recent-hit cooldown.
            target.f_19802_ = 0;
            target.m_6469_(this.m_269291_().m_269425_(), DAMAGE_PER_TICK);
        }
    }
}
