/*
 * Deals an instant spherical burst of damage around the caster. The radius, damage, school and DoT
 * settings are read from the parameters, and a particle burst is shown at the caster's mid-height.
 * Every living entity other than the caster that passes m_6084_ and lies within the radius of the
 * caster's position is damaged once. The class keeps no state between casts.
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class RadialNovaSpellTemplate implements SpellMakerTemplate
{
    @Override
    public TemplateCategory category()
    {
        return TemplateCategory.INSTANT_CAST;
    }


    @Override
    public String id()
    {
        return "radial_nova";
    }

    @Override
    public String displayName()
    {
        return "Radial Nova";
    }

    @Override
    public List<ParamDef> params()
    {
        // The DoT parameters are declared inline here rather than appended from a shared helper.
        List<ParamDef> sphereSpecificParams = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:explosion", "Burst Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("radius", 5.0f, "Burst Radius"),
                ParamDef.floatParam("damage", 10.0f, "Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        sphereSpecificParams.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:explosion"));
        sphereSpecificParams.addAll(SpellMakerUtil.spellOnlyParams());
        return sphereSpecificParams;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params)
    {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        float radius = params.getFloat("radius", 5.0f);
        float damage = params.getFloat("damage", 10.0f);
        String school = params.getString("school", "irons_spellbooks:evocation");
        boolean dot = params.getBoolean("damageOverTime", false);
        int dotDuration = params.getInt("dotDurationTicks", 60);
        int dotInterval = params.getInt("dotTickInterval", 10);
        // If the particle id does not resolve, resolveParticle's null result only skips the
        // visual; damage still applies.
        ParticleOptions burstParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:explosion"));
        Vec3 center = caster.m_20182_();
        if (burstParticle != null)
        {
            SpellMakerUtil.sendParticleBurst(level, center.f_82479_, center.f_82480_ + caster.m_20206_() * 0.5, center.f_82481_, params, burstParticle);
        }
        // The query box is a cube of side 2 × radius centred on the caster's position, which is
        // lower than the mid-height used for the particle burst.
        AABB area = new AABB(center.f_82479_ - radius, center.f_82480_ - radius, center.f_82481_ - radius,
                center.f_82479_ + radius, center.f_82480_ + radius, center.f_82481_ + radius);
        // The box query is narrowed to a sphere by the distance check
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                e -> e != caster && e.m_6084_()))
        {
            // Entities in the box corners are excluded here: with radius 5, an entity offset by
            // (4, 0, 4) lies about 5.66 away and takes no damage.
            if (target.m_20182_().m_82554_(center) <= radius)
            {
                // The DoT flag, duration and interval are passed explicitly instead of through
                // params.
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, dot, dotDuration, dotInterval);
            }
        }
    }
}
