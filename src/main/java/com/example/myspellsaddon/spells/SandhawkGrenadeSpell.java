/*
 * Casts an instant nature-school spell of at least rare rarity that, on a server level, creates a
 * SandhawkGrenadeProjectile half a unit ahead of a caster position along lookVec, throws it along
 * that vector and spawns it. Config, a 13 second cooldown and the mana fields are set once in the
 * constructor. getUniqueInfo reports pellet damage and pellet count as fixed text. onCast always
 * defers to AbstractSpell after the spawn step.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.entity.SandhawkGrenadeProjectile;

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
public class SandhawkGrenadeSpell extends AbstractSpell {
    /**
     * This id is the value getSpellResource hands back, and its sandhawk_grenade path separates
     * this spell from the other grenade spells in the addon.
     */
    private final ResourceLocation spellId = new ResourceLocation("myspellsaddon", "sandhawk_grenade");
    private final DefaultConfig defaultConfig;

    public SandhawkGrenadeSpell() {
        this.defaultConfig = (new DefaultConfig())
                .setMinRarity(SpellRarity.RARE)
                .setSchoolResource(SchoolRegistry.NATURE_RESOURCE) // 자연 속성 할당
                .setMaxLevel(5)
                .setCooldownSeconds(13.0D)
                .build();

        // A base cost of 26 and 7 per level are combined by AbstractSpell. Power stays at 1 for
        // all five levels because spellPowerPerLevel is 0.
        this.manaCostPerLevel = 7;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 0;
        this.castTime = 0;
        this.baseManaCost = 26;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // These tooltip numbers ignore spellLevel and caster, so levels 1 and 5 show the same 8
        // damage and 8 pellets. They live only in this method and are not taken from
        // SandhawkGrenadeProjectile.
        String pelletDamage = "8"; // 1발당 데미지
        String pelletCount = "8";

        // Each entry pairs a ui.myspellsaddon translation key with one string argument. The key
        // names must match the addon's language entries for the text to show.
        return List.of(
                Component.m_237110_("ui.myspellsaddon.sandhawk_pellet_damage", pelletDamage),
                Component.m_237110_("ui.myspellsaddon.sandhawk_pellet_count", pelletCount)
        );
    }

    @Override public DefaultConfig getDefaultConfig() { return this.defaultConfig; }
    @Override public ResourceLocation getSpellResource() { return this.spellId; }
    @Override public CastType getCastType() { return CastType.INSTANT; }

    @Override
    public void onCast(Level world, int spellLevel, LivingEntity caster, CastSource castSource, MagicData playerMagicData) {
        // The projectile is made and added only when the level is a ServerLevel. Otherwise the
        // method goes straight to the base onCast.
        if (world instanceof ServerLevel) {
            // 수류탄 엔티티 소환
            SandhawkGrenadeProjectile grenade = new SandhawkGrenadeProjectile(world, caster);

            Vec3 lookVec = caster.m_20154_();
            // The spawn point is the caster position plus half of lookVec. For example, with
            // lookVec (0, 0, -1) the grenade starts 0.5 lower in Z.
            Vec3 spawnPos = caster.m_146892_().m_82549_(lookVec.m_82490_(0.5D));
            grenade.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);

            // The direction comes from lookVec, while 1.4F and 1.0F stay constant, so neither the
            // level nor the caster changes how hard it is thrown.
            grenade.m_6686_(lookVec.f_82479_, lookVec.f_82480_, lookVec.f_82481_, 1.4F, 1.0F);

            ((ServerLevel) world).m_7967_(grenade);
        }
        // This call runs whether or not a grenade was spawned, after the spawn step, so the shared
        // spell handling always follows the cast.
        super.onCast(world, spellLevel, caster, castSource, playerMagicData);
    }
}
