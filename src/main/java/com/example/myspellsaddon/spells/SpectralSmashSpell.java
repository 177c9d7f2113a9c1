/*
 * Defines an instant nature spell that places a SpectralSmashProjectile at the point the caster is
 * aiming at, up to TARGET_RANGE away. onCast asks findTargetPosition for that point using a block
 * ray trace. It then sets damage and radius from the level, and facing from the caster, before
 * adding the entity on the server. The projectile is positioned directly at the target and given
 * no launch motion here. getUniqueInfo reuses the grenade translation keys for its damage and
 * radius lines.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.entity.SpectralSmashProjectile;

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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

@AutoSpellConfig
public class SpectralSmashSpell extends AbstractSpell {

    private final ResourceLocation spellId =
            new ResourceLocation("myspellsaddon", "spectral_smash");

    /**
     * This is the length of the targeting ray, applied as a multiplier on look.
     */
    private static final double TARGET_RANGE = 20;

    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.NATURE_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(30)
            .build();

    public SpectralSmashSpell() {
        this.manaCostPerLevel = 10;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 0;
        this.castTime = 0;
        this.baseManaCost = 40;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int level, LivingEntity caster) {
        return List.of(
                Component.m_237110_("ui.myspellsaddon.grenade_damage", String.format("%.0f", getDamage(level))),
                Component.m_237110_("ui.myspellsaddon.grenade_radius", String.format("%.1f", getRadius(level)))
        );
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
        if (level instanceof ServerLevel serverLevel) {
            // The target is found before the entity exists, so the projectile is created at its
            // final spot rather than thrown there.
            Vec3 targetPos = findTargetPosition(level, entity);

            SpectralSmashProjectile projectile =
                    new SpectralSmashProjectile(level, entity);
            projectile.setDamage(getDamage(spellLevel));
            projectile.setRadius(getRadius(spellLevel));
            projectile.m_6034_(targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_);
            // Facing takes the same caster value that SmokeWallSpell treats as yaw, so the effect
            // keeps the direction the caster faced when casting.
            projectile.setFacing(entity.m_146908_());

            serverLevel.m_7967_(projectile);
        }
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    private Vec3 findTargetPosition(Level level, LivingEntity entity) {
        Vec3 start = entity.m_146892_();
        Vec3 look = entity.m_20154_();
        // end is start plus 20 times look; it also serves as the fallback target when the trace
        // hits nothing.
        Vec3 end = start.m_82549_(look.m_82490_(TARGET_RANGE));

        // The trace uses block outlines and ignores fluids, so aiming through water or lava lands
        // on the block behind it or at end. The caster is passed as the context entity.
        BlockHitResult hit = level.m_45547_(
                new ClipContext(start, end,
                        ClipContext.Block.OUTLINE,
                        ClipContext.Fluid.NONE,
                        entity));

        // On a miss the projectile goes to end, which can be in mid-air; otherwise it goes to the
        // hit location on the block.
        if (hit.m_6662_() == HitResult.Type.MISS) return end;
        return hit.m_82450_();
    }

    private float getDamage(int level) {
        // Damage is 40 at level 1 and grows by 6 per level, reaching 64 at level 5.
        return 40.0f + (level - 1) * 6.0f;
    }

    private double getRadius(int level) {
        // The radius is 4.0 at level 1 and grows by 0.4 per level, reaching 5.6 at level 5.
        return 4.0 + (level - 1) * 0.4;
    }
}
