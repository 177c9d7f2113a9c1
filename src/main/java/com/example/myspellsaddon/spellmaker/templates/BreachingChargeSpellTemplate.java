/*
 * Places a charge at the point enemyFeetPoint returns within range, then runs everything else on
 * DelayedTaskScheduler delays. Smoke puffs are scheduled every 5 ticks through the fuse. A single
 * task at the fuse's end removes the prop, sprays 40 ember particles, and damages and knocks back
 * everything SpellFx.cone returns. The direction from the caster to the spot, fixed at cast time,
 * orients the prop offset, the ember spray, the blast cone and the knockback.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Arms a charge at the aimed spot that smokes while its fuse burns, then detonates in a
 * blast cone pointing away from the caster. */
public class BreachingChargeSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "breaching_charge"; }
    @Override public TemplateCategory category() { return TemplateCategory.EXPLOSIVES; }
    @Override public String displayName() { return "Breaching Charge"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:tnt", "Charge Visual"),
            ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
            ParamDef.floatParam("range", 8f, "Placement Range"),
            ParamDef.intParam("fuseTicks", 30, "Fuse (ticks)"),
            ParamDef.floatParam("coneLength", 9f, "Blast Cone Length"),
            ParamDef.floatParam("coneAngle", 35f, "Blast Cone Half-Angle"),
            ParamDef.floatParam("damage", 20f, "Blast Damage"),
            ParamDef.floatParam("knockback", 1.2f, "Knockback")));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:smoke"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 spot = DrawnSpellUtil.enemyFeetPoint(level, caster, v.getFloat("range", 8f));
        // Computed once at cast, so moving the caster during the fuse does not re-aim the blast.
        Vec3 toward = spot.m_82546_(caster.m_146892_()).m_82541_();

        // The fuse is floored at 1 tick. The prop's lifetime is fuse + 5, so it would still exist
        // when detonation removes it.
        int fuse = Math.max(1, v.getInt("fuseTicks", 30));
        // The charge prop sits just short of the spot and outlives the fuse slightly
        SpellVisualProp charge = SpellVisualProp.spawn(level, spot.m_82546_(toward.m_82490_(0.2)),
            v, "mainVisual", "minecraft:tnt", fuse + 5);
        SpellMakerUtil.playSoundId(level, spot, "minecraft:entity.tnt.primed", 1.0f, 1.2f);
        // Puffs are scheduled at delays 0, 5, 10 and so on while below the fuse. A 30-tick fuse
        // gives 6 puffs (0 to 25), and a 1-tick fuse gives one puff at 0.
        for (int i = 0; i < fuse; i += 5) {
            DelayedTaskScheduler.schedule(() -> SpellParticles.send(level,
                ParticleTypes.f_123762_, spot.f_82479_, spot.f_82480_, spot.f_82481_, 2, 0.1, 0.1, 0.1, 0.01), i);
        }

        // Runs once, fuse ticks after the cast.
        DelayedTaskScheduler.schedule(() -> {
            charge.m_146870_();
            float len = v.getFloat("coneLength", 9f);
            // Ember cone volume, then the blast at the spot
            for (int i = 0; i < 40; i++) {
                // Each component of the direction is jittered by up to ±0.35, then scaled by a
                // random fraction of the cone length. This scatters embers from the spot out to
                // roughly coneLength ahead.
                Vec3 spread = toward.m_82520_((level.f_46441_.m_188500_() - 0.5) * 0.7,
                    (level.f_46441_.m_188500_() - 0.5) * 0.7, (level.f_46441_.m_188500_() - 0.5) * 0.7);
                Vec3 p = spot.m_82549_(spread.m_82490_(level.f_46441_.m_188500_() * len));
                SpellParticles.send(level, ParticleTypes.f_123744_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0.02);
            }
            SpellParticles.send(level, ParticleTypes.f_123813_, spot.f_82479_, spot.f_82480_, spot.f_82481_, 2, 0.2, 0.2, 0.2, 0);
            float kb = v.getFloat("knockback", 1.2f);
            // The cone's apex sits 0.5 behind the spot, toward the caster, which puts entities
            // standing on the spot inside the cone rather than at its tip.
            for (LivingEntity t : SpellFx.cone(level, caster, spot.m_82546_(toward.m_82490_(0.5)),
                    toward, len, v.getFloat("coneAngle", 35f))) {
                SpellMakerUtil.applyDamage(level, caster, caster, t,
                    v.getFloat("damage", 20f), v.getString("school", "irons_spellbooks:fire"), v);
                // The push follows the horizontal part of the blast direction times knockback,
                // with a fixed 0.3 upward. For example, a blast along +x with knockback 1.2 gives
                // (1.2, 0.3, 0).
                t.m_5997_(toward.f_82479_ * kb, 0.3, toward.f_82481_ * kb);
                t.f_19864_ = true;
            }
            SpellMakerUtil.playSoundId(level, spot, "minecraft:entity.generic.explode", 1.4f, 0.8f);
        }, fuse);
    }
}
