package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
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
 * ECHO BOLT — a blast that detonates, then "echoes": re-detonates at the same point a number of times,
 * each repeat weaker, on a tick timer.
 *
 * Driven by {@link DelayedTaskScheduler}: the initial detonation fires immediately, then up to
 * {@code echoCount} repeats follow on a {@code echoIntervalTicks} timer, each hitting nearby foes and
 * decaying in damage. Honors Bound Spell Override.
 */
public class EchoBoltSpellTemplate implements SpellMakerTemplate {
    private static final int MAX_ECHOES = 12; // hard cap so a param can't schedule unbounded work

    @Override public String id() { return "echo_bolt"; }
    @Override public String displayName() { return "Echo Bolt"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:sonic_boom", "Blast Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("aimRange", 20f, "Aim Range"),
                ParamDef.floatParam("blastRadius", 2.5f, "Blast Radius"),
                ParamDef.floatParam("damage", 10f, "First Blast Damage"),
                ParamDef.intParam("echoCount", 4, "Number of Echoes (capped at 12)"),
                ParamDef.intParam("echoIntervalTicks", 12, "Ticks Between Echoes"),
                ParamDef.floatParam("echoFalloff", 0.7f, "Damage Multiplier Per Echo"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:sonic_boom"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 point = DrawnSpellUtil.enemyFeetPoint(level, caster, values.getFloat("aimRange", 20f));
        // Echo count is clamped to 0..12, so 0 gives only the first blast and larger values never
        // schedule more than 12 repeats.
        int echoes = Math.min(MAX_ECHOES, Math.max(0, values.getInt("echoCount", 4)));
        detonate(level, caster, values, point, values.getFloat("damage", 10f), 0, echoes);
    }

    /**
     * One detonation, then — if more echoes remain — schedules the next weaker repeat on a tick timer. The
     * initial strike (echo 0) lands immediately.
     */
    private void detonate(ServerLevel level, LivingEntity caster, ParamValues values,
                          Vec3 point, float damage, int echo, int maxEchoes) {
        // Checked on every echo, so pending repeats fire nothing once the caster is dead.
        if (!caster.m_6084_()) return; // stop the chain once the caster is dead

        float radius = values.getFloat("blastRadius", 2.5f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        // Resolved on each detonation; an unresolvable particle id only skips the visuals, damage
        // still applies.
        ParticleOptions pk = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:sonic_boom"));

        if (pk != null) {
            SpellMakerUtil.sendParticleBurst(level, point.f_82479_, point.f_82480_ + 0.5, point.f_82481_, values, pk);
        }
        for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, point, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, values);
        }

        // Echo 0 is the first blast, so maxEchoes of 4 gives 5 detonations in all.
        if (echo >= maxEchoes) return; // echo chain complete

        // Damage compounds per echo: with 10 and 0.7 the blasts deal 10, 7, 4.9, 3.43, 2.4.
        float nextDamage = damage * values.getFloat("echoFalloff", 0.7f);
        // At least one tick between echoes so a zero or negative interval still waits.
        int interval = Math.max(1, values.getInt("echoIntervalTicks", 12));
        DelayedTaskScheduler.schedule(
                () -> detonate(level, caster, values, point, nextDamage, echo + 1, maxEchoes), interval);
    }
}
