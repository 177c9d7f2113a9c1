/*
 * Rolls a few block props outward from the caster along the ground, damaging living entities in
 * their path, unless tryBoundSpellOverride handles the cast. cast() gives each boulder a heading
 * by randomly turning the flat look direction, snaps its spawn point to the ground, spawns a
 * frozen falling-block prop and damages everything between the caster and that point. roll() then
 * moves the prop one step per call queued through DelayedTaskScheduler, re-snapping and damaging
 * along each segment. This continues until the distance is spent or the caster or prop is gone.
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Boulder Pack — several block boulders that roll out from the caster along the ground,
 * deal contact damage once to anything they crush along the way, then despawn.
 */
public class BoulderPackSpellTemplate implements SpellMakerTemplate {

    /**
     * Caps on boulder count and on each boulder's travel distance, applied in cast and echoed in
     * the parameter labels.
     */
    private static final int MAX_BOULDERS = 6;
    private static final int MAX_DISTANCE = 16;

    @Override public String id() { return "boulder_pack"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Boulder Pack"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:mossy_cobblestone", "Boulder Block Visual"),
                ParamDef.particleParam("particle", "minecraft:poof", "Dust Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.intParam("boulderCount", 3, "Number of Boulders (capped at " + MAX_BOULDERS + ")"),
                ParamDef.intParam("travelDistance", 12, "Travel Distance (capped at " + MAX_DISTANCE + ")"),
                ParamDef.floatParam("travelSpeed", 0.7f,
                        "Travel Speed (blocks/tick)"),
                ParamDef.floatParam("spreadDegrees", 40f, "Random Heading Spread Per Boulder"),
                ParamDef.floatParam("collisionThickness", 1.0f,
                        "Boulder Contact Thickness"),
                ParamDef.floatParam("damage", 6f, "Crush Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        Vec3 look = caster.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Drops the vertical part of the look so boulders stay level; when x and z are both near
        // zero the heading falls back to (0,0,1).
        Vec3 baseHeading = flat.m_82556_() < 1.0e-4 ? new Vec3(0, 0, 1) : flat.m_82541_();

        BlockState visual = resolveState(p);
        // Count is clamped to 1..6 and distance to 1..16, so travelDistance 30 becomes 16.
        int count = Math.min(MAX_BOULDERS, Math.max(1, p.getInt("boulderCount", 3)));
        int distance = Math.min(MAX_DISTANCE, Math.max(1, p.getInt("travelDistance", 12)));
        double spreadRad = Math.toRadians(p.getFloat("spreadDegrees", 40f));

        for (int i = 0; i < count; i++) {
            // Turns the random value r into (r*2-1)*spreadRad, so each boulder gets its own
            // offset; r = 0.75 with 40 degrees gives +20 degrees.
            double yawJitter = (level.f_46441_.m_188500_() * 2.0 - 1.0) * spreadRad;
            // Rotate baseHeading around Y.
            double cos = Math.cos(yawJitter);
            double sin = Math.sin(yawJitter);
            // Rotation about the vertical axis: heading (0,0,1) turned by 90 degrees becomes
            // (-1,0,0).
            Vec3 heading = new Vec3(
                    baseHeading.f_82479_ * cos - baseHeading.f_82481_ * sin,
                    0,
                    baseHeading.f_82479_ * sin + baseHeading.f_82481_ * cos
            ).m_82541_();

            // Spawn each boulder 1.5 blocks out along its heading.
            Vec3 spawn = caster.m_20182_().m_82549_(heading.m_82490_(1.5));
            // Snapping before spawning places the prop at the ground height found near the spawn
            // point, not at the caster's height.
            spawn = groundSnap(level, caster, spawn);
            FallingBlockEntity boulder = SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                    BlockPos.m_274561_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_), visual);
            // Each boulder has its own hit set, so an entity can be struck once by every boulder,
            // up to 3 times with 3 boulders.
            Set<LivingEntity> alreadyHit = new HashSet<>();

            // Initial hit between the caster and the spawn point.
            float thickness = Math.max(0.1f, p.getFloat("collisionThickness", 1.0f));
            float damage = p.getFloat("damage", 6f);
            String school = p.getString("school", "irons_spellbooks:nature");
            // Covers the 1.5-block gap between the caster and the spawn point, which roll() never
            // sweeps.
            List<LivingEntity> initial = SpellMakerUtil.gatherAlongLine(level, caster.m_20182_(), spawn, caster, thickness);
            for (LivingEntity t : initial) {
                // Set.add returns false for an entity already present, so the same boulder never
                // damages an entity twice across this sweep and all roll steps.
                if (alreadyHit.add(t)) SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, p);
            }

