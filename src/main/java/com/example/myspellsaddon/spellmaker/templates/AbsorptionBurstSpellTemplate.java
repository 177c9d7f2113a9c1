/*
 * Builds a self-buff spell: params() declares the editable settings and their defaults, and cast()
 * reads them back by the same keys. cast() puts a fixed primary effect and an optional secondary
 * effect on the caster, then plays a particle burst. A bound-spell override is checked first and
 * can take over the whole cast.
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
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

public class AbsorptionBurstSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() { return "absorption_burst"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.SUPPORT; }

    @Override
    public String displayName() { return "Absorption Burst"; }

    @Override
    public List<ParamDef> params() {
        // Keys and defaults here are repeated as fallbacks in cast(), so a change on one side must
        // be mirrored on the other.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:totem_of_undying", "Particle"),
                ParamDef.intParam("absorptionAmplifier", 1, "Absorption Amplifier (0 = 1 shield heart)"),
                ParamDef.intParam("absorptionDurationTicks", 200, "Absorption Duration (ticks)"),
                ParamDef.mobEffectParam("secondaryEffect", "minecraft:resistance", "Secondary Effect (optional)"),
                ParamDef.intParam("secondaryDurationTicks", 100, "Secondary Effect Duration (ticks)"),
                ParamDef.intParam("secondaryAmplifier", 0, "Secondary Effect Amplifier")
        ));
        // The ArrayList copy is needed because List.of is immutable and the shared particle-slot
        // params are appended to it.
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:totem_of_undying"));
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues values) {
        // When the override handles the cast, no effects or particles are applied.
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, values)) return;
        // A negative amplifier clamps to 0 and a duration below 1 tick clamps to 1, so -3 becomes
        // 0 and 0 ticks becomes 1.
        int amplifier = java.lang.Math.max(0, values.getInt("absorptionAmplifier", 1));
        int duration = java.lang.Math.max(1, values.getInt("absorptionDurationTicks", 200));
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19617_, duration, amplifier, false, true));

        MobEffect secondary = SpellMakerUtil.resolveMobEffect(values.getResourceLocation("secondaryEffect", "minecraft:resistance"));
        // An unresolved effect id yields null and skips only the secondary effect; the primary
        // effect is already applied.
        if (secondary != null) {
            int secondaryDuration = java.lang.Math.max(1, values.getInt("secondaryDurationTicks", 100));
            int secondaryAmplifier = java.lang.Math.max(0, values.getInt("secondaryAmplifier", 0));
            entity.m_7292_(new MobEffectInstance(secondary, secondaryDuration, secondaryAmplifier, false, true));
        }

        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:totem_of_undying"));
        if (particle != null) {
            // The burst is centred at half the m_20206_ value above m_20186_, so a value of 1.8 at
            // 64 gives 64.9.
            SpellMakerUtil.sendParticleBurst(level, entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.5, entity.m_20189_(), values, particle);
        }
    }
}
