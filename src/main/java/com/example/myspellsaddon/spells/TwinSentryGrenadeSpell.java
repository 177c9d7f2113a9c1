/*
 * Defines an instant nature-school spell that, when cast on a server level, builds a
 * TwinSentryGrenadeProjectile owned by the caster, places it in front of the caster, starts it
 * with m_6686_ and adds it to the level. The default config, the cost fields set in the
 * constructor and a fixed two-line info list describe the spell, and onCast always hands off to
 * the base class last.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.entity.TwinSentryGrenadeProjectile;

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
public class TwinSentryGrenadeSpell extends AbstractSpell {
    private final ResourceLocation spellId = new ResourceLocation("myspellsaddon", "twin_sentry_grenade");
    /**
     * Built once per spell instance and returned by getDefaultConfig: rarity RARE at minimum,
     * nature school, levels 1 to 5 and a 22-second cooldown.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.RARE)
            .setSchoolResource(SchoolRegistry.NATURE_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(22)
            .build();

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // Both values are string literals, so the two info lines read the same at every spellLevel
        // and for every caster.
        return List.of(
                Component.m_237110_("ui.myspellsaddon.twin_sentry_health", "10"),
                Component.m_237110_("ui.myspellsaddon.twin_sentry_count", "2"));
    }

    public TwinSentryGrenadeSpell() {
        this.manaCostPerLevel = 7;
        // A spellPowerPerLevel of 0 adds nothing per level on top of baseSpellPower 1.
        this.baseSpellPower = 1; this.spellPowerPerLevel = 0;
        // Zero cast time matches the INSTANT cast type.
        this.castTime = 0;
        this.baseManaCost = 28;
    }

    @Override public DefaultConfig getDefaultConfig() { return defaultConfig; }
    @Override public ResourceLocation getSpellResource() { return spellId; }
    @Override public CastType getCastType() { return CastType.INSTANT; }

    @Override
    public void onCast(Level world, int spellLevel, LivingEntity caster, CastSource source, MagicData data) {
        // Only a ServerLevel creates and adds the projectile; on any other Level no entity is
        // built here.
        if (world instanceof ServerLevel s) {
            TwinSentryGrenadeProjectile p = new TwinSentryGrenadeProjectile(world, caster);
            Vec3 dir = caster.m_20154_();
            // The spawn point is the caster's m_146892_ plus the dir vector passed through
            // m_82490_ with 0.5, so it depends on the same dir that m_6686_ gets below.
            Vec3 pos = caster.m_146892_().m_82549_(dir.m_82490_(0.5));
            p.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            p.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, 1.4f, 1.0f);
            // The entity is added only after its position and m_6686_ call are set.
            s.m_7967_(p);
        }
        // This call sits outside the if, so it runs on every level type, and on a server only
        // after the projectile is already in the level.
        super.onCast(world, spellLevel, caster, source, data);
    }
}
