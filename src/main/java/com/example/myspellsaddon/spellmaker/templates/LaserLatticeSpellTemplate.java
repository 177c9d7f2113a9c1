/*
 * Builds a cage of particle beams centered just above a point near the aimed enemy's feet. A tick
 * method refreshes it every tick by rescheduling itself through DelayedTaskScheduler. Each tick
 * re-reads the parameters and lays out gridLines X-running and gridLines Z-running beams at each
 * of the levels heights. Every beam goes to beam, which draws it and, on pulse ticks, damages
 * living entities along it. A set created per tick and shared by all beams keeps one entity from
 * taking more than one hit per flash. The chain ends once ticks reaches the lifetime or
 * caster.m_6084_() is false.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** A cube-shaped cage of beams around the aimed point that flashes damage at intervals. */
public class LaserLatticeSpellTemplate implements SpellMakerTemplate {
    /**
     * Caps gridLines; with the floor of 2 it keeps gridLines - 1 nonzero and limits each layer to
     * 14 beams.
     */
    private static final int MAX_LINES = 7;
    /**
     * Caps levels, so one tick draws at most 6 * 7 * 2 = 84 beams.
     */
    private static final int MAX_LEVELS = 6;

    @Override public String id() { return "laser_lattice"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override public String displayName() { return "Laser Lattice"; }

    @Override public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:electric_spark", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("aimRange", 18.0f, "Aim Range"),
                ParamDef.floatParam("gridSize", 6.0f, "Cube Side Length"),
                ParamDef.intParam("gridLines", 4, "Grid Lines Per Axis (capped at 7)"),
                ParamDef.intParam("levels", 3, "Height Layers (capped at 6)"),
                ParamDef.floatParam("beamThickness", 0.4f, "Beam Collision Thickness"),
                ParamDef.intParam("durationTicks", 80, "Lattice Lifetime (ticks)"),
                ParamDef.intParam("pulseIntervalTicks", 8, "Ticks Between Damage Flashes"),
                ParamDef.floatParam("pulseDamage", 4.0f, "Damage Per Flash Per Beam Contact"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }
        Vec3 feet = DrawnSpellUtil.enemyFeetPoint(level, caster, values.getFloat("aimRange", 18.0f));
        // The lifetime is fixed at cast time with a floor of 1, while every other value is read
        // again on each tick.
        int lifetime = Math.max(1, values.getInt("durationTicks", 80));
        // The cage center is raised 0.2 from the feet point, and the first tick runs immediately
        // with ticks = 0, which is always a pulse tick because 0 % interval is 0.
        tick(level, caster, values, feet.m_82520_(0.0, 0.2, 0.0), 0, lifetime);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center,
                      int ticks, int lifetime) {
        if (!caster.m_6084_() || ticks >= lifetime) {
            return;
        }
        float gridSize = values.getFloat("gridSize", 6.0f);
        int gridLines = Math.min(MAX_LINES, Math.max(2, values.getInt("gridLines", 4)));
        int levels = Math.min(MAX_LEVELS, Math.max(1, values.getInt("levels", 3)));
        float beamThickness = values.getFloat("beamThickness", 0.4f);
        float pulseDamage = values.getFloat("pulseDamage", 4.0f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:electric_spark"));
        int pulseInterval = Math.max(1, values.getInt("pulseIntervalTicks", 8));
        // With the default interval 8 and lifetime 80, flashes fire on ticks 0, 8, ..., 72, ten in
        // all.
        boolean pulseNow = (ticks % pulseInterval) == 0;

        // A flat grid of X- and Z-running beams repeated at a few heights forms a cube cage.
        Set<LivingEntity> damaged = new HashSet<>();
        // corner is offset by -gridSize/2 on the first and third coordinates, so the grid spans
        // gridSize centered on center.
        Vec3 corner = center.m_82520_(-gridSize / 2.0f, 0.0, -gridSize / 2.0f);
        // The damaged set is new each tick, so an entity hit on one flash can be hit again on the
        // next.
        for (int level_i = 0; level_i < levels; level_i++) {
            // Layers run from the center height up to gridSize above it: gridSize 6 with 3 levels
            // gives offsets 0, 3 and 6; a single level sits at gridSize / 2.
            double y = center.f_82480_ + (levels == 1 ? gridSize / 2.0f
                    : (gridSize * level_i / (levels - 1)));
            for (int line_i = 0; line_i < gridLines; line_i++) {
                // Line offsets cover 0..gridSize inclusive: gridSize 6 with 4 lines gives 0, 2, 4
                // and 6.
                double t = gridSize * line_i / (gridLines - 1);
                // X-running beam.
                beam(level, caster, values, new Vec3(corner.f_82479_, y, corner.f_82481_ + t),
                        new Vec3(corner.f_82479_ + gridSize, y, corner.f_82481_ + t),
                        particle, beamThickness, pulseDamage, school, damaged, pulseNow);
                // Z-running beam.
                beam(level, caster, values, new Vec3(corner.f_82479_ + t, y, corner.f_82481_),
                        new Vec3(corner.f_82479_ + t, y, corner.f_82481_ + gridSize),
                        particle, beamThickness, pulseDamage, school, damaged, pulseNow);
            }
        }
        // Scheduled unconditionally after drawing, so the check at the top of tick is the only
        // exit.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, center, ticks + 1, lifetime), 1);
    }

    private void beam(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 from, Vec3 to,
                      ParticleOptions particle, float beamThickness, float pulseDamage, String school,
                      Set<LivingEntity> damaged, boolean pulseNow) {
        if (particle != null) {
            // The particle count is twice the value from.m_82554_(to) returns, truncated, with a
            // floor of 6.
            SpellMakerUtil.spawnParticleLine(level, particle, from, to,
                    Math.max(6, (int) (from.m_82554_(to) * 2.0)));
        }
        // Off-pulse ticks only draw; the damage scan below runs only when pulseNow is true.
        if (!pulseNow) {
            return;
        }
        // Each beam runs its own gatherAlongLine query, so an entity near crossing beams appears
        // in several queries; the shared damaged set absorbs those repeats.
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, from, to, caster, beamThickness)) {
            // Set.add returns false for an entity already hit this flash, which skips repeat
            // damage. The hurt cooldown is cleared before each hit, so flashes closer together
            // than it still land.
            if (damaged.add(target)) {
                target.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, target, pulseDamage, school, values);
            }
        }
    }
}
