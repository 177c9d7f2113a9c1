package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
import com.example.myspellsaddon.spellmaker.HomingStepUtil;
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

/**
 * Locust Swarm Homing - a swarm of particle bolts fans outward from the
 * caster, then after a short delay each bolt independently steers toward a
 * living target within its acquire range, dealing area damage on arrival.
 *
 * <p>The scatter is drawn with {@link BranchingParticleUtil#drawPath}; the
 * homing phase steps every bolt once per tick via self-rescheduling tasks
 * using {@link HomingStepUtil#step}.
 */
public class LocustSwarmHomingSpellTemplate implements SpellMakerTemplate {

    private static final int MAX_BOLT_COUNT = 40;

    @Override public String id() { return "locust_swarm_homing"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Locust Swarm Homing"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("boltParticle", "minecraft:electric_spark", "Bolt Particle"),
                ParamDef.particleParam("impactParticle", "minecraft:crit", "Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("boltCount", 14, "Bolt Count"),
                ParamDef.floatParam("scatterDistance", 4f, "Initial Scatter Distance"),
                ParamDef.floatParam("acquireRange", 16f, "Target Acquire Range"),
                ParamDef.floatParam("boltSpeed", 1.4f, "Bolt Speed (Blocks/Tick)"),
                ParamDef.floatParam("turnStrength", 0.3f, "Turn Strength (0-1)"),
                ParamDef.intParam("maxLifeTicks", 40, "Max Bolt Lifetime"),
                ParamDef.intParam("scatterDelayTicks", 4, "Delay Before Homing Begins"),
                ParamDef.floatParam("boltDamage", 5f, "Per-Bolt Impact Damage"),
                ParamDef.floatParam("collisionRadius", 1.2f, "Bolt Collision Thickness")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        ParticleOptions boltFx = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("boltParticle", "minecraft:electric_spark"));
        ParticleOptions impactFx = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("impactParticle", "minecraft:crit"));
        Vec3 origin = caster.m_20182_().m_82520_(0, 1.2, 0);
        // The bolt count is clamped to 1..40, which also bounds the work done on every homing
        // tick.
        int count = Math.min(MAX_BOLT_COUNT, Math.max(1, p.getInt("boltCount", 14)));
        double scatter = p.getFloat("scatterDistance", 4f);

        // Spread the bolts evenly around the caster with some random jitter
        // in angle, distance and height, and draw each scatter path.
        List<Bolt> bolts = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // The even angular spacing plus up to 0.3 radians of jitter keeps the bolts spread out
            // while not perfectly regular.
            double angle = (i * Math.PI * 2 / count) + level.f_46441_.m_188500_() * 0.3;
            // The reach is 60-100% of the scatter distance; e.g. 4 gives between 2.4 and 4 blocks.
            double reach = scatter * (0.6 + level.f_46441_.m_188500_() * 0.4);
            // The vertical offset is within plus or minus 1 block.
            Vec3 end = origin.m_82520_(Math.cos(angle) * reach,
                    (level.f_46441_.m_188500_() - 0.5) * 2.0,
                    Math.sin(angle) * reach);
            // Each bolt starts homing with its scatter direction as its heading.
            Vec3 heading = end.m_82546_(origin).m_82541_();
            bolts.add(new Bolt(end, heading));
            if (boltFx != null) {
                BranchingParticleUtil.drawPath(level, boltFx, t -> origin.m_165921_(end, t), 8);
            }
        }

        // At least one tick passes before homing begins, even if the configured delay is zero or
        // negative.
        DelayedTaskScheduler.schedule(() -> stepBolt(level, caster, p, bolts,
                        boltFx, impactFx, 0),
                Math.max(1, p.getInt("scatterDelayTicks", 4)));
    }

    /**
     * One bolt of the swarm in flight: its current position and heading.
     */
    private static final class Bolt {
        final Vec3 pos;
        final Vec3 heading;

        Bolt(Vec3 pos, Vec3 heading) {
            this.pos = pos;
            this.heading = heading;
        }
    }

    /**
     * Steps every still-flying bolt one tick toward a living target within
     * its acquire range, damages around bolts that arrive, and reschedules
     * itself for the next tick while bolts remain and the lifetime allows.
     */
    private void stepBolt(ServerLevel level, LivingEntity caster, ParamValues p,
                          List<Bolt> bolts, ParticleOptions boltFx,
                          ParticleOptions impactFx, int stepIndex) {
        // If the caster dies, the swarm stops at once with no further damage.
        if (!caster.m_6084_() || bolts.isEmpty()) return;

        double acquireRange = p.getFloat("acquireRange", 16f);
        double speed = p.getFloat("boltSpeed", 1.4f);
        float turnStrength = p.getFloat("turnStrength", 0.3f);
        float hitRadius = p.getFloat("collisionRadius", 1.2f);

        List<Bolt> stillFlying = new ArrayList<>();
        for (Bolt bolt : bolts) {
            Vec3 pos = bolt.pos;
            Vec3 heading = bolt.heading;
            // Each bolt picks its own target every tick from the living
            // entities in a box around it; without one it stays in place.
            AABB acquireBox = new AABB(pos.f_82479_ - acquireRange, pos.f_82480_ - acquireRange,
                    pos.f_82481_ - acquireRange, pos.f_82479_ + acquireRange,
                    pos.f_82480_ + acquireRange, pos.f_82481_ + acquireRange);
            // The first match in the box is used, not the nearest one, so a bolt can switch
            // targets from tick to tick.
            LivingEntity target = level.m_6443_(LivingEntity.class, acquireBox,
                    e -> e != caster && e.m_6084_())
                    .stream().findFirst().orElse(null);
            // A bolt with no target never arrives; it drifts in place until the lifetime runs out.
            boolean arrived = false;
            if (target != null) {
                Vec3 goal = target.m_20182_().m_82520_(0, 1.0, 0);
                HomingStepUtil.Step result = HomingStepUtil.step(
                        pos, heading, goal, speed, turnStrength);
                pos = result.position;
                heading = result.heading;
                arrived = result.arrived;
            }
            if (boltFx != null) {
                SpellParticles.send(level, boltFx, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                        6, 0.1, 0.1, 0.1, 0.01);
            }
            if (arrived) {
                if (impactFx != null) {
                    SpellParticles.send(level, impactFx, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                            18, 0.3, 0.3, 0.3, 0.03);
                }
                BranchingParticleUtil.damageArea(level, caster, pos, hitRadius,
                        p.getFloat("boltDamage", 5f),
                        p.getString("school", "irons_spellbooks:evocation"));
            } else {
                // A new Bolt is stored because Bolt is immutable; the list for the next tick holds
                // only unarrived bolts.
                stillFlying.add(new Bolt(pos, heading));
            }
        }

        int maxLife = Math.max(1, p.getInt("maxLifeTicks", 40));
        // stepIndex counts homing ticks after the scatter delay; with the default 40 the bolts fly
        // for at most 41 steps.
        if (stillFlying.isEmpty() || stepIndex >= maxLife) return;

        DelayedTaskScheduler.schedule(() -> stepBolt(level, caster, p,
                        stillFlying, boltFx, impactFx, stepIndex + 1),
                1);
    }
}
