/*
 * Implements a rare nature-school spell whose cast adds a KaleidoscopeGrenadeProjectile to the
 * server level just ahead of the caster. All tuning is fixed in the constructor: an 18 second
 * cooldown, a base mana of 28 and 7 per level, with power flat at 1. Tooltip text comes from one
 * constant line. onCast positions the projectile, gives it motion, spawns it, and then calls
 * through to AbstractSpell.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.entity.KaleidoscopeGrenadeProjectile;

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
public class KaleidoscopeGrenadeSpell extends AbstractSpell {
    /**
     * Fixed id myspellsaddon:kaleidoscope_grenade, returned by getSpellResource.
     */
    private final ResourceLocation spellId = new ResourceLocation("myspellsaddon", "kaleidoscope_grenade");
    private final DefaultConfig defaultConfig;

    public KaleidoscopeGrenadeSpell() {
        // Created once in the constructor; later getDefaultConfig calls reuse this instance.
        this.defaultConfig = new DefaultConfig()
                .setMinRarity(SpellRarity.RARE)
                .setSchoolResource(SchoolRegistry.NATURE_RESOURCE)
                .setMaxLevel(5)
                .setCooldownSeconds(18)
                .build();

        // Assigns inherited AbstractSpell fields. spellPowerPerLevel 0 leaves baseSpellPower 1 as
        // the only power value set here.
        this.manaCostPerLevel = 7;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 0;
        this.castTime = 0;
        this.baseManaCost = 28;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // Shows a constant "45" whatever the level, because spellLevel and caster are not used.
        // This text must be kept in step with KaleidoscopeGrenadeProjectile by hand.
        return List.of(
                Component.m_237110_("ui.myspellsaddon.kaleidoscope_damage", "45")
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
        // Spawning is confined to a ServerLevel; other levels skip straight to the super call.
        if (level instanceof ServerLevel serverLevel) {
            KaleidoscopeGrenadeProjectile grenade = new KaleidoscopeGrenadeProjectile(level, caster);
            
            Vec3 look = caster.m_20154_();
            Vec3 eyePos = caster.m_146892_();
            // The position comes from eyePos and look with a 0.5 factor, and it is applied to the
            // grenade before the motion call.
            Vec3 spawnPos = eyePos.m_82549_(look.m_82490_(0.5));
            grenade.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
            
            grenade.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, 1.4f, 1.0f);
            
            // Adds the fully set-up grenade to the world; creating it alone does not place it in
            // the level.
            serverLevel.m_7967_(grenade);
        }

        // Reached on every path, including a non-server level where no grenade was made.
        super.onCast(level, spellLevel, caster, castSource, playerMagicData);
    }
}
