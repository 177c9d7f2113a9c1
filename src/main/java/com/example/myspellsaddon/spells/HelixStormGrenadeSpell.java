/*
 * Spawns a HelixStormGrenadeProjectile on the server when this instant spell is cast, placing it
 * just off the caster and launching it along the caster's direction vector. Its DefaultConfig
 * fixes rare rarity, the NATURE school, five levels and a 22-second cooldown, with 30 base mana
 * plus 7 per level set in the constructor. The single tooltip line shows a fixed damage value.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.entity.HelixStormGrenadeProjectile;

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
public class HelixStormGrenadeSpell extends AbstractSpell {
    private final ResourceLocation spellId = new ResourceLocation("myspellsaddon", "helix_storm_grenade");
    /**
     * A single config object per instance, which getDefaultConfig hands back unchanged.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.RARE)
            .setSchoolResource(SchoolRegistry.NATURE_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(22)
            .build();

    public HelixStormGrenadeSpell() {
        this.manaCostPerLevel = 7;
        this.baseSpellPower = 1;
        // With a per-level increase of 0, spell power stays at 1 whatever the level.
        this.spellPowerPerLevel = 0;
        this.castTime = 0;
        this.baseManaCost = 30;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // The 25 is a literal translation argument that ignores spellLevel and the projectile, so
        // it must be updated by hand if the projectile's damage changes.
        return List.of(
            Component.m_237110_("ui.myspellsaddon.helix_storm_damage", "25")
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
        // Projectile creation is limited to a ServerLevel; other levels go straight to
        // super.onCast.
        if (level instanceof ServerLevel serverLevel) {
            HelixStormGrenadeProjectile grenade = new HelixStormGrenadeProjectile(level, caster);
            Vec3 direction = caster.m_20154_();
            // The start point is built from the caster's m_146892_ vector, direction and a 0.5
            // factor, so it tracks the caster's facing when cast.
            Vec3 spawnPos = caster.m_146892_().m_82549_(direction.m_82490_(0.5));
            grenade.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
            // Same 1.4f and 1.0f launch arguments as the gatling, gravity well and hammer spells.
            grenade.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 1.4f, 1.0f);
            // Handed to the level only once position and launch are set.
            serverLevel.m_7967_(grenade);
        }
        // Runs the base cast handling for every level type, after any spawning.
        super.onCast(level, spellLevel, caster, castSource, playerMagicData);
    }
}
