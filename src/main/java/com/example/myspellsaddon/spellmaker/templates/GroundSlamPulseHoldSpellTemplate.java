/*
 * A single call of cast performs one ground slam pulse: a particle burst at the caster's feet,
 * then damage and an upward knock for each entity gathered around the caster. The template reports
 * a continuous cast type with a 200-tick hold limit. Repeated pulses therefore come from the spell
 * system calling cast while the spell is held, and cast keeps no state between those calls.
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

/**
 * Continuous hold-to-cast ground slam. Fires an AoE pulse (damage + knock-up) every ~10 ticks.
 */
public class GroundSlamPulseHoldSpellTemplate implements SpellMakerTemplate {

    @Override public String id()              { return "ground_slam_pulse_hold"; }
    @Override public TemplateCategory category() { return TemplateCategory.HOLD_TO_CAST; }
    @Override public String displayName()     { return "Ground Slam Pulse (Hold to Cast)"; }
    @Override public CastType castType()      { return CastType.CONTINUOUS; }
    @Override public int maxHoldTicks()       { return 200; }

    @Override
    public List<ParamDef> params() {
        // Adds one particle slot whose default matches the slam particle, then the shared
        // spell-only parameters.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle",          "minecraft:poof",       "Slam Particle"),
                ParamDef.schoolParam("school",              "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("radius",               4.0f,  "Slam Radius"),
                ParamDef.floatParam("damagePerPulse",       2.5f,  "Damage Per Pulse (fired roughly every 10 ticks while held)"),
                ParamDef.floatParam("knockUpStrength",      0.4f,  "Vertical Knock-Up Strength Per Pulse")
        ));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:poof"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues v) {
        // A bound spell that takes over skips this pulse entirely.
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, v)) return;

        // Values are read again on every pulse, so each call works only from the current
        // parameters and the caster's position at that moment.
        float radius   = v.getFloat("radius",          4.0f);
        float dmg      = v.getFloat("damagePerPulse",  2.5f);
        float knockUp  = v.getFloat("knockUpStrength", 0.4f);
        String school  = v.getString("school", "irons_spellbooks:evocation");

        Vec3 center = entity.m_20182_();

        ParticleOptions slamParticle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:poof"));
        // An unresolved particle id only skips the burst, which is placed slightly above the
        // caster's feet.
        if (slamParticle != null)
            SpellMakerUtil.sendParticleBurst(level, center.f_82479_, center.f_82480_ + 0.1, center.f_82481_, v, slamParticle);

        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, entity)) {
            SpellMakerUtil.applyDamage(level, entity, entity, target, dmg, school, v);
            // A knock-up of 0 leaves the target's motion untouched, but the damage still applies.
            if (knockUp != 0f) {
                // Downward speed is floored at 0 before knockUp is added, so falling targets still
                // rise. A vertical speed of -0.5 with knockUp 0.4 becomes 0.4, while 0.2 becomes
                // 0.6.
                target.m_20334_(target.m_20184_().f_82479_,
                        Math.max(target.m_20184_().f_82480_, 0) + knockUp,
                        target.m_20184_().f_82481_);
                // Flags the target so the new velocity is sent to clients.
                target.f_19864_      = true;
                // Resets fall distance so the launch does not carry over a fall that was already
                // building.
                target.f_19789_      = 0;
            }
        }
    }
}
