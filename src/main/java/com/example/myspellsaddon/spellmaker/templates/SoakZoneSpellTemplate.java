/*
 * Telegraphs a circular zone at the targeted enemy's feet and then detonates it, sharing a damage
 * pool among everyone inside. `cast` fixes the center and starts a one-tick `warningTick` chain.
 * Every fifth tick, `warningTick` sends warning particles and traces a ring of frozen
 * falling-block props along the zone's edge, using `groundSnap` and `resolveState`; each ring is
 * discarded six ticks later. After the windup, `detonate` divides `totalDamage` by the number of
 * targets and raises each share to the per-target minimum.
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

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Soak Zone.</b>
 * <p>A zone is telegraphed at the enemy's feet with warning particles and a ring of real
 * {@link FallingBlockEntity} props traced around its edge. On detonation the total damage is split evenly
 * among every living entity inside the zone, never dropping below the per-target minimum.</p>
 */
public class SoakZoneSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "soak_zone";
    }

    @Override
    public String displayName() {
        return "Soak Zone";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.GROUND_EFFECTS;
    }

    @Override
    public List<ParamDef> params() {
        // The template's own definitions are copied into a mutable list so the shared spell-only
        // parameters can be appended after them.
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.itemParam("warningBlockVisual", "minecraft:soul_soil", "Warning Ring Block Visual"),
                ParamDef.particleParam("warningParticle", "minecraft:soul_fire_flame", "Warning Particle"),
                ParamDef.particleParam("detonateParticle", "minecraft:explosion", "Detonation Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 12f, "Max Placement Range"),
                ParamDef.floatParam("zoneRadius", 3.5f, "Zone Radius"),
                ParamDef.intParam("windupTicks", 40, "Telegraph Duration Before Detonation (ticks)"),
                ParamDef.intParam("warningRingPoints", 10, "Real Warning Blocks Traced Around the Zone's Edge"),
                ParamDef.floatParam("totalDamage", 40f,
                        "Total Damage Split Evenly Among Everyone Inside When It Detonates"),
                ParamDef.floatParam("minDamagePerTarget", 4f,
                        "Minimum Damage Per Target Even if Heavily Soaked (floor, not divided further)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // A handled bound-spell override ends the cast before any telegraph or scheduling.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // The zone's center is fixed here; it does not follow the enemy during the windup.
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, params.getFloat("range", 12f));
        float zoneRadius = params.getFloat("zoneRadius", 3.5f);
        // Floored at 1, so at least one warning tick runs before detonation.
        int windupTicks = Math.max(1, params.getInt("windupTicks", 40));

        ParticleOptions warnParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("warningParticle", "minecraft:soul_fire_flame"));
        // An opening burst of 20 particles, sent only when the configured id resolves to a
        // particle.
        if (warnParticle != null) {
            SpellParticles.send(level, warnParticle, center.f_82479_, center.f_82480_ + 0.1, center.f_82481_,
                    20, zoneRadius * 0.6, 0.1, zoneRadius * 0.6, 0.01);
        }

        warningTick(level, caster, params, center, 0, windupTicks);
    }

    private void warningTick(ServerLevel level, LivingEntity caster, ParamValues params,
            Vec3 center, int tick, int total) {
        // The windup stops, and the zone never detonates, once `caster.m_6084_()` returns false,
        // because no later tick is scheduled.
        if (!caster.m_6084_()) return;
        if (tick >= total) {
            detonate(level, caster, params, center);
            return;
        }
        // Every fifth tick draws 6 particles and a fresh prop ring; the zone radius is re-read
        // each time.
        if (tick % 5 == 0) {
            ParticleOptions p = SpellMakerUtil.resolveParticle(
                    params.getResourceLocation("warningParticle", "minecraft:soul_fire_flame"));
            float zoneRadius = params.getFloat("zoneRadius", 3.5f);
            if (p != null) {
                SpellParticles.send(level, p, center.f_82479_, center.f_82480_ + 0.1, center.f_82481_,
                        6, zoneRadius * 0.6, 0.1, zoneRadius * 0.6, 0.01);
            }

            // Real warning-ring props traced around the zone's edge, removed again a few ticks later.
            int warningPoints = Math.max(3, params.getInt("warningRingPoints", 10));
            // The block state is resolved again for each ring, so every ring uses the current
            // `warningBlockVisual` value.
            BlockState warnState = resolveState(params);
            List<FallingBlockEntity> ring = new ArrayList<>();
            // Points are spaced evenly at 2π divided by the point count, which is at least 3. The
            // default of 10 gives 36 degrees between props, each snapped to the ground on its own.
            for (int i = 0; i < warningPoints; i++) {
                double angle = Math.PI * 2.0 * i / warningPoints;
                Vec3 ringPoint = groundSnap(level, caster, center.m_82520_(
                        Math.cos(angle) * zoneRadius, 0, Math.sin(angle) * zoneRadius));
                ring.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                        BlockPos.m_274561_(
                                ringPoint.f_82479_, ringPoint.f_82480_, ringPoint.f_82481_), warnState));
            }
            // Rings are spawned every 5 ticks but removed after 6, so consecutive rings overlap
            // for one tick and the edge stays visible throughout the windup.
            DelayedTaskScheduler.schedule(() -> {
                for (var prop : ring) prop.m_146870_();
            }, 6);
        }
        DelayedTaskScheduler.schedule(
                () -> warningTick(level, caster, params, center, tick + 1, total), 1);
    }

    private void detonate(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 center) {
        float zoneRadius = params.getFloat("zoneRadius", 3.5f);
        float totalDamage = params.getFloat("totalDamage", 40f);
        float minDamagePerTarget = params.getFloat("minDamagePerTarget", 4f);
        String school = params.getString("school", "irons_spellbooks:evocation");

        ParticleOptions p = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("detonateParticle", "minecraft:explosion"));
        if (p != null) {
            SpellParticles.send(level, p, center.f_82479_, center.f_82480_ + 0.3, center.f_82481_,
                    10, zoneRadius * 0.3, 0.3, zoneRadius * 0.3, 0.02);
        }

        // The zone radius is used directly as the gathering radius. If nobody is inside, the
        // detonation particles still appear but no damage is dealt.
        List<LivingEntity> targets = SpellMakerUtil.gatherInRadius(level, center, zoneRadius, caster);
        if (targets.isEmpty()) return;

        // Shares are floored, not capped. With 40 total damage, 3 targets take about 13.3 each,
        // but 20 targets take the 4 minimum each, which is 80 in all, more than the configured
        // total.
        float perTarget = Math.max(minDamagePerTarget, totalDamage / targets.size());
        for (LivingEntity ent : targets) {
            SpellMakerUtil.applyDamage(level, caster, caster, ent, perTarget, school, params);
        }
    }

    /**
     * Casts a block-collider ray from 2 above the point to 8 below it, ignoring fluids. On a hit
     * it returns the hit location; otherwise it returns the input unchanged.
     */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 horizontal) {
        HitResult hit = level.m_45547_(new ClipContext(
                horizontal.m_82520_(0, 2, 0), horizontal.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_() : horizontal;
    }

    /**
     * Maps the configured item id to its block through `Block.m_49814_`. When that yields
     * `Blocks.f_50016_`, `Blocks.f_50136_` is used instead, and the block's `m_49966_()` state is
     * returned.
     */
    private static BlockState resolveState(ParamValues params) {
        Block b = Block.m_49814_(
                SpellMakerUtil.resolveItem(
                        params.getResourceLocation("warningBlockVisual", "minecraft:soul_soil")));
        if (b == Blocks.f_50016_) b = Blocks.f_50136_;
        return b.m_49966_();
    }
}
