/*
 * Implements a rare nature-school spell whose LongbowGrenadeProjectile is the only grenade here
 * with level-scaled stats. Two private helpers turn spellLevel into damage and explosion radius.
 * Both getUniqueInfo and onCast call those helpers, so the tooltip always matches what the spawned
 * grenade receives. The constructor fixes a 16 second cooldown and a mana cost of 26 plus 7 per
 * level. onCast spawns the grenade only on a ServerLevel and then calls the parent onCast.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.entity.LongbowGrenadeProjectile;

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
public class LongbowGrenadeSpell extends AbstractSpell {
    /**
     * Constant id myspellsaddon:longbow_grenade returned by getSpellResource.
     */
    private final ResourceLocation spellId = new ResourceLocation("myspellsaddon", "longbow_grenade");
    private final DefaultConfig defaultConfig;

    public LongbowGrenadeSpell() {
        // Config built once here; getDefaultConfig always returns this instance.
        this.defaultConfig = new DefaultConfig()
                .setMinRarity(SpellRarity.RARE)
                .setSchoolResource(SchoolRegistry.NATURE_RESOURCE)
                .setMaxLevel(5)
                .setCooldownSeconds(16)
                .build();

        // Inherited AbstractSpell fields; castTime 0 pairs with the INSTANT cast type.
        this.manaCostPerLevel = 7;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 0;
        this.castTime = 0;
        this.baseManaCost = 26;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // Uses the same helpers as onCast, so the tooltip numbers follow spellLevel instead of
        // being literals.
        float damage = getDamage(spellLevel);
        float radius = getExplosionRadius(spellLevel);
        
        // String.format uses the default locale. Level 5 gives 26.0 and about 4.2, shown as "26"
        // and "4.2", though some locales would show the radius as "4,2".
        return List.of(
                Component.m_237110_("ui.myspellsaddon.grenade_damage", String.format("%.0f", damage)),
                Component.m_237110_("ui.myspellsaddon.grenade_radius", String.format("%.1f", radius))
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
        if (level instanceof ServerLevel serverLevel) {
            LongbowGrenadeProjectile grenade = new LongbowGrenadeProjectile(level, caster);
            
            // Damage and radius are set before the grenade is spawned, so it enters the world
            // already holding its level-scaled values.
            grenade.setDamage(getDamage(spellLevel));
            grenade.setExplosionRadius(getExplosionRadius(spellLevel));
            
            Vec3 look = caster.m_20154_();
            Vec3 eyePos = caster.m_146892_();
            Vec3 spawnPos = eyePos.m_82549_(look.m_82490_(0.5));
            grenade.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
            
            // Direction is passed as the look vector to setLaunchDirection rather than through the
            // separate motion call used by the other grenades.
            grenade.setLaunchDirection(look);
            
            serverLevel.m_7967_(grenade);
        }

        // Runs on every path after the branch, including on a non-server level where no grenade
        // was made.
        super.onCast(level, spellLevel, caster, castSource, playerMagicData);
    }

    private float getDamage(int spellLevel) {
        // Linear in level, 2 per step from 18: level 1 gives 18, level 3 gives 22, level 5 gives
        // 26. Nothing clamps the input, so level 0 would give 16.
        return 18.0f + (spellLevel - 1) * 2.0f;
    }

    private float getExplosionRadius(int spellLevel) {
        // Adds 0.3 per level above 1: level 1 gives 3.0 and level 5 gives 3.0 + 4 * 0.3 = 4.2,
        // subject to float rounding.
        return 3.0f + (spellLevel - 1) * 0.3f;
    }
}
