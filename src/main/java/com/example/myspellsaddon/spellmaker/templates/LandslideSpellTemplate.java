/*
 * Sends a straight wave of temporary block props along the ground in the caster's horizontal
 * facing, damaging and slowing mobs on each row it reaches. cast fixes the direction, its
 * horizontal perpendicular, a ground-snapped start 1.5 blocks ahead and the block state. It then
 * starts advance at progress 0. Each advance call places one row of props across the
 * perpendicular, draws dust along it, hits mobs on the row line and schedules that row's removal.
 * It then schedules itself one tick later with progress raised by travelSpeed. The chain ends once
 * progress reaches the clamped travel distance or the caster check fails.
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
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
 * Landslide — a wall of falling-block rubble advances away from the caster and flattens anything in
 * its path.
 *
 * Each row the wave passes spawns a width-worth of frozen falling-block props at ground level;
 * after a short linger the props are removed. Damage + slow are applied as the wave's leading line
 * passes through each mob.
 */
public class LandslideSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on travelDistance in blocks; advance stops once progress reaches it.
     */
    private static final int MAX_DISTANCE = 20;
    /**
     * Upper bound on waveWidthHalf, so a row holds at most 13 props.
     */
    private static final int MAX_WIDTH = 6;

    @Override
    public String id() {
        return "landslide";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Landslide";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:gravel", "Rubble Block Visual"),
                ParamDef.particleParam("particle", "minecraft:poof", "Dust Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.intParam("travelDistance", 14, "Travel Distance (capped at 20)"),
                ParamDef.intParam("waveWidthHalf", 3, "Half-Width of the Wave (capped at 6)"),
                ParamDef.floatParam("travelSpeed", 0.8F, "Travel Speed (blocks/tick)"),
                ParamDef.intParam("rowLingerTicks", 4, "How Long Each Row's Props Stay Visible"),
                ParamDef.floatParam("collisionThickness", 1.0F, "Wave Contact Thickness"),
                ParamDef.floatParam("waveDamage", 5.0F, "Damage as the Wave Sweeps Through"),
                ParamDef.intParam("staggerTicks", 40, "Slowness Duration on Contact"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        Vec3 look = caster.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // A near-zero horizontal look, such as straight up or down, falls back to +Z instead of
        // normalising a zero vector.
        Vec3 dir = flat.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : flat.m_82541_();
        // Rotates dir by 90 degrees in the horizontal plane; each row is laid out along this
        // vector.
        Vec3 perp = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
        // The wave starts 1.5 blocks ahead of the caster, snapped to the ground there.
        Vec3 start = groundSnap(level, caster, caster.m_20182_().m_82549_(dir.m_82490_(1.5)));
        BlockState state = resolveState(params);
        advance(level, caster, params, start, dir, perp, state, 0.0,
                Math.min(MAX_DISTANCE, Math.max(1, params.getInt("travelDistance", 14))));
    }

    private void advance(ServerLevel level, LivingEntity caster, ParamValues params,
                         Vec3 start, Vec3 dir, Vec3 perp, BlockState state, double progress,
                         int travelDistance) {
        // With the defaults of 14 and 0.8, rows are placed at progress 0, 0.8 … 13.6, eighteen
        // rows in all.
        if (!caster.m_6084_() || progress >= travelDistance) return;
        Vec3 wave = start.m_82549_(dir.m_82490_(progress));
        // Clamped to 0..6; 0 gives a single prop on the centre line, and 3 gives seven props one
        // block apart.
        int widthHalf = Math.min(MAX_WIDTH, Math.max(0, params.getInt("waveWidthHalf", 3)));
        List<FallingBlockEntity> row = new ArrayList<>();
        for (int offset = -widthHalf; offset <= widthHalf; offset++) {
            // Each prop is snapped to the ground separately, so the row follows uneven terrain.
            Vec3 point = groundSnap(level, caster, wave.m_82549_(perp.m_82490_(offset)));
            BlockPos pos = BlockPos.m_274561_(point.f_82479_, point.f_82480_, point.f_82481_);
            row.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, pos, state));
        }

        ParticleOptions dust = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:poof"));
        // The row's ends sit widthHalf blocks either side of the wave centre; this one line serves
        // both the dust and the hit test.
        Vec3 rowA = wave.m_82546_(perp.m_82490_(widthHalf));
        Vec3 rowB = wave.m_82549_(perp.m_82490_(widthHalf));
        // There are at least 4 dust points, otherwise twice the half-width, which is 6 with the
        // defaults.
        if (dust != null) SpellMakerUtil.spawnParticleLine(level, dust, rowA, rowB, Math.max(4, widthHalf * 2));

        float thickness = Math.max(0.1F, params.getFloat("collisionThickness", 1.0F));
        float damage = params.getFloat("waveDamage", 5.0F);
        int staggerTicks = Math.max(1, params.getInt("staggerTicks", 40));
        String school = params.getString("school", "irons_spellbooks:nature");
        // A fresh set for each row only removes duplicates within this row's gather; nothing
        // carries over between rows, so a later row can strike the same mob again.
        Set<LivingEntity> struck = new HashSet<>();
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, rowA, rowB, caster, thickness)) {
            if (!struck.add(target)) continue;
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
            // Each struck mob gets the slowness effect for staggerTicks (at least 1) at amplifier
            // 1.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, staggerTicks, 1, false, true));
        }

        // Props linger at the row briefly, then the whole row is removed.
        int lingerTicks = Math.max(1, params.getInt("rowLingerTicks", 4));
        // Each task captures its own row's list, so every row is removed lingerTicks after it was
        // placed, while the wave keeps moving.
        DelayedTaskScheduler.schedule(() -> row.forEach(Entity::m_146870_), lingerTicks);

        // Floored at 0.1, so reaching the 20-block cap takes at most 200 rows.
        double speed = Math.max(0.1, params.getFloat("travelSpeed", 0.8F));
        DelayedTaskScheduler.schedule(
                () -> advance(level, caster, params, start, dir, perp, state,
                        progress + speed, travelDistance), 1);
    }

    /** Snaps a point to the actual ground level so wall props don't float or sink. */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity entity, Vec3 horizontal) {
        // The ray runs from 2 blocks above to 8 blocks below the point; a miss, meaning no
        // collider in that span, returns the point unchanged.
        HitResult hit = level.m_45547_(new ClipContext(
                horizontal.m_82520_(0, 2.0, 0),
                horizontal.m_82520_(0, -8.0, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        return hit.m_6662_() == HitResult.Type.MISS ? horizontal : hit.m_82450_();
    }

    private static BlockState resolveState(ParamValues params) {
        ResourceLocation id = params.getResourceLocation("blockVisual", "minecraft:gravel");
        // Maps the chosen item to its block; the result is compared next with Blocks.f_50016_,
        // which is what the lookup returns for an item that has no block.
        Block resolved = Block.m_49814_(SpellMakerUtil.resolveItem(id));
        // In that case a fixed fallback block is used, so the props still get a block to show.
        if (resolved == Blocks.f_50016_) resolved = Blocks.f_49994_;
        // Props use the block's default state.
        return resolved.m_49966_();
    }
}
