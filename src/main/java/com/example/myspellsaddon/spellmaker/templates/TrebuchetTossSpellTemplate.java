package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Grabs the nearest enemy in a cone in front of the caster (skipping enemies whose max health is above
 * the configured cap), swings it up behind the caster, then throws it along an arc to a ground point
 * and damages it and the enemies around the landing.
 *
 * <p>The grabbed enemy is pinned to the arc on every step of both the wind-up and the flight, and its
 * fall distance is cleared during the flight so the landing itself deals no fall damage.</p>
 */
public class TrebuchetTossSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "trebuchet_toss"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.CONTROL; }

    @Override
    public String displayName() { return "Trebuchet Toss"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:chain", "Grab Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("grabRange", 4.5f, "Grab Range"),
                ParamDef.floatParam("throwRange", 24.0f, "Throw Range"),
                ParamDef.floatParam("arcHeight", 8.0f, "Arc Height"),
                ParamDef.intParam("flightTicks", 22, "Flight Time (ticks)"),
                ParamDef.floatParam("maxThrowHealth", 150.0f, "Can't Throw Enemies With More Max Health Than This"),
                ParamDef.floatParam("thrownDamage", 10.0f, "Damage to the Thrown Enemy"),
                ParamDef.floatParam("impactDamage", 8.0f, "Impact Damage Around the Landing"),
                ParamDef.floatParam("impactRadius", 3.5f, "Impact Radius")));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:cloud"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // A bound spell override replaces this template entirely, so nothing below runs when it
        // reports success.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        float maxThrowHealth = params.getFloat("maxThrowHealth", 150.0f);
        // Only enemies whose max health is at or below the cap are candidates; the closest by
        // squared distance wins, so heavier enemies nearer the caster are skipped rather than
        // blocking the grab.
        LivingEntity target = SpellFx.cone(level, caster, caster.m_146892_(), caster.m_20154_(),
                        params.getFloat("grabRange", 4.5f), 50.0).stream()
                .filter(candidate -> candidate.m_21233_() <= maxThrowHealth)
                .min(Comparator.comparingDouble(candidate -> candidate.m_20280_(caster)))
                .orElse(null);

        // With no eligible enemy in the cone the cast does nothing: no visual, sound or damage.
        if (target == null) return;
        // The landing point is fixed here at cast time, so the throw goes where the caster aimed
        // when grabbing, not where they face later.
        Vec3 throwSpot = DrawnSpellUtil.enemyGroundPoint(level, caster, params.getFloat("throwRange", 24.0f));
        Vec3 aim = SpellFx.flatForward(caster);
        Vec3 heldPoint = target.m_20182_();
        // The wind-up point sits 1.5 blocks behind the caster along the flat facing and one block
        // above their head height.
        Vec3 grabFrom = caster.m_20182_().m_82546_(aim.m_82490_(1.5)).m_82520_(0.0, caster.m_20206_() + 1.0, 0.0);
        SpellVisualProp.spawn(level, target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0), params,
                "mainVisual", "minecraft:chain", 8);
        SpellMakerUtil.playSoundId(level, heldPoint, "minecraft:entity.iron_golem.attack", 1.0f, 1.2f);

        // Carry the enemy to a point above and behind the caster, pinning it in place on every step.
        SpellFx.arc(level, null, heldPoint, grabFrom, 6, 2.0, (point, step) -> {
            // The enemy may die during the wind-up; once dead it is no longer moved, but the arc
            // keeps running.
            if (target.m_6084_()) {
                target.m_6021_(point.f_82479_, point.f_82480_, point.f_82481_);
                // Zeroing velocity each step stops the enemy's own movement or gravity from
                // pulling it off the arc between steps.
                target.m_20256_(Vec3.f_82478_);
            }
        }, heldHigh -> {
            // If the enemy died during the wind-up the throw is skipped entirely, so no landing
            // damage happens either.
            if (!target.m_6084_()) return;
            SpellMakerUtil.playSoundId(level, heldHigh, "minecraft:entity.player.attack.sweep", 1.2f, 0.6f);

            // The throw: the enemy is pinned to the arc every step and its fall distance is cleared,
            // so the landing deals no fall damage.
            SpellFx.arc(level, null, heldHigh, throwSpot, Math.max(6, params.getInt("flightTicks", 22)),
                    params.getFloat("arcHeight", 8.0f), (point, step) -> {
                        if (!target.m_6084_()) return;
                        target.m_6021_(point.f_82479_, point.f_82480_, point.f_82481_);
                        target.m_20256_(Vec3.f_82478_);
                        // Clearing fall distance every step means the landing adds no fall damage
                        // on top of the thrown damage.
                        target.f_19789_ = 0.0f;
                        SpellParticles.send(level, ParticleTypes.f_123796_, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.1, 0.1, 0.1, 0.0);
                    }, landing -> {
                        String school = params.getString("school", "irons_spellbooks:evocation");
                        if (target.m_6084_()) {
                            // Resetting invulnerability time lets this hit land even if the enemy
                            // was damaged moments ago.
                            target.f_19802_ = 0;
                            SpellMakerUtil.applyDamage(level, caster, caster, target, params.getFloat("thrownDamage", 10.0f), school, params);
                        }

                        // Enemies near the landing are hit even if the thrown enemy died in
                        // flight.
                        for (LivingEntity nearby : DrawnSpellUtil.enemiesNear(level, caster, landing, params.getFloat("impactRadius", 3.5f))) {
                            // The thrown enemy already took its own damage above and is not hit a
                            // second time by the impact.
                            if (nearby == target) continue;
                            nearby.f_19802_ = 0;
                            SpellMakerUtil.applyDamage(level, caster, caster, nearby, params.getFloat("impactDamage", 8.0f), school, params);
                            Vec3 away = nearby.m_20182_().m_82546_(landing);
                            // An enemy standing almost exactly on the landing point has no usable
                            // direction, so it gets only the upward push; otherwise the horizontal
                            // push is 0.7 away from the landing.
                            Vec3 push = away.m_165925_() > 0.0001
                                    ? new Vec3(away.f_82479_, 0.0, away.f_82481_).m_82541_().m_82490_(0.7)
                                    : Vec3.f_82478_;
                            nearby.m_5997_(push.f_82479_, 0.4, push.f_82481_);
                            // Marks the velocity change so it is sent to clients.
                            nearby.f_19864_ = true;
                        }

                        SpellParticles.send(level, ParticleTypes.f_123813_, landing.f_82479_, landing.f_82480_ + 0.3, landing.f_82481_, 2, 0.4, 0.1, 0.4, 0.0);
                        SpellMakerUtil.playSoundId(level, landing, "minecraft:entity.generic.big_fall", 1.4f, 0.7f);
                    });
        });
    }
}
