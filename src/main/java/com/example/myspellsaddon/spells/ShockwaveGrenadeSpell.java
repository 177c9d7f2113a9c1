/*
 * Defines an instant nature spell that throws a timed explosive ShockwaveGrenadeProjectile. On the
 * server, onCast builds the projectile and passes it damage, explosion radius and fuse from the
 * three level formulas at the bottom. It then places the projectile, launches it from the caster
 * and adds it to the world. getUniqueInfo formats the same three formulas for the tooltip, so the
 * numbers players read match what the projectile is given.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.entity.ShockwaveGrenadeProjectile;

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
public class ShockwaveGrenadeSpell extends AbstractSpell {

    private final ResourceLocation spellId =
            new ResourceLocation("myspellsaddon", "shockwave_grenade");

    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.UNCOMMON)
            .setSchoolResource(SchoolRegistry.NATURE_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(16)
            .build();

    public ShockwaveGrenadeSpell() {
        this.manaCostPerLevel = 6;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 0;
        this.castTime = 0;
        this.baseManaCost = 22;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int level, LivingEntity caster) {
        // The fuse line divides ticks by 20 to show seconds: level 1 gives 40 ticks, shown as 2.0;
        // damage is shown with no decimals and radius with one.
        return List.of(
                Component.m_237110_("ui.myspellsaddon.grenade_damage", String.format("%.0f", getDamage(level))),
                Component.m_237110_("ui.myspellsaddon.grenade_radius", String.format("%.1f", getExplosionRadius(level))),
                Component.m_237110_("ui.myspellsaddon.grenade_fuse", String.format("%.1f", getFuseTicks(level) / 20f))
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
        // Only the server creates and spawns the projectile, but super.onCast below runs on both
        // sides either way.
        if (level instanceof ServerLevel serverLevel) {
            ShockwaveGrenadeProjectile bomb = new ShockwaveGrenadeProjectile(level, entity);

            // All three values are set before the entity is added to the world, so it enters the
            // world already configured for this level.
            bomb.setDamage(getDamage(spellLevel));
            bomb.setExplosionRadius(getExplosionRadius(spellLevel));
            bomb.setFuseTicks(getFuseTicks(spellLevel));

            Vec3 look = entity.m_20154_();
            Vec3 spawnPos = entity.m_146892_().m_82549_(look.m_82490_(0.5));
            bomb.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
            // The grenade spells share this spawn-and-launch pattern; only the 1.5 differs between
            // them (1.4 for the slingshot, 1.3 for the smoke grenade), while the final 1.0 is the
            // same in all three.
            bomb.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, 1.5f, 1.0f);

            serverLevel.m_7967_(bomb);
        }
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    private float getDamage(int level) {
        // Damage rises 2 per level from 15: level 1 gives 15, level 5 gives 23.
        return 15.0f + (level - 1) * 2.0f;
    }

    private float getExplosionRadius(int level) {
        // Radius rises 0.3 per level: 3.0 at level 1, 4.2 at level 5.
        return 3.0f + (level - 1) * 0.3f;
    }

    private int getFuseTicks(int level) {
        // The fuse shortens by 3 ticks per level, from 40 at level 1 to 28 at level 5. The floor
        // of 20 only takes effect from level 8, which is beyond the configured maximum of 5.
        return Math.max(20, 40 - (level - 1) * 3);
    }
}
