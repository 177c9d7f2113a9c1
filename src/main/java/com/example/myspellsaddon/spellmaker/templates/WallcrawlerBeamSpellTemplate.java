/*
 * Casts a beam head that crawls toward an enemy. cast picks the enemy nearest the aim point,
 * spawns a head prop just in front of the caster, and starts crawl. crawl then runs once per tick
 * through DelayedTaskScheduler, passing the trail list, hit set, distance and tick count from one
 * call to the next. Each call adds up to stepsPerTick points to the trail, moves the head, and
 * redraws the newest stretch of trail. It then either schedules itself again or ends with a burst
 * and a series of delayed redraws of the trail. Every later call and every lingering redraw of one
 * cast shares the same trail list and hit set.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BeamFx;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A beam head that crawls along the ground toward the nearest enemy around the
 * aim point. Each tick the head takes a few half-block strides horizontally
 * toward the target, climbing half a block when the way is blocked and dropping
 * down over ledges while it is above the target. It stops at the target, at the
 * maximum length, after 400 ticks, or when it can no longer climb. Every entity
 * the head passes through is damaged once; the trail lingers afterwards.
 */
public class WallcrawlerBeamSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "wallcrawler_beam"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override public String displayName() { return "Wallcrawler Beam"; }

    @Override
    public List<ParamDef> params() {
        // The template's own parameters come first, followed by the shared DoT group, one particle
        // slot and the spell-only group.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:glow_berries", "Beam Head Visual"),
                ParamDef.particleParam("particle", "minecraft:glow", "Trail Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("range", 24f, "Target Search Range"),
                ParamDef.floatParam("maxLength", 48f, "Max Crawl Length"),
                ParamDef.intParam("stepsPerTick", 3, "Crawl Speed (half-blocks per tick)"),
                ParamDef.floatParam("damage", 8f, "Damage"),
                ParamDef.intParam("trailTicks", 30, "Trail Linger (ticks)")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:glow"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    /**
     * Looks up the block at the block position that contains point, not at the exact point, so a
     * stride counts as blocked whenever it lands inside that cell; crawl uses this for its
     * forward, climb and floor checks.
     */
    private static boolean solid(ServerLevel level, Vec3 point) {
        BlockPos pos = BlockPos.m_274446_(point);
        return !level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        // The target is whichever enemy within 8 blocks of the aim point is closest to it; if
        // there is none, target is null and the head crawls toward the aim point itself.
        Vec3 look = DrawnSpellUtil.enemyAimPoint(level, caster, v.getFloat("range", 24f));
        LivingEntity target = DrawnSpellUtil.enemiesNear(level, caster, look, 8.0).stream()
                .min(Comparator.comparingDouble(e -> e.m_20238_(look))).orElse(null);
        // The head starts 0.8 blocks ahead along the caster's flat facing and 0.2 up, so the first
        // stride begins just in front of the caster.
        Vec3 headStart = caster.m_20182_().m_82549_(SpellFx.flatForward(caster).m_82490_(0.8)).m_82520_(0, 0.2, 0);

        SpellVisualProp head = SpellVisualProp.spawn(level, headStart, v, "mainVisual", "minecraft:glow_berries", 400);
        List<Vec3> trail = new ArrayList<>();
        trail.add(headStart);
        SpellMakerUtil.playSoundId(level, headStart, "minecraft:block.sculk_sensor.clicking", 1f, 1.2f);
        // traveled and ticks start at 0, and the new hit set lasts for the whole cast, so each
        // entity takes damage at most once across all ticks.
        crawl(level, caster, v, head, target, look, trail, new HashSet<>(), 0, 0);
    }

    private void crawl(ServerLevel level, LivingEntity caster, ParamValues v, SpellVisualProp head,
                       LivingEntity target, Vec3 look, List<Vec3> trail, Set<LivingEntity> hit,
                       double traveled, int ticks) {
        ParticleOptions part = SpellFx.particle(v, "particle", "minecraft:glow", ParticleTypes.f_175827_);
        double maxLen = v.getFloat("maxLength", 48f);

        Vec3 tip = trail.get(trail.size() - 1);
        // When target is null or fails this check, the fixed aim point is used instead.
        Vec3 aim = target != null && target.m_6084_() ? target.m_20182_() : look;
        // This is tested before any stride, so a call that starts finished only redraws and ends;
        // the 400-tick cap is checked only here, never inside the loop.
        boolean done = traveled >= maxLen || ticks > 400 || tip.m_82554_(aim) < 1.0;
        // Up to N half-block strides per tick.
        for (int s = 0; s < Math.max(1, v.getInt("stepsPerTick", 3)) && !done; s++) {
            // Only the horizontal offset sets the stride direction; the climb and drop branches
            // handle height. Example: tip (0,64,0) and aim (3,64,4) give a stride of (0.3,0,0.4).
            Vec3 horiz = new Vec3(aim.f_82479_ - tip.f_82479_, 0, aim.f_82481_ - tip.f_82481_);
            Vec3 step;
            // An offset this small cannot be normalized reliably, so the stride becomes zero.
            if (horiz.m_82556_() < 1.0e-4) {
                step = Vec3.f_82478_;
            } else {
                step = horiz.m_82541_().m_82490_(0.5);
            }
            Vec3 nextTip;
            // When the stride point is blocked, the head rises half a block straight up instead of
            // moving forward, so it scales walls in half-block climbs.
            if (solid(level, tip.m_82549_(step))) {
                Vec3 up = tip.m_82520_(0, 0.5, 0);
                if (!solid(level, up)) nextTip = up;
                else {
                    // Dead end — nowhere left to crawl.
                    done = true;
                    break;
                }
            } else if (solid(level, tip.m_82549_(step).m_82492_(0, 0.6, 0)) || tip.f_82480_ <= aim.f_82480_ - 0.5) {
                nextTip = tip.m_82549_(step);
            } else {
                // Ledge ahead — drop down toward the lower target.
                nextTip = tip.m_82549_(step.m_82490_(0.5)).m_82492_(0, 0.5, 0);
            }
            // Hits are tested along the segment from the tip to the new tip raised by 0.6, with a
            // thickness of 0.8; hit.add returns false for anyone already damaged by this cast.
            for (LivingEntity h : SpellFx.line(level, caster, tip, nextTip.m_82520_(0, 0.6, 0), 0.8)) {
                if (hit.add(h)) SpellMakerUtil.applyDamage(level, caster, caster, h,
                        v.getFloat("damage", 8f), v.getString("school", "irons_spellbooks:lightning"), v);
            }
            // Climbs and drops count toward maxLength at their real length: a climb adds 0.5, and
            // a drop adds about 0.56 (0.25 across and 0.5 down).
            traveled += nextTip.m_82554_(tip);
            tip = nextTip;
            trail.add(tip);
            done = traveled >= maxLen || tip.m_82554_(aim) < 1.0;
        }

        // The head faces along its last move; with only one trail point, that direction is zero.
        head.place(tip, tip.m_82546_(trail.get(Math.max(0, trail.size() - 2))));
        // The bolt trail: glowing line through the recent worm body.
        int from = Math.max(0, trail.size() - 60);
        List<Vec3> body = new ArrayList<>();
        for (int i = from; i < trail.size(); i++) body.add(trail.get(i).m_82520_(0, 0.1, 0));
        // If BeamFx.path returns false, particles are sent at every other point instead.
        if (!BeamFx.path(level, body)) {
            for (int i = from; i < trail.size(); i += 2) {
                Vec3 p = trail.get(i);
                SpellParticles.send(level, part, p.f_82479_, p.f_82480_ + 0.1, p.f_82481_, 1, 0, 0, 0, 0);
            }
        }
        if (!done) {
            // traveled is reassigned inside the loop, so the lambda needs a final copy.
            final double traveledSoFar = traveled;
            DelayedTaskScheduler.schedule(
                    () -> crawl(level, caster, v, head, target, look, trail, hit, traveledSoFar, ticks + 1), 1);
            return;
        }
        head.m_146870_();
        SpellParticles.send(level, ParticleTypes.f_175830_, tip.f_82479_, tip.f_82480_ + 0.5, tip.f_82481_,
                20, 0.4, 0.4, 0.4, 0.2);
        int trailTicks = Math.max(0, v.getInt("trailTicks", 30));
        // The path lingers after the head has gone.
        for (int t = 2; t < trailTicks; t += 4) {
            DelayedTaskScheduler.schedule(() -> {
                List<Vec3> lifted = new ArrayList<>();
                for (Vec3 p : trail) lifted.add(p.m_82520_(0, 0.1, 0));
                if (BeamFx.path(level, lifted)) return;
                for (int i = 0; i < trail.size(); i += 3) {
                    Vec3 p = trail.get(i);
                    SpellParticles.send(level, part, p.f_82479_, p.f_82480_ + 0.1, p.f_82481_, 1, 0, 0, 0, 0);
                }
            }, t);
        }
    }
}
