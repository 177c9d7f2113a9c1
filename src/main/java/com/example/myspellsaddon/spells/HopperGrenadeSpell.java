/*
 * Defines a nature-school spell that, when cast on the server, creates a HopperGrenadeProjectile
 * in front of the caster and adds it to the level. The constructor fixes the rarity, level cap,
 * cooldown and mana settings once. The accessor methods hand back those stored values, and
 * getUniqueInfo supplies a single tooltip line. onCast spawns the grenade and then passes control
 * to the AbstractSpell implementation.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.entity.HopperGrenadeProjectile;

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
public class HopperGrenadeSpell extends AbstractSpell {
    /**
     * Constant id myspellsaddon:hopper_grenade, returned unchanged by getSpellResource on every
     * call.
     */
    private final ResourceLocation spellId = new ResourceLocation("myspellsaddon", "hopper_grenade");
    private final DefaultConfig defaultConfig;

    public HopperGrenadeSpell() {
        // Built once per spell instance, so getDefaultConfig hands out this same object rather
        // than a fresh one each time.
        this.defaultConfig = new DefaultConfig()
                .setMinRarity(SpellRarity.RARE)
                .setSchoolResource(SchoolRegistry.NATURE_RESOURCE)
                .setMaxLevel(5)
                .setCooldownSeconds(15)
                .build();

        // Fields inherited from AbstractSpell; castTime 0 fits the INSTANT cast type returned
        // below.
        this.manaCostPerLevel = 7;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 0;
        this.castTime = 0;
        this.baseManaCost = 26;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // The damage figure is a literal string that ignores spellLevel and caster, so every level
        // shows 50. It must be edited by hand if the projectile's damage is changed.
        return List.of(
                Component.m_237110_("ui.myspellsaddon.hopper_damage", "50")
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
        // The grenade is created only when level is a ServerLevel; for any other Level this block
        // is skipped and only super.onCast runs.
        if (level instanceof ServerLevel serverLevel) {
            HopperGrenadeProjectile grenade = new HopperGrenadeProjectile(level, caster);
            
            Vec3 look = caster.m_20154_();
            Vec3 eyePos = caster.m_146892_();
            // spawnPos is derived from eyePos and look with a 0.5 factor, and the grenade is
            // positioned there before its motion call.
            Vec3 spawnPos = eyePos.m_82549_(look.m_82490_(0.5));
            grenade.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
            
            grenade.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, 1.4f, 1.0f);
            
            // The entity joins the world only here, after position and motion are both set.
            serverLevel.m_7967_(grenade);
        }

        // Sits outside the if, so the base cast handling runs on every path, whether or not a
        // grenade was spawned.
        super.onCast(level, spellLevel, caster, castSource, playerMagicData);
    }
}
