/*
 * Runs a channel as a loop that reschedules itself every tick and fires a wedge pulse every
 * tickInterval ticks. cast clamps channelTicks to 1..200 and starts the loop at tick 0, and
 * channelTick stops on the caster check or the cap. Each pulse takes its wedge direction from its
 * pulse index alone, not from where the caster faces. It places ground-snapped props along the
 * outer arc, removes them after propLingerTicks and draws five particle lines. It then hits each
 * gathered entity whose direction from the caster lies within half the arc.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Dunestorm (Sweeping Wedge): while channeling, a wedge of falling-block props pulses
 * around the caster, its direction advancing by a set angle each pulse. Enemies inside
 * the wedge are damaged, slowed and given an optional secondary effect.
 */
public class DunestormRingChannelSpellTemplate implements SpellMakerTemplate {

    /**
     * Cap on channel length; cast clamps channelTicks into 1..200.
     */
    private static final int MAX_CHANNEL_TICKS = 200;
    /**
     * Cap on ringSteps; the arc then gets at most 33 props per pulse.
     */
    private static final int MAX_RING_STEPS = 32;

    @Override public String id() { return "dunestorm_ring_channel"; }

    @Override public TemplateCategory category() { return TemplateCategory.CHANNELING; }

    @Override public String displayName() { return "Dunestorm Ring Channel (Sweeping Wedge)"; }

    @Override
    public List<ParamDef> params() {
        // Wrapped in an ArrayList because List.of is immutable and the spell parameters are
        // appended below.
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.itemParam("blockVisual", "minecraft:sand", "Ring Block Visual"),
            ParamDef.particleParam("particle", "minecraft:campfire_cosy_smoke", "Ring Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),
            ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at 200)"),
            ParamDef.intParam("tickInterval", 20, "Ticks Between Each Pulse"),
            ParamDef.floatParam("ringRadius", 6.0f, "Wedge Radius Around the Caster"),
            ParamDef.floatParam("arcDegrees", 70.0f, "Wedge Width (degrees)"),
            ParamDef.floatParam("rotationDegreesPerPulse", 50.0f, "Degrees the Wedge's World-Space Direction Advances Each Pulse"),
            ParamDef.intParam("ringSteps", 10, "Props Along the Wedge's Outer Edge (capped at 32)"),
            ParamDef.intParam("propLingerTicks", 6, "How Long Each Pulse's Props Stay Visible"),
            ParamDef.floatParam("damagePerPulse", 3.0f, "Damage Per Pulse"),
            ParamDef.intParam("staggerTicks", 40, "Slowness Duration on Contact (Landslide's own stagger)"),
            ParamDef.mobEffectParam("secondaryEffect", "minecraft:darkness", "Secondary Effect (optional)"),
            ParamDef.intParam("secondaryDurationTicks", 40, "Secondary Effect Duration (ticks)"),
            ParamDef.intParam("secondaryAmplifier", 0, "Secondary Effect Amplifier")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // With channelTicks 100 and the default interval of 20, pulses fire at ticks 0, 20, 40, 60
        // and 80, which is five pulses.
        channelTick(level, caster, params, 0, Math.min(MAX_CHANNEL_TICKS,
            Math.max(1, params.getInt("channelTicks", 100))));
    }

    private void channelTick(ServerLevel level, LivingEntity caster, ParamValues params,
                             int tick, int maxTicks) {
        // Once the caster check fails the loop ends, and no further pulses or reschedules happen.
        if (!caster.m_6084_() || tick >= maxTicks) return;
        // The floor of 1 avoids a modulo by zero; at 1, every tick pulses.
        int interval = Math.max(1, params.getInt("tickInterval", 20));
        if (tick % interval == 0) {
            // tick / interval is the pulse index 0, 1, 2 and so on, which drives the wedge
            // rotation.
            pulseSweep(level, caster, params, tick / interval);
        }
        // The loop advances one tick at a time, and pulses land only on multiples of interval.
        DelayedTaskScheduler.schedule(() -> channelTick(level, caster, params, tick + 1, maxTicks), 1);
    }

