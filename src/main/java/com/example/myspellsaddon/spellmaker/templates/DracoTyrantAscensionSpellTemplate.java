/*
 * Runs a two-phase effect through DelayedTaskScheduler. ascend calls itself step by step around a
 * circle, and its last step hands over to breathe, which repeats itself a set number of times.
 * Every scheduled call rechecks caster.m_6084_() and ends the whole chain when it is false. The
 * center point, params and resolved particles are captured once in cast and reused by every later
 * call. breathe reads the caster's direction anew on each call.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Draco Tyrant Ascension (Mythic): a rising spiral of wingbeats around the enemy's
 * feet, each dealing area damage on the ground below, followed by a series of
 * breath torrents from the center point along the caster's facing direction.
 */
public class DracoTyrantAscensionSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "draco_tyrant_ascension";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MYTHIC;
    }

    @Override
    public String displayName() {
        return "Draco Tyrant Ascension";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("wingParticle", "minecraft:cloud", "Wingbeat Particle"),
                ParamDef.particleParam("breathParticle", "minecraft:flame", "Breath Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("ascentSteps", 5, "Ascent Circle Steps"),
                ParamDef.floatParam("circleRadius", 7.0F, "Ascent Circle Radius"),
                ParamDef.floatParam("wingbeatDamage", 6.0F, "Wingbeat Slam Damage"),
                ParamDef.intParam("stepDelayTicks", 9, "Ascent Step Delay"),
                ParamDef.floatParam("breathRange", 16.0F, "Breath Torrent Range"),
                ParamDef.floatParam("breathDamage", 9.0F, "Breath Tick Damage"),
                ParamDef.intParam("breathTicks", 5, "Breath Duration Ticks"),
                ParamDef.intParam("breathTickDelay", 4, "Breath Tick Delay")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) {
            return;
        }
        // Evaluated once, so later steps and breaths stay on this point even if the enemy moves.
        Vec3 origin = DrawnSpellUtil.enemyFeetPoint(level, caster, 18.0F);
        ParticleOptions wing = SpellMakerUtil.resolveParticle(params.getResourceLocation("wingParticle", "minecraft:cloud"));
        ParticleOptions breath = SpellMakerUtil.resolveParticle(params.getResourceLocation("breathParticle", "minecraft:flame"));
        ascend(level, caster, params, origin, wing, breath, 0);
    }

    private void ascend(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 origin,
                        ParticleOptions wingParticle, ParticleOptions breath, int step) {
        if (!caster.m_6084_()) return;
        // Holding steps at 1 or more keeps the angle division defined. With a single step, the
        // first call both slams and starts the breath.
        int steps = Math.max(1, params.getInt("ascentSteps", 5));
        double radius = params.getFloat("circleRadius", 7.0F);
        // With 5 steps the angle advances 72 degrees per step, so steps 0 to 4 cover one full
        // turn.
        double angle = (step * Math.PI * 2.0) / steps;

        // Wingbeat ring on the spiral, rising with each step.
        Vec3 current = origin.m_82520_(Math.cos(angle) * radius, 2.0 + step * 1.5, Math.sin(angle) * radius);
        // Ring height rises 1.5 per step from 2.0, so 5 steps go from 2.0 up to 8.0 above the
        // center. The ring is skipped when the particle did not resolve.
        if (wingParticle != null) {
            SpellParticles.send(level, wingParticle, current.f_82479_, current.f_82480_, current.f_82481_,
                    60, 1.0, 0.3, 1.0, 0.04);
        }
        // Wingbeat damage on the ground below the current circle position.
        Vec3 slamCenter = origin.m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
        // Same angle and radius as the ring but no height offset, so the slam lands directly
        // beneath it.
        BranchingParticleUtil.damageArea(level, caster, slamCenter, 2.2F, params.getFloat("wingbeatDamage", 6.0F),
                params.getString("school", "irons_spellbooks:fire"));

        // The check comes after the slam, so the last step still deals damage before breathe
        // starts in the same tick. With defaults the breath begins 4 x 9 = 36 ticks after the
        // cast.
        if (step >= steps - 1) {
            // Last step reached: start the breath torrent.
            breathe(level, caster, params, origin, breath, 0);
            return;
        }
        // The delay is at least 1 tick, so a zero or negative stepDelayTicks still spaces the
        // steps apart.
        DelayedTaskScheduler.schedule(() -> ascend(level, caster, params, origin, wingParticle, breath, step + 1),
                Math.max(1, params.getInt("stepDelayTicks", 9)));
    }

    private void breathe(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 target,
                         ParticleOptions breath, int tick) {
        if (!caster.m_6084_()) return;
        // Each tick the torrent runs from the fixed center point along the caster's
        // current facing direction, damaging anything in the box around it.
        Vec3 gaze = caster.m_20154_();
        double range = params.getFloat("breathRange", 16.0F);
        // torrentEnd lies range along the current gaze from the fixed center, so turning the
        // caster between ticks swings the torrent around that center.
        Vec3 torrentEnd = target.m_82520_(gaze.f_82479_ * range, gaze.f_82480_ * range, gaze.f_82481_ * range);
        if (breath != null) {
            BranchingParticleUtil.drawPath(level, breath, t -> target.m_165921_(torrentEnd, t), 30);
        }
        // Horizontally the box covers the torrent's extent plus 2 on each side. Vertically it is
        // fixed from 2 below to 4 above the center, so an upward or downward gaze does not move
        // the hit area. Each entity inside is hit once per breath tick.
        for (LivingEntity hit : level.m_6443_(LivingEntity.class, new AABB(
                Math.min(target.f_82479_, torrentEnd.f_82479_) - 2.0, target.f_82480_ - 2.0, Math.min(target.f_82481_, torrentEnd.f_82481_) - 2.0,
                Math.max(target.f_82479_, torrentEnd.f_82479_) + 2.0, target.f_82480_ + 4.0, Math.max(target.f_82481_, torrentEnd.f_82481_) + 2.0),
                e -> e != caster && e.m_6084_())) {
            SpellMakerUtil.applyDamage(level, caster, caster, hit, params.getFloat("breathDamage", 9.0F),
                    params.getString("school", "irons_spellbooks:fire"), false, 0, 0);
        }
        // tick runs from 0 to breathTicks - 1, so defaults give 5 breaths 4 ticks apart. A
        // breathTicks below 1 still gives one breath.
        if (tick >= Math.max(1, params.getInt("breathTicks", 5)) - 1) return;
        DelayedTaskScheduler.schedule(() -> breathe(level, caster, params, target, breath, tick + 1),
                Math.max(1, params.getInt("breathTickDelay", 4)));
    }
}
