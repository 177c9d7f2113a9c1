/*
 * Fires a stream of instant line hits along the caster's look direction, shortening the gap after
 * each shot, and applies two self-effects once the shot count is spent. cast clamps the shot count
 * and starting interval and fires the first shot immediately. fire then reschedules itself through
 * DelayedTaskScheduler, passing the shot index and the shrinking interval forward. The chain stops
 * with no effects if the caster fails its m_6084_ check, and ends with the self-effects when shot
 * reaches maxShots.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class OverchargeVolleySpellTemplate implements SpellMakerTemplate {
    /**
     * Hard ceiling on maxShots; larger configured values are clamped to 30.
     */
    private static final int MAX_SHOTS = 30;

    @Override public String id()          { return "overcharge_volley"; }
    @Override public String displayName() { return "Overcharge Volley"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.particleParam("particle",            "minecraft:crit",             "Shot Particle"),
            ParamDef.schoolParam("school",                "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("range",                  20f,                          "Shot Range"),
            ParamDef.floatParam("collisionThickness",     0.4f,                         "Shot Collision Thickness"),
            ParamDef.floatParam("shotDamage",             3.0f,                         "Damage Per Shot"),
            ParamDef.intParam("maxShots",                 12,                           "Shots Fired Before Overheating (capped at 30)"),
            ParamDef.intParam("startIntervalTicks",       6,                            "Starting Ticks Between Shots"),
            ParamDef.intParam("minIntervalTicks",         1,                            "Fastest the Interval Ramps Down To"),
            ParamDef.intParam("intervalDecay",            1,                            "Ticks Shaved Off the Interval Per Shot"),
            ParamDef.intParam("overheatTicks",            40,                           "Self-Inflicted Slowness/Fatigue After Overheating"),
            ParamDef.intParam("overheatAmplifier",        1,                            "Overheat Effect Amplifier")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // Clamped to [1, 30], so at least one shot fires before the overheat step unless the
        // caster fails m_6084_ first.
        int maxShots = Math.min(MAX_SHOTS, Math.max(1, values.getInt("maxShots", 12)));
        int startInterval = Math.max(1, values.getInt("startIntervalTicks", 6));
        fire(level, caster, values, 0, maxShots, startInterval);
    }

    private void fire(ServerLevel level, LivingEntity caster, ParamValues values, int shot, int maxShots, int interval) {
        // This check runs before the shot-count test, so a caster failing m_6084_ ends the chain
        // with no overheat.
        if (!caster.m_6084_()) return;

        // Reached on the call after the last shot, one interval after it fired.
        if (shot >= maxShots) {
            // Overheat: self-inflicted slowness and mining fatigue.
            int heatTicks = Math.max(1, values.getInt("overheatTicks", 40));
            // The amplifier is floored at 0 and the duration at 1 tick, and both effects use these
            // same values.
            int heatAmp = Math.max(0, values.getInt("overheatAmplifier", 1));
            caster.m_7292_(new MobEffectInstance(MobEffects.f_19597_, heatTicks, heatAmp, false, true));
            caster.m_7292_(new MobEffectInstance(MobEffects.f_19599_, heatTicks, heatAmp, false, true));
            return;
        }

        float range = values.getFloat("range", 20f);
        // Thickness is floored at 0.05, so a zero or negative setting still gives the line some
        // width.
        float thickness = Math.max(0.05f, values.getFloat("collisionThickness", 0.4f));
        float damage = values.getFloat("shotDamage", 3.0f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"));

        // The line runs from castOrigin along m_20154_ scaled to range. It is recomputed on each
        // shot, so it follows the caster's current facing.
        Vec3 start = SpellMakerUtil.castOrigin(caster);
        Vec3 end = start.m_82549_(caster.m_20154_().m_82490_(range));
        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, start, end, 6);
        // Every entity gathered along the line takes the full damage; there is no per-shot target
        // cap.
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, start, end, caster, thickness)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }

        // The interval shrinks by intervalDecay per shot but never below minIntervalTicks, which
        // is itself at least 1. With the defaults 6, 1 and 1, the gaps run 6, 5, 4, 3, 2, 1, 1,
        // ..., so 12 shots land at ticks 0, 6, 11, 15, 18, 20, 21, ..., 26, and the overheat
        // follows at 27.
        int nextInterval = Math.max(Math.max(1, values.getInt("minIntervalTicks", 1)), interval - Math.max(0, values.getInt("intervalDecay", 1)));
        // The current interval is the delay before the next shot, and the shrunken one is carried
        // forward for the shot after that.
        DelayedTaskScheduler.schedule(() -> fire(level, caster, values, shot + 1, maxShots, nextInterval), interval);
    }
}
