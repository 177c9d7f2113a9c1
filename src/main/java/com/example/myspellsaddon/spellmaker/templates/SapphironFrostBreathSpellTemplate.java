/*
 * Runs a two-phase boss spell. cast finds targets around an aimed point, encases up to tombCount
 * of the closest ones in temporary blocks, and damages them and applies an effect. It then
 * schedules both the tomb removal and a per-tick wind-up. breatheWindUp reschedules itself each
 * tick with sounds and particles until the delay has passed, then calls exhale, which damages
 * every gathered entity within breathRadius that passes the caster's m_142582_ check. All tombs of
 * one cast live in one TemporaryBlocks instance, and one scheduled task reverts them. The breath
 * chain stops early if the caster's m_6084_ check fails.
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
import com.example.myspellsaddon.spellmaker.TemporaryBlocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Sapphiron — Frost Breath (boss). Entombs a few of the foes nearest to the
 * aimed point in temporary ice, then after a wind-up exhales a wide frost
 * breath that damages and slows everyone in line of sight within its radius.
 */
public class SapphironFrostBreathSpellTemplate implements SpellMakerTemplate {

    /** Hard cap on ice tombs per cast. */
    private static final int MAX_TOMBS = 5;

    @Override public String id() { return "sapphiron_frost_breath"; }
    @Override public TemplateCategory category() { return TemplateCategory.BOSS; }
    @Override public String displayName() { return "Sapphiron's Frost Breath"; }

    @Override
    public List<ParamDef> params() {
        // Template-specific parameters come first, followed by the shared DoT parameters, one
        // particle slot defaulting to snowflake, and the spell-only parameters, in that order.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("tombBlockVisual", "minecraft:packed_ice", "Ice Tomb Block"),
                ParamDef.particleParam("particle", "minecraft:snowflake", "Frost Breath Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.floatParam("range", 16.0f, "Max Targeting Range"),
                ParamDef.floatParam("searchRadius", 8.0f, "Radius Around the Aimed Point to Find Tomb Targets"),
                ParamDef.intParam("tombCount", 2, "Ice Tombs (capped at 5)"),
                ParamDef.floatParam("tombDamage", 4.0f, "Damage When Entombed"),
                ParamDef.intParam("tombDurationTicks", 140, "Ice Tomb Duration (ticks)"),
                ParamDef.intParam("breathDelayTicks", 50, "Delay Before the Frost Breath (ticks)"),
                ParamDef.floatParam("breathRadius", 20.0f, "Frost Breath Radius"),
                ParamDef.floatParam("breathDamage", 24.0f, "Frost Breath Damage"),
                ParamDef.intParam("freezeTicks", 60, "Slow Applied by the Breath (ticks)")));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:snowflake"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // Ha a spell kötve van, azt játssza a frost breath helyett.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        // --- Ice tombs: a few of the targets nearest to the aimed point ---
        Vec3 centre = DrawnSpellUtil.enemyFeetPoint(level, caster, p.getFloat("range", 16.0f));
        List<LivingEntity> near = SpellMakerUtil.gatherInRadius(level, centre,
                p.getFloat("searchRadius", 8.0f), caster);
        // Sorted ascending by each entity's m_20238_ value to the aimed point, so the tomb loop
        // below takes the entries with the smallest values first.
        near.sort(Comparator.comparingDouble(e -> e.m_20238_(centre)));

        // Clamped to 0..MAX_TOMBS: a negative tombCount gives no tombs, and 9 gives 5.
        int tombCount = Math.min(MAX_TOMBS, Math.max(0, p.getInt("tombCount", 2)));
        // One instance is shared by every tomb of this cast, so the single scheduled revertAll
        // removes them all together.
        TemporaryBlocks tombs = new TemporaryBlocks(level);
        BlockState iceState = resolveState(p);
        String school = p.getString("school", "irons_spellbooks:ice");
        // Bounded by both the clamped count and the number of candidates found: with tombCount 2
        // and three candidates only the first two are tombed, and with one candidate only one.
        for (int i = 0; i < Math.min(tombCount, near.size()); i++) {
            LivingEntity target = near.get(i);
            buildTomb(tombs, target, iceState);
            SpellMakerUtil.applyDamage(level, caster, caster, target, p.getFloat("tombDamage", 4.0f), school, p);
            // The effect lasts the raw tombDurationTicks at amplifier 5, with the ambient and
            // visible flags both off.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                    p.getInt("tombDurationTicks", 140), 5, false, false));
        }
        SpellMakerUtil.playSoundId(level, centre, "minecraft:block.glass.place", 1.5f, 0.6f);

        // The revert delay is clamped to at least 1 tick while the effect duration above is not,
        // so a tombDurationTicks of 0 still reverts the blocks one tick later.
        DelayedTaskScheduler.schedule(tombs::revertAll, Math.max(1, p.getInt("tombDurationTicks", 140)));

