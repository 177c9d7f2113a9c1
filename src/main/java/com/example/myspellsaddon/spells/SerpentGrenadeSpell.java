/*
 * Casts an instant nature-school spell that, on a server level, creates a SerpentGrenadeProjectile
 * half a unit ahead of a caster position along lookVec, launches it along that vector and adds it
 * to the world. The constructor sets rare rarity, five levels, a 13 second cooldown, the mana
 * fields and flat power. getUniqueInfo gives a single fixed damage line. onCast always finishes
 * with AbstractSpell's base handling.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.entity.SerpentGrenadeProjectile;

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
public class SerpentGrenadeSpell extends AbstractSpell {
    /**
     * getSpellResource returns this id, so the serpent_grenade path identifies the spell.
     */
    private final ResourceLocation spellId = new ResourceLocation("myspellsaddon", "serpent_grenade");
    private final DefaultConfig defaultConfig;

    public SerpentGrenadeSpell() {
        this.defaultConfig = (new DefaultConfig())
                .setMinRarity(SpellRarity.RARE)
                .setSchoolResource(SchoolRegistry.NATURE_RESOURCE)
                .setMaxLevel(5)
                .setCooldownSeconds(13.0D)
                .build();

        // Base cost 24 plus 7 per level, combined in AbstractSpell. With spellPowerPerLevel at 0,
        // power is 1 at every level.
        this.manaCostPerLevel = 7;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 0;
        this.castTime = 0;
        this.baseManaCost = 24;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // Only one tooltip line is returned. The 45 is a literal that does not follow spellLevel
        // and is not read from SerpentGrenadeProjectile.
        String directDamage = "45";
        return List.of(
                Component.m_237110_("ui.myspellsaddon.serpent_damage", directDamage)
        );
    }

    @Override public DefaultConfig getDefaultConfig() { return this.defaultConfig; }
    @Override public ResourceLocation getSpellResource() { return this.spellId; }
    @Override public CastType getCastType() { return CastType.INSTANT; }

    @Override
    public void onCast(Level world, int spellLevel, LivingEntity caster, CastSource castSource, MagicData playerMagicData) {
        // Only a ServerLevel receives the projectile. Other levels go directly to the base call.
        if (world instanceof ServerLevel) {
            SerpentGrenadeProjectile grenade = new SerpentGrenadeProjectile(world, caster);

            Vec3 lookVec = caster.m_20154_();
            // The grenade starts at a caster position plus lookVec times 0.5. For example, lookVec
            // (0, -1, 0) starts it 0.5 lower.
            Vec3 spawnPos = caster.m_146892_().m_82549_(lookVec.m_82490_(0.5D));
            grenade.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);

            // Aim follows lookVec, while 1.4F and 1.0F stay fixed for all levels.
            grenade.m_6686_(lookVec.f_82479_, lookVec.f_82480_, lookVec.f_82481_, 1.4F, 1.0F);

            ((ServerLevel) world).m_7967_(grenade);
        }
        // This call is outside the server check, so the base cast logic runs on every level after
        // any spawn.
        super.onCast(world, spellLevel, caster, castSource, playerMagicData);
    }
}
