/*
 * Blinks the caster toward the nearest living entity, lands a short way before it and strikes it,
 * then schedules one follow-up strike after a delay. The follow-up searches from wherever the
 * caster now stands and skips the first target. Both strikes go through blinkStrike, which draws a
 * blink trail, teleports, shows hit particles and applies school damage. The scheduled lambda
 * captures the level, caster, parameter values and first target, so the follow-up uses the same
 * settings without storing any state on the template. At most two strikes happen per cast.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Blink to the nearest foe and strike it, then flicker again to a different target after {@code flickerDelayTicks}. */
public class FlickerStrikeComboSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "flicker_strike_combo"; }
    @Override public TemplateCategory category() { return TemplateCategory.COMBO; }
    @Override public String displayName() { return "Flicker Strike"; }

    @Override public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.particleParam("blinkParticle", "minecraft:portal", "Blink Particle"),
                ParamDef.particleParam("hitParticle", "minecraft:crit", "Hit Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("range", 12f, "First Target Search Range"),
                ParamDef.floatParam("stopShort", 1.5f, "How Far Short of a Target You Land"),
                ParamDef.floatParam("hitDamage", 8f, "Damage Per Hit"),
                ParamDef.intParam("flickerDelayTicks", 6, "Ticks Between the Two Strikes"),
                ParamDef.floatParam("flickerRange", 10f, "Second Target Search Range From the First Landing Spot"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        // Nearest living entity to the caster within range, with the caster excluded; if there is
        // none the cast ends with no blink and no follow-up scheduled.
        LivingEntity first = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(), p.getFloat("range", 12f), caster);
        if (first == null) return;
        blinkStrike(level, caster, p, first);

        // Clamped to at least one tick, so a zero or negative setting still defers the second
        // strike.
        int delay = Math.max(1, p.getInt("flickerDelayTicks", 6));
        DelayedTaskScheduler.schedule(() -> flicker(level, caster, p, first), delay);
    }

    private void flicker(ServerLevel level, LivingEntity caster, ParamValues p, LivingEntity previous) {
        // If the caster died during the delay, the second strike is dropped.
        if (!caster.m_6084_()) return;
        float range = p.getFloat("flickerRange", 10f);
        LivingEntity next = null;
        double bestSq = Double.MAX_VALUE;
        // Picks the closest candidate by squared distance from the caster's new position; the
        // first target is skipped even when it is closest, so when it is the only one in range
        // there is no second strike.
        for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, caster.m_20182_(), range, caster)) {
            if (e == previous) continue;
            double d = e.m_20182_().m_82557_(caster.m_20182_());
            if (d < bestSq) { bestSq = d; next = e; }
        }
        if (next != null) blinkStrike(level, caster, p, next);
    }

    private void blinkStrike(ServerLevel level, LivingEntity caster, ParamValues p, LivingEntity target) {
        Vec3 from = caster.m_20182_();
        Vec3 toTarget = target.m_20182_().m_82546_(caster.m_20182_());
        double dist = toTarget.m_82553_();
        // Travel is the gap minus stopShort, floored at 0.1: a target 6 blocks away gives 4.5,
        // while one 1 block away gives -0.5, raised to 0.1, so the caster still moves slightly
        // forward rather than backward.
        double travel = Math.max(0.1, dist - p.getFloat("stopShort", 1.5f));
        // Destination is the start point plus the unit direction to the target, scaled by the
        // travel distance.
        Vec3 dest = caster.m_20182_().m_82549_(toTarget.m_82541_().m_82490_(travel));

        ParticleOptions bp = SpellMakerUtil.resolveParticle(p.getResourceLocation("blinkParticle", "minecraft:portal"));
        // The trail runs one block above the ground line, from the pre-teleport position captured
        // above to the landing spot; an unresolved particle skips only the trail.
        if (bp != null) SpellMakerUtil.spawnParticleLine(level, bp, from.m_82520_(0, 1, 0), dest.m_82520_(0, 1, 0), 10);

        caster.m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_);

        ParticleOptions hp = SpellMakerUtil.resolveParticle(p.getResourceLocation("hitParticle", "minecraft:crit"));
        if (hp != null) SpellParticles.send(level, hp, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(), 10, 0.3, 0.3, 0.3, 0.03);
        String school = p.getString("school", "irons_spellbooks:ender");
        // Damage comes after the teleport and hit particles, so it is applied with the caster
        // already at the landing spot.
        SpellMakerUtil.applyDamage(level, caster, caster, target, p.getFloat("hitDamage", 8f), school, p);
    }
}
