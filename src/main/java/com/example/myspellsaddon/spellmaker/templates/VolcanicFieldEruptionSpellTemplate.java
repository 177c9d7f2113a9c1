/*
 * Casts a timed disaster that places a ring of volcano points around the caster, shows rumble and
 * ash particles at once, then after a buildup delay runs a chain of eruption waves followed by one
 * finale. cast computes the positions once, and eruptWave and finale receive that same list along
 * with the resolved particles. Each wave schedules either the next wave or, after the last, the
 * finale through DelayedTaskScheduler. A wave sprays evenly spaced arcs outward from every volcano
 * and damages around each landing point, while the finale damages an area centred on each volcano.
 * Both steps return early when caster.m_6084_() is false.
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

public class VolcanicFieldEruptionSpellTemplate implements SpellMakerTemplate {

    /**
     * Caps projectiles per volcano per wave; eruptWave clamps the parameter into 3..48.
     */
    private static final int MAX_PROJECTILES_PER_VOLCANO = 48;

    @Override
    public String id() { return "volcanic_field_eruption"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.DISASTERS; }

    @Override
    public String displayName() { return "Volcanic Field Eruption"; }

    @Override
    public List<ParamDef> params() {
        // Wrapped in an ArrayList because List.of is unmodifiable and the spell-only parameters
        // are appended next.
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.particleParam("rumbleParticle", "minecraft:lava", "Volcano Rumble Particle"),
            ParamDef.particleParam("lavaParticle", "minecraft:flame", "Lava Projectile Particle"),
            ParamDef.particleParam("ashParticle", "minecraft:campfire_cosy_smoke", "Ash Cloud Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
            ParamDef.intParam("volcanoCount", 5, "Volcano Count"),
            ParamDef.floatParam("fieldRadius", 8.0F, "Field Ring Radius"),
            ParamDef.intParam("buildupDelayTicks", 6, "Volcano Buildup Delay"),
            ParamDef.intParam("projectilesPerVolcano", 10, "Projectiles Per Volcano (360°)"),
            ParamDef.floatParam("projectileRange", 5.0F, "Projectile Spray Range"),
            ParamDef.floatParam("projectileArcHeight", 3.0F, "Projectile Arc Height"),
            ParamDef.floatParam("projectileDamage", 4.0F, "Per-Projectile Damage"),
            ParamDef.intParam("eruptionWaves", 3, "Eruption Wave Count"),
            ParamDef.intParam("waveDelayTicks", 12, "Delay Between Waves"),
            ParamDef.floatParam("finaleRadius", 4.0F, "Per-Volcano Finale Radius"),
            ParamDef.floatParam("finaleDamage", 14.0F, "Per-Volcano Finale Damage"),
            ParamDef.floatParam("collisionRadius", 1.3F, "Projectile Collision Thickness")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // Fixed at cast time, so the volcanoes stay where they were placed even if the caster
        // moves.
        Vec3 origin = caster.m_20182_();
        ParticleOptions rumbleParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("rumbleParticle", "minecraft:lava"));
        ParticleOptions lavaParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("lavaParticle", "minecraft:flame"));
        ParticleOptions ashParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("ashParticle", "minecraft:campfire_cosy_smoke"));

        // Clamped to 1..10 volcanoes.
        int volcanoCount = Math.max(1, Math.min(10, params.getInt("volcanoCount", 5)));
        double fieldRadius = params.getFloat("fieldRadius", 8.0F);

        List<Vec3> volcanoPositions = new ArrayList<>();
        for (int v = 0; v < volcanoCount; v++) {
            // Volcanoes are spaced evenly on a circle of fieldRadius; with 5 volcanoes they sit
            // 2π/5 apart, and none of them is ground-snapped.
            double angle = (2.0 * Math.PI * v / volcanoCount);
            volcanoPositions.add(origin.m_82520_(Math.cos(angle) * fieldRadius, 0, Math.sin(angle) * fieldRadius));
        }

        for (Vec3 vPos : volcanoPositions) {
            if (rumbleParticle != null) {
                SpellParticles.send(level, rumbleParticle, vPos.f_82479_, vPos.f_82480_ + 0.3, vPos.f_82481_,
                        20, 0.4, 0.2, 0.4, 0.02);
            }
            if (ashParticle != null) {
                SpellParticles.send(level, ashParticle, vPos.f_82479_, vPos.f_82480_ + 0.5, vPos.f_82481_,
                        10, 0.3, 0.2, 0.3, 0.01);
            }
        }

        int buildup = Math.max(1, params.getInt("buildupDelayTicks", 6));
        // Starts at wave 0, which gives the base range and no angle rotation.
        DelayedTaskScheduler.schedule(
                () -> eruptWave(level, caster, params, volcanoPositions, lavaParticle, ashParticle, 0),
                buildup);
    }

    private void eruptWave(ServerLevel level, LivingEntity caster, ParamValues params,
                           List<Vec3> volcanoPositions, ParticleOptions lavaParticle,
                           ParticleOptions ashParticle, int wave) {
        if (!caster.m_6084_()) return;

        int perVolcano = Math.min(MAX_PROJECTILES_PER_VOLCANO,
                Math.max(3, params.getInt("projectilesPerVolcano", 10)));
        // Range grows by 25% per wave: a base of 5.0 gives 5.0, 6.25 and 7.5 for waves 0, 1 and 2.
        double range = params.getFloat("projectileRange", 5.0F) * (1.0 + wave * 0.25);
        double arcHeight = params.getFloat("projectileArcHeight", 3.0F);
        float projDamage = params.getFloat("projectileDamage", 4.0F);
        String school = params.getString("school", "irons_spellbooks:fire");
        float collisionRadius = params.getFloat("collisionRadius", 1.3F);

        for (Vec3 vPos : volcanoPositions) {
            if (ashParticle != null) {
                SpellParticles.send(level, ashParticle, vPos.f_82479_, vPos.f_82480_ + 0.5, vPos.f_82481_,
                        15, 0.3, 0.3, 0.3, 0.02);
            }
            for (int p = 0; p < perVolcano; p++) {
                // Angles are even around each volcano and rotated by 0.3 radians per wave, so
                // successive waves do not retrace the same directions.
                double angle = (Math.PI * 2.0 * p / perVolcano) + wave * 0.3;
                // Scaled by 0.8 plus 0.3 times the m_188500_ value from level.f_46441_; with range
                // 5.0 and a value of 0.5, dist is 5.0 × 0.95 = 4.75.
                double dist = range * (0.8 + level.f_46441_.m_188500_() * 0.3);
                Vec3 landing = vPos.m_82520_(Math.cos(angle) * dist, 0, Math.sin(angle) * dist);
                // The arc's middle control point lies halfway out along the same direction,
                // arcHeight above the volcano.
                Vec3 arcPeak = vPos.m_82520_(Math.cos(angle) * dist * 0.5, arcHeight, Math.sin(angle) * dist * 0.5);

                if (lavaParticle != null) {
                    // Draws the path from 14 samples of arcPoint, using the t values that drawPath
                    // supplies.
                    BranchingParticleUtil.drawPath(level, lavaParticle,
                            t -> arcPoint(vPos, arcPeak, landing, t), 14);
                    SpellParticles.send(level, lavaParticle, landing.f_82479_, landing.f_82480_, landing.f_82481_,
                            10, 0.2, 0.1, 0.2, 0.02);
                }
                // damageArea is called once per projectile, even when the lava particle is null
                // and nothing is drawn.
                BranchingParticleUtil.damageArea(level, caster, landing, collisionRadius, projDamage, school);
            }
        }

        // Both values are read again on each wave; totalWaves is floored at 1, so even a zero or
        // negative setting runs one wave before the finale.
        int totalWaves = Math.max(1, params.getInt("eruptionWaves", 3));
        int delay = Math.max(1, params.getInt("waveDelayTicks", 12));
        // With 3 waves, waves 0 and 1 schedule the next wave and wave 2 schedules the finale, each
        // waveDelayTicks later.
        if (wave >= totalWaves - 1) {
            DelayedTaskScheduler.schedule(() -> finale(level, caster, params, volcanoPositions, lavaParticle, ashParticle), delay);
        } else {
            DelayedTaskScheduler.schedule(() -> eruptWave(level, caster, params, volcanoPositions,
                    lavaParticle, ashParticle, wave + 1), delay);
        }
    }

    private void finale(ServerLevel level, LivingEntity caster, ParamValues params,
                        List<Vec3> volcanoPositions, ParticleOptions lavaParticle, ParticleOptions ashParticle) {
        if (!caster.m_6084_()) return;
        for (Vec3 vPos : volcanoPositions) {
            if (lavaParticle != null) {
                SpellParticles.send(level, lavaParticle, vPos.f_82479_, vPos.f_82480_ + 1.0, vPos.f_82481_,
                        120, 1.5, 2.0, 1.5, 0.1);
            }
            if (ashParticle != null) {
                SpellParticles.send(level, ashParticle, vPos.f_82479_, vPos.f_82480_ + 1.5, vPos.f_82481_,
                        60, 1.2, 1.5, 1.2, 0.06);
            }
            // The finale radius, damage and school are read from params once per volcano, with the
            // same result each time.
            BranchingParticleUtil.damageArea(level, caster, vPos,
                    params.getFloat("finaleRadius", 4.0F),
                    params.getFloat("finaleDamage", 14.0F),
                    params.getString("school", "irons_spellbooks:fire"));
        }
    }

    /**
     * Builds a curve point by nesting m_165921_: start to peak and peak to end at t, then a final
     * step between those two results at the same t.
     */
    private static Vec3 arcPoint(Vec3 start, Vec3 peak, Vec3 end, double t) {
        Vec3 left = start.m_165921_(peak, t);
        Vec3 right = peak.m_165921_(end, t);
        return left.m_165921_(right, t);
    }
}
