/*
 * Builds a seesaw in one cast and finishes it in a landing callback. cast picks the enemy closest
 * to the aim point within 6 blocks of it, lays four plank props from that target toward the
 * caster, and hands a weight prop to SpellFx.travel to fall onto the far end. The callback runs on
 * impact and uses the captured planks list, target, direction and endpoints: it splash-damages
 * other enemies, re-places the planks tilted, damages and launches the target, and removes the
 * planks 20 ticks later. If no enemy is found, nothing is spawned.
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
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

// Builds a plank seesaw at the enemy nearest the aim point. A weight drops on
// the far end, splashing enemies there, tilting the planks and launching the
// target into the air.
public class SeesawCatapultSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "seesaw_catapult"; }
    @Override public TemplateCategory category() { return TemplateCategory.CONTROL; }
    @Override public String displayName() { return "Seesaw Catapult"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:oak_planks", "Plank Visual"),
                ParamDef.itemParam("weightVisual", "minecraft:anvil", "Weight Visual"),
                ParamDef.particleParam("particle", "minecraft:cloud", "Launch Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 24f, "Target Range"),
                ParamDef.floatParam("weightDrop", 8f, "Weight Drop Height"),
                ParamDef.floatParam("launchPower", 1.6f, "Launch Power"),
                ParamDef.floatParam("damage", 6f, "Launch Damage"),
                ParamDef.floatParam("splashRadius", 2f, "Weight Splash Radius"),
                ParamDef.floatParam("splashDamage", 5f, "Weight Splash Damage")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:cloud"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        Vec3 aim = DrawnSpellUtil.enemyAimPoint(level, caster, params.getFloat("range", 24f));
        // The search radius around the aim point is fixed at 6 and not a parameter; the entity
        // with the smallest m_20238_ value against the aim point is kept.
        LivingEntity target = DrawnSpellUtil.enemiesNear(level, caster, aim, 6.0).stream()
                .min(Comparator.comparingDouble(e -> e.m_20238_(aim))).orElse(null);
        if (target == null) return;

        // The planks run from the target toward the caster; when both stand
        // in the same spot, a fixed +X axis is used instead.
        var away = new Vec3(
                caster.m_20185_() - target.m_20185_(), 0, caster.m_20189_() - target.m_20189_());
        Vec3 dir = away.m_82556_() < 1.0E-4 ? new Vec3(1, 0, 0) : away.m_82541_();
        Vec3 plankBase = target.m_20182_();
        // The fulcrum sits halfway along the 3-block ramp and is used only as the position of the
        // placement sound.
        Vec3 fulcrum = plankBase.m_82549_(dir.m_82490_(1.5));
        Vec3 plankEnd = plankBase.m_82549_(dir.m_82490_(3.0));

        List<SpellVisualProp> planks = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // The fraction i / 3.0 takes the values 0, 1/3, 2/3 and 1, so the four planks span
            // base to end evenly; each lives 60 ticks.
            Vec3 p = plankBase.m_165921_(plankEnd, i / 3.0);
            SpellVisualProp plank = SpellVisualProp.spawn(level, p, params,
                    "mainVisual", "minecraft:oak_planks", 60);
            plank.place(p, dir);
            planks.add(plank);
        }
        // The effect lasts 30 ticks with amplifier 6 and is applied with the caster passed as the
        // source.
        target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 30, 6, false, false), caster);
        SpellMakerUtil.playSoundId(level, fulcrum, "minecraft:block.wood.place", 1.2f, 0.8f);

        // The weight drops from above onto the ramp's far end.
        Vec3 weightStart = plankEnd.m_82520_(0, Math.max(2f, params.getFloat("weightDrop", 8f)), 0);
        SpellVisualProp weight = SpellVisualProp.spawn(level, weightStart, params,
                "weightVisual", "minecraft:anvil", 60);
        // The int cast happens before the multiply: weightDrop 8 gives (int) 2.83 = 2, so 6 steps;
        // weightDrop 2 gives 1 × 3 = 3, raised to 4; a negative value gives NaN, which casts to 0
        // and becomes 4.
        int steps = Math.max(4, (int) Math.sqrt(params.getFloat("weightDrop", 8f)) * 3);
        SpellFx.travel(level, weight, weightStart, plankEnd.m_82520_(0, 0.5, 0), steps, null, impact -> {
            String school = params.getString("school", "irons_spellbooks:evocation");
            SpellMakerUtil.playSoundId(level, impact, "minecraft:block.anvil.land", 1.5f, 0.7f);
            for (LivingEntity entity : DrawnSpellUtil.enemiesNear(level, caster, impact,
                    params.getFloat("splashRadius", 2f))) {
                // The target is skipped here, so it takes only the launch damage below and not the
                // splash as well.
                if (entity == target) continue;
                entity.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, entity,
                        params.getFloat("splashDamage", 5f), school, params);
            }
            for (int i = 0; i < planks.size(); i++) {
                SpellVisualProp plank = planks.get(i);
                // The offset (0.5 - t) × 1.6 gives +0.8, +0.27, -0.27 and -0.8 for the four
                // planks, raising the target end and sinking the weighted end, and each plank's
                // direction is given a -0.8 vertical part.
                double t = i / 3.0;
                Vec3 p = plankBase.m_165921_(plankEnd, t);
                plank.place(p.m_82520_(0, (0.5 - t) * 1.6, 0), dir.m_82520_(0, -0.8, 0));
            }
            // Damage and launch happen only while target.m_6084_() is true at impact time, which
            // may be several ticks after cast.
            if (target.m_6084_()) {
                target.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, target,
                        params.getFloat("damage", 6f), school, params);
                // Launch strength scales with the square root of the drop height.
                double power = params.getFloat("launchPower", 1.6f)
                        * Math.sqrt(params.getFloat("weightDrop", 8f) / 8.0);
                // The velocity is set rather than added; dir points from target to caster, so the
                // horizontal 0.3 push moves the target away from the caster.
                target.m_20334_(-dir.f_82479_ * 0.3, power, -dir.f_82481_ * 0.3);
                target.f_19864_ = true;
            }
            SpellMakerUtil.sendParticleBurst(level, plankBase.f_82479_, plankBase.f_82480_ + 0.3, plankBase.f_82481_, params,
                    SpellFx.particle(params, "particle", "minecraft:cloud", ParticleTypes.f_123796_));
            SpellMakerUtil.playSoundId(level, plankBase, "minecraft:entity.firework_rocket.launch", 1.2f, 0.8f);
            // The planks are removed 20 ticks after impact; their 60-tick lifetime is a second
            // limit if the weight takes long to land.
            DelayedTaskScheduler.schedule(() -> planks.forEach(SpellVisualProp::m_146870_), 20);
        });
    }
}
