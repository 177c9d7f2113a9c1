/*
 * Casts a multi-target attack unless a bound spell override handles the cast first. It collects
 * living entities within the search radius of the caster and walks them in the order returned. For
 * each one, up to the clamped target count, it draws a particle tracer from the cast origin to the
 * target's mid-height, sends an impact burst there, and applies the full damagePerTarget. The
 * parameter list pairs these settings with the shared spell-only parameters.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Nova Cannon. Fires FULL-DAMAGE tracers at up to 40 mobs (every target
 * takes the full damagePerTarget - undivided, no split).
 */
public class NovaCannonSpellTemplate implements SpellMakerTemplate {
    /**
     * Hard ceiling used by cast when clamping maxTargets, whatever value the parameters hold.
     */
    private static final int MAX_TARGETS_CAP = 40;

    @Override
    public String id() {
        return "nova_cannon";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.LASER;
    }

    @Override
    public String displayName() {
        return "Nova Cannon";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.particleParam("tracerParticle", "minecraft:electric_spark", "Tracer Particle"),
                ParamDef.particleParam("burstParticle", "minecraft:crit", "Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 14.0F, "Target Search Radius"),
                ParamDef.intParam("maxTargets", 12, "Max Simultaneous Tracers (capped at 40)"),
                ParamDef.floatParam("damagePerTarget", 6.0F, "Damage Per Tracer (undivided — every target takes the full amount)")
        ));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // When the override reports that it handled the cast, none of the tracer, burst or damage
        // steps run.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) {
            return;
        }
        float range = p.getFloat("range", 14.0F);
        // Clamped to the range 1..40, so 0 becomes 1, 100 becomes 40, and the default 12 stays 12.
        int maxTargets = Math.min(MAX_TARGETS_CAP, Math.max(1, p.getInt("maxTargets", 12)));
        float damagePerTarget = p.getFloat("damagePerTarget", 6.0F);
        String school = p.getString("school", "irons_spellbooks:evocation");
        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        ParticleOptions tracerOpt = SpellMakerUtil.resolveParticle(p.getResourceLocation("tracerParticle", "minecraft:electric_spark"));
        ParticleOptions burstOpt = SpellMakerUtil.resolveParticle(p.getResourceLocation("burstParticle", "minecraft:crit"));

        List<LivingEntity> targets = SpellMakerUtil.gatherInRadius(level, caster.m_20182_(), range, caster);
        int hit = 0;
        // Targets are taken in the order gatherInRadius returns them. With 20 entities nearby and
        // maxTargets 12, the last 8 are neither drawn nor damaged.
        for (LivingEntity target : targets) {
            if (hit >= maxTargets) {
                break;
            }
            // The aim point is raised from the entity's position by half of m_20206_(), and both
            // the tracer and the burst use it.
            Vec3 targetPos = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
            // A particle that fails to resolve only skips the visuals; damage is still applied
            // below.
            if (tracerOpt != null) {
                // About two points per block of distance, with a floor of 6. A target 10 blocks
                // away gets 20 points, and one 2 blocks away gets 6.
                int points = Math.max(6, (int) (origin.m_82554_(targetPos) * 2.0));
                SpellMakerUtil.spawnParticleLine(level, tracerOpt, origin, targetPos, points);
            }
            if (burstOpt != null) {
                SpellParticles.send(level, burstOpt, targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_, 8, 0.2, 0.2, 0.2, 0.02);
            }
            // Each target receives the whole damagePerTarget value, so the total damage grows
            // linearly with the number of targets hit.
            SpellMakerUtil.applyDamage(level, caster, caster, target, damagePerTarget, school, p);
            hit++;
        }
    }
}
