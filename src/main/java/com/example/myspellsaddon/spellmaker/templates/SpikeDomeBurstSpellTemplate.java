/*
 * Runs a timed effect centred on the caster. A ring-based dome of frozen falling-block props is
 * rebuilt every four ticks, and every pulseIntervalTicks ticks the dome is cleared and a fan of
 * spike lines damages entities out to domeRadius. domeTick reschedules itself one tick at a time
 * through DelayedTaskScheduler, passing along the list of props it currently owns so each rebuild
 * and the final cleanup can remove them with m_146870_. buildShell and burstOutward both take the
 * centre from the caster's position on that tick, so the dome follows the caster.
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

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * TEMPLATE — Spike Dome Burst: a dome of block props forms around the caster, then
 * periodically fires radial spike lines outward that damage anything they sweep through.
 */
public class SpikeDomeBurstSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper clamp on spikes per burst; the lower clamp of 3 is applied in burstOutward.
     */
    private static final int MAX_SPIKES = 20;

    @Override
    public String id() {
        return "spike_dome_burst";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.DEFENSE;
    }

    @Override
    public String displayName() {
        return "Spike Dome Burst";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("shellBlockVisual", "minecraft:end_stone", "Shell Block Visual"),
                ParamDef.particleParam("particle", "minecraft:end_rod", "Shell Particle"),
                ParamDef.particleParam("burstParticle", "minecraft:explosion", "Burst Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("domeRadius", 3.5F, "Shell/Burst Radius"),
                ParamDef.intParam("shellRingCount", 3, "How Many Height Rings Form the Dome"),
                ParamDef.intParam("shellPointsPerRing", 8, "Blocks Per Ring"),
                ParamDef.intParam("pulseIntervalTicks", 30, "Ticks Between Each Radial Burst"),
                ParamDef.intParam("spikesPerBurst", 12, "Radial Spike Lines Per Burst (capped at 20)"),
                ParamDef.floatParam("collisionThickness", 1.0F, "Each Spike Line's Contact Sweep Thickness"),
                ParamDef.floatParam("burstDamage", 6.0F, "Damage Per Burst"),
                ParamDef.intParam("durationTicks", 120, "Total Duration (ticks)")));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:end_rod"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        int totalTicks = Math.max(1, params.getInt("durationTicks", 120));
        // Starts with an empty shell list; tick 0 builds the first dome.
        domeTick(level, caster, params, 0, totalTicks, new ArrayList<>());
    }

    private void domeTick(ServerLevel level, LivingEntity caster, ParamValues params,
                          int tick, int totalTicks, List<FallingBlockEntity> shell) {
        // On expiry, or once m_6084_ is false for the caster, the current props are removed before
        // stopping, so no shell is left behind.
        if (!caster.m_6084_() || tick >= totalTicks) {
            shell.forEach(Entity::m_146870_);
            return;
        }

        int pulseInterval = Math.max(1, params.getInt("pulseIntervalTicks", 30));
        // Tick 0 never bursts; with the default interval of 30 and 120 ticks, bursts land on ticks
        // 30, 60 and 90.
        boolean burstTick = tick > 0 && tick % pulseInterval == 0;

        if (burstTick) {
            // Remove the current shell, then release the radial burst.
            shell.forEach(Entity::m_146870_);
            burstOutward(level, caster, params);
        }

        // Rebuild the shell visual periodically (or right after a burst) around the caster's
        // current position.
        if (!burstTick && tick % 4 == 0) shell.forEach(Entity::m_146870_);
        List<FallingBlockEntity> nextShell = (burstTick || tick % 4 == 0) ? buildShell(level, caster, params) : shell;

        DelayedTaskScheduler.schedule(() -> domeTick(level, caster, params, tick + 1, totalTicks, nextShell), 1);
    }

    private List<FallingBlockEntity> buildShell(ServerLevel level, LivingEntity caster, ParamValues params) {
        Vec3 center = caster.m_20182_().m_82520_(0, 1.0, 0);
        float radius = params.getFloat("domeRadius", 3.5F);
        int ringCount = Math.max(1, params.getInt("shellRingCount", 3));
        // At least one ring and three points per ring are always built.
        int pointsPerRing = Math.max(3, params.getInt("shellPointsPerRing", 8));
        var state = resolveState(params);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:end_rod"));

        List<FallingBlockEntity> created = new ArrayList<>();
        for (int ring = 0; ring < ringCount; ring++) {
            // Rings are spread evenly over phi from the fixed offset to 0.85π past it. The first
            // ring sits high and narrow above centre, and for the last ring phi passes π/2, so its
            // height is negative and it sits below centre. With one ring, the fraction 0.5 is
            // used.
            double phi = (ringCount == 1 ? 0.5 : (double) ring / (ringCount - 1)) * Math.PI * 0.85 + 0.23561944901923448;
            double ringRadius = radius * Math.sin(phi);
            double ringHeight = radius * Math.cos(phi);

            for (int point = 0; point < pointsPerRing; point++) {
                double theta = (Math.PI * 2.0 * point) / pointsPerRing;
                Vec3 position = center.m_82520_(Math.cos(theta) * ringRadius, ringHeight, Math.sin(theta) * ringRadius);
                // Each point is snapped to a block position, so neighbouring points on a small
                // radius can land on the same block.
                created.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, BlockPos.m_274561_(position.f_82479_, position.f_82480_, position.f_82481_), state));
                if (particle != null) {
                    SpellMakerUtil.sendParticleBurst(level, position.f_82479_, position.f_82480_, position.f_82481_, params, particle);
                }
            }
        }
        return created;
    }

    private void burstOutward(ServerLevel level, LivingEntity caster, ParamValues params) {
        Vec3 center = caster.m_20182_().m_82520_(0, 1.0, 0);
        float radius = params.getFloat("domeRadius", 3.5F);
        int spikes = Math.min(MAX_SPIKES, Math.max(3, params.getInt("spikesPerBurst", 12)));
        float collisionThickness = Math.max(0.1F, params.getFloat("collisionThickness", 1.0F));
        float damage = params.getFloat("burstDamage", 6.0F);
        String school = params.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("burstParticle", "minecraft:explosion"));

        // Tracks who was hit during this burst, so an entity crossed by several spikes takes
        // burstDamage only once.
        Set<LivingEntity> damaged = new HashSet<>();
        for (int i = 0; i < spikes; i++) {
            double theta = (Math.PI * 2.0 * i) / spikes;
            // Spikes cycle through downward, level and upward tilts: with radius 3.5, the tips sit
            // 1.05 below, level with, and 1.05 above centre.
            double tilt = ((i % 3) - 1) * 0.3;
            Vec3 tip = center.m_82520_(Math.cos(theta) * radius, tilt * radius, Math.sin(theta) * radius);

            if (particle != null) {
                SpellMakerUtil.spawnParticleLine(level, particle, center, tip, 6);
            }

            for (LivingEntity hit : SpellMakerUtil.gatherAlongLine(level, center, tip, caster, collisionThickness)) {
                if (damaged.add(hit)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, hit, damage, school, params);
                }
            }
        }
    }

    private static BlockState resolveState(ParamValues params) {
        Block block = Block.m_49814_(SpellMakerUtil.resolveItem(params.getResourceLocation("shellBlockVisual", "minecraft:end_stone")));
        // When the item maps to Blocks.f_50016_, Blocks.f_50259_ is used instead, so an item
        // without a block still yields a prop block.
        if (block == Blocks.f_50016_) block = Blocks.f_50259_;
        return block.m_49966_();
    }
}
