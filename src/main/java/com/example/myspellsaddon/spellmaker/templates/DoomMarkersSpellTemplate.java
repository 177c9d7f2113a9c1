/*
 * Marks up to maxTargets living entities near the caster, nearest first, and later detonates at
 * each mark. Each mark runs its own loop, markerTick, which reschedules itself every tick and
 * carries forward the tick count and the last ring centre. While following, the ring tracks the
 * target's current position; after that it stays at the last centre. At followTicks + lockTicks,
 * detonate damages every entity within the ring radius of that point. Every loop rereads the same
 * ParamValues each tick.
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
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Brands up to {@code maxTargets} nearby enemies with a doom marker that
 * trails them. Each marker first follows its target for {@code followTicks},
 * then freezes in place for {@code lockTicks}, then detonates.
 */
public class DoomMarkersSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "doom_markers"; }
    @Override public TemplateCategory category() { return TemplateCategory.BOSS; }
    @Override public String displayName() { return "Doom Markers"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:witch", "Following Marker Particle"),
                ParamDef.particleParam("lockedParticle", "minecraft:flame", "Locked Marker Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),
                ParamDef.floatParam("searchRadius", 14f, "Radius to Find Targets Around the Caster"),
                ParamDef.intParam("maxTargets", 6, "Max Marked Targets"),
                ParamDef.floatParam("markerRadius", 3f, "Marker Circle Radius"),
                ParamDef.intParam("followTicks", 40, "Ticks the Marker Follows Its Target"),
                ParamDef.intParam("lockTicks", 20, "Ticks Locked in Place Before Detonating"),
                ParamDef.floatParam("damage", 12f, "Detonation Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:witch"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) {
            return;
        }

        float searchRadius = v.getFloat("searchRadius", 14f);
        List<LivingEntity> targets = SpellMakerUtil.gatherInRadius(level, caster.m_20182_(), searchRadius, caster);
        // Sorting ascending by m_20280_ to the caster means the maxTargets cap below keeps the
        // closest entities.
        targets.sort(Comparator.comparingDouble(e -> e.m_20280_(caster)));

        int maxTargets = Math.max(1, v.getInt("maxTargets", 6));
        int followTicks = Math.max(1, v.getInt("followTicks", 40));
        int lockTicks = Math.max(1, v.getInt("lockTicks", 20));

        // If fewer entities are found than the cap, all of them are marked; for example, 4 found
        // with a cap of 6 starts 4 loops.
        for (int i = 0; i < Math.min(maxTargets, targets.size()); i++) {
            LivingEntity target = targets.get(i);
            // Tick 0 runs immediately inside cast; every later tick is scheduled 1 tick apart.
            markerTick(level, caster, v, target, target.m_20182_(), 0, followTicks, lockTicks);
        }

        // With no targets, no loop starts, so the sound is skipped as well.
        if (!targets.isEmpty()) {
            SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:entity.elder_guardian.curse", 0.7f, 1.4f);
        }
    }

    private void markerTick(ServerLevel level, LivingEntity caster, ParamValues v,
                            LivingEntity target, Vec3 lastKnownPos, int tick,
                            int followTicks, int lockTicks) {
        // Once the caster is not m_6084_, the loop stops without detonating.
        if (!caster.m_6084_()) return;
        float markerRadius = Math.max(0.5f, v.getFloat("markerRadius", 3f));
        boolean following = tick < followTicks;
        // The chosen centre is passed on as the next tick's lastKnownPos, so the ring freezes
        // where it last was, either once tick reaches followTicks or as soon as the target stops
        // being m_6084_ during the follow phase.
        Vec3 centerPos = following && target.m_6084_() ? target.m_20182_() : lastKnownPos;

        // With the defaults, detonation happens at tick 40 + 20 = 60, which is 60 ticks after the
        // cast.
        if (tick >= followTicks + lockTicks) {
            detonate(level, caster, v, centerPos, markerRadius);
            return;
        }

        // The ring is drawn only on even ticks, and it switches to lockedParticle once following
        // ends. The point count is max(12, radius * 7): radius 3 gives 21 points and radius 1
        // gives 12.
        if (tick % 2 == 0) {
            ParticleOptions particle = SpellMakerUtil.resolveParticle(
                    following ? v.getResourceLocation("particle", "minecraft:witch")
                              : v.getResourceLocation("lockedParticle", "minecraft:flame"));
            SpellMakerUtil.spawnParticleRing(level, particle, centerPos, markerRadius, Math.max(12, (int) (markerRadius * 7.0f)));
        }

        // This plays exactly once, on the first locked tick, to signal the freeze.
        if (tick == followTicks) {
            SpellMakerUtil.playSoundId(level, centerPos, "minecraft:block.respawn_anchor.charge", 0.8f, 1.2f);
        }

        DelayedTaskScheduler.schedule(() -> markerTick(level, caster, v, target, centerPos, tick + 1, followTicks, lockTicks), 1);
    }

    /**
     * Every entity within radius of the frozen centre takes the same flat damage, not only the
     * marked target.
     */
    private void detonate(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 centerPos, float radius) {
        float damage = v.getFloat("damage", 12f);
        String schoolId = v.getString("school", "irons_spellbooks:eldritch");
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, centerPos, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, schoolId, v);
        }
        // Three particles are spread over 0.3 * radius horizontally around the blast point.
        SpellParticles.send(level, ParticleTypes.f_123813_, centerPos.f_82479_, centerPos.f_82480_ + 0.5D, centerPos.f_82481_, 3, radius * 0.3D, 0.2D, radius * 0.3D, 0.0D);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:witch"));
        // The burst is skipped when the configured particle cannot be resolved.
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, centerPos.f_82479_, centerPos.f_82480_ + 0.5D, centerPos.f_82481_, v, particle);
        }
        SpellMakerUtil.playSoundId(level, centerPos, "minecraft:entity.generic.explode", 1.0f, 1.1f);
    }
}
