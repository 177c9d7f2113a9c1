/*
 * Picks the single nearest living entity along a line out from the caster's cast origin and draws
 * a particle line to it. It then sets the target's motion along the toCaster offset and damages
 * it, adding bonus damage when the target's m_20069_ check holds. The target is chosen first, and
 * a miss returns before anything else runs, so no particles, pull or damage occur when the line is
 * empty.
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

public class UndertowGraspSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "undertow_grasp";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.TARGET_REQUIRED;
    }

    @Override
    public String displayName() {
        return "Undertow Grasp";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:bubble", "Grasp Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.floatParam("range", 20f, "Range"),
                ParamDef.floatParam("collisionThickness", 0.8f, "Grasp Line Collision Thickness"),
                ParamDef.floatParam("pullStrength", 1.1f, "Pull-Toward-Caster Strength"),
                ParamDef.floatParam("damage", 6f, "Base Damage"),
                ParamDef.floatParam("waterBonusDamage", 5f, "Bonus Damage if the Target Is in Water"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        // The line ends at the cast origin plus the caster's m_20154_ vector scaled by range,
        // which is 20 by default.
        Vec3 end = origin.m_82549_(caster.m_20154_().m_82490_(params.getFloat("range", 20f)));

        // Thickness is floored at 0.1, so a zero or negative setting still gives gatherAlongLine a
        // positive width.
        float thickness = Math.max(0.1f, params.getFloat("collisionThickness", 0.8f));
        LivingEntity target = null;
        double nearest = Double.MAX_VALUE;
        // Of the entities gatherAlongLine returns, the one with the smallest m_82557_ value
        // against the origin wins. Because the comparison is strict, a tie keeps the candidate
        // found first.
        for (LivingEntity candidate : SpellMakerUtil.gatherAlongLine(level, origin, end, caster, thickness)) {
            double distance = candidate.m_20182_().m_82557_(origin);
            if (distance < nearest) {
                nearest = distance;
                target = candidate;
            }
        }
        // A miss ends the cast here, before any visuals, pull or damage.
        if (target == null) return;

        ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:bubble"));
        // A particle that fails to resolve only skips the line; the pull and damage still happen.
        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, origin, target.m_20182_(), 10);

        Vec3 toCaster = caster.m_20182_().m_82546_(target.m_20182_());
        // The pull runs only when the offset's m_82556_ value exceeds 0.04, so a target
        // practically on the caster is left unmoved but is still damaged.
        if (toCaster.m_82556_() > 0.04) {
            float pullStrength = params.getFloat("pullStrength", 1.1f);
            Vec3 pull = toCaster.m_82541_().m_82490_(pullStrength);
            // The vertical component is floored at 0.1, so a target above the caster still gets a
            // small upward lift instead of a downward one.
            target.m_20334_(pull.f_82479_, Math.max(pull.f_82480_, 0.1), pull.f_82481_);
            target.f_19864_ = true;
        }

        boolean inWater = target.m_20069_();
        // With the defaults, the target takes 6 damage out of water and 6 + 5 = 11 in water.
        float damage = params.getFloat("damage", 6f) + (inWater ? params.getFloat("waterBonusDamage", 5f) : 0f);
        SpellMakerUtil.applyDamage(level, caster, caster, target, damage,
                params.getString("school", "irons_spellbooks:ice"), params);
    }
}
