/*
 * Casts an instant beam that damages every living entity along the caster's view out to range.
 * Damage, and the share of it that heals the caster, both grow with how much health each victim is
 * missing. Once the damage is dealt, a bolt projectile with zero impact stats is launched along
 * the same line. A scheduled task removes the bolt after the time it needs to cover the range.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class RubisMercySpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "rubis_mercy";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.BORDERLANDS;
    }

    @Override
    public String displayName() {
        return "Rubi's Mercy";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("boltBlockVisual", "minecraft:redstone_block", "Bolt Block Visual"),
                ParamDef.particleParam("particle", "minecraft:heart", "Bolt Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:holy", "School"),
                ParamDef.floatParam("range", 22.0F, "Range"),
                ParamDef.floatParam("collisionThickness", 0.5F, "Bolt Collision Thickness"),
                ParamDef.floatParam("boltSpeed", 2.0F, "Visual Bolt Speed (blocks/tick)"),
                ParamDef.floatParam("baseDamage", 4.0F, "Damage vs a Full-Health Target"),
                ParamDef.floatParam("lowHealthBonusDamage", 14.0F, "Bonus Damage vs a Target at 0% Health (scales with missing HP%)"),
                ParamDef.floatParam("baseHealPercent", 0.1F, "Fraction of Damage Dealt Healed vs Full-Health Target"),
                ParamDef.floatParam("lowHealthBonusHealPercent", 0.9F, "Extra Heal Fraction vs a Near-Dead Target"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) {
            return;
        }

        float range = params.getFloat("range", 22.0F);
        // The thickness has a floor of 0.05, so the hit test along the line always has some width.
        float collisionThickness = Math.max(0.05F, params.getFloat("collisionThickness", 0.5F));
        String school = params.getString("school", "irons_spellbooks:holy");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:heart"));

        Vec3 start = SpellMakerUtil.castOrigin(caster);
        // The beam's end point is range blocks out along the caster's look vector from the cast
        // origin.
        Vec3 end = start.m_82549_(caster.m_20154_().m_82490_(range));

        if (particle != null) {
            // An unresolvable particle id yields null, and then the particle line is skipped while
            // the damage still applies.
            SpellMakerUtil.spawnParticleLine(level, particle, start, end, 8);
        }

        float baseDamage = params.getFloat("baseDamage", 4.0F);
        float lowHealthBonusDamage = params.getFloat("lowHealthBonusDamage", 14.0F);
        float baseHealPercent = params.getFloat("baseHealPercent", 0.1F);
        float lowHealthBonusHealPercent = params.getFloat("lowHealthBonusHealPercent", 0.9F);
        List<LivingEntity> hit = SpellMakerUtil.gatherAlongLine(level, start, end, caster, collisionThickness);
        for (LivingEntity victim : hit) {
            // Guards against a zero max health before dividing. The health ratio is clamped to
            // 0..1, so overhealed or negative values cannot push missingFraction out of that
            // range.
            float missingFraction = victim.m_21233_() <= 0.0F
                    ? 0.0F
                    : 1.0F - Math.max(0.0F, Math.min(1.0F, victim.m_21223_() / victim.m_21233_()));
            // At 5 of 20 health, missingFraction is 0.75, so damage is 4 + 14 × 0.75 = 14.5 and
            // the heal fraction is 0.1 + 0.9 × 0.75 = 0.775. That heals the caster about 11.2. A
            // full-health target takes 4 and heals 0.4.
            float damage = baseDamage + lowHealthBonusDamage * missingFraction;
            float healFraction = baseHealPercent + lowHealthBonusHealPercent * missingFraction;
            SpellMakerUtil.applyDamage(level, caster, caster, victim, damage, school, params);
            // The heal comes from the computed damage, not from whatever applyDamage actually
            // dealt. It is applied once per victim, so hitting several entities stacks the
            // healing.
            caster.m_5634_(damage * healFraction);
        }

        float boltSpeed = Math.max(0.05F, params.getFloat("boltSpeed", 2.0F));
        // The bolt lives for the ticks needed to cover the range plus 2. With range 22 and speed 2
        // that is 11 + 2 = 13 ticks. The speed floor of 0.05 keeps the division finite.
        int lifetime = Math.max(1, Math.round(range / boltSpeed) + 2);
        CraftedBlockBoltProjectile bolt = new CraftedBlockBoltProjectile(level, caster);
        bolt.configure(params, "boltBlockVisual", "minecraft:redstone_block");
        // Damage has already been dealt along the line, so the bolt carries zero impact stats and
        // no extra damage.
        bolt.setImpactStats(0.0F, 0.0F, null);
        bolt.m_20242_(true);
        bolt.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        // The bolt is launched along the look direction at boltSpeed, with zero inaccuracy.
        bolt.m_6686_(caster.m_20154_().f_82479_, caster.m_20154_().f_82480_, caster.m_20154_().f_82481_, boltSpeed, 0.0F);
        level.m_7967_(bolt);
        DelayedTaskScheduler.schedule(() -> {
            // The removal state is checked first, so a bolt that was already removed is not
            // discarded again.
            if (!bolt.m_213877_()) {
                bolt.m_146870_();
            }
        }, lifetime);
    }
}
