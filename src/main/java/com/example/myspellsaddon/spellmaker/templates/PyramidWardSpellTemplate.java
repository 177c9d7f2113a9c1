/*
 * Runs a tumbling square-pyramid outline of particles above the aimed spot and damages living
 * entities that its edges touch. The cast method works out the raised centre and starts tick,
 * which redraws the shape and reschedules itself one tick later until the duration ends or the
 * caster check fails. The contact test runs only every damageIntervalTicks. The hitTimes map is
 * created once per cast and shared by every frame, so readyToHit can space out repeat hits on the
 * same target.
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
 * Pyramid Ward — a square pyramid wireframe planted at the aimed spot that tumbles over all three
 * axes; whatever its eight edges touch takes damage, once per cooldown.
 */
public class PyramidWardSpellTemplate implements SpellMakerTemplate {

    /** Four base corners and the apex, centred so the shape tumbles about its middle. */
    private static final double[][] VERTS = {
            {-1, -0.5, -1}, {1, -0.5, -1}, {1, -0.5, 1}, {-1, -0.5, 1}, {0, 1.1, 0}};
    /**
     * The first four pairs form the square base and the last four join each base corner to the
     * apex at index 4, giving the eight edges.
     */
    private static final int[][] EDGES = {
            {0, 1}, {1, 2}, {2, 3}, {3, 0}, {0, 4}, {1, 4}, {2, 4}, {3, 4}};

    @Override public String id() { return "pyramid_ward"; }
    @Override public TemplateCategory category() { return TemplateCategory.GEOMETRY; }
    @Override public String displayName() { return "Pyramid Ward"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("edgeParticle", "minecraft:flame", "Edge Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("range", 16f, "Placement Range"),
                ParamDef.floatParam("size", 3f, "Pyramid Size"),
                ParamDef.floatParam("tumbleSpeed", 5f, "Tumble Speed (deg/tick)"),
                ParamDef.intParam("durationTicks", 140, "Duration (ticks)"),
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
        float size = Math.max(0.5f, p.getFloat("size", 3f));
        // The centre sits size times 1.2 above the ground point, which is 3.6 blocks with the
        // default size of 3.
        Vec3 center = DrawnSpellUtil.enemyGroundPoint(level, caster, p.getFloat("range", 16f)).m_82520_(0, size * 1.2, 0);
        // The duration is at least 1 tick, and the hit map is new for each cast.
        tick(level, caster, p, center, 0, Math.max(1, p.getInt("durationTicks", 140)), new HashMap<>());
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center,
                      int elapsed, int duration, Map<UUID, Integer> hitTimes) {
        // With the default 140 ticks, frames run for elapsed 0 through 139.
        if (!caster.m_6084_() || elapsed >= duration) return;
        float size = Math.max(0.5f, p.getFloat("size", 3f));
        // At 5 degrees per tick, the shape turns a full 360 degrees on the first axis after 72
        // ticks, while the other two axes turn at 0.7 and 0.45 of that rate.
        double a = Math.toRadians(elapsed * p.getFloat("tumbleSpeed", 5f));
        // Three different rates on the three axes keep the tumble from repeating quickly.
        Vec3[] pts = WireframeSpellUtil.place(VERTS, center, size, a, a * 0.7, a * 0.45);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("edgeParticle", "minecraft:flame"));
        WireframeSpellUtil.drawEdges(level, particle, pts, EDGES, 6);

        // With the default interval of 4, contact is checked on ticks 0, 4, 8 and so on; values
        // below 1 are raised to 1.
        if (elapsed % Math.max(1, p.getInt("damageIntervalTicks", 4)) == 0) {
            // The same clamp floors keep the thickness at 0.05 or more and the cooldown at 0 or
            // more, whatever the parameters hold.
            double thickness = Math.max(0.05f, p.getFloat("edgeThickness", 0.5f));
            int cooldown = Math.max(0, p.getInt("hitCooldownTicks", 15));
            float damage = p.getFloat("touchDamage", 4f);
            String school = p.getString("school", "irons_spellbooks:fire");
            // The base corners are the farthest points: root(1 + 0.25 + 1) times the size.
            double reach = size * 1.5;
            for (LivingEntity target : WireframeSpellUtil.touchingEdges(level, caster, center, reach, pts, EDGES, thickness)) {
                if (WireframeSpellUtil.readyToHit(hitTimes, target, elapsed, cooldown)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, p);
                }
            }
        }
        // Queuing the next frame one tick later keeps center and hitTimes the same across the
        // whole cast.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, p, center, elapsed + 1, duration, hitTimes), 1);
    }
}
