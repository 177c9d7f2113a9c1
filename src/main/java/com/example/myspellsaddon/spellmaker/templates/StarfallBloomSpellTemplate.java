/*
 * Either hands the cast to a shared override path or spawns one CraftedStarfallProjectile that
 * rises straight up from just in front of the caster. The star-shape, bolt and damage-over-time
 * settings are not read here; the whole ParamValues is passed to the projectile's configure, and
 * the override receives the bolt damage, radius, school and star particle.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedStarfallProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Starfall Bloom — spawns a single {@link CraftedStarfallProjectile} seed in
 * front of the caster that rises straight up; the projectile is configured
 * from the template parameters.
 */
public class StarfallBloomSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "starfall_bloom"; }
    @Override public TemplateCategory category() { return TemplateCategory.GEOMETRY; }
    @Override public String displayName() { return "Starfall Bloom"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("riseParticle", "minecraft:crit", "Rise Particle"),
                ParamDef.particleParam("starParticle", "minecraft:end_rod", "Star Bolt Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("riseSpeed", 0.4f, "Rise Speed (blocks/tick)"),
                ParamDef.intParam("riseDurationTicks", 15, "Rise Duration Before Split (ticks)"),
                ParamDef.intParam("starPoints", 5, "Number of Star Points"),
                ParamDef.floatParam("starOuterRadius", 4.0f, "Star Outer Point Distance"),
                ParamDef.floatParam("starInnerRadius", 1.8f, "Star Inner Point Distance"),
                ParamDef.boolParam("alternateRadii", true, "Alternate Inner/Outer (true star vs. plain polygon)"),
                ParamDef.floatParam("boltOutwardSpeed", 0.5f, "Outward Horizontal Speed"),
                ParamDef.floatParam("boltFallSpeed", 0.1f, "Downward Fall Speed"),
                ParamDef.floatParam("boltDamage", 6.0f, "Star Bolt Damage"),
                ParamDef.floatParam("boltRadius", 1.2f, "Star Bolt Hit Radius"),
                ParamDef.boolParam("damageOverTime", false, "Star Bolt Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // Appends the shared entity-and-spell parameter set rather than the spell-only set used by
        // the other templates.
        params.addAll(SpellMakerUtil.entityAndSpellParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // The override gets the same bolt damage, radius, school and resolved star particle that
        // this template defaults to; when it returns true, no seed is spawned.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, params, params.getFloat("boltDamage", 6.0f), params.getFloat("boltRadius", 1.2f), params.getString("school", "irons_spellbooks:evocation"), SpellMakerUtil.resolveParticle(params.getResourceLocation("starParticle", "minecraft:end_rod")))) {
            return;
        }

        Vec3 look = caster.m_20154_();
        // The spawn point is 0.5 blocks from caster.m_146892_() along the look vector, so the look
        // direction affects only where the seed starts.
        Vec3 spawnPos = caster.m_146892_().m_82549_(look.m_82490_(0.5));
        float riseSpeed = params.getFloat("riseSpeed", 0.4f);

        CraftedStarfallProjectile seed = new CraftedStarfallProjectile(level, caster);
        // Configured from the full parameter set before it is positioned and added to the level.
        seed.configure(params);
        // Read with an empty-string default; this key is not among the names declared in params().
        seed.setModelId(params.getString("mainVisualModel", ""));
        seed.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
        // The velocity is purely vertical: at 0.4, the seed gains 0.4 blocks of height per tick
        // and has no horizontal drift.
        seed.m_20334_(0.0, riseSpeed, 0.0);
        // The seed is added last, after configuration, position and velocity are all set.
        level.m_7967_(seed);
    }
}
