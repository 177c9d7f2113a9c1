/*
 * Keeps a hovering wisp beside the caster by running a self-rescheduling per-tick loop. cast runs
 * the override check and then calls follow at tick 0. Each follow call recomputes the wisp
 * position from the caster, emits wisp particles, fires through fireAtNearest on interval ticks,
 * and schedules the next tick through DelayedTaskScheduler. Nothing is stored between ticks except
 * what each scheduled closure captures, so the loop ends as soon as tick reaches durationTicks or
 * the caster fails m_6084_.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Wisp Sentinel (SUMMON): a wisp hovers above and behind the caster and fires
 * damaging bolts at the nearest living entity within acquire range every fire
 * interval, for the duration of the spell. A bound spell override replaces the
 * whole cast.
 */
public class WispSentinelSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "wisp_sentinel"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Wisp Sentinel"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("wispParticle", "minecraft:end_rod", "Wisp Particle"),
                ParamDef.particleParam("boltParticle", "minecraft:electric_spark", "Bolt Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("hoverHeight", 2.2F, "Hover Height Above Caster"),
                ParamDef.floatParam("trailDistance", 1.5F, "Distance Behind Caster"),
                ParamDef.intParam("durationTicks", 200, "How Long The Sentinel Stays Active (ticks)"),
                ParamDef.floatParam("acquireRange", 12.0F, "Enemy Scan Range"),
                ParamDef.intParam("fireIntervalTicks", 20, "Delay Between Auto-Fired Bolts"),
                ParamDef.floatParam("boltDamage", 5.0F, "Per-Bolt Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) {
            return;
        }
        follow(level, caster, params, 0);
    }

    /**
     * Each call handles exactly one tick and reads params again, so the position and timing always
     * follow the caster's current state.
     */
    private void follow(ServerLevel level, LivingEntity caster, ParamValues params, int tick) {
        if (!caster.m_6084_()) {
            return;
        }
        // The duration is clamped to at least 1 so that tick 0 always runs; a duration of 200
        // covers ticks 0 to 199.
        int durationTicks = Math.max(1, params.getInt("durationTicks", 200));
        if (tick >= durationTicks) {
            return;
        }

        Vec3 forward = caster.m_20154_();
        // Only the horizontal part of the facing vector is used, so the wisp keeps its hover
        // height whatever the pitch. When the caster looks almost straight up or down, the flat
        // vector's squared length drops below 1e-4, and a fixed (0, 0, 1) is used instead of
        // normalizing a near-zero vector.
        Vec3 flatForward = new Vec3(forward.f_82479_, 0.0, forward.f_82481_);
        Vec3 behind = flatForward.m_82556_() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0) : flatForward.m_82541_();
        double hoverHeight = params.getFloat("hoverHeight", 2.2F);
        double trailDistance = params.getFloat("trailDistance", 1.5F);
        // The wisp is raised by hoverHeight and moved back against the facing. With the defaults
        // and a caster facing +X, it sits 2.2 above the caster and 1.5 toward -X.
        Vec3 wispPos = caster.m_20182_().m_82520_(0.0, hoverHeight, 0.0).m_82546_(behind.m_82490_(trailDistance));

        ParticleOptions wispParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("wispParticle", "minecraft:end_rod"));
        if (wispParticle != null) {
            SpellParticles.send(level, wispParticle, wispPos.f_82479_, wispPos.f_82480_, wispPos.f_82481_, 4, 0.1, 0.1, 0.1, 0.01);
        }

        // The interval is clamped to 1 to keep the modulo defined. Because firing happens on tick
        // % interval == 0, the first bolt leaves immediately; the defaults of 200 and 20 give
        // bolts at ticks 0, 20, …, 180, ten in all.
        int fireInterval = Math.max(1, params.getInt("fireIntervalTicks", 20));
        if (tick % fireInterval == 0) {
            fireAtNearest(level, caster, params, wispPos);
        }

        DelayedTaskScheduler.schedule(() -> follow(level, caster, params, tick + 1), 1);
    }

    private void fireAtNearest(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 wispPos) {
        double acquireRange = params.getFloat("acquireRange", 12.0F);
        // The search box is a cube extending acquireRange on each side, so entities in its corners
        // up to about 1.73 times the range away still qualify. The caster is excluded, and the
        // candidate with the smallest m_20238_ to the wisp is chosen.
        LivingEntity target = level.m_6443_(LivingEntity.class, new AABB(
                wispPos.f_82479_ - acquireRange, wispPos.f_82480_ - acquireRange, wispPos.f_82481_ - acquireRange,
                wispPos.f_82479_ + acquireRange, wispPos.f_82480_ + acquireRange, wispPos.f_82481_ + acquireRange),
                entity -> entity != caster && entity.m_6084_()).stream()
                .min(Comparator.comparingDouble(candidate -> candidate.m_20238_(wispPos))).orElse(null);
        if (target == null) {
            return;
        }
        ParticleOptions boltParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("boltParticle", "minecraft:electric_spark"));
        // The bolt aims one block above the target's position and is sampled at 14 points
        // interpolated from the wisp to that spot.
        Vec3 targetPos = target.m_20182_().m_82520_(0.0, 1.0, 0.0);
        if (boltParticle != null) {
            BranchingParticleUtil.drawPath(level, boltParticle, t -> wispPos.m_165921_(targetPos, t), 14);
            SpellParticles.send(level, boltParticle, targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_, 18, 0.25, 0.25, 0.25, 0.02);
        }
        // Damage is still applied when the bolt particle fails to resolve; only the visuals are
        // skipped.
        SpellMakerUtil.applyDamage(level, caster, caster, target,
                params.getFloat("boltDamage", 5.0F),
                params.getString("school", "irons_spellbooks:evocation"), params);
    }
}
