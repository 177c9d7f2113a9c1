package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Grapple — fires a line at the block under the cursor, reels the caster to the hooked point and,
 * on arrival, hops them up and over onto the ledge. Only blocks can be hooked; a miss fizzles.
 */
public class GrappleSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "grapple";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MOVEMENT;
    }

    @Override
    public String displayName() {
        return "Grapple";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:crit", "Rope Particle"),
                ParamDef.floatParam("maxRange", 24f, "Max Hook Range"),
                ParamDef.floatParam("reelSpeed", 1.1f, "Reel Speed (blocks/tick)"),
                ParamDef.intParam("maxReelTicks", 40, "Max Reel Time (ticks)"),
                ParamDef.floatParam("hopStrength", 0.6f, "Ledge Hop Strength")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // The range is used as given, with no clamp.
        float range = v.getFloat("maxRange", 24f);
        Vec3 eye = caster.m_146892_();
        Vec3 end = eye.m_82549_(caster.m_20154_().m_82490_(range));
        HitResult hit = level.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:crit"));
        // A miss can still come back as a BlockHitResult, so the type check is needed as well as
        // the instanceof test.
        if (!(hit instanceof BlockHitResult blockHit) || hit.m_6662_() == HitResult.Type.MISS) {
            // Nothing to hook: the line shoots out to full range and falls slack.
            if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, eye, end, 12);
            SpellMakerUtil.playSoundId(level, eye, "minecraft:entity.fishing_bobber.throw", 0.8f, 0.6f);
            return;
        }
        Vec3 anchor = hit.m_82450_();
        BlockPos hooked = blockHit.m_82425_();
        SpellMakerUtil.playSoundId(level, anchor, "minecraft:entity.fishing_bobber.retrieve", 1.0f, 1.2f);
        reel(level, caster, v, anchor, hooked, 0);
    }

    /**
     * Each tick sets the caster's motion toward the anchor, then schedules the next tick until
     * arrival or timeout.
     */
    private void reel(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 anchor, BlockPos hooked, int tick) {
        if (!caster.m_6084_()) return;
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:crit"));
        Vec3 hand = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.6, 0);
        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, hand, anchor, 10);

        // Measured from the body middle to the hook, so hooking a ledge above still counts as
        // arrived once the caster's chest reaches it.
        Vec3 toAnchor = anchor.m_82546_(hand);
        int maxTicks = Math.max(1, v.getInt("maxReelTicks", 40));
        // Arrival means the squared distance is within 2.25, i.e. within 1.5 blocks. Running out
        // of ticks also ends in a hop, even far from the wall.
        if (toAnchor.m_82556_() <= 1.5 * 1.5 || tick >= maxTicks) {
            hop(level, caster, v, anchor, hooked);
            return;
        }
        double speed = Math.max(0.1, v.getFloat("reelSpeed", 1.1f));
        // Capping the step at the remaining distance stops the last tick from overshooting the
        // anchor.
        caster.m_20256_(toAnchor.m_82541_().m_82490_(Math.min(speed, toAnchor.m_82553_())));
        caster.f_19864_ = true;
        caster.f_19789_ = 0f;
        DelayedTaskScheduler.schedule(() -> reel(level, caster, v, anchor, hooked, tick + 1), 1);
    }

    /** How many blocks above the hooked one the ledge may be found. */
    private static final int MAX_CLIMB = 3;

    /**
     * Ends the reel. The ledge is the top of the wall: the first block at or above the hooked one
     * (up to {@link #MAX_CLIMB} higher) with two open blocks over it. The caster is thrown up high
     * enough to stand on it and, once level with it, pushed forward onto it. With no ledge in
     * reach the caster just stops against the wall.
     */
    private void hop(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 anchor, BlockPos hooked) {
        BlockPos top = hooked;
        int climb = 0;
        // Stops at the first block with two open blocks above it, or after MAX_CLIMB steps. In the
        // second case top may still be blocked.
        while (climb < MAX_CLIMB && !(open(level, top.m_7494_()) && open(level, top.m_7494_().m_7494_()))) {
            top = top.m_7494_();
            climb++;
        }
        caster.f_19789_ = 0f;
        caster.f_19864_ = true;
        // This check is repeated because the loop can end at MAX_CLIMB without finding a ledge.
        if (!(open(level, top.m_7494_()) && open(level, top.m_7494_().m_7494_()))) {
            // Horizontal motion is dropped and only a fifth of any upward speed is kept.
            caster.m_20334_(0, Math.max(0, caster.m_20184_().f_82480_) * 0.2, 0);
            return;
        }
        // The ledge's standing height is the top face of the top block.
        double standY = top.m_123342_() + 1.0;
        // The least upward speed that carries the feet about a block above the ledge, room enough
        // to swing over it; hopStrength is the least it gets.
        double rise = Math.max(0.0, standY - caster.m_20186_()) + 1.0;
        double up = Math.max(0.0, v.getFloat("hopStrength", 0.6f));
        while (peak(up) < rise && up < 3.0) up += 0.02;
        caster.m_20334_(0, up, 0);
        Vec3 flat = new Vec3(anchor.f_82479_ - caster.m_20185_(), 0, anchor.f_82481_ - caster.m_20189_());
        // If the caster is directly above or below the anchor, there is no flat direction, so
        // their own facing is used.
        Vec3 forward = flat.m_82556_() < 1.0e-4 ? SpellFx.flatForward(caster) : flat.m_82541_();
        mantle(caster, forward, standY, 0);
    }

    /** Each tick of the hop: once the caster's feet clear the ledge, step them forward onto it. */
    private void mantle(LivingEntity caster, Vec3 forward, double standY, int tick) {
        // Stops waiting after 21 ticks (tick 0..20), even if the feet never clear the ledge.
        if (!caster.m_6084_() || tick > 20) return;
        if (caster.m_20186_() >= standY - 0.05) {
            // Keeps any upward speed but drops downward speed, so the step forward does not start
            // a fall.
            caster.m_20334_(forward.f_82479_ * 0.35, Math.max(0, caster.m_20184_().f_82480_), forward.f_82481_ * 0.35);
            caster.f_19864_ = true;
            return;
        }
        DelayedTaskScheduler.schedule(() -> mantle(caster, forward, standY, tick + 1), 1);
    }

    /** How high an upward speed carries an entity, under the host's gravity and air drag. */
    private static double peak(double speed) {
        double height = 0;
        // Each tick adds the current speed, then subtracts 0.08 and scales by 0.98. Speed 0.6
        // gives 0.6 + 0.51 + 0.42 + … ≈ 2.37.
        for (double vy = speed; vy > 0; vy = (vy - 0.08) * 0.98) height += vy;
        return height;
    }

    private static boolean open(ServerLevel level, BlockPos pos) {
        return !level.m_8055_(pos).m_280296_();
    }
}
