/*
 * Places a fixed centre at cast time, then keeps redrawing an outer and an inner cube that spin at
 * their own rates, optionally joined corner to corner by struts. Both cubes' corners go into one
 * 16-slot array. edges() supplies index pairs into that array for the outer edges, the inner edges
 * and, when enabled, the struts. touchingEdges tests those pairs against nearby entities. Each hit
 * is gated by readyToHit with a hit-time map shared across every rescheduled tick.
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
 * Tesseract — the 3D shadow of a hypercube: an outer cube and an inner cube spinning against each
 * other, their matching corners joined by struts. Every edge (both cubes and the struts) damages
 * what it touches, with a per-entity cooldown.
 */
public class TesseractSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "tesseract"; }
    @Override public TemplateCategory category() { return TemplateCategory.GEOMETRY; }
    @Override public String displayName() { return "Tesseract"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("outerParticle", "minecraft:end_rod", "Outer Cube Particle"),
                ParamDef.particleParam("innerParticle", "minecraft:witch", "Inner Cube Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("range", 16f, "Placement Range"),
                ParamDef.floatParam("outerSize", 3.0f, "Outer Cube Half-Size"),
                ParamDef.floatParam("innerSize", 1.5f, "Inner Cube Half-Size"),
                ParamDef.floatParam("outerSpin", 4f, "Outer Spin (deg/tick)"),
                ParamDef.floatParam("innerSpin", -7f, "Inner Spin (deg/tick, negative = opposite)"),
                ParamDef.boolParam("drawStruts", true, "Join the Cubes' Corners"),
                ParamDef.intParam("durationTicks", 120, "Duration (ticks)"),
                ParamDef.floatParam("edgeThickness", 0.5f, "Edge Collision Thickness"),
                ParamDef.floatParam("touchDamage", 4f, "Damage Per Edge Contact"),
                ParamDef.intParam("damageIntervalTicks", 4, "Contact Check Interval (ticks)"),
                ParamDef.intParam("hitCooldownTicks", 15, "Per-Entity Hit Cooldown (ticks)")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        // Outer size is clamped to 0.5 or more. It is read here only to lift the centre, and tick
        // reads it again.
        float outer = Math.max(0.5f, p.getFloat("outerSize", 3.0f));
        // The cube is raised by its half-size so it rests on the ground instead of sinking in.
        Vec3 center = DrawnSpellUtil.enemyGroundPoint(level, caster, p.getFloat("range", 16f)).m_82520_(0, outer, 0);
        // The sound plays once, at cast, not per tick.
        SpellMakerUtil.playSoundId(level, center, "minecraft:block.beacon.power_select", 1.0f, 0.7f);
        tick(level, caster, p, center, 0, Math.max(1, p.getInt("durationTicks", 120)), new HashMap<>());
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center,
                      int elapsed, int duration, Map<UUID, Integer> hitTimes) {
        if (!caster.m_6084_() || elapsed >= duration) return;
        float outer = Math.max(0.5f, p.getFloat("outerSize", 3.0f));
        // Inner size is kept between 0.1 and the outer size. With the default outer size of 3, an
        // innerSize of 5 becomes 3, so the inner cube is never larger than the outer one.
        float inner = Math.max(0.1f, Math.min(outer, p.getFloat("innerSize", 1.5f)));
        double outerAngle = Math.toRadians(elapsed * p.getFloat("outerSpin", 4f));
        // With the defaults the angles grow at 4 and -7 degrees per tick. By tick 10 they are 40°
        // and -70°, so the cubes turn in opposite directions.
        double innerAngle = Math.toRadians(elapsed * p.getFloat("innerSpin", -7f));
        // The outer cube turns about the vertical axis with a fixed tilt; the inner one also
        // tumbles on its pitch, so the struts between them keep stretching and twisting.
        Vec3[] outerPts = WireframeSpellUtil.place(WireframeSpellUtil.CUBE_VERTS, center, outer, outerAngle, 0.35, 0.0);
        // The third angle of 0.35 is fixed, while the second is half the spinning angle, so the
        // inner cube tumbles as it turns.
        Vec3[] innerPts = WireframeSpellUtil.place(WireframeSpellUtil.CUBE_VERTS, center, inner, innerAngle, innerAngle * 0.5, 0.35);

        ParticleOptions outerParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("outerParticle", "minecraft:end_rod"));
        ParticleOptions innerParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("innerParticle", "minecraft:witch"));
        WireframeSpellUtil.drawEdges(level, outerParticle, outerPts, WireframeSpellUtil.CUBE_EDGES, 6);
        WireframeSpellUtil.drawEdges(level, innerParticle, innerPts, WireframeSpellUtil.CUBE_EDGES, 4);

        // All sixteen corners in one array: 0-7 outer, 8-15 inner.
        Vec3[] all = new Vec3[16];
        // Both copies require place to return at least eight points; arraycopy throws if a source
        // is shorter.
        System.arraycopy(outerPts, 0, all, 0, 8);
        System.arraycopy(innerPts, 0, all, 8, 8);
        boolean struts = p.getBoolean("drawStruts", true);
        // Pairs from edges() index into all, so the outer cube uses 0 to 7 and the inner cube uses
        // 8 to 15.
        int[][] edges = edges(struts);
        // Strut particles need both the setting and a resolved inner particle. The struts' damage
        // depends only on the setting, because edges() includes them whenever it is on.
        if (struts && innerParticle != null) {
            for (int i = 0; i < 8; i++) SpellMakerUtil.spawnParticleLine(level, innerParticle, all[i], all[i + 8], 3);
        }

        if (elapsed % Math.max(1, p.getInt("damageIntervalTicks", 4)) == 0) {
            // Thickness is at least 0.05, so a zero setting still leaves a thin hit zone along
            // each edge.
            float thickness = Math.max(0.05f, p.getFloat("edgeThickness", 0.5f));
            int cooldown = Math.max(0, p.getInt("hitCooldownTicks", 15));
            float damage = p.getFloat("touchDamage", 4f);
            String school = p.getString("school", "irons_spellbooks:ender");
            // The outer cube's corner is the farthest point from the centre: half-size times root 3.
            double reach = outer * Math.sqrt(3.0);
            // The caster is passed to touchingEdges along with the centre, the reach, every
            // corner, the edge pairs and the thickness.
            for (LivingEntity target : WireframeSpellUtil.touchingEdges(level, caster, center, reach, all, edges, thickness)) {
                // readyToHit checks the entity's last hit tick in hitTimes against elapsed and the
                // cooldown. Only entities past their cooldown take damage.
                if (WireframeSpellUtil.readyToHit(hitTimes, target, elapsed, cooldown)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, p);
                }
            }
        }
        // The same centre and map go to the next tick, so cooldowns carry over between checks.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, p, center, elapsed + 1, duration, hitTimes), 1);
    }

    /** The outer cube's edges, the inner cube's edges, and optionally the eight corner struts. */
    private static int[][] edges(boolean struts) {
        // Each cube edge contributes two pairs, so N cube edges give 2N pairs, plus 8 struts when
        // enabled.
        List<int[]> out = new ArrayList<>();
        for (int[] e : WireframeSpellUtil.CUBE_EDGES) {
            // The outer pair is the same int[] object held in CUBE_EDGES, not a copy, so the
            // returned pairs must not be modified.
            out.add(e);
            // Adding 8 to both ends points the pair at the matching inner corners in all.
            out.add(new int[]{e[0] + 8, e[1] + 8});
        }
        if (struts) {
            for (int i = 0; i < 8; i++) out.add(new int[]{i, i + 8});
        }
        // An empty array is passed in, so toArray sizes the result itself.
        return out.toArray(new int[0][]);
    }
}
