/*
 * Spawns one projectile just ahead of the caster and then runs a per-tick loop that, while that
 * projectile persists, fires evenly spaced flat rings of smaller projectiles from its current
 * position. cast configures and launches the orb, then calls emitTick directly for tick 0, so the
 * first ring leaves on the cast tick. emitTick reschedules itself one tick later through
 * DelayedTaskScheduler, passing the tick counter, the orb and the fixed cast origin along as
 * arguments. The loop ends when the orb is removed, when the caster check fails, or when the orb
 * is at least orbRange from the cast origin; in the last two cases emitTick removes the orb
 * itself. The orb and every shard share one slow handler, applySlow.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Frozen Orb — one of the unique-effect custom spells. A slow-moving orb
 * carries forward with a configurable block-bolt visual, and emits rings of
 * outward-radiating ice-shard projectiles every few ticks as it travels,
 * leaving a frozen trail behind it. Every hit (orb body or any shard) can
 * apply a configurable slow effect.
 */
public class FrozenOrbSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "frozen_orb"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Frozen Orb"; }

    @Override
    public List<ParamDef> params() {
        // These defaults repeat the fallbacks passed to params.get* in cast, emitShardRing and
        // applySlow, so a changed default must be changed in both places. The list is copied into
        // an ArrayList because List.of is immutable and the shared spell params are appended next.
        List<ParamDef> defs = new ArrayList<>(List.of(
            ParamDef.itemParam("orbBlockVisual", "minecraft:packed_ice", "Orb Block Visual"),
            ParamDef.itemParam("shardBlockVisual", "minecraft:ice", "Shard Block Visual"),
            ParamDef.particleParam("trailParticle", "minecraft:snowflake", "Orb Trail Particle"),
            ParamDef.particleParam("burstParticle", "minecraft:crit", "Impact Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
            ParamDef.floatParam("orbSpeed", 0.6f, "Orb Travel Speed (blocks/tick — slow and deliberate)"),
            ParamDef.floatParam("orbRange", 20.0f, "Orb Max Range"),
            ParamDef.floatParam("orbDamage", 6.0f, "Orb's Own Direct Hit Damage"),
            ParamDef.floatParam("orbImpactRadius", 1.5f, "Orb's Own Direct Hit Radius"),
            ParamDef.intParam("emitIntervalTicks", 6, "Ticks Between Each Shard Ring While Flying"),
            ParamDef.intParam("shardsPerEmit", 6, "Shards Per Ring"),
            ParamDef.floatParam("shardSpeed", 0.9f, "Shard Outward Speed (blocks/tick)"),
            ParamDef.floatParam("shardDamage", 3.0f, "Damage Per Shard"),
            ParamDef.floatParam("shardImpactRadius", 1.0f, "Per-Shard Impact Radius"),
            ParamDef.mobEffectParam("slowEffect", "minecraft:slowness", "Slow Effect on Any Hit (orb or shard)"),
            ParamDef.intParam("slowAmplifier", 1, "Slow Amplifier"),
            ParamDef.intParam("slowDurationTicks", 40, "Slow Duration (ticks)"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When the bound-spell override reports that it handled the cast, nothing below runs: no
        // orb is spawned and no shard loop starts.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        Vec3 direction = caster.m_20154_();
        // The orb starts half a block along direction from the cast origin, and this point stays
        // the fixed reference for the range check in emitTick.
        Vec3 origin = SpellMakerUtil.castOrigin(caster).m_82549_(direction.m_82490_(0.5));
        // A zero or negative setting still launches a moving orb because of the 0.05 floor, while
        // the default 0.6 passes through unchanged.
        float speed = Math.max(0.05f, params.getFloat("orbSpeed", 0.6f));

        CraftedBlockBoltProjectile orb = new CraftedBlockBoltProjectile(level, caster);
        orb.configure(params, "orbBlockVisual", "minecraft:packed_ice");
        orb.setImpactStats(
            params.getFloat("orbDamage", 6.0f),
            params.getFloat("orbImpactRadius", 1.5f),
            SpellMakerUtil.resolveParticle(params.getResourceLocation("burstParticle", "minecraft:crit"))
        );
        orb.m_20242_(true);
        orb.setTrailParticle(SpellMakerUtil.resolveParticle(params.getResourceLocation("trailParticle", "minecraft:snowflake")));
        // The orb's own direct hit applies the same slow.
        orb.setOnDirectHit((targetLevel, target) -> applySlow(target, params));
        orb.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        orb.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, speed, 0.0f);
        level.m_7967_(orb);

        // Self-rescheduling loop that fires a shard ring every
        // `emitIntervalTicks` ticks while the orb is in flight.
        emitTick(level, caster, params, orb, origin, 0, Math.max(1, params.getInt("emitIntervalTicks", 6)));
    }

    /**
     * tick counts steps since the cast, starting at 0. interval is already at least 1 because cast
     * clamps emitIntervalTicks, which keeps tick % interval from dividing by zero.
     */
    private void emitTick(ServerLevel level, LivingEntity caster, ParamValues params,
                          CraftedBlockBoltProjectile orb, Vec3 origin, int tick, int interval) {
        if (orb.m_213877_()) return; // orb already removed
        // Distance is measured from the cast origin, so orbRange caps straight-line travel. At 0.6
        // blocks per tick, a 20-block range is passed after about 34 ticks.
        if (!caster.m_6084_() || orb.m_20182_().m_82554_(origin) >= params.getFloat("orbRange", 20.0f)) {
            orb.m_146870_(); // caster gone or out of range — despawn the orb
            return;
        }
        // Emit a shard ring every `interval` ticks.
        // With interval 6, rings fire on ticks 0, 6, 12 and so on. That is about six rings over a
        // default flight.
        if (tick % interval == 0) {
            // Each ring is centered on the orb's position at this tick, so successive rings are
            // left behind along its path.
            emitShardRing(level, caster, params, orb.m_20182_());
        }
        // The loop is re-queued even on ticks that fire no ring, so the removal and range checks
        // above run every tick.
        DelayedTaskScheduler.schedule(() -> emitTick(level, caster, params, orb, origin, tick + 1, interval), 1);
    }

    private void emitShardRing(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 origin) {
        // The count has a floor of 1 but no upper limit, and shard speed has the same 0.05 floor
        // as the orb.
        int shardCount = Math.max(1, params.getInt("shardsPerEmit", 6));
        float speed = Math.max(0.05f, params.getFloat("shardSpeed", 0.9f));
        for (int i = 0; i < shardCount; i++) {
            // With 6 shards the angles are 0°, 60°, 120° and so on up to 300°. The y component is
            // 0, so every ring lies flat.
            double angle = (Math.PI * 2.0 * i) / shardCount;
            Vec3 dir = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            CraftedBlockBoltProjectile shard = new CraftedBlockBoltProjectile(level, caster);
            shard.configure(params, "shardBlockVisual", "minecraft:ice");
            shard.setImpactStats(
                params.getFloat("shardDamage", 3.0f),
                params.getFloat("shardImpactRadius", 1.0f),
                SpellMakerUtil.resolveParticle(params.getResourceLocation("burstParticle", "minecraft:crit"))
            );
            shard.m_20242_(true);
            // Each shard gets its own callback, but all of them read the same params object, so
            // the orb and the shards apply identical slow settings.
            shard.setOnDirectHit((targetLevel, target) -> applySlow(target, params));
            shard.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
            shard.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed, 0.0f);
            level.m_7967_(shard);
        }
    }

    /**
     * The effect is resolved again on every hit, and a null result applies nothing. Duration is
     * floored at 1 tick and the amplifier at 0, so a saved 0 duration or a negative amplifier
     * still builds a valid instance.
     */
    private void applySlow(LivingEntity target, ParamValues params) {
        MobEffect slow = SpellMakerUtil.resolveMobEffect(params.getResourceLocation("slowEffect", "minecraft:slowness"));
        if (slow == null) return;
        target.m_7292_(new MobEffectInstance(slow,
                Math.max(1, params.getInt("slowDurationTicks", 40)),
                Math.max(0, params.getInt("slowAmplifier", 1)),
                false, true));
    }
}
