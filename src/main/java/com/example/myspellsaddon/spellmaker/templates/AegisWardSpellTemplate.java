/*
 * Keeps a hexagonal ward in front of the caster for durationTicks ticks, redrawing it every tick
 * and damaging nearby living entities on a pulse interval. cast passes to follow with elapsed 0
 * unless tryBoundSpellOverride reports it handled the cast. follow then reschedules itself one
 * tick later through DelayedTaskScheduler, carrying the same level, caster and params and a
 * growing elapsed counter. The chain stops once caster.m_6084_() returns false or elapsed reaches
 * the duration. params() lists this template's settings and appends the shared spell-only ones.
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
import net.minecraft.world.phys.Vec3;

// The disc's facing is derived from the caster's look vector every tick, so the ward always
// stays perpendicular to where the caster is facing.
public class AegisWardSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "aegis_ward";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.DEFENSE;
    }

    @Override
    public String displayName() {
        return "Aegis Ward";
    }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList because List.of returns an unmodifiable list and the shared
        // parameters are appended next.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("discParticle", "minecraft:end_rod", "Disc Rim Particle"),
                ParamDef.particleParam("pulseParticle", "minecraft:electric_spark", "Pulse Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("shieldDistance", 2.5f, "Distance From Caster's Eyes"),
                ParamDef.floatParam("shieldRadius", 1.8f, "Shield Disc Radius"),
                ParamDef.intParam("durationTicks", 100, "How Long The Ward Stays Up (ticks)"),
                ParamDef.intParam("pulseIntervalTicks", 10, "Damage Pulse Interval"),
                ParamDef.floatParam("pulseDamage", 4.0f,
                        "Damage Per Pulse To Anything Touching The Disc"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // A true result ends the cast here, so no ward ticks are scheduled.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        follow(level, caster, params, 0);
    }

    // Re-derives the disc's center and facing from the caster's look vector every tick,
    // so aim alone is what moves the shield.
    private void follow(ServerLevel level, LivingEntity caster, ParamValues params, int elapsed) {
        // Checked before anything is drawn, so the chain ends on the first tick where this is
        // false and no further follow is scheduled.
        if (!caster.m_6084_()) return;
        // Clamped to at least 1 so a zero or negative setting still runs one tick; with the
        // default 100, elapsed 0 through 99 run and the call with elapsed 100 returns.
        int duration = Math.max(1, params.getInt("durationTicks", 100));
        if (elapsed >= duration) return;

        // Both values are read from params on every tick rather than captured once in cast.
        double spawnDistance = params.getFloat("shieldDistance", 2.5f);
        double radius = params.getFloat("shieldRadius", 1.8f);

        Vec3 eye = caster.m_146892_();
        Vec3 facing = caster.m_20154_();
        Vec3 center = eye.m_82549_(facing.m_82490_(spawnDistance));

        // Build a basis perpendicular to wherever the caster is facing - the disc always stays
        // flat against the look direction.
        Vec3 worldUp = new Vec3(0.0, 1.0, 0.0);
        // upVec is built from rightVec and facing, so this choice of rightVec sets both rim axes;
        // the fixed (1,0,0) axis is used whenever facing's f_82480_ exceeds 0.98 in magnitude.
        Vec3 rightVec = Math.abs(facing.f_82480_) > 0.98 ? new Vec3(1.0, 0.0, 0.0)
                : facing.m_82537_(worldUp).m_82541_();
        Vec3 upVec = rightVec.m_82537_(facing).m_82541_();

        // Draw the ward's rim as a hexagon outline of 6 particle line segments.
        ParticleOptions discParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("discParticle", "minecraft:end_rod"));
        if (discParticle != null) {
            int sides = 6;
            for (int i = 0; i < sides; i++) {
                // Corner angles step by 60 degrees: i = 0 gives 0 and 60, i = 5 gives 300 and 360,
                // so the last segment ends on the first corner and closes the outline.
                double a1 = i * Math.PI * 2.0 / sides;
                double a2 = (i + 1) * Math.PI * 2.0 / sides;
                // Each corner is built from cos(angle) * radius along rightVec and sin(angle) *
                // radius along upVec; with radius 1.8, corner 0 lies 1.8 along rightVec alone.
                Vec3 p1 = center.m_82549_(rightVec.m_82490_(Math.cos(a1) * radius))
                        .m_82549_(upVec.m_82490_(Math.sin(a1) * radius));
                Vec3 p2 = center.m_82549_(rightVec.m_82490_(Math.cos(a2) * radius))
                        .m_82549_(upVec.m_82490_(Math.sin(a2) * radius));
                SpellMakerUtil.spawnParticleLine(level, discParticle, p1, p2, 3);
            }
        }

        // Pulse damage to anything within the disc radius on its own interval, caster excluded.
        if (elapsed % Math.max(1, params.getInt("pulseIntervalTicks", 10)) == 0) {
            // The interval is clamped to at least 1 so the modulo never divides by zero; with
            // defaults 10 and 100, pulses land at elapsed 0, 10, ..., 90, ten in all, the first on
            // the cast tick.
            ParticleOptions pulseParticle = SpellMakerUtil.resolveParticle(
                    params.getResourceLocation("pulseParticle", "minecraft:electric_spark"));
            if (pulseParticle != null) {
                SpellParticles.send(level, pulseParticle,
                        center.f_82479_, center.f_82480_, center.f_82481_, 14, radius * 0.3, radius * 0.3,
                        radius * 0.3, 0.02);
            }
            // The caster is passed to gatherInRadius, and each entity it returns takes pulseDamage
            // through applyDamage with the full params.
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target,
                        params.getFloat("pulseDamage", 4.0f),
                        params.getString("school", "irons_spellbooks:evocation"), params);
            }
        }

        // Scheduled unconditionally after drawing and damage; only the checks at the top of the
        // next call end the chain.
        DelayedTaskScheduler.schedule(() -> follow(level, caster, params, elapsed + 1), 1);
    }
}
