/*
 * Launches a HomingGrenadeProjectile whose damage, explosion radius and search radius grow
 * linearly with spell level. The three private formulas feed both the tooltip and the projectile
 * setters, so the displayed numbers and the cast values come from the same source. Spawning
 * happens only on the server, with a slower launch than the other grenade spells.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.entity.HomingGrenadeProjectile;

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

@AutoSpellConfig
public class HomingGrenadeSpell extends AbstractSpell {
    private final ResourceLocation spellId = new ResourceLocation("myspellsaddon", "homing_grenade");
    /**
     * Uncommon minimum rarity and a 14-second cooldown, lower than the other grenade spells in
     * this package.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.UNCOMMON)
            .setSchoolResource(SchoolRegistry.NATURE_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(14)
            .build();

    public HomingGrenadeSpell() {
        this.manaCostPerLevel = 6;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 0;
        this.castTime = 0;
        this.baseManaCost = 22;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        return List.of(
                Component.m_237110_("ui.myspellsaddon.grenade_damage", String.format("%.0f", getDamage(spellLevel))),
                Component.m_237110_("ui.myspellsaddon.grenade_radius", String.format("%.1f", getExplosionRadius(spellLevel))),
                Component.m_237110_("ui.myspellsaddon.homing_search_radius", String.format("%.0f", getSearchRadius(spellLevel)))
        );
    }

    @Override
    public DefaultConfig getDefaultConfig() {
        return defaultConfig;
    }

    @Override
    public ResourceLocation getSpellResource() {
        return spellId;
    }

    @Override
    public CastType getCastType() {
        return CastType.INSTANT;
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity caster, CastSource castSource, MagicData playerMagicData) {
        // Only a ServerLevel builds the grenade; other levels skip to super.onCast.
        if (level instanceof ServerLevel serverLevel) {
            HomingGrenadeProjectile grenade = new HomingGrenadeProjectile(level, caster);
            // The three setters are called before the grenade is placed and added, so it carries
            // the level-scaled values from the moment it enters the level.
            grenade.setDamage(getDamage(spellLevel));
            grenade.setExplosionRadius(getExplosionRadius(spellLevel));
            grenade.setSearchRadius(getSearchRadius(spellLevel));

            Vec3 direction = caster.m_20154_();
            Vec3 spawnPos = caster.m_146892_().m_82549_(direction.m_82490_(0.5));
            grenade.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
            // Uses 1.3f rather than the 1.4f the other grenade spells use, so this grenade is
            // launched more slowly.
            grenade.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 1.3f, 1.0f);
            // Added to the level only after its stats, position and launch are set.
            serverLevel.m_7967_(grenade);
        }
        super.onCast(level, spellLevel, caster, castSource, playerMagicData);
    }

    private float getDamage(int spellLevel) {
        // Linear in level starting from 14 at level 1; e.g. level 5 gives 14 + 4 * 2 = 22. Level 0
        // would give 12, since nothing clamps spellLevel.
        return 14.0f + (spellLevel - 1) * 2.0f;
    }

    private float getExplosionRadius(int spellLevel) {
        // Level 1 gives 3.0 and level 5 gives 3 + 4 * 0.3 = 4.2.
        return 3.0f + (spellLevel - 1) * 0.3f;
    }

    private double getSearchRadius(int spellLevel) {
        // Level 1 gives 8 and level 5 gives 8 + 4 * 1.5 = 14; odd levels give whole numbers, even
        // levels end in .5.
        return 8.0 + (spellLevel - 1) * 1.5;
    }
}
