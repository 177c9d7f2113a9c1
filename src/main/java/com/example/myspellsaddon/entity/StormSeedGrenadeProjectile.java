/*
 * A thrown grenade that, after its first hit, stays at the landing point and calls down a series
 * of lightning bolts at random spots around it. m_6532_ records landedPos and flips
 * ticksSinceLanded from -1 to 0. m_8119_ then stops the parent's flight and pins the grenade to
 * landedPos on every call. When f_46443_ is false, it also counts down ticksUntilNextStrike and
 * calls strike. strike builds a LightningBolt from EntityType.f_20465_, places it, credits a
 * ServerPlayer owner and adds it to the level.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class StormSeedGrenadeProjectile extends ThrowableItemProjectile {

    private static final double RADIUS          = 6.0;
    private static final int    STRIKE_COUNT     = 6;
    private static final int    STRIKE_INTERVAL_TICKS = 10; // 0.5 seconds

    /**
     * Works only as a landed flag: it goes from -1 to 0 and is never incremented.
     */
    private int ticksSinceLanded       = -1;   // -1 = still flying
    /**
     * Starting at 0 fires the first bolt on the first server-side call after landing. After that
     * the counter is reset to 10, the next ten calls lower it to 0, and the eleventh call strikes,
     * so bolts are 11 calls apart.
     */
    private int ticksUntilNextStrike   = 0;
    private int strikesLeft            = STRIKE_COUNT;
    private Vec3 landedPos;

    // ── Constructors ────────────────────────────────────────────────────────────

    public StormSeedGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public StormSeedGrenadeProjectile(Level level, LivingEntity owner) {
        super(ModEntities.STORM_SEED_GRENADE.get(), owner, level);
    }

    // ── Item & gravity ────────────────────────────────────────────────────────────

    @Override
    protected float m_7139_() { return 0.05F; }

    @Override
    protected Item m_7881_() {
        return ModItems.STORM_SEED_GRENADE.get();
    }

    // ── Landing hook ─────────────────────────────────────────────────────────────

    @Override
    protected void m_6532_(HitResult result) {
        // The parent handling runs on every hit, but only the first hit sets landedPos.
        super.m_6532_(result); // Default hit handling

        if (ticksSinceLanded < 0) {
            // First surface contact — begin the storm phase
            ticksSinceLanded = 0;
            landedPos = this.m_20182_();
            // Freeze the projectile at the landing spot
            this.m_20256_(Vec3.f_82478_);
            this.f_19794_ = true;
        }
    }

    // ── Tick loop ────────────────────────────────────────────────────────────────

    @Override
    public void m_8119_() {
        if (ticksSinceLanded < 0) {
            // Still in flight
            super.m_8119_();
            return;
        }

        // Freeze in place after landing
        this.m_6034_(landedPos.f_82479_, landedPos.f_82480_, landedPos.f_82481_);

        if (this.m_9236_().f_46443_) return;

        ServerLevel serverLevel = (ServerLevel) this.m_9236_();

        // Normally unreachable, because the strike branch below removes the grenade as soon as the
        // last strike lands.
        if (strikesLeft <= 0) {
            // All strikes fired — discard
            this.m_146870_();
            return;
        }

        if (ticksUntilNextStrike <= 0) {
            strike(serverLevel);
            strikesLeft--;
            ticksUntilNextStrike = STRIKE_INTERVAL_TICKS;
            // With STRIKE_COUNT 6, removal follows the sixth bolt, 1 + 5 × 11 = 56 server calls
            // after landing.
            if (strikesLeft <= 0) {
                this.m_146870_();
            }
        } else {
            ticksUntilNextStrike--;
        }
    }

    // ── Lightning ────────────────────────────────────────────────────────────────

    private void strike(ServerLevel serverLevel) {
        // Random offset within RADIUS on each horizontal axis
        double offsetX  = (this.f_19796_.m_188500_() - 0.5) * RADIUS * 2;
        double offsetZ  = (this.f_19796_.m_188500_() - 0.5) * RADIUS * 2;
        double strikeX  = landedPos.f_82479_ + offsetX;
        double strikeZ  = landedPos.f_82481_ + offsetZ;

        LightningBolt bolt = EntityType.f_20465_.m_20615_(serverLevel);
        // A null bolt skips this strike, but the caller still decrements strikesLeft, so the
        // strike is lost.
        if (bolt == null) return;

        // Every bolt uses the landing height, not the ground height at the offset spot.
        bolt.m_6027_(strikeX, landedPos.f_82480_, strikeZ);

        // Attribute the strike to the caster
        if (this.m_19749_() instanceof ServerPlayer player) {
            bolt.m_20879_(player);
        }

        serverLevel.m_7967_(bolt);
    }
}
