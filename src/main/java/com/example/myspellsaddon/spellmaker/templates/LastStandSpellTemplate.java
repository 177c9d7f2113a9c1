/*
 * Heals the caster by an amount that grows with missing health and shows a particle burst. If the
 * caster's health fraction was at or below desperationFraction, it also pushes nearby entities
 * outward and grants Resistance. Both health readings are taken before the heal, so the
 * desperation test uses the health the caster had when casting.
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
 * A self-only cast: heals the caster for
 * {@code baseHeal + bonusHealPerMissingHalf * (missing health)}, so the more
 * hurt they are, the bigger the heal. If the caster's health fraction is at or
 * below {@code desperationFraction}, the full response also triggers: an
 * outward knockback around the caster and a brief Resistance buff.
 */
public class LastStandSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "last_stand";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUPPORT;
    }

    @Override
    public String displayName() {
        return "Last Stand";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:heart", "Particle"),
                ParamDef.floatParam("baseHeal", 2f, "Base Heal (half-hearts)"),
                ParamDef.floatParam("bonusHealPerMissingHalf", 0.5f, "Extra Heal Per Half-Heart Missing"),
                ParamDef.floatParam("desperationFraction", 0.35f, "Health Fraction That Triggers the Full Response"),
                ParamDef.floatParam("novaRadius", 4f, "Emergency Knockback Radius"),
                ParamDef.floatParam("novaKnockback", 1f, "Emergency Knockback Strength"),
                ParamDef.intParam("resistTicks", 100, "Resistance Duration on the Full Response"),
                ParamDef.intParam("resistAmplifier", 1, "Resistance Amplifier")));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:heart"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // A successful bound-spell override replaces the entire cast.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        // Both values are read before m_5634_, so the heal amount and the desperation test are
        // based on pre-heal health.
        float maxHealth = caster.m_21233_();
        float currentHealth = caster.m_21223_();
        // Clamped at 0 so that current health above max cannot shrink the heal.
        float missingHealth = Math.max(0f, maxHealth - currentHealth);
        // Example with the defaults: max 20 and current 6 gives missing 14, so heal = 2 + 14 * 0.5
        // = 9.
        float heal = p.getFloat("baseHeal", 2f) + missingHealth * p.getFloat("bonusHealPerMissingHalf", 0.5f);
        caster.m_5634_(heal);

        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:heart"));
        // resolveParticle can yield null for an unresolvable id. In that case only the burst is
        // skipped; the heal has already been applied.
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, caster.m_20185_(), caster.m_20186_() + 1.0, caster.m_20189_(), p, particle);
        }

        // maxHealth > 0 guards the division. Continuing the example, 6 / 20 = 0.3 is at or below
        // 0.35, so the full response fires even though the 9-point heal already landed.
        boolean desperate = maxHealth > 0 && currentHealth / maxHealth
                <= p.getFloat("desperationFraction", 0.35f);
        if (!desperate) return;

        float radius = p.getFloat("novaRadius", 4f);
        float knockback = p.getFloat("novaKnockback", 1f);
        // Each gathered entity gets an outward push added to its existing motion instead of having
        // its motion replaced.
        for (LivingEntity victim : SpellMakerUtil.gatherInRadius(level, caster.m_20182_(), radius, caster)) {
            Vec3 away = victim.m_20182_().m_82546_(caster.m_20182_());
            // An entity almost exactly on the caster (squared distance under 1e-4) cannot be
            // normalised, so it gets direction (0, 0.3, 0), which means no horizontal push.
            Vec3 direction = away.m_82556_() < 1.0E-4 ? new Vec3(0, 0.3, 0) : away.m_82541_();
            // The horizontal push scales the direction by knockback, while the vertical part is a
            // fixed 0.3 * knockback. For example, knockback 1 adds 0.3 upward regardless of
            // direction.
            victim.m_20256_(victim.m_20184_().m_82520_(direction.f_82479_ * knockback, 0.3 * knockback,
                    direction.f_82481_ * knockback));
            victim.f_19864_ = true;
        }
        // Resistance is only reached in the desperate branch. Duration is clamped to at least 1
        // tick and the amplifier to at least 0.
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19606_,
                Math.max(1, p.getInt("resistTicks", 100)),
                Math.max(0, p.getInt("resistAmplifier", 1)), false, true));
    }
}
