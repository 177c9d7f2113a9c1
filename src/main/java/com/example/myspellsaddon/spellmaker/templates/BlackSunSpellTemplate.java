/*
 * Runs a two-phase attack. cast places an orb orbHeight above the point from
 * DrawnSpellUtil.enemyFeetPoint within aimRange. charge then runs once per tick, pulling entities
 * near the orb toward it, and after chargeTicks calls discharge once for a vertical beam and a
 * crater. The orb and ground points are fixed at cast and passed through every call. A check on
 * the caster at the start of each charge step can end the chain before discharge. Inside
 * discharge, one hit set keeps the beam and the crater from damaging the same entity twice.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

// ── Black Sun (LASER) ───────────────────────────────────────────────────

public class BlackSunSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "black_sun"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override public String displayName() { return "Black Sun"; }

    @Override
    public List<ParamDef> params() {
        // The damage-over-time entries are declared inline here instead of through
        // SpellMakerUtil.dotParams, and only the spell-only group is appended.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("coronaParticle", "minecraft:large_smoke", "Corona Particle"),
                ParamDef.particleParam("beamParticle", "minecraft:soul_fire_flame", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("aimRange", 20.0f, "Aim Range"),
                ParamDef.floatParam("orbHeight", 8.0f, "Orb Height Above the Aim Point"),
                ParamDef.intParam("chargeTicks", 24, "Pull-In / Charge Time Before Discharge"),
                ParamDef.floatParam("pullRadius", 7.0f, "Pull Radius"),
                ParamDef.floatParam("pullStrength", 0.3f, "Pull Force Per Tick"),
                ParamDef.floatParam("beamThickness", 1.0f, "Down-Beam Collision Thickness"),
                ParamDef.floatParam("beamDamage", 18.0f, "Down-Beam Damage"),
                ParamDef.floatParam("impactRadius", 4.0f, "Ground Crater Radius"),
                ParamDef.floatParam("impactDamage", 12.0f, "Ground Crater Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        float aimRange = values.getFloat("aimRange", 20.0f);
        float orbHeight = values.getFloat("orbHeight", 8.0f);
        // chargeTicks is clamped to at least 1 so the corona spread formula in charge never
        // divides by zero.
        int chargeTicks = Math.max(1, values.getInt("chargeTicks", 24));

        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, aimRange);
        Vec3 orb = center.m_82520_(0, orbHeight, 0);
        // Charging starts at tick 0, so the default of 24 gives 25 charge steps (ticks 0..24).
        charge(level, caster, values, orb, center, 0, chargeTicks);
    }

    /** Ticks the pull-in: the orb drags everything in range toward it. */
    private void charge(ServerLevel level, LivingEntity caster, ParamValues values,
                        Vec3 orb, Vec3 ground, int tick, int chargeTicks) {
        if (!caster.m_6084_()) return;
        float pullRadius = values.getFloat("pullRadius", 7.0f);
        float pullStrength = values.getFloat("pullStrength", 0.3f);
        ParticleOptions corona = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("coronaParticle", "minecraft:large_smoke"));
        if (corona != null) {
            // The corona spread grows linearly from 1.0 at tick 0 to 3.0 at the final tick; for
            // example, it is 2.0 at tick 12 of 24.
            double spread = 1.0 + (2.0 * tick / chargeTicks);
            SpellParticles.send(level, corona, orb.f_82479_, orb.f_82480_, orb.f_82481_, 24, spread, spread, spread, 0.01);
        }
        for (LivingEntity e : SpellMakerUtil.gatherInRadius(
                level, orb, pullRadius, caster)) {
            Vec3 pull = orb.m_82546_(e.m_20182_());
            if (pull.m_82556_() > 1.0) {
                Vec3 dragged = pull.m_82541_().m_82490_(pullStrength);
                // Each tick adds pullStrength along the direction to the orb onto the entity's
                // current motion. The vertical part is floored at 0.05, so targets are lifted
                // slightly even when the orb is below them.
                e.m_20256_(e.m_20184_().m_82520_(dragged.f_82479_, Math.max(dragged.f_82480_, 0.05), dragged.f_82481_));
                e.f_19789_ = 0.0f;
                e.f_19864_ = true;
            }
        }
        // The discharge check comes after the pull, so the last step both pulls and fires;
        // returning here ends the chain.
        if (tick >= chargeTicks) {
            discharge(level, caster, values, orb, ground);
            return;
        }
        DelayedTaskScheduler.schedule(() ->
                charge(level, caster, values, orb, ground, tick + 1, chargeTicks), 1);
    }

    /** Beam from the orb to the ground plus a crater blast. */
    private void discharge(ServerLevel level, LivingEntity caster, ParamValues values,
                           Vec3 orb, Vec3 ground) {
        float beamThickness = values.getFloat("beamThickness", 1.0f);
        float beamDamage = values.getFloat("beamDamage", 18.0f);
        float impactRadius = values.getFloat("impactRadius", 4.0f);
        float impactDamage = values.getFloat("impactDamage", 12.0f);
        String school = values.getString("school", "irons_spellbooks:ender");
        ParticleOptions beam = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("beamParticle", "minecraft:soul_fire_flame"));

        // The beam drops straight down from the orb to the ground's height. Because the orb was
        // built from ground plus only a vertical offset, beamEnd lands on the ground point.
        Vec3 beamEnd = new Vec3(orb.f_82479_, ground.f_82480_, orb.f_82481_);
        if (beam != null) {
            // The particle count is three per whole block of drop (the height is truncated before
            // multiplying), with a floor of 12. The default 8-block drop gives 24 particles.
            SpellMakerUtil.spawnParticleLine(level, beam, orb, beamEnd,
                    Math.max(12, (int) (orb.f_82480_ - ground.f_82480_) * 3));
        }
        // The beam's targets are kept in a set that the crater step reuses.
        Set<LivingEntity> hit = new HashSet<>(SpellMakerUtil.gatherAlongLine(
                level, orb, beamEnd, caster, beamThickness));
        for (LivingEntity e : hit) {
            SpellMakerUtil.applyDamage(level, caster, caster, e, beamDamage, school, values);
        }

        if (beam != null) {
            SpellParticles.send(level, beam, beamEnd.f_82479_, beamEnd.f_82480_ + 0.5, beamEnd.f_82481_, 40,
                    impactRadius * 0.3, 0.3, impactRadius * 0.3, 0.06);
        }
        for (LivingEntity e : SpellMakerUtil.gatherInRadius(
                level, beamEnd, impactRadius, caster)) {
            // Set.add returns false for anyone the beam already struck, so an entity inside both
            // the beam and the crater takes only beamDamage, never both amounts.
            if (hit.add(e)) {
                SpellMakerUtil.applyDamage(level, caster, caster, e, impactDamage, school, values);
            }
        }
    }
}
