/*
 * Fires an instant beam from the caster's cast origin along m_20154_ for range blocks, all within
 * a single call with nothing scheduled. Every entity that gatherAlongLine returns within the
 * collision thickness takes damage. Targets that fail all three state checks count as airborne.
 * Airborne targets take the base plus the bonus damage and have their vertical motion replaced by
 * a downward slam.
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

/**
 * Skybreaker Ray: a piercing beam that strikes enemies along its line, dealing bonus damage to airborne
 * targets and slamming them downward.
 */
public class SkybreakerRaySpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() { return "skybreaker_ray"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.LASER; }

    @Override
    public String displayName() { return "Skybreaker Ray"; }

    /**
     * The DoT keys are declared inline rather than through dotParams. cast reads none of them
     * itself but passes v on to applyDamage.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:electric_spark", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("range", 30f, "Range"),
                ParamDef.floatParam("collisionThickness", 0.6f, "Beam Collision Thickness"),
                ParamDef.floatParam("damage", 6f, "Base Damage"),
                ParamDef.floatParam("airborneBonusDamage", 6f, "Bonus Damage vs Airborne Targets"),
                ParamDef.floatParam("slamStrength", 0.9f, "Downward Slam Strength on Airborne Targets"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) {
            return;
        }
        float range = v.getFloat("range", 30f);
        // The thickness floor of 0.05 turns a zero or negative value into a narrow but usable
        // collision width.
        float thickness = Math.max(0.05f, v.getFloat("collisionThickness", 0.6f));
        float baseDamage = v.getFloat("damage", 6f);
        float airborneBonus = v.getFloat("airborneBonusDamage", 6f);
        float slamStrength = v.getFloat("slamStrength", 0.9f);
        String school = v.getString("school", "irons_spellbooks:lightning");
        // resolveParticle may return null; the beam line is then skipped, but damage still
        // applies.
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:electric_spark"));

        Vec3 start = SpellMakerUtil.castOrigin(caster);
        Vec3 end = start.m_82549_(caster.m_20154_().m_82490_(range));
        if (particle != null) {
            SpellMakerUtil.spawnParticleLine(level, particle, start, end, 12);
        }
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, start, end, caster, thickness)) {
            // A target counts as airborne only when none of the three checks holds.
            boolean airborne = !target.m_20096_() && !target.m_20069_() && !target.m_6147_();
            SpellMakerUtil.applyDamage(level, caster, caster, target, airborne ? baseDamage + airborneBonus : baseDamage, school, v);
            if (airborne) {
                // Keeps the target's current x and z motion. Math.abs makes a slamStrength of
                // either 0.9 or -0.9 give a vertical value of -0.9, so the push always points
                // down.
                target.m_20334_(target.m_20184_().f_82479_, -Math.abs(slamStrength), target.m_20184_().f_82481_);
                target.f_19864_ = true;
            }
        }
    }
}
