/*
 * Applies up to two mob effects to the caster, then shows a particle burst on them. If a
 * bound-spell override does not take the cast, the primary effect is applied when its id resolves,
 * and the secondary only when secondaryEnabled is set and its id resolves. An id that does not
 * resolve is skipped without error.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Support: grants the caster one or two potion effects at once (optional second slot).
 * - Params:
 *   - primaryEffect: ResourceLocation — First effect
 *   - primaryDurationTicks: int — Duration
 *   - primaryAmplifier: int — Strength
 *   - secondaryEnabled: bool — Gates the second effect
 *   - secondaryEffect: ResourceLocation — Second effect
 *   - secondaryDurationTicks: int — Second duration
 *   - secondaryAmplifier: int — Second strength
 *   - particle: ResourceLocation — Burst shown on the caster
 *   - From SpellMakerUtil.particleSlotParams(1, "minecraft:enchant")
 *   - From SpellMakerUtil.spellOnlyParams()
 */
public class WeaponBuffSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "weapon_buff";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUPPORT;
    }

    @Override
    public String displayName() {
        return "Weapon Buff";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:enchant", "Particle"),
                ParamDef.mobEffectParam("primaryEffect", "minecraft:strength", "Primary Effect"),
                ParamDef.intParam("primaryDurationTicks", 600, "Primary Duration (ticks)"),
                ParamDef.intParam("primaryAmplifier", 0, "Primary Amplifier"),
                ParamDef.boolParam("secondaryEnabled", false, "Secondary Effect Enabled"),
                ParamDef.mobEffectParam("secondaryEffect", "minecraft:haste", "Secondary Effect"),
                ParamDef.intParam("secondaryDurationTicks", 600, "Secondary Duration (ticks)"),
                ParamDef.intParam("secondaryAmplifier", 0, "Secondary Amplifier")
        ));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:enchant"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the override handles the cast, no effect and no burst are applied.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        var particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:enchant"));

        var primary = SpellMakerUtil.resolveMobEffect(values.getResourceLocation("primaryEffect", "minecraft:strength"));
        if (primary != null) {
            // Duration is floored at 1 tick and amplifier at 0: a duration of 0 becomes 1, and an
            // amplifier of -3 becomes 0.
            int duration = Math.max(1, values.getInt("primaryDurationTicks", 600));
            int amplifier = Math.max(0, values.getInt("primaryAmplifier", 0));
            // The two flags make the effect non-ambient with its particles visible.
            caster.m_7292_(new MobEffectInstance(primary, duration, amplifier, false, true));
        }
        // The secondary settings are read only when this flag is true, so a disabled slot never
        // resolves its effect.
        if (values.getBoolean("secondaryEnabled", false)) {
            var secondary = SpellMakerUtil.resolveMobEffect(values.getResourceLocation("secondaryEffect", "minecraft:haste"));
            if (secondary != null) {
                int duration = Math.max(1, values.getInt("secondaryDurationTicks", 600));
                int amplifier = Math.max(0, values.getInt("secondaryAmplifier", 0));
                // Same clamps and flags as the primary; if both slots name one effect, it is added
                // twice in a row, primary first.
                caster.m_7292_(new MobEffectInstance(secondary, duration, amplifier, false, true));
            }
        }
        // The burst is centred one block above the caster's position and is sent even when neither
        // effect resolved.
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, caster.m_20185_(), caster.m_20186_() + 1.0, caster.m_20189_(), values, particle);
        }
    }
}
