/*
 * Drives the caster forward along their horizontal facing for a set number of ticks while a
 * temporary block wall is rebuilt a fixed distance ahead of them and swept for damage and
 * knockback. cast fixes the heading once and starts advanceTick. advanceTick reschedules itself
 * one tick later through DelayedTaskScheduler, passing the same heading, TemporaryBlocks instance
 * and hit set on to every call. The shared TemporaryBlocks is synced to a fresh footprint each
 * tick. It is reverted when the caster is no longer alive or the tick count reaches the total.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;
import com.example.myspellsaddon.spellmaker.TemporaryBlocks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class PhalanxAdvanceSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound for wallWidthPoints; since the column loop samples points + 1 positions, the
     * wall has at most 9 columns.
     */
    private static final int MAX_WALL_POINTS = 8;
    private static final float MIN_WALL_CLEARANCE = 2.0f;

    @Override
    public String id() {
        return "phalanx_advance";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MOVEMENT;
    }

    @Override
    public String displayName() {
        return "Phalanx Advance";
    }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList because the List.of result cannot be appended to, and the
        // shared spell-only parameters are added after it.
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.itemParam("wallBlockVisual",  "minecraft:iron_block",       "Wall Block Visual"),
                ParamDef.particleParam("particle",     "minecraft:crit",             "Wall Particle"),
                ParamDef.schoolParam("school",         "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("advanceSpeed",    0.4f,  "Forward Advance Speed (blocks/tick)"),
                ParamDef.intParam("advanceDurationTicks", 40, "Total Advance Duration (ticks)"),
                ParamDef.floatParam("spawnDistanceAhead", 2.0f, "Distance the Wall Stays Ahead of the Caster"),
                ParamDef.floatParam("wallWidth",       3.0f,  "Wall Width"),
                ParamDef.intParam("wallWidthPoints",   4,     "Columns Across the Wall's Width (capped at " + MAX_WALL_POINTS + ")"),
                ParamDef.intParam("wallHeight",        2,     "Wall Column Height"),
                ParamDef.floatParam("collisionThickness", 1.3f, "Wall Contact Sweep Thickness"),
                ParamDef.intParam("tickInterval",      3,     "Ticks Between Each Damage Check"),
                ParamDef.floatParam("damagePerTick",   4.0f,  "Damage Per Check"),
                ParamDef.floatParam("knockbackStrength", 0.6f, "Knockback Strength")));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel world, LivingEntity caster, ParamValues p) {
        // When a bound spell override handles the cast, nothing else runs: no movement, no wall
        // and no scheduled ticks.
        if (SpellMakerUtil.tryBoundSpellOverride(world, caster, p)) return;

        // The look direction is flattened to the horizontal plane; if it is nearly vertical its
        // squared length falls under 0.0001, and +Z is used so normalising never divides by a
        // near-zero length.
        Vec3 flat = new Vec3(caster.m_20154_().f_82479_, 0, caster.m_20154_().f_82481_);
        Vec3 heading = flat.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : flat.m_82541_();

        float speed = p.getFloat("advanceSpeed", 0.4f);
        // Horizontal velocity is replaced by heading times speed while the current vertical
        // component is kept, so the caster can still fall or jump; with the default 0.4 that is
        // 0.4 blocks per tick along the heading.
        caster.m_20334_(heading.f_82479_ * speed, caster.m_20184_().f_82480_, heading.f_82481_ * speed);

        // Duration is floored at 1 tick, and each cast gets its own TemporaryBlocks and hit set,
        // so overlapping casts do not share wall blocks.
        int totalTicks = Math.max(1, p.getInt("advanceDurationTicks", 40));
        advanceTick(world, caster, p, heading, 0, totalTicks, new TemporaryBlocks(world), new HashSet<>());
    }

    // Rebuild the wall a fixed distance ahead of the (still-moving) caster each tick
    private void advanceTick(ServerLevel world, LivingEntity caster, ParamValues p,
                             Vec3 heading, int tick, int totalTicks,
                             TemporaryBlocks temp, Set<LivingEntity> pushedThisSweep) {
        // This is the only exit of the loop, and it is also where every temporary wall block is
        // reverted.
        if (!caster.m_6084_() || tick >= totalTicks) {
            temp.revertAll();
            return;
        }

        // Keep pushing the caster forward
        float speed = p.getFloat("advanceSpeed", 0.4f);
        caster.m_20334_(heading.f_82479_ * speed, caster.m_20184_().f_82480_, heading.f_82481_ * speed);

        // Always keep the wall comfortably ahead of the moving caster
        float distance = Math.max(p.getFloat("spawnDistanceAhead", 2.0f), speed + 2.0f);
        Vec3 wallCenterLine = caster.m_20182_().m_82549_(heading.m_82490_(distance));
        // Rotating the unit heading 90 degrees in the horizontal plane gives a unit sideways axis,
        // so the two ends lie width / 2 on either side of the centre; width 3 puts each end 1.5
        // blocks out.
        Vec3 wallSide = new Vec3(-heading.f_82481_, 0, heading.f_82479_);

        float width = p.getFloat("wallWidth", 3.0f);
        Vec3 leftEnd = wallCenterLine.m_82546_(wallSide.m_82490_(width / 2.0));
        Vec3 rightEnd = wallCenterLine.m_82549_(wallSide.m_82490_(width / 2.0));

        // Columns are clamped to 2..8. The loop includes both ends, so the default 4 samples t =
        // 0, 0.25, 0.5, 0.75, 1 and gives 5 columns.
        int points = Math.min(MAX_WALL_POINTS, Math.max(2, p.getInt("wallWidthPoints", 4)));
        int height = Math.max(1, p.getInt("wallHeight", 2));

        Set<BlockPos> footprint = new HashSet<>();
        for (int i = 0; i <= points; i++) {
            double t = i / (double) points;
            // Each sample point is interpolated between the two ends and then snapped to ground by
            // TemporaryBlocks before the column is stacked on it.
            BlockPos ground = temp.snapToGround(leftEnd.m_82549_(rightEnd.m_82546_(leftEnd).m_82490_(t)), 2, 8);
            for (int h = 0; h < height; h++) {
                // Columns rise from the ground block; the set merges samples that land in the same
                // block.
                footprint.add(ground.m_6630_(h));
            }
        }
        // The whole footprint is handed over each tick, because the wall moves with the caster.
        temp.sync(footprint, resolveState(p));

        // Damage sweep along the wall
        int tickInterval = Math.max(1, p.getInt("tickInterval", 3));
        // Tick 0 always sweeps; with interval 3 the sweeps fall on ticks 0, 3, 6 and so on.
        if (tick % tickInterval == 0) {
            float thickness = Math.max(0.1f, p.getFloat("collisionThickness", 1.3f));
            float damage = p.getFloat("damagePerTick", 4.0f);
            float knockback = p.getFloat("knockbackStrength", 0.6f);
            String school = p.getString("school", "irons_spellbooks:evocation");

            // The contact line is raised by half the wall height; the ends keep the caster's feet
            // height because the heading has no vertical part, so height 2 sweeps 1 block up.
            Vec3 leftTop = leftEnd.m_82520_(0, height * 0.5, 0);
            Vec3 rightTop = rightEnd.m_82520_(0, height * 0.5, 0);

            for (LivingEntity hit : SpellMakerUtil.gatherAlongLine(world, leftTop, rightTop, caster,
                    thickness)) {
                SpellMakerUtil.applyDamage(world, caster, caster, hit, damage, school, p);
                Vec3 push = heading.m_82490_(knockback);
                // The push is added to the target's existing velocity with a small 0.1 upward
                // lift, not set in its place.
                hit.m_20256_(hit.m_20184_().m_82520_(push.f_82479_, 0.1, push.f_82481_));
                pushedThisSweep.add(hit);
            }
        }

        DelayedTaskScheduler.schedule(() -> {
            advanceTick(world, caster, p, heading, tick + 1, totalTicks, temp, pushedThisSweep);
        }, 1);
    }

    /**
     * Block.m_49814_ maps the configured item to its block; when that yields Blocks.f_50016_, a
     * fixed fallback block is used, and its default state is what the wall is built from.
     */
    private static BlockState resolveState(ParamValues p) {
        ResourceLocation id = p.getResourceLocation("wallBlockVisual", "minecraft:iron_block");
        Block b = Block.m_49814_(SpellMakerUtil.resolveItem(id));
        if (b == Blocks.f_50016_) b = Blocks.f_50075_;
        return b.m_49966_();
    }
}
