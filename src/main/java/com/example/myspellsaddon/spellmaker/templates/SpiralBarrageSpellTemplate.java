/*
 * Launches a set of bolts together, each following its own corkscrew around the caster's aim
 * direction. cast builds one frame from forward, side and up, then starts every bolt in the same
 * tick. Each bolt has a different start phase. travel moves one bolt forward by one segment per
 * tick and schedules itself again until the distance covered reaches range. spiralPoint turns a
 * distance along the aim into a world position. Each bolt has its own hit set, so it damages a
 * given target at most once; different bolts can still each hit the same target.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Every bolt walks a corkscrew around the caster's aim axis instead of firing in a straight line —
 * each bolt keeps its own rotation phase (offset by {@code angleStep}, defaulting to the golden
 * angle) so the barrage curls in a 3D pattern around the cast direction. All bolts travel in
 * parallel.
 */
public class SpiralBarrageSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard ceiling on boltCount, whatever value is configured.
     */
    private static final int MAX_BOLTS = 24;

    @Override
    public String id() {
        return "spiral_barrage";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Spiral Barrage";
    }

    @Override
    public List<ParamDef> params() {
        // These keys must match the ones travel reads with the same defaults.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:small_flame", "Bolt Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("boltCount", 8, "Number of Bolts (capped at 24)"),
                ParamDef.floatParam("range", 18.0f, "Bolt Range"),
                ParamDef.floatParam("speed", 1.0f, "Bolt Speed (blocks/tick)"),
                ParamDef.floatParam("spiralWidth", 2.5f, "Max Corkscrew Radius"),
                ParamDef.floatParam("spiralTurns", 2.0f, "Corkscrew Turns Over Full Range"),
                ParamDef.floatParam("angleStep", 137.5f, "Degrees Between Each Bolt's Start Phase"),
                ParamDef.floatParam("boltThickness", 0.4f, "Bolt Collision Thickness"),
                ParamDef.floatParam("damage", 5.0f, "Damage Per Bolt"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        // The count is clamped to 1..24, so at least one bolt always flies.
        int boltCount = Math.min(MAX_BOLTS, Math.max(1, p.getInt("boltCount", 8)));
        Vec3 spawn = SpellMakerUtil.castOrigin(caster);
        // Forward is normalised so that a distance along it is measured in blocks.
        Vec3 forward = caster.m_20154_().m_82541_();
        // Build a local frame perpendicular to the aim axis for the corkscrew to turn in.
        Vec3 side = forward.m_82537_(new Vec3(0, 1, 0));
        // When the aim is close to vertical, the product with (0,1,0) collapses toward zero, so
        // (1,0,0) is used instead to build the frame.
        if (side.m_82556_() < 0.01) side = forward.m_82537_(new Vec3(1, 0, 0));
        side = side.m_82541_();
        // Up is built from side and forward, so it lies across the aim together with side.
        Vec3 up = side.m_82537_(forward).m_82541_();

        // With the default 137.5°, the bolt phases are 0°, 137.5°, 275°, then 412.5° which wraps
        // to 52.5°, and so on, so no two bolts start on top of each other.
        float angleStep = p.getFloat("angleStep", 137.5f);
        for (int i = 0; i < boltCount; i++) {
            double phase = Math.toRadians(i * angleStep);
            // Every bolt gets a fresh hit set and starts at distance 0 during this same call.
            travel(level, caster, p, spawn, forward, side, up, phase, 0, new HashSet<>());
        }
    }

    /** One tick of one bolt: advance along its corkscrew, then reschedule itself until it runs out of range. */
    private void travel(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 spawn, Vec3 forward,
            Vec3 side, Vec3 up, double phase, double traveled, Set<UUID> hitSet) {
        if (!caster.m_6084_()) return;
        float range = p.getFloat("range", 18.0f);
        // This is the only normal stop; range is re-read on every tick.
        if (traveled >= range) return;
        // The floor of 0.05 makes every call advance, so the chain always reaches range.
        float speed = Math.max(0.05f, p.getFloat("speed", 1.0f));
        float spiralWidth = p.getFloat("spiralWidth", 2.5f);
        float spiralTurns = p.getFloat("spiralTurns", 2.0f);
        float thickness = p.getFloat("boltThickness", 0.4f);
        float damage = p.getFloat("damage", 5.0f);
        String school = p.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:small_flame"));

        // Clamping the end to range makes the last segment stop exactly there: with range 18 and
        // speed 5, the segments are 0–5, 5–10, 10–15 and 15–18.
        double segEnd = Math.min(range, traveled + speed);
        Vec3 a = spiralPoint(spawn, forward, side, up, phase, traveled, range, spiralWidth, spiralTurns);
        // The curve is drawn and checked for hits as a straight chord between two points on it.
        Vec3 b = spiralPoint(spawn, forward, side, up, phase, segEnd, range, spiralWidth, spiralTurns);
        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, a, b, 3);

        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, a, b, caster, thickness)) {
            // add returns false for a UUID already in the set, so each target takes this bolt's
            // damage only once.
            if (hitSet.add(target.m_20148_())) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, p);
            }
        }
        // The next segment starts from segEnd one tick later; after the segment ending at range,
        // the next call stops at the range check.
        DelayedTaskScheduler.schedule(() -> travel(level, caster, p, spawn, forward, side, up, phase, segEnd, hitSet), 1);
    }

    /**
     * travel only calls this after confirming traveled < range with traveled ≥ 0, so range is
     * positive here.
     */
    private Vec3 spiralPoint(Vec3 spawn, Vec3 forward, Vec3 side, Vec3 up, double phase, double dist,
            float range, float spiralWidth, float spiralTurns) {
        // Progress runs from 0 at the spawn point to 1 at range.
        double progress = dist / range;
        // With 2 turns, the bolt is back at its start phase at progress 0.5.
        double angle = phase + progress * spiralTurns * Math.PI * 2;
        // The radius grows linearly from 0 to spiralWidth: 9 of 18 blocks with width 2.5 gives
        // 1.25.
        double radius = spiralWidth * progress;
        // The point sits dist along forward, offset across the aim by the cosine part along side
        // and the sine part along up.
        return spawn.m_82549_(forward.m_82490_(dist))
                .m_82549_(side.m_82490_(Math.cos(angle) * radius))
                .m_82549_(up.m_82490_(Math.sin(angle) * radius));
    }
}
