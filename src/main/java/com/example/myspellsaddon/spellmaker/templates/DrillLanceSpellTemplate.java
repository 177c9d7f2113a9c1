/*
 * Runs a continuous hold spell in short bursts. Each cast reports a HoldTracker pulse, spawns one
 * drill visual and schedules ten grind steps at delays 0 through 9. Each grind step places the
 * drill at a point reach along look, emits one orbiting particle, drives the caster along look and
 * pulls nearby enemies the same way, damaging them on every third step. All ten steps share the
 * drill and params captured at cast time but read the caster's look anew each time, so turning
 * while holding steers the drill.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.HoldTracker;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import io.redspace.ironsspellbooks.api.spells.CastType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Drill Lance: a drill visual held in front of the caster. While held, the caster is
 * driven forward, dragging along and grinding enemies near the drill tip.
 */
public class DrillLanceSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "drill_lance"; }

    @Override public TemplateCategory category() { return TemplateCategory.HOLD_TO_CAST; }

    @Override public String displayName() { return "Drill Lance (Hold)"; }

    @Override public CastType castType() { return CastType.CONTINUOUS; }

    @Override public int maxHoldTicks() { return 200; }

    @Override
    public List<ParamDef> params() {
        // Wrapped in an ArrayList because List.of is immutable and the DoT, slot and spell
        // parameters are appended below.
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:pointed_dripstone", "Drill Visual"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("reach", 2.5f, "Drill Reach"),
            ParamDef.floatParam("drillRadius", 1.3f, "Drill Radius"),
            ParamDef.floatParam("damage", 2.0f, "Damage per Grind (every 3 ticks)"),
            ParamDef.floatParam("advance", 0.18f, "Forward Drive (blocks/tick)")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When the bound-spell override returns true, no drill, steps or sound are created.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // Reports this cast to HoldTracker under id() with a value of 15 before any visual or step
        // is set up.
        HoldTracker.pulse(caster, id(), 15, null);
        // Each cast spawns one drill visual, and all ten grind steps below place that same object.
        SpellVisualProp drill = SpellVisualProp.spawn(
            level, caster.m_146892_(), params, "mainVisual", "minecraft:pointed_dripstone", 11);

        // Ten steps at delays 0 through 9; t is copied into a final local because a lambda can
        // only capture effectively final variables.
        for (int t = 0; t < 10; t++) {
            final int tick = t;
            DelayedTaskScheduler.schedule(() -> grind(level, caster, params, drill, tick), t);
        }
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:block.grindstone.use",
            0.7f, 0.8f);
    }

    /** One pulse of digging: reseat the drill visual, advance, and grind nearby enemies. */
    private void grind(ServerLevel level, LivingEntity caster, ParamValues params,
                       SpellVisualProp drill, int tick) {
        // Steps after the caster check fails do nothing, leaving the drill where the last step put
        // it.
        if (!caster.m_6084_()) return;
        Vec3 look = caster.m_20154_();
        // The tip is offset from caster.m_146892_() by -0.3 in y and then by reach along look, so
        // with the default 2.5 it sits 2.5 units out.
        Vec3 drillTip = caster.m_146892_().m_82492_(0.0, 0.3, 0.0).m_82549_(
            look.m_82490_(params.getFloat("reach", 2.5f)));
        drill.place(drillTip, look);

        // spin grows by 1.2 radians per step, so the particle orbits the tip; step 0 uses cos 1
        // and sin 0, while step 1 uses about 0.36 and 0.93, each scaled by 0.5.
        double spin = tick * 1.2;
        // perp is look turned 90 degrees in the x/z plane and normalised, so the orbit radius does
        // not depend on pitch.
        Vec3 perp = new Vec3(-look.f_82481_, 0, look.f_82479_).m_82541_();
        SpellParticles.send(level, ParticleTypes.f_123797_,
            drillTip.f_82479_ + perp.f_82479_ * Math.cos(spin) * 0.5, drillTip.f_82480_ + Math.sin(spin) * 0.5,
            drillTip.f_82481_ + perp.f_82481_ * Math.cos(spin) * 0.5, 2, 0, 0, 0, 0.1);

        float advance = params.getFloat("advance", 0.18f);
        // The horizontal velocity is replaced by look times advance on every step, and the y
        // component takes the larger of the current y and look's y times advance, so the drive
        // never pushes that value lower.
        caster.m_20334_(look.f_82479_ * advance, Math.max(caster.m_20184_().f_82480_, look.f_82480_ * advance), look.f_82481_ * advance);
        caster.f_19864_ = true;
        List<LivingEntity> near = DrawnSpellUtil.enemiesNear(level, caster, drillTip,
            params.getFloat("drillRadius", 1.3f));
        for (LivingEntity e : near) {
            // Dragged along with the burrow, not shoved aside.
            e.m_20334_(look.f_82479_ * advance * 1.5, 0.05, look.f_82481_ * advance * 1.5);
            e.f_19864_ = true;
            // Damage lands only on steps 0, 3, 6 and 9, so an enemy in range for the whole burst
            // is damaged four times.
            if (tick % 3 == 0) {
                e.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, e, params.getFloat("damage", 2.0f),
                    params.getString("school", "irons_spellbooks:evocation"), params);
            }
        }
    }
}
