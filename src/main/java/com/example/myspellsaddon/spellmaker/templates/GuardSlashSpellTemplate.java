/*
 * Defines a melee spell that first puts a Resistance effect on the caster, then draws a fan of
 * particle lines and damages living entities in a cone in front of the caster. params() declares
 * the tunable keys, and cast() reads them back with the same names and the same defaults, so a key
 * or default changed in one place must be changed in the other. Targets are first gathered from a
 * cube of half-width range around the cast origin. They are then narrowed by distance and by their
 * angle from forward.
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds no fields, so every value comes from the ParamValues passed to cast, and one instance can
 * serve any number of casts.
 */
public class GuardSlashSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "guard_slash"; }
    @Override public TemplateCategory category() { return TemplateCategory.MELEE; }
    @Override public String displayName() { return "Guard Slash"; }

    @Override
    public List<ParamDef> params() {
        // The List.of result is immutable, so it is copied into an ArrayList so that the shared
        // bind params can be appended.
        List<ParamDef> p = new ArrayList<>(java.util.List.of(
                ParamDef.particleParam("particle", "minecraft:sweep_attack", "Slash Particle"),
                // School applied to the direct slash damage.
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 4.5f, "Slash Range"),
                ParamDef.floatParam("coneAngleDegrees", 60f, "Cone Half-Angle (degrees off center)"),
                ParamDef.floatParam("damage", 10f, "Slash Damage"),
                ParamDef.intParam("guardDurationTicks", 20, "How Long the Caster's Damage Reduction Lasts (ticks)"),
                // amplifier 1 = Resistance II = 40% reduction; 3 = Resistance IV = 80%.
                ParamDef.intParam("guardAmplifier", 1, "Resistance Amplifier (each level = 20% less incoming damage)"),
                // Optional damage-over-time toggle and its tick settings.
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        // Appended: shared, optional "bind to existing spell" params.
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    /**
     * If a bound base spell takes over, nothing below runs, not even the guard effect.
     */
    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // Optional: bind this cast to an existing base spell (see SpellMakerUtil).
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // The block component: Resistance on the caster for guardDurationTicks.
        int duration = Math.max(1, params.getInt("guardDurationTicks", 20));
        // Duration is floored at 1 tick and the amplifier at 0, so zero or negative settings still
        // give a valid effect; for example, guardAmplifier -2 becomes 0.
        int amplifier = Math.max(0, params.getInt("guardAmplifier", 1));
        // Applied before any target search, so the caster is guarded even when the slash hits
        // nothing.
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19606_, duration, amplifier, false, true));

        float range = params.getFloat("range", 4.5f);
        // A half-angle: an entity counts when its angle off forward is at most this value, so the
        // default 60 covers a 120-degree arc.
        float coneDeg = params.getFloat("coneAngleDegrees", 60f);
        float damage = params.getFloat("damage", 10f);
        // School applied to the slash's direct damage.
        String school = params.getString("school", "irons_spellbooks:evocation");

        // A null result skips only the fan of lines; damage is still dealt.
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:sweep_attack"));

        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        Vec3 forward = caster.m_20154_();

        // Visual: a fan of five lines evenly spread across ±cone.
        if (particle != null) {
            int rays = 5;
            for (int i = -rays / 2; i <= rays / 2; i++) {
                // With rays 5, rays / 2 is 2 by integer division, so i runs from -2 to 2; the
                // double cast keeps i / 2 from truncating, giving -60, -30, 0, 30 and 60 degrees
                // for coneDeg 60.
                double ang = coneDeg * (i / (double) (rays / 2));
                Vec3 dir = rotateAroundY(forward, Math.toRadians(ang));
                SpellMakerUtil.spawnParticleLine(level, particle, origin, origin.m_82549_(dir.m_82490_(range)), 8);
            }
        }

        // Damage: every other living entity in a sphere around the caster, filtered
        // to the forward cone.
        AABB sweep = new AABB(origin.f_82479_ - range, origin.f_82480_ - range, origin.f_82481_ - range,
                origin.f_82479_ + range, origin.f_82480_ + range, origin.f_82481_ + range);
        // The cube's corners reach farther than range, and the dist check below trims the hits
        // back to a sphere; the filter drops the caster and any entity whose m_6084_ is false.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, sweep,
                e -> e != caster && e.m_6084_());
        for (LivingEntity target : targets) {
            Vec3 to = target.m_20191_().m_82399_().m_82546_(origin);
            double dist = to.m_82553_();
            // Targets beyond range are skipped, as are targets at a near-zero distance, whose
            // direction from the origin would give no usable angle.
            if (dist > range || dist < 1e-4) continue;
            // Both directions are normalized, so acos yields 0 to 180 degrees: a target straight
            // ahead gives 0, and one directly to the side gives 90, which lies outside the default
            // 60.
            double angle = Math.toDegrees(Math.acos(forward.m_82541_().m_82526_(to.m_82541_())));
            if (angle <= coneDeg) SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
        }
    }

    /** Rotate a horizontal direction about the Y axis (fan the slash left/right). */
    private static Vec3 rotateAroundY(Vec3 v, double radians) {
        double cos = Math.cos(radians), sin = Math.sin(radians);
        // Leaves y unchanged; for example, v = (0, 0, 1) at 90 degrees has cos 0 and sin 1, so x =
        // 0 + 1 = 1 and z = -0 + 0 = 0, giving (1, 0, 0).
        return new Vec3(v.f_82479_ * cos + v.f_82481_ * sin, v.f_82480_,
                -v.f_82479_ * sin + v.f_82481_ * cos);
    }
}
