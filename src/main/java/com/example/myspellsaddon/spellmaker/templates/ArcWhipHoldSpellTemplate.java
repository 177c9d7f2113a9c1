/*
 * Each call to cast() fires one pulse of a continuous, hold-to-cast whip that can be held for up
 * to 200 ticks. A pulse first offers the cast to the bound-spell override. It then emits a
 * particle burst ahead of the caster, and damages and pushes every entity within range whose
 * direction from the caster lies inside the frontal arc. cast() keeps no state between calls, so
 * each pulse is independent.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import io.redspace.ironsspellbooks.api.spells.CastType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Hold-to-cast whip sweep. Each pulse damages and knocks back targets in a frontal arc.
 *  Prefers a bound spell on each pulse. */
public class ArcWhipHoldSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "arc_whip_hold"; }
    @Override public TemplateCategory category() { return TemplateCategory.HOLD_TO_CAST; }
    @Override public String displayName() { return "Arc Whip (Hold to Cast)"; }
    @Override public CastType castType() { return CastType.CONTINUOUS; }
    /**
     * The hold is capped at 200 ticks. At the labelled rate of about one pulse per 10 ticks, that
     * is roughly 20 pulses.
     */
    @Override public int maxHoldTicks() { return 200; }
    @Override public int maxExtraParticleSlots() { return 4; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:sweep_attack", "Arc Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("range", 4f, "Whip Range"),
                ParamDef.floatParam("arcDegrees", 100f, "Whip Arc Width (degrees)"),
                ParamDef.floatParam("damagePerPulse", 2.5f, "Damage Per Pulse (fired roughly every 10 ticks while held)"),
                ParamDef.floatParam("knockback", 0.6f, "Knockback Strength")));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:sweep_attack"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        float range = v.getFloat("range", 4f);
        float arcDegrees = v.getFloat("arcDegrees", 100f);
        float damage = v.getFloat("damagePerPulse", 2.5f);
        float knockback = v.getFloat("knockback", 0.6f);
        String school = v.getString("school", "irons_spellbooks:fire");
        Vec3 look = caster.m_20154_();
        // The arc is tested by cosine. A 100° arc gives cos 50° ≈ 0.643, and an entity is kept
        // when look.m_82526_(dir) reaches that value. A 360° arc gives −1, which lets everything
        // in range through.
        double halfArcCos = Math.cos(Math.toRadians(arcDegrees / 2.0));

        ParticleOptions mainParticle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:sweep_attack"));
        if (mainParticle != null) {
            // The burst sits 60% of the range ahead along look and is raised by half the caster's
            // m_20206_. For example, a range of 4 puts it 2.4 blocks out.
            Vec3 burstCenter = caster.m_20182_().m_82549_(look.m_82490_(range * 0.6));
            SpellMakerUtil.sendParticleBurst(level, burstCenter.f_82479_, burstCenter.f_82480_ + caster.m_20206_() * 0.5, burstCenter.f_82481_, v, mainParticle);
        }

        for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, caster.m_20182_(), range, caster)) {
            // dir includes the vertical offset. A target well above or below the caster can
            // therefore fall outside the arc even when it is horizontally in front.
            Vec3 dir = e.m_20182_().m_82546_(caster.m_20182_()).m_82541_();
            if (look.m_82526_(dir) < halfArcCos) continue;
            SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, v);
            // The push runs along look horizontally, plus an upward component of 0.2 × knockback,
            // so 0.6 adds 0.12 upward. A negative knockback pulls entities toward the caster and
            // downward.
            if (knockback != 0) {
                e.m_20256_(e.m_20184_().m_82520_(look.f_82479_ * knockback, 0.2 * knockback, look.f_82481_ * knockback));
                e.f_19864_ = true;
            }
        }
    }
}
