/*
 * Defines an instant nature-school spell that, on a server level, creates a
 * WhiplashGrenadeProjectile for the caster, sets its position ahead of the caster, starts it with
 * m_6686_ and adds it to the level. The default config and constructor fix rarity, cooldown and
 * mana. A single fixed info line gives a damage range, and the base class onCast always runs last.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.entity.WhiplashGrenadeProjectile;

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
public class WhiplashGrenadeSpell extends AbstractSpell {
    private final ResourceLocation spellId = new ResourceLocation("myspellsaddon", "whiplash_grenade");
    /**
     * Returned by getDefaultConfig: minimum rarity RARE, nature school, max level 5, 15-second
     * cooldown.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.RARE)
            .setSchoolResource(SchoolRegistry.NATURE_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(15)
            .build();

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // The range "45-60" is one literal string, so the info line is the same for every level
        // and caster.
        return List.of(Component.m_237110_("ui.myspellsaddon.whiplash_damage", "45-60"));
    }

    public WhiplashGrenadeSpell() {
        this.manaCostPerLevel = 7;
        // With spellPowerPerLevel 0, no level adds power over baseSpellPower 1.
        this.baseSpellPower = 1; this.spellPowerPerLevel = 0;
        // No cast time, matching CastType.INSTANT.
        this.castTime = 0;
        this.baseManaCost = 28;
    }

    @Override public DefaultConfig getDefaultConfig() { return defaultConfig; }
    @Override public ResourceLocation getSpellResource() { return spellId; }
    @Override public CastType getCastType() { return CastType.INSTANT; }

    @Override
    public void onCast(Level world, int spellLevel, LivingEntity caster, CastSource source, MagicData data) {
        // The projectile is only built and added when the level is a ServerLevel.
        if (world instanceof ServerLevel s) {
            WhiplashGrenadeProjectile p = new WhiplashGrenadeProjectile(world, caster);
            Vec3 dir = caster.m_20154_();
            // The spawn point is m_146892_ of the caster plus dir passed through m_82490_ with
            // 0.5; the same dir is passed to m_6686_.
            Vec3 pos = caster.m_146892_().m_82549_(dir.m_82490_(0.5));
            p.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            p.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, 1.4f, 1.0f);
            // Added last, after its position and m_6686_ call.
            s.m_7967_(p);
        }
        // Sits outside the server branch, so it runs on every level type.
        super.onCast(world, spellLevel, caster, source, data);
    }
}
