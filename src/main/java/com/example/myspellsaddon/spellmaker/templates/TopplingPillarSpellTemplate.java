/*
 * Builds a column of frozen falling-block props a short way ahead of the caster and tips it over
 * repeatedly, hurting what lies under each fallen column. cast places the pillar and starts the
 * chain. topple picks a horizontal direction toward the nearest living target, with a random
 * wobble. fall then moves the props one scheduled tick at a time along a quarter circle; on the
 * last step it deals damage and schedules a reform, which stands the props up at a new base and
 * calls topple again. Every step shares the same prop list, and the chain discards all props when
 * the caster is no longer alive or the count is reached.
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
 * Summons a pillar of {@code pillarHeight} falling-block props in front of the caster and topples it
 * {@code toppleCount} times (capped at 15). Each topple falls toward the nearest living target within
 * {@code huntRadius}, deviating randomly by up to {@code wobbleDegrees}, and swings around its base over
 * {@code toppleTicks}. On landing, everything along the fallen column takes {@code damage} once; after
 * {@code reformTicks} the pillar stands up again near the impact point. The props are discarded when the
 * caster dies or the topples run out. Pillar material via {@code blockVisual}.
 */
public class TopplingPillarSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound applied in cast, so even a very large toppleCount ends the chain after 15 falls.
     */
    private static final int MAX_TOPPLES = 15;

    @Override
    public String id() {
        return "toppling_pillar";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Toppling Pillar";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:stripped_dark_oak_log", "Pillar Block Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.intParam("pillarHeight", 4, "Pillar Height (= topple length)"),
                ParamDef.intParam("toppleCount", 6, "Number of Topples (capped at 15)"),
                ParamDef.intParam("toppleTicks", 6, "Ticks Each Topple Takes"),
                ParamDef.intParam("reformTicks", 6, "Pause to Reform Standing Before the Next Topple"),
                ParamDef.floatParam("huntRadius", 20f, "Radius to Hunt For a Target"),
                ParamDef.floatParam("wobbleDegrees", 40f, "Random Deviation From Straight-Toward-Target"),
                ParamDef.floatParam("collisionThickness", 1.2f, "Impact Contact Thickness"),
                ParamDef.floatParam("damage", 7f, "Damage Per Topple Impact"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When the bound-spell override handles the cast it returns true, and no pillar is built.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        Vec3 look = caster.m_20154_();
        // The look vector is flattened by zeroing its Y component. If almost nothing is left
        // (squared length under 1e-4), a fixed unit vector along Z is used, so the normalization
        // never works on a near-zero vector.
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        Vec3 forward = flat.m_82556_() < 1e-4 ? new Vec3(0, 0, 1) : flat.m_82541_();
        // The base sits two blocks ahead of the caster, snapped to whatever ground the downward
        // ray finds.
        Vec3 base = groundSnap(level, caster, caster.m_20182_().m_82549_(forward.m_82490_(2.0)));
        BlockState state = resolveState(params);
        // Floored at 1, so a pillarHeight of 0 or less still gives a one-block pillar; this value
        // is also the fallen length used for damage.
        int height = Math.max(1, params.getInt("pillarHeight", 4));
        List<FallingBlockEntity> pillar = new ArrayList<>();
        // Props are stacked one per block upward from the base, with index 0 at the bottom; fall
        // uses this index as each prop's distance from the pivot.
        for (int i = 0; i < height; i++) {
            pillar.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                    BlockPos.m_274561_(base.f_82479_, base.f_82480_ + i, base.f_82481_), state));
        }
        // toppleCount is clamped to 1..15 (for example 0 becomes 1 and 40 becomes 15), and
        // counting starts at index 0.
        topple(level, caster, params, pillar, base, forward, height, 0,
                Math.min(MAX_TOPPLES, Math.max(1, params.getInt("toppleCount", 6))));
    }

    private void topple(ServerLevel level, LivingEntity caster, ParamValues p, List<FallingBlockEntity> pillar,
                        Vec3 base, Vec3 forward, int height, int index, int count) {
        // This ends the whole chain: once the caster is not alive or the count is used up, every
        // prop in the shared list is discarded.
        if (!caster.m_6084_() || index >= count) {
            pillar.forEach(Entity::m_146870_);
            return;
        }
        // The target search is centered on the current base, not on the caster, so later topples
        // hunt from wherever the pillar reformed.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, base, p.getFloat("huntRadius", 20f), caster);
        Vec3 toward = target != null ? target.m_20182_().m_82546_(base) : forward;
        Vec3 flatToward = new Vec3(toward.f_82479_, 0, toward.f_82481_);
        // Only the horizontal offset matters; a target almost straight above or below the base
        // leaves the previous forward direction in use.
        Vec3 fall = flatToward.m_82556_() < 1e-4 ? forward : flatToward.m_82541_();
        // Picks a uniform random angle between -wobbleDegrees and +wobbleDegrees, in radians. With
        // the default 40, a roll of 0.75 gives (0.75*2-1)*40 = 20 degrees.
        double wobble = Math.toRadians((level.f_46441_.m_188500_() * 2.0 - 1.0) * p.getFloat("wobbleDegrees", 40f));
        // A standard 2D rotation of the fall direction in the XZ plane by the wobble angle,
        // renormalized afterwards.
        Vec3 fallDir = new Vec3(fall.f_82479_ * Math.cos(wobble) - fall.f_82481_ * Math.sin(wobble), 0,
                fall.f_82479_ * Math.sin(wobble) + fall.f_82481_ * Math.cos(wobble)).m_82541_();
        // toppleTicks is floored at 1, which keeps the t / ticks division in fall defined.
        fall(level, caster, p, pillar, base, fallDir, height, 0, Math.max(1, p.getInt("toppleTicks", 6)), index, count);
    }

    private void fall(ServerLevel level, LivingEntity caster, ParamValues p, List<FallingBlockEntity> pillar,
                      Vec3 base, Vec3 fallDir, int height, int t, int ticks, int index, int count) {
        // Checked on every animation step, so the pillar disappears mid-fall if the caster dies.
        if (!caster.m_6084_()) {
            pillar.forEach(Entity::m_146870_);
            return;
        }
        // The angle grows linearly from 0 (upright) to pi/2 (flat) over ticks steps; with ticks 6
        // and t 3 it is pi/4.
        double angle = (Math.min(1.0, (double) t / ticks)) * Math.PI / 2.0;
        for (int i = 0; i < pillar.size(); i++) {
            FallingBlockEntity prop = pillar.get(i);
            // A prop that is gone is skipped but keeps its slot, so the other props keep their
            // distances.
            if (!prop.m_6084_()) continue;
            // Prop i moves on a circle of radius i around the base. At pi/4, prop 2 is about 1.41
            // out along fallDir and 1.41 up; at pi/2 it lies 2 out and 0 up.
            double along = i * Math.sin(angle);
            double lift = i * Math.cos(angle);
            Vec3 pos = base.m_82549_(fallDir.m_82490_(along)).m_82520_(0, lift, 0);
            prop.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        }
        // On the final step the props have just been laid flat, so the impact is resolved here
        // instead of scheduling another frame.
        if (t >= ticks) {
            // Hit everything along the fallen column (base -> base + fallDir*height) once.
            Vec3 tip = base.m_82549_(fallDir.m_82490_(height));
            // Floored at 0.1, so a zero or negative setting still gives a contact width.
            float thickness = Math.max(0.1f, p.getFloat("collisionThickness", 1.2f));
            float dmg = p.getFloat("damage", 7f);
            String school = p.getString("school", "irons_spellbooks:nature");
            // The set stops an entity that the line search returns more than once from taking
            // damage twice in one impact.
            Set<LivingEntity> hit = new HashSet<>();
            for (LivingEntity v : SpellMakerUtil.gatherAlongLine(level, base, tip, caster, thickness)) {
                if (hit.add(v)) SpellMakerUtil.applyDamage(level, caster, caster, v, dmg, school, p);
            }
            // The next base is 80% of the fallen length out; height 4 puts it 3.2 blocks along
            // fallDir before ground snapping.
            Vec3 newBase = groundSnap(level, caster, base.m_82549_(fallDir.m_82490_(height * 0.8)));
            int delay = Math.max(1, p.getInt("reformTicks", 6));
            // The next topple gets this fallDir as its fallback direction only; topple still picks
            // a fresh direction when it finds a target.
            DelayedTaskScheduler.schedule(() -> {
                // Stand the pillar back up at the new base.
                for (int i = 0; i < pillar.size(); i++) {
                    FallingBlockEntity prop = pillar.get(i);
                    // Props still alive are stacked upright again, one per block above the new
                    // base.
                    if (prop.m_6084_())
                        prop.m_6034_(newBase.f_82479_, newBase.f_82480_ + i, newBase.f_82481_);
                }
                topple(level, caster, p, pillar, newBase, fallDir, height, index + 1, count);
            }, delay);
            return;
        }
        // Otherwise the next animation frame runs one tick later with t advanced by one.
        DelayedTaskScheduler.schedule(() -> fall(level, caster, p, pillar, base, fallDir, height, t + 1, ticks, index, count), 1);
    }

    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 pos) {
        // Ray from 2 above down to 8 below; keep the given point if nothing is hit.
        HitResult hit = level.m_45547_(new ClipContext(pos.m_82520_(0, 2.0, 0), pos.m_82520_(0, -8.0, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // The ray tests only block colliders and ignores fluids, so a water surface does not stop
        // it.
        return hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_() : pos;
    }

    private static BlockState resolveState(ParamValues p) {
        Block block = Block.m_49814_(SpellMakerUtil.resolveItem(p.getResourceLocation("blockVisual", "minecraft:stripped_dark_oak_log")));
        // A resolved block equal to the first Blocks constant is replaced by the second one before
        // its state is taken.
        if (block == Blocks.f_50016_) block = Blocks.f_50009_;
        return block.m_49966_();
    }
}
