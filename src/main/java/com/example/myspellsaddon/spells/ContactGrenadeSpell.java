/*
 * Casts spawn one ContactGrenadeProjectile on the server, carrying a damage value and an explosion
 * radius computed from spellLevel. getDamage and getExplosionRadius feed both onCast and the
 * tooltip lines from getUniqueInfo, so the shown numbers and the projectile's numbers each come
 * from one formula. Changing either helper changes both at once.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.entity.ContactGrenadeProjectile;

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
 * Spell that throws a grenade that explodes on contact; its damage and blast radius grow with
 * level.
 */
@AutoSpellConfig
public class ContactGrenadeSpell extends AbstractSpell {

    private final ResourceLocation spellId = new ResourceLocation("myspellsaddon", "contact_grenade");

    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.COMMON)
            .setSchoolResource(SchoolRegistry.NATURE_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(8)
            .build();

    /**
     * Sets inherited AbstractSpell fields. Base cost 16 and 4 per level are the lowest among these
     * grenade spells, and castTime 0 suits the INSTANT type.
     */
    public ContactGrenadeSpell() {
        this.manaCostPerLevel = 4;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 0;
        this.castTime = 0;
        this.baseManaCost = 16;
    }

    /**
     * Returns two lines, damage first and radius second, each formatted to one decimal in the
     * default locale. At level 3 they read 19.0 and 3.8.
     */
    @Override
    public List<MutableComponent> getUniqueInfo(int level, LivingEntity caster) {
        return List.of(
                Component.m_237110_("ui.myspellsaddon.contact_grenade_damage", String.format("%.1f", getDamage(level))),
                Component.m_237110_("ui.myspellsaddon.contact_grenade_radius", String.format("%.1f", getExplosionRadius(level)))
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
        // Client-side calls skip the spawn and reach only super.onCast.
        if (level instanceof ServerLevel serverLevel) {
            ContactGrenadeProjectile projectile = new ContactGrenadeProjectile(level, entity);
            // Level-dependent values are set before the entity is added to the level.
            projectile.setDamage(getDamage(spellLevel));
            projectile.setExplosionRadius(getExplosionRadius(spellLevel));
            Vec3 look = entity.m_20154_();
            Vec3 spawnPos = entity.m_146892_().m_82549_(look.m_82490_(0.5));
            projectile.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
            // The fourth argument is 1.5f here, where the other grenade spells pass 1.4f or 1.3f.
            projectile.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, 1.5f, 1.0f);
            // Placement and launch also come before this add, along with the two setters.
            serverLevel.m_7967_(projectile);
        }
        // Called on both sides, after any spawn.
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    /**
     * Linear in level: level 1 gives 15 and level 5 gives 23. A level of 0 would still give 13.
     */
    private float getDamage(int level) {
        return 13.0f + 2.0f * level;
    }

    /**
     * Starts at 2.6 and adds 0.4 per level: level 1 gives 3.0 and level 5 gives 4.6. The float
     * result prints as 4.6 after %.1f rounding.
     */
    private float getExplosionRadius(int level) {
        return 2.6f + 0.4f * level;
    }
}
