/*
 * Runs a timed orbit ritual around a point chosen near an enemy's feet. cast fixes that center
 * once and resolves both particles, then starts orbit at step 0. Each step draws two raven bursts
 * on opposite sides of the center, damages at most one living entity in a box around it, and
 * reschedules itself through DelayedTaskScheduler. The final step draws rune spokes and a ring
 * burst, then deals convergence damage over a wider area. The same ParamValues object is captured
 * by every scheduled step, so each step re-reads radius, damage and step settings from it.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class OdinRavenStarfallSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "odin_raven_starfall";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MYTHIC;
    }

    @Override
    public String displayName() {
        return "Odin's Raven Starfall";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.particleParam("ravenParticle", "minecraft:soul_fire_flame", "Raven Particle"),
                ParamDef.particleParam("runeParticle", "minecraft:enchant", "Rune Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("orbitRadius", 5.0F, "Raven Orbit Radius"),
                ParamDef.intParam("orbitSteps", 6, "Orbit Steps"),
                ParamDef.intParam("stepDelayTicks", 8, "Orbit Delay"),
                ParamDef.floatParam("markDamage", 5.0F, "Raven Mark Damage"),
                ParamDef.floatParam("convergenceDamage", 20.0F, "Convergence Damage")
        ));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        // The center is computed once with a reach of 18 and captured by every later step, so the
        // orbit does not follow targets that move afterwards.
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, 18.0F);
        orbit(level, caster, p, center, SpellMakerUtil.resolveParticle(p.getResourceLocation("ravenParticle", "minecraft:soul_fire_flame")), SpellMakerUtil.resolveParticle(p.getResourceLocation("runeParticle", "minecraft:enchant")), 0);
    }

    private void orbit(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center,
                       ParticleOptions raven, ParticleOptions rune, int step) {
        // Once the caster fails this check, the chain stops without rescheduling, so no further
        // marks land and no convergence happens.
        if (!caster.m_6084_()) return;
        double radius = p.getFloat("orbitRadius", 5.0F);
        // Each step advances 60 degrees, so step 3 sits at pi and six steps make one full turn.
        double angle = step * Math.PI / 3.0;
        // a and b mirror each other horizontally around the center. Their heights wobble about 2
        // blocks up at different frequencies; at step 0, a is center+(r, 2, 0) and b is
        // center+(-r, 3, 0).
        Vec3 a = center.m_82520_(Math.cos(angle) * radius, 2.0 + Math.sin(angle * 1.7), Math.sin(angle) * radius);
        Vec3 b = center.m_82520_(-Math.cos(angle) * radius, 2.0 + Math.cos(angle * 1.4), -Math.sin(angle) * radius);
        if (raven != null) {
            SpellParticles.send(level, raven, a.f_82479_, a.f_82480_, a.f_82481_, 35, 0.3, 0.3, 0.3, 0.02);
            SpellParticles.send(level, raven, b.f_82479_, b.f_82480_, b.f_82481_, 35, 0.3, 0.3, 0.3, 0.02);
        }
        // The box spans the orbit radius horizontally, from 3 below to 5 above the center. It
        // excludes the caster and keeps only entities that pass m_6084_(). findFirst picks one
        // entity in the returned order, so a step marks one entity or none.
        LivingEntity mark = level.m_6443_(LivingEntity.class, new AABB(center.f_82479_ - radius, center.f_82480_ - 3.0, center.f_82481_ - radius, center.f_82479_ + radius, center.f_82480_ + 5.0, center.f_82481_ + radius), entity -> entity != caster && entity.m_6084_()).stream().findFirst().orElse(null);
        if (mark != null) SpellMakerUtil.applyDamage(level, caster, caster, mark, p.getFloat("markDamage", 5.0F), p.getString("school", "irons_spellbooks:ender"), false, 0, 0);
        // The last step is orbitSteps-1, with orbitSteps treated as at least 1. With the defaults
        // (6 steps, 8-tick delay), step 5 converges after five delays, about 40 ticks. A setting
        // of 1 or less converges on step 0. The mark damage above still applies on the final step.
        if (step >= Math.max(1, p.getInt("orbitSteps", 6)) - 1) {
            if (rune != null) {
                // Four spokes at 90-degree intervals start on the orbit circle 1.5 blocks up. Each
                // is drawn as a 16-count path parameterised by t between its ring point and the
                // center.
                for (int i = 0; i < 4; i++) {
                    double ring = i * Math.PI / 2.0;
                    Vec3 ringPoint = center.m_82520_(Math.cos(ring) * radius, 1.5, Math.sin(ring) * radius);
                    BranchingParticleUtil.drawPath(level, rune, t -> ringPoint.m_165921_(center, t), 16);
                }
                SpellParticles.send(level, rune, center.f_82479_, center.f_82480_ + 1.5, center.f_82481_, 180, radius, 1.5, radius, 0.05);
            }
            // Convergence reaches 2 blocks beyond the orbit radius, 7 with the default 5. It still
            // fires when the rune particle failed to resolve.
            BranchingParticleUtil.damageArea(level, caster, center, radius + 2.0, p.getFloat("convergenceDamage", 20.0F), p.getString("school", "irons_spellbooks:ender"));
            return;
        }
        // The delay is clamped to at least one tick, so a 0 or negative setting cannot reschedule
        // with no delay.
        DelayedTaskScheduler.schedule(() -> orbit(level, caster, p, center, raven, rune, step + 1), Math.max(1, p.getInt("stepDelayTicks", 8)));
    }
}
