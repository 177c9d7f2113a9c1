/*
 * Runs a per-tick loop that reschedules itself. cast fixes a hovering centre once, then tick
 * redraws the turning cube each tick. On ticks that are multiples of the volley interval, tick
 * passes the freshly placed corners to volley. volley shoots one beam outward from each corner and
 * damages every entity the beam gathers. Every setting is read again from p on each tick. Only the
 * centre and the elapsed/duration counters carry from one call to the next. The loop stops once
 * the caster check fails or elapsed reaches duration.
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

/**
 * Spike Volley Cube — a rotating cube hovers at the aimed spot and, every volley, shoots a spike
 * beam straight out of each of its eight corners, pointing away from its centre. Each beam damages
 * every entity along it; where the corners point depends on the cube's turn at that moment.
 */
public class SpikeVolleyCubeSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "spike_volley_cube"; }
    @Override public TemplateCategory category() { return TemplateCategory.GEOMETRY; }
    @Override public String displayName() { return "Spike Volley Cube"; }

    @Override
    public List<ParamDef> params() {
        // The list is a mutable ArrayList because the shared DoT and spell-only parameter groups
        // are appended after the template's own entries.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("edgeParticle", "minecraft:end_rod", "Cube Edge Particle"),
                ParamDef.particleParam("spikeParticle", "minecraft:crit", "Spike Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 16f, "Placement Range"),
                ParamDef.floatParam("cubeSize", 1.5f, "Cube Half-Size"),
                ParamDef.floatParam("hoverHeight", 2.5f, "Hover Height"),
                ParamDef.floatParam("spinSpeed", 5f, "Spin Speed (deg/tick)"),
                ParamDef.intParam("volleyIntervalTicks", 20, "Ticks Between Volleys"),
                ParamDef.floatParam("spikeLength", 10f, "Spike Beam Length"),
                ParamDef.floatParam("spikeThickness", 0.5f, "Spike Beam Thickness"),
                ParamDef.floatParam("spikeDamage", 5f, "Damage Per Spike Beam"),
                ParamDef.intParam("durationTicks", 120, "Duration (ticks)")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // When a bound spell override handles the cast, nothing below runs and no cube appears.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        // The centre is fixed here for the whole spell. Hover height is clamped to at least 0.5,
        // so zero or negative settings still lift the cube by 0.5.
        Vec3 center = DrawnSpellUtil.enemyGroundPoint(level, caster, p.getFloat("range", 16f))
                .m_82520_(0, Math.max(0.5f, p.getFloat("hoverHeight", 2.5f)), 0);
        // Duration is clamped to at least 1. Even a zero setting therefore runs one tick, and
        // since 0 is a multiple of every interval, that tick fires a volley.
        tick(level, caster, p, center, 0, Math.max(1, p.getInt("durationTicks", 120)));
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center, int elapsed, int duration) {
        // Returning here schedules nothing more, which is the only way the loop ends.
        if (!caster.m_6084_() || elapsed >= duration) return;
        double size = Math.max(0.2f, p.getFloat("cubeSize", 1.5f));
        // The angle grows linearly with elapsed: at 5 deg/tick, tick 18 gives 90 degrees. The
        // second angle is 0.6 of that, so the cube tumbles rather than turning about one axis.
        double a = Math.toRadians(elapsed * p.getFloat("spinSpeed", 5f));
        // The same corners are used for drawing and for the volley, so the beams leave exactly
        // where the drawn corners are this tick.
        Vec3[] corners = WireframeSpellUtil.place(WireframeSpellUtil.CUBE_VERTS, center, size, a, a * 0.6, 0.0);
        ParticleOptions edgeParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("edgeParticle", "minecraft:end_rod"));
        WireframeSpellUtil.drawEdges(level, edgeParticle, corners, WireframeSpellUtil.CUBE_EDGES, 4);
        // The first volley fires on the first tick.
        if (elapsed % Math.max(1, p.getInt("volleyIntervalTicks", 20)) == 0) volley(level, caster, p, center, corners);
        // The next tick captures the same p and center with elapsed + 1. A duration of 120
        // therefore gives ticks 0 to 119.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, p, center, elapsed + 1, duration), 1);
    }

    private void volley(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center, Vec3[] corners) {
        // Length is at least 1 and thickness at least 0.05, so a zero setting still makes a short,
        // thin beam that can hit.
        double length = Math.max(1f, p.getFloat("spikeLength", 10f));
        double thickness = Math.max(0.05f, p.getFloat("spikeThickness", 0.5f));
        float damage = p.getFloat("spikeDamage", 5f);
        String school = p.getString("school", "irons_spellbooks:evocation");
        ParticleOptions spikeParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("spikeParticle", "minecraft:crit"));
        for (Vec3 corner : corners) {
            // The end point lies length further out along the line from the centre through this
            // corner, which makes every beam point away from the cube.
            Vec3 end = corner.m_82549_(corner.m_82546_(center).m_82541_().m_82490_(length));
            // The point count is the length truncated, but never below 4: a length of 10 gives 10
            // points and a length of 1.5 gives 4.
            if (spikeParticle != null) SpellMakerUtil.spawnParticleLine(level, spikeParticle, corner, end, (int) Math.max(4, length));
            // Beams are separate: an entity in two beams' paths is hit by both.
            for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, corner, end, caster, thickness)) {
                // The caster is passed as both attacker and source. Each beam deals the full
                // damage to every entity it gathers.
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, p);
            }
        }
        // The sound plays once per volley, at the centre, whether or not anything was hit.
        SpellMakerUtil.playSoundId(level, center, "minecraft:entity.arrow.shoot", 1.0f, 0.7f);
    }
}
