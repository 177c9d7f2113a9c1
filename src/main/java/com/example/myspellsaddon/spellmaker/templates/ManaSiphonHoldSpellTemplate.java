/*
 * Declares a continuous beam spell whose cast acts on one entity along a line in front of the
 * caster. cast builds origin and end from castOrigin, the caster's m_20154_ vector, spawnOffset
 * and range. It then asks gatherAlongLine for the entities within thickness of that line and takes
 * the first one. It draws the beam to that target, damages it, applies the siphon effect to it and
 * gives the caster a buff. Nothing is stored between calls; castType and maxHoldTicks describe how
 * the spell is held.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import io.redspace.ironsspellbooks.api.spells.CastType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Mana Siphon — a HOLD_TO_CAST beam: each pulse damages the first entity
 * along the beam, applies a configurable effect to it and grants the caster
 * a configurable buff.
 *
 * <p>Uses {@link CastType#CONTINUOUS} for up to {@link #maxHoldTicks()}.</p>
 */
public class ManaSiphonHoldSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "mana_siphon_hold";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.HOLD_TO_CAST;
    }

    @Override
    public String displayName() {
        return "Mana Siphon (Hold to Cast)";
    }

    /**
     * CONTINUOUS pairs with the maxHoldTicks below. cast keeps no hold state, so each call stands
     * on its own.
     */
    @Override
    public CastType castType() {
        return CastType.CONTINUOUS;
    }

    @Override
    public int maxHoldTicks() {
        return 200;   // 10 seconds of held beam max
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.particleParam("beamParticle", "minecraft:witch", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),
                ParamDef.floatParam("range", 10.0f, "Beam Range"),
                ParamDef.floatParam("thickness", 0.5f, "Beam Collision Thickness"),
                ParamDef.floatParam("spawnOffset", 0.6f,
                        "Blocks Ahead of the Caster's Eyes the Beam Starts"),
                ParamDef.floatParam("damagePerPulse", 1.0f,
                        "Damage Per Pulse (fired roughly every 10 ticks while held)"),
                ParamDef.mobEffectParam("siphonEffect", "minecraft:weakness",
                        "Effect Applied to the Drained Target"),
                ParamDef.intParam("siphonAmplifier", 0, "Siphoned Debuff Amplifier"),
                ParamDef.mobEffectParam("casterBuff", "minecraft:regeneration",
                        "Effect Granted to the Caster"),
                ParamDef.intParam("casterBuffAmplifier", 0, "Caster Buff Amplifier"),
                ParamDef.intParam("effectDurationTicks", 40,
                        "Effect Duration Per Pulse (ticks)")));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        Vec3 direction = caster.m_20154_();
        float spawnOffset = p.getFloat("spawnOffset", 0.6f);
        // The origin is pushed spawnOffset along direction from castOrigin, and end lies range
        // further on. With the defaults, the line spans from 0.6 to 10.6 direction-lengths past
        // castOrigin.
        Vec3 origin = SpellMakerUtil.castOrigin(caster).m_82549_(direction.m_82490_(spawnOffset));
        Vec3 end = origin.m_82549_(direction.m_82490_(p.getFloat("range", 10f)));
        // Thickness below 0.1 is raised to 0.1, so a setting of 0 or less still gives
        // gatherAlongLine a positive width.
        float thickness = Math.max(0.1f, p.getFloat("thickness", 0.5f));

        String school = p.getString("school", "irons_spellbooks:eldritch");
        float damagePerPulse = p.getFloat("damagePerPulse", 1.0f);
        // A single duration of at least 1 tick is used for both the target's effect and the
        // caster's buff.
        int effectDuration = Math.max(1, p.getInt("effectDurationTicks", 40));

        List<LivingEntity> tracked = SpellMakerUtil.gatherAlongLine(level, origin, end, caster, thickness);
        // Returning here also withholds the caster buff, so a beam that hits no one grants the
        // caster nothing.
        if (tracked.isEmpty()) return;   // nothing in the beam this pulse

        // Only element 0 of the gathered list is affected; any other entities on the line are
        // ignored on this call.
        LivingEntity target = tracked.get(0);
        ParticleOptions beamParticle = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("beamParticle", "minecraft:witch"));
        if (beamParticle != null) {
            // The particle line stops at the target's mid-height rather than at end, and it is
            // skipped when beamParticle does not resolve.
            SpellMakerUtil.spawnParticleLine(level, beamParticle, origin,
                    target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0), 8);
        }

        // Damage is applied before either effect, and the effects are applied afterwards without
        // checking the damage call.
        SpellMakerUtil.applyDamage(level, caster, caster, target, damagePerPulse, school, p);

        MobEffect siphonEffect = SpellMakerUtil.resolveMobEffect(
                p.getResourceLocation("siphonEffect", "minecraft:weakness"));
        if (siphonEffect != null) {
            // The amplifier is floored at 0. The last two constructor arguments make the effect
            // non-ambient and show its particles.
            int amp = Math.max(0, p.getInt("siphonAmplifier", 0));
            target.m_7292_(new MobEffectInstance(siphonEffect, effectDuration, amp, false, true));
        }

        MobEffect casterBuff = SpellMakerUtil.resolveMobEffect(
                p.getResourceLocation("casterBuff", "minecraft:regeneration"));
        // The buff is resolved independently, so a null buff still leaves the target's damage and
        // debuff in place.
        if (casterBuff != null) {
            int amp = Math.max(0, p.getInt("casterBuffAmplifier", 0));
            caster.m_7292_(new MobEffectInstance(casterBuff, effectDuration, amp, false, true));
        }
    }
}
