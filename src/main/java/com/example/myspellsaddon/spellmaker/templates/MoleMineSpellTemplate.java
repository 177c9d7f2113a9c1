/*
 * Sends an unseen burrow toward the nearest enemy and erupts under it. cast picks an aim point and
 * the enemy closest to it, then starts tunnel at one block ahead of the caster. tunnel runs once
 * per tick through DelayedTaskScheduler and advances a horizontal position by tunnelSpeed toward
 * the target's current position, or toward the aim point if there is no target or it is no longer
 * m_6084_. Along the way it emits block-crack particles and digging sounds. When it arrives or
 * maxTunnelTicks is reached, it raises a visual prop, explodes and pushes each victim upward,
 * ending the chain.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class MoleMineSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "mole_mine";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.EXPLOSIVES;
    }

    @Override
    public String displayName() {
        return "Mole Mine";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:rooted_dirt", "Eruption Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("range", 28.0f, "Range"),
                ParamDef.floatParam("tunnelSpeed", 0.45f, "Tunnel Speed (blocks/tick)"),
                ParamDef.intParam("maxTunnelTicks", 120, "Max Tunnel Time (ticks)"),
                ParamDef.floatParam("blastRadius", 3.0f, "Blast Radius"),
                ParamDef.floatParam("blastDamage", 12.0f, "Blast Damage"),
                ParamDef.floatParam("launch", 1.0f, "Launch Strength")
        ));
        defs.addAll(SpellMakerUtil.dotParams(false));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:mycelium"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        Vec3 aim = DrawnSpellUtil.enemyAimPoint(level, caster,
                params.getFloat("range", 28.0f));
        // Of the enemies within 8 blocks of the aim point, takes the one with the smallest
        // m_20238_ to it; if there are none, target is null and the tunnel heads for the fixed aim
        // point.
        LivingEntity target = DrawnSpellUtil.enemiesNear(level, caster, aim, 8.0).stream()
                .min(Comparator.comparingDouble(e -> e.m_20238_(aim))).orElse(null);
        // Starts one block along the caster's flat forward direction, so the tunnel begins in
        // front of the caster rather than under it.
        Vec3 start = caster.m_20182_().m_82549_(SpellFx.flatForward(caster).m_82490_(1.0));
        SpellMakerUtil.playSoundId(level, start, "minecraft:block.rooted_dirt.break", 1.2f, 0.6f);
        tunnel(level, caster, params, target, aim, start, 0);
    }

    private void tunnel(ServerLevel level, LivingEntity caster, ParamValues params,
                        LivingEntity target, Vec3 aim, Vec3 position, int step) {
        // Re-evaluated on every step, so the tunnel follows a moving target and falls back to the
        // aim point if the target stops passing m_6084_.
        Vec3 destination = target != null && target.m_6084_() ? target.m_20182_() : aim;
        // Y is zeroed, so both direction and arrival use horizontal distance only; height comes
        // from the ground snap instead.
        Vec3 toTarget = new Vec3(destination.f_82479_ - position.f_82479_, 0,
                destination.f_82481_ - position.f_82481_);
        // The speed has a floor of 0.1 and is re-read each step.
        double speed = Math.max(0.1, params.getFloat("tunnelSpeed", 0.45f));
        // The arrival threshold is 1.5 steps, 0.675 blocks with the default speed. A step taken
        // from farther away still leaves at least half a step of distance, so the position never
        // overshoots and oscillates around the destination.
        boolean arrived = toTarget.m_82553_() <= speed * 1.5;
        // The step limit forces an eruption wherever the tunnel is at that point; with the
        // defaults, 120 steps at 0.45 cover at most 54 blocks.
        if (arrived || step >= Math.max(1, params.getInt("maxTunnelTicks", 120))) {
            // The eruption uses the tunnel's current X/Z with a probe height one above the
            // destination, snapped by groundSnap.
            Vec3 eruption = SpellMakerUtil.groundSnap(level, caster,
                    new Vec3(position.f_82479_, destination.f_82480_ + 1.0, position.f_82481_));
            // The visual prop is moved from the eruption point to 2.5 blocks above it.
            SpellFx.travel(level,
                    SpellVisualProp.spawn(level, eruption, params, "mainVisual", "minecraft:rooted_dirt", 12),
                    eruption, eruption.m_82520_(0.0, 2.5, 0.0), 6, null, null);
            float launch = params.getFloat("launch", 1.0f);
            List<LivingEntity> hit = SpellFx.explode(level, caster, params, eruption,
                    params.getFloat("blastRadius", 3.0f),
                    params.getFloat("blastDamage", 12.0f),
                    params.getString("school", "irons_spellbooks:nature"), 0.2);
            // The push is purely vertical; each entity returned by explode gets the same launch
            // strength.
            for (LivingEntity victim : hit) {
                victim.m_5997_(0, launch, 0);
                victim.f_19864_ = true;
            }
            // Returning here without scheduling ends the tunnel chain.
            return;
        }
        // toTarget cannot be zero-length here, because any length of 1.5 × speed or less was
        // handled as arrival, so normalizing is well defined.
        Vec3 next = position.m_82549_(toTarget.m_82541_().m_82490_(speed));
        // The probe starts 1.5 above the destination's height before snapping, so the path follows
        // the terrain near the target's level.
        Vec3 ground = SpellMakerUtil.groundSnap(level, caster,
                new Vec3(next.f_82479_, destination.f_82480_ + 1.5, next.f_82481_));
        // Samples the block half a block below the snapped point, which supplies the crack
        // particle texture.
        BlockState state = level.m_8055_(
                BlockPos.m_274561_(ground.f_82479_, ground.f_82480_ - 0.5, ground.f_82481_));
        // Particles appear on even steps only, and only when the sampled block is not m_60795_.
        if (step % 2 == 0 && !state.m_60795_()) {
            SpellParticles.send(level,
                    new BlockParticleOption(ParticleTypes.f_123794_, state),
                    ground.f_82479_, ground.f_82480_ + 0.1, ground.f_82481_,
                    4, 0.2, 0.05, 0.2, 0.05);
        }
        // The digging sound plays on steps 0, 8, 16 and so on.
        if (step % 8 == 0) SpellMakerUtil.playSoundId(level, ground, "minecraft:block.gravel.break", 0.6f, 0.7f);
        // One tick later the next step runs with next as its position; the target and aim values
        // are carried unchanged.
        DelayedTaskScheduler.schedule(
                () -> tunnel(level, caster, params, target, aim, next, step + 1), 1);
    }
}
