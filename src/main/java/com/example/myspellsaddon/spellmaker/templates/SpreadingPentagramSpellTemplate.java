/*
 * Places a pentagram rune on the ground near the aimed enemy point and turns any living entity
 * that steps into it into a marked carrier. cast() ground-snaps the target and starts two
 * independent self-rescheduling loops. drawGroundRune redraws the five-pointed star every 20
 * ticks. scanZone checks the trigger radius every checkIntervalTicks and hands each unmarked
 * stepper to PentagramMarkTracker.mark, passing all the detonation, spread and damage-over-time
 * settings. The fuse, spreading and detonation all run inside the tracker.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.entity.ai.PentagramMarkTracker;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class SpreadingPentagramSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard upper bound on how many carrier hops one cast's infection chain can grow through,
     * regardless of what {@code maxSpreadDepth} is configured.
     */
    private static final int MAX_SPREAD_DEPTH = 6;

    @Override public String id() { return "spreading_pentagram"; }
    @Override public TemplateCategory category() { return TemplateCategory.CURSES; }
    @Override public String displayName() { return "Spreading Pentagram"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:soul_fire_flame", "Rune Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("aimRange", 16.0f, "Aim Range"),
                ParamDef.floatParam("triggerRadius", 3.0f, "Ground Rune Trigger Radius"),
                ParamDef.intParam("triggerWindowTicks", 200, "How Long the Rune Stays Active Recruiting New Carriers"),
                ParamDef.intParam("checkIntervalTicks", 5, "How Often the Rune Checks for Steppers"),
                ParamDef.intParam("detonateDelayTicks", 60, "Fuse: Ticks From Being Marked to Detonating"),
                ParamDef.floatParam("detonateRadius", 3.0f, "Detonation AoE Radius"),
                ParamDef.floatParam("detonateDamage", 8.0f, "Detonation Damage"),
                ParamDef.floatParam("spreadRadius", 4.0f, "Radius a Marked Mob Infects Others Within"),
                ParamDef.intParam("spreadIntervalTicks", 15, "How Often a Marked Mob Checks to Spread"),
                ParamDef.intParam("maxSpreadDepth", 3, "Max Infection Chain Length (capped at 6)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time (on detonation)"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // The aim point comes from DrawnSpellUtil.enemyFeetPoint within aimRange. It is then
        // snapped by the same downward ClipContext trace, from 2 above to 8 below, keeping the raw
        // point if the trace misses.
        Vec3 target = DrawnSpellUtil.enemyFeetPoint(level, caster, values.getFloat("aimRange", 16.0f));
        HitResult trace = level.m_45547_(new ClipContext(target.m_82520_(0, 2.0, 0), target.m_82520_(0, -8.0, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        Vec3 groundPoint = trace.m_6662_() != HitResult.Type.MISS ? trace.m_82450_() : target;

        // The window is at least 1 tick. Both loops compare their elapsed counter against it.
        int windowTicks = Math.max(1, values.getInt("triggerWindowTicks", 200));
        drawGroundRune(level, values, groundPoint, 0, windowTicks);
        // The two loops run separately. Scanning can stop early when caster.m_6084_() fails while
        // the rune keeps being drawn.
        scanZone(level, caster, values, groundPoint, 0, windowTicks);
    }

    /** Redraws the rune every second. Stops drawing once the trigger window ends; does not itself
     *  terminate the scan loop below. */
    private void drawGroundRune(ServerLevel level, ParamValues values, Vec3 center, int elapsed, int windowTicks) {
        // The check uses > rather than >=, so the rune is also drawn at elapsed == windowTicks.
        // With a 200-tick window it is drawn at 0, 20, …, 200, which is 11 times.
        if (elapsed > windowTicks) return;
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:soul_fire_flame"));
        float radius = values.getFloat("triggerRadius", 3.0f);
        if (particle != null) {
            Vec3 base = center.m_82520_(0, 0.05, 0);
            Vec3[] pts = new Vec3[5];
            for (int i = 0; i < 5; i++) {
                // The five points start at -π/2 and step 72° around a circle of triggerRadius,
                // which puts one point along the negative z direction.
                double angle = -Math.PI / 2.0 + i * (2.0 * Math.PI / 5.0);
                pts[i] = base.m_82520_(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
            }
            // Joining every second point in the order 0→2→4→1→3→0 traces a star rather than a
            // pentagon, and takes five segments.
            int[] star = {0, 2, 4, 1, 3, 0};
            for (int i = 0; i < star.length - 1; i++) {
                SpellMakerUtil.spawnParticleLine(level, particle, pts[star[i]], pts[star[i + 1]], 6);
            }
        }
        // Rescheduling runs even when the particle fails to resolve, so the loop's timing does not
        // depend on particle validity.
        DelayedTaskScheduler.schedule(
                () -> drawGroundRune(level, values, center, elapsed + 20, windowTicks),
                20
        );
    }

    private void scanZone(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center, int elapsed, int windowTicks) {
        // Scanning uses >= with elapsed stepping by the check interval. With a 200-tick window and
        // a 5-tick interval, it scans at 0, 5, …, 195, which is 40 scans.
        if (!caster.m_6084_() || elapsed >= windowTicks) return;
        float triggerRadius = values.getFloat("triggerRadius", 3.0f);
        float detonateDamage = values.getFloat("detonateDamage", 8.0f);
        float detonateRadius = values.getFloat("detonateRadius", 3.0f);
        String school = values.getString("school", "irons_spellbooks:ender");
        ParticleOptions markParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:soul_fire_flame"));
        int detonateDelay = Math.max(1, values.getInt("detonateDelayTicks", 60));
        float spreadRadius = values.getFloat("spreadRadius", 4.0f);
        int spreadInterval = Math.max(1, values.getInt("spreadIntervalTicks", 15));
        // Clamped to 0..6. A configured 10 gives 6, and a negative value gives 0.
        int maxDepth = Math.min(MAX_SPREAD_DEPTH, Math.max(0, values.getInt("maxSpreadDepth", 3)));
        boolean dotEnabled = values.getBoolean("damageOverTime", false);
        int dotDuration = values.getInt("dotDurationTicks", 60);
        int dotInterval = values.getInt("dotTickInterval", 10);

        for (LivingEntity stepper : SpellMakerUtil.gatherInRadius(level, center, triggerRadius, caster)) {
            // Entities already marked are skipped, so standing in the rune across several scans
            // does not mark them again.
            if (PentagramMarkTracker.isMarked(stepper)) continue;
            // Every entity marked by the rune gets the same settings read on this scan, and the
            // literal 0 follows maxDepth.
            PentagramMarkTracker.mark(stepper, caster,
                    detonateDamage, detonateRadius, school, markParticle,
                    detonateDelay, spreadRadius, spreadInterval, maxDepth, 0, dotEnabled, dotDuration, dotInterval);
        }

        // The interval is read after marking and is at least 1 tick, so a 0 setting cannot
        // reschedule on the same tick.
        int interval = Math.max(1, values.getInt("checkIntervalTicks", 5));
        DelayedTaskScheduler.schedule(
                () -> scanZone(level, caster, values, center, elapsed + interval, windowTicks),
                interval
        );
    }
}
