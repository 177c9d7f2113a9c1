/*
 * Releases several NeedleWeaverStrandProjectile entities from one start point along the caster's
 * look vector when cast on a server-side level. Unlike the single-grenade spells, each strand gets
 * a weave phase and speed through setWeave, and its motion is set directly through m_20256_ rather
 * than through m_6686_. getStrandCount turns the spell level into the strand count, and that count
 * also fixes the phase spacing. Mana cost is the other value that changes with level.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.entity.NeedleWeaverStrandProjectile;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.AutoSpellConfig;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Spell that releases weaving needle strands along the look direction; one more strand per level.
 */
@AutoSpellConfig
public class NeedleWeaverGrenadeSpell extends AbstractSpell {

    /**
     * Built once per instance; getSpellResource returns this object on every call.
     */
    private final ResourceLocation spellId = new ResourceLocation("myspellsaddon", "needle_weaver_grenade");

    /**
     * Rare minimum rarity, nature resource, five levels and a 14-second cooldown, fixed at
     * construction.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.RARE)
            .setSchoolResource(SchoolRegistry.NATURE_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(14)
            .build();

    public NeedleWeaverGrenadeSpell() {
        // Cost is base plus per-level times (level − 1): 26 at level 1, 26 + 7 × 4 = 54 at level
        // 5.
        this.manaCostPerLevel = 7;
        this.baseSpellPower = 1;
        // Spell power stays at the base 1; only the strand count and mana cost follow level.
        this.spellPowerPerLevel = 0;
        this.castTime = 0;
        this.baseManaCost = 26;
    }

    @Override
    public DefaultConfig getDefaultConfig() { return defaultConfig; }

    @Override
    public ResourceLocation getSpellResource() { return spellId; }

    @Override
    public CastType getCastType() { return CastType.INSTANT; }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity,
                       CastSource castSource, MagicData playerMagicData) {
        // Client-side levels spawn no strands and reach only the superclass call.
        if (level instanceof ServerLevel serverLevel) {
            Vec3 look = entity.m_20154_();
            Vec3 spawnPos = entity.m_146892_().m_82549_(look.m_82490_(0.5));
            // The count is read once so the loop bound and the phase divisor agree; at level 2
            // there are 4 strands with phases 0, π/2, π and 3π/2.
            int strands = getStrandCount(spellLevel);
            for (int i = 0; i < strands; i++) {
                NeedleWeaverStrandProjectile strand = new NeedleWeaverStrandProjectile(level, entity);
                // Every strand starts from the same spawnPos; they differ only in phase.
                strand.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
                // Phases spread evenly over a full turn, so the strands weave around one another.
                strand.setWeave(look, i * 2.0 * Math.PI / strands, 1.4);
                // Scaled by the same 1.4 that setWeave received, so the two stay matched if one is
                // changed.
                strand.m_20256_(look.m_82490_(1.4));
                serverLevel.m_7967_(strand);
            }
        }
        // Reached on both sides, after all strands are added on the server.
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    /**
     * Level 0 gives 2 strands, and levels of −2 or below give zero or fewer, so the loop runs no
     * times; the phase division only happens inside the loop, so a zero count never divides by
     * zero.
     */
    private int getStrandCount(int level) {
        // Level 1 gives 3 strands, level 5 gives 7.
        return 2 + level;
    }
}