            roll(level, caster, p, boulder, spawn, heading, 0.0, distance, alreadyHit);
        }
    }

    /**
     * Advances one boulder by one step and queues the next step instead of looping, so the motion
     * spreads over successive scheduled runs; traveled carries the distance used so far.
     */
    private void roll(ServerLevel level, LivingEntity caster, ParamValues p,
                      FallingBlockEntity boulder, Vec3 pos, Vec3 heading, double traveled, int maxDistance,
                      Set<LivingEntity> alreadyHit) {
        // Stops when the caster or prop fails m_6084_ or the distance is spent; the prop is
        // removed only if it still passes m_6084_.
        if (!caster.m_6084_() || !boulder.m_6084_() || traveled >= maxDistance) {
            if (boulder.m_6084_()) boulder.m_146870_();
            return;
        }
        // The 0.1 floor keeps a zero or negative travelSpeed moving the boulder, so traveled still
        // grows and the chain ends.
        double speed = Math.max(0.1, p.getFloat("travelSpeed", 0.7f));
        Vec3 next = groundSnap(level, caster, pos.m_82549_(heading.m_82490_(speed)));
        boulder.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);

        float thickness = Math.max(0.1f, p.getFloat("collisionThickness", 1.0f));
        float damage = p.getFloat("damage", 6f);
        String school = p.getString("school", "irons_spellbooks:nature");
        // Sweeps only the segment just moved, from the previous position to the new one.
        List<LivingEntity> hit = SpellMakerUtil.gatherAlongLine(level, pos, next, caster, thickness);
        for (LivingEntity t : hit) {
            if (alreadyHit.add(t)) SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, p);
        }

        // Distance counts nominal step lengths, not the snapped path: with distance 12 and speed
        // 0.7 the boulder makes 18 moves, since 0.7*17 = 11.9 is still under 12.
        double newTraveled = traveled + speed;
        // next and newTraveled are fixed for this lambda, so each queued step starts from the
        // state the previous step left.
        DelayedTaskScheduler.schedule(() -> roll(level, caster, p, boulder, next, heading, newTraveled, maxDistance, alreadyHit), 1);
    }

    /**
     * Traces from 2 above to 8 below pos against block colliders, ignoring fluids, and returns the
     * hit point.
     */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 pos) {
        HitResult hit = level.m_45547_(new ClipContext(
                pos.m_82520_(0, 2, 0),
                pos.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                caster));
        // On a miss pos is returned unchanged, so over a drop deeper than the trace the boulder
        // keeps its current height.
        if (hit.m_6662_() != HitResult.Type.MISS) return hit.m_82450_();
        return pos;
    }

    private static BlockState resolveState(ParamValues p) {
        ResourceLocation visualId = p.getResourceLocation("blockVisual", "minecraft:mossy_cobblestone");
        Item visualItem = SpellMakerUtil.resolveItem(visualId);
        Block block = Block.m_49814_(visualItem);
        // When the item maps to Blocks.f_50016_, Blocks.f_50079_ is used instead.
        if (block == Blocks.f_50016_) block = Blocks.f_50079_;
        return block.m_49966_();
    }
}
