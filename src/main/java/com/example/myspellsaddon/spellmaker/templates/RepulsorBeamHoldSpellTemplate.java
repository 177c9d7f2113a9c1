/*
 * Each call to cast fires one pulse of a held beam: a straight line from just ahead of the cast
 * origin along the look vector, drawn with particles, whose gathered entities are damaged and
 * shoved. It declares a CONTINUOUS cast with a 200-tick hold limit and keeps no state between
 * pulses, so each pulse uses the caster's facing at that moment.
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

/** CONTINUOUS laser that knocks back and gently damages anything it touches. */
public class RepulsorBeamHoldSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "repulsor_beam_hold"; }
    @Override public TemplateCategory category() { return TemplateCategory.HOLD_TO_CAST; }
    @Override public String displayName() { return "Repulsor Beam (Hold to Cast)"; }
    @Override public CastType castType() { return CastType.CONTINUOUS; }
    @Override public int maxHoldTicks() { return 200; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.particleParam("beamParticle", "minecraft:cloud", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 10f, "Beam Range"),
                ParamDef.floatParam("thickness", 0.6f, "Beam Collision Thickness"),
                ParamDef.floatParam("spawnOffset", 0.6f, "Blocks Ahead of the Caster's Eyes the Beam Starts"),
                ParamDef.floatParam("damagePerPulse", 1.5f, "Damage Per Pulse (fired roughly every 10 ticks while held)"),
                ParamDef.floatParam("pushStrength", 0.7f, "Outward Push Strength Per Pulse")
        ));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        Vec3 look = caster.m_20154_();
        float spawnOffset = params.getFloat("spawnOffset", 0.6f);
        // start sits spawnOffset blocks along the look vector past the cast origin and end a
        // further range blocks beyond it; no block trace shortens the line.
        Vec3 start = SpellMakerUtil.castOrigin(caster).m_82549_(look.m_82490_(spawnOffset));
        float range = params.getFloat("range", 10f);
        Vec3 end = start.m_82549_(look.m_82490_(range));

        // Thickness is floored at 0.1, so the collision line never shrinks to nothing.
        float thickness = Math.max(0.1f, params.getFloat("thickness", 0.6f));
        String school = params.getString("school", "irons_spellbooks:evocation");
        float damagePerPulse = params.getFloat("damagePerPulse", 1.5f);
        float pushStrength = params.getFloat("pushStrength", 0.7f);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("beamParticle", "minecraft:cloud"));

        if (particle != null) {
            // A fixed 8 particles are drawn per pulse, whatever the range.
            SpellMakerUtil.spawnParticleLine(level, particle, start, end, 8);
        }

        // Each gathered target takes damagePerPulse on every pulse; this method does not reset any
        // hurt cooldown before the hit.
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, start, end, caster, thickness)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damagePerPulse, school, params);
            // A zero strength skips the velocity change; a negative strength pulls targets back
            // toward the caster and downward.
            if (pushStrength != 0f) {
                // The push adds to the current velocity: the look vector's horizontal parts are
                // scaled by strength, its vertical part is ignored, and a fixed lift of 0.2 times
                // strength is added, so 0.7 adds 0.14 upward.
                Vec3 push = target.m_20184_().m_82520_(look.f_82479_ * pushStrength, 0.2 * pushStrength, look.f_82481_ * pushStrength);
                target.m_20256_(push);
                target.f_19864_ = true;
            }
        }
    }
}
