/*
 * Defines an instant nature spell that, on the server, surrounds the caster with smoke particles
 * and applies two effects to every other living entity nearby that passes a line-of-sight check
 * from the caster. No projectile is involved: the radius and effect duration come from the level
 * formulas at the bottom, which getUniqueInfo also displays. The caster is excluded from the
 * targets, and the inherited onCast runs afterwards on both sides.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.registry.ModParticles;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.AutoSpellConfig;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.api.util.Utils;

import java.util.List;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

@AutoSpellConfig
public class SmokeScreenSpell extends AbstractSpell {

    private final ResourceLocation spellId =
            new ResourceLocation("myspellsaddon", "smoke_screen");

    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.COMMON)
            .setSchoolResource(SchoolRegistry.NATURE_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(12)
            .build();

    public SmokeScreenSpell() {
        this.manaCostPerLevel = 5;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 0;
        this.castTime = 0;
        this.baseManaCost = 20;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int level, LivingEntity caster) {
        // Ticks are divided by 20 to show seconds: level 1 gives 120 ticks, shown as 6.0.
        return List.of(
                Component.m_237110_("ui.myspellsaddon.blind_duration",
                        String.format("%.1f", getBlindDuration(level) / 20f)),
                Component.m_237110_("ui.myspellsaddon.blind_radius",
                        String.format("%.1f", getRadius(level)))
        );
    }

    @Override
    public DefaultConfig getDefaultConfig() { return defaultConfig; }

    @Override
    public ResourceLocation getSpellResource() { return spellId; }

    @Override
    public CastType getCastType() { return CastType.INSTANT; }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity,
                       CastSource castSource, MagicData playerMagicData) {
        if (level instanceof ServerLevel serverLevel) {
            double radius = getRadius(spellLevel);
            int blindDuration = getBlindDuration(spellLevel);

            // The cast spawns 45 particles at every level, so a larger radius spreads the same
            // number more thinly.
            for (int i = 0; i < 45; i++) {
                // Horizontal offsets are shifted by 0.5 and multiplied by twice the radius so the
                // smoke spans the width of the affected area. The vertical offset is not shifted
                // and is scaled by 2.5 instead.
                double dx = (level.f_46441_.m_188500_() - 0.5) * radius * 2;
                double dy = level.f_46441_.m_188500_() * 2.5;
                double dz = (level.f_46441_.m_188500_() - 0.5) * radius * 2;
                serverLevel.m_8767_((SimpleParticleType) ModParticles.CUSTOM_SMOKE.get(),
                        entity.m_20185_() + dx,
                        entity.m_20186_() + dy,
                        entity.m_20189_() + dz,
                        1, 0, 0.02, 0, 0.01);
            }

            // range is an axis-aligned box, so entities near its corners are reached even though
            // they lie farther than radius from the caster horizontally.
            AABB range = entity.m_20191_().m_82400_(radius);
            // The predicate drops the caster and any entity that fails Utils.hasLineOfSight from
            // the caster, so only visible neighbours receive the effects.
            List<LivingEntity> targets = level.m_6443_(
                    LivingEntity.class,
                    range,
                    e -> e != entity && Utils.hasLineOfSight(level, entity, e, true)
            );

            for (LivingEntity target : targets) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, blindDuration, 0, false, true));
                // Both effects share blindDuration; this second one uses amplifier 1, one step
                // above the first.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, blindDuration, 1, false, true));
            }
        }
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    private double getRadius(int level) {
        // The radius grows by a whole block per level: 5 at level 1, 9 at level 5.
        return 4.0 + level;
    }

    private int getBlindDuration(int level) {
        // This works out to 100 plus 20 per level: 120 ticks at level 1, 200 at level 5.
        return 60 + level * 20 + 40;
    }
}
