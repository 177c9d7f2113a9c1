/*
 * Fixes a ground point once at cast and then runs tick once per scheduled tick until the duration
 * ends or the caster check fails. Each tick redraws two spiral strands turned by a spin angle that
 * grows with elapsed. Every damageIntervalTicks, it damages living entities inside the cylinder
 * above the point. That damage query excludes only the caster, not allies. Every parameter is
 * re-read each tick; only the base point and duration are fixed at cast.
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
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Helix Cage — two intertwined spiral strands rise around a column at the aimed spot and turn
 * slowly; every living thing standing inside the column (other than the caster) is hurt on each
 * damage pulse.
 */
public class HelixCageSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "helix_cage"; }
    @Override public TemplateCategory category() { return TemplateCategory.GEOMETRY; }
    @Override public String displayName() { return "Helix Cage"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("strandParticle", "minecraft:dragon_breath", "Strand Particle"),
                ParamDef.particleParam("secondStrandParticle", "minecraft:end_rod", "Second Strand Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("range", 16f, "Placement Range"),
                ParamDef.floatParam("radius", 2.5f, "Cage Radius"),
                ParamDef.floatParam("height", 7f, "Cage Height"),
                ParamDef.floatParam("turns", 3f, "Spiral Turns Over the Height"),
                ParamDef.floatParam("spinSpeed", 5f, "Spin Speed (deg/tick)"),
                ParamDef.intParam("durationTicks", 120, "Duration (ticks)"),
                ParamDef.floatParam("insideDamage", 2.5f, "Damage Per Pulse Inside"),
                ParamDef.intParam("damageIntervalTicks", 10, "Damage Pulse Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        // The base is chosen once, so the cage stays where it was placed.
        Vec3 base = DrawnSpellUtil.enemyGroundPoint(level, caster, p.getFloat("range", 16f));
        SpellMakerUtil.playSoundId(level, base, "minecraft:block.beacon.activate", 0.8f, 1.5f);
        // The duration is floored at 1, so at least one tick runs.
        tick(level, caster, p, base, 0, Math.max(1, p.getInt("durationTicks", 120)));
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 base, int elapsed, int duration) {
        if (!caster.m_6084_() || elapsed >= duration) return;
        // These floors keep the cage from collapsing: radius at least 0.5, height at least 1,
        // turns at least a quarter turn.
        double radius = Math.max(0.5f, p.getFloat("radius", 2.5f));
        double height = Math.max(1f, p.getFloat("height", 7f));
        double turns = Math.max(0.25f, p.getFloat("turns", 3f));
        // The spin grows linearly; for example, elapsed 18 at 5 deg/tick rotates both strands by
        // 90°.
        double spin = Math.toRadians(elapsed * p.getFloat("spinSpeed", 5f));
        ParticleOptions first = SpellMakerUtil.resolveParticle(p.getResourceLocation("strandParticle", "minecraft:dragon_breath"));
        ParticleOptions second = SpellMakerUtil.resolveParticle(p.getResourceLocation("secondStrandParticle", "minecraft:end_rod"));
        // The second strand runs half a turn behind the first, so the two wind round each other.
        drawStrand(level, first, base, radius, height, turns, spin);
        drawStrand(level, second, base, radius, height, turns, spin + Math.PI);

        // Pulses fall on multiples of the interval, including elapsed 0, so damage lands at once.
        // With the defaults there are 12 pulses in 120 ticks (0, 10, …, 110). The interval is
        // floored at 1 to avoid modulo by zero.
        if (elapsed % Math.max(1, p.getInt("damageIntervalTicks", 10)) == 0) {
            float damage = p.getFloat("insideDamage", 2.5f);
            String school = p.getString("school", "irons_spellbooks:ender");
            // The box starts at the base height and extends upward by the cage height.
            AABB column = new AABB(base.f_82479_ - radius, base.f_82480_, base.f_82481_ - radius,
                    base.f_82479_ + radius, base.f_82480_ + height, base.f_82481_ + radius);
            for (LivingEntity e : level.m_6443_(LivingEntity.class, column, e -> e != caster && e.m_6084_())) {
                double dx = e.m_20185_() - base.f_82479_;
                double dz = e.m_20189_() - base.f_82481_;
                // Inside means within the cylinder, not merely within its bounding box.
                if (dx * dx + dz * dz <= radius * radius) {
                    SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, p);
                }
            }
        }
        // base and duration ride along unchanged; only elapsed advances.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, p, base, elapsed + 1, duration), 1);
    }

    private static void drawStrand(ServerLevel level, ParticleOptions particle, Vec3 base, double radius,
                                   double height, double turns, double phase) {
        // A particle that fails to resolve skips only that one strand.
        if (particle == null) return;
        // About one segment per block of strand length keeps the spiral smooth.
        int segments = (int) Math.max(12, turns * 12);
        Vec3 prev = null;
        // The loop produces segments + 1 points, joined pairwise into segments particle lines.
        for (int i = 0; i <= segments; i++) {
            double t = (double) i / segments;
            // Over t from 0 to 1 the angle sweeps turns full revolutions from the phase, while the
            // height rises linearly to the top.
            double a = phase + t * turns * Math.PI * 2;
            Vec3 point = base.m_82520_(Math.cos(a) * radius, t * height, Math.sin(a) * radius);
            if (prev != null) SpellMakerUtil.spawnParticleLine(level, particle, prev, point, 2);
            prev = point;
        }
    }
}
