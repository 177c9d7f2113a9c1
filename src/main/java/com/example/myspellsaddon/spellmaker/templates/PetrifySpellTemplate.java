/*
 * Puts a configurable mob effect on the nearest living entity in range, at amplifier 0 with
 * particles shown, and deals no damage. Having no target or an effect id that does not resolve
 * ends the cast without doing anything. When the particle resolves, a burst is sent at the
 * target's mid-height.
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

/**
 * Needs a nearby target; the effect is the whole result of the cast.
 */
public class PetrifySpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "petrify"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.TARGET_REQUIRED; }

    @Override
    public String displayName() { return "Petrify"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:item_slime", "Particle"),
                ParamDef.floatParam("acquireRange", 16.0f, "Enemy Acquire Range"),
                ParamDef.mobEffectParam("effect", "myspellsaddon:frozen", "Lockdown Effect"),
                ParamDef.intParam("durationTicks", 60, "Duration (ticks)")));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:item_slime"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        float acquireRange = params.getFloat("acquireRange", 16.0f);
        // At least one tick, so a zero setting still applies the effect briefly.
        int durationTicks = Math.max(1, params.getInt("durationTicks", 60));
        MobEffect effect = SpellMakerUtil.resolveMobEffect(params.getResourceLocation("effect", "myspellsaddon:frozen"));
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:item_slime"));

        // The search is centered on the caster and bounded by acquireRange, with the caster passed
        // in to the search.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(), acquireRange, caster);
        // A null effect means the configured id did not resolve, so nothing is applied.
        if (target == null || effect == null) return;

        // Lock the nearest living target down with the chosen effect; no damage is dealt.
        target.m_7292_(new MobEffectInstance(effect, durationTicks, 0, false, true));
        // The burst is placed at half the target's height above its base.
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, target.m_20185_(),
                    target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(), params, particle);
        }
    }
}
