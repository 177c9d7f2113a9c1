/*
 * Queues a fixed number of strikes at once, spaced evenly in time. Each strike independently picks
 * the living entity in range with the highest current health and hits it for flat damage plus a
 * percentage of that health. Strikes share only the caster and ParamValues, so successive strikes
 * may hit different targets.
 */
package com.example.myspellsaddon.spellmaker.templates;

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
 * "Hateful Strike": repeated strikes around the caster on the target with the most health in
 * range; each strike deals flat damage plus a percentage of the target's current health on top.
 */
public class HatefulStrikeSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "hateful_strike"; }
    @Override public TemplateCategory category() { return TemplateCategory.BOSS; }
    @Override public String displayName() { return "Hateful Strike"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:damage_indicator", "Strike Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("meleeRange", 5f, "Strike Range Around the Caster"),
                ParamDef.intParam("strikes", 4, "Strikes"),
                ParamDef.intParam("strikeIntervalTicks", 10, "Ticks Between Strikes"),
                ParamDef.floatParam("damage", 10f, "Damage Per Strike"),
                ParamDef.floatParam("bonusPercentOfTargetHealth", 5f, "Bonus Damage (% of the target's current health)")));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:damage_indicator"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // A bound spell override that reports true replaces the whole strike sequence.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // Both the count and the interval are clamped to at least 1, so one strike always gets
        // queued and strikes never share a tick.
        int strikes = Math.max(1, values.getInt("strikes", 4));
        int interval = Math.max(1, values.getInt("strikeIntervalTicks", 10));
        for (int i = 0; i < strikes; i++) {
            // All strikes are queued now, at delays 0, 10, 20 and 30 ticks with the defaults. Only
            // the per-strike caster check below can skip any of them.
            DelayedTaskScheduler.schedule(() -> strike(level, caster, values), i * interval);
        }
    }

    private void strike(ServerLevel level, LivingEntity caster, ParamValues values) {
        // A dead caster skips this strike; later queued strikes still run their own check.
        if (!caster.m_6084_()) return;
        LivingEntity target = null;
        for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, caster.m_20182_(),
                values.getFloat("meleeRange", 5f), caster)) {
            // The strict comparison keeps the first-found entity when health values tie.
            if (target == null || e.m_21223_() > target.m_21223_()) target = e;
        }
        if (target == null) return;

        float base = values.getFloat("damage", 10f);
        // The bonus uses health before this hit. For example, a 200-health target at 5% adds 10,
        // for 10 + 10 = 20 damage with the defaults.
        float bonus = target.m_21223_() * values.getFloat("bonusPercentOfTargetHealth", 5f) / 100f;
        // Clearing hurt-immunity ticks keeps a strike from being absorbed by an earlier hit's
        // immunity window.
        target.f_19802_ = 0;
        SpellMakerUtil.applyDamage(level, caster, caster, target, base + bonus,
                values.getString("school", "irons_spellbooks:evocation"), values);

        // Effects play at 60% of the target's height.
        Vec3 pos = target.m_20182_().m_82520_(0, target.m_20206_() * 0.6, 0);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:damage_indicator"));
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, pos.f_82479_, pos.f_82480_, pos.f_82481_, values, particle);
        }
        SpellMakerUtil.playSoundId(level, pos, "minecraft:entity.player.attack.strong", 1.2f, 0.6f);
    }
}