    /**
     * One pulse: spawn frozen-block props along the wedge's outer edge, draw particle
     * lines across the wedge, and apply this pulse's damage/stagger/secondary effect
     * to enemies within the wedge's radius and arc.
     */
    private void pulseSweep(ServerLevel level, LivingEntity caster, ParamValues params, int pulseIndex) {
        float radius = params.getFloat("ringRadius", 6.0f);
        float arcDegrees = params.getFloat("arcDegrees", 70.0f);
        float rotationStep = params.getFloat("rotationDegreesPerPulse", 50.0f);
        // Clamped to 2..32; the loop below runs steps + 1 times so both arc ends get a prop, so 10
        // gives 11 props.
        int steps = Math.min(MAX_RING_STEPS, Math.max(2, params.getInt("ringSteps", 10)));
        BlockState state = resolveState(params);

        Vec3 center = caster.m_20182_();
        // The wedge angle is measured from +x; with the default 50, pulse 0 points along +x, pulse
        // 1 at 50 degrees and pulse 2 at 100.
        double freeAngle = Math.toRadians(rotationStep * pulseIndex);
        Vec3 wedgeDir = new Vec3(Math.cos(freeAngle), 0, Math.sin(freeAngle));

        // Outer arc of props, snapped down to the actual ground.
        List<FallingBlockEntity> props = new ArrayList<>();
        for (int s = 0; s <= steps; s++) {
            double t = steps == 0 ? 0 : (double) s / steps;
            // The offset sweeps from -arc/2 to +arc/2; with 70 degrees and 10 steps, s=0 gives
            // -35, s=5 gives 0 and s=10 gives +35, 7 degrees apart.
            double offset = Math.toRadians(-arcDegrees / 2 + arcDegrees * t);
            Vec3 raw = center.m_82549_(rotateAroundY(wedgeDir, offset).m_82490_(radius));
            Vec3 landing = groundSnap(level, caster, raw);
            props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(
                level, BlockPos.m_274561_(landing.f_82479_, landing.f_82480_, landing.f_82481_), state));
        }
        // Particle lines fanning across the wedge, side edges included.
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
            params.getResourceLocation("particle", "minecraft:campfire_cosy_smoke"));
        if (particle != null) {
            for (int side = -2; side <= 2; side++) {
                // side / 4.0 gives -0.5, -0.25, 0, 0.25 and 0.5, so for a 70-degree arc the five
                // lines sit at -35, -17.5, 0, 17.5 and 35 degrees.
                Vec3 edge = center.m_82549_(rotateAroundY(wedgeDir, Math.toRadians(arcDegrees * (side / 4.0))).m_82490_(radius));
                SpellMakerUtil.spawnParticleLine(level, particle, center, edge, 8);
            }
        }

        int lingerTicks = Math.max(1, params.getInt("propLingerTicks", 6));
        // Each pulse schedules removal of only its own props list, so a linger longer than the
        // interval lets props from successive pulses overlap.
        DelayedTaskScheduler.schedule(() -> props.forEach(Entity::m_146870_), lingerTicks);

        float damage = params.getFloat("damagePerPulse", 3.0f);
        int stagger = Math.max(1, params.getInt("staggerTicks", 40));
        String school = params.getString("school", "irons_spellbooks:eldritch");
        MobEffect secondary = SpellMakerUtil.resolveMobEffect(params.getResourceLocation("secondaryEffect", "minecraft:darkness"));
        int secondaryDuration = Math.max(1, params.getInt("secondaryDurationTicks", 40));
        // Durations are floored at 1 and the amplifier at 0, so negative inputs still build an
        // effect instance.
        int secondaryAmplifier = Math.max(0, params.getInt("secondaryAmplifier", 0));

        // gatherInRadius yields a full circle around center, and the angle test below trims it
        // down to the wedge.
        for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            Vec3 toEntity = e.m_20182_().m_82546_(center);
            // An entity at the center has no direction from it, so it is skipped before
            // normalising.
            if (toEntity.m_82553_() < 1.0E-4) continue;
            // The angle is the acos of the dot product of two unit vectors; toEntity keeps its y
            // part, so a target far above or below reads a larger angle than its flat bearing.
            double angleFromCenter = Math.toDegrees(Math.acos(
                wedgeDir.m_82541_().m_82526_(toEntity.m_82541_())));
            // This is a half-arc test: with 70 degrees, an entity 30 degrees off the wedge
            // direction is hit and one 40 degrees off is skipped.
            if (angleFromCenter > arcDegrees / 2.0) continue;

            SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, params);
            // This effect always uses amplifier 1; only its duration comes from staggerTicks.
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, stagger, 1, false, true));
            if (secondary != null) {
                e.m_7292_(new MobEffectInstance(secondary, secondaryDuration, secondaryAmplifier, false, true));
            }
        }
    }

    /**
     * Rotates v about the y axis; a positive angle turns +x toward -z, and y is left unchanged.
     */
    private static Vec3 rotateAroundY(Vec3 v, double radians) {
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return new Vec3(v.f_82479_ * cos + v.f_82481_ * sin, v.f_82480_, -v.f_82479_ * sin + v.f_82481_ * cos);
    }

    /**
     * Traces from 2 above raw to 8 below; on a miss raw is kept, so a prop over a drop deeper than
     * 8 stays at raw height.
     */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 raw) {
        HitResult hit = level.m_45547_(new ClipContext(
            raw.m_82520_(0, 2, 0), raw.m_82520_(0, -8, 0),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hit.m_6662_() == HitResult.Type.MISS ? raw : hit.m_82450_();
    }

    /**
     * Maps the blockVisual item to a block's default state, falling back to Blocks.f_49992_ when
     * the lookup yields Blocks.f_50016_.
     */
    private static BlockState resolveState(ParamValues params) {
        net.minecraft.world.item.Item item = SpellMakerUtil.resolveItem(
            params.getResourceLocation("blockVisual", "minecraft:sand"));
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) block = Blocks.f_49992_;
        return block.m_49966_();
    }
}
