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

/**
 * After the first landing, it hops every HOP_INTERVAL_TICKS and fires a ring of bolts each time.
 * Each ring is rotated from the last. The grenade expires after ACTIVE_DURATION_TICKS once landed.
 */
public class SprinklerGrenadeProjectile extends ThrowableItemProjectile {

    // ── Tuning ────────────────────────────────────────────────────────────────
    /** How long the sprinkler remains active and sprays before expiring. */
    private static final int ACTIVE_DURATION_TICKS = 100;
    /** Ticks between each hop/spray cycle. */
    private static final int HOP_INTERVAL_TICKS    = 20;
    /** Ticks the sprinkler stays airborne during each hop before landing. */
    private static final int HOP_AIRBORNE_TICKS    = 8;
    /** Vertical velocity for each hop. */
    private static final double HOP_STRENGTH       = 0.55;
    /** MagicMissileBolt projectiles fired per spray cycle. */
    private static final int BOLTS_PER_SPRAY       = 6;
    /** Speed of each bolt fired in the spray. */
    private static final double BOLT_SPEED         = 0.9;
    /** Angle rotation between successive spray cycles (gives sweeping-sprinkler feel). */
    private static final float ROTATION_PER_HOP_DEGREES = 47.0F;
    /** Visual spin speed after landing, in degrees per tick. */
    private static final float IDLE_SPIN_DEGREES_PER_TICK = 9.0F;

    // ── State ─────────────────────────────────────────────────────────────────
    private boolean landed             = false;
    private int activeTicks            = 0;
    private int ticksSinceLastHop      = 0;
    private int hopAirborneTicksLeft   = 0;
    /**
     * This accumulates without bound; only its value modulo 2π matters for the bolt angles.
     */
    private double sprayRotationRadians = 0.0D; // accumulates as the sprinkler rotates
    /** Resting position set on first ground-touch; hops always return here. */
    private Vec3 restPos               = null;

    public SprinklerGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public SprinklerGrenadeProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.SPRINKLER_GRENADE.get(), shooter, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.SPRINKLER_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        return 0.06F; // mild gravity
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // landed and restPos are set only on the server, so on the client the tick logic after the
        // landed check never runs.
        if (!this.m_9236_().f_46443_ && !this.landed) {
            this.landed = true;
            // The hit location is used as restPos, so every later hop returns to the exact impact
            // point.
            this.restPos = result.m_82450_();
            // Snap to surface and freeze
            this.m_6034_(this.restPos.f_82479_, this.restPos.f_82480_, this.restPos.f_82481_);
            this.m_20256_(Vec3.f_82478_);
            this.f_19794_ = true;
        }
    }

    @Override
    public void m_8119_() {
        // The inherited tick keeps running even after landing; it is what moves the grenade upward
        // during a hop.
        super.m_8119_(); // handles flight trajectory while pre-landing

        if (!this.landed) return;

        // Idle visual spin
        this.m_146922_(this.m_146908_() + IDLE_SPIN_DEGREES_PER_TICK);

        if (this.m_9236_().f_46443_) return;

        ServerLevel level = (ServerLevel) this.m_9236_();
        ++this.activeTicks;

        // Expire after active duration
        if (this.activeTicks >= ACTIVE_DURATION_TICKS) {
            this.m_146870_();
            return;
        }

        // ── Hop airborne counting ─────────────────────────────────────────
        if (this.hopAirborneTicksLeft > 0) {
            --this.hopAirborneTicksLeft;
            if (this.hopAirborneTicksLeft == 0) {
                // Land back at rest position and freeze
                this.m_6034_(this.restPos.f_82479_, this.restPos.f_82480_, this.restPos.f_82481_);
                this.m_20256_(Vec3.f_82478_);
                // noPhysics is turned off only while airborne, and it is restored here when the
                // hop ends.
                this.f_19794_ = true;
            }
            return;
        }

        // Resting on ground — hold position
        this.m_6034_(this.restPos.f_82479_, this.restPos.f_82480_, this.restPos.f_82481_);
        this.m_20256_(Vec3.f_82478_);

        // ── Hop cycle trigger ─────────────────────────────────────────────
        ++this.ticksSinceLastHop;
        if (this.ticksSinceLastHop >= HOP_INTERVAL_TICKS) {
            this.ticksSinceLastHop = 0;
            this.hopAndSpray(level);
        }
    }

    /** Launches the sprinkler upward and fires a ring of bolts around it. */
    private void hopAndSpray(ServerLevel level) {
        // Small hop upward
        this.f_19794_ = false;
        this.m_20334_(0.0D, HOP_STRENGTH, 0.0D);
        this.hopAirborneTicksLeft = HOP_AIRBORNE_TICKS;

        double rx = this.restPos.f_82479_;
        double ry = this.restPos.f_82480_ + 0.3D; // fire from just above the rest position
        double rz = this.restPos.f_82481_;

        for (int i = 0; i < BOLTS_PER_SPRAY; ++i) {
            // The ring is evenly spaced at 60 degrees. Each cycle it is offset by a further 47
            // degrees, so successive rings do not line up.
            double angle = Math.PI * 2.0D / BOLTS_PER_SPRAY * i + this.sprayRotationRadians;
            double dx = Math.cos(angle);
            double dz = Math.sin(angle);

            MagicMissileBoltProjectile bolt = new MagicMissileBoltProjectile(
                    this.m_9236_(),
                    this.m_19749_() instanceof LivingEntity le ? le : null);
            bolt.m_6034_(rx, ry, rz);
            // The small upward component gives the bolts a slight lift as they leave.
            bolt.m_20334_(dx * BOLT_SPEED, 0.05D, dz * BOLT_SPEED);
            level.m_7967_(bolt);
        }

        // Rotate spray direction for next cycle
        this.sprayRotationRadians += Math.toRadians(ROTATION_PER_HOP_DEGREES);
    }
}
