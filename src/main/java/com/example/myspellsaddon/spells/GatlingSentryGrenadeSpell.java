/*
 * Spawns a GatlingSentryGrenadeProjectile on the server when this instant spell is cast, placing
 * it just off the caster along the caster's direction vector before handing it to the level. A
 * single DefaultConfig fixes rarity, school, level cap and a 20-second cooldown, and the
 * constructor sets the mana and power fields. The tooltip lines are fixed strings and do not
 * change with spell level.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.entity.GatlingSentryGrenadeProjectile;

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
public class GatlingSentryGrenadeSpell extends AbstractSpell {
    private final ResourceLocation spellId = new ResourceLocation("myspellsaddon", "gatling_sentry_grenade");
    /**
     * Built once per instance, and getDefaultConfig returns this same object every time.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.RARE)
            .setSchoolResource(SchoolRegistry.NATURE_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(20)
            .build();

    public GatlingSentryGrenadeSpell() {
        this.manaCostPerLevel = 7;
        this.baseSpellPower = 1;
        // Spell power stays at 1 at every level because the per-level increase is 0; castTime 0
        // matches the INSTANT cast type returned below.
        this.spellPowerPerLevel = 0;
        this.castTime = 0;
        this.baseManaCost = 28;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // The values 3 and 0.15 are literal translation arguments that ignore spellLevel and the
        // projectile, so they must be edited by hand if the projectile's behaviour changes.
        return List.of(
            Component.m_237110_("ui.myspellsaddon.gatling_sentry_bolt_damage", "3"),
            Component.m_237110_("ui.myspellsaddon.gatling_sentry_fire_rate", "0.15")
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
        // Only a ServerLevel gets a projectile; on any other level this block is skipped but
        // super.onCast still runs.
        if (level instanceof ServerLevel serverLevel) {
            GatlingSentryGrenadeProjectile grenade = new GatlingSentryGrenadeProjectile(level, caster);
            Vec3 direction = caster.m_20154_();
            // The start point is taken from the caster's m_146892_ vector combined with direction
            // and a 0.5 factor, so it depends on the caster's current facing.
            Vec3 spawnPos = caster.m_146892_().m_82549_(direction.m_82490_(0.5));
            grenade.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
            // Launch uses direction's components with 1.4f and 1.0f, the same pair the gravity
            // well, hammer and helix spells use; the homing spell uses 1.3f instead.
            grenade.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 1.4f, 1.0f);
            // The grenade is handed to the level only after its position and launch are set.
            serverLevel.m_7967_(grenade);
        }
        // Placed outside the server check so the base cast handling runs whatever level was passed
        // in.
        super.onCast(level, spellLevel, caster, castSource, playerMagicData);
    }
}
