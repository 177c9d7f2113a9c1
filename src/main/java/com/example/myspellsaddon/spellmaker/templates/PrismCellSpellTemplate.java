/*
 * Creates a hovering cube near an aimed point in which several beams bounce off the walls for a
 * limited lifetime, damaging living entities they pass through. cast clamps the size, count and
 * lifetime, optionally registers the cube with PrismCellTracker, and seeds every beam at the
 * centre with a random unit direction. It then starts two independent self-rescheduling loops:
 * drawCube redraws the wireframe every few ticks, and stepBeams advances every beam once per tick.
 * Both loops share the box corners and the lifetime, while stepBeams mutates the one beam list in
 * place between calls. The wireframe loop keeps running when the beam loop ends early.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.entity.ai.PrismCellTracker;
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

public class PrismCellSpellTemplate implements SpellMakerTemplate {

    /**
     * One laser inside the cube. Holds its own position and direction as a simple mutable
     * record. {@link #spent} becomes true when the beam hits an eligible LivingEntity while
     * beamStopsOnHit is set — it then stops rendering and stepping permanently.
     */
    private static final class Beam {
        /**
         * Replaced each tick with the advanced point rather than modified in place.
         */
        Vec3 pos;
        /**
         * Unit length when created. Reflection only flips component signs, so the length stays 1
         * and laserSpeed is the distance covered per tick.
         */
        Vec3 dir;
        boolean spent;

        Beam(Vec3 pos, Vec3 dir) {
            this.pos = pos;
            this.dir = dir;
        }
    }

    // Caps on the player-configurable beam count, cube size and lifetime.
    private static final int MAX_LASERS = 10;
    private static final float MAX_HALF_SIZE = 6.0f;
    private static final int MAX_LIFE_TICKS = 200;

    @Override public String id() { return "prism_cell"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override public String displayName() { return "Prism Cell"; }

    @Override
    public List<ParamDef> params() {
        // The caps named in these labels are enforced in cast through MAX_HALF_SIZE, MAX_LASERS
        // and MAX_LIFE_TICKS.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("edgeParticle",      "minecraft:end_rod",
                        "Cube Edge Particle"),
                ParamDef.particleParam("beamParticle",      "minecraft:electric_spark",
                        "Beam Particle"),
                ParamDef.schoolParam("school",              "irons_spellbooks:evocation",
                        "School"),
                ParamDef.floatParam("aimRange",             16.0f,
                        "Aim Range"),
                ParamDef.floatParam("cubeHalfSize",         3.0f,
                        "Cube Half-Size (capped at 6.0)"),
                ParamDef.intParam("laserCount",             5,
                        "Beams Inside the Cube (capped at 10)"),
                ParamDef.floatParam("laserSpeed",           0.6f,
                        "Beam Speed (blocks/tick)"),
                ParamDef.floatParam("collisionThickness",   0.5f,
                        "Beam Contact Thickness"),
                ParamDef.floatParam("beamDamage",           4.0f,
                        "Damage Per Beam Hit"),
                ParamDef.boolParam("beamStopsOnHit",        true,
                        "Beam Vanishes After Its First Hit"),
                ParamDef.intParam("lifeTicks",              100,
                        "Cell Lifetime Before It Dissipates (capped at 200)"),
                ParamDef.intParam("edgeRefreshTicks",       10,
                        "How Often the Cube Wireframe Redraws"),
                // ── Projectile-bounce (forwarded to PrismCellTracker) ───────────────────────
                ParamDef.boolParam("deflectForeignProjectiles", true,
                        "Also Bounce Other Projectiles Off the Cube"),
                // ── DoT (not read by this template's own step logic) ──────────────────────
                ParamDef.boolParam("damageOverTime",        false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks",       60,  "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval",        10,  "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        // The aim point comes from enemyFeetPoint using the configurable aimRange.
        Vec3 eye = DrawnSpellUtil.enemyFeetPoint(level, caster, p.getFloat("aimRange", 16.0f));
        // The half-size is clamped to the range 1 to 6, so a value of 0.2 becomes 1 and a value of
        // 9 becomes 6.
        float half = Math.min(MAX_HALF_SIZE, Math.max(1.0f, p.getFloat("cubeHalfSize", 3.0f)));
        // Sit the cube's center just above the aim point so it hangs in the air
        // rather than sitting half-buried.
        Vec3 center = eye.m_82520_(0, half * 0.6, 0);
        // box0 is the minimum corner and box1 the maximum. The wall tests in stepBeams rely on
        // box0 being below box1 on every axis. With half 3 the centre is lifted 1.8, so the box
        // reaches 1.2 below the aim point and 4.8 above it.
        Vec3 box0 = center.m_82492_(half, half, half);
        Vec3 box1 = center.m_82520_(half, half, half);
        // The lifetime is clamped to the range 1 to 200 ticks and is shared by the tracker, the
        // wireframe and the beams.
        int lifeTicks = Math.min(MAX_LIFE_TICKS, Math.max(1, p.getInt("lifeTicks", 100)));

        // Hand the cube off to PrismCellTracker so other projectiles can be bounced off its
        // faces for its whole lifetime. The beams inside it are not projectile entities and
        // are stepped directly below.
        if (p.getBoolean("deflectForeignProjectiles", true)) {
            // The tracker gets the same corners and lifetime as the visible cube.
            PrismCellTracker.register(level, box0, box1, lifeTicks);
        }

        // The beam count is clamped to the range 1 to 10.
        int laserCount = Math.min(MAX_LASERS, Math.max(1, p.getInt("laserCount", 5)));
        List<Beam> beams = new ArrayList<>();
        for (int i = 0; i < laserCount; i++) {
            Vec3 dir = randomDirection(level);
            // All beams start at the same centre point and separate only by direction.
            beams.add(new Beam(center, dir));
        }

        // Both loops start at tick 0 in the same call and then run on their own schedules.
        drawCube(level, p, box0, box1, 0, lifeTicks);
        stepBeams(level, caster, p, beams, box0, box1, 0, lifeTicks);
    }

    /** Traces the 12 wireframe edges of the cube every N ticks for the cell's whole duration. */
    private void drawCube(ServerLevel level, ParamValues p, Vec3 box0, Vec3 box1, int tick, int lifeTicks) {
        // A floor of 2 ticks limits how often the wireframe can redraw.
        int refreshEvery = Math.max(2, p.getInt("edgeRefreshTicks", 10));
        // The test uses > rather than >=, so a draw still happens at tick == lifeTicks. With
        // defaults, draws land on ticks 0, 10, …, 100, eleven in all.
        if (tick > lifeTicks) return;

        // The particle is resolved on every redraw. A null result skips drawing but still
        // reschedules.
        ParticleOptions edge = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("edgeParticle", "minecraft:end_rod"));
        if (edge != null) {
            // Indices 0 to 3 are the bottom corners at box0's y, going around the face. Index k+4
            // is the corner directly above index k, which is what the vertical edges pair up.
            Vec3[] corners = {
                    new Vec3(box0.f_82479_, box0.f_82480_, box0.f_82481_), new Vec3(box1.f_82479_, box0.f_82480_, box0.f_82481_),
                    new Vec3(box1.f_82479_, box0.f_82480_, box1.f_82481_), new Vec3(box0.f_82479_, box0.f_82480_, box1.f_82481_),
                    new Vec3(box0.f_82479_, box1.f_82480_, box0.f_82481_), new Vec3(box1.f_82479_, box1.f_82480_, box0.f_82481_),
                    new Vec3(box1.f_82479_, box1.f_82480_, box1.f_82481_), new Vec3(box0.f_82479_, box1.f_82480_, box1.f_82481_)
            };
            int[][] edges = {
                    {0,1},{1,2},{2,3},{3,0}, // bottom face
                    {4,5},{5,6},{6,7},{7,4}, // top face
                    {0,4},{1,5},{2,6},{3,7}  // verticals
            };
            for (int[] e : edges) {
                // Each of the 12 edges is drawn with 6 particle points.
                SpellMakerUtil.spawnParticleLine(level, edge, corners[e[0]], corners[e[1]], 6);
            }
        }

        // tick advances by the same amount as the delay, so it counts real ticks since the cast
        // and can be compared with lifeTicks.
        DelayedTaskScheduler.schedule(() -> drawCube(level, p, box0, box1, tick + refreshEvery, lifeTicks), refreshEvery);
    }

    private void stepBeams(ServerLevel level, LivingEntity caster, ParamValues p, List<Beam> beams,
                           Vec3 box0, Vec3 box1, int tick, int lifeTicks) {
        // The loop stops when the caster check fails, when the lifetime is reached, or when every
        // beam is spent. Using >= means the steps run on ticks 0 to lifeTicks-1, which is 100
        // steps by default.
        if (!caster.m_6084_() || tick >= lifeTicks || beams.stream().allMatch(b -> b.spent)) return;

        // The floors of 0.05 keep beams moving and give the hit line a nonzero thickness.
        float step = Math.max(0.05f, p.getFloat("laserSpeed", 0.6f));
        float radius = Math.max(0.05f, p.getFloat("collisionThickness", 0.5f));
        float beamDamage = p.getFloat("beamDamage", 4.0f);
        boolean stopsOnHit = p.getBoolean("beamStopsOnHit", true);
        String school = p.getString("school", "irons_spellbooks:evocation");
        ParticleOptions beamParticle = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("beamParticle", "minecraft:electric_spark"));

        for (Beam beam : beams) {
            if (beam.spent) continue;
            // Because dir has unit length, the candidate point lies exactly step blocks ahead.
            Vec3 next = beam.pos.m_82549_(beam.dir.m_82490_(step));

            // Axis-aligned reflection off the cube's walls: flip the direction on each axis
            // that would leave the box and keep the old coordinate on that axis.
            double dx = beam.dir.f_82479_, dy = beam.dir.f_82480_, dz = beam.dir.f_82481_;
            // Example: with the box spanning x from -3 to 3, pos.x 2.8, dir.x 0.5 and step 0.6,
            // next.x becomes 3.1. dx flips to -0.5 and x stays at 2.8, so this tick the beam moves
            // only along y and z.
            if (next.f_82479_ < box0.f_82479_ || next.f_82479_ > box1.f_82479_) { dx = -dx; next = new Vec3(beam.pos.f_82479_, next.f_82480_, next.f_82481_); }
            // Each axis test reads the already-corrected next, so a corner hit can flip two or
            // three axes in one step.
            if (next.f_82480_ < box0.f_82480_ || next.f_82480_ > box1.f_82480_) { dy = -dy; next = new Vec3(next.f_82479_, beam.pos.f_82480_, next.f_82481_); }
            if (next.f_82481_ < box0.f_82481_ || next.f_82481_ > box1.f_82481_) { dz = -dz; next = new Vec3(next.f_82479_, next.f_82480_, beam.pos.f_82481_); }
            // The flipped direction is written back so the following tick moves away from the
            // wall.
            beam.dir = new Vec3(dx, dy, dz);

            // The trail runs from the old position to the new one with 2 points.
            if (beamParticle != null) SpellMakerUtil.spawnParticleLine(level, beamParticle, beam.pos, next, 2);

            // Every entity found on this segment is damaged in the same step. Setting spent only
            // stops later ticks, so one step can hit several targets. A beam that is not spent can
            // hit the same target again on each following tick.
            for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, beam.pos, next, caster, radius)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, beamDamage, school, p);
                if (stopsOnHit) {
                    beam.spent = true;
                }
            }

            // Advancing after the damage pass keeps the hit segment the same as the drawn one.
            beam.pos = next;
        }

        // The beam loop runs once per tick on the same shared beam list.
        DelayedTaskScheduler.schedule(() ->
                stepBeams(level, caster, p, beams, box0, box1, tick + 1, lifeTicks), 1);
    }

    private static Vec3 randomDirection(ServerLevel level) {
        // theta picks the horizontal angle and phi becomes the y component, scaled to the range -1
        // to 1.
        double theta = level.f_46441_.m_188500_() * Math.PI * 2;
        double phi = level.f_46441_.m_188500_() * 2 - 1;
        // The horizontal radius sqrt(1-phi²) makes x² + z² + y² equal 1, so the vector has unit
        // length. The max guards against a tiny negative from rounding.
        double sqrt = Math.sqrt(Math.max(0, 1 - phi * phi));
        return new Vec3(sqrt * Math.cos(theta), phi, sqrt * Math.sin(theta));
    }
}
