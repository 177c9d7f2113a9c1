/*
 * Casting this nature-school spell launches an IncendiaryGrenadeProjectile from the caster's eye
 * area, doing the spawning only in a ServerLevel. Its fixed numbers are set once in the
 * constructor: UNCOMMON minimum rarity, five levels, a 16 second cooldown, a base mana of 22 and 6
 * per level. The overridden getters simply return that stored state. getUniqueInfo reports two
 * constant tooltip values, and onCast ends by calling the parent implementation.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.entity.IncendiaryGrenadeProjectile;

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
public class IncendiaryGrenadeSpell extends AbstractSpell {
    /**
     * Registry-style id myspellsaddon:incendiary_grenade, the only value getSpellResource ever
     * returns.
     */
    private final ResourceLocation spellId = new ResourceLocation("myspellsaddon", "incendiary_grenade");
    private final DefaultConfig defaultConfig;

    public IncendiaryGrenadeSpell() {
        // The config is created and built a single time here and shared by every getDefaultConfig
        // call.
        this.defaultConfig = new DefaultConfig()
                .setMinRarity(SpellRarity.UNCOMMON)
                .setSchoolResource(SchoolRegistry.NATURE_RESOURCE)
                .setMaxLevel(5)
                .setCooldownSeconds(16)
                .build();

        // Inherited AbstractSpell fields; castTime is 0 to match the instant cast type.
        this.manaCostPerLevel = 6;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 0;
        this.castTime = 0;
        this.baseManaCost = 22;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // Both values are literal strings, "2.5" per tick and "5.5" duration, independent of
        // spellLevel and caster. They are not read from IncendiaryGrenadeProjectile, so changing
        // the projectile needs a matching edit here.
        return List.of(
                Component.m_237110_("ui.myspellsaddon.incendiary_damage_per_tick", "2.5"),
                Component.m_237110_("ui.myspellsaddon.incendiary_duration", "5.5")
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
        // The projectile exists only on the server path; on a client Level nothing is spawned.
        if (level instanceof ServerLevel serverLevel) {
            IncendiaryGrenadeProjectile grenade = new IncendiaryGrenadeProjectile(level, caster);
            
            Vec3 look = caster.m_20154_();
            Vec3 eyePos = caster.m_146892_();
            // The spawn point is built from eyePos and look with a 0.5 factor; the grenade is
            // placed at its three components.
            Vec3 spawnPos = eyePos.m_82549_(look.m_82490_(0.5));
            grenade.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
            
            // Motion is taken from the components of look together with the constants 1.4f and
            // 1.0f, set before the entity is added.
            grenade.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, 1.4f, 1.0f);
            
            serverLevel.m_7967_(grenade);
        }

        // Runs after the optional spawn and on both sides, so base-class cast handling never
        // depends on the branch above.
        super.onCast(level, spellLevel, caster, castSource, playerMagicData);
    }
}
