/*
 * Runs a channelled cone attack that pulses on a fixed interval. cast clamps the channel length,
 * and channelTick re-schedules itself one tick at a time until the length is reached or the caster
 * fails its liveness check. On every tickInterval-th tick, pulseCone spawns frozen falling-block
 * props along the cone's outer arc, draws five particle lines through the cone, schedules the
 * props' removal, and damages and debuffs every gathered entity that lies within range and within
 * the half-angle. rotateAroundY, groundSnap and resolveState are helpers for pulseCone.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A channeled, forward-facing cone: for as long as the channel lasts (hard-capped
 * to keep a single channel from spawning unbounded props), the cone pulses on a
 * repeating interval.
 * <p>
 * Each pulse places short-lived frozen falling-block props along the cone's outer
 * arc, draws particle lines through the cone, and damages and slows every living
 * entity inside it. The props never become placed blocks; they are discarded after
 * a short linger.
 */
public class VoltaicRingChannelSpellTemplate implements SpellMakerTemplate {

    /** Hard cap on channel duration regardless of the channelTicks param — see class doc comment. */
    private static final int MAX_CHANNEL_TICKS = 200;
    /** Upper bound on props per pulse, for the same reason. */
    private static final int MAX_RING_STEPS = 32;

    @Override public String id() { return "voltaic_ring_channel"; }

    @Override public TemplateCategory category() { return TemplateCategory.CHANNELING; }

    @Override public String displayName() { return "Voltaic Ring Channel (Cone)"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:copper_block", "Ring Block Visual"),
                ParamDef.particleParam("particle", "minecraft:electric_spark", "Ring Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at " + MAX_CHANNEL_TICKS + ")"),
                ParamDef.intParam("tickInterval", 20, "Ticks Between Each Pulse"),
                ParamDef.floatParam("range", 9f, "Cone Range"),
                ParamDef.floatParam("coneAngleDegrees", 40f, "Cone Half-Angle (degrees off center)"),
                ParamDef.intParam("arcSteps", 10, "Props Placed Along the Cone's Outer Edge (capped at " + MAX_RING_STEPS + ")"),
                ParamDef.intParam("propLingerTicks", 6, "How Long Each Pulse's Props Stay Visible"),
                ParamDef.floatParam("damagePerPulse", 4.5f, "Damage Per Pulse"),
                ParamDef.intParam("staggerTicks", 40, "Slowness Duration on Contact (Landslide's own stagger)"),
                ParamDef.mobEffectParam("secondaryEffect", "minecraft:glowing", "Secondary Effect (optional)"),
                ParamDef.intParam("secondaryDurationTicks", 100, "Secondary Effect Duration (ticks)"),
                ParamDef.intParam("secondaryAmplifier", 0, "Secondary Effect Amplifier")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        // channelTicks is clamped to 1..MAX_CHANNEL_TICKS, so a huge value gives 200 ticks and
        // zero or negative gives 1.
        int total = Math.min(MAX_CHANNEL_TICKS, Math.max(1, v.getInt("channelTicks", 100)));
        channelTick(level, caster, v, 0, total);
    }

    /**
     * One call per game tick; elapsed counts ticks since the cast and is carried forward through
     * each scheduled call.
     */
    private void channelTick(ServerLevel level, LivingEntity caster, ParamValues v, int elapsed, int total) {
        // The chain ends silently here, either when the caster fails the check or once elapsed
        // reaches total.
        if (!caster.m_6084_() || elapsed >= total) return;

        int interval = Math.max(1, v.getInt("tickInterval", 20));
        // Pulses fire at elapsed 0, interval, 2*interval and so on. With total 100 and interval 20
        // that is ticks 0, 20, 40, 60 and 80, five pulses in all.
        if (elapsed % interval == 0) pulseCone(level, caster, v);

        DelayedTaskScheduler.schedule(
                () -> channelTick(level, caster, v, elapsed + 1, total), 1);
    }

