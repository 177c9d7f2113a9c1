/*
 * Picks the enemy closest to an aim point, cracks the ground under it for a configurable number of
 * ticks, then raises a fist prop from below its feet and strikes it. cast chooses the target and
 * starts windup. windup reschedules itself through DelayedTaskScheduler with a delay of 1 until
 * its tick count reaches the limit. impact then deals the main hit, launches the target and
 * damages other enemies around it. State travels only through the call arguments, so separate
 * casts share nothing.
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
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * EARTH UPPERCUT — "the ground itself punches": a delayed strike that launches the target.
 *
 * Driven by {@link DelayedTaskScheduler}: a wind-up (ground particles at the target's feet), then the fist
 * rises out of the ground ({@link SpellFx#travel}), then the impact launches the target straight up and
 * splashes nearby foes with a smaller blast. Hit invulnerability is reset before each hit so the damage and
 * launch land. Honors Bound Spell Override.
 */
public class EarthUppercutSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "earth_uppercut"; }
    @Override public String displayName() { return "Earth Uppercut"; }
    @Override public TemplateCategory category() { return TemplateCategory.TARGET_REQUIRED; }

    @Override
    public List<ParamDef> params() {
        // The list is wrapped in an ArrayList because List.of is immutable and the addAll calls
        // below would throw on it; the template's own params come first, then the DoT, particle
        // slot and spell-only groups.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:polished_andesite", "Fist Visual"),
                ParamDef.particleParam("particle", "minecraft:cloud", "Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("range", 28f, "Target Range"),
                ParamDef.intParam("windupTicks", 15, "Wind-Up (ticks)"),
                ParamDef.floatParam("damage", 12f, "Uppercut Damage"),
                ParamDef.floatParam("launch", 1.5f, "Launch Power"),
                ParamDef.floatParam("splashRadius", 2.5f, "Splash Radius"),
                ParamDef.floatParam("splashDamage", 4f, "Splash Damage")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:cloud"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 aim = DrawnSpellUtil.enemyAimPoint(level, caster, values.getFloat("range", 28f));
        // Only enemies within 6.0 of the aim point are candidates, and the one with the smallest
        // m_20238_ to aim wins; with no candidate the cast ends before any sound plays.
        LivingEntity target = DrawnSpellUtil.enemiesNear(level, caster, aim, 6.0).stream()
                .min(Comparator.comparingDouble(e -> e.m_20238_(aim))).orElse(null);
        if (target == null) return;

        SpellMakerUtil.playSoundId(level, target.m_20182_(), "minecraft:block.stone.break", 1.5f, 0.5f);
        // Clamped to at least 1, so a windupTicks of 0 or below still gives one rescheduled step;
        // with the default 15, windup is called for ticks 0 to 15 and the fist fires on tick 15.
        int windup = Math.max(1, values.getInt("windupTicks", 15));
        windup(level, caster, values, target, 0, windup);
    }

    /** Ground cracking below the target until the fist bursts. */
    private void windup(ServerLevel level, LivingEntity caster, ParamValues values,
                        LivingEntity target, int tick, int windup) {
        // If the target's m_6084_ turns false at any step, the chain ends here and impact never
        // runs.
        if (!target.m_6084_()) return;
        Vec3 foot = target.m_20182_();
        // Particles appear only on even ticks: with windup 15 that is ticks 0, 2, ..., 14, eight
        // bursts, and none on the final tick 15.
        if (tick % 2 == 0) {
            SpellParticles.send(level, ParticleTypes.f_123797_, foot.f_82479_, foot.f_82480_ + 0.05, foot.f_82481_,
                    4, 0.5, 0.0, 0.5, 0.05);
        }
        if (tick < windup) {
            DelayedTaskScheduler.schedule(() -> windup(level, caster, values, target, tick + 1, windup), 1);
        } else {
            // Fist rises from below the ground, then the uppercut lands.
            SpellFx.travel(level,
                    SpellVisualProp.spawn(level, foot.m_82492_(0, 1.5, 0), values,
                            "mainVisual", "minecraft:polished_andesite", 20),
                    foot.m_82492_(0, 1.5, 0), foot.m_82520_(0, 1.8, 0), 4, null, null);
            // impact is called directly after travel, not through a travel callback (both are
            // passed as null), and the fist goes from 1.5 below the feet to 1.8 above.
            impact(level, caster, values, target);
        }
    }

    private void impact(ServerLevel level, LivingEntity caster, ParamValues values, LivingEntity target) {
        Vec3 p = target.m_20182_();
        String school = values.getString("school", "irons_spellbooks:nature");
        // Primary hit on the target, then launch it.
        target.f_19802_ = 0;
        SpellMakerUtil.applyDamage(level, caster, caster, target, values.getFloat("damage", 12f), school, values);
        // Horizontal motion is cut to a fifth and vertical motion is replaced by launch, so a
        // velocity of (0.5, -0.1, 0) becomes (0.1, 1.5, 0) with the default power.
        target.m_20334_(target.m_20184_().f_82479_ * 0.2, values.getFloat("launch", 1.5f),
                target.m_20184_().f_82481_ * 0.2);
        target.f_19864_ = true;
        // Splash nearby foes.
        float splashRadius = values.getFloat("splashRadius", 2.5f);
        List<LivingEntity> splashed = DrawnSpellUtil.enemiesNear(level, caster, p, splashRadius);
        for (LivingEntity e : splashed) {
            // The splash centers on p, read before the launch; the primary target is skipped so it
            // takes only the main hit.
            if (e == target) continue;
            e.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, e, values.getFloat("splashDamage", 4f), school, values);
            // Unlike the target, splash victims keep their motion and get 0.6 added to their
            // current vertical velocity.
            e.m_20256_(e.m_20184_().m_82520_(0, 0.6, 0));
            e.f_19864_ = true;
        }

        SpellMakerUtil.sendParticleBurst(level, p.f_82479_, p.f_82480_ + 0.3, p.f_82481_, values,
                SpellFx.particle(values, "particle", "minecraft:cloud", ParticleTypes.f_123796_));
        SpellMakerUtil.playSoundId(level, p, "minecraft:entity.iron_golem.attack", 1.5f, 0.6f);
        SpellMakerUtil.playSoundId(level, p, "minecraft:block.basalt.break", 1.5f, 0.6f);
    }
}
