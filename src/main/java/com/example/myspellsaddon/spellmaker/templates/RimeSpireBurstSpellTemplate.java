/*
 * Raises a plus-shaped column of block props at an aim point, one layer per scheduled step, then
 * removes them and deals a final blast. cast finds the base and snaps it to the ground, picks the
 * block state, clamps the height and calls rise with step 0 and an empty list. Each rise call
 * spawns one layer, damages and lifts entities around it, and schedules the next step. After the
 * last layer it schedules crumble. The spawned list is shared by every step and is the only record
 * crumble uses to remove the props.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Rime Spire Burst: a spire of rime rises out of the ground at the aim point, uplifting whatever touches it, then crumbles. */
public class RimeSpireBurstSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper clamp for spireHeight, so one cast spawns at most 8 * 5 = 40 block props.
     */
    private static final int MAX_HEIGHT = 8;

    @Override public String id() { return "rime_spire_burst"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Rime Spire Burst"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:packed_ice", "Spire Block Visual"),
                ParamDef.particleParam("particle", "minecraft:snowflake", "Spire Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.floatParam("aimRange", 16.0f, "Aim Range"),
                ParamDef.floatParam("radius", 1.5f, "Spire Base Radius (damage / lift area)"),
                ParamDef.intParam("spireHeight", 5, "Spire Height in Blocks (capped at " + MAX_HEIGHT + ")"),
                ParamDef.intParam("riseTicks", 8, "Ticks the Spire Takes to Rise"),
                ParamDef.floatParam("liftStrength", 0.8f, "Upward Launch Applied While Rising"),
                ParamDef.floatParam("eruptDamage", 8.0f, "Damage as the Spire Erupts"),
                ParamDef.intParam("holdTicks", 20, "Hold Before Crumbling"),
                ParamDef.floatParam("crumbleDamage", 5.0f, "Shard-Fall Damage on Crumble"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:snowflake"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 base = DrawnSpellUtil.enemyFeetPoint(level, caster, v.getFloat("aimRange", 16.0f));
        // snap the spire base down onto solid ground when there is any below
        net.minecraft.world.phys.BlockHitResult bhr = level.m_45547_(new ClipContext(
                base.m_82520_(0, 2, 0), base.m_82520_(0, -6, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // The ray runs from 2 above to 6 below the aim point; on a miss the unsnapped point is
        // kept.
        if (bhr.m_6662_() != HitResult.Type.MISS) base = bhr.m_82450_();
        Block raw = Block.m_49814_(SpellMakerUtil.resolveItem(v.getResourceLocation("blockVisual", "minecraft:packed_ice")));
        // If the visual item resolves to Blocks.f_50016_, Blocks.f_50354_ is used in its place.
        if (raw == Blocks.f_50016_) raw = Blocks.f_50354_;
        final BlockState state = raw.m_49966_();
        // The height is clamped to 1..MAX_HEIGHT: spireHeight 0 gives 1 layer and 20 gives 8.
        int height = Math.min(MAX_HEIGHT, Math.max(1, v.getInt("spireHeight", 5)));
        rise(level, caster, v, base, state, new ArrayList<>(), 0, height);
    }

    private void rise(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 base,
                      BlockState state, List<FallingBlockEntity> spawned, int step, int height) {
        // If caster.m_6084_() is false, the chain stops here and crumble is never scheduled.
        if (!caster.m_6084_()) return;
        float radius = v.getFloat("radius", 1.5f);
        float liftStrength = v.getFloat("liftStrength", 0.8f);
        float eruptDamage = v.getFloat("eruptDamage", 8.0f);
        String school = v.getString("school", "irons_spellbooks:ice");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:snowflake"));

        // After the last layer the spire waits holdTicks, floored at 1, before crumbling.
        if (step >= height) {
            // fully risen — hold, then crumble
            int hold = Math.max(1, v.getInt("holdTicks", 20));
            DelayedTaskScheduler.schedule(() -> crumble(level, caster, v, base, spawned), hold);
            return;
        }
        // spawn a plus-shaped layer of spire blocks at this height (falling-block props, frozen in place)
        for (int[] off : new int[][]{{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            // Each layer has five blocks, the centre plus its four side neighbours, step blocks
            // above the base. A height of 5 spawns 25 props, and all of them go into spawned so
            // crumble can remove them.
            BlockPos pos = BlockPos.m_274561_(base.f_82479_ + off[0], base.f_82480_ + step, base.f_82481_ + off[1]);
            spawned.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, pos, state));
        }
        if (particle != null) SpellMakerUtil.sendParticleBurst(level, base.f_82479_, base.f_82480_ + step, base.f_82481_, v, particle);
        // uplift + damage anything in the spire's radius at this height
        for (LivingEntity le : SpellMakerUtil.gatherInRadius(level, base.m_82520_(0, step, 0), radius, caster)) {
            // Nothing records who was already hit, so an entity that stays within radius of each
            // new layer takes eruptDamage once per layer, up to height times.
            SpellMakerUtil.applyDamage(level, caster, caster, le, eruptDamage, school, v);
            // Vertical motion becomes max(current, 0) + liftStrength, so a falling entity still
            // gets the full lift: at -0.5 with 0.8 it ends at 0.8.
            le.m_20334_(le.m_20184_().f_82479_,
                    Math.max(le.m_20184_().f_82480_, 0.0) + liftStrength,
                    le.m_20184_().f_82481_);
            le.f_19864_ = true;
            le.f_19789_ = 0;
        }
        // riseTicks is spread over the layers by integer division with a floor of 1: 8 over 5
        // layers gives 1 tick per layer, 20 over 5 gives 4, and 3 over 5 still gives 1.
        int perStep = Math.max(1, Math.max(1, v.getInt("riseTicks", 8)) / height);
        DelayedTaskScheduler.schedule(
                () -> rise(level, caster, v, base, state, spawned, step + 1, height), perStep);
    }

    private void crumble(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 base,
                         List<FallingBlockEntity> spawned) {
        // The props are removed before the caster check, so they go even when the caster's
        // m_6084_() is false; only the blast is skipped then.
        spawned.forEach(Entity::m_146870_);
        if (!caster.m_6084_()) return;
        // The crumble area is one block wider than the rise area, 2.5 with the default radius, and
        // is centred on the base rather than on a layer.
        float radius = v.getFloat("radius", 1.5f) + 1.0f;
        float crumbleDamage = v.getFloat("crumbleDamage", 5.0f);
        String school = v.getString("school", "irons_spellbooks:ice");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:snowflake"));
        if (particle != null) SpellMakerUtil.sendParticleBurst(level, base.f_82479_, base.f_82480_ + 1, base.f_82481_, v, particle);
        // Each entity in the area takes crumbleDamage once.
        for (LivingEntity le : SpellMakerUtil.gatherInRadius(level, base, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, le, crumbleDamage, school, v);
        }
    }
}
