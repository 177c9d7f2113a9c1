/*
 * Gives the caster a timed shield: after an optional bound-spell override, cast reads the absorb
 * fraction and mana cost, switches MagicalShieldManager on for the caster, shows an optional
 * activation burst and schedules MagicalShieldManager.deactivate through DelayedTaskScheduler. The
 * on/off state lives in MagicalShieldManager, so activate must run before the delayed deactivate
 * can undo it. params() declares the keys that cast reads back, with the same defaults.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.entity.ai.MagicalShieldManager;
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

/**
 * Magical Shield — grants the caster a temporary barrier that absorbs a
 * configurable fraction of every incoming hit, paying for the prevented
 * damage with mana.
 *
 * <p>Cast activates {@link MagicalShieldManager} for the caster and schedules
 * its deactivation after {@code shieldDurationTicks}.</p>
 */
public class MagicalShieldSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "magical_shield";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.DEFENSE;
    }

    @Override
    public String displayName() {
        return "Magical Shield";
    }

    @Override
    public List<ParamDef> params() {
        // The defaults declared here match the fallback values passed to the getFloat, getInt and
        // getResourceLocation calls in cast.
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:enchant",
                        "Activation Particle"),
                ParamDef.intParam("shieldDurationTicks", 100,
                        "Shield Duration (ticks)"),
                ParamDef.floatParam("absorbPercent", 0.5f,
                        "Fraction of Each Hit Prevented, Mana Permitting (0.5 = 50%)"),
                ParamDef.floatParam("manaCostPerDamage", 1.0f,
                        "Mana Spent Per Point of Damage Prevented")));
        // One extra particle slot for the activation burst
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:enchant"));
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // When the override handles the cast, the method returns before activate, so no shield is
        // raised and no deactivation is scheduled.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        // absorbPercent and manaCostPerDamage are handed to the manager unclamped.
        float absorbPercent = p.getFloat("absorbPercent", 0.5f);
        float manaCostPerDamage = p.getFloat("manaCostPerDamage", 1.0f);
        // A duration of 0 or less is raised to 1, so deactivation is still scheduled one tick
        // later rather than with a non-positive delay.
        int durationTicks = Math.max(1, p.getInt("shieldDurationTicks", 100));

        MagicalShieldManager.activate(caster, absorbPercent, manaCostPerDamage);

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("particle", "minecraft:enchant"));
        // A particle id that resolves to null skips only the burst, because the shield is already
        // active at this point.
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level,
                    caster.m_20185_(),
                    caster.m_20186_() + caster.m_20206_() * 0.5,
                    caster.m_20189_(), p, particle);
        }

        // This is scheduled last. The lambda captures this caster and calls deactivate for that
        // entity after durationTicks, which is 100 by default.
        DelayedTaskScheduler.schedule(() -> MagicalShieldManager.deactivate(caster), durationTicks);
    }
}
