/*
 * Records a Vec3 and a health value from the caster at cast time, then runs a chain through
 * DelayedTaskScheduler that draws particles at that spot each tick until the delay runs out, when
 * rewind moves the caster back. cast takes the snapshot once, and ghostTick reschedules itself one
 * tick later with tick + 1. The snapshot and the ParamValues ride along in each lambda, so no
 * fields are shared between casts. The chain ends either in rewind or when the m_6084_ or level
 * check in ghostTick fails, and then nothing is restored.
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
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Chronobreak signature: snapshots the caster's position and health, leaves an afterimage trail at
 *  the snapshot for a delay, then snaps the caster back there (optionally restoring health) with an
 *  arrival blast. Dying or leaving the level before the rewind cancels it. */
public class ChronobreakSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "chronobreak"; }
    @Override public TemplateCategory category() { return TemplateCategory.SIGNATURE; }
    @Override public String displayName() { return "Chronobreak"; }

    /**
     * The template's six own parameters come first, followed by the shared DoT, single
     * particle-slot and spell-only groups from SpellMakerUtil; List.of is wrapped in an ArrayList
     * because the immutable list would reject the addAll calls.
     */
    @Override
    public List<ParamDef> params() {
        var ps = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Afterimage Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.intParam("rewindDelayTicks", 80, "Rewind After (ticks)"),
                ParamDef.boolParam("restoreHealth", true, "Restore Health to the Snapshot"),
                ParamDef.floatParam("arrivalRadius", 4.0f, "Arrival Blast Radius"),
                ParamDef.floatParam("arrivalDamage", 10.0f, "Arrival Blast Damage")));
        ps.addAll(SpellMakerUtil.dotParams(false));
        ps.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:end_rod"));
        ps.addAll(SpellMakerUtil.spellOnlyParams());
        return ps;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // An override returns before the snapshot is taken, so no rewind chain is started at all.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        Vec3 startPos = caster.m_20182_();
        float startHealth = caster.m_21223_();
        SpellMakerUtil.playSoundId(level, startPos, "minecraft:block.beacon.power_select", 1f, 1.6f);

        // Math.max(1, …) keeps at least one scheduled step, so a delay of 0 or less still rewinds
        // one tick later instead of synchronously inside cast; with the default 80, ticks 0 to 79
        // draw the trail and tick 80 calls rewind.
        ghostTick(level, caster, p, startPos, startHealth, 0, Math.max(1, p.getInt("rewindDelayTicks", 80)));
    }

    private void ghostTick(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 startPos,
                           float startHealth, int tick, int maxTicks) {
        // Checked before the maxTicks test, so a caster failing it on the final tick is not
        // rewound; the chain stops and schedules nothing more.
        if (!caster.m_6084_() || caster.m_9236_() != level) return; // death/limbo aborts the rewind
        if (tick >= maxTicks) { rewind(level, caster, p, startPos, startHealth); return; }
        // The particle is resolved again every tick; a null result skips only the visuals, while
        // the warning sound and rescheduling still run.
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:end_rod"));
        // tick % 3 puts a puff at the snapshot on ticks 0, 3, 6 and so on, and the nested tick % 9
        // adds a line from the snapshot to the caster's current position on every third puff (0,
        // 9, 18 …).
        if (particle != null && tick % 3 == 0) {
            SpellParticles.send(level, particle, startPos.f_82479_, startPos.f_82480_ + caster.m_20206_() * 0.5, startPos.f_82481_,
                    4, 0.2, caster.m_20206_() * 0.35, 0.2, 0.0);
            if (tick % 9 == 0) SpellMakerUtil.spawnParticleLine(level, particle, startPos.m_82520_(0, 1, 0),
                    caster.m_20182_().m_82520_(0, 1, 0), 8);
        }
        // Plays once, 20 steps before the rewind (tick 60 at the default 80); with maxTicks of
        // exactly 20 it plays on tick 0, and below 20 the target is negative and never matches.
        if (tick == maxTicks - 20) SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:block.portal.trigger", .6f, 1.8f);
        // Each step is delayed by 1, so the chain takes maxTicks scheduler steps before rewind.
        DelayedTaskScheduler.schedule(() -> ghostTick(level, caster, p, startPos, startHealth, tick + 1, maxTicks), 1);
    }

    /**
     * Runs once at the end of the chain: a puff at the caster's current spot, the move to
     * startPos, motion and f_19789_ reset, an optional health raise, then damage and effects
     * centred on startPos.
     */
    private void rewind(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 startPos, float startHealth) {
        SpellParticles.send(level, ParticleTypes.f_123789_,
                caster.m_20185_(), caster.m_20186_() + 1, caster.m_20189_(), 30, 0.3, 0.6, 0.3, 0.05);
        caster.m_6021_(startPos.f_82479_, startPos.f_82480_, startPos.f_82481_);
        caster.f_19789_ = 0; // no landing damage after the rewind
        caster.m_20256_(Vec3.f_82478_);
        caster.f_19864_ = true;
        // Health is only ever raised: if the caster now has more than the snapshot, it keeps it.
        // Math.min caps the result at m_21233_; for example, snapshot 18, current 6 and cap 20 set
        // health to 18.
        if (p.getBoolean("restoreHealth", true) && startHealth > caster.m_21223_()) {
            caster.m_21153_(Math.min(caster.m_21233_(), startHealth));
        }
        float radius = p.getFloat("arrivalRadius", 4f);
        String school = p.getString("school", "irons_spellbooks:ender");
        // Targets are gathered around startPos, the arrival point, with the caster passed to
        // gatherInRadius, and arrivalDamage is read again for each target.
        for (LivingEntity t : SpellMakerUtil.gatherInRadius(level, startPos, radius, caster))
            SpellMakerUtil.applyDamage(level, caster, caster, t, p.getFloat("arrivalDamage", 10f), school, p);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:end_rod"));
        // The ring's point count grows with radius but never drops below 12: radius 4 gives
        // max(12, 24) = 24, and radius 1.5 gives max(12, 9) = 12.
        SpellMakerUtil.spawnParticleRing(level, particle, startPos, radius, Math.max(12, (int) (radius * 6)));
        if (particle != null) SpellMakerUtil.sendParticleBurst(level, startPos.f_82479_, startPos.f_82480_ + 1, startPos.f_82481_, p, particle);
        SpellMakerUtil.playSoundId(level, startPos, "minecraft:entity.enderman.teleport", 1.2f, 0.6f);
        SpellMakerUtil.playSoundId(level, startPos, "minecraft:entity.generic.explode", 1f, 1.4f);
    }
}
