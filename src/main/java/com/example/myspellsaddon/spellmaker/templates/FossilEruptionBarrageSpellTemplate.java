/*
 * Erupts two rings of bone spikes around the point where the cast began. Each spike shows dust and
 * bone particles and deals area damage. cast resolves both particles once and calls erupt for the
 * inner ring. erupt then schedules itself once, after ringDelayTicks, at the outer radius with
 * ringIndex 1, and that second call stops without scheduling more. Both rings share the centre
 * taken at cast time, so moving afterward does not shift the outer ring.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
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

/**
 * {@code fossil_eruption_barrage} template — a ring of bone spikes erupts around the caster's position and spreads outward,
 * hitting anything in its path with area damage.
 *
 * <p>An initial eruption spawns a ring of {@code spikesPerRing} spikes at {@code innerRingRadius}; the ring erupts again at
 * {@code outerRingRadius} after {@code ringDelayTicks}, and stops there. Each spike is drawn with {@link SpellParticles#send}
 * particles and resolves its own {@link BranchingParticleUtil#damageArea} hit.</p>
 */
public class FossilEruptionBarrageSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound on spikesPerRing. Values below 1 are raised to 1.
     */
    private static final int MAX_SPIKES_PER_RING = 64;

    @Override public String id() { return "fossil_eruption_barrage"; }
    @Override public TemplateCategory category() { return TemplateCategory.DISASTERS; }
    @Override public String displayName() { return "Fossil Eruption Barrage"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("boneParticle", "minecraft:bone_meal", "Bone Spike Particle"),
                ParamDef.particleParam("dustParticle", "minecraft:poof", "Eruption Dust Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.intParam("spikesPerRing", 12, "Spikes Per Ring"),
                ParamDef.floatParam("innerRingRadius", 4.0F, "Inner Ring Radius"),
                ParamDef.floatParam("outerRingRadius", 8.0F, "Outer Ring Radius"),
                ParamDef.floatParam("spikeDamage", 6.0F, "Per-Spike Damage"),
                ParamDef.intParam("ringDelayTicks", 5, "Delay Between Rings"),
                ParamDef.floatParam("collisionRadius", 1.4F, "Collision Thickness")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // A particle id that resolves to null only skips that visual. The spike's damage still
        // applies.
        ParticleOptions boneParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("boneParticle", "minecraft:bone_meal"));
        ParticleOptions dustParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("dustParticle", "minecraft:poof"));
        erupt(level, caster, params, caster.m_20182_(), boneParticle, dustParticle, params.getFloat("innerRingRadius", 4.0F), 0);
    }

    /**
     * ringIndex 0 is the inner ring and 1 is the outer ring. The radius is passed in by the caller
     * rather than read here, so the same method serves both rings.
     */
    private void erupt(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 center, ParticleOptions boneParticle, ParticleOptions dustParticle, double radius, int ringIndex) {
        // If the caster check fails when the delayed outer ring comes due, that whole ring is
        // skipped, damage included.
        if (!caster.m_6084_()) return;

        int spikesPerRing = Math.min(MAX_SPIKES_PER_RING, Math.max(1, params.getInt("spikesPerRing", 12)));
        for (int i = 0; i < spikesPerRing; i++) {
            // Spikes are spaced evenly around the circle. With 12 spikes the steps are 30°, so at
            // radius 4 spike i = 3 (90°) sits at about offset (0, 0, 4).
            double angle = (2.0 * Math.PI * i) / spikesPerRing;
            Vec3 spikePos = center.m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
            if (dustParticle != null) {
                SpellParticles.send(level, dustParticle, spikePos.f_82479_, spikePos.f_82480_, spikePos.f_82481_, 10, 0.3, 0.1, 0.3, 0.02);
            }
            if (boneParticle != null) {
                SpellParticles.send(level, boneParticle, spikePos.f_82479_, spikePos.f_82480_ + 0.5, spikePos.f_82481_, 16, 0.2, 0.6, 0.2, 0.04);
            }
            float collRadius = params.getFloat("collisionRadius", 1.4F);
            float spikeDamage = params.getFloat("spikeDamage", 6.0F);
            // Each spike calls damageArea separately. At radius 4 with 12 spikes, neighbours are
            // about 2.1 blocks apart, so areas of radius 1.4 overlap.
            BranchingParticleUtil.damageArea(level, caster, spikePos, collRadius, spikeDamage, params.getString("school", "irons_spellbooks:nature"));
        }

        // Only the inner ring reaches the scheduling below, so at most two rings ever erupt.
        if (ringIndex >= 1) return;

        // The delay is at least 1 tick. center and both particles are carried over unchanged from
        // the first call.
        DelayedTaskScheduler.schedule(() -> erupt(level, caster, params, center, boneParticle, dustParticle, params.getFloat("outerRingRadius", 8.0F), ringIndex + 1), Math.max(1, params.getInt("ringDelayTicks", 5)));
    }
}
