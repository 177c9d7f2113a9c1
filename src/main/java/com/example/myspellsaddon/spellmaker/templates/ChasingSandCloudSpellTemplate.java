/*
 * Casting places a cloud spawnRange blocks along the caster's look direction, locks onto the
 * nearest living entity around that point, and starts a chain of cloudTick calls. Each call moves
 * the cloud, emits smoke, and spawns a ring of frozen falling-block props that are removed after a
 * linger delay. On pulse ticks it also damages and applies an effect to entities inside the cloud.
 * It then schedules itself one tick later with the new position and the next index. The target,
 * the look direction and the parameter values are captured once at cast time and shared by every
 * tick of the chain.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Summons a sand cloud ahead of the caster that slowly drifts toward
 * the nearest living target. While alive it kicks up real (short-lived) sand
 * blocks around itself as visual terrain. Anything inside the cloud takes
 * periodic damage and is exposed to a configurable mob effect (default
 * Blindness).
 */
public class ChasingSandCloudSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "chasing_sand_cloud";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.GROUND_EFFECTS;
    }

    @Override
    public String displayName() {
        return "Chasing Sand Cloud";
    }

    /**
     * The list is copied into an ArrayList because List.of is immutable, and the shared spell-only
     * parameters still have to be appended.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("cloudBlockVisual", "minecraft:red_sand", "Cloud Block Visual"),
                ParamDef.particleParam("cloudParticle", "minecraft:campfire_cosy_smoke", "Cloud Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("spawnRange", 8.0f, "How Far Ahead of the Caster the Cloud Spawns"),
                ParamDef.floatParam("searchRadius", 16.0f, "Target Search Radius for the Cloud to Lock Onto"),
                ParamDef.floatParam("cloudRadius", 2.5f, "Cloud Radius"),
                ParamDef.floatParam("chaseSpeed", 0.15f, "How Fast the Cloud Drifts Toward Its Target (blocks/tick)"),
                ParamDef.intParam("chaseDurationTicks", 120, "Total Time the Cloud Lasts (ticks)"),
                ParamDef.intParam("pulseIntervalTicks", 10, "Ticks Between Each Damage Pulse"),
                ParamDef.floatParam("damagePerPulse", 3.0f, "Damage Per Pulse to Anything Inside the Cloud"),
                ParamDef.mobEffectParam("cloudEffect", "minecraft:blindness", "Effect Applied Each Pulse"),
                ParamDef.intParam("cloudEffectDurationTicks", 30, "Effect Duration Per Pulse (ticks)"),
                ParamDef.intParam("sandPropCount", 4, "Real Sand Blocks Kicked Up Around the Cloud's Current Position"),
                ParamDef.intParam("sandPropLingerTicks", 8, "How Long Each Kicked-Up Sand Block Lasts Before Vanishing"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // If a bound spell override handles the cast, none of this template's behaviour runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        float spawnRange = values.getFloat("spawnRange", 8.0f);
        Vec3 start = caster.m_20182_().m_82549_(caster.m_20154_().m_82490_(spawnRange));
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, start,
                values.getFloat("searchRadius", 16.0f), caster);
        // Both values are clamped to at least 1. A zero or negative duration still runs one tick,
        // and the pulse interval can never cause a modulo by zero in the pulse check.
        int duration = Math.max(1, values.getInt("chaseDurationTicks", 120));
        int pulseInterval = Math.max(1, values.getInt("pulseIntervalTicks", 10));
        // Chase toward the target if one was found, otherwise drift along the
        // caster's look direction as a fallback.
        final Vec3 lookDir = caster.m_20154_();
        cloudTick(level, caster, values, start, target, lookDir, 0, pulseInterval, duration);
    }

    /**
     * The chain is not real recursion on the stack, because each call schedules the next one. The
     * index counts ticks from 0, so a duration of 120 runs indices 0 through 119.
     */
    private void cloudTick(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 position,
                           LivingEntity target, Vec3 lookDir, int index, int pulseInterval,
                           int duration) {
        // Only the caster's death or the elapsed duration ends the cloud. A dead or missing target
        // just switches the cloud to drifting along the look direction.
        if (!caster.m_6084_() || index >= duration) return;

        // A negative speed is clamped to 0, which skips movement entirely and leaves the cloud
        // stationary.
        float chaseSpeed = Math.max(0.0f, values.getFloat("chaseSpeed", 0.15f));
        Vec3 newPosition = position;
        if (chaseSpeed > 0.0f) {
            Vec3 moveDir;
            if (target != null && target.m_6084_()) {
                Vec3 toTarget = target.m_20182_().m_82546_(position);
                // An offset near zero cannot be normalised, so the look direction is used while
                // the cloud sits on the target. For example, at speed 0.15 with the target 3
                // blocks away, the cloud reaches it after about 20 ticks.
                moveDir = toTarget.m_82556_() > 1.0E-4 ? toTarget.m_82541_() : lookDir;
            } else {
                moveDir = lookDir;
            }
            newPosition = position.m_82549_(moveDir.m_82490_(chaseSpeed));
        }

        // Cloud smoke particle trailing at the current position.
        ParticleOptions smoke = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("cloudParticle", "minecraft:campfire_cosy_smoke"));
        // The same radius sizes the smoke spread, the prop ring and the damage area.
        float cloudRadius = values.getFloat("cloudRadius", 2.5f);
        if (smoke != null) {
            // The smoke spreads horizontally over 0.4 of the radius, so the default radius of 2.5
            // gives a spread of 1.0.
            SpellParticles.send(level, smoke, newPosition.f_82479_, newPosition.f_82480_ + 0.3, newPosition.f_82481_,
                    4, cloudRadius * 0.4, 0.3, cloudRadius * 0.4, 0.01);
        }

        // Spawn a few short-lived real sand blocks (frozen falling block entities removed after a delay)
        // scattered around the cloud's current position as visual terrain kicked up by the movement.
        int sandCount = Math.max(1, values.getInt("sandPropCount", 4));
        BlockState sandState = resolveState(values);
        var sandProps = new java.util.ArrayList<net.minecraft.world.entity.item.FallingBlockEntity>();
        for (int i = 0; i < sandCount; i++) {
            // Props are spaced evenly on a circle at 0.6 of the radius, and the circle rotates 0.3
            // radians each tick. With 4 props and radius 2.5, they sit 90 degrees apart at 1.5
            // blocks from the centre.
            double angle = (Math.PI * 2 * i / sandCount) + index * 0.3;
            double ox = Math.cos(angle) * cloudRadius * 0.6;
            double oz = Math.sin(angle) * cloudRadius * 0.6;
            Vec3 cand = groundSnap(level, caster, newPosition.m_82520_(ox, 0, oz));
            var sand = SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                    net.minecraft.core.BlockPos.m_274561_(cand.f_82479_, cand.f_82480_, cand.f_82481_), sandState);
            sandProps.add(sand);
        }
        int lingerTicks = Math.max(1, values.getInt("sandPropLingerTicks", 8));
        // Each tick removes its own list of props lingerTicks later, so rings from consecutive
        // ticks overlap. With the defaults, that is roughly 8 ticks of 4 props each.
        com.example.myspellsaddon.entity.ai.DelayedTaskScheduler.schedule(
                () -> sandProps.forEach(net.minecraft.world.entity.Entity::m_146870_), lingerTicks);

        // Damage + effect pulse.
        if (index % pulseInterval == 0) {
            float damagePerPulse = values.getFloat("damagePerPulse", 3.0f);
            String school = values.getString("school", "irons_spellbooks:nature");
            // If the effect does not resolve, the result is null; the effect is then skipped, but
            // damage is still dealt.
            MobEffect cloudEffect = SpellMakerUtil.resolveMobEffect(
                    values.getResourceLocation("cloudEffect", "minecraft:blindness"));
            int cloudEffectDuration = Math.max(1, values.getInt("cloudEffectDurationTicks", 30));
            for (LivingEntity victim : SpellMakerUtil.gatherInRadius(level, newPosition, cloudRadius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, victim, damagePerPulse, school, values);
                if (cloudEffect != null) {
                    // The effect uses amplifier 0 and is not ambient. It is reapplied every pulse,
                    // so the default 30-tick duration outlasts the 10-tick interval and keeps the
                    // effect on continuously.
                    victim.m_7292_(new MobEffectInstance(cloudEffect, cloudEffectDuration, 0, false, true));
                }
            }
        }

        // The position is copied into a local that never changes, because the lambda can only
        // capture effectively final variables.
        Vec3 capturedPos = newPosition;
        DelayedTaskScheduler.schedule(
                () -> cloudTick(level, caster, values, capturedPos, target, lookDir, index + 1, pulseInterval, duration), 1);
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 cand) {
        Vec3 top = cand.m_82520_(0, 2, 0);
        Vec3 bot = cand.m_82520_(0, -8, 0);
        HitResult hit = level.m_45547_(new ClipContext(top, bot,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_() : cand;
    }

    /**
     * The item parameter is turned into the default state of its block. When the lookup yields the
     * first sentinel block, a fixed second block is used instead.
     */
    private static BlockState resolveState(ParamValues values) {
        net.minecraft.world.item.Item item = SpellMakerUtil.resolveItem(
                values.getResourceLocation("cloudBlockVisual", "minecraft:red_sand"));
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) block = Blocks.f_49993_;
        return block.m_49966_();
    }
}
