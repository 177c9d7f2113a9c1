/*
 * Heals, applies an effect, or does both to every living entity in a box around the caster. cast
 * reads and clamps its parameters, sends one particle burst at the caster and then applies the
 * heal and effect to each entity the box query returns.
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
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

// Instantly heals, applies an effect (a pure buff when no heal amount is set), or both,
// to every living entity around the caster.
public class HealSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "heal";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUPPORT;
    }

    @Override
    public String displayName() {
        return "Heal";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:heart", "Particle"),
            ParamDef.floatParam("healAmount", 8.0f, "Heal Amount"),
            ParamDef.floatParam("radius", 5.0f, "Radius"),
            ParamDef.mobEffectParam("effect", "minecraft:regeneration", "Effect (optional)"),
            ParamDef.intParam("effectDurationTicks", 100, "Effect Duration (ticks)"),
            ParamDef.intParam("effectAmplifier", 0, "Effect Amplifier")
        ));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:heart"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    // Radius-based: heals and/or buffs every living entity within radius of the caster
    // (including the caster and any ally).
    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        float healAmount = params.getFloat("healAmount", 8.0f);
        float radius = params.getFloat("radius", 5.0f);
        // The effect may resolve to null, in which case targets are only healed.
        MobEffect effect = SpellMakerUtil.resolveMobEffect(params.getResourceLocation("effect", "minecraft:regeneration"));
        // Duration is floored at 1 and amplifier at 0, so an amplifier of -3 becomes 0.
        int effectDurationTicks = Math.max(1, params.getInt("effectDurationTicks", 100));
        int effectAmplifier = Math.max(0, params.getInt("effectAmplifier", 0));
        // A particle that fails to resolve skips the burst without stopping the heal.
        ParticleOptions impactParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:heart"));

        double cx = caster.m_20185_(), cy = caster.m_20186_(), cz = caster.m_20189_();
        if (impactParticle != null) SpellMakerUtil.sendParticleBurst(level, cx, cy + 1.0D, cz, params, impactParticle);

        // The area is an axis-aligned cube, not a sphere: a radius of 5 gives a 10 by 10 by 10
        // box, so corner entities beyond 5 blocks are still reached.
        AABB area = new AABB(
            cx - radius, cy - radius, cz - radius, cx + radius, cy + radius, cz + radius);
        // Only entities passing m_6084_ are kept; the caster lies inside its own box, and no
        // friend-or-foe filter is applied, so hostile mobs are healed too.
        List<LivingEntity> affected = level.m_6443_(LivingEntity.class, area, LivingEntity::m_6084_);
        for (LivingEntity target : affected) {
            // Any heal amount of zero or below skips healing entirely rather than damaging.
            if (healAmount > 0.0f) target.m_5634_(healAmount);
            // The effect is applied with ambient false and visible true.
            if (effect != null) target.m_7292_(new MobEffectInstance(effect, effectDurationTicks, effectAmplifier, false, true));
        }
    }
}
