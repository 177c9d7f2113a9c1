/*
 * Fires a fixed horizontal fan of damaging beams from points spaced around the caster. params
 * declares the tunable head, beam, damage and damage-over-time settings, then appends the shared
 * spell-only params. cast reads these settings back with the same fallback defaults and first lets
 * a bound spell override take over. Otherwise, for each head it derives a direction, a spawn point
 * and a beam tip, sends the particles, and passes every entity gathered along that segment to
 * SpellMakerUtil.applyDamage.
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
 * Hydra Barrage — a horizontal cone of beams in front of the caster. Each
 * head spawns at its own offset from the caster and fires a beam outward,
 * damaging every entity along it.
 */
public class HydraBarrageSpellTemplate implements SpellMakerTemplate {

    /** Upper limit on the head count. */
    private static final int MAX_HEAD_COUNT = 64;

    @Override
    public String id() {
        return "hydra_barrage";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MYTHIC;
    }

    @Override
    public String displayName() {
        return "Hydra Barrage";
    }

    @Override
    public List<ParamDef> params() {
        // The list stays mutable so the spell-only params can be appended. Each default here
        // should match the fallback that cast passes for the same key.
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.particleParam("headParticle", "minecraft:crit", "Head Snap Particle"),
                ParamDef.particleParam("beamParticle", "minecraft:soul_fire_flame", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.intParam("headCount", 7, "Head Count"),
                ParamDef.floatParam("coneAngleDegrees", 80f, "Spread Cone Angle"),
                ParamDef.floatParam("headOffsetRadius", 1.5f, "Distance From Caster Each Head Spawns At"),
                ParamDef.floatParam("beamRange", 12f, "Beam Range Per Head"),
                ParamDef.floatParam("biteDamage", 5f, "Per-Head Beam Damage"),
                ParamDef.floatParam("beamWidth", 0.2f, "Beam Hitbox Width"),
                ParamDef.boolParam("damageOverTime", false,
                        "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60,
                        "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10,
                        "DoT Tick Interval (ticks)")
        ));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When an override handles the cast, it returns before any particles or damage.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // A particle that does not resolve yields null, and the null checks below then skip that
        // effect instead of failing.
        ParticleOptions headParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("headParticle", "minecraft:crit"));
        ParticleOptions beamParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("beamParticle", "minecraft:soul_fire_flame"));
        String school = values.getString("school", "irons_spellbooks:nature");

        // Yaw around the vertical only, so the heads fan out horizontally.
        Vec3 base = caster.m_20182_().m_82520_(0, 1.3, 0);
        Vec3 look = caster.m_20154_();
        // atan2(z, x) gives the horizontal heading, and dir is rebuilt as (cos, 0, sin), so
        // looking up or down has no effect on the fan. Looking along +Z gives atan2(1, 0) = π/2,
        // and cos and sin then turn that back into +Z.
        double lookYaw = Math.atan2(look.f_82481_, look.f_82479_);
        // The count is clamped to 1..64, so a zero or negative value still fires one head.
        int count = Math.min(MAX_HEAD_COUNT, Math.max(1, values.getInt("headCount", 7)));
        double cone = Math.toRadians(values.getFloat("coneAngleDegrees", 80f));
        double offsetR = values.getFloat("headOffsetRadius", 1.5f);
        double range = values.getFloat("beamRange", 12f);
        float damage = values.getFloat("biteDamage", 5f);
        float width = values.getFloat("beamWidth", 0.2f);

        for (int i = 0; i < count; i++) {
            // Even spread across the cone; a single head rides dead center.
            double t = count == 1 ? 0.5 : (double) i / (count - 1);
            double yaw = lookYaw - cone / 2 + cone * t;
            Vec3 dir = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
            Vec3 head = base.m_82549_(dir.m_82490_(offsetR));
            // The tip lies range beyond the head, not beyond the caster: with offset 1.5 and range
            // 12, it sits 13.5 blocks out from base.
            Vec3 tip = head.m_82549_(dir.m_82490_(range));

            if (headParticle != null) {
                SpellParticles.send(level, headParticle, head.f_82479_, head.f_82480_, head.f_82481_,
                        14, 0.2, 0.2, 0.2, 0.03);
            }
            if (beamParticle != null) {
                SpellMakerUtil.spawnParticleLine(level, beamParticle, head, tip, 10);
            }
            // Each head gathers its own targets, so an entity inside overlapping beams can be
            // damaged once per head.
            for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, head, tip, caster, width)) {
                SpellMakerUtil.applyDamage(level, caster, caster,
                        target, damage, school, values);
            }
        }
    }
}
