/*
 * Traces a beam from the caster in half-block steps and bends its heading toward nearby enemies
 * with an inverse-square pull. It damages each entity the beam crosses at most once. The whole
 * path is computed at once in cast. Only the visuals are deferred: DelayedTaskScheduler replays
 * them five times over ten ticks.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BeamFx;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** A curving beam that bends toward nearby enemies, damaging each enemy along its curved path once. */
public class LensingBeamSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "lensing_beam"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override public String displayName() { return "Lensing Beam"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("length", 40.0F, "Beam Length"),
                ParamDef.floatParam("lensRadius", 6.0F, "How Far Enemies Bend the Beam From"),
                ParamDef.floatParam("bendStrength", 0.6F, "Bend Strength"),
                ParamDef.floatParam("maxTurn", 25.0F, "Max Turn per Half-Block (degrees)"),
                ParamDef.floatParam("damage", 9.0F, "Damage"),
                ParamDef.floatParam("width", 0.6F, "Beam Width")));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:end_rod"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        Vec3 position = SpellMakerUtil.castOrigin(caster);
        Vec3 direction = caster.m_20154_().m_82541_();
        double stepSize = 0.5;
        // The step count is length divided by the 0.5 step, so the default 40 gives 80 steps.
        int steps = (int) (p.getFloat("length", 40.0F) / stepSize);
        double lensRange = p.getFloat("lensRadius", 6.0F);
        double bendStrength = p.getFloat("bendStrength", 0.6F);
        double maxTurnPerStep = Math.toRadians(p.getFloat("maxTurn", 25.0F));

        // Lens candidates are gathered once around the start, using the full beam length as the
        // radius; the list is not refreshed as the beam advances.
        List<LivingEntity> lenses = DrawnSpellUtil.enemiesNear(level, caster, position, p.getFloat("length", 40.0F));
        List<Vec3> path = new ArrayList<>();
        path.add(position);
        Set<LivingEntity> hit = new HashSet<>();
        String school = p.getString("school", "irons_spellbooks:ender");

        for (int step = 0; step < steps; step++) {
            Vec3 pull = Vec3.f_82478_;
            for (LivingEntity lens : lenses) {
                // An enemy that has already been hit stops pulling, so the beam is not dragged
                // back toward targets it has passed.
                if (hit.contains(lens)) continue;
                Vec3 toLens = lens.m_20182_().m_82520_(0.0, lens.m_20206_() * 0.5, 0.0).m_82546_(position);
                double distance = toLens.m_82553_();
                // Lenses closer than 0.1 are skipped, which keeps the division by the squared
                // distance away from zero; lenses beyond lensRadius exert no pull.
                if (distance < 0.1 || distance > lensRange) continue;
                // Pull is bendStrength × mass / distance², with mass floored at 0.5: at the
                // defaults, a small lens 2 blocks away adds 0.6 × 0.5 / 4 = 0.075.
                double mass = Math.max(0.5, lens.m_20205_() * lens.m_20206_());
                pull = pull.m_82549_(toLens.m_82541_().m_82490_(bendStrength * mass / (distance * distance)));
            }

            Vec3 bent = direction.m_82549_(pull).m_82541_();
            // The dot value is clamped into acos's domain so that rounding cannot produce NaN.
            double turn = Math.acos(Math.max(-1.0, Math.min(1.0, direction.m_82526_(bent))));
            // A bend over the cap is blended only part of the way: a 50-degree bend against the
            // default 25-degree cap uses a factor of 0.5.
            if (turn > maxTurnPerStep) bent = direction.m_165921_(bent, maxTurnPerStep / turn).m_82541_();
            direction = bent;

            Vec3 next = position.m_82549_(direction.m_82490_(stepSize));
            BlockPos blockPos = BlockPos.m_274446_(next);
            // The path ends at the first step whose block shape fails the m_83281_ check, and
            // damage stops there too.
            if (!level.m_8055_(blockPos).m_60812_(level, blockPos).m_83281_()) break;

            for (LivingEntity struck : SpellFx.line(level, caster, position, next, p.getFloat("width", 0.6F))) {
                // The result of add gates the damage, so overlapping segments never strike the
                // same entity twice.
                if (hit.add(struck)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, struck, p.getFloat("damage", 9.0F), school, p);
                }
            }

            path.add(next);
            position = next;
        }

        ParticleOptions particle = SpellFx.particle(p, "particle", "minecraft:end_rod", ParticleTypes.f_123810_);
        // Visuals replay at ticks 0, 2, 4, 6 and 8; when BeamFx.path returns true, the fallback
        // particles are skipped for that pass.
        for (int tick = 0; tick < 10; tick += 2) {
            DelayedTaskScheduler.schedule(() -> {
                if (BeamFx.path(level, path)) return;
                for (Vec3 point : path) {
                    SpellParticles.send(level, particle, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
                }
            }, tick);
        }
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:block.beacon.power_select", 1.0F, 1.6F);
    }
}
