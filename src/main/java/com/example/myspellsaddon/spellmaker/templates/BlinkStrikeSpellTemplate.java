/*
 * Teleports the caster behind the nearest living entity found ahead of it and strikes that entity
 * for strike damage times the backstab multiplier. When nothing is found, the caster blinks
 * forward a set distance instead and deals no damage. cast chooses the target and landing point,
 * and blinkParticles draws bursts at the departure and arrival points before the caster is moved.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Melee blink strike:
 * - Acquire the nearest living target in range
 * - Teleport slightly behind it and strike with the backstab multiplier
 * - No valid target -> forward blink
 */
public class BlinkStrikeSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "blink_strike"; }
    @Override public TemplateCategory category() { return TemplateCategory.MELEE; }
    @Override public String displayName() { return "Blink Strike"; }

    /**
     * Keys and defaults here must match the ones cast reads.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:portal", "Blink Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("range", 14f, "Target Acquire Range"),
                ParamDef.floatParam("behindDistance", 1.5f, "How Far Behind the Target You Land"),
                ParamDef.floatParam("strikeDamage", 8f, "Strike Damage"),
                ParamDef.floatParam("backstabMultiplier", 2f, "Backstab Multiplier"),
                ParamDef.floatParam("blankBlink", 6f, "Forward Blink Distance With No Target"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:portal"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:portal"));
        // The position is captured before teleporting, so the departure burst is drawn where the
        // caster stood.
        Vec3 from = caster.m_20182_();
        // The search centre sits two blocks out from the eye along the look direction, which
        // favours what the caster faces; range is measured from that point, not from the caster.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level,
                caster.m_146892_().m_82549_(caster.m_20154_().m_82490_(2.0)),
                v.getFloat("range", 14f), caster);

        // With no target, the blink moves the caster along the look vector, including its
        // vertical part, and deals no damage. It stops half a block short of the first solid block
        // in its way, or stands the caster on the ground that it meets.
        if (target == null) {
            Vec3 to = SpellMakerUtil.clearLanding(level, caster, caster.m_20154_().m_82490_(v.getFloat("blankBlink", 6f)), 0.5);
            blinkParticles(level, v, particle, from, to);
            caster.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
            return;
        }
        // land behind the target relative to its facing direction
        Vec3 forwardFlat = new Vec3(target.m_20154_().f_82479_, 0.0, target.m_20154_().f_82481_);
        // A target looking nearly straight up or down has a near-zero flat vector that cannot be
        // normalised, so the +Z direction is used instead.
        Vec3 f = forwardFlat.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : forwardFlat.m_82541_();
        // Example: a target at (10, 64, 10) facing +X with behindDistance 1.5 gives a landing
        // point of (8.5, 64, 10).
        Vec3 dest = target.m_20182_().m_82546_(f.m_82490_(v.getFloat("behindDistance", 1.5f)));
        blinkParticles(level, v, particle, from, dest);
        caster.m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_);
        // The multiplier applies to every strike that has a target, whatever side the caster was
        // on before the jump; the defaults give 8 × 2 = 16 damage.
        SpellMakerUtil.applyDamage(level, caster, caster, target,
                v.getFloat("strikeDamage", 8f) * v.getFloat("backstabMultiplier", 2f),
                v.getString("school", "irons_spellbooks:ender"), v);
    }

    /**
     * Draws nothing when the particle id did not resolve; otherwise it draws one burst one block
     * above each end point.
     */
    private void blinkParticles(ServerLevel level, ParamValues v, ParticleOptions p, Vec3 from, Vec3 to) {
        if (p == null) return;
        SpellMakerUtil.sendParticleBurst(level, from.f_82479_, from.f_82480_ + 1.0, from.f_82481_, v, p);
        SpellMakerUtil.sendParticleBurst(level, to.f_82479_, to.f_82480_ + 1.0, to.f_82481_, v, p);
    }
}
