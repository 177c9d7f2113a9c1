/*
 * Builds a disc of frozen falling-block props a set distance ahead of the caster, in the plane
 * facing its look, then detonates it after holdTicks. cast computes a right/up basis around look,
 * fills the disc grid, and hands the prop list, centre and basis to a scheduled detonate call.
 * detonate discards every prop, then fires an evenly spaced ring of shard lines outward within
 * that plane. Each entity the shards touch takes damage at most once per detonation.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Shatterframe — a disc of frozen blocks summons in front of the caster, holds
 * for a while, then explodes radially into shard beams.
 */
public class ShatterframeSpellTemplate implements SpellMakerTemplate {

    @Override public String id()          { return "shatterframe"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Shatterframe"; }

    @Override
    public List<ParamDef> params() {
        // The DoT keys are declared inline here; every default matches the fallback read in cast
        // or detonate.
        List<ParamDef> ps = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:blue_ice", "Frame Block Visual"),
                ParamDef.particleParam("shardParticle", "minecraft:item_snowball", "Shard Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.floatParam("distance",        3.0f, "Distance in Front of Caster"),
                ParamDef.floatParam("discRadius",      2.5f, "Disc Radius"),
                ParamDef.intParam  ("holdTicks",       50,   "How Long the Frame Holds Before Detonating"),
                ParamDef.intParam  ("shardCount",      12,   "Radial Shards on Detonation (capped at 24)"),
                ParamDef.floatParam("shardLength",     8.0f, "Shard Beam Length"),
                ParamDef.floatParam("shardThickness",  0.5f, "Shard Collision Thickness"),
                ParamDef.floatParam("shardDamage",     8.0f, "Damage Per Shard"),
                ParamDef.boolParam ("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam  ("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam  ("dotTickInterval",  10, "DoT Tick Interval (ticks)")
        ));
        ps.addAll(SpellMakerUtil.spellOnlyParams());
        return ps;
    }

    /**
     * Upper bound for the shard count in detonate, matching the cap named in the shardCount label.
     */
    private static final int MAX_SHARDS = 24;

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 look = caster.m_20154_().m_82541_();
        // right is taken perpendicular to look and world up. When look is nearly vertical that
        // product is close to zero (squared length below 1e-4), so the X axis is used instead to
        // keep the basis usable.
        Vec3 right = look.m_82537_(new Vec3(0, 1, 0));
        if (right.m_82556_() < 1.0e-4) right = look.m_82537_(new Vec3(1, 0, 0));
        right = right.m_82541_();
        // up completes the basis, perpendicular to both right and look, so right and up span the
        // disc's plane.
        Vec3 up = right.m_82537_(look).m_82541_();

        // Build the disc at distance-from-caster, frozen in place.
        Vec3 center = caster.m_146892_().m_82549_(look.m_82490_(v.getFloat("distance", 3.0f)));
        float radius = v.getFloat("discRadius", 2.5f);
        Block rb = Block.m_49814_(SpellMakerUtil.resolveItem(
                v.getResourceLocation("blockVisual", "minecraft:blue_ice")));
        // One specific resolved block is swapped for a fixed default, so the frame is never built
        // from that block.
        Block b = (rb == Blocks.f_50016_) ? Blocks.f_50568_ : rb;
        BlockState st = b.m_49966_();

        List<FallingBlockEntity> frameShards =
                new ArrayList<>();
        // The grid half-width is the radius truncated to an int, with a minimum of 1. Radius 2.5
        // gives 2, and the test below keeps the cells with dr² + du² ≤ 4, which is 13 props (5 + 3
        // + 3 + 1 + 1).
        int puff = Math.max(1, (int) radius);
        for (int dr = -puff; dr <= puff; dr++) {
            for (int du = -puff; du <= puff; du++) {
                if (dr * dr + du * du > puff * puff) continue;
                // Each cell is offset from the centre in whole-block steps along right and up,
                // then turned into a block position.
                Vec3 pos = center.m_82549_(right.m_82490_(dr)).m_82549_(up.m_82490_(du));
                frameShards.add(SpellMakerUtil
                        .spawnFrozenFallingBlockProp(level,
                                BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_), st));
            }
        }

        // Effectively-final copies of the basis vectors for the detonate closure.
        Vec3 fRight = right, fUp = up;
        // holdTicks is floored at 1, so detonation always happens on a later tick.
        int holdTicks = Math.max(1, v.getInt("holdTicks", 50));
        // The lambda captures the caster and the parameter values, so detonate reads shard
        // settings when it runs, not at cast time.
        DelayedTaskScheduler.schedule(() -> detonate(level, caster, v, frameShards,
                center, fRight, fUp), holdTicks);
    }

    private void detonate(ServerLevel level,
                          LivingEntity caster, ParamValues v,
                          List<FallingBlockEntity> frameShards,
                          Vec3 center, Vec3 right, Vec3 up) {

        // Despawn the frozen frame before the shards explode.
        for (FallingBlockEntity fbe : frameShards)
            fbe.m_146870_();
        // The frame is removed before this check, so when the check fails the props are still gone
        // and only the shards are skipped.
        if (!caster.m_6084_()) return;
        // The shard count is clamped to 2–24: 1 becomes 2, and 30 becomes 24.
        int count = Math.min(MAX_SHARDS, Math.max(2, v.getInt("shardCount", 12)));
        float shardLen = v.getFloat("shardLength",    8.0f);
        float shardThickness  = v.getFloat("shardThickness", 0.5f);
        float dmg      = v.getFloat("shardDamage",    8.0f);
        String school  = v.getString("school", "irons_spellbooks:ice");
        ParticleOptions shardProp = SpellMakerUtil
                .resolveParticle(v.getResourceLocation("shardParticle",
                        "minecraft:item_snowball"));

        // A mob sitting at the intersection of two shard beams would take one
        // hit per beam. Dedupe so each entity takes one hit max per detonation.
        Set<LivingEntity> hitAlready = new HashSet<>();

        for (int i = 0; i < count; i++) {
            // Angles are evenly spaced around the full circle; 12 shards sit 30 degrees apart,
            // starting along right.
            double ang = (2.0 * Math.PI * i) / count;
            // Because right and up are unit and perpendicular, dir is a unit vector in the disc
            // plane, so end lies exactly shardLen from the centre.
            Vec3 dir = right.m_82490_(Math.cos(ang)).m_82549_(up.m_82490_(Math.sin(ang)));
            Vec3 end = center.m_82549_(dir.m_82490_(shardLen));
            if (shardProp != null) {
                // The particle count is three per block of length with a floor of 6: length 8
                // gives 24, and length 1 gives 6.
                SpellMakerUtil.spawnParticleLine(
                        level, shardProp, center, end, Math.max(6, (int)(shardLen * 3)));
            }
            // Touch-test for this specific shard beam.
            List<LivingEntity> hits =
                    SpellMakerUtil.gatherAlongLine(
                            level, center, end, caster, shardThickness);
            for (LivingEntity e : hits) {
                // Every beam starts at the centre, so anything near it lies on all of them; add
                // returns false after the first hit, so later beams skip that entity.
                if (hitAlready.add(e)) {
                    SpellMakerUtil.applyDamage(
                            level, caster, caster, e, dmg, school, v);
                }
            }
        }
    }
}
