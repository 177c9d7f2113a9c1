/*
 * Casts an instant nature-school spell that, on a server level, creates a SeedGrenadeProjectile,
 * places it half a unit along lookVec from a caster position, throws it along lookVec and spawns
 * it. The constructor sets rare rarity, five levels, the longest cooldown of the grenade spells
 * here apart from the sentry (15 seconds), and the mana and power fields. getUniqueInfo shows a
 * damage figure and a growth time. onCast ends in the AbstractSpell base logic.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.entity.SeedGrenadeProjectile;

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
public class SeedGrenadeSpell extends AbstractSpell {
    /**
     * getSpellResource returns this id, whose seed_grenade path identifies this spell.
     */
    private final ResourceLocation spellId = new ResourceLocation("myspellsaddon", "seed_grenade");
    private final DefaultConfig defaultConfig;

    public SeedGrenadeSpell() {
        this.defaultConfig = (new DefaultConfig())
                .setMinRarity(SpellRarity.RARE)
                .setSchoolResource(SchoolRegistry.NATURE_RESOURCE)
                .setMaxLevel(5)
                .setCooldownSeconds(15.0D)
                .build();

        // A base cost of 27 plus 7 per level, combined in AbstractSpell. A spellPowerPerLevel of 0
        // keeps power fixed at 1.
        this.manaCostPerLevel = 7;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 0;
        this.castTime = 0;
        this.baseManaCost = 27;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // 70 damage and a 2.5 growth time are fixed strings, so every level shows the same values.
        // The growth time is passed as decimal text, not a number. Neither value is read from
        // SeedGrenadeProjectile.
        String bombDamage = "70";
        String growthTime = "2.5";

        // Each line is a ui.myspellsaddon key with one string argument, listed with damage first.
        return List.of(
                Component.m_237110_("ui.myspellsaddon.seed_damage", bombDamage),
                Component.m_237110_("ui.myspellsaddon.seed_growth_duration", growthTime)
        );
    }

    @Override public DefaultConfig getDefaultConfig() { return this.defaultConfig; }
    @Override public ResourceLocation getSpellResource() { return this.spellId; }
    @Override public CastType getCastType() { return CastType.INSTANT; }

    @Override
    public void onCast(Level world, int spellLevel, LivingEntity caster, CastSource castSource, MagicData playerMagicData) {
        // The grenade is built and spawned only on a ServerLevel. Other levels skip straight to
        // the base call.
        if (world instanceof ServerLevel) {
            SeedGrenadeProjectile grenade = new SeedGrenadeProjectile(world, caster);

            Vec3 lookVec = caster.m_20154_();
            // The start point is a caster position plus lookVec times 0.5. With lookVec (0, 0, 1),
            // for example, it sits 0.5 further along Z.
            Vec3 spawnPos = caster.m_146892_().m_82549_(lookVec.m_82490_(0.5D));
            grenade.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);

            // The direction follows the caster's lookVec. 1.4F and 1.0F do not vary with
            // spellLevel.
            grenade.m_6686_(lookVec.f_82479_, lookVec.f_82480_, lookVec.f_82481_, 1.4F, 1.0F);

            ((ServerLevel) world).m_7967_(grenade);
        }
        // The base onCast runs after the spawn step on every level, so it is never skipped.
        super.onCast(world, spellLevel, caster, castSource, playerMagicData);
    }
}
