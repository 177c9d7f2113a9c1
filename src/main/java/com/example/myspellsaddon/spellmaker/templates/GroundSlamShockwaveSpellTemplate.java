/*
 * Performs one instant ground shockwave: a particle burst just above the caster's feet, then
 * damage and an upward launch for each entity gathered within the radius. It has the same shape as
 * the hold-to-cast pulse but runs once per cast. It uses larger defaults and also offers
 * damage-over-time settings, which are passed to the damage call through the parameter values.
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

public class GroundSlamShockwaveSpellTemplate implements SpellMakerTemplate {

    @Override public String id()              { return "ground_slam_shockwave"; }
    @Override public TemplateCategory category() { return TemplateCategory.INSTANT_CAST; }
    @Override public String displayName()     { return "Ground Slam Shockwave"; }

    @Override
    public List<ParamDef> params() {
        // Defines the template's own parameters, then one particle slot with the same default
        // particle, then the shared spell-only parameters.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle",          "minecraft:poof",          "Particle"),
                ParamDef.schoolParam("school",              "irons_spellbooks:evocation","School"),
                ParamDef.floatParam("radius",               5.0f,  "Radius"),
                ParamDef.floatParam("damage",               8.0f,  "Damage"),
                ParamDef.floatParam("knockUpStrength",      0.6f,  "Vertical Knock-Up Strength"),
                ParamDef.boolParam("damageOverTime",        false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks",       60,    "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval",        10,    "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:poof"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues v) {
        // If a bound spell handles the cast, no shockwave happens.
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, v)) return;

        // These defaults apply only when a key is absent from the parameter values.
        float radius   = v.getFloat("radius",          5.0f);
        float dmg      = v.getFloat("damage",           8.0f);
        float knockUp  = v.getFloat("knockUpStrength",  0.6f);
        String school  = v.getString("school", "irons_spellbooks:evocation");

        Vec3 center = entity.m_20182_();

        ParticleOptions slamParticle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:poof"));
        // A particle id that resolves to null skips the burst, while the damage and launch still
        // run.
        if (slamParticle != null)
            SpellMakerUtil.sendParticleBurst(level, center.f_82479_, center.f_82480_ + 0.1, center.f_82481_, v, slamParticle);

        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, entity)) {
            SpellMakerUtil.applyDamage(level, entity, entity, target, dmg, school, v);
            // A strength of exactly 0 disables the launch, and targets still take damage.
            if (knockUp != 0f) {
                // Any downward speed is dropped before knockUp is added. A vertical speed of -0.3
                // with the default 0.6 gives 0.6, while 0.1 gives 0.7.
                target.m_20334_(target.m_20184_().f_82479_,
                        Math.max(target.m_20184_().f_82480_, 0) + knockUp,
                        target.m_20184_().f_82481_);
                // Flags the target so its velocity change reaches clients.
                target.f_19864_ = true;
                // Clears fall distance so a target already falling does not keep that fall after
                // being launched.
                target.f_19789_ = 0;
            }
        }
    }
}