    /**
     * Places a fixed-spread arc of frozen falling-block props along the cone's outer edge,
     * applies damage/stagger to everything inside the cone, and auto-cleans the props
     * after a short linger — one discrete pulse per call.
     */
    private void pulseCone(ServerLevel level, LivingEntity caster, ParamValues v) {
        float range = v.getFloat("range", 9f);
        float halfAngle = v.getFloat("coneAngleDegrees", 40f);
        // Clamped to 2..MAX_RING_STEPS. The loop below runs steps+1 times, so 10 gives 11 props
        // and the cap gives 33.
        int steps = Math.min(MAX_RING_STEPS, Math.max(2, v.getInt("arcSteps", 10)));

        Vec3 center = SpellMakerUtil.castOrigin(caster);
        Vec3 forward = caster.m_20154_();

        BlockState state = resolveState(v);
        List<FallingBlockEntity> props = new ArrayList<>();
        for (int s = 0; s <= steps; s++) {
            double t = steps == 0 ? 0 : (double) s / steps;
            // Sweeps evenly from -halfAngle to +halfAngle. With halfAngle 40 and steps 10, the
            // props sit at -40, -32, ... up to 40 degrees.
            double angle = Math.toRadians(-halfAngle + t * (2 * halfAngle));
            Vec3 dir = rotateAroundY(forward, angle);
            // Props are placed from the caster's position, while particles and targeting measure
            // from the cast origin, so the two can differ slightly.
            Vec3 spot = groundSnap(level, caster, caster.m_20182_().m_82549_(dir.m_82490_(range)));
            // Snaps the ground point into its containing block position for the prop.
            BlockPos pos = BlockPos.m_274561_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
            FallingBlockEntity fb = SpellMakerUtil.spawnFrozenFallingBlockProp(level, pos, state);
            props.add(fb);
        }

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:electric_spark"));
        if (particle != null) {
            // A few sweep lines along the cone instead of filling the whole area — cheap.
            for (int s = -2; s <= 2; s++) {
                // s from -2 to 2 gives five lines at -half, -half/2, 0, +half/2 and +half of the
                // cone angle, each drawn with 8 points.
                double half = Math.toRadians(halfAngle * (s / 2.0));
                Vec3 dir = rotateAroundY(forward, half);
                Vec3 tip = center.m_82549_(dir.m_82490_(range));
                SpellMakerUtil.spawnParticleLine(level, particle, center, tip, 8);
            }
        }

        int linger = Math.max(1, v.getInt("propLingerTicks", 6));
        // Props are only removed by this task, so each pulse's props vanish after linger ticks
        // regardless of the channel's state.
        DelayedTaskScheduler.schedule(() -> {
            for (FallingBlockEntity fb : props) fb.m_146870_();
        }, linger);

        float damage = v.getFloat("damagePerPulse", 4.5f);
        int staggerTicks = Math.max(1, v.getInt("staggerTicks", 40));
        String school = v.getString("school", "irons_spellbooks:lightning");
        MobEffect secondaryEffect = SpellMakerUtil
                .resolveMobEffect(v.getResourceLocation("secondaryEffect", "minecraft:glowing"));
        int secondaryDuration = Math.max(1, v.getInt("secondaryDurationTicks", 100));
        int secondaryAmplifier = Math.max(0, v.getInt("secondaryAmplifier", 0));

        // The gather is a sphere around the caster, and the checks below narrow it to the cone
        // measured from the cast origin.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, caster.m_20182_(), range, caster)) {
            Vec3 to = target.m_20191_().m_82399_().m_82546_(center);
            double dist = to.m_82553_();
            // Targets at the origin itself are skipped, since their direction cannot be normalized
            // into a meaningful angle.
            if (dist > range || dist < 0.0001) continue;
            // Angle between the facing and the target direction, taken from the dot product of
            // unit vectors. It is measured in 3D, so a target well above or below also counts as
            // off-axis. A target 45 degrees off with halfAngle 40 is skipped.
            double angleDeg = Math.toDegrees(Math.acos(forward.m_82541_().m_82526_(to.m_82541_())));
            if (angleDeg > halfAngle) continue;

            SpellMakerUtil.applyDamage(level, caster, caster, target,
                    damage, school, v);
            // Applied on every pulse a target stays in the cone, at amplifier 1 for staggerTicks.
            target.m_7292_(new MobEffectInstance(
                    MobEffects.f_19597_, staggerTicks, 1, false, true));
            if (secondaryEffect != null) target.m_7292_(new MobEffectInstance(
                    secondaryEffect, secondaryDuration, secondaryAmplifier, false, true));
        }
    }

    /** Rotates a vector around the world Y axis — used to sweep the cone direction without a full quaternion setup. */
    private static Vec3 rotateAroundY(Vec3 v, double radians) {
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        // Standard rotation about Y that leaves the vertical component unchanged. For example,
        // (0,0,1) rotated by 90 degrees becomes (1,0,0).
        return new Vec3(v.f_82479_ * cos + v.f_82481_ * sin, v.f_82480_, -v.f_82479_ * sin + v.f_82481_ * cos);
    }

    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 above) {
        // Probes from 2 blocks above down to 8 below, and stops at the first solid collider while
        // ignoring fluids.
        HitResult hit = level.m_45547_(new ClipContext(
                above.m_82520_(0, 2, 0), above.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        // If no ground is found within that span, the unsnapped point is used as is.
        return hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_() : above;
    }

    private static BlockState resolveState(ParamValues v) {
        net.minecraft.world.item.Item item = SpellMakerUtil.resolveItem(
                v.getResourceLocation("blockVisual", "minecraft:copper_block"));
        Block block = Block.m_49814_(item);
        // When the item's block lookup yields Blocks.f_50016_, Blocks.f_152504_ is used instead,
        // so the props always get a block to show.
        if (block == Blocks.f_50016_) block = Blocks.f_152504_;
        return block.m_49966_();
    }
}
