/*
 * Runs a delayed two-stage spell. cast() fixes a lure point ahead of the caster, pulse() repeats a
 * glow there on a timer, and ambush() finally damages everything near that point. Each stage
 * schedules the next through DelayedTaskScheduler and passes along the same captured level,
 * caster, values, target and resolved particles, so the point never moves after the cast. Each
 * stage first checks m_6084_ on the caster, and a failed check ends the chain, dropping the
 * remaining pulses and the bite.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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

public class AbyssalAnglerLureSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() { return "abyssal_angler_lure"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.ADVANCED; }

    @Override
    public String displayName() { return "Abyssal Angler Lure"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("lureParticle", "minecraft:soul_fire_flame", "Lure Glow Particle"),
                ParamDef.particleParam("biteParticle", "minecraft:bubble_pop", "Ambush Bite Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.floatParam("lureDistance", 9.0f, "Lure Drift Distance"),
                ParamDef.intParam("pulseCount", 3, "Lure Pulse Count"),
                ParamDef.intParam("pulseDelayTicks", 6, "Pulse Delay"),
                ParamDef.floatParam("biteRadius", 3.5f, "Ambush Bite Radius"),
                ParamDef.floatParam("biteDamage", 26.0f, "Ambush Bite Damage")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, values)) return;
        // The source sits 1.2 above the m_20182_ position. The target offsets it only by the look
        // vector's x and z, so the lure stays at that height even when aiming up or down.
        Vec3 source = entity.m_20182_().m_82520_(0.0, 1.2, 0.0);
        Vec3 look = entity.m_20154_();
        double dist = values.getFloat("lureDistance", 9.0f);
        // Horizontal drift is scaled by the look components, so steep aim shortens it: a look of
        // (0.6, -0.8, 0) with distance 9 moves 5.4 blocks along x.
        Vec3 target = source.m_82520_(look.f_82479_ * dist, 0.0, look.f_82481_ * dist);
        ParticleOptions lureP = SpellMakerUtil.resolveParticle(values.getResourceLocation("lureParticle", "minecraft:soul_fire_flame"));
        ParticleOptions biteP = SpellMakerUtil.resolveParticle(values.getResourceLocation("biteParticle", "minecraft:bubble_pop"));
        // Index 0 runs at once, on the casting tick.
        pulse(level, entity, values, target, lureP, biteP, 0);
    }

    private void pulse(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 target,
                       ParticleOptions lureP, ParticleOptions biteP, int index) {
        if (!caster.m_6084_()) return;
        if (lureP != null) {
            SpellParticles.send(level, lureP, target.f_82479_, target.f_82480_, target.f_82481_, 20, 0.3, 0.3, 0.3, 0.02);
        }
        // pulseCount is floored at 1, so at least one pulse always comes before the bite.
        int pulses = java.lang.Math.max(1, values.getInt("pulseCount", 3));
        // The last index is pulses - 1. With 3 pulses, indices 0 and 1 schedule another pulse and
        // index 2 schedules the ambush, so the bite lands 3 × delay ticks after the cast (18 with
        // the defaults).
        if (index >= pulses - 1) {
            DelayedTaskScheduler.schedule(() -> ambush(level, caster, values, target, biteP),
                    java.lang.Math.max(1, values.getInt("pulseDelayTicks", 6)));
        } else {
            DelayedTaskScheduler.schedule(() -> pulse(level, caster, values, target, lureP, biteP, index + 1),
                    java.lang.Math.max(1, values.getInt("pulseDelayTicks", 6)));
        }
    }

    private void ambush(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 target,
                        ParticleOptions biteP) {
        if (!caster.m_6084_()) return;
        if (biteP != null) {
            SpellParticles.send(level, biteP, target.f_82479_, target.f_82480_, target.f_82481_, 140, 2.5, 1.5, 2.5, 0.12);
        }
        // The hit box is a square of half-width biteRadius around the target, but it reaches 2
        // below and 3 above the lure height.
        float r = values.getFloat("biteRadius", 3.5f);
        AABB area = new AABB(target.f_82479_ - r, target.f_82480_ - 2.0, target.f_82481_ - r,
                target.f_82479_ + r, target.f_82480_ + 3.0, target.f_82481_ + r);
        String school = values.getString("school", "irons_spellbooks:ice");
        // The caster is excluded and only entities passing m_6084_ are hit, each once per bite.
        for (LivingEntity hit : level.m_6443_(LivingEntity.class, area, e -> e != caster && e.m_6084_())) {
            // The caster is passed as both of the first two entity arguments, and biteDamage is
            // read again for each target.
            SpellMakerUtil.applyDamage(level, caster, caster, hit, values.getFloat("biteDamage", 26.0f), school, false, 0, 0);
        }
    }
}
