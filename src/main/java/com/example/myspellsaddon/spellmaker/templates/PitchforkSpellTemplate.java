/*
 * Fires a burst of bolt fans around the caster's look direction. cast clamps the burst settings
 * and starts fireBurst, which fires one fan and then schedules itself for the next layer. fireFan
 * spreads the bolts with rotateAroundY, spawns them and starts a watchBoltRange chain for each
 * bolt. Each chain checks once per scheduled tick until its bolt reports m_213877_ or is removed.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Pitchfork — fires a narrow horizontal fan of fast, gravity-free bolts,
 * repeated as a short burst of fans. Each bolt is removed once it travels
 * past the configured range or the caster dies.
 */
public class PitchforkSpellTemplate implements SpellMakerTemplate {
    /**
     * These are upper bounds for fanCount in fireFan and burstCount in cast. The param labels
     * print the same constants.
     */
    private static final int MAX_FAN_COUNT = 9;
    private static final int MAX_BURST_COUNT = 10;

    @Override public String id() { return "pitchfork"; }
    @Override public TemplateCategory category() { return TemplateCategory.BORDERLANDS; }
    @Override public String displayName() { return "Pitchfork"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("boltBlockVisual", "minecraft:iron_nugget", "Bolt Block Visual"),
                ParamDef.particleParam("trailParticle", "minecraft:crit", "Trail Particle"),
                ParamDef.particleParam("burstParticle", "minecraft:crit", "Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("speed", 3.5f, "Bolt Speed (blocks/tick — real sniper-flat)"),
                ParamDef.floatParam("range", 40f, "Bolt Max Range"),
                ParamDef.intParam("fanCount", 5, "Bolts Per Fan (real weapon: 5, must be odd for a true center bolt, capped at " + MAX_FAN_COUNT + ")"),
                ParamDef.floatParam("fanAngleStepDegrees", 2.5f, "Horizontal Angle Between Adjacent Bolts in the Fan"),
                ParamDef.intParam("burstCount", 5, "Fans Fired Per Cast (real weapon's own Dahl 5-round burst, capped at " + MAX_BURST_COUNT + ")"),
                ParamDef.intParam("burstIntervalTicks", 3, "Ticks Between Each Fan in the Burst"),
                ParamDef.floatParam("damage", 4f, "Damage Per Bolt (sniper rounds — no piercing, minimal splash)"),
                ParamDef.floatParam("impactRadius", 0.3f, "Per-Bolt Impact Radius"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // burstCount is clamped to 1..10 and the interval to at least 1. The defaults 5 and 3 fire
        // fans at delays 0, 3, 6, 9 and 12.
        fireBurst(level, caster, params, 0,
                Math.min(MAX_BURST_COUNT, Math.max(1, params.getInt("burstCount", 5))),
                Math.max(1, params.getInt("burstIntervalTicks", 3)));
    }

    private void fireBurst(ServerLevel level, LivingEntity caster, ParamValues params, int layer,
                           int burstCount, int burstIntervalTicks) {
        // A caster failing m_6084_ stops the remaining fans, but bolts already fired keep their
        // own watch chains.
        if (!caster.m_6084_() || layer >= burstCount) return;
        fireFan(level, caster, params);
        DelayedTaskScheduler.schedule(() -> fireBurst(level, caster, params, layer + 1, burstCount, burstIntervalTicks),
                burstIntervalTicks);
    }

    private void fireFan(ServerLevel level, LivingEntity caster, ParamValues params) {
        Vec3 look = caster.m_20154_();
        // The spawn point is computed once per fan as castOrigin plus look.m_82490_(0.5), and
        // every bolt in the fan starts there.
        Vec3 spawn = SpellMakerUtil.castOrigin(caster).m_82549_(look.m_82490_(0.5));
        // fanCount is clamped to 1..9 and speed is floored at 0.05; the angle step and range are
        // used as given.
        int fanCount = Math.min(MAX_FAN_COUNT, Math.max(1, params.getInt("fanCount", 5)));
        float stepDegrees = params.getFloat("fanAngleStepDegrees", 2.5f);
        float speed = Math.max(0.05f, params.getFloat("speed", 3.5f));
        float range = params.getFloat("range", 40f);

        // Offsets are centered on the look direction.
        double centered = -(fanCount - 1) / 2.0;
        // For 5 bolts, centered is -2, giving offsets of -5, -2.5, 0, 2.5 and 5 degrees. For 4 it
        // is -1.5, giving ±1.25 and ±3.75 degrees, so no bolt follows look exactly.
        for (int i = 0; i < fanCount; i++) {
            Vec3 heading = rotateAroundY(look, Math.toRadians((centered + i) * stepDegrees));
            CraftedBlockBoltProjectile bolt = new CraftedBlockBoltProjectile(level, caster);
            // Each bolt is configured separately from the same params, and both particles are
            // resolved again for each bolt.
            bolt.configure(params, "boltBlockVisual", "minecraft:iron_nugget");
            bolt.setImpactStats(
                    params.getFloat("damage", 4f),
                    params.getFloat("impactRadius", 0.3f),
                    SpellMakerUtil.resolveParticle(params.getResourceLocation("burstParticle", "minecraft:crit"))
            );
            bolt.m_20242_(true);
            bolt.setTrailParticle(SpellMakerUtil.resolveParticle(
                    params.getResourceLocation("trailParticle", "minecraft:crit")));
            bolt.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
            bolt.m_6686_(heading.f_82479_, heading.f_82480_, heading.f_82481_, speed, 0.0f);
            level.m_7967_(bolt);
            watchBoltRange(level, caster, bolt, spawn, range);
        }
    }

    /**
     * Removes the bolt with m_146870_ once the caster fails m_6084_ or m_82554_ from origin
     * reaches range. Otherwise it checks again with a delay of 1. The first check runs right after
     * spawn, and the chain simply ends if m_213877_ is already true.
     */
    private void watchBoltRange(ServerLevel level, LivingEntity caster, CraftedBlockBoltProjectile bolt,
                                Vec3 origin, float range) {
        if (bolt.m_213877_()) return;
        if (!caster.m_6084_() || bolt.m_20182_().m_82554_(origin) >= range) { bolt.m_146870_(); return; }
        DelayedTaskScheduler.schedule(() -> watchBoltRange(level, caster, bolt, origin, range), 1);
    }

    /**
     * Turns x and z while keeping y, so each heading keeps the look's vertical tilt. For example,
     * (0, 0, 1) turned 90 degrees gives (1, 0, 0).
     */
    private static Vec3 rotateAroundY(Vec3 v, double radians) {
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return new Vec3(v.f_82479_ * cos + v.f_82481_ * sin, v.f_82480_, -v.f_82479_ * sin + v.f_82481_ * cos);
    }
}
