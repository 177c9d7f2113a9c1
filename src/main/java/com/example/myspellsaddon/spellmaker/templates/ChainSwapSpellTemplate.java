/*
 * Swaps the caster's position with that of the nearest living entity within maxRange. It shows a
 * particle burst one block above both original spots and can damage the swapped entity afterwards.
 * A bound-spell override takes the whole cast when it applies. If no entity is in range, nothing
 * happens.
 */
package com.example.myspellsaddon.spellmaker.templates;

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

public class ChainSwapSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "chain_swap";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MOVEMENT;
    }

    @Override
    public String displayName() {
        return "Chain Swap";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:portal", "Particle"),
                ParamDef.floatParam("maxRange", 12.0F, "Max Swap Range"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 0.0F, "Damage On Swap (0 = none)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // One extra particle slot defaults to portal, the same as the main particle.
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:portal"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        float maxRange = params.getFloat("maxRange", 12.0F);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:portal"));
        // The search is centred on the caster's position and excludes the caster itself; with no
        // entity in range the spell ends before any particles or movement.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(), maxRange, caster);
        if (target == null) return;

        // Both positions are captured before either teleport, so the second teleport still uses
        // the caster's original spot.
        Vec3 casterPos = caster.m_20182_();
        Vec3 targetPos = target.m_20182_();

        // Both bursts are skipped together when the particle id does not resolve.
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, casterPos.f_82479_, casterPos.f_82480_ + 1, casterPos.f_82481_, params, particle);
            SpellMakerUtil.sendParticleBurst(level, targetPos.f_82479_, targetPos.f_82480_ + 1, targetPos.f_82481_, params, particle);
        }

        // Both entities are moved with m_6021_ to each other's captured coordinates, so a swap at
        // 12 blocks moves each of them 12 blocks.
        caster.m_6021_(targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_);
        target.m_6021_(casterPos.f_82479_, casterPos.f_82480_, casterPos.f_82481_);

        float damage = params.getFloat("damage", 0.0F);
        // The default of 0 deals no damage, and negative values are skipped as well.
        if (damage > 0.0F) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage,
                    params.getString("school", "irons_spellbooks:fire"), params);
        }
    }
}
