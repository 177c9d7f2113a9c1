/*
 * Moves a wall of block props forward along the ground from where the cast began, damaging
 * whatever the wall crosses. cast fixes the start point and a level travel direction once, then
 * travelTick runs once per tick through DelayedTaskScheduler, each call scheduling the next with
 * tick + 1 and handing on the props it keeps. Each step recomputes the wall's ends from the tick
 * count, respawns prop columns on even ticks, and damages along the wall on every tickInterval-th
 * tick. When the tick reaches the duration or the caster check fails, the props still held are
 * discarded and the chain ends.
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
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * {@code forward_punch_wall} template — a wall of block props pushed forward along the ground, damaging whatever stands in
 * the way.
 *
 * <p>The wall runs across the caster's flattened facing direction, {@code wallWidth} wide, and its centre advances
 * {@code travelSpeed} blocks per tick from the cast position. Every second tick the previous columns are discarded and new
 * columns of {@link SpellMakerUtil#spawnFrozenFallingBlockProp frozen falling-block props} are spawned across the wall, snapped
 * to the ground, together with a particle line along the wall. Every {@code tickInterval} ticks a
 * {@link SpellMakerUtil#gatherAlongLine} sweep along the wall's width deals damage. The props are removed when travel ends or
 * the caster dies.</p>
 */
public class ForwardPunchWallSpellTemplate implements SpellMakerTemplate {
    /**
     * Cap on wallWidthPoints. Columns sit at both ends of the wall, so after clamping to 2..8 a
     * refresh places 3 to 9 columns.
     */
    private static final int MAX_WALL_WIDTH_POINTS = 8;
    /**
     * Cap on wallHeight, so one refresh spawns at most 9 × 5 = 45 props.
     */
    private static final int MAX_WALL_HEIGHT = 5;

    @Override public String id() { return "forward_punch_wall"; }
    @Override public TemplateCategory category() { return TemplateCategory.GROUND_EFFECTS; }
    @Override public String displayName() { return "Forward Punch Wall"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("wallBlockVisual", "minecraft:deepslate", "Wall Block Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Wall Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("travelSpeed", 0.6F, "Forward Travel Speed (blocks/tick)"),
                ParamDef.intParam("travelDurationTicks", 40, "Total Travel Duration (ticks)"),
                ParamDef.intParam("wallWidthPoints", 4, "Columns Across the Wall's Width (capped at " + MAX_WALL_WIDTH_POINTS + ")"),
                ParamDef.floatParam("wallWidth", 4.0F, "Total Wall Width"),
                ParamDef.intParam("wallHeight", 2, "Wall Column Height (capped at " + MAX_WALL_HEIGHT + ")"),
                ParamDef.floatParam("collisionThickness", 1.2F, "Contact Sweep Thickness Along the Wall's Width"),
                ParamDef.intParam("tickInterval", 2, "Ticks Between Each Damage Check"),
                ParamDef.floatParam("damagePerTick", 4.0F, "Damage Per Check")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        Vec3 look = caster.m_20154_();
        // The vertical part of the look vector is dropped so the wall slides level. When almost
        // nothing is left (squared length under 1.0E-4, as when looking straight up or down), a
        // fixed +z direction is used instead.
        Vec3 flatLook = new Vec3(look.f_82479_, 0, look.f_82481_);
        Vec3 direction = flatLook.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : flatLook.m_82541_();
        int travelDuration = Math.max(1, params.getInt("travelDurationTicks", 40));
        // The start position is taken once here, so the wall keeps its path even if the caster
        // moves. The prop list and hit set start empty and are passed down the chain.
        travelTick(level, caster, params, caster.m_20182_(), direction, 0, travelDuration, new ArrayList<>(), new HashSet<>());
    }

    private void travelTick(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 start, Vec3 direction, int tick,
                            int travelDuration, List<FallingBlockEntity> currentProps, Set<LivingEntity> hitEntities) {
        // Ending here discards the props kept from the last refresh. The call for tick ==
        // travelDuration does no other work, so only ticks 0 to travelDuration - 1 move the wall.
        if (!caster.m_6084_() || tick >= travelDuration) {
            currentProps.forEach(Entity::m_146870_);
            return;
        }

        float speed = params.getFloat("travelSpeed", 0.6F);
        // The front comes from the fixed start and the tick count, not from the previous front.
        // For example, speed 0.6 at tick 10 puts it 6 blocks ahead.
        Vec3 front = start.m_82549_(direction.m_82490_(speed * tick));
        // This is the level perpendicular of direction. For direction (0,0,1) it is (-1,0,0), so
        // with width 4 the two ends lie 2 blocks to either side of the front.
        Vec3 right = new Vec3(-direction.f_82481_, 0, direction.f_82479_);
        float wallWidth = params.getFloat("wallWidth", 4.0F);
        Vec3 wallLeft = front.m_82546_(right.m_82490_(wallWidth / 2.0));
        Vec3 wallRight = front.m_82549_(right.m_82490_(wallWidth / 2.0));
        int widthPoints = Math.min(MAX_WALL_WIDTH_POINTS, Math.max(2, params.getInt("wallWidthPoints", 4)));
        int wallHeight = Math.min(MAX_WALL_HEIGHT, Math.max(1, params.getInt("wallHeight", 2)));
        // Props are rebuilt only on even ticks. On odd ticks the previous columns stay where they
        // are while the front keeps advancing.
        boolean spawnProp = (tick % 2 == 0);

        List<FallingBlockEntity> newProps = new ArrayList<>();

        if (spawnProp) {
            BlockState visualState = resolveState(params);
            for (int p = 0; p <= widthPoints; p++) {
                // The fraction p / widthPoints runs from 0 to 1 inclusive. With 4 points, columns
                // land at 0, 1/4, 1/2, 3/4 and the full width.
                Vec3 base = wallLeft.m_82549_(wallRight.m_82546_(wallLeft).m_82490_((double) p / widthPoints));
                // Each column starts at its own ground hit, so the columns follow uneven terrain
                // independently.
                base = groundSnap(level, caster, base);
                BlockPos basePos = BlockPos.m_274561_(base.f_82479_, base.f_82480_, base.f_82481_);
                for (int h = 0; h < wallHeight; h++) {
                    newProps.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, basePos.m_6630_(h), visualState));
                }
            }

            ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:crit"));
            if (particle != null) {
                // The particle line runs at the wall's mid-height, with twice as many points as
                // there are column intervals.
                SpellMakerUtil.spawnParticleLine(level, particle, wallLeft.m_82520_(0, wallHeight * 0.5, 0), wallRight.m_82520_(0, wallHeight * 0.5, 0), widthPoints * 2);
            }
        }

