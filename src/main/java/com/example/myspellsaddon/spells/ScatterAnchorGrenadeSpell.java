/*
 * Casts an instant nature-school spell that, on a server level, spawns a
 * ScatterAnchorGrenadeProjectile just ahead of the caster along lookVec and sends it off along the
 * same vector. The constructor sets rare rarity, five levels, a 14 second cooldown and the
 * inherited cost and power fields. getUniqueInfo gives shard count and yank damage as fixed
 * tooltip text. The base AbstractSpell onCast runs after the spawn step in every case.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.entity.ScatterAnchorGrenadeProjectile;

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
public class ScatterAnchorGrenadeSpell extends AbstractSpell {
    /**
     * The id path scatter_anchor_grenade is what getSpellResource exposes, so renaming it changes
     * how this spell is identified.
     */
    private final ResourceLocation spellId = new ResourceLocation("myspellsaddon", "scatter_anchor_grenade");
    private final DefaultConfig defaultConfig;

    public ScatterAnchorGrenadeSpell() {
        this.defaultConfig = (new DefaultConfig())
                .setMinRarity(SpellRarity.RARE)
                .setSchoolResource(SchoolRegistry.NATURE_RESOURCE)
                .setMaxLevel(5)
                .setCooldownSeconds(14.0D)
                .build();

        // Cost comes from a base of 27 plus 7 per level, combined in AbstractSpell. With
        // spellPowerPerLevel at 0, the power of 1 is flat across levels.
        this.manaCostPerLevel = 7;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 0;
        this.castTime = 0;
        this.baseManaCost = 27;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // The 3 shards and 40 yank damage are fixed strings that do not change with spellLevel.
        // Nothing here reads them from ScatterAnchorGrenadeProjectile, so the two can drift apart.
        String shardCount = "3";
        String yankDamage = "40";
        // The list order sets the tooltip order: the shard count line comes first, then the yank
        // damage line.
        return List.of(
                Component.m_237110_("ui.myspellsaddon.scatter_anchor_shard_count", shardCount),
                Component.m_237110_("ui.myspellsaddon.scatter_anchor_yank_damage", yankDamage)
        );
    }

    @Override public DefaultConfig getDefaultConfig() { return this.defaultConfig; }
    @Override public ResourceLocation getSpellResource() { return this.spellId; }
    @Override public CastType getCastType() { return CastType.INSTANT; }

    @Override
    public void onCast(Level world, int spellLevel, LivingEntity caster, CastSource castSource, MagicData playerMagicData) {
        // Spawning happens only for a ServerLevel. Any other level skips to the base cast call.
        if (world instanceof ServerLevel) {
            // 수류탄 엔티티 소환
            ScatterAnchorGrenadeProjectile grenade = new ScatterAnchorGrenadeProjectile(world, caster);

            Vec3 lookVec = caster.m_20154_();
            // A caster position is shifted by half of lookVec. With lookVec (0, 1, 0), for
            // instance, the grenade starts 0.5 higher.
            Vec3 spawnPos = caster.m_146892_().m_82549_(lookVec.m_82490_(0.5D));
            grenade.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
            // Only the direction depends on the caster. The constants 1.4F and 1.0F are the same
            // at every level.
            grenade.m_6686_(lookVec.f_82479_, lookVec.f_82480_, lookVec.f_82481_, 1.4F, 1.0F);

            ((ServerLevel) world).m_7967_(grenade);
        }
        // The base onCast is reached on every level, after the server-only spawn, so the shared
        // cast handling is never skipped.
        super.onCast(world, spellLevel, caster, castSource, playerMagicData);
    }
}
