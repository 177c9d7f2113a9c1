package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Rulers Requiem — a three-act frost mythic. Each act builds on the last.
 *
 * <ul>
 *   <li><b>Act I — Frostbound:</b> a thin shockwave ring expands outward from
 *       the cast point. Every entity on the expanding edge is hit once, marked
 *       as frostbound and slowed.</li>
 *   <li><b>Act II — Eruption:</b> ice-spike rings erupt around the cast point in
 *       escalating waves — each ring wider and harder-hitting than the last.
 *       Spikes also mark what they hit as frostbound.</li>
 *   <li><b>Act III — Requiem:</b> after a short pause, a single pulse hits
 *       everything nearby. Frostbound targets take the larger shatter damage
 *       instead of the base pulse damage.</li>
 * </ul>
 *
 * <p>Every scheduled step re-checks that the caster is still alive; the
 * sequence stops as soon as it isn't.</p>
 */
public class RulersRequiemSpellTemplate implements SpellMakerTemplate {

    /** Upper bound on particle points drawn along the Act I shockwave ring. */
    private static final int MAX_RING_POINTS = 48;

    /** Upper bound on spikes per Act II eruption ring. */
    private static final int MAX_SPIKES_PER_RING = 48;

    @Override public String id() { return "rulers_requiem"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Rulers Requiem"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("frostParticle", "minecraft:snowflake", "Act I Frost Shockwave Particle"),
                ParamDef.particleParam("spikeParticle", "minecraft:soul_fire_flame", "Act II Ice Spike Particle"),
                ParamDef.particleParam("requiemParticle", "minecraft:end_rod", "Act III Requiem Pulse Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),

                ParamDef.intParam("shockwavePointCount", 28, "Act I: Shockwave Ring Points"),
                ParamDef.floatParam("shockwaveMaxRadius", 12.0F, "Act I: Max Shockwave Radius"),
                ParamDef.intParam("shockwaveDurationTicks", 20, "Act I: Shockwave Expansion Duration (ticks)"),
                ParamDef.floatParam("shockwaveHitboxThickness", 0.5F, "Act I: Shockwave Collision Thickness"),
                ParamDef.floatParam("shockwaveDamage", 4.0F, "Act I: Shockwave Damage"),
                ParamDef.intParam("frostboundSlowAmplifier", 1, "Act I: Slowness Amplifier on Marked Targets"),
                ParamDef.intParam("frostboundDurationTicks", 200, "Act I: How Long the Slow Lasts if Never Executed"),

                ParamDef.intParam("eruptionWaveCount", 3, "Act II: Number of Escalating Eruption Rings"),
                ParamDef.intParam("spikesPerRing", 14, "Act II: Spikes Per Ring"),
                ParamDef.floatParam("firstRingRadius", 5.0F, "Act II: First Ring Radius"),
                ParamDef.floatParam("ringRadiusStep", 4.0F, "Act II: Radius Increase Per Ring"),
                ParamDef.floatParam("firstRingDamage", 6.0F, "Act II: First Ring Spike Damage"),
                ParamDef.floatParam("ringDamageStep", 3.0F, "Act II: Damage Increase Per Ring"),
                ParamDef.intParam("ringIntervalTicks", 12, "Act II: Ticks Between Rings"),
                ParamDef.floatParam("spikeCollisionRadius", 1.3F, "Act II: Spike Collision Thickness"),

                ParamDef.intParam("requiemDelayAfterAct2Ticks", 20, "Act III: Delay After Final Act II Ring"),
                ParamDef.floatParam("requiemBaseDamage", 8.0F, "Act III: Base Pulse Damage (unmarked targets)"),
                ParamDef.floatParam("requiemShatterDamage", 40.0F, "Act III: Shatter Execution Damage (Frostbound targets)"),
                ParamDef.floatParam("requiemRadius", 16.0F, "Act III: Requiem Pulse Radius"),

                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues v) {
        // When a bound spell override handles the cast, none of the three acts start.
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, v)) return;

