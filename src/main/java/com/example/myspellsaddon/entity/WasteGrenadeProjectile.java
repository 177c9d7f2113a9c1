package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;
import com.example.myspellsaddon.registry.ModParticles;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Waste Grenade — explodes right after it first hits something, dealing
 * 25 ❤, then leaves a lingering toxic gas zone that poisons anything
 * standing in it.
 *
 * Two phases:
 *   1. Fly until the first hit (ThrowableItemProjectile default).
 *   2. Freeze in place, explode once, then hang around for
 *      ZONE_DURATION_TICKS and every ZONE_TICK_INTERVAL ticks poison
 *      the entities inside the zone.
 */
public class WasteGrenadeProjectile extends ThrowableItemProjectile {

    /** 25 ❤ = 50 HP. */
    private static final float EXPLOSION_DAMAGE = 50f;
    /**
     * The same radius sizes the blast and the square damage box, so damage reaches corners up to
     * about 6.9 blocks out (4 × √3), beyond a sphere of 4.
     */
    private static final float EXPLOSION_RADIUS = 4f;

    /** Lingering zone radius + how long it hangs in the world. */
    private static final double ZONE_RADIUS = 5;
    private static final int ZONE_DURATION_TICKS = 120;  // 6 seconds

    /** Poison refresh interval and duration. */
    private static final int ZONE_TICK_INTERVAL = 20; // poke every 1s
    /**
     * Longer than the 20-tick pulse interval, so Poison is refreshed before it runs out and stays
     * on continuously while an entity remains inside.
     */
    private static final int POISON_APPLY_DURATION_TICKS = 30; // 1.5s

    // -----------------------------------------------------------------
    // State
    // -----------------------------------------------------------------

    private int fuseTicks = -1;      // -1 = still flying
    private boolean hasExploded = false;
    /**
     * Counts down once per landed server tick; 120 ticks gives 120 ticks of zone life, including
     * the tick that explodes.
     */
    private int zoneTicksLeft = ZONE_DURATION_TICKS;
    /**
     * Starts at zero, so the first poison pulse comes 20 ticks after landing, not on the explosion
     * tick.
     */
    private int ticksSinceZoneTick = 0;
    private Vec3 landedPos;

    public WasteGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type,
                                  Level level) {
        super(type, level);
    }

    public WasteGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.WASTE_GRENADE.get(), thrower, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.WASTE_GRENADE.get();
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Freeze the projectile in place as soon as it touches something.
        if (fuseTicks < 0) {
            fuseTicks = 0;
            landedPos = m_20182_();
            m_20256_(Vec3.f_82478_);
            // Set together with zero velocity so the frozen grenade is not pushed or stopped by
            // terrain while it lingers.
            f_19794_ = true;
        }
    }

    @Override
    public void m_8119_() {
        if (fuseTicks < 0) {
            // Phase 1: fly normally
            super.m_8119_();
            return;
        }

        // Phase 2: landed; blow once, then linger as a gas zone.
        this.m_6034_(landedPos.f_82479_, landedPos.f_82480_, landedPos.f_82481_);

        // Damage, poison and removal happen only on the server; the client just keeps the position
        // pinned.
        if (m_9236_().f_46443_) return;
        ServerLevel sl = (ServerLevel) m_9236_();

        // The flag keeps the blast to a single tick, however long the zone lingers.
        if (!hasExploded) {
            hasExploded = true;
            explode(sl);
        }

        // Zone tick
        ticksSinceZoneTick++;
        if (ticksSinceZoneTick >= ZONE_TICK_INTERVAL) {
            ticksSinceZoneTick = 0;
            applyZoneTick(sl);
        }

        zoneTicksLeft--;
        // Removal happens on the last counted tick; with 120 ticks and pulses every 20, the zone
        // poisons 6 times.
        if (zoneTicksLeft <= 0) {
            m_146870_();
        }
    }

    /**
     * Initial blast. Big immediate damage to anyone in the radius.
     */
    private void explode(ServerLevel sl) {
        double x = landedPos.f_82479_;
        double y = landedPos.f_82480_;
        double z = landedPos.f_82481_;

        // Explosion with no block interaction, used for its blast visuals and vanilla
        // knockback/damage; the flat 50 below is dealt on top of it.
        sl.m_255391_(this, x, y, z, EXPLOSION_RADIUS, false,
                Level.ExplosionInteraction.NONE);

        // Flat AoE damage to everyone in the radius except the thrower.
        var attacker = (m_19749_() instanceof LivingEntity le) ? le : null;
        DamageSource src = m_269291_().m_269036_(this, attacker);
        AABB box = new AABB(x - EXPLOSION_RADIUS, y - EXPLOSION_RADIUS,
                z - EXPLOSION_RADIUS,
                x + EXPLOSION_RADIUS, y + EXPLOSION_RADIUS,
                z + EXPLOSION_RADIUS);
        for (LivingEntity e : sl.m_6443_(LivingEntity.class, box,
                e -> e != attacker)) {
            e.f_19802_ = 0;
            e.m_6469_(src, EXPLOSION_DAMAGE);
        }
    }

    /**
     * Called every ZONE_TICK_INTERVAL ticks while the cloud lingers.
     * Applies Poison to everything inside the box.
     */
    private void applyZoneTick(ServerLevel sl) {
        double x = landedPos.f_82479_;
        double y = landedPos.f_82480_;
        double z = landedPos.f_82481_;

        // Scatter toxic gas particles across the zone.
        for (int i = 0; i < 16; i++) {
            // Random offset in [-5, 5) on X and Z, covering the whole square zone footprint.
            double ox = (f_19796_.m_188500_() - 0.5) * ZONE_RADIUS * 2;
            double oz = (f_19796_.m_188500_() - 0.5) * ZONE_RADIUS * 2;
            // Particles sit just above the landing height; the poison box still reaches 5 blocks
            // up and down.
            sl.m_8767_(ModParticles.TOXIC_GAS.get(), x + ox, y + 0.1, z + oz,
                    1, 0, 0, 0, 0);
        }

        var attacker = (m_19749_() instanceof LivingEntity le) ? le : null;
        // Same square-box check as the blast: corners reach about 8.7 blocks from the centre.
        AABB box = new AABB(x - ZONE_RADIUS, y - ZONE_RADIUS, z - ZONE_RADIUS,
                x + ZONE_RADIUS, y + ZONE_RADIUS, z + ZONE_RADIUS);
        for (LivingEntity e : sl.m_6443_(LivingEntity.class, box,
                e -> e != attacker)) {
            e.m_7292_(new MobEffectInstance(MobEffects.f_19614_,
                    POISON_APPLY_DURATION_TICKS, 0, false, true));
        }
    }
}
