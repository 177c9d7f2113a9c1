/*
 * Defines an instant nature-school spell that spawns a WebGrenadeProjectile from the caster when
 * cast on a server level. The projectile is placed just ahead of the caster, started with m_6686_
 * and added to the level. Defaults, costs and a fixed two-line info list describe the spell.
 * onCast calls the base class afterwards on every level type. Its minimum rarity is UNCOMMON and
 * its mana figures are lower than the other grenade spells here.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.entity.WebGrenadeProjectile;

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
public class WebGrenadeSpell extends AbstractSpell {
    private final ResourceLocation spellId = new ResourceLocation("myspellsaddon", "web_grenade");
    /**
     * Minimum rarity UNCOMMON, nature school, 5 levels and a 16-second cooldown; the same instance
     * is returned by each getDefaultConfig call.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.UNCOMMON)
            .setSchoolResource(SchoolRegistry.NATURE_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(16)
            .build();

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // "2.5" and "7" are literals, so the damage-per-tick and duration lines are identical at
        // all levels.
        return List.of(
                Component.m_237110_("ui.myspellsaddon.web_damage_per_tick", "2.5"),
                Component.m_237110_("ui.myspellsaddon.web_max_duration", "7"));
    }

    public WebGrenadeSpell() {
        // 22 base mana and 6 per level.
        this.manaCostPerLevel = 6;
        // Power stays at baseSpellPower 1 because spellPowerPerLevel is 0.
        this.baseSpellPower = 1; this.spellPowerPerLevel = 0;
        this.castTime = 0;
        this.baseManaCost = 22;
    }

    @Override public DefaultConfig getDefaultConfig() { return defaultConfig; }
    @Override public ResourceLocation getSpellResource() { return spellId; }
    @Override public CastType getCastType() { return CastType.INSTANT; }

    @Override
    public void onCast(Level world, int spellLevel, LivingEntity caster, CastSource source, MagicData data) {
        // A non-server Level skips creating the projectile.
        if (world instanceof ServerLevel s) {
            WebGrenadeProjectile p = new WebGrenadeProjectile(world, caster);
            Vec3 dir = caster.m_20154_();
            // The spawn point is the caster's m_146892_ plus dir passed through m_82490_ with 0.5;
            // dir also feeds m_6686_ on the next lines.
            Vec3 pos = caster.m_146892_().m_82549_(dir.m_82490_(0.5));
            p.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            p.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, 1.4f, 1.0f);
            // The entity is added after it has been positioned and given its m_6686_ values.
            s.m_7967_(p);
        }
        // Runs for every level type, and on a server only after the projectile has been added.
        super.onCast(world, spellLevel, caster, source, data);
    }
}
