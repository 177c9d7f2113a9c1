/*
 * Builds a pillar under the caster as a chain of scheduled steps. cast snaps the feet to the
 * ground, clamps the height and calls riseTick. riseTick adds one 3x3 layer per call and
 * reschedules itself through DelayedTaskScheduler, then hands off to beginSpiral after holdTicks.
 * beginSpiral starts fireSpiralShot, which launches one projectile per call at evenly spaced
 * angles and reschedules itself; it also schedules removal of the column. Each projectile that
 * found a target at launch is driven by steerMissile, which reschedules itself every tick. One
 * list of spawned block entities is shared by every rise step and by the removal task.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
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
 * Rising Bastion: a 3x3 column of blocks rises under the caster's feet one
 * layer at a time, lifting the caster with it and damaging and bumping up
 * anything caught against the column. Once at full height it holds, then fires
 * a 360-degree radial volley of homing block missiles, and finally the column
 * is removed.
 */
public class RisingBastionSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound for pillarHeight after clamping in cast; 12 layers of nine props is at most 108
     * block entities in the column list.
     */
    private static final int MAX_HEIGHT = 12;
    /**
     * Upper bound for spiralCount in beginSpiral, so one volley fires at most 16 shots.
     */
    private static final int MAX_SPIRAL_COUNT = 16;
    /**
     * Cap on maxFlightTicks in fireSpiralShot, which limits how many steering steps steerMissile
     * takes per missile.
     */
    private static final int MAX_FLIGHT_TICKS = 100; // 5s

    @Override
    public String id() {
        return "rising_bastion";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.DEFENSE;
    }

    @Override
    public String displayName() {
        return "Rising Bastion";
    }

    @Override
    public List<ParamDef> params() {
        // Template-specific parameters come first, then the shared spell parameters are appended;
        // the labels embed the MAX_ constants so they show the same caps the code clamps to.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("pillarBlockVisual", "minecraft:stone_bricks", "Pillar Block Visual"),
                ParamDef.itemParam("missileBlockVisual", "minecraft:iron_block", "Homing Missile Block Visual"),
                ParamDef.particleParam("riseParticle", "minecraft:cloud", "Rise Particle"),
                ParamDef.particleParam("impactParticle", "minecraft:crit", "Missile Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("pillarHeight", 6, "How Many Blocks Tall the Bastion Rises (capped at " + MAX_HEIGHT + ")"),
                ParamDef.intParam("riseIntervalTicks", 3, "Ticks Between Each Stage of the Rise"),
                ParamDef.floatParam("collisionThickness", 1.2f, "Rising Column's Side Contact Thickness"),
                ParamDef.floatParam("pushDamage", 3f, "Damage to Anything Caught Overlapping the Rising Column"),
                ParamDef.intParam("holdTicks", 30, "Ticks the Bastion Holds at Full Height Before Firing"),
                ParamDef.intParam("spiralCount", 8, "Homing Missiles Fired in the 360-Degree Sweep (capped at " + MAX_SPIRAL_COUNT + ")"),
                ParamDef.intParam("spiralFireIntervalTicks", 3, "Ticks Between Each Missile Launching"),
                ParamDef.floatParam("missileSpeed", 1.0f, "Missile Homing Speed (blocks/tick)"),
                ParamDef.floatParam("seekRadius", 20f, "Missile Target Search Radius"),
                ParamDef.intParam("maxFlightTicks", 60, "Max Ticks a Missile Chases Before Giving Up (capped at " + MAX_FLIGHT_TICKS + ")"),
                ParamDef.floatParam("burstRadius", 2f, "Missile Detonation AoE Radius"),
                ParamDef.floatParam("burstDamage", 5f, "Missile Detonation Damage"),
                ParamDef.intParam("collapseDelayTicks", 40, "Ticks After Firing Before the Bastion Sinks Away")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues vals) {
        // When the bound-spell override handles the cast, nothing below runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, vals)) return;

        // The base comes from a downward ray near the feet, so a caster slightly above the ground
        // builds from the surface the ray hits.
        Vec3 groundFeet = groundSnap(level, caster, caster.m_20182_());
        BlockPos base = BlockPos.m_274561_(groundFeet.f_82479_, groundFeet.f_82480_, groundFeet.f_82481_);
        // Clamped to 1..12: pillarHeight 20 gives 12 layers, and 0 or a negative value gives 1.
        int totalHeight = Math.min(MAX_HEIGHT, Math.max(1, vals.getInt("pillarHeight", 6)));
        int riseInterval = Math.max(1, vals.getInt("riseIntervalTicks", 3));

        // Starts at step 0 with an empty list that every later step and the collapse task add to
        // or read from.
        riseTick(level, caster, vals, base, 0, totalHeight, riseInterval, new ArrayList<>());
    }

    /**
     * Adds one 3x3 layer of frozen blocks at height {@code step}, lifts the
     * caster on top of it, and hits anything overlapping the column. Schedules
     * the next layer, or the missile volley once full height is reached.
     */
    private void riseTick(ServerLevel level, LivingEntity caster, ParamValues vals, BlockPos base, int step, int totalHeight, int riseInterval, List<FallingBlockEntity> column) {
        // If the caster check fails mid-rise, every block placed so far is passed to m_146870_ and
        // no further step, volley or collapse is scheduled.
        if (!caster.m_6084_()) {
            column.forEach(Entity::m_146870_);
            return;
        }

        // Resolved again on every step, so each layer reads the block visual from vals.
        BlockState state = resolveState(vals);

        // Nine props per layer, at offsets -1..1 on both horizontal axes around base raised by
        // step.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos target = base.m_6630_(step).m_7918_(dx, 0, dz);
                column.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, target, state));
            }
        }

        // Layer step sits at y base+step, so base+step+1 puts the caster on top of the newest
        // layer at its centre.
        caster.m_6021_(base.m_123341_() + 0.5, base.m_123342_() + step + 1, base.m_123343_() + 0.5);
        caster.m_20334_(0, 0, 0);

        // Rise dust at the newly placed layer.
        ParticleOptions rp = SpellMakerUtil.resolveParticle(vals.getResourceLocation("riseParticle", "minecraft:cloud"));
        Vec3 near = new Vec3(base.m_123341_() + 0.5, base.m_123342_() + step, base.m_123343_() + 0.5);
        if (rp != null) {
            SpellParticles.send(level, rp,
                    near.f_82479_, near.f_82480_, near.f_82481_, 10, 1.0, 0.2, 1.0, 0.02);
        }

        float collisionThickness = Math.max(0.1f, vals.getFloat("collisionThickness", 1.2f));
        float pushDamage = vals.getFloat("pushDamage", 3f);
        String school = vals.getString("school", "irons_spellbooks:evocation");

        // The contact line runs up the column's axis from base to the top of the newest layer; at
        // step 2 it spans base.y to base.y+3, so entities beside any layer, not only the new one,
        // are hit again on every step.
        Vec3 bottom = new Vec3(base.m_123341_() + 0.5, base.m_123342_(), base.m_123343_() + 0.5);
        Vec3 top = bottom.m_82520_(0, step + 1, 0);
        for (LivingEntity hit : SpellMakerUtil.gatherAlongLine(level, bottom, top, caster, collisionThickness)) {
            SpellMakerUtil.applyDamage(level, caster, caster, hit, pushDamage, school, vals);
            // Adds 0.3 to the second component of each hit entity's m_20184_ vector and writes it
            // back.
            hit.m_20256_(hit.m_20184_().m_82520_(0, 0.3, 0));
        }

        int nextStep = step + 1;
        // After the last layer the hold begins: totalHeight 6 places steps 0..5, then beginSpiral
        // runs after holdTicks, floored at 1.
        if (nextStep >= totalHeight) {
            int holdTicks = Math.max(1, vals.getInt("holdTicks", 30));
            DelayedTaskScheduler.schedule(() -> beginSpiral(level, caster, vals, base, totalHeight, column), holdTicks);
            return;
        }

        DelayedTaskScheduler.schedule(() -> riseTick(level, caster, vals, base, nextStep, totalHeight, riseInterval, column), riseInterval);
    }

    /**
     * Fires the volley from just above the top layer and schedules the column's removal.
     */
    private void beginSpiral(ServerLevel level, LivingEntity caster, ParamValues vals, BlockPos base, int totalHeight, List<FallingBlockEntity> column) {
        int count = Math.min(MAX_SPIRAL_COUNT, Math.max(1, vals.getInt("spiralCount", 8)));
        int interval = Math.max(1, vals.getInt("spiralFireIntervalTicks", 3));
        // The top layer occupies y base+totalHeight-1, so base+totalHeight+0.5 is half a block
        // above its upper face.
        Vec3 launchPoint = new Vec3(base.m_123341_() + 0.5, base.m_123342_() + totalHeight + 0.5, base.m_123343_() + 0.5);

        fireSpiralShot(level, caster, vals, launchPoint, 0, count, interval);

        int collapseDelay = Math.max(1, vals.getInt("collapseDelayTicks", 40));
        // Removal waits for the whole volley plus collapseDelay: 8 shots at 3 ticks with delay 40
        // gives 40+24 = 64 ticks. This task has no caster check, so the column is still removed if
        // the volley stops early.
        DelayedTaskScheduler.schedule(() -> column.forEach(Entity::m_146870_), collapseDelay + count * interval);
    }

    private void fireSpiralShot(ServerLevel level, LivingEntity caster, ParamValues vals, Vec3 launchPoint, int index, int total, int interval) {
        // Ends the chain once all shots are fired or the caster check fails; the collapse
        // scheduled in beginSpiral still runs.
        if (!caster.m_6084_() || index >= total) return;

        // Shots are spread evenly around the full circle; with total 8, index 3 fires at 3/8 of a
        // turn, 135 degrees.
        double angle = (Math.PI * 2.0) * index / total;
        // The 0.15 vertical component tilts each shot slightly upward before the vector is
        // normalised.
        Vec3 dir = new Vec3(Math.cos(angle), 0.15, Math.sin(angle)).m_82541_();

        CraftedBlockBoltProjectile missile = new CraftedBlockBoltProjectile(level, caster);
        missile.configure(vals, "missileBlockVisual", "minecraft:iron_block");
        missile.setImpactStats(vals.getFloat("burstDamage", 5f), vals.getFloat("burstRadius", 2f),
                SpellMakerUtil.resolveParticle(vals.getResourceLocation("impactParticle", "minecraft:crit")));
        missile.m_20242_(true);
        missile.m_6034_(launchPoint.f_82479_, launchPoint.f_82480_, launchPoint.f_82481_);
        // Speed is floored at 0.05 so a zero or negative setting still moves the missile.
        float speed = Math.max(0.05f, vals.getFloat("missileSpeed", 1.0f));
        missile.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed, 0f);
        level.m_7967_(missile);

        // The target is chosen once per shot from the launch point, so several shots can chase the
        // same nearest entity; with none inside seekRadius the missile is left unsteered.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, launchPoint, vals.getFloat("seekRadius", 20f), caster);
        // Flight budget clamped to 1..100 ticks.
        int maxFlight = Math.min(MAX_FLIGHT_TICKS, Math.max(1, vals.getInt("maxFlightTicks", 60)));
        if (target != null) {
            steerMissile(level, caster, vals, missile, target, 0, maxFlight);
        }

        // The next shot is scheduled whether or not this one found a target.
        DelayedTaskScheduler.schedule(() -> fireSpiralShot(level, caster, vals, launchPoint, index + 1, total, interval), interval);
    }

    /**
     * Re-aims the missile at the target's mid-height once per tick until it is gone, the budget
     * runs out or a check fails.
     */
    private void steerMissile(ServerLevel level, LivingEntity caster, ParamValues vals, CraftedBlockBoltProjectile missile, LivingEntity target, int ticks, int maxFlight) {
        // A missile for which m_213877_ is true ends the chain without a forced detonation.
        if (missile.m_213877_()) return;
        // Forces detonation when the caster or target check fails or the budget is spent;
        // maxFlight 60 steers on ticks 0..59 and detonates on the call with ticks 60.
        if (!caster.m_6084_() || ticks >= maxFlight || !target.m_6084_()) {
            missile.detonateNow(level);
            return;
        }
        float speed = Math.max(0.05f, vals.getFloat("missileSpeed", 1.0f));
        // The aim point is the target's position raised by half its m_20206_ value.
        Vec3 toTarget = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0).m_82546_(missile.m_20182_());
        // Skips re-aiming when the missile is almost on the aim point, avoiding normalising a
        // near-zero vector.
        if (toTarget.m_82556_() > 1.0E-4) {
            missile.m_20256_(toTarget.m_82541_().m_82490_(speed));
        }
        DelayedTaskScheduler.schedule(() -> steerMissile(level, caster, vals, missile, target, ticks + 1, maxFlight), 1);
    }

    /**
     * Casts a block-collider ray from 2 above to 8 below the feet, ignoring fluids, and returns
     * the hit point, or the unchanged feet on a miss.
     */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 feet) {
        HitResult hit = level.m_45547_(new ClipContext(feet.m_82520_(0, 2, 0), feet.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hit.m_6662_() == HitResult.Type.MISS ? feet : hit.m_82450_();
    }

    private static BlockState resolveState(ParamValues vals) {
        Block block = Block.m_49814_(SpellMakerUtil.resolveItem(vals.getResourceLocation("pillarBlockVisual", "minecraft:stone_bricks")));
        // When the resolved block equals Blocks.f_50016_, Blocks.f_50222_ is used instead.
        if (block == Blocks.f_50016_) block = Blocks.f_50222_;
        return block.m_49966_();
    }
}
