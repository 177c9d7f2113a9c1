/*
 * Defines an instant nature-school spell that, on a server level, creates a
 * WindUpGrenadeProjectile for the caster, places it ahead of the caster, starts it with m_6686_
 * and adds it to the level. The default config and constructor set rarity, cooldown and mana. One
 * fixed info line reports damage, and the base class onCast is called on every level type after
 * the spawn step.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.entity.WindUpGrenadeProjectile;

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
public class WindUpGrenadeSpell extends AbstractSpell {
    private final ResourceLocation spellId = new ResourceLocation("myspellsaddon", "wind_up_grenade");
    /**
     * The same instance is returned by getDefaultConfig: rarity RARE at minimum, nature school, 5
     * levels, 15-second cooldown.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.RARE)
            .setSchoolResource(SchoolRegistry.NATURE_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(15)
            .build();

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // "55" is a literal, so the damage line ignores spellLevel and caster.
        return List.of(Component.m_237110_("ui.myspellsaddon.wind_up_damage", "55"));
    }

    public WindUpGrenadeSpell() {
        this.manaCostPerLevel = 7;
        // spellPowerPerLevel of 0 leaves power at baseSpellPower 1 for every level.
        this.baseSpellPower = 1; this.spellPowerPerLevel = 0;
        // Zero cast time, consistent with the INSTANT cast type.
        this.castTime = 0;
        this.baseManaCost = 28;
    }

    @Override public DefaultConfig getDefaultConfig() { return defaultConfig; }
    @Override public ResourceLocation getSpellResource() { return spellId; }
    @Override public CastType getCastType() { return CastType.INSTANT; }

    @Override
    public void onCast(Level world, int spellLevel, LivingEntity caster, CastSource source, MagicData data) {
        // Spawning happens only when the level is a ServerLevel.
        if (world instanceof ServerLevel s) {
            WindUpGrenadeProjectile p = new WindUpGrenadeProjectile(world, caster);
            Vec3 dir = caster.m_20154_();
            // The start point is the caster's m_146892_ plus dir passed through m_82490_ with 0.5;
            // dir also goes into m_6686_.
            Vec3 pos = caster.m_146892_().m_82549_(dir.m_82490_(0.5));
            p.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            p.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, 1.4f, 1.0f);
            // The projectile enters the level only after being positioned and given its m_6686_
            // values.
            s.m_7967_(p);
        }
        // Outside the if, so this runs on every level type, after any spawn.
        super.onCast(world, spellLevel, caster, source, data);
    }
}
