/*
 * Runs a staged strike chain followed by a final charge. cast fixes an anchor above the caster and
 * resolves the blade and lock particles once. rampUp then runs once per stage and reschedules
 * itself after stageDelayTicks. Each stage picks the first living non-caster entity in a cube of
 * half-size lockRange, draws particles to it and applies stageDamage. After the last stage, one
 * more delay later, the charge hits that stage's target with area damage; if there was no target,
 * or it fails m_6084_, the area damage is centered on the caster with a radius 0.5 larger.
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
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Overdrive Lock-On
 * The caster locks onto a living creature within the lock range and strikes it
 * on each RPM stage. After the final stage, an Overdrive Charge hits the last
 * locked target with heavy area damage, or bursts around the caster if no
 * target is left. Lock particles appear on each lock and the blade visual is
 * customizable.
 */
public class GyroLockOverdriveSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "gyro_lock_overdrive"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.UNIQUE; }

    @Override
    public String displayName() { return "Gyro Lock Overdrive"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.particleParam("bladeParticle",   "minecraft:sweep_attack","Blade Particle"),
            ParamDef.particleParam("lockParticle",    "minecraft:electric_spark","Lock-On Particle"),
            ParamDef.schoolParam(  "school",          "irons_spellbooks:evocation", "School"),
            ParamDef.intParam(     "rpmStages",       3,       "RPM Stages"),
            ParamDef.floatParam(   "lockRange",       10.0f,   "Lock-On Range"),
            ParamDef.floatParam(   "stageDamage",     6.0f,    "Homing Strike Damage"),
            ParamDef.intParam(     "stageDelayTicks", 6,       "Stage Delay"),
            ParamDef.floatParam(   "chargeDamage",    22.0f,   "Overdrive Charge Damage"),
            ParamDef.floatParam(   "collisionRadius", 2.5f,    "Overdrive Collision Thickness")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // This anchor is used only by stage 0; later stages recompute theirs from the caster when
        // their scheduled lambda runs.
        Vec3 anchor = caster.m_20182_().m_82520_(0, 1.2, 0);
        // Particles are resolved once and reused by every stage; a null value skips that effect.
        rampUp(level, caster, v, anchor,
            SpellMakerUtil.resolveParticle(v.getResourceLocation("bladeParticle", "minecraft:sweep_attack")),
            SpellMakerUtil.resolveParticle(v.getResourceLocation("lockParticle", "minecraft:electric_spark")),
            0);
    }

    private void rampUp(ServerLevel level, LivingEntity caster, ParamValues v,
                        Vec3 anchor, ParticleOptions blade, ParticleOptions lock, int stage) {
        // If the caster fails m_6084_, the chain ends without scheduling anything, so the final
        // charge is skipped too.
        if (!caster.m_6084_()) return;
        // stages is floored at 1. With 1, stage 0 both strikes and schedules the charge; with 3,
        // stages 0, 1 and 2 strike and the charge follows stage 2.
        int   stages     = Math.max(1, v.getInt("rpmStages", 3));
        double lockRange = v.getFloat("lockRange", 10.0f);

        Vec3 casterPos = caster.m_20182_();
        // The box is an axis-aligned cube, so its corners reach lockRange times √3 from the
        // caster. findFirst takes the entity the query lists first rather than the nearest one, so
        // the target can change from stage to stage.
        LivingEntity target = level.m_6443_(LivingEntity.class,
            new AABB(
                casterPos.f_82479_ - lockRange, casterPos.f_82480_ - lockRange, casterPos.f_82481_ - lockRange,
                casterPos.f_82479_ + lockRange, casterPos.f_82480_ + lockRange, casterPos.f_82481_ + lockRange),
            e -> e != caster && e.m_6084_()
        ).stream().findFirst().orElse(null);

        if (target != null) {
            Vec3 targetCenter = target.m_20182_().m_82520_(0, 1.0, 0);
            if (lock != null) SpellParticles.send(level, lock,
                targetCenter.f_82479_, targetCenter.f_82480_, targetCenter.f_82481_,
                20, 0.3, 0.3, 0.3, 0.02);
            // The blade path runs from anchor to the raised target center with a count of 12; the
            // final charge uses the same call with 24.
            if (blade != null) BranchingParticleUtil.drawPath(level, blade,
                t -> anchor.m_165921_(targetCenter, t), 12);
            SpellMakerUtil.applyDamage(level, caster, caster, target,
                v.getFloat("stageDamage", 6.0f),
                v.getString("school", "irons_spellbooks:evocation"), false, 0, 0);
        }

        // Stages before the last reschedule rampUp. The last stage schedules the charge instead.
        // Both use stageDelayTicks floored at 1.
        if (stage < stages - 1) {
            DelayedTaskScheduler.schedule(() -> rampUp(level, caster, v,
                caster.m_20182_().m_82520_(0, 1.2, 0), blade, lock, stage + 1),
                Math.max(1, v.getInt("stageDelayTicks", 6)));
        } else {
            // The lambda captures the target of this last stage; chargeOrigin is computed from the
            // caster when the task runs, not when it is scheduled.
            DelayedTaskScheduler.schedule(() -> {
                Vec3 chargeOrigin = caster.m_20182_().m_82520_(0, 1.2, 0);
                if (target != null && target.m_6084_()) {
                    Vec3 endPos = target.m_20182_().m_82520_(0, 1.0, 0);
                    if (blade != null) {
                        BranchingParticleUtil.drawPath(level, blade,
                            t -> chargeOrigin.m_165921_(endPos, t), 24);
                        SpellParticles.send(level, blade, endPos.f_82479_, endPos.f_82480_, endPos.f_82481_,
                            60, 0.5, 0.5, 0.5, 0.05);
                    }
                    BranchingParticleUtil.damageArea(level, caster, endPos,
                        v.getFloat("collisionRadius", 2.5f),
                        v.getFloat("chargeDamage", 22.0f),
                        v.getString("school", "irons_spellbooks:evocation"));
                } else {
                    // The fallback burst is centered on the caster with radius collisionRadius +
                    // 0.5, which is 3.0 with the default 2.5.
                    BranchingParticleUtil.damageArea(level, caster, chargeOrigin,
                        v.getFloat("collisionRadius", 2.5f) + 0.5f,
                        v.getFloat("chargeDamage", 22.0f),
                        v.getString("school", "irons_spellbooks:evocation"));
                }
            }, Math.max(1, v.getInt("stageDelayTicks", 6)));
        }
    }
}
