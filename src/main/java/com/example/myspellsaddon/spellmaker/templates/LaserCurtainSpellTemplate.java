/*
 * Casts a curtain of evenly spaced column points on a straight line through a point near the aimed
 * enemy's feet, and schedules each column to start advanceTicks after the previous one. Each
 * column then runs as a self-rescheduling task on DelayedTaskScheduler, once per tick. On each
 * tick it draws a particle line upward and, on every second tick, damages nearby living entities.
 * It stops when columnActiveTicks is reached or caster.m_6084_() is false. The line direction
 * comes either from the caster's look vector given a quarter turn, or from a fixed axis.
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
import net.minecraft.world.phys.Vec3;

/** A row of vertical beams across the aimed point that light up one after another. */
public class LaserCurtainSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound on columns; together with the floor of 2 in cast, it keeps columns - 1 nonzero
     * in the spacing division.
     */
    private static final int MAX_COLUMNS = 24;

    @Override public String id() { return "laser_curtain"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override public String displayName() { return "Laser Curtain"; }

    @Override public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("aimRange", 20.0f, "Aim Range"),
                ParamDef.floatParam("width", 10.0f, "Curtain Width"),
                ParamDef.floatParam("beamHeight", 5.0f, "Beam Height"),
                ParamDef.intParam("columns", 12, "Number of Columns (capped at 24)"),
                ParamDef.intParam("advanceTicks", 2, "Ticks Between Columns Lighting Up"),
                ParamDef.intParam("columnActiveTicks", 6, "How Long Each Column Stays Lit"),
                ParamDef.floatParam("columnRadius", 1.2f, "Damage Radius Under a Lit Column"),
                ParamDef.floatParam("damage", 6.0f, "Damage Per Column Contact"),
                ParamDef.boolParam("alignToAim", true, "Curtain Runs Left-Right Across Your Aim (else North-South)"),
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
        Vec3 feet = DrawnSpellUtil.enemyFeetPoint(level, caster, values.getFloat("aimRange", 20.0f));
        // The column bases sit 0.1 above the feet point on the second coordinate.
        Vec3 base = feet.m_82520_(0.0, 0.1, 0.0);
        // Clamped to 2..24, so 1 becomes 2 and 30 becomes 24.
        int columns = Math.min(MAX_COLUMNS, Math.max(2, values.getInt("columns", 12)));
        float width = values.getFloat("width", 10.0f);
        Vec3 across;
        if (values.getBoolean("alignToAim", true)) {
            Vec3 look = caster.m_20154_();
            Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
            // A nearly vertical look leaves flat close to zero; below the 1.0E-4 threshold the
            // fixed vector (0, 0, 1) replaces the normalized result.
            across = (flat.m_82556_() < 1.0E-4) ? new Vec3(0, 0, 1) : flat.m_82541_();
            // across is perpendicular to the aim direction so columns line up across it.
            across = new Vec3(-across.f_82481_, 0.0, across.f_82479_);
        } else {
            // Fixed axis when alignToAim is false, so the curtain ignores where the caster faces.
            across = new Vec3(1.0, 0.0, 0.0);
        }
        int advanceTicks = Math.max(1, values.getInt("advanceTicks", 2));
        // start lies half the width back along across, so the columns span from -width/2 to
        // +width/2 around the aimed point.
        Vec3 start = base.m_82546_(across.m_82490_(width / 2.0f));
        for (int i = 0; i < columns; i++) {
            // Column i sits width * i / (columns - 1) from start: with width 10 and 12 columns the
            // spacing is 10/11 ≈ 0.91, and column 11 lands exactly width away.
            Vec3 column = start.m_82549_(across.m_82490_(width * i / (columns - 1)));
            // Column i starts i * advanceTicks ticks after the cast, so with the defaults column
            // 11 lights after 22 ticks; column is a fresh variable per iteration, which the lambda
            // capture needs.
            DelayedTaskScheduler.schedule(() -> runColumn(level, caster, values, column, 0), i * advanceTicks);
        }
    }

    private void runColumn(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 column, int ticks) {
        // Parameters are re-read on every tick of every column; the floor of 1 means a scheduled
        // column runs at least once if the caster check passes.
        int activeTicks = Math.max(1, values.getInt("columnActiveTicks", 6));
        // Returning here ends the chain, because the reschedule at the end is the only thing that
        // keeps the column going.
        if (!caster.m_6084_() || ticks >= activeTicks) {
            return;
        }
        float beamHeight = values.getFloat("beamHeight", 5.0f);
        float columnRadius = values.getFloat("columnRadius", 1.2f);
        float damage = values.getFloat("damage", 6.0f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:end_rod"));
        Vec3 top = column.m_82520_(0.0, beamHeight, 0.0);
        if (particle != null) {
            // Particle count scales with height: 5 gives 15 points, and the floor of 8 applies for
            // heights below about 2.67.
            SpellMakerUtil.spawnParticleLine(level, particle, column, top, Math.max(8, (int) (beamHeight * 3.0f)));
        }
        // Damage lands only on even tick counts, so with columnActiveTicks 6 a target under one
        // column can be hit at ticks 0, 2 and 4.
        if (ticks % 2 == 0) {
            // Targets are gathered around the column's base point using columnRadius, independent
            // of beamHeight.
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, column, columnRadius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            }
        }
        // Reschedules itself one tick later with ticks + 1, and reaches the stop check once ticks
        // equals activeTicks.
        DelayedTaskScheduler.schedule(() -> runColumn(level, caster, values, column, ticks + 1), 1);
    }
}
