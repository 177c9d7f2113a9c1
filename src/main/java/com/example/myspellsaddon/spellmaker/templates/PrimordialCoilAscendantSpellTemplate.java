/*
 * Builds a spell that raises two opposed particle strands spiralling up a column at a point chosen
 * near an enemy, bites everything in that column on every turn, and then sets off a collapse at
 * the base. cast resolves the aim point and the particles once and starts coil at turn 0. coil
 * reschedules itself through DelayedTaskScheduler one turn at a time, carrying the same base and
 * particles forward. After the last turn it schedules the collapse instead, so the collapse
 * follows the final bite unless the caster check ends the chain first.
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

public class PrimordialCoilAscendantSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "primordial_coil_ascendant"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Primordial Coil Ascendant"; }

    @Override
    public List<ParamDef> params() {
        // A mutable copy is needed because List.of is fixed-size and the shared spell-only
        // parameters are appended to it.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("coilParticleA", "minecraft:soul_fire_flame", "Coil Strand A"),
                ParamDef.particleParam("coilParticleB", "minecraft:end_rod", "Coil Strand B"),
                ParamDef.particleParam("collapseParticle", "minecraft:reverse_portal", "Star-Matter Collapse"),
                ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),
                ParamDef.intParam("coilTurns", 10, "Coil Turns"),
                ParamDef.floatParam("coilRadius", 3.5f, "Coil Radius"),
                ParamDef.floatParam("coilHeight", 12.0f, "Coil Total Height"),
                ParamDef.floatParam("biteDamage", 3.5f, "Coil Bite Damage"),
                ParamDef.intParam("turnDelayTicks", 2, "Turn Delay"),
                ParamDef.floatParam("collapseRadius", 6.0f, "Collapse Radius"),
                ParamDef.floatParam("collapseDamage", 32.0f, "Collapse Damage")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // When the bound-spell override handles the cast, no coil, damage or collapse happens.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        // The search range is fixed at 18 here rather than read from a parameter.
        Vec3 base = DrawnSpellUtil.enemyFeetPoint(level, caster, 18.0f);
        ParticleOptions a = SpellMakerUtil.resolveParticle(p.getResourceLocation("coilParticleA", "minecraft:soul_fire_flame"));
        ParticleOptions b = SpellMakerUtil.resolveParticle(p.getResourceLocation("coilParticleB", "minecraft:end_rod"));
        ParticleOptions collapse = SpellMakerUtil.resolveParticle(p.getResourceLocation("collapseParticle", "minecraft:reverse_portal"));
        // Turn 0 sits at the base height, and each rescheduled call raises the turn by one.
        coil(level, caster, p, base, a, b, collapse, 0);
    }

    private void coil(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 base,
                      ParticleOptions a, ParticleOptions b, ParticleOptions collapse, int turn) {
        // This check runs at every turn, so once it fails the chain stops and the collapse is
        // never scheduled.
        if (!caster.m_6084_()) return;
        // The floor of 1 keeps the height fraction below from dividing by zero.
        int turns = Math.max(1, p.getInt("coilTurns", 10));
        double radius = p.getFloat("coilRadius", 3.5f);
        double height = p.getFloat("coilHeight", 12.0f);
        // With 10 turns and height 12, turn 3 sits 3.6 above the base at angle 2.7π. The last
        // turn, 9, reaches 10.8, so only the collapse uses the full height.
        double yy = turn / (double) turns * height;
        double angle = turn * Math.PI * 0.9;
        Vec3 ap = base.m_82520_(Math.cos(angle) * radius, yy, Math.sin(angle) * radius);
        // Strand B is offset by π, which keeps it on the opposite side of the column from strand A
        // at the same height.
        Vec3 bp = base.m_82520_(Math.cos(angle + Math.PI) * radius, yy, Math.sin(angle + Math.PI) * radius);
        if (a != null) SpellParticles.send(level, a, ap.f_82479_, ap.f_82480_, ap.f_82481_, 14, 0.2, 0.15, 0.2, 0.015);
        if (b != null) SpellParticles.send(level, b, bp.f_82479_, bp.f_82480_, bp.f_82481_, 14, 0.2, 0.15, 0.2, 0.015);

        // Every turn hits the whole column, not just the spots near the strands: the box spans
        // radius+2 around the base on x and z (5.5 blocks by default) and runs from the base up to
        // the full height.
        for (LivingEntity target : level.m_6443_(LivingEntity.class,
                new AABB(base.f_82479_ - radius - 2, base.f_82480_, base.f_82481_ - radius - 2,
                        base.f_82479_ + radius + 2, base.f_82480_ + height, base.f_82481_ + radius + 2),
                e -> e != caster && e.m_6084_())) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, p.getFloat("biteDamage", 3.5f),
                    p.getString("school", "irons_spellbooks:eldritch"), false, 0, 0);
        }

        // turns-1 is the last turn index, so with 10 turns the collapse is scheduled from turn 9.
        if (turn >= turns - 1) {
            // The collapse waits four times the clamped turn delay, which is 8 ticks by default.
            // The scheduled task does not repeat the caster check.
            DelayedTaskScheduler.schedule(() -> {
                Vec3 apex = base.m_82520_(0, height, 0);
                if (collapse != null) {
                    SpellParticles.send(level, collapse, apex.f_82479_, apex.f_82480_, apex.f_82481_, 120, 1.5, 1.5, 1.5, 0.1);
                    // The 40-point path is built from apex and base by the parameter t, linking
                    // the two bursts.
                    BranchingParticleUtil.drawPath(level, collapse, t -> apex.m_165921_(base, t), 40);
                    SpellParticles.send(level, collapse, base.f_82479_, base.f_82480_ + 1.0, base.f_82481_, 220, 3.5, 2.0, 3.5, 0.15);
                }
                // The area damage runs even when the collapse particle fails to resolve, because
                // only the visuals sit inside the null check.
                BranchingParticleUtil.damageArea(level, caster, base, p.getFloat("collapseRadius", 6.0f),
                        p.getFloat("collapseDamage", 32.0f), p.getString("school", "irons_spellbooks:eldritch"));
            }, Math.max(1, p.getInt("turnDelayTicks", 2)) * 4);
            return;
        }
        // The delay is clamped to at least one tick, so each turn always lands on a later tick.
        DelayedTaskScheduler.schedule(() -> coil(level, caster, p, base, a, b, collapse, turn + 1),
                Math.max(1, p.getInt("turnDelayTicks", 2)));
    }
}