        Vec3 center = entity.m_20182_();
        // Duration is clamped to at least 1 so the tick/duration division in actOne never divides
        // by zero; the two empty sets are created once here and are passed by reference through
        // every later step.
        actOne(level, entity, v, center, Math.max(1, v.getInt("shockwaveDurationTicks", 20)),
                0, new HashSet<>(), new HashSet<>());
    }

    // ---- Act I: Frostbound shockwave ring --------------------------------------

    private void actOne(ServerLevel level, LivingEntity entity, ParamValues v, Vec3 center,
                        int durationTicks, int tick, Set<LivingEntity> alreadyTouched, Set<UUID> frostboundIds) {
        // This check comes before any drawing, damage or rescheduling, so a dead caster ends the
        // chain at whatever point it has reached.
        if (!entity.m_6084_()) return;
        // Ticks run from 0 through durationTicks inclusive, so the ring is drawn durationTicks + 1
        // times; the call after the full-radius tick starts Act II at once, with no extra delay.
        if (tick > durationTicks) {
            beginActTwo(level, entity, v, center, frostboundIds);
            return;
        }

        // Point count is clamped to 3..MAX_RING_POINTS, so a configured 100 draws 48 points and 0
        // draws 3.
        final int points = Math.min(MAX_RING_POINTS, Math.max(3, v.getInt("shockwavePointCount", 28)));
        // The radius grows linearly with progress: with max 12 and duration 20, tick 5 gives 12 *
        // 0.25 = 3.0 and tick 20 gives the full 12.
        float radius = v.getFloat("shockwaveMaxRadius", 12.0F) * Mth.m_14036_((float) tick / durationTicks, 0F, 1F);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("frostParticle", "minecraft:snowflake"));
        if (particle != null) {
            for (int i = 0; i < points; i++) {
                double angle = 2 * Math.PI * i / points;
                Vec3 p = center.m_82520_(Math.cos(angle) * radius, 0.1D, Math.sin(angle) * radius);
                SpellParticles.send(level, particle, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
            }
        }

        float ringThickness = v.getFloat("shockwaveHitboxThickness", 0.5F);
        float damage = v.getFloat("shockwaveDamage", 4.0F);
        String school = v.getString("school", "irons_spellbooks:ice");
        // Adding the thickness to the gather radius keeps targets that sit just outside the
        // current radius but inside the band's outer edge as candidates.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius + ringThickness, entity)) {
            // An entity is hit by the shockwave at most once, even though the band sweeps across
            // it over several ticks.
            if (alreadyTouched.contains(target)) continue;
            // Only x and z are used, so the band test ignores height differences.
            double distance = Math.sqrt(Math.pow(target.m_20185_() - center.f_82479_, 2) + Math.pow(target.m_20189_() - center.f_82481_, 2));
            // A target is on the edge when its distance lies within the thickness of the radius:
            // with radius 6 and thickness 0.5, a target at 6.3 is hit (0.3 <= 0.5) and one at 5.3
            // is not.
            if (!(Math.abs(distance - radius) <= ringThickness)) continue;
            SpellMakerUtil.applyDamage(level, entity, entity, target, damage, school, v);
            markFrostbound(target, v, frostboundIds);
            alreadyTouched.add(target);
        }

        // The same two sets go to the next tick, carrying hits and marks forward.
        DelayedTaskScheduler.schedule(
                () -> actOne(level, entity, v, center, durationTicks, tick + 1, alreadyTouched, frostboundIds), 1);
    }

    /**
     * Records the target for Act III and applies the slow; marking an already marked target adds
     * nothing to the set but applies the effect again.
     */
    private void markFrostbound(LivingEntity target, ParamValues v, Set<UUID> frostboundIds) {
        frostboundIds.add(target.m_20148_());
        // Duration is at least 1 tick and the amplifier at least 0, so negative settings are
        // lifted to those floors.
        int duration = Math.max(1, v.getInt("frostboundDurationTicks", 200));
        int amplifier = Math.max(0, v.getInt("frostboundSlowAmplifier", 1));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, duration, amplifier, false, true));
    }

    // ---- Act II: escalating ice-spike eruption ---------------------------------

    private void beginActTwo(ServerLevel level, LivingEntity entity, ParamValues v, Vec3 center, Set<UUID> frostboundIds) {
        // The ring count is at least 1, so Act II always erupts at least once before Act III.
        eruptRing(level, entity, v, center, 0, Math.max(1, v.getInt("eruptionWaveCount", 3)), frostboundIds);
    }

    private void eruptRing(ServerLevel level, LivingEntity entity, ParamValues v, Vec3 center,
                           int ringIndex, int totalRings, Set<UUID> frostboundIds) {
        if (!entity.m_6084_()) return;
        // This branch runs one ringIntervalTicks after the last ring and then waits the pause, so
        // with defaults Act III lands 12 + 20 = 32 ticks after the final ring.
        if (ringIndex >= totalRings) {
            int pause = Math.max(1, v.getInt("requiemDelayAfterAct2Ticks", 20));
            DelayedTaskScheduler.schedule(() -> actThree(level, entity, v, center, frostboundIds), pause);
            return;
        }

        // Spike count is clamped to 1..MAX_SPIKES_PER_RING.
        final int spikes = Math.min(MAX_SPIKES_PER_RING, Math.max(1, v.getInt("spikesPerRing", 14)));
        // Radius and damage rise linearly with the ring index: with defaults, rings 0, 1 and 2 sit
        // at 5, 9 and 13 blocks and deal 6, 9 and 12 damage.
        float radius = v.getFloat("firstRingRadius", 5.0F) + v.getFloat("ringRadiusStep", 4.0F) * ringIndex;
        float damage = v.getFloat("firstRingDamage", 6.0F) + v.getFloat("ringDamageStep", 3.0F) * ringIndex;
        float collisionRadius = v.getFloat("spikeCollisionRadius", 1.3F);
        String school = v.getString("school", "irons_spellbooks:ice");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("spikeParticle", "minecraft:soul_fire_flame"));

        for (int i = 0; i < spikes; i++) {
            double angle = 2 * Math.PI * i / spikes;
            // Spikes are spaced evenly around the ring at the center's height; the particle burst
            // is raised half a block above each one.
            Vec3 spikePoint = center.m_82520_(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
            if (particle != null) {
                SpellParticles.send(level, particle, spikePoint.f_82479_, spikePoint.f_82480_ + 0.5D, spikePoint.f_82481_, 18, 0.25D, 0.6D, 0.25D, 0.05D);
            }
            // Nothing records who a ring has already hit, so a target within collisionRadius of
            // two neighbouring spikes is damaged and marked by each of them.
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, spikePoint, collisionRadius, entity)) {
                SpellMakerUtil.applyDamage(level, entity, entity, target, damage, school, v);
                markFrostbound(target, v, frostboundIds);
            }
        }

        // The interval is at least 1 tick, so the next ring never runs in the same tick.
        int interval = Math.max(1, v.getInt("ringIntervalTicks", 12));
        DelayedTaskScheduler.schedule(
                () -> eruptRing(level, entity, v, center, ringIndex + 1, totalRings, frostboundIds), interval);
    }

    // ---- Act III: Requiem pulse -------------------------------------------------

    private void actThree(ServerLevel level, LivingEntity entity, ParamValues v, Vec3 center, Set<UUID> frostboundIds) {
        // A caster who dies during the pause gets no Act III pulse.
        if (!entity.m_6084_()) return;

        float radius = v.getFloat("requiemRadius", 16.0F);
        float baseDamage = v.getFloat("requiemBaseDamage", 8.0F);
        float shatterDamage = v.getFloat("requiemShatterDamage", 40.0F);
        String school = v.getString("school", "irons_spellbooks:ice");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("requiemParticle", "minecraft:end_rod"));

        // The particle spread scales with the pulse radius, so the default 16 spreads 4.8 blocks
        // horizontally.
        if (particle != null) {
            SpellParticles.send(level, particle, center.f_82479_, center.f_82480_ + 1.0D, center.f_82481_, 60, radius * 0.3D, 1.5D, radius * 0.3D, 0.15D);
        }

        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, entity)) {
            if (frostboundIds.contains(target.m_20148_())) {
                SpellMakerUtil.applyDamage(level, entity, entity, target, shatterDamage, school, v);
            } else {
                SpellMakerUtil.applyDamage(level, entity, entity, target, baseDamage, school, v);
            }
        }
    }
}
