/*
 * Casts spawn one DiceRollGrenadeProjectile on the server. onCast builds it with the caster,
 * positions and launches it from look, adds it to the ServerLevel and then calls
 * AbstractSpell.onCast. All tuning is fixed per instance, and spellLevel goes only to the
 * superclass.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.entity.DiceRollGrenadeProjectile;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.AutoSpellConfig;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Spell that throws the dice roll grenade; what it does on landing is the projectile's own, the
 * same at every level.
 */
@AutoSpellConfig
public class DiceRollGrenadeSpell extends AbstractSpell {

    private final ResourceLocation spellId = new ResourceLocation("myspellsaddon", "dice_roll_grenade");

    /**
     * Returned by every getDefaultConfig call. Rare minimum, level cap 5 and a 15-second cooldown,
     * which falls between the 13- and 18-second rare grenades.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.RARE)
            .setSchoolResource(SchoolRegistry.NATURE_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(15)
            .build();

    /**
     * Sets inherited AbstractSpell fields. spellPowerPerLevel 0 means no per-level power gain, and
     * castTime 0 goes with INSTANT.
     */
    public DiceRollGrenadeSpell() {
        this.manaCostPerLevel = 7;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 0;
        this.castTime = 0;
        this.baseManaCost = 24;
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
        // Only a ServerLevel spawns the projectile; otherwise only super.onCast runs.
        if (level instanceof ServerLevel serverLevel) {
            DiceRollGrenadeProjectile projectile = new DiceRollGrenadeProjectile(level, entity);
            Vec3 look = entity.m_20154_();
            Vec3 spawnPos = entity.m_146892_().m_82549_(look.m_82490_(0.5));
            projectile.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
            projectile.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, 1.4f, 1.0f);
            // Comes after m_6034_ and m_6686_, so the entity enters the level with both applied.
            serverLevel.m_7967_(projectile);
        }
        // Reached on every call, whether or not a projectile was made.
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }
}
