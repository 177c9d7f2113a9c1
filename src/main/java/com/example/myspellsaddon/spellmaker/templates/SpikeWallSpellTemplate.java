/*
 * Raises a row of spike columns across the caster's facing direction, a set distance ahead, all in
 * one cast. cast builds a horizontal right vector perpendicular to the facing, snaps the row
 * centre and then each spike base to the ground, and stacks frozen falling-block props at each
 * base. It damages entities near the middle of each spike and keeps a set so each entity is hit at
 * most once per cast. All props go into one list and are discarded together after holdTicks.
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

// A line of spikes erupts from the ground ahead of the caster, running sideways across their facing direction.
public class SpikeWallSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound for spikeCount.
     */
    private static final int MAX_SPIKES = 12;

    @Override
    public String id() {
        return "spike_wall";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Spike Wall";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:stone", "Spike Block Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Eruption Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("startDistance", 2.0f, "Distance Ahead the Wall Starts"),
                ParamDef.intParam("spikeCount", 6, "Number of Spikes (capped at 12)"),
                ParamDef.intParam("spikeHeight", 2, "Spike Height"),
                ParamDef.intParam("holdTicks", 20, "Hold Before Retracting"),
                ParamDef.floatParam("collisionThickness", 1.1f, "Spike Contact Thickness"),
                ParamDef.floatParam("damage", 6.0f, "Damage Per Spike"),
                // Damage over time
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        Vec3 forward = caster.m_20154_();
        // Dropping y keeps the row level when the caster looks up or down, and turning (x, z) into
        // (-z, x) gives the sideways direction along which the spikes are spaced.
        Vec3 horizontalForward = new Vec3(forward.f_82479_, 0, forward.f_82481_);
        Vec3 right = new Vec3(-horizontalForward.f_82481_, 0, horizontalForward.f_82479_);
        // When the caster looks almost straight up or down, the right vector is nearly zero, so +x
        // is used instead.
        Vec3 rightNormalized = right.m_82556_() < 1.0E-4 ? new Vec3(1, 0, 0) : right.m_82541_();

        double startDistance = params.getFloat("startDistance", 2.0f);
        // The row centre sits startDistance blocks ahead along the flattened facing before it is
        // snapped to the ground.
        Vec3 origin = caster.m_20182_().m_82549_(horizontalForward.m_82541_().m_82490_(startDistance));
        origin = groundSnap(level, caster, origin);

        BlockState state = resolveState(params);
        int spikeHeight = Math.max(1, params.getInt("spikeHeight", 2));

        // spikeCount is held between 1 and 12, and collisionThickness is at least 0.1.
        int spikeCount = Math.min(MAX_SPIKES, Math.max(1, params.getInt("spikeCount", 6)));
        float collisionThickness = Math.max(0.1f, params.getFloat("collisionThickness", 1.1f));
        float damage = params.getFloat("damage", 6.0f);
        String school = params.getString("school", "irons_spellbooks:nature");

        List<FallingBlockEntity> spawned = new ArrayList<>();
        Set<LivingEntity> struck = new HashSet<>();
        for (int i = 0; i < spikeCount; i++) {
            // Offsets are centred on the origin, one block apart; 6 spikes give -2.5, -1.5, -0.5,
            // 0.5, 1.5, 2.5, and 5 give -2 to 2.
            double offset = i - (spikeCount - 1) / 2.0;
            Vec3 spikeBase = origin.m_82549_(rightNormalized.m_82490_(offset));
            // Each base is snapped on its own, so the row follows uneven ground.
            spikeBase = groundSnap(level, caster, spikeBase);
            BlockPos anchor = BlockPos.m_274561_(spikeBase.f_82479_, spikeBase.f_82480_, spikeBase.f_82481_);
            for (int h = 0; h < spikeHeight; h++) {
                // Keep a list of every spawned FallingBlockEntity so we can remove them manually after the hold timer expires.
                spawned.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, anchor.m_6630_(h), state));
            }
            // Each entity is damaged once, even if several spikes touch it.
            for (LivingEntity living : SpellMakerUtil.gatherInRadius(level, spikeBase.m_82520_(0, spikeHeight * 0.5, 0),
                    collisionThickness, caster)) {
                // The search above is centred halfway up the spike, one block above the base for
                // height 2, with collisionThickness as its radius.
                if (struck.add(living)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, living, damage, school, params);
                }
            }
        }

        // Every prop is removed together after at least one tick; damage was applied only once, at
        // cast, and not while the wall stands.
        int holdTicks = Math.max(1, params.getInt("holdTicks", 20));
        DelayedTaskScheduler.schedule(() -> spawned.forEach(Entity::m_146870_), holdTicks);
    }

    /**
     * The point is cast 2 blocks above to 8 below against collision shapes, ignoring fluids; over
     * a drop deeper than that, the ray misses and the point is kept unchanged.
     */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 horizontal) {
        HitResult hit = level.m_45547_(new ClipContext(
                horizontal.m_82520_(0, 2, 0),
                horizontal.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                caster
        ));
        return hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_() : horizontal;
    }

    /**
     * A result equal to the compared block after converting the item is replaced with a fixed
     * fallback block, so a default state is still returned.
     */
    private static BlockState resolveState(ParamValues params) {
        ResourceLocation rl = params.getResourceLocation("blockVisual", "minecraft:stone");
        Item item = SpellMakerUtil.resolveItem(rl);
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) {
            block = Blocks.f_50069_;
        }
        return block.m_49966_();
    }
}
