/*
 * Casts a control spell that fires up to six chain lines from the caster toward the nearest living
 * entities within a search radius and damages everything each line passes through. If at least two
 * distinct entities were hit, all of them are pulled toward their shared average position. cast
 * chooses the targets, draws and sweeps each line, and gathers the hits into an insertion-ordered
 * set, so an entity crossed by several lines counts once for the pull. It then starts one pullTick
 * chain per entity, and each link schedules the next one tick later until the duration ends or the
 * target fails its m_6084_ check.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class ChainHookVolleySpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound applied to hookCount in cast; the hookCount label in params builds its text from
     * this same constant, so the UI and the clamp agree.
     */
    private static final int MAX_HOOK_COUNT = 6;

    @Override
    public String id() {
        return "chain_hook_volley";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.CONTROL;
    }

    @Override
    public String displayName() {
        return "Chain Hook Volley";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("chainParticle", "minecraft:crit", "Chain Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("hookCount", 4, "Chains Fired (capped at " + MAX_HOOK_COUNT + ")"),
                ParamDef.floatParam("seekRadius", 16.0F, "Target Search Radius"),
                ParamDef.floatParam("collisionThickness", 0.7F, "Each Chain's Contact Sweep Thickness"),
                ParamDef.floatParam("damage", 5.0F, "Damage Per Chain Hit"),
                ParamDef.floatParam("pullStrength", 0.35F, "Pull Speed Toward the Group Centroid (blocks/tick)"),
                ParamDef.intParam("pullDurationTicks", 25, "How Long the Convergence Pull Lasts"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // The shared spell-only params go after this template's own entries, so they follow them
        // in the returned list.
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When a bound spell takes over the cast, none of the chain, damage or pull logic below
        // runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        float seekRadius = params.getFloat("seekRadius", 16.0F);
        // Clamps hookCount into 1..6, so a setting of 0 fires one chain and a setting of 10 fires
        // six.
        int hookCount = Math.min(MAX_HOOK_COUNT, Math.max(1, params.getInt("hookCount", 4)));

        List<LivingEntity> candidates = SpellMakerUtil.gatherInRadius(level, caster.m_20182_(), seekRadius, caster);
        // Orders candidates nearest first, so the sublist below keeps the closest ones; seven
        // candidates with hookCount 4 keep the four nearest.
        candidates.sort(Comparator.comparingDouble(target -> target.m_20182_().m_82557_(caster.m_20182_())));
        // With no more candidates than hookCount, every candidate becomes a target.
        List<LivingEntity> targets = candidates.size() > hookCount ? candidates.subList(0, hookCount) : candidates;
        if (targets.isEmpty()) return;

        // Floors the sweep thickness at 0.05, so a zero or negative setting still sweeps a thin
        // line instead of passing a non-positive width.
        float thickness = Math.max(0.05F, params.getFloat("collisionThickness", 0.7F));
        float damage = params.getFloat("damage", 5.0F);
        String school = params.getString("school", "irons_spellbooks:evocation");
        ParticleOptions chainParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("chainParticle", "minecraft:crit"));

        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        Set<LivingEntity> snagged = new LinkedHashSet<>();

        // Loops over a copy of the chosen targets, which may be a subList view onto candidates.
        for (LivingEntity target : new ArrayList<>(targets)) {
            // Each line ends at the target's position raised by half of m_20206_, and the particle
            // line and the contact sweep share that endpoint.
            Vec3 targetCenter = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
            if (chainParticle != null) {
                SpellMakerUtil.spawnParticleLine(level, chainParticle, origin, targetCenter, 12);
            }
            // Every entity the sweep finds is damaged, not only the aimed target, so an entity
            // lying on three lines takes damage three times; the snagged set still records it only
            // once.
            List<LivingEntity> online = SpellMakerUtil.gatherAlongLine(level, origin, targetCenter, caster, thickness);
            for (LivingEntity hit : online) {
                SpellMakerUtil.applyDamage(level, caster, caster, hit, damage, school, params);
                snagged.add(hit);
            }
        }

        // Fewer than two snagged entities leave no group to converge, so the spell ends here and
        // the damage already dealt stands.
        if (snagged.size() < 2) return;

        // Sums the snagged positions and divides by the count to get their mean; entities at x=0
        // and x=4 give a centroid at x=2.
        Vec3 centroid = Vec3.f_82478_;
        for (LivingEntity g : snagged) centroid = centroid.m_82549_(g.m_20182_());
        centroid = centroid.m_82490_(1.0 / snagged.size());

        // The pull lasts at least one tick even if the setting is zero or negative.
        int pullTicks = Math.max(1, params.getInt("pullDurationTicks", 25));
        for (LivingEntity g : snagged) {
            // Every pull chain gets the same centroid, fixed at this moment, so it does not follow
            // the entities as they move.
            pullTick(level, caster, params, g, centroid, 0, pullTicks);
        }
    }

    // Re-schedules itself every tick, steering the target horizontally toward the centroid.
    private void pullTick(ServerLevel level, LivingEntity caster, ParamValues params, LivingEntity target, Vec3 centroid, int tick, int maxTicks) {
        // Ends the chain once the target fails m_6084_ or the tick count reaches maxTicks; with
        // maxTicks 25, the steps run for ticks 0 through 24.
        if (!target.m_6084_() || tick >= maxTicks) return;
        // pullStrength is read again on every tick and clamped to at least zero, so a negative
        // setting produces no push rather than a reversed one.
        float strength = Math.max(0.0F, params.getFloat("pullStrength", 0.35F));
        Vec3 toCentroid = centroid.m_82546_(target.m_20182_());
        // Entities whose offset value from m_82556_ is 0.25 or less get no push that tick, so
        // those already at the centroid are left alone.
        if (toCentroid.m_82556_() > 0.25) {
            Vec3 push = toCentroid.m_82541_().m_82490_(strength);
            // Replaces only the two horizontal velocity components with the push and keeps the
            // current vertical component, so the pull does not cancel falling or jumping.
            target.m_20334_(push.f_82479_, target.m_20184_().f_82480_, push.f_82481_);
        }
        // Reschedules even on ticks with no push, so the chain keeps running until one of the stop
        // conditions is met.
        DelayedTaskScheduler.schedule(() -> pullTick(level, caster, params, target, centroid, tick + 1, maxTicks), 1);
    }
}
