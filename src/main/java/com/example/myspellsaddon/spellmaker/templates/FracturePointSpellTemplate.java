/*
 * Launches a single seed projectile from just ahead of the caster, unless the shared override
 * helper handles the cast instead. params() declares the tunables and their defaults, and cast
 * reads only the few it needs itself. It then passes the whole ParamValues to the projectile,
 * where the generation, decay and damage-over-time settings take effect. No state is kept between
 * casts.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedFracturePointProjectile;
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
 * Fires a seed projectile that fractures into shards over successive
 * generations, with damage and radius decaying each generation.
 */
public class FracturePointSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "fracture_point";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.GEOMETRY;
    }

    @Override
    public String displayName() {
        return "Fracture Point";
    }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList because List.of is immutable and the shared entity and spell
        // parameters are appended after it.
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
            ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
            ParamDef.intParam("maxGenerations", 3, "Max Generations"),
            ParamDef.intParam("shardsPerGeneration", 2, "Shards Per Generation"),
            ParamDef.intParam("delayBetweenGenerationsTicks", 8, "Delay Between Generations (ticks)"),
            ParamDef.floatParam("shardSpeed", 0.6f, "Shard Scatter Speed"),
            ParamDef.floatParam("gen1Damage", 8f, "Generation 1 Damage"),
            ParamDef.floatParam("damageDecayPerGeneration", 0.4f, "Damage Decay Per Generation (0-1)"),
            ParamDef.floatParam("gen1Radius", 1.5f, "Generation 1 Radius"),
            ParamDef.floatParam("radiusDecayPerGeneration", 0.3f, "Radius Decay Per Generation (0-1)"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.entityAndSpellParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // These fallbacks repeat the defaults declared in params(), so changing one without the
        // other makes a missing value behave differently here than in the editor.
        float gen1Damage = params.getFloat("gen1Damage", 8f);
        float gen1Radius = params.getFloat("gen1Radius", 1.5f);
        String school = params.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
            params.getResourceLocation("particle", "minecraft:crit"));
        // A true result means the helper has handled the cast with the four values resolved just
        // above, so no seed is spawned; that is why they are read before the check.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, params,
                gen1Damage, gen1Radius, school, particle)) return;

        Vec3 look = caster.m_20154_();
        // start lies half a unit along look from the point m_146892_ returns, so the seed appears
        // ahead of the caster instead of inside it.
        Vec3 start = caster.m_146892_().m_82549_(look.m_82490_(0.5));
        // The seed's own launch speed reuses the shard scatter speed scaled by 1.5, so the default
        // 0.6 sends it off at 0.9.
        float scatterSpeed = params.getFloat("shardSpeed", 0.6f) * 1.5f;

        CraftedFracturePointProjectile seed =
            new CraftedFracturePointProjectile(level, caster);
        // The 1 marks the seed as the first generation; the decay parameters are never read in
        // this class, only passed on inside params.
        seed.configure(params, 1);
        seed.setModelId(params.getString("mainVisualModel", ""));
        seed.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        seed.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_,
            scatterSpeed, 0f);
        level.m_7967_(seed);
    }
}
