/*
 * Draws a ground sigil at a point chosen by DrawnSpellUtil.enemyFeetPoint, then moves a wisp along
 * one of three path shapes above it, damaging whatever its trail touches each tick, and ends with
 * a crash that damages an area. cast picks the shape from a per-caster shuffled bag, rolls the
 * spoke count and the shape's own parameters, draws the sigil once and starts weave at tick 0.
 * weave reschedules itself one tick later until the tick reaches the duration, then calls crash.
 * Two static maps carry state between calls: SHAPE_BAGS per caster UUID across casts, and
 * DRUNK_WALK_STATE per shapeParams array across the ticks of one cast.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class WardingSigilSpellTemplate implements SpellMakerTemplate {
    private enum PathShape { ROSE, DECAY_SPIRAL, DRUNK_WALK }

    /**
     * Remaining shapes for each caster, keyed by the caster's UUID, so the shuffle cycle carries
     * over from one cast to the next; the concurrent map lets callers on different threads look up
     * their bags.
     */
    private static final Map<UUID, Deque<PathShape>> SHAPE_BAGS = new ConcurrentHashMap<>();
    /**
     * Upper limit on spokes that holds whatever maxSpokes is set to.
     */
    private static final int MAX_SPOKES = 16;

    @Override public String id() { return "warding_sigil"; }

    @Override public TemplateCategory category() { return TemplateCategory.DEFENSE; }

    @Override public String displayName() { return "Warding Sigil"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("sigilParticle", "minecraft:soul_fire_flame", "Sigil Circle Particle"),
                ParamDef.particleParam("wispParticle", "minecraft:end_rod", "Wisp Trail Particle"),
                ParamDef.particleParam("crashParticle", "minecraft:flame", "Crash Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),

                ParamDef.floatParam("sigilRadius", 3.0f, "Ground Sigil Radius"),
                ParamDef.intParam("minSpokes", 5, "Min Sigil Spokes (randomized per cast)"),
                ParamDef.intParam("maxSpokes", 9, "Max Sigil Spokes (randomized per cast)"),

                ParamDef.floatParam("pathBaseRadius", 4.0f, "Wisp Path Base Radius"),
                ParamDef.floatParam("heightOffset", 5.0f, "Wisp Height Above Ground"),
                ParamDef.intParam("weaveDurationTicks", 60, "Total Weave Duration Before Crash"),
                ParamDef.floatParam("trailDamage", 2.0f, "Per-Tick Wisp Trail Damage"),
                ParamDef.floatParam("trailCollisionRadius", 1.0f, "Wisp Trail Collision Thickness"),

                ParamDef.floatParam("crashJitter", 1.0f, "Max Random Offset on Crash Landing Point"),
                ParamDef.floatParam("crashRadius", 4.0f, "Crash Impact Radius"),
                ParamDef.floatParam("crashDamage", 22.0f, "Crash Impact Damage"),

                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // When the override reports true, the cast ends here and no sigil, wisp or crash happens.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, 18.0f);

        RandomSource rand = level.f_46441_;

        PathShape shape = drawShape(caster.m_20148_(), rand);
        // The roll adds an offset from a span of max - min + 1 values to minSpokes. With the
        // defaults 5 and 9 the span is 5, giving 5 to 9 spokes. If maxSpokes is below minSpokes
        // the span floors at 1, so the count is exactly minSpokes. With min 12 and max 20 the
        // result of 12 to 20 is capped to 16.
        int spokeCount = Math.min(MAX_SPOKES,
                p.getInt("minSpokes", 5) + rand.m_188503_(Math.max(1, p.getInt("maxSpokes", 9) - p.getInt("minSpokes", 5) + 1)));

        drawSigil(level, caster, p, center, randomSpokeAngles(spokeCount, rand));

        // Shape-specific parameters rolled fresh per cast, from the same rand.
        Object[] shapeParams = rollShapeParams(shape, rand);
        // Only tick 0 is started here; every later tick is scheduled by weave itself.
        weave(level, caster, p, center, shape, shapeParams, 0);
    }

    // Shuffled bag of shapes: every shape appears exactly once before any repeat.
    private PathShape drawShape(UUID casterId, RandomSource rand) {
        // A caster seen for the first time gets an empty deque, which the refill below fills at
        // once.
        Deque<PathShape> bag = SHAPE_BAGS.computeIfAbsent(casterId, k -> new ArrayDeque<>());
        if (bag.isEmpty()) {
            List<PathShape> all = new ArrayList<>(Arrays.asList(PathShape.values()));
            // Fisher-Yates shuffle: with three shapes, index 2 swaps with a roll from 0 to 2, then
            // index 1 with a roll from 0 to 1, so every order is equally likely.
            for (int i = all.size() - 1; i > 0; i--) {
                int j = rand.m_188503_(i + 1);
                PathShape tmp = all.get(i);
                all.set(i, all.get(j)); all.set(j, tmp);
            }
            bag.addAll(all);
        }
        // poll removes the head, and the bag is refilled only once it is empty. A new cycle can
        // still start with the shape that ended the previous one.
        return bag.poll();
    }

    private void drawSigil(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center, List<Double> spokeAngles) {
        float radius = p.getFloat("sigilRadius", 3.0f);
        ParticleOptions sigilParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("sigilParticle", "minecraft:soul_fire_flame"));
        if (sigilParticle == null) return; // silently ignore an unrecognized particle id

        // 32 points at steps of 2π/32 (about 0.196 rad) trace the rim, lifted 0.05 above the
        // center height.
        int circleSegments = 32;
        for (int i = 0; i < circleSegments; i++) {
            double angle = (2.0 * Math.PI * i) / circleSegments;
            Vec3 point = center.m_82520_(Math.cos(angle) * radius, 0.05, Math.sin(angle) * radius);
            SpellParticles.send(level, sigilParticle, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0);
        }
        // Each spoke is a six-particle line from the center out to the rim. The angles are
        // independent rolls, so spokes can fall close together or overlap.
        for (double spokeAngle : spokeAngles) {
            Vec3 end = center.m_82520_(Math.cos(spokeAngle) * radius, 0.05, Math.sin(spokeAngle) * radius);
            SpellMakerUtil.spawnParticleLine(level, sigilParticle, center, end, 6);
        }
    }

    private List<Double> randomSpokeAngles(int count, RandomSource rand) {
        List<Double> angles = new ArrayList<>(count);
        // Each angle is a fraction from the double roll scaled to the range 0 to 2π.
        for (int i = 0; i < count; i++) angles.add(rand.m_188500_() * 2.0 * Math.PI);
        return angles;
    }

    /**
     * The array's layout depends on the shape, and computePosition casts the elements back by
     * position: ROSE holds an Integer, DECAY_SPIRAL a Double and a Boolean, DRUNK_WALK a Double.
     * The same array instance also keys DRUNK_WALK_STATE, so it must be passed unchanged to every
     * tick.
     */
    private Object[] rollShapeParams(PathShape shape, RandomSource rand) {
        return switch (shape) {
            case ROSE -> new Object[]{2 + rand.m_188503_(5)};                        // petals: 2-6
            case DECAY_SPIRAL -> new Object[]{0.5 + rand.m_188500_() * 1.5, rand.m_188499_()}; // {decayRate, clockwise}
            case DRUNK_WALK -> new Object[]{15.0 + rand.m_188500_() * 35.0};      // max degrees of wander per step
        };
    }

    private void weave(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center, PathShape shape, Object[] shapeParams, int tick) {
        // When the caster check m_6084_ fails, the chain stops here with no further ticks and no
        // crash.
        if (!caster.m_6084_()) return;

        // The floor of 1 keeps the divisions in computePosition from dividing by zero.
        int duration = Math.max(1, p.getInt("weaveDurationTicks", 60));
        double baseRadius = p.getFloat("pathBaseRadius", 4.0f);
        double heightOffset = p.getFloat("heightOffset", 5.0f);
        float collisionRadius = p.getFloat("trailCollisionRadius", 1.0f);

        ParticleOptions wispParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("wispParticle", "minecraft:end_rod"));

        Vec3 wispPos = computePosition(center, shape, shapeParams, baseRadius, heightOffset, tick, duration);
        if (wispParticle != null) {
            SpellParticles.send(level, wispParticle, wispPos.f_82479_, wispPos.f_82480_, wispPos.f_82481_, 6, 0.1, 0.1, 0.1, 0.01);
        }

        // The trail hits on every tick, so a target that stays inside the wisp's collision radius
        // takes trailDamage once per tick.
        List<LivingEntity> touched = SpellMakerUtil.gatherInRadius(level, wispPos, collisionRadius, caster);
        for (LivingEntity target : touched) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, p.getFloat("trailDamage", 2.0f),
                    p.getString("school", "irons_spellbooks:evocation"), p);
        }

        // Ticks run from 0 through duration inclusive. With 60 that is 61 weave calls, and the
        // last one deals its trail damage before crashing.
        if (tick >= duration) {
            crash(level, caster, p, center, wispPos, level.f_46441_);
            return;
        }

        int nextTick = tick + 1;
        DelayedTaskScheduler.schedule(() -> weave(level, caster, p, center, shape, shapeParams, nextTick), 1);
    }

    private Vec3 computePosition(Vec3 center, PathShape shape, Object[] shapeParams, double baseRadius, double heightOffset, int tick, int duration) {
        // t reaches 2π at tick == duration, so ROSE completes exactly one turn of its base angle
        // over the weave.
        double t = (2.0 * Math.PI * tick) / duration;
        return switch (shape) {
            case ROSE -> {
                int petals = (int) shapeParams[0];
                // The petal count multiplies the angle inside the cosine. With 3 petals at tick 15
                // of 60, t = π/2 and cos(3π/2) = 0, so the wisp passes over the center. Negative r
                // places the point on the opposite side.
                double r = baseRadius * Math.cos(petals * t);
                yield center.m_82520_(r * Math.cos(t), heightOffset, r * Math.sin(t));
            }
            case DECAY_SPIRAL -> {
                double decayRate = (double) shapeParams[0];
                boolean clockwise = (boolean) shapeParams[1];
                // The radius shrinks exponentially with progress. With base 4 and decayRate 1, it
                // ends at 4·e^-1 ≈ 1.47.
                double r = baseRadius * Math.exp(-decayRate * ((double) tick / duration));
                // The factor 3 makes three full turns over the weave, and the boolean sets the
                // direction of the spin.
                double angle = t * (clockwise ? 1 : -1) * 3.0;
                // The height climbs as the radius shrinks. In the example above the wisp ends
                // about (4 - 1.47)·0.3 ≈ 0.76 above heightOffset.
                double y = heightOffset + (baseRadius - r) * 0.3;
                yield center.m_82520_(r * Math.cos(angle), y, r * Math.sin(angle));
            }
            // The walk ignores tick and advances exactly one step for each call, so it relies on
            // weave calling once per tick in order.
            case DRUNK_WALK -> drunkWalkPosition(center, shapeParams, baseRadius, heightOffset, tick);
        };
    }

    // Random-walk state kept per shapeParams array instance, so it persists across ticks.
    private static final Map<Object[], double[]> DRUNK_WALK_STATE = new java.util.WeakHashMap<>();

    private Vec3 drunkWalkPosition(Vec3 center, Object[] shapeParams, double baseRadius, double heightOffset, int tick) {
        double maxWanderDeg = (double) shapeParams[0];
        double[] state = DRUNK_WALK_STATE.get(shapeParams);
        if (state == null) {
            double startAngle = Math.random() * 2.0 * Math.PI;
            // The walk starts at center plus (0, heightOffset, 0). y is never changed afterwards,
            // so this shape stays at a constant height.
            state = new double[]{0.0, heightOffset, 0.0, startAngle}; // x, y, z, heading
            DRUNK_WALK_STATE.put(shapeParams, state);
        }

        double x = state[0], y = state[1], z = state[2];
        // The heading turns by a uniform amount in ±maxWanderDeg each step. With 30 that is up to
        // about ±0.52 rad.
        double heading = state[3] + Math.toRadians((Math.random() * 2.0 - 1.0) * maxWanderDeg);
        // The step is 8% of the base radius: 0.32 blocks per tick at the default of 4.
        double stepSize = baseRadius * 0.08;
        x += Math.cos(heading) * stepSize;
        z += Math.sin(heading) * stepSize;

        // Keep the walk inside the pattern radius so it can't run off to infinity over many steps.
        double planarDist = Math.sqrt(x * x + z * z);
        // Points past the radius are scaled back onto the circle. With base 4, (3, 3) has a
        // distance of about 4.24 and becomes about (2.83, 2.83).
        if (planarDist > baseRadius) {
            x *= baseRadius / planarDist;
            z *= baseRadius / planarDist;
        }

        // The heading is stored even after clamping, so a walk pointing outward can keep sliding
        // along the rim.
        state[0] = x; state[1] = y; state[2] = z; state[3] = heading;
        return center.m_82520_(x, y, z);
    }

    private void crash(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center, Vec3 fromPos, RandomSource rand) {
        float jitter = p.getFloat("crashJitter", 1.0f);
        // Each horizontal offset is uniform within ±jitter, and the y offset is 0. The impact
        // therefore lands at the sigil's height, while the wisp was above it.
        Vec3 crashCenter = center.m_82520_(
                (rand.m_188501_() * 2f - 1f) * jitter, 0,
                (rand.m_188501_() * 2f - 1f) * jitter);

        ParticleOptions crashParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("crashParticle", "minecraft:flame"));
        if (crashParticle != null) {
            // A 16-particle line links the wisp's last position to the impact point, followed by a
            // 100-particle burst raised 0.5 above it.
            SpellMakerUtil.spawnParticleLine(level, crashParticle, fromPos, crashCenter, 16);
            SpellParticles.send(level, crashParticle, crashCenter.f_82479_, crashCenter.f_82480_ + 0.5, crashCenter.f_82481_,
                    100, 1.5, 1.0, 1.5, 0.08);
        }

        float radius = p.getFloat("crashRadius", 4.0f);
        float damage = p.getFloat("crashDamage", 22.0f);
        String school = p.getString("school", "irons_spellbooks:evocation");
        // Everyone within crashRadius of the jittered point, apart from the caster, takes
        // crashDamage once.
        List<LivingEntity> touched = SpellMakerUtil.gatherInRadius(level, crashCenter, radius, caster);
        for (LivingEntity target : touched) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, p);
        }
    }
}
