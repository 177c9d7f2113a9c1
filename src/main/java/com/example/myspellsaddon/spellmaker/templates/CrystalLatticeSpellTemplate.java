/*
 * Builds a nested wireframe of octahedral shells around a point 1.5 blocks above the one from
 * DrawnSpellUtil.enemyFeetPoint, then holds it as a pulsing damage zone. cast clamps the shell
 * count and calls buildShell for shell 1. buildShell draws and checks hits along each strut, then
 * either schedules the next shell after shellIntervalTicks or, on the last shell, hands off to
 * pulse. pulse reschedules itself every tick until holdTicks have elapsed. Each shell keeps its
 * own hit set, so an entity can be struck once per shell and by several shells. Both chains stop
 * once the caster fails m_6084_().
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

/**
 * Summon: builds a nested lattice around an aimed point. Each "shell" is a wireframe whose radius steps
 * up by shellSize per shell, with struts joining every pair of non-opposite axis points and radial struts
 * tying it to the previous shell; shells form one after another, staggered by shellIntervalTicks. Once
 * the last shell is built the lattice holds for holdTicks, pulsing AoE damage every pulseIntervalTicks.
 */
public class CrystalLatticeSpellTemplate implements SpellMakerTemplate {
    /**
     * Hard ceiling on shells, applied on top of the maxShells param.
     */
    private static final int MAX_SHELLS = 8;

    @Override
    public String id() {
        return "crystal_lattice";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Crystal Lattice";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>();
        p.add(ParamDef.particleParam("strutParticle", "minecraft:end_rod", "Strut Particle"));
        p.add(ParamDef.particleParam("pulseParticle", "minecraft:flash", "Pulse Particle"));
        p.add(ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"));
        p.add(ParamDef.floatParam("aimRange", 18, "Aim Range"));
        p.add(ParamDef.floatParam("shellSize", 2.0f, "Radius Added Per Shell"));
        p.add(ParamDef.intParam("maxShells", 4, "Number of Shells (capped at 8)"));
        p.add(ParamDef.intParam("shellIntervalTicks", 8, "Ticks Between Shells Forming"));
        p.add(ParamDef.floatParam("strutThickness", 0.5f, "Strut Collision Thickness"));
        p.add(ParamDef.floatParam("strutDamage", 5.0f, "Damage as a Strut Forms"));
        p.add(ParamDef.intParam("holdTicks", 60, "Lattice Hold Time After Fully Built"));
        p.add(ParamDef.intParam("pulseIntervalTicks", 15, "AoE Pulse Interval Once Built"));
        p.add(ParamDef.floatParam("pulseDamage", 4.0f, "AoE Pulse Damage"));
        p.add(ParamDef.boolParam("damageOverTime", false, "Damage Over Time"));
        p.add(ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"));
        p.add(ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) {
            return;
        }
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, params.getFloat("aimRange", 18))
                .m_82520_(0, 1.5, 0);
        // Clamped to the range 1..8: a value of 0 becomes 1 and a value of 20 becomes 8.
        int maxShells = Math.min(MAX_SHELLS, Math.max(1, params.getInt("maxShells", 4)));
        buildShell(level, caster, params, center, 1, maxShells);
    }

    private void buildShell(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 center, int shell, int maxShells) {
        // If the caster fails m_6084_() the chain stops here, so no later shells form and pulse
        // never starts.
        if (!caster.m_6084_()) {
            return;
        }
        float shellSize = params.getFloat("shellSize", 2.0f);
        float thickness = params.getFloat("strutThickness", 0.5f);
        float strutDamage = params.getFloat("strutDamage", 5.0f);
        String school = params.getString("school", "irons_spellbooks:ice");
        // Only params is captured between shells, so every value is read again on each call; a
        // null particle makes strutLine skip the drawing but still deal damage.
        ParticleOptions strutParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("strutParticle", "minecraft:end_rod"));

        // Shell n has radius shellSize × n, so the default 2.0 gives radii 2, 4, 6 and 8; shell 1
        // has a prevRadius of 0.
        float radius = shellSize * shell;
        float prevRadius = shellSize * (shell - 1);
        // A fresh set per shell lets an entity take strutDamage at most once per shell, however
        // many of that shell's struts cross it.
        Set<LivingEntity> hitThisShell = new HashSet<>();

        // Pairing each of the six axis points only with later ones gives 15 pairs. Dropping the 3
        // opposite pairs leaves 12 struts, the edges of an octahedron.
        for (int a = 0; a < AXES.length; a++) {
            for (int b = a + 1; b < AXES.length; b++) {
                // Two opposite unit vectors sum to zero, while any other pair in AXES sums to a
                // vector of squared length 2, so the 1e-6 test separates them cleanly.
                if (AXES[a].m_82549_(AXES[b]).m_82556_() < 1e-6) continue; // skip opposite-axis pairs
                Vec3 p1 = center.m_82549_(AXES[a].m_82490_(radius));
                Vec3 p2 = center.m_82549_(AXES[b].m_82490_(radius));
                strutLine(level, caster, params, p1, p2, strutParticle, thickness, strutDamage, school, hitThisShell);
            }
            // Radial strut tying this shell to the previous one, forming the nested "cage".
            if (prevRadius > 0.01f) {
                // This only runs from shell 2 on, because shell 1 has prevRadius 0. Shell 1
                // therefore has 12 struts, and each later shell has 18: the 12 edges plus 6 radial
                // struts.
                Vec3 inner = center.m_82549_(AXES[a].m_82490_(prevRadius));
                Vec3 outer = center.m_82549_(AXES[a].m_82490_(radius));
                strutLine(level, caster, params, inner, outer, strutParticle, thickness, strutDamage, school, hitThisShell);
            }
        }

        // The last shell passes its own radius to pulse, so the damage sphere matches the
        // outermost shell.
        if (shell >= maxShells) {
            pulse(level, caster, params, center, radius, 0);
            return;
        }
        int interval = Math.max(1, params.getInt("shellIntervalTicks", 8));
        // With the default 4 shells 8 ticks apart, shell 4 forms 24 ticks after the cast.
        DelayedTaskScheduler.schedule(() -> buildShell(level, caster, params, center, shell + 1, maxShells), interval);
    }

