/*
 * Casts an instant nature-school spell that, on a server level, builds a
 * SeedBarrageGrenadeProjectile, sets it half a unit forward along lookVec from a caster position,
 * aims it along lookVec and adds it to the world. The constructor fixes rare rarity, a 14 second
 * cooldown, five levels and the inherited cost and power fields. getUniqueInfo describes 14
 * pellets of 5 damage each as fixed text. AbstractSpell's onCast runs last on every cast.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.entity.SeedBarrageGrenadeProjectile;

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
public class SeedBarrageGrenadeSpell extends AbstractSpell {
    /**
     * getSpellResource returns this myspellsaddon:seed_barrage_grenade id, which keeps this spell
     * separate from the plain seed grenade spell.
     */
    private final ResourceLocation spellId = new ResourceLocation("myspellsaddon", "seed_barrage_grenade");
    private final DefaultConfig defaultConfig;

    public SeedBarrageGrenadeSpell() {
        this.defaultConfig = (new DefaultConfig())
                .setMinRarity(SpellRarity.RARE)
                .setSchoolResource(SchoolRegistry.NATURE_RESOURCE) // 자연 속성 할당
                .setMaxLevel(5)
                .setCooldownSeconds(14.0D)
                .build();

        // Base cost 26 with 7 added per level, combined by AbstractSpell. Power is 1 at every
        // level because spellPowerPerLevel is 0.
        this.manaCostPerLevel = 7;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 0;
        this.castTime = 0;
        this.baseManaCost = 26;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // Per-pellet damage and pellet count are fixed literals, so the tooltip reads the same at
        // every level. They are not pulled from SeedBarrageGrenadeProjectile and must be updated
        // here if it changes.
        String pelletDamage = "5"; // 1발당 데미지
        String numPellets = "14";

        // The two ui.myspellsaddon keys each receive one string argument. A missing language entry
        // would show the raw key.
        return List.of(
                Component.m_237110_("ui.myspellsaddon.seed_barrage_damage", pelletDamage),
                Component.m_237110_("ui.myspellsaddon.seed_barrage_count", numPellets)
        );
    }

    @Override public DefaultConfig getDefaultConfig() { return this.defaultConfig; }
    @Override public ResourceLocation getSpellResource() { return this.spellId; }
    @Override public CastType getCastType() { return CastType.INSTANT; }

    @Override
    public void onCast(Level world, int spellLevel, LivingEntity caster, CastSource castSource, MagicData playerMagicData) {
        // Only a ServerLevel gets the projectile. On any other level the body is skipped and only
        // the base call follows.
        if (world instanceof ServerLevel) {
            // 수류탄 엔티티 소환
            SeedBarrageGrenadeProjectile grenade = new SeedBarrageGrenadeProjectile(world, caster);

            Vec3 lookVec = caster.m_20154_();
            // Half of lookVec is added to a caster position. For example, lookVec (1, 0, 0) puts
            // the grenade 0.5 further along X.
            Vec3 spawnPos = caster.m_146892_().m_82549_(lookVec.m_82490_(0.5D));
            grenade.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);

            // lookVec gives the aim. 1.4F and 1.0F are constants, so the throw is the same at
            // every spell level.
            grenade.m_6686_(lookVec.f_82479_, lookVec.f_82480_, lookVec.f_82481_, 1.4F, 1.0F);

            ((ServerLevel) world).m_7967_(grenade);
        }
        // Runs after the server-only spawn on every level, so the base cast handling always
        // follows.
        super.onCast(world, spellLevel, caster, castSource, playerMagicData);
    }
}
