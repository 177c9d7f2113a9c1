/*
 * Runs a two-phase tile attack whose whole timeline is scheduled at cast time. cast picks a
 * ground-snapped centre near an enemy and draws a random sequence of cells from a gridSize by
 * gridSize grid around it. It then queues one highlight task per tile, followed after a pause by
 * one explode task per tile in the same order. The tile positions are computed only once, so the
 * replay hits the shown spots even if entities move. Each task checks the caster by itself, so a
 * failed check skips only that task, and later tasks still run.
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

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Maven's Memory Game — tiles on a grid near the enemy light up one at a time
 * (marked with {@code highlightParticle}), then after a short pause the same sequence
 * detonates in the same order.
 */
public class MavensMemoryGameSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "mavens_memory_game"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.BOSS; }

    @Override
    public String displayName() { return "Maven's Memory Game"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:dragon_breath", "Explosion Particle"),
                ParamDef.particleParam("highlightParticle", "minecraft:end_rod", "Memory Highlight Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("range", 14.0f, "Max Placement Range"),
                ParamDef.intParam("gridSize", 4, "Grid Size in Tiles (2-8)"),
                ParamDef.floatParam("tileSize", 3.0f, "Tile Size (blocks)"),
                ParamDef.intParam("sequenceLength", 6, "Tiles in the Sequence"),
                ParamDef.intParam("showIntervalTicks", 12, "Ticks Between Tiles While Showing"),
                ParamDef.intParam("pauseTicks", 20, "Pause Between Showing and Replaying"),
                ParamDef.intParam("replayIntervalTicks", 6, "Ticks Between Explosions While Replaying"),
                ParamDef.floatParam("damage", 12.0f, "Tile Explosion Damage")
        ));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:dragon_breath"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // The centre is taken near an enemy within range and then snapped to the ground.
        Vec3 origin = DrawnSpellUtil.enemyFeetPoint(level, caster, params.getFloat("range", 14.0f));
        origin = SpellMakerUtil.groundSnap(level, caster, origin);
        // The grid is clamped to 2 to 8 tiles per side, the tile size to at least 1 block and the
        // sequence to at least 1 tile.
        int gridSize = Math.min(8, Math.max(2, params.getInt("gridSize", 4)));
        float tileSize = Math.max(1.0f, params.getFloat("tileSize", 3.0f));
        int sequenceLength = Math.max(1, params.getInt("sequenceLength", 6));

        List<Vec3> sequence = new ArrayList<>();
        int lastIndex = -1;
        // Only back-to-back repeats are rejected, so a tile can come back later in the sequence.
        // Because the grid clamp gives at least 4 cells, the do-while always ends.
        for (int i = 0; i < sequenceLength; i++) {
            int idx;
            // Never pick the same tile twice in a row.
            do {
                idx = level.f_46441_.m_188503_(gridSize * gridSize);
            } while (idx == lastIndex && gridSize * gridSize > 1);
            lastIndex = idx;
            // The index splits into a column (idx % gridSize) and a row (idx / gridSize), offset
            // by (gridSize - 1) / 2 so the grid is centred on the origin. For gridSize 4 and
            // tileSize 3, idx 6 gives column 2 and row 1, so tx = (2 - 1.5) * 3 = 1.5 and tz = (1
            // - 1.5) * 3 = -1.5.
            double tx = (idx % gridSize - (gridSize - 1) / 2.0) * tileSize;
            double tz = (idx / gridSize - (gridSize - 1) / 2.0) * tileSize;
            // Each tile is snapped to the ground separately, so the tiles follow uneven terrain
            // rather than one flat height.
            sequence.add(SpellMakerUtil.groundSnap(level, caster, origin.m_82520_(tx, 0, tz)));
        }

        int showInterval = Math.max(1, params.getInt("showIntervalTicks", 12));
        int pause = Math.max(0, params.getInt("pauseTicks", 20));
        int replayInterval = Math.max(1, params.getInt("replayIntervalTicks", 6));

        // Show phase — highlight each tile in order.
        for (int i = 0; i < sequence.size(); i++) {
            Vec3 tile = sequence.get(i);
            final int index = i;
            // The index and the total are passed only so the chime pitch can rise through the
            // sequence.
            DelayedTaskScheduler.schedule(() -> highlight(level, caster, params, tile, tileSize, index, sequence.size()), i * showInterval);
        }

        // Replay phase — detonate the tiles in the same order after the pause.
        int replayStart = sequence.size() * showInterval + pause;
        for (int i = 0; i < sequence.size(); i++) {
            Vec3 tile = sequence.get(i);
            DelayedTaskScheduler.schedule(() -> explode(level, caster, params, tile, tileSize), replayStart + i * replayInterval);
        }
    }

    /**
     * Marks one tile with particles spread over about 30% of the tile size and plays a chime.
     * Nothing here damages anything.
     */
    private void highlight(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 tile, float tileSize, int index, int total) {
        if (!caster.m_6084_()) return;
        ParticleOptions marker = SpellMakerUtil.resolveParticle(params.getResourceLocation("highlightParticle", "minecraft:end_rod"));
        if (marker != null) {
            SpellParticles.send(level, marker, tile.f_82479_, tile.f_82480_ + 0.2, tile.f_82481_, 30, tileSize * 0.3, 0.05, tileSize * 0.3, 0);
        }
        // The pitch climbs by 1.2 / total per step. With 6 tiles, it goes 0.7, 0.9, and so on up
        // to 1.7.
        SpellMakerUtil.playSoundId(level, tile, "minecraft:block.note_block.chime", 1.2f, 0.7f + index * (1.2f / Math.max(1, total)));
    }

    private void explode(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 tile, float tileSize) {
        if (!caster.m_6084_()) return;
        // The hit box is tileSize wide in x and z, and reaches from 0.5 below the tile point to 3
        // above it.
        double half = tileSize / 2.0;
        AABB tileBox = new AABB(tile.f_82479_ - half, tile.f_82480_ - 0.5, tile.f_82481_ - half, tile.f_82479_ + half, tile.f_82480_ + 3, tile.f_82481_ + half);
        float damage = params.getFloat("damage", 12.0f);
        String school = params.getString("school", "irons_spellbooks:ender");
        // The caster is excluded, along with entities that fail the liveness check. A tile that
        // shows up twice in the sequence damages whoever stands on it each time.
        for (LivingEntity target : level.m_6443_(LivingEntity.class, tileBox, t -> t != caster && t.m_6084_())) {
            target.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
        }
        SpellParticles.send(level, ParticleTypes.f_123813_, tile.f_82479_, tile.f_82480_ + 0.5, tile.f_82481_, 2, tileSize * 0.25, 0.1, tileSize * 0.25, 0);
        // If the explosion particle does not resolve, only the fixed particles and the sound mark
        // the blast.
        ParticleOptions burst = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:dragon_breath"));
        if (burst != null) {
            SpellMakerUtil.sendParticleBurst(level, tile.f_82479_, tile.f_82480_ + 0.3, tile.f_82481_, params, burst);
        }
        SpellMakerUtil.playSoundId(level, tile, "minecraft:entity.generic.explode", 1.0f, 1.2f);
    }
}
