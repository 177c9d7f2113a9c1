/*
 * Turns a thrown projectile into a stationary lightning emitter once it hits something. The hit
 * handler freezes it at the hit position, and from then on each server tick re-pins it there and
 * counts ticks. Every zapIntervalTicks it strikes the nearest living entity within zapRange and
 * chains to further unhit entities, drawing a particle beam per jump. It removes itself after
 * durationTicks. configure should run before the projectile is fired; otherwise the field defaults
 * apply and visualItem, particle and beamValues stay null.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class CraftedTeslaRodProjectile extends CraftedVisualProjectile {
    private Item visualItem;
    private ParticleOptions particle;
    private float zapRange = 10.0F;
    private int zapIntervalTicks = 15;
    private int durationTicks = 120;
    private int chainJumps = 2;
    private float chainRange = 6.0F;
    private float chainFalloff = 0.75F;
    private float damage = 6.0F;
    private String school = "irons_spellbooks:lightning";
    private boolean dot;
    private int dotDuration = 60;
    private int dotInterval = 10;
    /**
     * Set once by the first server-side hit and never cleared; it switches tick handling from
     * normal flight to the stationary emitter logic.
     */
    private boolean landed = false;
    /**
     * Anchor position captured at landing; every later tick snaps the entity back to it.
     */
    private Vec3 pos;
    private int ticksAlive = 0;
    /**
     * Whole parameter set kept so beam particle drawing can read its own settings from it.
     */
    private ParamValues beamValues;

    public CraftedTeslaRodProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedTeslaRodProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_TESLA_ROD.get(), shooter, level);
    }

    public void configure(ParamValues values) {
        this.beamValues = values;
        this.zapRange = values.getFloat("zapRange", 10.0F);
        // Clamped to at least 1 because tick uses it as a modulo divisor; 0 would divide by zero.
        this.zapIntervalTicks = Math.max(1, values.getInt("zapIntervalTicks", 15));
        this.durationTicks = Math.max(1, values.getInt("durationTicks", 120));
        // Bounds the chain to 0..8 extra jumps, so one zap hits at most 9 entities.
        this.chainJumps = Math.max(0, Math.min(8, values.getInt("chainJumps", 2)));
        this.chainRange = values.getFloat("chainRange", 6.0F);
        this.chainFalloff = values.getFloat("chainFalloff", 0.75F);
        this.damage = values.getFloat("damage", 6.0F);
        this.school = values.getString("school", "irons_spellbooks:lightning");
        this.dot = values.getBoolean("damageOverTime", false);
        this.dotDuration = values.getInt("dotDurationTicks", 60);
        this.dotInterval = values.getInt("dotTickInterval", 10);
        this.visualItem = SpellMakerUtil.resolveItem(values.getResourceLocation("mainVisual", "minecraft:lightning_rod"));
        SpellMakerUtil.applyVisual(this, this.visualItem, values.getFloat("mainVisualScale", 1.0F));
        this.particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:electric_spark"), visualItem);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_151041_;
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Runs only once and only on the server; the client copy never sets landed, so its tick
        // keeps running the normal flight update.
        if (this.m_9236_().f_46443_ || this.landed) {
            return;
        }
        this.landed = true;
        this.pos = this.m_20182_();
        // Zero velocity, no physics and no gravity together stop the entity from drifting or
        // falling after it lands.
        this.m_20256_(Vec3.f_82478_);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    @Override
    public void m_8119_() {
        if (!this.landed) {
            super.m_8119_();
            return;
        }

        // The parent tick is skipped once landed, so the position is re-applied here every tick.
        this.m_6034_(this.pos.f_82479_, this.pos.f_82480_, this.pos.f_82481_);
        // tickCount is still advanced on both sides even though the parent tick no longer runs.
        this.f_19797_++;
        if (this.m_9236_().f_46443_) {
            return;
        }

        ServerLevel level = (ServerLevel) this.m_9236_();
        this.ticksAlive++;
        LivingEntity owner = this.m_19749_() instanceof LivingEntity l ? l : null;
        // Ambient sparks every 5 ticks around a point 0.4 above the anchor.
        if (this.particle != null && this.ticksAlive % 5 == 0) {
            level.m_8767_(this.particle, this.pos.f_82479_, this.pos.f_82480_ + 0.4, this.pos.f_82481_, 3, 0.1, 0.4, 0.1, 0.02);
        }

        if (this.ticksAlive % this.zapIntervalTicks == 0) {
            LivingEntity target = SpellMakerUtil.findNearestLiving(level, this.pos, this.zapRange, owner);
            if (target != null) {
                List<LivingEntity> hit = new ArrayList<>();
                Vec3 beamStart = this.pos.m_82520_(0.0, 0.5, 0.0);
                float currentDamage = this.damage;
                int jump = 0;
                LivingEntity current = target;
                // jump starts at 0, so the loop runs chainJumps + 1 times unless no next target is
                // found. With damage 6 and falloff 0.75 the hits deal 6, 4.5, then 3.375.
                while (jump <= this.chainJumps && current != null) {
                    // Each beam ends at the target's vertical midpoint, and the next segment
                    // starts from there.
                    Vec3 beamEnd = current.m_20182_().m_82520_(0.0, current.m_20206_() * 0.5, 0.0);
                    if (this.particle != null) {
                        SpellMakerUtil.spawnParticleLineFor(beamValues, level, this.particle, beamStart, beamEnd, 8);
                    }

                    SpellMakerUtil.applyDamage(level, this, owner, current, currentDamage, this.school, this.dot, this.dotDuration, this.dotInterval);
                    // Hit entities are recorded so that later jumps in this zap cannot pick them
                    // again; the list is rebuilt on every zap.
                    hit.add(current);
                    currentDamage *= this.chainFalloff;
                    beamStart = beamEnd;
                    // The next target is searched around the current target's position, not the
                    // rod's, so a chain can spread beyond zapRange.
                    current = this.nearestUnhit(level, current.m_20182_(), this.chainRange, owner, hit);
                    ++jump;
                }
            }
        }

        // Checked after the zap, so a zap falling on the last tick still fires before removal.
        if (this.ticksAlive >= this.durationTicks) {
            this.m_146870_();
        }

    }

    /**
     * Linear scan that keeps the candidate with the smallest squared distance to center. It
     * returns null when every candidate is in skip or none are found, and that null ends the chain
     * loop.
     */
    private LivingEntity nearestUnhit(ServerLevel level, Vec3 center, double range, LivingEntity owner, List<LivingEntity> skip) {
        LivingEntity best = null;
        double bestDistSq = Double.MAX_VALUE;
        for (LivingEntity candidate : SpellMakerUtil.gatherInRadius(level, center, range, owner)) {
            if (skip.contains(candidate)) continue;
            double d = candidate.m_20182_().m_82557_(center);
            if (d < bestDistSq) {
                bestDistSq = d;
                best = candidate;
            }
        }
        return best;
    }
}
