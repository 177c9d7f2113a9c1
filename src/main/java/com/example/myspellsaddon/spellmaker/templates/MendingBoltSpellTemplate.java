/*
 * Homes a particle bolt onto the nearest living entity found within acquireRange. fly advances the
 * bolt one HomingStepUtil step per tick and reschedules itself, passing the position, heading and
 * tick count forward as arguments. On the step that reports arrival, it damages the target and, if
 * the effect id resolves, applies the reward effect to the caster, then stops. The flight also
 * ends with no effect if the caster or the target fails the liveness check, or when
 * MAX_LIFETIME_TICKS is reached.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.HomingStepUtil;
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
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Mending Bolt — picks the nearest living entity found by
 * {@link SpellMakerUtil#findNearestLiving} and launches a {@link HomingStepUtil} particle
 * stream at it; on arrival it deals damage and grants the caster a configurable effect
 * (Regeneration by default). The bolt gives up after {@link #MAX_LIFETIME_TICKS} ticks.
 */
public class MendingBoltSpellTemplate implements SpellMakerTemplate {

    /**
     * At the default speed of 0.9, this allows about 144 blocks of path before the bolt is
     * dropped.
     */
    private static final int MAX_LIFETIME_TICKS = 160;

    @Override
    public String id() { return "mending_bolt"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.TARGET_REQUIRED; }

    @Override
    public String displayName() { return "Mending Bolt"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("boltParticle", "minecraft:happy_villager", "Bolt Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:holy", "School"),
                ParamDef.floatParam("acquireRange", 20.0f, "Enemy Acquire Range"),
                ParamDef.floatParam("speed", 0.9f, "Bolt Speed (blocks/tick)"),
                ParamDef.floatParam("turnStrength", 0.3f, "Turn Strength (0-1)"),
                ParamDef.floatParam("damage", 10.0f, "Damage"),
                ParamDef.mobEffectParam("healEffect", "minecraft:regeneration", "Reward Effect on Caster"),
                ParamDef.intParam("healEffectDurationTicks", 140, "Reward Effect Duration (ticks)"),
                ParamDef.intParam("healEffectAmplifier", 0, "Reward Effect Amplifier"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(), params.getFloat("acquireRange", 20.0f), caster);
        // With no target in range, the cast does nothing and gives no feedback.
        if (target == null) return;
        // The bolt starts at the caster's eye and heads along the caster's look direction, then
        // curves toward the target according to turnStrength.
        fly(level, caster, params, target, caster.m_146892_(), caster.m_20154_(), 0);
    }

    private void fly(ServerLevel level, LivingEntity caster, ParamValues params, LivingEntity target, Vec3 position, Vec3 heading, int ticksTraveled) {
        if (!caster.m_6084_() || !target.m_6084_() || ticksTraveled >= MAX_LIFETIME_TICKS) return;
        // The speed floor of 0.05 keeps the bolt moving. turnStrength is passed to the homing step
        // unclamped.
        double speed = Math.max(0.05f, params.getFloat("speed", 0.9f));
        float turnStrength = params.getFloat("turnStrength", 0.3f);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("boltParticle", "minecraft:happy_villager"));

        // The target point is read again on every tick, so the bolt follows a moving target.
        HomingStepUtil.Step step = HomingStepUtil.step(position, heading, target.m_146892_(), speed, turnStrength);
        if (particle != null) {
            SpellParticles.send(level, particle, step.position.f_82479_, step.position.f_82480_, step.position.f_82481_, 2, 0.03, 0.03, 0.03, 0.01);
        }
        if (step.arrived) {
            SpellMakerUtil.applyDamage(level, caster, caster, target,
                    params.getFloat("damage", 10.0f), params.getString("school", "irons_spellbooks:holy"), params);
            MobEffect effect = SpellMakerUtil.resolveMobEffect(params.getResourceLocation("healEffect", "minecraft:regeneration"));
            // If the effect id does not resolve, the target still takes the damage and the caster
            // gets nothing.
            if (effect != null) {
                caster.m_7292_(new MobEffectInstance(effect,
                        Math.max(1, params.getInt("healEffectDurationTicks", 140)),
                        Math.max(0, params.getInt("healEffectAmplifier", 0)), false, true));
            }
            return;
        }
        // The next call continues from the position and heading this step computed.
        DelayedTaskScheduler.schedule(() -> fly(level, caster, params, target, step.position, step.heading, ticksTraveled + 1), 1);
    }
}
