/*
 * Runs a timed combo against a single target. cast picks the nearest living entity in range,
 * excluding the caster, clamps the hit count and the interval, then calls strike for hit 0. strike
 * reschedules itself through DelayedTaskScheduler for each later hit, and every hit re-reads
 * damage and particles from the same ParamValues. The chain ends early once the caster or the
 * target fails m_6084_. The last index swaps to the finisher particle and adds the bonus damage.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Strikes the nearest target in a timed combo whose damage grows with each hit, ending in a bonus-damage finisher.
 */
public class RapidComboChainSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound on hitCount, applied in cast before the chain starts.
     */
    private static final int MAX_HITS = 8;

    @Override public String id() { return "rapid_combo_chain"; }
    @Override public TemplateCategory category() { return TemplateCategory.COMBO; }
    @Override public String displayName() { return "Rapid Combo Chain"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("hitParticle", "minecraft:crit", "Hit Particle"),
                ParamDef.particleParam("finisherParticle", "minecraft:sweep_attack", "Finisher Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 4f, "Target Search Range"),
                ParamDef.intParam("hitCount", 3, "Number of Hits (capped at 8)"),
                ParamDef.intParam("hitIntervalTicks", 5, "Ticks Between Hits"),
                ParamDef.floatParam("baseDamage", 3f, "Base Damage Per Hit"),
                ParamDef.floatParam("damageGrowthPerHit", 1f, "Extra Damage Added Each Successive Hit"),
                ParamDef.floatParam("finisherBonusDamage", 6f, "Bonus Damage on the Final Hit"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, p)) return;
        // The caster is passed as the entity to exclude; with no one in range the spell does
        // nothing.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, entity.m_20182_(), p.getFloat("range", 4f), entity);
        if (target == null) return;
        // hitCount is clamped to 1..8, so 20 becomes 8 and 0 becomes 1; the interval is floored at
        // 1 tick, and counting starts at index 0.
        strike(level, entity, p, target, 0, Math.min(MAX_HITS, Math.max(1, p.getInt("hitCount", 3))), Math.max(1, p.getInt("hitIntervalTicks", 5)));
    }

    private void strike(ServerLevel level, LivingEntity entity, ParamValues p, LivingEntity target, int index, int total, int interval) {
        // Checked on every hit, so once either entity fails m_6084_ no further hits are scheduled.
        if (!entity.m_6084_() || !target.m_6084_()) return;
        String school = p.getString("school", "irons_spellbooks:evocation");
        // With total 1, the only hit is also the finisher and gets the bonus.
        boolean finisher = index == total - 1;
        // Damage grows linearly with index: with the defaults and three hits, the hits deal 3,
        // then 4, then 5 + 6 = 11 on the finisher.
        float damage = p.getFloat("baseDamage", 3f) + p.getFloat("damageGrowthPerHit", 1f) * index;
        if (finisher) damage += p.getFloat("finisherBonusDamage", 6f);

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                p.getResourceLocation(finisher ? "finisherParticle" : "hitParticle",
                        finisher ? "minecraft:sweep_attack" : "minecraft:crit"));
        if (particle != null) {
            // Particles are raised by half of m_20206_ above m_20186_; the finisher sends 14 and
            // the other hits send 8.
            SpellParticles.send(level, particle, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
                    finisher ? 14 : 8, 0.3, 0.3, 0.3, 0.03);
        }
        // The hurt cooldown is cleared, so strikes closer together than it still land in full.
        target.f_19802_ = 0;
        SpellMakerUtil.applyDamage(level, entity, entity, target, damage, school, p);
        // Only schedules while a hit remains; the lambda captures the same target, so the combo
        // does not retarget mid-chain.
        if (index + 1 < total) {
            DelayedTaskScheduler.schedule(() -> strike(level, entity, p, target, index + 1, total, interval), interval);
        }
    }
}
