/*
 * Runs a channelled pull spell by having wellTick reschedule itself one tick later through
 * DelayedTaskScheduler. The chain stops once the caster's m_6084_ check fails or the tick count
 * reaches the duration that cast clamped. Each tick sends particles at the caster and nudges every
 * gathered nearby entity toward the caster's current position. On every tickInterval-th tick it
 * also deals one damage pulse to that same set of entities. All scheduled ticks share the same
 * ParamValues object and read their parameters from it again on each call.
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

public class GravityWellChannelSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on the channel length in ticks, applied in cast whatever the channelTicks
     * parameter holds.
     */
    private static final int MAX_CHANNEL_TICKS = 200;

    // ── Metadata ──────────────────────────────────────────────────────────────

    @Override
    public String id() { return "gravity_well_channel"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.CHANNELING; }

    @Override
    public String displayName() { return "Gravity Well Channel"; }

    // ── Parameters ────────────────────────────────────────────────────────────

    @Override
    public List<ParamDef> params() {
        // A mutable ArrayList wraps List.of because the shared spell-only parameters are appended
        // afterwards, and List.of alone is immutable.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("pullParticle",     "minecraft:portal",            "Pull Particle"),
                ParamDef.schoolParam("school",             "irons_spellbooks:ender",      "School"),
                ParamDef.intParam("channelTicks",          100,                           "Total Channel Duration (ticks, capped at 200)"),
                ParamDef.floatParam("pullRadius",          8.0f,                          "Pull Radius Around the Caster"),
                ParamDef.floatParam("pullStrength",        0.12f,                         "Pull Strength Per Tick"),
                ParamDef.intParam("tickInterval",          10,                            "Ticks Between Each Damage Pulse"),
                ParamDef.floatParam("damagePerPulse",      1.5f,                          "Damage Per Pulse to Everything Caught"),
                ParamDef.boolParam("damageOverTime",       false,                         "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks",      60,                            "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval",       10,                            "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    // ── Cast ──────────────────────────────────────────────────────────────────

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues v) {
        // If a bound spell takes over the cast, it handles everything and no well is started.
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, v)) return;
        // Clamps the duration to 1..200, so 0 becomes a single tick and 500 becomes 200.
        int channelTicks = Math.min(MAX_CHANNEL_TICKS, Math.max(1, v.getInt("channelTicks", 100)));
        // Starts at tick 0, so the first damage pulse lands at once, because 0 modulo any interval
        // is 0.
        wellTick(level, entity, v, 0, channelTicks);
    }

    /**
     * Each call handles one tick and schedules the next with tick + 1. The stop checks come first,
     * so the call where tick equals maxTicks does nothing, and with maxTicks 100 the last active
     * call is tick 99.
     */
    private void wellTick(ServerLevel level, LivingEntity entity, ParamValues v, int tick, int maxTicks) {
        if (!entity.m_6084_() || tick >= maxTicks) return;

        // The centre is read again on each tick, so the well follows the caster as it moves.
        Vec3 center  = entity.m_20182_();
        float radius = v.getFloat("pullRadius", 8.0f);
        float pull   = v.getFloat("pullStrength", 0.12f);

        // A particle id that does not resolve gives null and only skips the visuals, while the
        // pulling and damage still run.
        ParticleOptions pp = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("pullParticle", "minecraft:portal"));
        // The particle spread scales with the radius: radius 8 gives a horizontal spread of 2.4 on
        // each axis.
        if (pp != null)
            SpellParticles.send(level, pp,
                    center.f_82479_, center.f_82480_ + 0.5, center.f_82481_,
                    4, radius * 0.3, 0.3, radius * 0.3, 0.01);

        // Pull every living entity in radius toward the caster's position
        List<LivingEntity> targets = SpellMakerUtil.gatherInRadius(level, center, radius, entity);
        for (LivingEntity target : targets) {
            // The vector points from the target to the centre. Normalising it and scaling by pull
            // gives a nudge of fixed size, so pull 0.12 adds 0.12 toward the caster whatever the
            // distance.
            Vec3 toCaster = center.m_82546_(target.m_20182_());
            // Skips targets sitting almost exactly at the centre, where the direction has no
            // usable length to normalise.
            if (toCaster.m_82556_() > 0.0001) {
                Vec3 pullVec = toCaster.m_82541_().m_82490_(pull);
                // Adds to the current velocity instead of replacing it, so pulls build up over
                // successive ticks.
                target.m_20256_(target.m_20184_().m_82520_(pullVec.f_82479_, pullVec.f_82480_, pullVec.f_82481_));
                // Flags the target so its changed velocity is sent to clients.
                target.f_19864_ = true;
            }
        }

        // Periodic damage pulse to everything caught in the well
        int tickInterval = Math.max(1, v.getInt("tickInterval", 10));
        // With the default interval of 10, pulses land on ticks 0, 10, 20 and so on. The clamp to
        // at least 1 above keeps the modulo from dividing by zero.
        if (tick % tickInterval == 0) {
            String school = v.getString("school", "irons_spellbooks:ender");
            float  dmg    = v.getFloat("damagePerPulse", 1.5f);
            for (LivingEntity target : targets) {
                // Damages exactly the targets pulled on this tick, passing the caster in both
                // entity positions.
                SpellMakerUtil.applyDamage(level, entity, entity, target, dmg, school, v);
            }
        }

        // The lambda captures level, entity and v. The chain therefore ends only through the
        // checks at the top of wellTick.
        DelayedTaskScheduler.schedule(() -> wellTick(level, entity, v, tick + 1, maxTicks), 1);
    }
}
