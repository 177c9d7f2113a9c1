/*
 * Spawns a GravityWellGrenadeProjectile on the server when this instant spell is cast, starting it
 * just off the caster and launching it along the caster's direction vector. The DefaultConfig sets
 * rare rarity, the NATURE school, five levels and a 15-second cooldown, and the constructor sets
 * 27 base mana plus 7 per level. The tooltip shows a fixed damage value and radius that do not
 * depend on spell level.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.entity.GravityWellGrenadeProjectile;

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
public class GravityWellGrenadeSpell extends AbstractSpell {
    private final ResourceLocation spellId = new ResourceLocation("myspellsaddon", "gravity_well_grenade");
    /**
     * One config object per instance, returned unchanged by getDefaultConfig.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.RARE)
            .setSchoolResource(SchoolRegistry.NATURE_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(15)
            .build();

    public GravityWellGrenadeSpell() {
        this.manaCostPerLevel = 7;
        this.baseSpellPower = 1;
        // A per-level increase of 0 keeps spell power at 1 for every level.
        this.spellPowerPerLevel = 0;
        this.castTime = 0;
        this.baseManaCost = 27;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // The strings 30 and 5 are hard-coded translation arguments; they ignore spellLevel and
        // are not read from the projectile, so they must be kept in step with it by hand.
        return List.of(
            Component.m_237110_("ui.myspellsaddon.gravity_well_damage", "30"),
            Component.m_237110_("ui.myspellsaddon.gravity_well_radius", "5")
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
        // Spawning only happens for a ServerLevel; other levels skip straight to super.onCast.
        if (level instanceof ServerLevel serverLevel) {
            GravityWellGrenadeProjectile grenade = new GravityWellGrenadeProjectile(level, caster);
            Vec3 direction = caster.m_20154_();
            // The start point combines the caster's m_146892_ vector with direction and a 0.5
            // factor, so it follows the caster's facing at cast time.
            Vec3 spawnPos = caster.m_146892_().m_82549_(direction.m_82490_(0.5));
            grenade.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
            // Launched with the same 1.4f and 1.0f arguments as the gatling, hammer and helix
            // spells.
            grenade.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 1.4f, 1.0f);
            // Added to the level only after position and launch have been set on the grenade.
            serverLevel.m_7967_(grenade);
        }
        // Kept outside the server check so the base cast handling always runs.
        super.onCast(level, spellLevel, caster, castSource, playerMagicData);
    }
}