    private void strutLine(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 a, Vec3 b, ParticleOptions strutParticle, float thickness, float strutDamage, String school, Set<LivingEntity> hitThisShell) {
        if (strutParticle != null) {
            // Uses 3 particles per block of strut length, with a floor of 4; a radius-2 edge of
            // length about 2.83 gets 8.
            SpellMakerUtil.spawnParticleLine(level, strutParticle, a, b, Math.max(4, (int) (a.m_82554_(b) * 3)));
        }
        for (LivingEntity e : SpellMakerUtil.gatherAlongLine(level, a, b, caster, thickness)) {
            // add returns false for an entity already in the set, which is what keeps overlapping
            // struts from hitting it twice.
            if (hitThisShell.add(e)) {
                SpellMakerUtil.applyDamage(level, caster, caster, e, strutDamage, school, params);
            }
        }
    }

    private void pulse(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 center, float radius, int elapsed) {
        // The hold is clamped to at least 1, so the pulse at elapsed 0 always happens if the
        // caster passes m_6084_().
        int hold = Math.max(1, params.getInt("holdTicks", 60));
        if (!caster.m_6084_() || elapsed >= hold) {
            return;
        }
        int interval = Math.max(1, params.getInt("pulseIntervalTicks", 15));
        // Keeps the wireframe visibly "alive" between pulses rather than only flashing on a pulse.
        ParticleOptions strutParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("strutParticle", "minecraft:end_rod"));
        // Every fourth tick puts a small puff at each of the six outer vertices.
        if (strutParticle != null && elapsed % 4 == 0) {
            for (Vec3 axis : AXES) {
                Vec3 p = center.m_82549_(axis.m_82490_(radius));
                SpellParticles.send(level, strutParticle, p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.05, 0.05, 0.05, 0.005);
            }
        }
        // Pulses fire at elapsed 0, interval, 2×interval and so on; the defaults 60 and 15 give
        // four, at 0, 15, 30 and 45. There is no hit set here, so every entity in the radius is
        // damaged on every pulse.
        if (elapsed % interval == 0) {
            ParticleOptions pulseParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("pulseParticle", "minecraft:flash"));
            if (pulseParticle != null) {
                SpellParticles.send(level, pulseParticle, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0, 0, 0, 0);
            }
            for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, e, params.getFloat("pulseDamage", 4.0f),
                        params.getString("school", "irons_spellbooks:ice"), params);
            }
        }
        // Advances one tick at a time until elapsed reaches hold.
        DelayedTaskScheduler.schedule(() -> pulse(level, caster, params, center, radius, elapsed + 1), 1);
    }

    /**
     * Unit vectors along ±x, ±y and ±z, listed so that each opposite pair sits side by side;
     * buildShell pairs each one with the entries after it.
     */
    private static final Vec3[] AXES = new Vec3[]{
            new Vec3(1, 0, 0), new Vec3(-1, 0, 0),
            new Vec3(0, 1, 0), new Vec3(0, -1, 0),
            new Vec3(0, 0, 1), new Vec3(0, 0, -1)
    };
}
