/*
 * Implements a continuously held beam. Each cast call gets a pulse count from HoldTracker, and
 * while the count stays within overheatPulses it spawns an emitter prop and schedules five beam
 * steps, only the first of which deals damage. Once the count passes overheatPulses the caster's
 * id goes into the static OVERHEATED set, an explosion fires and the caster is pushed back. Later
 * calls then only emit a small particle puff until the HoldTracker callback removes that id.
 * Damage and beam thickness both grow linearly with the pulse count.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.HoldTracker;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import io.redspace.ironsspellbooks.api.spells.CastType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A held beam whose damage and width climb with every pulse held. Past a number of pulses the
 * heat overloads into a blast that throws the caster back and sets them alight.
 *
 * Once overheated the caster can only vent smoke (no more beam) until the hold tracker clears
 * the lock-out. Held CONTINUOUSLY.
 */
public class OverheatRaySpellTemplate implements SpellMakerTemplate {

    /** Casters currently locked out, having overheated. Cleared through the {@link HoldTracker} callback. */
    private static final Set<UUID> OVERHEATED = new HashSet<>();

    @Override public String id() { return "overheat_ray"; }
    @Override public TemplateCategory category() { return TemplateCategory.HOLD_TO_CAST; }
    @Override public String displayName() { return "Overheat Ray (Hold)"; }
    @Override public CastType castType() { return CastType.CONTINUOUS; }
    @Override public int maxHoldTicks() { return 300; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:magma_cream", "Emitter Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("range", 20.0f, "Range"),
                ParamDef.floatParam("baseDamage", 2.0f, "Damage on the First Pulse"),
                ParamDef.floatParam("damagePerPulse", 1.2f, "Extra Damage per Pulse Held"),
                ParamDef.intParam("overheatPulses", 8, "Pulses Before Overheating"),
                ParamDef.floatParam("overheatRadius", 4.0f, "Overheat Blast Radius"),
                ParamDef.floatParam("overheatDamage", 12.0f, "Overheat Blast Damage")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:flame"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        UUID id = caster.m_20148_();
        // The lambda passed here is the only code in this class that removes an id from
        // OVERHEATED, so a lock-out lasts until HoldTracker invokes it.
        int pulse = HoldTracker.pulse(caster, id(), 15, u -> OVERHEATED.remove(id));

        // A caster locked out from a previous overheat can only sputter — no beam until the lock clears.
        if (OVERHEATED.contains(id)) {
            // The lock-out check comes after HoldTracker.pulse, so the hold keeps being tracked
            // and its clearing callback keeps being registered even while the caster only
            // sputters.
            SpellParticles.send(level, ParticleTypes.f_123762_,
                    caster.m_20185_(), caster.m_20188_(), caster.m_20189_(), 4, 0.2, 0.2, 0.2, 0.02);
            return;
        }

        // The clamp to at least 1 means that with overheatPulses 1 the second pulse already
        // overheats.
        int pulses = Math.max(1, v.getInt("overheatPulses", 8));
        String school = v.getString("school", "irons_spellbooks:fire");

        // Pulse counting starts at 1, as the damage formula's pulse-1 shows. With the default 8,
        // pulses 1 to 8 fire the beam and pulse 9 overheats, because the strict comparison lets
        // the last allowed pulse still beam.
        if (pulse > pulses) {
            // HEAT OVERLOAD: blast out, throw the caster back and ignite them, lock out further beaming.
            OVERHEATED.add(id);
            // The blast is centred on the eye position plus the m_20154_ vector, which is the same
            // point the beam starts from.
            Vec3 eye = caster.m_146892_().m_82549_(caster.m_20154_());
            SpellFx.explode(level, caster, v, eye,
                    v.getFloat("overheatRadius", 4.0f), v.getFloat("overheatDamage", 12.0f), school, 1.0);
            Vec3 back = caster.m_20154_().m_82490_(-1.0);
            // The vertical push is fixed at 0.4, and the horizontal part is the reversed m_20154_
            // vector.
            caster.m_20334_(back.f_82479_, 0.4, back.f_82481_);
            caster.f_19864_ = true;
            caster.m_20254_(2);
            return;
        }

        // Building heat — damage and beam thickness climb with every pulse.
        float damage = v.getFloat("baseDamage", 2.0f) + (pulse - 1) * v.getFloat("damagePerPulse", 1.2f);
        // Worked example with the defaults: pulse 1 deals 2.0 at thickness 0.4, and pulse 8 deals
        // 2.0 + 7 × 1.2 = 10.4 at thickness 1.1.
        double thickness = 0.30 + pulse * 0.10;
        // One prop is spawned per pulse at the emitter point, and every scheduled beam step moves
        // it with place.
        SpellVisualProp prop = SpellVisualProp.spawn(level, caster.m_146892_().m_82549_(caster.m_20154_()),
                v, "mainVisual", "minecraft:magma_cream", 11);
        // Schedules beam steps at delays of 0, 2, 4, 6 and 8 ticks. Only the delay-0 step carries
        // damage and the others just redraw, so each pulse hits any target at most once.
        for (int i = 0; i < 10; i += 2) {
            final boolean first = (i == 0);
            DelayedTaskScheduler.schedule(() -> beam(level, caster, v, prop,
                    first ? damage : 0f, thickness, pulse, pulses, school), i);
        }
        // The warning sound plays from pulse pulses-1 onward, which is pulses 7 and 8 with the
        // default 8, matching the particle switch in beam.
        if (pulse >= pulses - 1) SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:block.fire.extinguish", 0.8f, 1.6f);
    }

    /**
     * Each step reads the caster's eye and m_20154_ again, so even the non-damaging steps follow
     * the caster as they turn.
     */
    private void beam(ServerLevel level, LivingEntity caster, ParamValues v, SpellVisualProp prop,
                      float damage, double thickness, int pulse, int pulses, String school) {
        if (!caster.m_6084_()) return;
        Vec3 eye = caster.m_146892_();
        Vec3 from = eye.m_82549_(caster.m_20154_());
        prop.place(from, caster.m_20154_());
        Vec3 to = DrawnSpellUtil.lookPoint(level, caster, v.getFloat("range", 20.0f));
        // The particle count grows by 2 per pulse, giving 14 at pulse 1 and 28 at pulse 8.
        SpellMakerUtil.spawnParticleLine(level, pulse >= pulses - 1 ? ParticleTypes.f_123745_ : ParticleTypes.f_123744_, from, to, 12 + pulse * 2);
        if (damage > 0f) {
            // The hit test runs from the eye, while the drawn beam starts one m_20154_ step ahead
            // of it.
            for (LivingEntity t : SpellFx.line(level, caster, eye, to, thickness)) {
                t.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, v);
            }
        }
    }
}
