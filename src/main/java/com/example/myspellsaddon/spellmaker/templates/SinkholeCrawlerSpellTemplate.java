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

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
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
 * Sinkhole Crawler &mdash; a summon: a burrowing crawler that travels along
 * the ground in steps (the trail marks the path), hunting the nearest target,
 * and erupts a spike of blocks when it gets within surfacing range or runs
 * out of steps.
 *
 * <p>Each step applies a random heading wobble, and the crawler surfaces at
 * its own current position.</p>
 */
public class SinkholeCrawlerSpellTemplate implements SpellMakerTemplate {

    /** Hard cap so a bad maxSteps value cannot run forever. */
    private static final int MAX_STEPS = 40;

    @Override public String id() { return "sinkhole_crawler"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }

    @Override
    public String displayName() { return "Sinkhole Crawler"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:cobblestone", "Eruption Block Visual"),
                ParamDef.particleParam("trailParticle", "minecraft:crit", "Underground Trail Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("huntRadius", 24f, "Radius to Hunt For a Target"),
                ParamDef.intParam("maxSteps", 20, "Max Burrow Steps (capped at 40)"),
                ParamDef.floatParam("stepLength", 1.0f, "Distance Covered Per Step"),
                ParamDef.floatParam("wobbleDegrees", 45f, "Random Heading Wobble Per Step"),
                ParamDef.intParam("stepIntervalTicks", 3, "Ticks Between Steps"),
                ParamDef.floatParam("surfaceRange", 2.5f, "Distance From Target That Triggers Surfacing"),
                ParamDef.intParam("eruptionHeight", 3, "Eruption Spike Height"),
                ParamDef.floatParam("collisionThickness", 1.3f, "Eruption Contact Radius"),
                ParamDef.floatParam("damage", 9f, "Eruption Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 look = caster.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        Vec3 heading = flat.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.m_82541_();

        // Dig in a short way ahead so it does not erupt under the caster's feet.
        Vec3 startPos = groundSnap(level, caster, caster.m_20182_().m_82549_(heading.m_82490_(1.5)));

        burrow(level, caster, values, startPos, heading, 0, Math.min(MAX_STEPS, Math.max(1, values.getInt("maxSteps", 20))));
    }

    private void burrow(ServerLevel level, LivingEntity caster, ParamValues values,
                        Vec3 pos, Vec3 heading, int step, int maxSteps) {
        if (!caster.m_6084_()) return;

        // Step limit reached -> surface at the current underground position.
        if (step >= maxSteps) {
            erupt(level, caster, values, pos);
            return;
        }

        LivingEntity target = SpellMakerUtil.findNearestLiving(level, pos, values.getFloat("huntRadius", 24f), caster);
        Vec3 desired = target != null ? target.m_20182_().m_82546_(pos) : heading;
        Vec3 flatDesired = new Vec3(desired.f_82479_, 0, desired.f_82481_);
        if (flatDesired.m_82556_() < 1.0E-4) flatDesired = heading;
        flatDesired = flatDesired.m_82541_();

        // Random heading wobble of up to wobbleDegrees either way.
        double maxDeg = values.getFloat("wobbleDegrees", 45f);
        double angle = Math.toRadians((level.f_46441_.m_188500_() * 2.0 - 1.0) * maxDeg);
        Vec3 wobbled = new Vec3(
                flatDesired.f_82479_ * Math.cos(angle) - flatDesired.f_82481_ * Math.sin(angle),
                0,
                flatDesired.f_82479_ * Math.sin(angle) + flatDesired.f_82481_ * Math.cos(angle)
        ).m_82541_();

        Vec3 next = groundSnap(level, caster, pos.m_82549_(wobbled.m_82490_(Math.max(0.1f, values.getFloat("stepLength", 1.0f)))));

        // Marked trail so the player can watch the crawler's path.
        ParticleOptions trail = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("trailParticle", "minecraft:crit"));
        if (trail != null) {
            SpellParticles.send(level, trail, next.f_82479_, next.f_82480_ + 0.1, next.f_82481_, 4, 0.2, 0.05, 0.2, 0.01);
        }

        if (target != null && next.m_82557_(target.m_20182_()) <= values.getFloat("surfaceRange", 2.5f)
                * values.getFloat("surfaceRange", 2.5f)) {
            erupt(level, caster, values, next);
            return;
        }

        int stepInterval = Math.max(1, values.getInt("stepIntervalTicks", 3));
        DelayedTaskScheduler.schedule(
                () -> burrow(level, caster, values, next, wobbled, step + 1, maxSteps),
                stepInterval);
    }

    private void erupt(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 point) {
        if (!caster.m_6084_()) return;
        BlockState state = resolveState(values);
        int height = Math.max(1, values.getInt("eruptionHeight", 3));

        List<FallingBlockEntity> spikes = new ArrayList<>();
        for (int i = 0; i < height; i++) {
            BlockPos pos = BlockPos.m_274561_(point.f_82479_, point.f_82480_ + i, point.f_82481_);
            spikes.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, pos, state));
        }

        float radius = Math.max(0.1f, values.getFloat("collisionThickness", 1.3f));
        Vec3 spikeCenter = point.m_82520_(0, height * 0.5, 0);
        float damage = values.getFloat("damage", 9f);
        String school = values.getString("school", "irons_spellbooks:nature");
        for (LivingEntity victim : SpellMakerUtil.gatherInRadius(level, spikeCenter, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, victim, damage, school, values);
        }

        DelayedTaskScheduler.schedule(() -> spikes.forEach(Entity::m_146870_), 30);
    }

    /** Snaps a burrow point to the ground within a short column. */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        HitResult hit = level.m_45547_(new ClipContext(
                point.m_82520_(0, 2, 0), point.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hit.m_6662_() == HitResult.Type.MISS ? point : hit.m_82450_();
    }

    private static BlockState resolveState(ParamValues values) {
        Block block = Block.m_49814_(SpellMakerUtil.resolveItem(
                values.getResourceLocation("blockVisual", "minecraft:cobblestone")));
        if (block == Blocks.f_50016_) block = Blocks.f_50652_;
        return block.m_49966_();
    }
}
