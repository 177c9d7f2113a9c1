/*
 * Draws a tumbling cube outline that shrinks from startSize to endSize around a ground point, and
 * each tick damages entities its edges touch and pulls them toward the centre. cast starts tick,
 * which reschedules itself one tick later until elapsed passes shrinkTicks. Size and rotation are
 * recomputed from elapsed each tick; the only state carried between ticks is the hitTimes map
 * keyed by UUID, passed to readyToHit with the tick count and cooldown to space out repeat hits on
 * one entity.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Fracture Cube — a large cube forms around the aimed area and tumbles as it shrinks toward its
 * centre. Any enemy its edges clip takes damage (once per cooldown) and is yanked toward the
 * centre, so the shrinking cube gathers the crowd.
 */
public class FractureCubeSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "fracture_cube"; }
    @Override public TemplateCategory category() { return TemplateCategory.GEOMETRY; }
    @Override public String displayName() { return "Fracture Cube"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("edgeParticle", "minecraft:crit", "Edge Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("range", 16f, "Placement Range"),
                ParamDef.floatParam("startSize", 5f, "Starting Half-Size"),
                ParamDef.floatParam("endSize", 0.8f, "Final Half-Size"),
                ParamDef.intParam("shrinkTicks", 80, "Shrink Duration (ticks)"),
                ParamDef.floatParam("tumbleSpeed", 4f, "Tumble Speed (deg/tick)"),
                ParamDef.floatParam("edgeThickness", 0.6f, "Edge Collision Thickness"),
                ParamDef.floatParam("clipDamage", 3f, "Damage When Clipped"),
                ParamDef.floatParam("pullStrength", 0.6f, "Pull Toward Centre When Clipped"),
                ParamDef.intParam("hitCooldownTicks", 10, "Per-Entity Hit Cooldown (ticks)")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        Vec3 center = DrawnSpellUtil.enemyGroundPoint(level, caster, p.getFloat("range", 16f)).m_82520_(0, 1.0, 0);
        // shrinkTicks is at least 1 because tick divides by it.
        tick(level, caster, p, center, 0, Math.max(1, p.getInt("shrinkTicks", 80)), new HashMap<>());
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center,
                      int elapsed, int shrinkTicks, Map<UUID, Integer> hitTimes) {
        // The stop test is elapsed > shrinkTicks, so ticks 0 through shrinkTicks run and the last
        // one draws the cube at exactly endSize.
        if (!caster.m_6084_() || elapsed > shrinkTicks) return;
        double start = Math.max(0.5f, p.getFloat("startSize", 5f));
        // endSize is capped at startSize so the cube never grows, and floored at 0.1.
        double end = Math.max(0.1f, Math.min(start, p.getFloat("endSize", 0.8f)));
        // Linear interpolation: start 5, end 0.8 over 80 ticks gives 5 − 4.2 × 40/80 = 2.9 at tick
        // 40.
        double size = start + (end - start) * elapsed / shrinkTicks;
        // The three rotation angles grow at 1, 0.6 and 0.3 times the tumble rate.
        double a = Math.toRadians(elapsed * p.getFloat("tumbleSpeed", 4f));
        Vec3[] pts = WireframeSpellUtil.place(WireframeSpellUtil.CUBE_VERTS, center, size, a, a * 0.6, a * 0.3);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("edgeParticle", "minecraft:crit"));
        // Particles per edge are twice the half-size with a minimum of 3: 10 at size 5, 3 at size
        // 0.8.
        WireframeSpellUtil.drawEdges(level, particle, pts, WireframeSpellUtil.CUBE_EDGES, (int) Math.max(3, size * 2));

        double thickness = Math.max(0.05f, p.getFloat("edgeThickness", 0.6f));
        int cooldown = Math.max(0, p.getInt("hitCooldownTicks", 10));
        double pull = Math.max(0f, p.getFloat("pullStrength", 0.6f));
        float damage = p.getFloat("clipDamage", 3f);
        String school = p.getString("school", "irons_spellbooks:ender");
        // size × √3 is the centre-to-corner distance of a cube with that half-size, about 8.66 at
        // size 5, so the search reaches every edge point.
        for (LivingEntity e : WireframeSpellUtil.touchingEdges(level, caster, center, size * Math.sqrt(3), pts,
                WireframeSpellUtil.CUBE_EDGES, thickness)) {
            // Allies are skipped, as are entities readyToHit rejects for this tick and cooldown; a
            // cooldown of 0 is allowed.
            if (DrawnSpellUtil.isAlly(caster, e) || !WireframeSpellUtil.readyToHit(hitTimes, e, elapsed, cooldown)) continue;
            SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, p);
            Vec3 in = center.m_82546_(WireframeSpellUtil.middle(e));
            // An entity whose middle is at the centre is damaged but not pulled, since there is no
            // direction to normalise.
            if (in.m_82556_() > 1.0e-4) {
                Vec3 v = in.m_82541_().m_82490_(pull);
                // Velocity is replaced by pullStrength toward the centre plus 0.1 upward, e.g. 0.6
                // blocks/tick inward.
                e.m_20334_(v.f_82479_, v.f_82480_ + 0.1, v.f_82481_);
                e.f_19864_ = true;
            }
        }
        DelayedTaskScheduler.schedule(() -> tick(level, caster, p, center, elapsed + 1, shrinkTicks, hitTimes), 1);
    }
}
