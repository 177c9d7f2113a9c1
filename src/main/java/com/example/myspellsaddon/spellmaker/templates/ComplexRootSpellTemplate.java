/*
 * Builds a summon spell whose single CraftedComplexRootProjectile carries all wave and
 * extra-bullet behaviour. cast only creates it, passes it the whole ParamValues through configure,
 * sets its model id, position and heading, and adds it to the level. The wave, divergence and
 * extra-bullet keys listed in params are not read in this class; they reach the projectile through
 * v. When an entity or bound-spell override applies, no projectile is created.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedComplexRootProjectile;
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
 * Complex Root.
 *
 * <p>Fires a primary projectile that releases waves of slower extra bullets diverging at
 * configurable angles, each with its own damage and splash radius.</p>
 */
public class ComplexRootSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "complex_root"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Complex Root"; }

    @Override
    public List<ParamDef> params() {
        // Tick labels assume 20 ticks per second, so 2 ticks is 0.1s and 5 ticks is 0.25s; keys
        // here must match what the projectile reads from v.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:arrow", "Primary Bullet Visual"),
                ParamDef.itemParam("extraVisual", "minecraft:arrow", "Extra Bullet Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                // Primary shot.
                ParamDef.floatParam("primaryDamage", 6f, "Primary Bullet Damage"),
                ParamDef.floatParam("primarySpeed", 1.8f, "Primary Bullet Speed"),
                ParamDef.floatParam("primaryRadius", 0.4f, "Primary Bullet Splash Radius"),
                // Waves of extra bullets.
                ParamDef.intParam("spawnStartDelayTicks", 2, "Delay Before First Wave (ticks, 0.1s = 2t)"),
                ParamDef.intParam("spawnIntervalTicks", 1, "Ticks Between Waves (1t = 0.05s)"),
                ParamDef.intParam("spawnWaveCount", 9, "Number of Waves"),
                ParamDef.intParam("bulletsPerWave", 3, "Extra Bullets Per Wave"),
                // Extra bullets fly out slower than the primary.
                ParamDef.floatParam("extraSpeed", 0.5f, "Extra Bullet Speed (slow)"),
                ParamDef.floatParam("extraDamage", 3f, "Extra Bullet Damage"),
                ParamDef.floatParam("extraSplashRadius", 1.5f, "Extra Bullet Splash Radius"),
                ParamDef.intParam("extraLifetimeTicks", 5, "Extra Bullet Lifetime (ticks, 0.25s = 5t)"),
                // Divergence range of the extra bullets.
                ParamDef.floatParam("minDivergenceAngle", 25f, "Min Divergence Angle (degrees)"),
                ParamDef.floatParam("maxDivergenceAngle", 70f, "Max Divergence Angle (degrees, 'sharp' angles)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        // This appended group pairs with the tryEntityOrSpellOverride check in cast.
        params.addAll(SpellMakerUtil.entityAndSpellParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // The entity or bound-spell override uses the primary bullet's damage and radius.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, v,
                v.getFloat("primaryDamage", 6f), v.getFloat("primaryRadius", 0.4f),
                v.getString("school", "irons_spellbooks:evocation"),
                SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:crit")))) {
            // Returning here means the override fully replaces the projectile, including its waves
            // of extra bullets.
            return;
        }
        // primarySpeed is passed unclamped as the speed argument below, together with an
        // inaccuracy of 0.
        float speed = v.getFloat("primarySpeed", 1.8f);
        Vec3 look = caster.m_20154_();
        // The spawn point is offset by half the look vector from caster.m_146892_(), placing the
        // projectile just ahead of the caster.
        Vec3 spawn = caster.m_146892_().m_82549_(look.m_82490_(0.5));

        var root = new CraftedComplexRootProjectile(level, caster);
        // configure receives the whole ParamValues so the projectile reads its own settings; it
        // runs before position and heading are set and before the entity is added.
        root.configure(v);
        root.setModelId(v.getString("mainVisualModel", ""));
        root.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        root.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, speed, 0.0f);
        level.m_7967_(root);
    }
}
