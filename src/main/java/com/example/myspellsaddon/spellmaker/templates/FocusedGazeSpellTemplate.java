/*
 * Channels a beam from an eye prop in front of the caster's face toward whatever the caster looks
 * at, for up to durationTicks. Each tick the loop moves the prop and picks the nearest non-allied
 * entity along the sight line. It counts consecutive ticks on that same entity to build a focus
 * fraction, draws the beam, and on pulse ticks deals damage scaled by that fraction. The previous
 * target, the focus count and the tick count are passed as arguments into each scheduled call, so
 * every cast keeps its own state.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Focused Gaze — a visual eye prop tracks where you look and shoots a particle beam. Keeping the same
 * target in the beam ramps up a focus multiplier on the per-pulse damage.
 */
public class FocusedGazeSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "focused_gaze"; }
    @Override public TemplateCategory category() { return TemplateCategory.DRAWN; }
    @Override public String displayName() { return "Focused Gaze"; }

    @Override public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:ender_eye", "Eye Visual"),
                ParamDef.particleParam("particle", "minecraft:flame", "Gaze Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("range", 24f, "Gaze Range"),
                ParamDef.intParam("durationTicks", 120, "Duration (ticks, crouch to stop)"),
                ParamDef.intParam("pulseTicks", 5, "Ticks Between Damage Pulses"),
                ParamDef.floatParam("baseDamage", 1.5f, "Damage Per Pulse (unfocused)"),
                ParamDef.floatParam("maxMultiplier", 5f, "Damage Multiplier at Full Focus"),
                ParamDef.intParam("rampTicks", 60, "Ticks of Steady Aim to Reach Full Focus")));
        out.addAll(SpellMakerUtil.dotParams(false));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:flame"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        int duration = Math.max(1, p.getInt("durationTicks", 120));
        // The prop's lifetime is ten ticks longer than the channel, and the loop also discards it
        // explicitly when the channel finishes.
        SpellVisualProp eye = SpellVisualProp.spawn(level, eyeSpot(caster), p, "mainVisual", "minecraft:ender_eye", duration + 10);
        // The first tick has no previous target and zero focus, so the ramp always starts from
        // nothing.
        tick(level, caster, p, eye, null, 0, 0, duration);
    }

    /** A little in front of and above the caster's eyes. */
    private static Vec3 eyeSpot(LivingEntity caster) {
        return caster.m_146892_().m_82549_(caster.m_20154_().m_82490_(1.2)).m_82520_(0, 0.4, 0);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, SpellVisualProp eye, LivingEntity last, int focusTicks, int ticks, int duration) {
        // When the channel ends is decided by DrawnSpellUtil.finished from the caster and the tick
        // counts; the prop is discarded here rather than left to expire.
        if (DrawnSpellUtil.finished(caster, ticks, duration)) {
            eye.m_146870_();
            return;
        }
        Vec3 eyeAt = eyeSpot(caster);
        eye.place(eyeAt, caster.m_20154_());

        Vec3 look = DrawnSpellUtil.lookPoint(level, caster, p.getFloat("range", 24f));
        LivingEntity focus = null;
        double bestD = Double.MAX_VALUE;
        // Candidates lie within 0.5 of the line from the caster's eyes to the look point; of those
        // that are not allies, the one with the smallest squared distance to the caster becomes
        // the focus.
        for (LivingEntity e : SpellMakerUtil.gatherAlongLine(level, caster.m_146892_(), look, caster, 0.5)) {
            double d = e.m_20280_(caster);
            if (!DrawnSpellUtil.isAlly(caster, e) && d < bestD) { bestD = d; focus = e; }
        }
        // The count grows only while the same entity stays in focus from tick to tick; switching
        // targets or losing all targets resets it to 0.
        int matched = (focus != null && focus == last) ? focusTicks + 1 : 0;
        // Focus fraction is the matched ticks divided by rampTicks, capped at 1: with rampTicks
        // 60, 30 matched ticks give 0.5.
        double focus0 = Math.min(1.0, (double) matched / Math.max(1, p.getInt("rampTicks", 60)));

        // The beam ends at 60% of the target's height, or at the look point when nothing is in
        // focus.
        Vec3 beamEnd = focus != null ? focus.m_20182_().m_82520_(0, focus.m_20206_() * 0.6, 0) : look;
        SpellMakerUtil.spawnParticleLine(level, SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:flame")),
                eyeAt, beamEnd, 4 + (int) (focus0 * 10));

        if (focus != null && ticks % Math.max(1, p.getInt("pulseTicks", 5)) == 0) {
            // Multiplier runs linearly from 1 to maxMultiplier: at focus 0.5 with the default 5 it
            // is 3, so a pulse deals 1.5 × 3 = 4.5.
            float mult = (float) (1.0 + focus0 * (p.getFloat("maxMultiplier", 5f) - 1.0));
            focus.f_19802_ = 0; // allow the rapid pulse
            SpellMakerUtil.applyDamage(level, caster, caster, focus, p.getFloat("baseDamage", 1.5f) * mult,
                    p.getString("school", "irons_spellbooks:fire"), p);
            // Only pulse ticks reach this check, so with pulseTicks 5 the sound plays every 20
            // ticks at full focus, but with pulseTicks 3 it plays only every 60 ticks.
            if (focus0 >= 1.0 && ticks % 20 == 0) {
                SpellMakerUtil.playSoundId(level, beamEnd, "minecraft:entity.blaze.shoot", 0.7f, 1.6f);
            }
        }
        // Copied into an effectively final local so the lambda can pass this tick's focus on as
        // the next tick's previous target.
        LivingEntity withFocus = focus;
        DelayedTaskScheduler.schedule(() -> tick(level, caster, p, eye, withFocus, matched, ticks + 1, duration), 1);
    }
}
