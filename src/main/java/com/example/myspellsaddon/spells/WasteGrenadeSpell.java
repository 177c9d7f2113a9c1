/*
 * Defines an instant nature-school spell whose server-side cast creates a WasteGrenadeProjectile
 * for the caster. It places the projectile ahead of the caster, starts it with m_6686_ and adds it
 * to the level. The default config, the constructor's cost fields and a fixed info list of damage
 * and zone duration describe the spell. onCast then hands off to the base class on every level
 * type.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.entity.WasteGrenadeProjectile;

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
public class WasteGrenadeSpell extends AbstractSpell {
    private final ResourceLocation spellId = new ResourceLocation("myspellsaddon", "waste_grenade");
    /**
     * Returned unchanged by getDefaultConfig: minimum rarity RARE, nature school, at most 5 levels
     * and an 18-second cooldown.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.RARE)
            .setSchoolResource(SchoolRegistry.NATURE_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(18)
            .build();

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // "50" and "6" are fixed literals, so these lines do not change with spellLevel or caster
        // and must be edited by hand if the projectile changes.
        return List.of(
                Component.m_237110_("ui.myspellsaddon.waste_damage", "50"),
                Component.m_237110_("ui.myspellsaddon.waste_zone_duration", "6"));
    }

    public WasteGrenadeSpell() {
        this.manaCostPerLevel = 7;
        // With spellPowerPerLevel 0, higher levels add no power beyond baseSpellPower 1.
        this.baseSpellPower = 1; this.spellPowerPerLevel = 0;
        // Zero cast time fits CastType.INSTANT.
        this.castTime = 0;
        this.baseManaCost = 26;
    }

    @Override public DefaultConfig getDefaultConfig() { return defaultConfig; }
    @Override public ResourceLocation getSpellResource() { return spellId; }
    @Override public CastType getCastType() { return CastType.INSTANT; }

    @Override
    public void onCast(Level world, int spellLevel, LivingEntity caster, CastSource source, MagicData data) {
        // Nothing is spawned unless the level is a ServerLevel.
        if (world instanceof ServerLevel s) {
            WasteGrenadeProjectile p = new WasteGrenadeProjectile(world, caster);
            Vec3 dir = caster.m_20154_();
            // The start point is m_146892_ of the caster plus dir passed through m_82490_ with
            // 0.5; dir is reused for m_6686_, so both come from one vector.
            Vec3 pos = caster.m_146892_().m_82549_(dir.m_82490_(0.5));
            p.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            p.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, 1.4f, 1.0f);
            // The projectile joins the level only once its position and m_6686_ values are set.
            s.m_7967_(p);
        }
        // Outside the server branch, so the base class step runs on every level type, after any
        // spawn.
        super.onCast(world, spellLevel, caster, source, data);
    }
}
