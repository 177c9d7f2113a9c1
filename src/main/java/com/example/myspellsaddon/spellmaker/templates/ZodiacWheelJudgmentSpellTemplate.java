/*
 * Builds a two-phase area spell around a centre point fixed when the cast begins. igniteGlyph
 * handles one of twelve positions spaced 30 degrees apart on a ring: it shows particles there,
 * deals pulse damage, and then schedules itself for the next index. After the twelfth glyph it
 * calls spin immediately. spin redraws a rotated particle ring on each step and, on its last step,
 * deals the slam damage at the centre. Both phases stop silently if the caster is dead, and the
 * resolved particles are also fixed at cast time.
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
 * Zodiac Wheel Judgment (Mythic): twelve glyphs ignite in sequence around the enemy, each pulsing
 * damage; the wheel then spins through one full revolution and ends in a large slam at its centre.
 */
public class ZodiacWheelJudgmentSpellTemplate implements SpellMakerTemplate {

    /**
     * Glyph count; index i sits at angle 2πi/12, so index 3 is at 90 degrees, offset (0, 1.5,
     * radius) from the centre.
     */
    private static final int GLYPHS = 12;

    @Override public String id() { return "zodiac_wheel_judgment"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Zodiac Wheel Judgment"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.particleParam("glyphParticle", "minecraft:enchant", "Glyph Particle"),
                ParamDef.particleParam("wheelParticle", "minecraft:end_rod", "Wheel Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:holy", "School"),
                ParamDef.floatParam("wheelRadius", 8.0F, "Wheel Radius"),
                ParamDef.floatParam("glyphPulseDamage", 3.5F, "Glyph Pulse Damage"),
                ParamDef.intParam("glyphDelayTicks", 4, "Glyph Ignition Delay"),
                ParamDef.intParam("spinSteps", 8, "Final Spin Steps"),
                ParamDef.intParam("spinDelayTicks", 2, "Spin Step Delay"),
                ParamDef.floatParam("judgmentDamage", 28.0F, "Judgment Slam Damage"),
                ParamDef.floatParam("collisionRadius", 1.8F, "Glyph Collision Thickness")
        ));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // Computed once and passed to every later step, so the wheel does not follow anything that
        // moves afterwards.
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, 18.0F);
        // Both particles are resolved once and passed along; if either is null, only its visuals
        // are skipped and damage still applies.
        igniteGlyph(level, caster, params, center,
                SpellMakerUtil.resolveParticle(params.getResourceLocation("glyphParticle", "minecraft:enchant")),
                SpellMakerUtil.resolveParticle(params.getResourceLocation("wheelParticle", "minecraft:end_rod")),
                0);
    }

    private void igniteGlyph(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 center,
                             ParticleOptions glyphParticle, ParticleOptions wheelParticle, int index) {
        if (!caster.isAlive()) return;

        // Radius and the other numeric parameters are re-read from params on each step instead of
        // being captured.
        double radius = params.getFloat("wheelRadius", 8.0F);
        double angle = Math.PI * 2.0 * index / GLYPHS;
        // Glyphs sit 1.5 blocks above the centre; with the default radius 8, index 0 is at (+8,
        // +1.5, 0).
        Vec3 glyph = center.add(Math.cos(angle) * radius, 1.5, Math.sin(angle) * radius);

        if (glyphParticle != null) {
            SpellParticles.send(level, glyphParticle,
                    glyph.x, glyph.y, glyph.z, 40, 0.3, 0.5, 0.3, 0.03);
        }
        // Each glyph makes its own damageArea call at its own position, with no hit list shared
        // between glyphs.
        BranchingParticleUtil.damageArea(level, caster, glyph, params.getFloat("collisionRadius", 1.8F),
                params.getFloat("glyphPulseDamage", 3.5F), params.getString("school", "irons_spellbooks:holy"));

        // Index 11 is the last glyph; with the default 4-tick delay the ring fills over 44 ticks,
        // and the spin's first step runs in that same tick.
        if (index + 1 >= GLYPHS) {
            // All glyphs lit — start the final spin.
            spin(level, caster, params, center, wheelParticle, 0);
            return;
        }
        // The delay is floored at one tick, so zero or negative values still space out the glyphs.
        DelayedTaskScheduler.schedule(
                () -> igniteGlyph(level, caster, params, center, glyphParticle, wheelParticle, index + 1),
                Math.max(1, params.getInt("glyphDelayTicks", 4)));
    }

    private void spin(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 center,
                      ParticleOptions wheelParticle, int step) {
        if (!caster.isAlive()) return;
        double radius = params.getFloat("wheelRadius", 8.0F);
        // spinSteps is floored at 1; step k rotates the ring by 2πk/steps, so 8 steps turn 45
        // degrees each and the last ring drawn is at 315 degrees.
        int steps = Math.max(1, params.getInt("spinSteps", 8));
        double angle = Math.PI * 2.0 * step / steps;

        if (wheelParticle != null) {
            // 36 points, one every 10 degrees plus the current rotation, drawn at glyph height.
            for (int i = 0; i < 36; i++) {
                double a = Math.PI * 2.0 * i / 36 + angle;
                double x = Math.cos(a) * radius;
                double z = Math.sin(a) * radius;
                SpellParticles.send(level, wheelParticle,
                        center.x + x, center.y + 1.5, center.z + z, 1, 0, 0, 0, 0);
            }
        }

        // The slam happens on the same call that draws the last ring; with spinSteps of 1 that is
        // the first call.
        if (step + 1 >= steps) {
            // Final revolution complete — judgment slam at the wheel's centre.
            if (wheelParticle != null) {
                SpellParticles.send(level, wheelParticle,
                        center.x, center.y + 1.5, center.z, 200, radius * 0.3, 1.0, radius * 0.3, 0.1);
            }
            // The slam is given half the wheel radius, 4 blocks at the default radius of 8.
            BranchingParticleUtil.damageArea(level, caster, center, radius * 0.5,
                    params.getFloat("judgmentDamage", 28.0F), params.getString("school", "irons_spellbooks:holy"));
            return;
        }
        // The delay is floored at one tick; the default 8 steps at 2 ticks reach the slam 14 ticks
        // after the spin starts.
        DelayedTaskScheduler.schedule(
                () -> spin(level, caster, params, center, wheelParticle, step + 1),
                Math.max(1, params.getInt("spinDelayTicks", 2)));
    }
}
