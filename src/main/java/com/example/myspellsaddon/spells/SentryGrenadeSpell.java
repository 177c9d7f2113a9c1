/*
 * Casts an instant nature-school spell that, on a server level, makes a SentryGrenadeProjectile,
 * places it half a unit ahead along lookVec from a caster position, launches it along lookVec and
 * adds it to the world. The constructor sets rare rarity, five levels, a 20 second cooldown, the
 * highest base cost of these grenade spells and flat power. getUniqueInfo lists three fixed
 * figures: health, bolt damage and duration. onCast always ends in AbstractSpell's logic.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.entity.SentryGrenadeProjectile;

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
public class SentryGrenadeSpell extends AbstractSpell {
    /**
     * getSpellResource returns this id, which ties the spell to the sentry_grenade path in the
     * myspellsaddon namespace.
     */
    private final ResourceLocation spellId = new ResourceLocation("myspellsaddon", "sentry_grenade");
    private final DefaultConfig defaultConfig;

    public SentryGrenadeSpell() {
        this.defaultConfig = (new DefaultConfig())
                .setMinRarity(SpellRarity.RARE)
                .setSchoolResource(SchoolRegistry.NATURE_RESOURCE)
                .setMaxLevel(5)
                .setCooldownSeconds(20.0D)
                .build();

        // A base cost of 28 with 7 more per level, combined by AbstractSpell. spellPowerPerLevel
        // is 0, so power stays 1 from level 1 to 5.
        this.manaCostPerLevel = 7;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 0;
        this.castTime = 0;
        this.baseManaCost = 28;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // The three tooltip values are literal strings that ignore spellLevel and caster. They are
        // separate from SentryGrenadeProjectile's own logic, so changing the turret there does not
        // change this text.
        String health = "20";     // 포탑 체력
        String shotDmg = "6";     // 볼트 타격 데미지
        String duration = "10";   // 유지 시간

        // The list order sets the tooltip order: health first, then bolt damage, then duration.
        // Each key takes one argument.
        return List.of(
                Component.m_237110_("ui.myspellsaddon.sentry_health", health),
                Component.m_237110_("ui.myspellsaddon.sentry_bolt_damage", shotDmg),
                Component.m_237110_("ui.myspellsaddon.sentry_duration", duration)
        );
    }

    @Override public DefaultConfig getDefaultConfig() { return this.defaultConfig; }
    @Override public ResourceLocation getSpellResource() { return this.spellId; }
    @Override public CastType getCastType() { return CastType.INSTANT; }

    @Override
    public void onCast(Level world, int spellLevel, LivingEntity caster, CastSource castSource, MagicData playerMagicData) {
        // Spawning is limited to a ServerLevel. Any other level runs only the base cast below.
        if (world instanceof ServerLevel) {
            // 수류탄 엔티티 소환
            SentryGrenadeProjectile grenade = new SentryGrenadeProjectile(world, caster);

            Vec3 lookVec = caster.m_20154_();
            // Half of lookVec is added to a caster position. For example, lookVec (-1, 0, 0)
            // starts the grenade 0.5 lower in X.
            Vec3 spawnPos = caster.m_146892_().m_82549_(lookVec.m_82490_(0.5D));
            grenade.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);

            // lookVec sets the throw direction. The 1.4F and 1.0F constants are the same at every
            // level.
            grenade.m_6686_(lookVec.f_82479_, lookVec.f_82480_, lookVec.f_82481_, 1.4F, 1.0F);

            ((ServerLevel) world).m_7967_(grenade);
        }
        // The base onCast runs after the server-only block on every level, so the common handling
        // always completes the cast.
        super.onCast(world, spellLevel, caster, castSource, playerMagicData);
    }
}