        // --- The Frost Breath itself, after a brief wind-up ---
        breatheWindUp(level, caster, p, 0, Math.max(1, p.getInt("breathDelayTicks", 50)));
    }

    /** Builds a 3×3 ice shell around an entity, at least 2 blocks tall, with a ceiling on top. */
    private static void buildTomb(TemporaryBlocks tombs, LivingEntity entity, BlockState ice) {
        BlockPos feet = entity.m_20183_();
        // Layer count is m_20206_ rounded up but never below 2: a value of 1.8 gives 2 layers, 2.9
        // gives 3, and the ceiling is placed at dy = h.
        int h = Math.max(2, (int) Math.ceil(entity.m_20206_()));
        for (int dy = 0; dy < h; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue; // leave the entity's own column free
                    // Eight wall positions per layer, so 3 layers place 24 wall blocks.
                    tombs.place(feet.m_7918_(dx, dy, dz), ice);
                }
            }
        }
        // ceiling
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // The ceiling covers all nine positions including the centre column, closing the
                // shell directly above the entity's column.
                tombs.place(feet.m_7918_(dx, h, dz), ice);
            }
        }
    }

    /**
     * Each call does one tick of wind-up and schedules the next with elapsed + 1. With total 50,
     * elapsed 0 to 49 play effects and the 51st call, about 50 ticks after cast, runs exhale.
     */
    private void breatheWindUp(final ServerLevel level, final LivingEntity caster,
            final ParamValues p, final int elapsed, final int total) {
        // If the caster check fails during the wind-up, the chain ends here and exhale never runs,
        // although the tombs still revert on their own schedule.
        if (!caster.m_6084_()) return;
        if (elapsed >= total) {
            exhale(level, caster, p);
            return;
        }
        // The growl plays at elapsed 0, 10, 20 and so on, which is five times for a total of 50.
        if (elapsed % 10 == 0) {
            SpellMakerUtil.playSoundId(level, caster.m_20182_(),
                    "minecraft:entity.ender_dragon.growl", 0.8f, 1.3f);
        }
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("particle", "minecraft:snowflake"));
        // Particles go out only on even ticks, six per burst at the caster's m_146892_ position
        // with a 1.5/1.0/1.5 spread.
        if (particle != null && elapsed % 2 == 0) {
            Vec3 m = caster.m_146892_();
            SpellParticles.send(level, particle, m.f_82479_, m.f_82480_, m.f_82481_, 6, 1.5, 1.0, 1.5, -0.05);
        }
        DelayedTaskScheduler.schedule(
                () -> breatheWindUp(level, caster, p, elapsed + 1, total), 1);
    }

    /**
     * Runs once, with no caster check of its own. freezeTicks is clamped to at least 0, and a
     * value of 0 skips both the effect and the m_146917_ update for every victim.
     */
    private void exhale(ServerLevel level, LivingEntity caster, ParamValues p) {
        float radius = p.getFloat("breathRadius", 20.0f);
        float damage = p.getFloat("breathDamage", 24.0f);
        int freezeTicks = Math.max(0, p.getInt("freezeTicks", 60));
        String school = p.getString("school", "irons_spellbooks:ice");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("particle", "minecraft:snowflake"));

        List<LivingEntity> victims = SpellMakerUtil.gatherInRadius(level, caster.m_20182_(), radius, caster);
        for (LivingEntity victim : victims) {
            if (!caster.m_142582_(victim)) continue;
            SpellMakerUtil.applyDamage(level, caster, caster, victim, damage, school, p);
            if (freezeTicks > 0) {
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, freezeTicks, 3, false, true));
                // Takes the larger of the victim's current m_146888_ value and freezeTicks, so an
                // existing higher value is never lowered.
                victim.m_146917_(Math.max(victim.m_146888_(), freezeTicks));
            }
            if (particle != null) {
                SpellMakerUtil.sendParticleBurst(level, victim.m_20185_(), victim.m_20186_() + 1.0, victim.m_20189_(), p, particle);
            }
        }

        if (particle != null) {
            // Sixty single particles land at a random angle and a uniformly random distance up to
            // radius. Because the distance is uniform rather than area-weighted, points cluster
            // toward the caster.
            for (int i = 0; i < 60; i++) {
                double t = level.f_46441_.m_188500_() * Math.PI * 2;
                double r = level.f_46441_.m_188500_() * radius;
                SpellParticles.send(level, particle,
                        caster.m_20185_() + Math.cos(t) * r, caster.m_20186_() + 1.0, caster.m_20189_() + Math.sin(t) * r,
                        1, 0.2, 0.2, 0.2, 0.02);
            }
        }
        SpellMakerUtil.playSoundId(level, caster.m_20182_(),
                "minecraft:entity.ender_dragon.shoot", 2.0f, 0.6f);
    }

    private static BlockState resolveState(ParamValues p) {
        // The chosen item is mapped to its block. If that gives Blocks.f_50016_, the code uses
        // Blocks.f_50354_ instead, and the block's m_49966_ state is returned.
        Item item = SpellMakerUtil.resolveItem(p.getResourceLocation("tombBlockVisual", "minecraft:packed_ice"));
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) block = Blocks.f_50354_;
        return block.m_49966_();
    }
}
