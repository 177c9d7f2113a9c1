/*
 * Strikes an area around the caster and then moves the caster backward. cast records the caster's
 * current position, shows a particle burst there, and damages every entity gathered within
 * strikeRadius, also giving each one a timed effect. It then builds a horizontal direction from
 * one of the caster's vectors scaled by −1, turns it into an offset of retreatDistance, and
 * teleports the caster to the landing point that clearLanding returns. Because the strike runs
 * before the move, it is centred on where the caster stood.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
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
 * Retreat Strike — burst of particles, damage and root everything around the caster's original
 * position, then teleport the caster backward relative to its facing.
 */
public class RetreatStrikeSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "retreat_strike"; }
    @Override public TemplateCategory category() { return TemplateCategory.MOVEMENT; }
    @Override public String displayName() { return "Retreat Strike"; }

    @Override
    public List<ParamDef> params() {
        var params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:sweep_attack", "Strike Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("retreatDistance", 6f, "How Far Backward the Caster Leaps"),
                ParamDef.floatParam("strikeRadius", 4f, "Strike Radius Around the Caster's ORIGINAL Position"),
                ParamDef.floatParam("damage", 12f, "Strike Damage"),
                ParamDef.intParam("rootDurationTicks", 50, "Root (Heavy Slowness) Duration on Struck Targets"),
                ParamDef.intParam("rootAmplifier", 4, "Root Slowness Amplifier"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        // One particle slot defaults to the same particle as the strike, and the burst below reads
        // its values.
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:sweep_attack"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // The position is captured before the teleport, so the particles and the strike stay at
        // the starting spot.
        Vec3 origin = caster.m_20182_();
        float strikeRadius = values.getFloat("strikeRadius", 4f);
        float damage = values.getFloat("damage", 12f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        // The duration is at least one tick and the amplifier at least zero, so negative settings
        // are raised to those limits.
        int root = Math.max(1, values.getInt("rootDurationTicks", 50));
        int amp = Math.max(0, values.getInt("rootAmplifier", 4));

        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:sweep_attack"));
        if (particle != null) {
            // The burst sits 0.5 above the origin, and what it emits is driven by the values
            // passed in.
            SpellMakerUtil.sendParticleBurst(level, origin.f_82479_, origin.f_82480_ + 0.5, origin.f_82481_, values, particle);
        }

        for (LivingEntity victim : SpellMakerUtil.gatherInRadius(level, origin, strikeRadius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, victim, damage, school, values);
            // The effect lasts root ticks at level amp, created as non-ambient and with visible
            // particles. With the defaults, that is 50 ticks at amplifier 4.
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, root, amp, false, true));
        }

        // Leap backward from the original position, flattened to the horizontal plane.
        Vec3 back = caster.m_20154_().m_82490_(-1);
        // Dropping the vertical part keeps the move horizontal even when the vector points up or
        // down.
        Vec3 backFlat = new Vec3(back.f_82479_, 0, back.f_82481_);
        // When the horizontal part is almost zero (squared length under 0.0001), a fixed (0, 0,
        // −1) replaces it, so the caster still moves the full retreatDistance.
        Vec3 direction = backFlat.m_82556_() < 1.0E-4 ? new Vec3(0, 0, -1) : backFlat.m_82541_();
        // The destination keeps the original height. The leap stops half a block short of the first
        // solid block in its way, or stands the caster on the ground that it meets.
        Vec3 destination = SpellMakerUtil.clearLanding(level, caster,
                direction.m_82490_(values.getFloat("retreatDistance", 6f)), 0.5);
        caster.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
        caster.f_19864_ = true;
    }
}
