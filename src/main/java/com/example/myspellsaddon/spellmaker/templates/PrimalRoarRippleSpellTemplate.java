/*
 * Grows a wavy ring outward from the caster's cast-time position, damaging and drawing particles
 * at each step. expand draws one ring at the current radius, damages the area, then schedules
 * itself with the radius increased by expansionPerStep, stopping once the next radius would exceed
 * maxRadius. The centre and resolved particles are captured once at cast and passed unchanged
 * through each scheduled call.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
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

/** UNIQUE: a wobbling shockwave that steadily expands outward, damaging everything it sweeps across. */
public class PrimalRoarRippleSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "primal_roar_ripple";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Primal Roar Ripple";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("ringParticle", "minecraft:cloud", "Shockwave Particle"),
                ParamDef.particleParam("dustParticle", "minecraft:poof", "Ground Dust Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("maxRadius", 14.0f, "Max Shockwave Radius"),
                ParamDef.floatParam("expansionPerStep", 1.2f, "Radius Growth Per Step"),
                ParamDef.floatParam("wobbleAmplitude", 0.8f, "Ring Wobble Amplitude"),
                ParamDef.intParam("wobbleFrequency", 8, "Ring Wobble Frequency (Base)"),
                ParamDef.intParam("stepDelayTicks", 2, "Delay Per Expansion Step"),
                ParamDef.floatParam("ringDamage", 4.0f, "Per-Ring Damage")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // The first ring starts at radius 0.5 rather than zero.
        expand(level, caster, values, caster.m_20182_(),
                SpellMakerUtil.resolveParticle(values.getResourceLocation("ringParticle", "minecraft:cloud")),
                SpellMakerUtil.resolveParticle(values.getResourceLocation("dustParticle", "minecraft:poof")),
                0.5);
    }

    private void expand(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center,
                        ParticleOptions ring, ParticleOptions dust, double radius) {
        // When the caster check fails, the ripple stops and no further steps are scheduled.
        if (!caster.m_6084_()) return;
        double maxRadius = values.getFloat("maxRadius", 14.0f);
        double amp = values.getFloat("wobbleAmplitude", 0.8f);
        // Wobble frequency rises as the ring expands.
        double freq = Math.max(1, values.getInt("wobbleFrequency", 8)) * (1.0 + radius / maxRadius);
        // At least 24 points are drawn, and more once the radius passes 4: radius 10 gives 60.
        int points = (int) Math.max(24, radius * 6);
        for (int k = 0; k < points; k++) {
            double theta = (2 * Math.PI * k) / points;
            // The sine term shifts each point inward or outward by up to amp, which is what makes
            // the ring wobble.
            double r = radius + amp * Math.sin(theta * freq);
            Vec3 p = center.m_82520_(Math.cos(theta) * r, 0.3, Math.sin(theta) * r);
            // A ring particle is sent at every second point and dust at every sixth, so dust is
            // sparser than the ring.
            if (ring != null && k % 2 == 0) {
                SpellParticles.send(level, ring, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
            }
            if (dust != null && k % 6 == 0) {
                SpellParticles.send(level, dust, p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.1, 0.05, 0.1, 0.01);
            }
        }
        // Damage uses the plain radius, not the wobbled r used for the particles.
        BranchingParticleUtil.damageArea(level, caster, center, radius,
                values.getFloat("ringDamage", 4.0f), values.getString("school", "irons_spellbooks:nature"));

        // With the defaults, the radii run 0.5, 1.7, … 13.7, which is 12 rings; the next value,
        // 14.9, exceeds 14, so scheduling stops.
        double next = radius + values.getFloat("expansionPerStep", 1.2f);
        if (next > maxRadius) return;
        DelayedTaskScheduler.schedule(() -> expand(level, caster, values, center, ring, dust, next),
                Math.max(1, values.getInt("stepDelayTicks", 2)));
    }
}
