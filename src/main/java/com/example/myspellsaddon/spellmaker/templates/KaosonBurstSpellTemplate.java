/*
 * Fires a chain of pulses from the caster, with each pulse scheduling the next and the type
 * alternating between an instant line hit and a launched projectile. cast clamps the count to 1–10
 * and starts at index 0. firePulse fires a beam on even indices and a bolt on odd ones, then
 * reschedules itself. A separate per-tick watcher discards each bolt once it is a range's distance
 * from its start. The chain stops early if the caster is no longer alive.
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

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Kaoson Burst</b> — an alternating run of two distinct pulse types, starting with a
 * beam: <em>beam</em> pulses (instant damage along a line at fire time) and
 * <em>bolt</em> pulses (a traveling projectile that damages what it hits directly).
 * The total pulse count and the interval between pulses are configurable; the pulse
 * count is capped at 10.
 */
public class KaosonBurstSpellTemplate implements SpellMakerTemplate {

    private static final int MAX_PULSES = 10;

    @Override public String id() { return "kaoson_burst"; }
    @Override public TemplateCategory category() { return TemplateCategory.BORDERLANDS; }
    @Override public String displayName() { return "Kaoson Burst"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("boltBlockVisual", "minecraft:amethyst_block", "Bolt Pulse Block Visual"),
                ParamDef.particleParam("beamParticle", "minecraft:electric_spark", "Beam Pulse Particle"),
                ParamDef.particleParam("boltParticle", "minecraft:crit", "Bolt Pulse Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("pulseCount", 4, "Total Pulses, Alternating Beam/Bolt (capped at 10)"),
                ParamDef.intParam("pulseIntervalTicks", 6, "Ticks Between Pulses"),
                ParamDef.floatParam("range", 20.0f, "Range (both pulse types)"),
                ParamDef.floatParam("collisionThickness", 0.5f, "Collision Thickness (both pulse types)"),
                ParamDef.floatParam("beamDamage", 4.0f, "Beam Pulse Damage (instant)"),
                ParamDef.floatParam("boltDamage", 6.0f, "Bolt Pulse Damage (travels, dodgeable)"),
                ParamDef.floatParam("boltSpeed", 1.1f, "Bolt Pulse Speed (blocks/tick)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // A count of 0 becomes 1, and 15 becomes MAX_PULSES.
        firePulse(level, caster, values, 0, Math.min(MAX_PULSES, Math.max(1, values.getInt("pulseCount", 4))));
    }

    private void firePulse(ServerLevel level, LivingEntity caster, ParamValues values, int index, int pulseCount) {
        // The default 4 pulses run as beam, bolt, beam, bolt at ticks 0, 6, 12 and 18.
        if (!caster.m_6084_() || index >= pulseCount) return;
        if (index % 2 == 0) {
            fireBeamPulse(level, caster, values);
        } else {
            fireBoltPulse(level, caster, values);
        }
        // The interval is read again for each pulse and is at least 1 tick.
        int interval = Math.max(1, values.getInt("pulseIntervalTicks", 6));
        DelayedTaskScheduler.schedule(() -> firePulse(level, caster, values, index + 1, pulseCount), interval);
    }

    /**
     * Beam pulse: a straight line from the cast origin along the caster's look direction
     * for the full range, with damage applied instantly to everything found along it via
     * {@link SpellMakerUtil#gatherAlongLine}.
     */
    private void fireBeamPulse(ServerLevel level, LivingEntity caster, ParamValues values) {
        float range = values.getFloat("range", 20.0f);
        // Thickness is floored at 0.05 so the line search always has some width.
        float thickness = Math.max(0.05f, values.getFloat("collisionThickness", 0.5f));
        float damage = values.getFloat("beamDamage", 4.0f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("beamParticle", "minecraft:electric_spark"));

        Vec3 from = SpellMakerUtil.castOrigin(caster);
        // The endpoint uses the look direction at fire time, so each beam follows the caster's
        // current aim.
        Vec3 to = from.m_82549_(caster.m_20154_().m_82490_(range));

        if (particle != null) {
            SpellMakerUtil.spawnParticleLine(level, particle, from, to, 10);
        }
        List<LivingEntity> hit = SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness);
        for (LivingEntity target : hit) {
            // The hurt cooldown is cleared before each beam and bolt hit, so pulses closer
            // together than it still land.
            target.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
    }

    private void fireBoltPulse(ServerLevel level, LivingEntity caster, ParamValues values) {
        Vec3 start = SpellMakerUtil.castOrigin(caster);
        Vec3 look = caster.m_20154_();
        // Speed is floored at 0.05 blocks/tick.
        float boltSpeed = Math.max(0.05f, values.getFloat("boltSpeed", 1.1f));
        float range = values.getFloat("range", 20.0f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        float damage = values.getFloat("boltDamage", 6.0f);

        CraftedBlockBoltProjectile bolt = new CraftedBlockBoltProjectile(level, caster);
        bolt.configure(values, "boltBlockVisual", "minecraft:amethyst_block");
        bolt.setImpactStats(0, 0, null);
        bolt.m_20242_(true);
        bolt.setTrailParticle(SpellMakerUtil.resolveParticle(
                values.getResourceLocation("boltParticle", "minecraft:crit")));
        // The callback captures this pulse's damage, school and caster, and clears the hurt
        // cooldown before each hit.
        bolt.setOnDirectHit((hitLevel, hitTarget) -> {
            hitTarget.f_19802_ = 0;
            SpellMakerUtil.applyDamage(hitLevel, caster, caster, hitTarget, damage, school, values);
        });
        bolt.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        // Launched along the look direction at boltSpeed with zero spread.
        bolt.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, boltSpeed, 0);
        level.m_7967_(bolt);
        // The range watcher starts on the same tick the bolt is spawned.
        watchBoltRange(level, caster, bolt, start, range);
    }

    /**
     * Checks once per tick; watching ends when the caster is no longer alive or the bolt has
     * already been removed.
     */
    private void watchBoltRange(ServerLevel level, LivingEntity caster, CraftedBlockBoltProjectile bolt,
                                Vec3 start, float range) {
        if (!caster.m_6084_() || bolt.m_213877_()) return;
        // Straight-line distance from the start; at speed 1.1 and range 20 the bolt is discarded
        // after about 19 ticks.
        if (bolt.m_20182_().m_82554_(start) >= range) {
            bolt.m_146870_();
            return;
        }
        DelayedTaskScheduler.schedule(() -> watchBoltRange(level, caster, bolt, start, range), 1);
    }
}
