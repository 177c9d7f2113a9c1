/*
 * Marks a target point with two soul columns and then strikes a ring around it with repeated
 * pulses of area damage. cast picks a point within 16 blocks, resolves two particle types, sends
 * the columns 3 blocks either side along x, and calls weigh with pulse 0. weigh draws a 36-point
 * ring at judgmentRadius, damages the area through BranchingParticleUtil.damageArea, and
 * reschedules itself after pulseDelayTicks with pulse + 1. The last pulse adds a large burst and a
 * second hit of finalDamage at radius + 2. A particle that resolves to null only skips its
 * drawing, never the damage.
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
import net.minecraft.world.phys.Vec3;

/**
 * {@code anubis_soul_judgment} — two pillars of soul particles, then a series of damaging pulses
 * in a ring around the target point, ending in a wider, heavier final judgment.
 */
public class AnubisSoulJudgmentSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "anubis_soul_judgment"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.MYTHIC; }

    @Override
    public String displayName() { return "Anubis' Soul Judgment"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("soulParticle", "minecraft:soul", "Soul Particle"),
                ParamDef.particleParam("chainParticle", "minecraft:soul_fire_flame", "Judgment Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("judgmentRadius", 6.0f, "Judgment Radius"),
                ParamDef.intParam("weighPulses", 4, "Weighing Pulses"),
                ParamDef.intParam("pulseDelayTicks", 12, "Pulse Delay"),
                ParamDef.floatParam("pulseDamage", 4.0f, "Soul Pulse Damage"),
                ParamDef.floatParam("finalDamage", 22.0f, "Final Judgment Damage")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }
        // The search range is fixed at 16 rather than read from a parameter.
        Vec3 judgment = DrawnSpellUtil.enemyFeetPoint(level, caster, 16.0f);
        ParticleOptions soul = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("soulParticle", "minecraft:soul"));
        ParticleOptions gold = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("chainParticle", "minecraft:soul_fire_flame"));

        // When soulParticle resolves to null, both the columns and the final burst are skipped,
        // but the pulses still run.
        if (soul != null) {
            SpellParticles.send(level, soul, judgment.f_82479_ - 3.0, judgment.f_82480_ + 2.0, judgment.f_82481_, 70, 0.4, 1.5, 0.4, 0.02);
            SpellParticles.send(level, soul, judgment.f_82479_ + 3.0, judgment.f_82480_ + 2.0, judgment.f_82481_, 70, 0.4, 1.5, 0.4, 0.02);
        }
        // The first pulse runs synchronously in cast; later pulses are scheduled.
        weigh(level, caster, values, judgment, soul, gold, 0);
    }

    private void weigh(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 judgment,
                       ParticleOptions soul, ParticleOptions gold, int pulse) {
        // If the caster fails m_6084_, the chain stops silently, and the final judgment never
        // lands.
        if (!caster.m_6084_()) {
            return;
        }
        float radius = values.getFloat("judgmentRadius", 6.0f);
        String school = values.getString("school", "irons_spellbooks:ender");
        if (gold != null) {
            for (int i = 0; i < 36; i++) {
                // The 36 points are 10° apart, and the whole ring turns 0.3 rad further with each
                // pulse.
                double ray = i * Math.PI * 2.0 / 36.0 + pulse * 0.3;
                SpellParticles.send(level, gold, judgment.f_82479_ + Math.cos(ray) * radius,
                        judgment.f_82480_ + 1.0, judgment.f_82481_ + Math.sin(ray) * radius, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
        // Every pulse, including the last, deals pulseDamage, so the final pulse hits twice.
        BranchingParticleUtil.damageArea(level, caster, judgment, radius, values.getFloat("pulseDamage", 4.0f), school);

        // With 4 weighPulses, pulses 0 to 3 run and pulse 3 is final. A setting of 1 or less makes
        // pulse 0 final, so a single pulse is followed straight away by the final hit.
        if (pulse >= Math.max(1, values.getInt("weighPulses", 4)) - 1) {
            if (soul != null) {
                SpellParticles.send(level, soul, judgment.f_82479_, judgment.f_82480_ + 2.0, judgment.f_82481_, 180, 3.0, 2.0, 3.0, 0.06);
            }
            // The final hit reaches 2 blocks beyond the pulse radius, 8 blocks with the defaults.
            BranchingParticleUtil.damageArea(level, caster, judgment, radius + 2.0f,
                    values.getFloat("finalDamage", 22.0f), school);
            return;
        }
        // The delay has a floor of 1. With the defaults of 4 pulses 12 ticks apart, the final
        // judgment lands 36 ticks after the cast.
        DelayedTaskScheduler.schedule(() -> weigh(level, caster, values, judgment, soul, gold, pulse + 1),
                Math.max(1, values.getInt("pulseDelayTicks", 12)));
    }
}
