/*
 * Fires a burst of instant spike lines from a point heightOffset above the caster's m_20182_().
 * fibSphere spreads the directions evenly over a sphere, and each is randomly tilted using the
 * level's random source. For each spike, cast draws a particle line, then damages and applies the
 * freeze MobEffect to entities along it. One hit set is shared across all spikes, so each entity
 * is affected once per cast. All of the work happens inside the single cast call; nothing is
 * scheduled.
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

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Instant Cast: a burst of crystal spikes radiating out of a point above the caster. Each spike is a
 * particle line with a line hit-check rather than a real projectile entity; every entity hit takes
 * damage once and gets the freeze effect.
 */
public class CrystallineNovaSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound on spikes, whatever spikeCount requests.
     */
    private static final int MAX_SPIKES = 32;

    @Override
    public String id() {
        return "crystalline_nova";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.INSTANT_CAST;
    }

    @Override
    public String displayName() {
        return "Crystalline Nova";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>();
        p.add(ParamDef.particleParam("particle", "minecraft:snowflake", "Spike Particle"));
        p.add(ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"));
        p.add(ParamDef.mobEffectParam("freezeEffect", "myspellsaddon:frozen", "Freeze Effect"));
        p.add(ParamDef.intParam("spikeCount", 16, "Number of Spikes (capped at 32)"));
        p.add(ParamDef.floatParam("spikeLength", 4.5f, "Spike Length"));
        p.add(ParamDef.floatParam("jitter", 0.3f, "Direction Jitter"));
        p.add(ParamDef.floatParam("heightOffset", 1.0f, "Burst Height Above Caster Feet"));
        p.add(ParamDef.floatParam("spikeThickness", 0.6f, "Spike Collision Thickness"));
        p.add(ParamDef.floatParam("damage", 9.0f, "Damage Per Spike"));
        p.add(ParamDef.intParam("freezeTicks", 40, "Freeze Duration on Hit"));
        p.add(ParamDef.boolParam("damageOverTime", false, "Damage Over Time"));
        p.add(ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"));
        p.add(ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, params)) {
            return;
        }
        // Clamped to the range 2..32: a value of 0 becomes 2 and a value of 50 becomes 32.
        int spikes = Math.min(MAX_SPIKES, Math.max(2, params.getInt("spikeCount", 16)));
        float length = params.getFloat("spikeLength", 4.5f);
        float jitter = params.getFloat("jitter", 0.3f);
        float thickness = params.getFloat("spikeThickness", 0.6f);
        float damage = params.getFloat("damage", 9.0f);
        int freezeTicks = Math.max(1, params.getInt("freezeTicks", 40));
        String school = params.getString("school", "irons_spellbooks:ice");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:snowflake"));
        MobEffect freezeEffect = SpellMakerUtil.resolveMobEffect(params.getResourceLocation("freezeEffect", "myspellsaddon:frozen"));
        Vec3 origin = entity.m_20182_().m_82520_(0, params.getFloat("heightOffset", 1.0f), 0);
        Set<LivingEntity> hitThis = new HashSet<>();

        // Fibonacci sphere distribution, each direction jittered slightly so the burst isn't
        // perfectly uniform.
        for (int i = 0; i < spikes; i++) {
            // The offsets are added before normalizing, so jitter tilts a direction without
            // changing spike length; with jitter 0 every direction is exactly its Fibonacci point.
            Vec3 dir = fibSphere(i, spikes).m_82520_(
                    (level.f_46441_.m_188500_() - 0.5) * 2 * jitter,
                    (level.f_46441_.m_188500_() - 0.5) * 2 * jitter,
                    (level.f_46441_.m_188500_() - 0.5) * 2 * jitter
            ).m_82541_();
            Vec3 end = origin.m_82549_(dir.m_82490_(length));
            if (particle != null) {
                // Uses 4 particles per block of spike length, with a floor of 6; the default
                // length of 4.5 gives 18.
                SpellMakerUtil.spawnParticleLine(level, particle, origin, end, Math.max(6, (int) (length * 4)));
            }
            for (LivingEntity hit : SpellMakerUtil.gatherAlongLine(level, origin, end, entity, thickness)) {
                // Because hitThis is shared by all spikes, an entity crossed by several spikes is
                // damaged and frozen only once.
                if (hitThis.add(hit)) {
                    SpellMakerUtil.applyDamage(level, entity, entity, hit, damage, school, params);
                    if (freezeEffect != null) {
                        // A null freeze effect skips this step, but the damage above still
                        // applies; when present, the effect is given at amplifier 0 for
                        // freezeTicks.
                        hit.m_7292_(new MobEffectInstance(freezeEffect, freezeTicks, 0, false, true));
                    }
                }
            }
        }
    }

    private static Vec3 fibSphere(int i, int total) {
        // y falls evenly from 1 at i = 0 to -1 at the last index; for total 16, index 5 gives 1 -
        // 10/15 ≈ 0.333.
        double y = total <= 1 ? 0.0 : (1.0 - (2.0 * i / (total - 1.0)));
        // A ring radius of sqrt(1 - y²) keeps the point on the unit sphere; Math.max guards
        // against small negative values from rounding.
        double radius = Math.sqrt(Math.max(0.0, 1.0 - y * y));
        // Each index turns by π(3 - √5) ≈ 2.39996 radians, the golden angle, so neighbouring
        // points do not stack into lines.
        double theta = i * Math.PI * (3.0 - Math.sqrt(5.0));
        return new Vec3(Math.cos(theta) * radius, y, Math.sin(theta) * radius).m_82541_();
    }
}
