/*
 * Extends a line of block props from in front of the caster along dir, one segment per scheduled
 * step, then removes them after a hold. cast normalises the direction, places the base 1.5 blocks
 * ahead of castOrigin, resolves the block state, clamps length and starts rise at step 0. rise
 * carries the spawned list and the hit set through every step, so each entity is damaged at most
 * once per pillar. dir is used as normalised, without flattening, so the pillar follows whatever
 * tilt that vector has.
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

/** Riptide Pillar: a block pillar extends from in front of the caster along their look direction, holds, then disappears. */
public class RiptidePillarSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper clamp for length, so one cast spawns at most 12 props.
     */
    private static final int MAX_LENGTH = 12;

    @Override public String id() { return "riptide_pillar"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Riptide Pillar"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:prismarine", "Pillar Block Visual"),
                ParamDef.particleParam("particle", "minecraft:bubble", "Rise Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.intParam("length", 6, "Pillar Length Along Your Look Direction (capped at " + MAX_LENGTH + ")"),
                ParamDef.intParam("riseTicks", 8, "Ticks the Pillar Takes to Fully Extend"),
                ParamDef.intParam("holdTicks", 20, "Hold Before Retracting"),
                ParamDef.floatParam("collisionThickness", 1.2f, "Pillar Contact Thickness"),
                ParamDef.floatParam("damage", 8.0f, "Damage as the Pillar Extends"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:bubble"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 dir = caster.m_20154_().m_82541_();
        Vec3 base = SpellMakerUtil.castOrigin(caster).m_82549_(dir.m_82490_(1.5));
        final BlockState state = resolveState(v);
        // The length is clamped to 1..12: 0 gives 1 segment and 30 gives 12.
        int length = Math.min(MAX_LENGTH, Math.max(1, v.getInt("length", 6)));
        // riseTicks is floored at 1 here, so the per-segment division in rise never sees a
        // non-positive value.
        int riseTicks = Math.max(1, v.getInt("riseTicks", 8));
        rise(level, caster, v, new ArrayList<>(), base, dir, state, 0, length, riseTicks, new HashSet<>());
    }

    private void rise(ServerLevel level, LivingEntity caster, ParamValues v,
                      List<FallingBlockEntity> spawned, Vec3 base, Vec3 dir,
                      BlockState state, int step, int length, int riseTicks, Set<LivingEntity> hit) {
        // This branch runs both when the pillar is finished and when caster.m_6084_() is false.
        // Either way the props placed so far are removed after holdTicks (floored at 1), and the
        // chain ends.
        if (!caster.m_6084_() || step >= length) {
            int hold = Math.max(1, v.getInt("holdTicks", 20));
            DelayedTaskScheduler.schedule(() -> spawned.forEach(Entity::m_146870_), hold);
            return;
        }
        // Segment centres lie one block apart along dir from base, and each one becomes a BlockPos
        // for one frozen prop.
        Vec3 segmentCenter = base.m_82549_(dir.m_82490_(step));
        spawned.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                BlockPos.m_274561_(segmentCenter.f_82479_, segmentCenter.f_82480_, segmentCenter.f_82481_), state));
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:bubble"));
        if (particle != null) SpellMakerUtil.sendParticleBurst(level, segmentCenter.f_82479_, segmentCenter.f_82480_, segmentCenter.f_82481_, v, particle);
        // damage whatever touches this segment (once per entity per pillar)
        float thickness = Math.max(0.1f, v.getFloat("collisionThickness", 1.2f));
        float damage = v.getFloat("damage", 8.0f);
        String school = v.getString("school", "irons_spellbooks:ice");
        for (LivingEntity le : SpellMakerUtil.gatherInRadius(level, segmentCenter, thickness, caster)) {
            // hit is shared across all steps, so an entity touched by several segments is damaged
            // only by the first.
            if (hit.add(le)) SpellMakerUtil.applyDamage(level, caster, caster, le, damage, school, v);
        }
        // riseTicks is spread over the segments by integer division with a floor of 1: 8 over 6
        // gives 1 tick each, and 24 over 6 gives 4.
        int perSegment = Math.max(1, riseTicks / length);
        DelayedTaskScheduler.schedule(() -> rise(level, caster, v, spawned, base, dir, state, step + 1, length, riseTicks, hit), perSegment);
    }

    /**
     * Looks up the block for the blockVisual item. If it equals Blocks.f_50016_, Blocks.f_50377_
     * is substituted, so rise always has a state to place.
     */
    private static BlockState resolveState(ParamValues v) {
        Block raw = Block.m_49814_(SpellMakerUtil.resolveItem(
                v.getResourceLocation("blockVisual", "minecraft:prismarine")));
        if (raw == Blocks.f_50016_) raw = Blocks.f_50377_;
        return raw.m_49966_();
    }
}
