/*
 * Fires an instant beam from castOrigin out to range along caster.m_20154_(). It damages every
 * living entity that gatherAlongLine returns, with bonus damage and slowness where water is
 * involved. cast first samples the beam at fixed points for water. Then, for each struck entity,
 * it maps that entity's distance from the origin to the nearest sample to decide whether the bonus
 * applies. Everything happens within this one call, and nothing is scheduled or kept between
 * casts.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class DeepCurrentLanceSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "deep_current_lance"; }
    @Override public String displayName() { return "Deep Current Lance"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:bubble", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.floatParam("range", 24f, "Range"),
                ParamDef.floatParam("collisionThickness", 0.6f, "Beam Collision Thickness"),
                ParamDef.floatParam("damage", 8f, "Base Damage"),
                ParamDef.floatParam("waterBonusDamage", 5f, "Bonus Damage to Anyone Struck at a Water Sample Point"),
                ParamDef.intParam("waterSlowTicks", 40, "Slowness Duration From a Water-Bonus Hit"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        float range = values.getFloat("range", 24f);
        // Thickness has a floor of 0.05 and the slow duration a floor of 1 tick. Damage, bonus and
        // range are used as given.
        float thickness = Math.max(0.05f, values.getFloat("collisionThickness", 0.6f));
        float damage = values.getFloat("damage", 8f);
        float waterBonus = values.getFloat("waterBonusDamage", 5f);
        int waterSlowTicks = Math.max(1, values.getInt("waterSlowTicks", 40));
        String school = values.getString("school", "irons_spellbooks:ice");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:bubble"));

        Vec3 from = SpellMakerUtil.castOrigin(caster);
        Vec3 to = from.m_82549_(caster.m_20154_().m_82490_(range));
        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, from, to, 12);

        // Sample evenly spaced points along the beam for water
        int samples = 10;
        // One flag per sample point, 11 in all for 10 samples, because both beam ends are included
        // at fractions 0 and 1.
        boolean[] waterAt = new boolean[samples + 1];
        for (int i = 0; i <= samples; i++) {
            Vec3 p = from.m_165921_(to, (double) i / samples);
            // Each point is turned into a block position, and the fluid state there is checked
            // against FluidTags.f_13131_.
            waterAt[i] = level.m_6425_(BlockPos.m_274561_(p.f_82479_, p.f_82480_, p.f_82481_)).m_205070_(FluidTags.f_13131_);
        }

        Set<LivingEntity> struck = new HashSet<>();
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness)) {
            // The set ensures that an entity returned more than once by gatherAlongLine is damaged
            // only once.
            if (!struck.add(target)) continue;

            // Distance over range, scaled to the sample count and rounded. With range 24, a target
            // 13 out gives 13 / 24 * 10 ≈ 5.4, so index 5. The 0.001 floor keeps a zero range from
            // dividing by zero.
            int pointIndex = (int) Math.round(from.m_82554_(target.m_20182_()) / Math.max(0.001, range) * samples);
            // Clamped to 0..samples, so a distance greater than range cannot index past the array.
            int nearestIndex = Math.min(samples, Math.max(0, pointIndex));
            // The bonus also applies when the target itself reports m_20069_, even if the nearest
            // sample was dry.
            boolean inWater = waterAt[nearestIndex] || target.m_20069_();
            // With defaults, a water hit deals 8 + 5 = 13 and a dry hit deals 8.
            float hitDamage = inWater ? damage + waterBonus : damage;

            SpellMakerUtil.applyDamage(level, caster, caster, target, hitDamage, school, values);
            if (inWater) {
                // Slowness at amplifier 1 for waterSlowTicks is given only on bonus hits, after
                // the damage.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, waterSlowTicks, 1, false, true));
            }
        }
    }
}
