/*
 * Animates a scorpion-tail attack over several ticks and then resolves a single stinger strike.
 * cast starts curl, which reschedules itself once per tick and grows the tail along a cubic curve
 * built by tail. Each step rebuilds the curve from the caster's current position and lashes
 * anything the new segments cross. On the last step curl hands the same control points to strike,
 * which homes onto a locked enemy or ray-casts a downward path into the ground. The stinger then
 * flies along a quadratic curve in scheduled frames while the full tail keeps being redrawn.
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

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Scorpion Beam: a tail curls up over the caster's shoulder, then strikes forward at the enemy nearest the crosshair.
 * The curling tail damages enemies it sweeps through; the strike hits a locked target with poison, or, with no target,
 * drives the sting into the ground with a small burst.
 */
public class ScorpionBeamSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "scorpion_beam";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.LASER;
    }

    @Override
    public String displayName() {
        return "Scorpion Beam";
    }

    @Override
    public List<ParamDef> params() {
        // A mutable copy is needed because the shared dot, particle-slot and spell-only parameter
        // groups are appended below.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:pointed_dripstone", "Stinger Visual"),
                ParamDef.particleParam("particle", "minecraft:dragon_breath", "Tail Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("tailHeight", 3.5f, "Tail Height Above the Caster"),
                ParamDef.intParam("curlTicks", 10, "Ticks for the Tail to Curl Up"),
                ParamDef.intParam("strikeTicks", 6, "Ticks for the Strike"),
                ParamDef.floatParam("homingRange", 22f, "Homing Range"),
                ParamDef.floatParam("homingRadius", 5f, "How Close to the Crosshair a Target Must Be"),
                ParamDef.floatParam("strikeAngle", 35f, "Downward Strike Angle With No Target (degrees)"),
                ParamDef.floatParam("strikeDamage", 12f, "Stinger Damage"),
                ParamDef.floatParam("tailDamage", 4f, "Tail Lash Damage (enemies behind)"),
                ParamDef.intParam("poisonTicks", 100, "Poison on Homing Hit (ticks)"),
                ParamDef.floatParam("groundBurstRadius", 2.5f, "Ground Strike Burst Radius")
        ));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:dragon_breath"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    /**
     * Weights the four points by u³, 3u²t, 3ut² and t³ with u = 1 − t; at t = 0.5 the weights are
     * 0.125, 0.375, 0.375, 0.125, which sum to 1.
     */
    private static Vec3 bezier(Vec3 a, Vec3 c1, Vec3 c2, Vec3 b, double t) {
        double u = 1 - t;
        return a.m_82490_(u * u * u).m_82549_(c1.m_82490_(3 * u * u * t))
                .m_82549_(c2.m_82490_(3 * u * t * t)).m_82549_(b.m_82490_(t * t * t));
    }

    /** Tail path points: base, hip, raised-behind, and the over-the-shoulder strike position. */
    private static Vec3[] tail(LivingEntity caster, double tailHeight) {
        // Offsets are taken along the flat forward vector, so negative factors place points behind
        // the caster. With a shoulder value of 1.8 and the default tailHeight of 3.5, the four
        // heights are 0.81, 1.08, 5.3 and 4.425.
        Vec3 forward = SpellFx.flatForward(caster);
        Vec3 origin = caster.m_20182_();
        double shoulder = caster.m_20206_();
        return new Vec3[] {
                origin.m_82549_(forward.m_82490_(-0.4)).m_82520_(0, shoulder * 0.45, 0),
                origin.m_82549_(forward.m_82490_(-2.2)).m_82520_(0, shoulder * 0.6, 0),
                origin.m_82549_(forward.m_82490_(-1.8)).m_82520_(0, shoulder + tailHeight, 0),
                origin.m_82549_(forward.m_82490_(0.9)).m_82520_(0, shoulder + tailHeight * 0.75, 0)
        };
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) {
            return;
        }
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:entity.spider.ambient", 1f, 0.6f);
        // The first curl step runs at once, and later steps are scheduled one tick apart, so the
        // tail takes curlTicks ticks to finish curling. Clamping to at least 1 keeps the division
        // in curl from using zero.
        curl(level, caster, p, new HashSet<>(), 0, Math.max(1, p.getInt("curlTicks", 10)));
    }

    /**
     * The swept set is passed through every step, so each entity is lashed at most once for the
     * whole curl. step counts from 0 up to steps − 1.
     */
    private void curl(ServerLevel level, LivingEntity caster, ParamValues p, Set<LivingEntity> swept, int step, int steps) {
        // If caster.m_6084_() is false, the chain stops here and no strike happens.
        if (!caster.m_6084_()) {
            return;
        }
        // The control points are rebuilt on every step, so the tail follows the caster as it moves
        // or turns.
        Vec3[] cp = tail(caster, p.getFloat("tailHeight", 3.5f));
        // The tail grows by drawing only the first part of the curve: with 10 steps, step 0
        // samples t from 0 to 0.1, and the final step reaches t = 1.
        double progress = (step + 1) / (double) steps;
        ParticleOptions trail = SpellFx.particle(p, "particle", "minecraft:dragon_breath", ParticleTypes.f_123799_);
        // Check each segment of the partly curled tail for enemies to lash.
        Vec3 from = cp[0];
        List<Vec3> path = new ArrayList<>();
        for (int i = 0; i <= 20; i++) {
            path.add(bezier(cp[0], cp[1], cp[2], cp[3], progress * i / 20.0));
        }
        // When BeamFx.path returns false, trail particles are sent at each sample instead.
        boolean drawn = BeamFx.path(level, path);
        for (int i = 1; i <= 20; i++) {
            Vec3 to = path.get(i);
            if (!drawn) {
                SpellParticles.send(level, trail, to.f_82479_, to.f_82480_, to.f_82481_, 1, 0, 0, 0, 0);
            }
            // Each consecutive sample pair is tested as a segment of width 0.6, and from carries
            // the previous end forward.
            for (LivingEntity hit : SpellFx.line(level, caster, from, to, 0.6)) {
                if (swept.add(hit)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, hit, p.getFloat("tailDamage", 4f),
                            p.getString("school", "irons_spellbooks:nature"), p);
                    // Lashed enemies get an upward push of 0.35 along with the tail damage.
                    hit.m_5997_(0, 0.35, 0);
                    hit.f_19864_ = true;
                }
            }
            from = to;
        }
        // Only the step with progress 1.0 triggers the strike, and it passes the same control
        // points the curl just drew.
        if (step + 1 >= steps) {
            strike(level, caster, p, cp);
        } else {
            DelayedTaskScheduler.schedule(() -> curl(level, caster, p, swept, step + 1, steps), 1);
        }
    }

    /**
     * The stinger leaves cp[3], the tip of the tail. It flies to a locked enemy's body, or to the
     * ground ahead when nothing is locked.
     */
    private void strike(ServerLevel level, LivingEntity caster, ParamValues p, Vec3[] cp) {
        Vec3 start = cp[3];
        Vec3 down = cp[3].m_82546_(cp[2]).m_82541_();
        float homingRange = p.getFloat("homingRange", 22f);
        Vec3 aim = DrawnSpellUtil.enemyAimPoint(level, caster, homingRange);
        // Candidates must lie within homingRadius of the aim point and within homingRange + 2 of
        // the caster (24 by default). The one nearest the aim point wins.
        LivingEntity locked = DrawnSpellUtil.enemiesNear(level, caster, aim, p.getFloat("homingRadius", 5f)).stream()
                .filter(e -> e.m_20270_(caster) <= homingRange + 2)
                .min(Comparator.comparingDouble(e -> e.m_20238_(aim))).orElse(null);
        Vec3 end;
        if (locked != null) {
            end = locked.m_20182_().m_82520_(0, locked.m_20206_() * 0.6, 0);
        } else {
            Vec3 forward = SpellFx.flatForward(caster);
            double angle = Math.toRadians(p.getFloat("strikeAngle", 35f));
            // The fallback direction tilts forward by strikeAngle. At 35° it points about 18.0
            // blocks ahead and 12.6 down for a homingRange of 22.
            Vec3 road = start.m_82549_(forward.m_82490_(Math.cos(angle)).m_82520_(0, -Math.sin(angle), 0)
                    .m_82490_(homingRange));
            HitResult hit = level.m_45547_(new ClipContext(start, road, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, caster));
            // If the block ray-cast misses, the stinger ends in midair at the full-length point.
            end = hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_() : road;
        }
        // The control point lies along down, half the start-to-end distance away, which bends the
        // opening of the strike.
        Vec3 control = start.m_82549_(down.m_82490_(start.m_82554_(end) * 0.5));
        Vec3 stinger = end;
        int ticks = Math.max(1, p.getInt("strikeTicks", 6));
        // The visual is given ticks + 10 of life, beyond the strike frames, and is also removed
        // explicitly on the last strike frame.
        SpellVisualProp visual = SpellVisualProp.spawn(level, start, p, "mainVisual", "minecraft:pointed_dripstone", ticks + 10);
        ParticleOptions particle = SpellFx.particle(p, "particle", "minecraft:dragon_breath", ParticleTypes.f_123799_);
        SpellMakerUtil.playSoundId(level, start, "minecraft:entity.bee.sting", 1.2f, 0.6f);
        Set<LivingEntity> stung = new HashSet<>();
        String school = p.getString("school", "irons_spellbooks:nature");
        // Frames are scheduled at delays 0 through ticks + 7. The last 8 frames only redraw the
        // tail, so it lingers after the strike.
        for (int i = 0; i < ticks + 8; i++) {
            final int frame = i;
            DelayedTaskScheduler.schedule(() -> {
                // The full 17-point tail is redrawn only on even frames.
                if (frame % 2 == 0) {
                    List<Vec3> tailPath = new ArrayList<>();
                    for (int k = 0; k <= 16; k++) {
                        tailPath.add(bezier(cp[0], cp[1], cp[2], cp[3], k / 16.0));
                    }
                    if (!BeamFx.path(level, tailPath)) {
                        for (int k = 1; k <= 16; k++) {
                            Vec3 point = tailPath.get(k);
                            SpellParticles.send(level, particle, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0);
                        }
                    }
                }
                if (frame >= ticks) {
                    return;
                }
                // With the default 6 ticks, frame 2 moves the stinger from t = 0.333 to t = 0.5.
                // The sting path then holds samples k = 0..8 plus the current tip.
                double t0 = frame / (double) ticks;
                double t1 = (frame + 1) / (double) ticks;
                Vec3 a = quad(start, control, stinger, t0);
                Vec3 b = quad(start, control, stinger, t1);
                visual.place(b, b.m_82546_(a));
                List<Vec3> sting = new ArrayList<>();
                for (int k = 0; k <= (int) (t1 * 16); k++) {
                    sting.add(quad(start, control, stinger, k / 16.0));
                }
                sting.add(b);
                if (!BeamFx.path(level, sting)) {
                    for (Vec3 point : sting) {
                        SpellParticles.send(level, particle, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0);
                    }
                }
                // The stung set keeps any enemy from being damaged or poisoned twice by one
                // strike.
                for (LivingEntity hit : SpellFx.line(level, caster, a, b, 0.7)) {
                    if (stung.add(hit)) {
                        hit.f_19802_ = 0;
                        SpellMakerUtil.applyDamage(level, caster, caster, hit, p.getFloat("strikeDamage", 12f), school, p);
                        // The poison amplifier is fixed at 1, and poisonTicks is clamped to at
                        // least 1.
                        hit.m_7292_(new MobEffectInstance(MobEffects.f_19614_, Math.max(1, p.getInt("poisonTicks", 100)), 1));
                    }
                }
                // On the final strike frame, the ground version bursts for 60% of strikeDamage
                // (7.2 at the default 12). A locked enemy the segments never crossed still takes
                // the full hit, as long as it passes m_6084_.
                if (frame == ticks - 1) {
                    visual.m_146870_();
                    if (locked == null) {
                        SpellFx.explode(level, caster, p, stinger, p.getFloat("groundBurstRadius", 2.5f),
                                p.getFloat("strikeDamage", 12f) * 0.6f, school, 0.4);
                    } else if (locked.m_6084_() && stung.add(locked)) {
                        locked.f_19802_ = 0;
                        SpellMakerUtil.applyDamage(level, caster, caster, locked, p.getFloat("strikeDamage", 12f), school, p);
                        locked.m_7292_(new MobEffectInstance(MobEffects.f_19614_, Math.max(1, p.getInt("poisonTicks", 100)), 1));
                    }
                }
            }, frame);
        }
    }

    /**
     * Quadratic curve weights are u², 2ut and t²; at t = 0.5 they are 0.25, 0.5, 0.25.
     */
    private static Vec3 quad(Vec3 a, Vec3 c, Vec3 b, double t) {
        double u = 1 - t;
        return a.m_82490_(u * u).m_82549_(c.m_82490_(2 * u * t)).m_82549_(b.m_82490_(t * t));
    }
}
