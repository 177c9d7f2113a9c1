/*
 * Implements a targeted spell that picks the nearest living entity within maxRange of the caster.
 * If that entity is a Mob, the spell clears its target and, every 10 ticks, points it at the
 * nearest other living entity within a 16-block cube, excluding the mob itself and the caster.
 * retargetTick reschedules itself through DelayedTaskScheduler, counting the remaining ticks down
 * by the interval. It stops once the count reaches zero or the mob dies.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

/**
 * Keeps no per-cast state; each charm lives only in its chain of scheduled retarget calls.
 */
public class CharmSpellTemplate implements SpellMakerTemplate {
    /**
     * Half-width of the cube searched around the mob; corners of the cube lie further than 16
     * blocks away.
     */
    private static final double RETARGET_SEARCH_RADIUS = 16.0;
    private static final int RETARGET_INTERVAL_TICKS = 10;

    @Override public String id() { return "charm"; }
    @Override public TemplateCategory category() { return TemplateCategory.TARGET_REQUIRED; }
    @Override public String displayName() { return "Charm"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:heart", "Particle"),
                ParamDef.floatParam("maxRange", 10f, "Max Target Range"),
                ParamDef.intParam("durationTicks", 200, "Duration (ticks)")));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:heart"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        float range = v.getFloat("maxRange", 10f);
        int duration = Math.max(1, v.getInt("durationTicks", 200));
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:heart"));
        // Any living entity qualifies here, but a non-Mob result ends the cast with no particles
        // or effect.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(), range, caster);
        if (!(target instanceof Mob mob)) return;
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, mob.m_20185_(), mob.m_20186_() + mob.m_20206_() + 0.3, mob.m_20189_(), v, particle);
        }
        // Clear its current target, then periodically retarget to the nearest other creature.
        mob.m_6710_(null);
        // The first retarget happens right away, in this same call.
        retargetTick(level, mob, caster, duration);
    }

    private void retargetTick(ServerLevel level, Mob mob, LivingEntity caster, int remainingTicks) {
        // With the default 200 ticks and a 10-tick step, this runs 20 times, at 200, 190 and so on
        // down to 10 remaining.
        if (remainingTicks <= 0 || !mob.m_6084_()) return;
        LivingEntity best = findAttackTarget(level, mob, caster);
        // With no candidate the mob keeps its current target, which may be none after the initial
        // clear.
        if (best != null) mob.m_6710_(best);
            // Rescheduled even when nothing was found, so a creature entering range later is
            // picked up.
            DelayedTaskScheduler.schedule(() -> retargetTick(level, mob, caster, remainingTicks - RETARGET_INTERVAL_TICKS), RETARGET_INTERVAL_TICKS);
    }

    private LivingEntity findAttackTarget(ServerLevel level, Mob mob, LivingEntity caster) {
        AABB box = new AABB(mob.m_20185_() - RETARGET_SEARCH_RADIUS, mob.m_20186_() - RETARGET_SEARCH_RADIUS, mob.m_20189_() - RETARGET_SEARCH_RADIUS,
                mob.m_20185_() + RETARGET_SEARCH_RADIUS, mob.m_20186_() + RETARGET_SEARCH_RADIUS, mob.m_20189_() + RETARGET_SEARCH_RADIUS);
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        // Candidates must be alive and be neither the mob nor the caster.
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box,
                c -> c != mob && c != caster && c.m_6084_())) {
            // Squared distance is enough for ordering; on a tie the first entity seen is kept.
            double dist = e.m_20280_(mob);
            if (dist < bestDist) { bestDist = dist; best = e; }
        }
        return best;
    }
}
