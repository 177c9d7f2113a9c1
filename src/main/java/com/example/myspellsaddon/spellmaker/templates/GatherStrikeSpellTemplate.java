/*
 * Runs a two-phase combo. A self-rescheduling pull loop drags targets around the caster toward the
 * caster once per tick, then hands off to a single strike centred on wherever the caster stands at
 * that moment. The whole spell is driven by gatherTick, which runs once per scheduler tick,
 * carrying its own counter and the same ParamValues forward through each scheduled call. The
 * strike runs only when that counter reaches the pull duration.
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * "Gather & Strike" — a two-beat template. First a radial pull drags nearby targets toward the
 * caster each tick (optionally dealing light damage). When the pull ends, a strike hits every
 * target around the caster and leaves them "Knocked Down" (Slowness + Weakness).
 */
public class GatherStrikeSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "gather_strike";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.COMBO;
    }

    @Override
    public String displayName() {
        return "Gather & Strike";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("gatherParticle", "minecraft:portal", "Gather Particle"),
                ParamDef.particleParam("strikeParticle", "minecraft:sweep_attack", "Strike Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),

                // Phase 1: pull.
                ParamDef.floatParam("gatherRadius", 6f, "Gather Radius Around the Caster"),
                ParamDef.intParam("gatherDurationTicks", 12, "How Long the Pull Lasts (ticks)"),
                ParamDef.floatParam("gatherStrength", 0.25f, "Pull Strength Per Tick"),
                ParamDef.floatParam("gatherDamagePerTick", 0.5f, "Light Damage Per Tick During the Pull (0 = pure setup, no damage)"),

                // Phase 2: strike.
                ParamDef.floatParam("strikeRadius", 3.5f, "Strike Radius on the Follow-Up Hit"),
                ParamDef.floatParam("strikeDamage", 22.0f, "Guaranteed Follow-Up Strike Damage"),
                ParamDef.intParam("knockdownDurationTicks", 50, "\"Knocked Down\" (Slowness + Weakness) Duration on the Struck Targets"),
                ParamDef.intParam("knockdownAmplifier", 4, "\"Knocked Down\" Slowness Amplifier"),

                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        // The duration is clamped to at least 1, so zero or negative values still give one pull
        // tick before the strike. With the default 12, ticks 0–11 pull and the call for tick 12
        // strikes.
        gatherTick(level, caster, p, 0, Math.max(1, p.getInt("gatherDurationTicks", 12)));
    }

    private void gatherTick(ServerLevel level, LivingEntity caster, ParamValues p, int tick, int totalTicks) {
        // Each step schedules the next, so failing the m_6084_ check ends the whole chain and no
        // strike happens.
        if (!caster.m_6084_()) return;
        if (tick >= totalTicks) {
            strike(level, caster, p);
            return;
        }

        float radius = p.getFloat("gatherRadius", 6f);
        float strength = p.getFloat("gatherStrength", 0.25f);
        float damagePerTick = p.getFloat("gatherDamagePerTick", 0.5f);
        String school = p.getString("school", "irons_spellbooks:evocation");
        Vec3 center = caster.m_20182_();

        ParticleOptions gatherParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("gatherParticle", "minecraft:portal"));
        // Particles are sent only on even ticks, so a 12-tick pull gives 6 bursts (ticks 0, 2, …,
        // 10). Their spread is 0.3 of the radius, so radius 6 gives 1.8.
        if (gatherParticle != null && tick % 2 == 0) {
            SpellParticles.send(level, gatherParticle, center.f_82479_, center.f_82480_ + 0.5, center.f_82481_, 4, radius * 0.3, 0.3, radius * 0.3, 0.01);
        }

        List<LivingEntity> targets = SpellMakerUtil.gatherInRadius(level, center, radius, caster);
        for (LivingEntity target : targets) {
            Vec3 toCaster = center.m_82546_(target.m_20182_());
            // The 1.0e-4 bound on squared length (distance 0.01) skips a target sitting on the
            // caster's position, where the direction cannot be normalised. Such a target still
            // takes the tick damage below.
            if (toCaster.m_82556_() > 1.0e-4) {
                Vec3 pull = toCaster.m_82541_().m_82490_(strength);
                // The horizontal pull is full strength, but the vertical part is kept only when it
                // points up, and then scaled by 0.3, so targets above are not dragged down.
                // Example: unit direction (0.6, 0.8, 0) at strength 0.25 gives (0.15, 0.2, 0),
                // which adds 0.15 on x and 0.06 on y. Each tick's pull is added to the current
                // velocity, so it builds up over the phase.
                target.m_20256_(target.m_20184_().m_82520_(pull.f_82479_, Math.max(pull.f_82480_, 0) * 0.3, pull.f_82481_));
                target.f_19864_ = true;
            }
            // This damage is dealt on every pull tick, so the defaults (0.5 over 12 ticks) deal up
            // to 6 before the strike. Zero or negative skips the damage.
            if (damagePerTick > 0) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damagePerTick, school, p);
            }
        }

        DelayedTaskScheduler.schedule(() -> gatherTick(level, caster, p, tick + 1, totalTicks), 1);
    }

    /**
     * The strike re-gathers targets in its own radius around the caster's current position. That
     * radius is smaller than the pull radius by default (3.5 vs 6), so only targets already drawn
     * in are hit.
     */
    private void strike(ServerLevel level, LivingEntity caster, ParamValues p) {
        float radius = p.getFloat("strikeRadius", 3.5f);
        float damage = p.getFloat("strikeDamage", 22.0f);
        String school = p.getString("school", "irons_spellbooks:evocation");
        // Duration is clamped to at least 1 tick and the amplifier to at least 0, so bad parameter
        // values still produce valid effects.
        int knockdownTicks = Math.max(1, p.getInt("knockdownDurationTicks", 50));
        int knockdownAmp = Math.max(0, p.getInt("knockdownAmplifier", 4));
        Vec3 center = caster.m_20182_();

        ParticleOptions strikeParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("strikeParticle", "minecraft:sweep_attack"));
        if (strikeParticle != null) {
            SpellParticles.send(level, strikeParticle, center.f_82479_, center.f_82480_ + 0.5, center.f_82481_, 20, radius * 0.4, 0.3, radius * 0.4, 0.03);
        }

        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, p);
            // "Knocked Down": Slowness at the configured amplifier plus Weakness.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, knockdownTicks, knockdownAmp, false, true));
            // Weakness always uses amplifier 1, whatever knockdownAmplifier is set to, but it
            // shares the Slowness duration.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, knockdownTicks, 1, false, true));
        }
    }
}
