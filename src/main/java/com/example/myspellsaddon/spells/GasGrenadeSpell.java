/*
 * Casts spawn one GasGrenadeProjectile on the server with an impact radius computed from
 * spellLevel. getImpactRadius feeds both onCast and the one tooltip line from getUniqueInfo, so
 * they cannot disagree. Unlike the other radius helpers here, it works in double rather than
 * float.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.entity.GasGrenadeProjectile;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.AutoSpellConfig;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Spell that throws a gas grenade whose cloud radius grows with level.
 */
@AutoSpellConfig
public class GasGrenadeSpell extends AbstractSpell {

    private final ResourceLocation spellId = new ResourceLocation("myspellsaddon", "gas_grenade");

    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.UNCOMMON)
            .setSchoolResource(SchoolRegistry.NATURE_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(14)
            .build();

    /**
     * Sets inherited AbstractSpell fields: base cost 22, 6 per level, castTime 0 to match INSTANT,
     * and spellPowerPerLevel 0.
     */
    public GasGrenadeSpell() {
        this.manaCostPerLevel = 6;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 0;
        this.castTime = 0;
        this.baseManaCost = 22;
    }

    /**
     * Returns a single line with the radius to one decimal in the default locale; at level 3 it
     * reads 4.5.
     */
    @Override
    public List<MutableComponent> getUniqueInfo(int level, LivingEntity caster) {
        return List.of(
                Component.m_237110_("ui.myspellsaddon.gas_grenade_radius", String.format("%.1f", getImpactRadius(level)))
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
        // Only a ServerLevel creates the grenade; other levels run just super.onCast.
        if (level instanceof ServerLevel serverLevel) {
            GasGrenadeProjectile projectile = new GasGrenadeProjectile(level, entity);
            // Level-dependent values are set before the entity is added to the level.
            projectile.setImpactRadius(getImpactRadius(spellLevel));
            Vec3 look = entity.m_20154_();
            Vec3 spawnPos = entity.m_146892_().m_82549_(look.m_82490_(0.5));
            projectile.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
            // Passes 1.3f here, like FlashbangGrenadeSpell; most other grenades pass 1.4f.
            projectile.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, 1.3f, 1.0f);
            // Added after the setter, placement and launch, so it enters the level with all of
            // them applied.
            serverLevel.m_7967_(projectile);
        }
        // Runs on every call, whether or not a projectile was spawned.
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    /**
     * Adds 0.5 per level from 3.0: level 1 gives 3.5 and level 5 gives 5.5. Both values are exact
     * in double.
     */
    private double getImpactRadius(int level) {
        return 3.0 + 0.5 * level;
    }
}