        int tickInterval = Math.max(1, params.getInt("tickInterval", 2));
        // Tick 0 always checks. With the default interval 2, checks fall on ticks 0, 2, 4 and so
        // on, and an entity touching the wall at several checks is damaged at each one.
        if (tick % tickInterval == 0) {
            float thickness = Math.max(0.1F, params.getFloat("collisionThickness", 1.2F));
            float damage = params.getFloat("damagePerTick", 4.0F);
            String school = params.getString("school", "irons_spellbooks:evocation");
            List<LivingEntity> hits = SpellMakerUtil.gatherAlongLine(level, wallLeft.m_82520_(0, wallHeight * 0.5, 0), wallRight.m_82520_(0, wallHeight * 0.5, 0), caster, thickness);
            for (LivingEntity le : hits) {
                // The hurt cooldown is cleared before each hit, so checks closer together than it
                // still land.
                le.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, le, damage, school, params);
                hitEntities.add(le);
            }
        }

        List<FallingBlockEntity> liveProps;
        // New props are spawned before the old ones are discarded, so no tick passes without a
        // wall. On odd ticks the same list is passed on unchanged.
        if (spawnProp) {
            currentProps.forEach(Entity::m_146870_);
            liveProps = newProps;
        } else {
            liveProps = currentProps;
        }

        DelayedTaskScheduler.schedule(() -> travelTick(level, caster, params, start, direction, tick + 1, travelDuration, liveProps, hitEntities), 1);
    }

    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 pos) {
        // This casts a block ray from 2 above to 8 below the point, using block colliders and
        // ignoring fluids. When nothing is hit in that span, the point keeps its height from the
        // cast position.
        HitResult ground = level.m_45547_(new ClipContext(pos.m_82520_(0, 2, 0), pos.m_82520_(0, -8, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        if (ground.m_6662_() != HitResult.Type.MISS) {
            return ground.m_82450_();
        }
        return pos;
    }

    private static BlockState resolveState(ParamValues params) {
        Item visualItem = SpellMakerUtil.resolveItem(params.getResourceLocation("wallBlockVisual", "minecraft:deepslate"));
        Block block = Block.m_49814_(visualItem);
        // When the item's block is Blocks.f_50016_, Blocks.f_152550_ is used instead, so every
        // prop gets a block state.
        if (block == Blocks.f_50016_) block = Blocks.f_152550_;
        return block.m_49966_();
    }
}
