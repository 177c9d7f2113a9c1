/*
 * Each call to cast fires one pulse of a cone-shaped spray and ends early if a bound spell
 * override handles the cast. Otherwise the pulse draws a particle line out to the full range. It
 * then damages every gathered entity whose point lies inside the cone and applies the configured
 * effect to it. The template declares a continuous cast with a 200-tick hold cap. params() lists
 * the keys that cast reads back with matching defaults, so a key renamed in one place must be
 * renamed in the other.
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
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Hold-to-cast venom spray that damages targets inside a cone and applies a <em>configurable</em>
 * {@link MobEffect} rather than hard-coding poison.
 */
public class VenomSprayHoldSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "venom_spray_hold";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.HOLD_TO_CAST;
    }

    @Override
    public String displayName() {
        return "Venom Spray (Hold to Cast)";
    }

    @Override
    public CastType castType() {
        return CastType.CONTINUOUS;
    }

    @Override
    public int maxHoldTicks() {
        return 200;
    }

    @Override
    public List<ParamDef> params() {
        // List.of is immutable, so it is copied into an ArrayList before the shared spell-only
        // params are appended.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:witch", "Spray Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("range", 8.0F, "Spray Range"),
                ParamDef.floatParam("coneAngleDegrees", 25.0F, "Cone Half-Angle (degrees off center)"),
                ParamDef.floatParam("damagePerPulse", 1.0F, "Damage Per Pulse (fired roughly every 10 ticks while held)"),
                ParamDef.mobEffectParam("poisonEffect", "minecraft:poison", "Poison Effect"),
                ParamDef.intParam("poisonAmplifier", 0, "Poison Effect Amplifier"),
                ParamDef.intParam("poisonDurationTicks", 60, "Poison Effect Duration (ticks)")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // A true result means the override already handled this pulse, so none of the spray logic
        // below runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        float range = values.getFloat("range", 8.0F);
        float halfAngle = values.getFloat("coneAngleDegrees", 25.0F);
        float damage = values.getFloat("damagePerPulse", 1.0F);
        String school = values.getString("school", "irons_spellbooks:nature");
        // Negative amplifiers are raised to 0 and durations below 1 tick become 1, so a bad config
        // still yields a usable effect instance.
        int amp = Math.max(0, values.getInt("poisonAmplifier", 0));
        int dur = Math.max(1, values.getInt("poisonDurationTicks", 60));

        MobEffect effect = SpellMakerUtil.resolveMobEffect(
                values.getResourceLocation("poisonEffect", "minecraft:poison"));

        Vec3 forward = caster.m_20154_();
        // The spray, and so the cone's apex, starts half a block along forward from the cast
        // origin.
        Vec3 origin = SpellMakerUtil.castOrigin(caster).m_82549_(forward.m_82490_(0.5));

        ParticleOptions sprayParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:witch"));
        if (sprayParticle != null) {
            Vec3 muzzleTip = origin.m_82549_(forward.m_82490_(range));
            SpellMakerUtil.spawnParticleLine(level, sprayParticle, origin, muzzleTip, 6);
        }

        // The radius gather is only a coarse filter; the loop narrows it to the cone by distance
        // and angle.
        List<LivingEntity> targets = SpellMakerUtil.gatherInRadius(level, origin, range, caster);
        for (LivingEntity target : targets) {
            Vec3 toTarget = target.m_20191_().m_82399_().m_82546_(origin);
            double dist = toTarget.m_82553_();
            // Targets beyond range are skipped. So are targets within 1.0E-4 of the origin, since
            // a zero-length offset gives no direction for the angle test.
            if (dist > range || dist < 1.0E-4) continue;

            // acos yields 0 to 180 degrees, so this is an unsigned offset from the aim line: with
            // the default 25, a target 20 degrees off is hit and one 30 degrees off is skipped.
            double angle = Math.toDegrees(Math.acos(forward.m_82541_().m_82526_(toTarget.m_82541_())));
            if (angle > halfAngle) continue;

            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            // An effect id that does not resolve leaves effect null, so targets take the damage
            // only.
            if (effect != null) {
                target.m_7292_(new MobEffectInstance(effect, dur, amp, false, true));
            }
        }
    }
}
