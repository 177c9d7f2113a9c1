/*
 * Raycasts from the cast origin along the caster's look direction and raises a column of frozen
 * falling-block props at the point where the ray meets a block, or at full range on a miss. A
 * pulse loop then runs once per tick through the scheduler. On every tickIntervalTicks-th tick it
 * emits particles and damages living entities near the column's midpoint. When the hold time runs
 * out or the caster dies, it discards every prop. The prop list built in cast is passed into every
 * pulse call and is the only handle used to remove the spike.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Floating Anchor Spike — a column of frozen falling blocks stacks up where the sight line lands, to the
 * height you set, and lingers for {@code holdTicks} while particles and {@link SpellMakerUtil#applyDamage}
 * pulse around the spike every {@code tickIntervalTicks}.
 */
public class FloatingAnchorSpikeSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "floating_anchor_spike"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Floating Anchor Spike"; }

    @Override public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:prismarine_bricks", "Spike Block Visual"),
                ParamDef.particleParam("particle", "minecraft:electric_spark", "Spike Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 24f, "Max Range if Sightline Never Hits a Block"),
                ParamDef.intParam("spikeHeight", 2, "Spike Height"),
                ParamDef.intParam("holdTicks", 60, "How Long the Spike Lingers"),
                ParamDef.intParam("tickIntervalTicks", 15, "Ticks Between Damage Pulses"),
                ParamDef.floatParam("collisionThickness", 1.3f, "Spike Contact Radius"),
                ParamDef.floatParam("damage", 5f, "Damage Per Pulse"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:electric_spark"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        Vec3 eye = SpellMakerUtil.castOrigin(caster);
        // The far end of the sight line, range blocks along the look direction from the cast
        // origin.
        Vec3 far = eye.m_82549_(caster.m_20154_().m_82490_(p.getFloat("range", 24f)));
        // Clips against block collision shapes and ignores fluids, so the ray passes through water
        // and lava.
        HitResult hit = level.m_45547_(new ClipContext(eye, far, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        // On a miss the column starts at the far end of the ray, so a spike always appears,
        // floating in the air if needed.
        Vec3 base = hit.m_6662_() == HitResult.Type.MISS ? far : hit.m_82450_();

        BlockState state = resolveState(p);
        // At least one block, so spikeHeight 0 or below still produces a single prop.
        int height = Math.max(1, p.getInt("spikeHeight", 2));
        List<FallingBlockEntity> spike = new ArrayList<>();
        for (int i = 0; i < height; i++) {
            // Each layer is the block containing the point one unit above the previous one,
            // starting at the hit point.
            BlockPos target = BlockPos.m_274561_(base.f_82479_, base.f_82480_ + i, base.f_82481_);
            spike.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, target, state));
        }
        // The loop starts at elapsed 0, and 0 modulo any interval is 0, so the first damage pulse
        // fires on the cast tick itself.
        pulse(level, caster, p, spike, base, height, 0, Math.max(1, p.getInt("holdTicks", 60)));
    }

    private void pulse(ServerLevel level, LivingEntity caster, ParamValues p, List<FallingBlockEntity> spike,
            Vec3 base, int height, int elapsed, int holdTicks) {
        // Checked before anything else on every tick, so a dead caster or an elapsed hold time
        // removes all props at once.
        if (!caster.m_6084_() || elapsed >= holdTicks) {
            spike.forEach(e -> e.m_146870_());
            return;
        }
        // With interval 15 and hold 60, pulses fire at ticks 0, 15, 30 and 45 (four in all), and
        // tick 60 ends the spike.
        if (elapsed % Math.max(1, p.getInt("tickIntervalTicks", 15)) == 0) {
            ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:electric_spark"));
            if (particle != null) SpellMakerUtil.sendParticleBurst(level, base.f_82479_, base.f_82480_ + height * 0.5, base.f_82481_, p, particle);
            float thickness = p.getFloat("collisionThickness", 1.3f);
            float damage = p.getFloat("damage", 5f);
            String school = p.getString("school", "irons_spellbooks:evocation");
            // Targets are gathered around the column's midpoint with collisionThickness as the
            // radius, and the caster is excluded.
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, base.m_82520_(0, height * 0.5, 0), thickness, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, p);
            }
        }
        // Parameters are read again on each pulse, while the prop list, base point and height stay
        // fixed from the cast.
        DelayedTaskScheduler.schedule(() -> pulse(level, caster, p, spike, base, height, elapsed + 1, holdTicks), 1);
    }

    private static BlockState resolveState(ParamValues p) {
        Block block = Block.m_49814_(SpellMakerUtil.resolveItem(p.getResourceLocation("blockVisual", "minecraft:prismarine_bricks")));
        // When the chosen item maps to air (it has no block form), a fixed fallback block is used
        // so the spike is never invisible.
        if (block == Blocks.f_50016_) block = Blocks.f_50378_;
        return block.m_49966_();
    }
}
