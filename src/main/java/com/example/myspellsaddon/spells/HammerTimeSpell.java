/*
 * Throws a HammerTimeGrenadeProjectile from the caster when this instant spell is cast, spawning
 * it only on the server at a point just off the caster along the caster's direction vector. Its
 * DefaultConfig is the strictest of these grenade spells: legendary minimum rarity, a 28-second
 * cooldown, and 36 base mana plus 8 per level. The tooltip pairs an italic gray lore line with
 * three fixed numeric lines.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.entity.HammerTimeGrenadeProjectile;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.AutoSpellConfig;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

@AutoSpellConfig
public class HammerTimeSpell extends AbstractSpell {
    private final ResourceLocation spellId = new ResourceLocation("myspellsaddon", "hammer_time_grenade");
    /**
     * Created once per instance and returned as-is by getDefaultConfig.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.NATURE_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(28)
            .build();

    public HammerTimeSpell() {
        this.manaCostPerLevel = 8;
        this.baseSpellPower = 1;
        // Spell power does not grow with level because the per-level increase is 0, leaving it at
        // 1.
        this.spellPowerPerLevel = 0;
        this.castTime = 0;
        this.baseManaCost = 36;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        return List.of(
            Component.m_237115_("ui.myspellsaddon.hammer_time_lore").m_130944_(ChatFormatting.ITALIC, ChatFormatting.GRAY),
            Component.m_237110_("ui.myspellsaddon.mirv_sub_count", "5"),
            Component.m_237110_("ui.myspellsaddon.mirv_sub_damage", "6"),
            Component.m_237110_("ui.myspellsaddon.grenade_damage", "14")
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
        // Only a ServerLevel spawns the grenade; other levels still reach super.onCast.
        if (level instanceof ServerLevel serverLevel) {
            HammerTimeGrenadeProjectile grenade = new HammerTimeGrenadeProjectile(level, caster);
            Vec3 direction = caster.m_20154_();
            // The start point mixes the caster's m_146892_ vector with direction and a 0.5 factor,
            // tying it to the caster's facing at cast time.
            Vec3 spawnPos = caster.m_146892_().m_82549_(direction.m_82490_(0.5));
            grenade.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
            // Uses the same 1.4f and 1.0f launch arguments as the gatling, gravity well and helix
            // spells.
            grenade.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 1.4f, 1.0f);
            // The grenade reaches the level only after its position and launch are set.
            serverLevel.m_7967_(grenade);
        }
        // Outside the server check, so the base cast handling runs for any level.
        super.onCast(level, spellLevel, caster, castSource, playerMagicData);
    }
}
