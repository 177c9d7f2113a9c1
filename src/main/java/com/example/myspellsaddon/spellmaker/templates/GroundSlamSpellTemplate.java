/*
 * Performs a melee ground slam around the caster: an explosion-style particle burst at the feet,
 * then damage and an upward knock for every entity gathered within the radius. The radius is
 * stored under the collisionThickness key. The knock is applied on every hit, with no
 * zero-strength check and no change to fall distance.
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

public class GroundSlamSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "ground_slam"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.MELEE; }

    @Override
    public String displayName() { return "Ground Slam"; }

    @Override
    public List<ParamDef> params() {
        // The slam radius uses the collisionThickness key, and cast reads that same key, so the
        // two must stay in step.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle",      "minecraft:explosion",        "Slam Particle"),
                ParamDef.schoolParam("school",          "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("collisionThickness", 4.0f,                      "Slam Radius"),
                ParamDef.floatParam("damage",           9.0f,                         "Damage"),
                ParamDef.floatParam("knockupStrength",  0.7f,                         "Upward Knock Strength"),
                ParamDef.boolParam("damageOverTime",    false,                        "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks",   60,                           "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval",    10,                           "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:explosion"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues v) {
        // A bound spell that takes over ends the cast here.
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, v)) return;

        Vec3 center       = entity.m_20182_();
        // This key holds the slam radius, which defaults to 4.
        float radius      = v.getFloat("collisionThickness", 4.0f);
        float damage      = v.getFloat("damage", 9.0f);
        float knockupStr  = v.getFloat("knockupStrength", 0.7f);
        String school     = v.getString("school", "irons_spellbooks:evocation");

        ParticleOptions slamPp = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:explosion"));
        // An unresolved particle id skips only the burst.
        if (slamPp != null)
            SpellMakerUtil.sendParticleBurst(level, center.f_82479_, center.f_82480_ + 0.1, center.f_82481_, v, slamPp);

        // Each target is damaged first and then launched. Vertical speed is floored at 0 before
        // knockupStrength is added, so -1.0 with the default 0.7 gives 0.7, and 0.2 gives 0.9.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, entity)) {
            SpellMakerUtil.applyDamage(level, entity, entity, target, damage, school, v);
            // Always knock upward
            target.m_20334_(
                    target.m_20184_().f_82479_,
                    Math.max(target.m_20184_().f_82480_, 0) + knockupStr,
                    target.m_20184_().f_82481_);
            // Flags the target so the new velocity is sent to clients.
            target.f_19864_ = true;
        }
    }
}
