/*
 * Casts an instant nature-school spell that, on a server level, builds a RubberGrenadeProjectile
 * from the world and caster, places it half a unit along lookVec from a caster position, launches
 * it along lookVec and adds it to the world. The constructor fixes the config and the inherited
 * cost and power fields once per instance. getUniqueInfo supplies two fixed tooltip lines. onCast
 * always ends by running the AbstractSpell cast logic.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.entity.RubberGrenadeProjectile;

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
public class RubberGrenadeSpell extends AbstractSpell {
    /**
     * getSpellResource returns this id, so the myspellsaddon:rubber_grenade path must stay
     * distinct from the other spells' ids.
     */
    private final ResourceLocation spellId = new ResourceLocation("myspellsaddon", "rubber_grenade");
    private final DefaultConfig defaultConfig;

    public RubberGrenadeSpell() {
        this.defaultConfig = (new DefaultConfig())
                .setMinRarity(SpellRarity.UNCOMMON)
                .setSchoolResource(SchoolRegistry.NATURE_RESOURCE)
                .setMaxLevel(5)
                .setCooldownSeconds(10.0D)
                .build();

        // The cost is split into a base of 24 and 7 per level, which AbstractSpell combines. A
        // spellPowerPerLevel of 0 keeps the base power of 1 the same at every level from 1 to 5.
        this.manaCostPerLevel = 7;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 0;
        this.castTime = 0;
        this.baseManaCost = 24;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // Both values are literal strings that are the same at every level, because spellLevel and
        // caster are ignored. They are not read from RubberGrenadeProjectile, so they need editing
        // here by hand if its behaviour changes.
        String directDamage = "8";
        String bounceCount = "6";

        return List.of(
                Component.m_237110_("ui.myspellsaddon.rubber_bounce_damage", directDamage),
                Component.m_237110_("ui.myspellsaddon.rubber_bounce_count", bounceCount)
        );
    }

    @Override public DefaultConfig getDefaultConfig() { return this.defaultConfig; }
    @Override public ResourceLocation getSpellResource() { return this.spellId; }
    @Override public CastType getCastType() { return CastType.INSTANT; }

    @Override
    public void onCast(Level world, int spellLevel, LivingEntity caster, CastSource castSource, MagicData playerMagicData) {
        // Only a ServerLevel spawns the grenade. On any other level this block is skipped and only
        // the base cast logic below runs.
        if (world instanceof ServerLevel) {
            // 수류탄 엔티티 소환
            RubberGrenadeProjectile grenade = new RubberGrenadeProjectile(world, caster);

            Vec3 lookVec = caster.m_20154_();
            // Adding lookVec scaled by 0.5 moves the start half a unit in the facing direction.
            // For example, with lookVec (1, 0, 0) the grenade starts 0.5 further along X than the
            // caster position.
            Vec3 spawnPos = caster.m_146892_().m_82549_(lookVec.m_82490_(0.5D));
            grenade.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);

            // The three lookVec components set the launch direction. 1.4F and 1.0F are fixed
            // values, so the throw does not change with spellLevel.
            grenade.m_6686_(lookVec.f_82479_, lookVec.f_82480_, lookVec.f_82481_, 1.4F, 1.0F);

            ((ServerLevel) world).m_7967_(grenade);
        }
        // This call sits outside the server check, so the base cast handling runs on every level,
        // after any grenade has been added.
        super.onCast(world, spellLevel, caster, castSource, playerMagicData);
    }
}
