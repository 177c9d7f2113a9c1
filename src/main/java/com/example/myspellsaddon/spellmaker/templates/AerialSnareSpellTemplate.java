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
import net.minecraft.world.phys.Vec3;

// "Aerial Snare": searches the area around the caster on its own for the closest airborne target
// within range and within a configurable cone of where the caster is looking, then pulls it down.
//
// Damage: applied directly via applyDamage.
public class AerialSnareSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "aerial_snare";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.TARGET_REQUIRED;
    }

    @Override
    public String displayName() {
        return "Aerial Snare";
    }

    @Override
    public List<ParamDef> params() {
        // Copied into a mutable list so the shared spell-only params can be appended.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:cloud", "Snare Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("searchRadius", 30f, "Radius to Search For an Airborne Target"),
                ParamDef.floatParam("coneAngleDegrees", 40f,
                        "How Far Off Your Aim a Target Can Be"),
                ParamDef.floatParam("pullDownStrength", 0.8f, "Downward Pull Strength"),
                ParamDef.intParam("slowTicks", 60, "Slowness Duration Once Pulled Down"),
                ParamDef.floatParam("damage", 7f, "Damage on Snare"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        Vec3 casterEye = caster.m_146892_();
        Vec3 castDir = caster.m_20154_();
        float radius = params.getFloat("searchRadius", 30f);
        // Stored as a cosine so the cone test is a single dot comparison; 40 degrees gives about
        // 0.766, and anything at or above that is inside the cone.
        double coneCos = Math.cos(Math.toRadians(params.getFloat("coneAngleDegrees", 40f)));

        LivingEntity target = null;
        // Starts at the largest double so the first candidate that passes the cone test always
        // becomes the best.
        double bestDistSq = Double.MAX_VALUE;
        for (LivingEntity candidate : SpellMakerUtil.gatherInRadius(level, casterEye, radius, caster)) {
            // Only bother pulling down something actually airborne - not on the ground, in water or climbing.
            if (candidate.m_20096_() || candidate.m_20069_() || candidate.m_6147_()) continue;
            Vec3 toCandidate = candidate.m_20182_().m_82546_(casterEye);
            double distSq = toCandidate.m_82556_();
            // A candidate almost exactly at the eye would normalize a near-zero vector, so it is
            // skipped.
            if (distSq < 0.0001) continue;
            // Cone check: how "on-aim" this candidate is, via the normalized dot with the look direction.
            if (toCandidate.m_82541_().m_82526_(castDir) >= coneCos && distSq < bestDistSq) {
                bestDistSq = distSq;
                target = candidate;
            }
        }
        // No airborne target in the cone means the cast does nothing, with no particles and no
        // damage.
        if (target == null) return;

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:cloud"));
        if (particle != null) {
            SpellMakerUtil.spawnParticleLine(level, particle,
                    SpellMakerUtil.castOrigin(caster), target.m_20182_(), 10);
        }

        // Pull it down: strip the effect first so it can't just float right back up, then set a
        // downward velocity on it.
        target.m_21195_(MobEffects.f_19620_);
        // The absolute value is negated so a negative setting still pulls downward instead of
        // launching the target up.
        double downY = -Math.abs(params.getFloat("pullDownStrength", 0.8f));
        target.m_20334_(target.m_20184_().f_82479_, downY,
                target.m_20184_().f_82481_);
        // Marks the velocity change as needing a sync so clients see the pull straight away.
        target.f_19864_ = true;
        // At least 1 tick so a zero or negative setting still applies the slow; amplifier 1 is the
        // second slowness level.
        int slowTicks = Math.max(1, params.getInt("slowTicks", 60));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, slowTicks, 1, false, true));

        SpellMakerUtil.applyDamage(level, caster, caster, target,
                params.getFloat("damage", 7f),
                params.getString("school", "irons_spellbooks:evocation"), params);
    }
}
