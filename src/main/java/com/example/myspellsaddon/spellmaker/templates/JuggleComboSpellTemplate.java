/*
 * Finds the nearest living entity within range, launches it upward, then chains strikes through
 * DelayedTaskScheduler. Each rising strike deals damage and adds lift, and a final strike drives
 * the target down with extra damage. strike reschedules itself every hitIntervalTicks with a
 * higher hit index. The call whose index reaches the capped hit count performs the finisher
 * instead and ends the chain. With the defaults the rising strikes land at ticks 0, 4, 8 and 12
 * after the cast and the finisher at tick 16.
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

/**
 * Launches the target upward, then strikes them repeatedly in the air.
 * Each hit re-lifts the target slightly. After all hits, a finishing blow slams them down.
 */
public class JuggleComboSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "juggle_combo"; }
    @Override public TemplateCategory category() { return TemplateCategory.COMBO; }
    @Override public String displayName() { return "Juggle Combo"; }

    /**
     * This is the upper bound on rising strikes. cast clamps hitCount to 0..MAX_HITS, and the
     * parameter label shows the cap.
     */
    private static final int MAX_HITS = 10;

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("hitParticle", "minecraft:crit", "Hit Particle"),
                ParamDef.particleParam("finisherParticle", "minecraft:sweep_attack", "Finisher Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 6.0f, "Target Range"),
                ParamDef.floatParam("launchStrength", 0.9f, "Initial Launch-Up Strength"),
                ParamDef.intParam("hitCount", 4, "Number of Rising Strikes (capped at " + MAX_HITS + ")"),
                ParamDef.intParam("hitIntervalTicks", 4, "Ticks Between Strikes"),
                ParamDef.floatParam("hitDamage", 4.0f, "Damage Per Rising Strike"),
                ParamDef.floatParam("hitLift", 0.3f, "Re-Lift Per Strike"),
                ParamDef.floatParam("finisherDamage", 12.0f, "Downward Finisher Damage"),
                ParamDef.floatParam("finisherDownForce", 2.0f, "Downward Velocity on the Finisher"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        float range = v.getFloat("range", 6f);
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(), range, caster);
        if (target == null) return;

        // Lift the target upward
        float launch = v.getFloat("launchStrength", 0.9f);
        // Horizontal speed is cut to 30% and vertical speed is set outright to launchStrength, so
        // the launch does not depend on whether the target was falling.
        target.m_20334_(target.m_20184_().f_82479_ * 0.3, launch, target.m_20184_().f_82481_ * 0.3);
        target.f_19864_ = true;
        // Fall distance is reset so the fall counted later starts from this lift.
        target.f_19789_ = 0;

        // A hitCount of 0 or less sends the first strike call straight to the finisher, and a
        // value of 25 becomes 10.
        int maxH = Math.min(MAX_HITS, Math.max(0, v.getInt("hitCount", 4)));
        int interval = Math.max(1, v.getInt("hitIntervalTicks", 4));
        // The first rising strike runs in the same tick as the launch.
        strike(level, caster, v, target, 0, maxH, interval);
    }

    private void strike(ServerLevel level, LivingEntity caster, ParamValues v,
            LivingEntity target, int hitIndex, int maxHits, int interval) {
        // The chain, including the finisher, stops if either the caster or the target dies.
        if (!caster.m_6084_() || !target.m_6084_()) return;
        String school = v.getString("school", "irons_spellbooks:evocation");

        if (hitIndex >= maxHits) {
            // Finishing blow — slam downward
            float finisherDmg  = v.getFloat("finisherDamage", 12f);
            float finisherDown = v.getFloat("finisherDownForce", 2f);
            ParticleOptions finPart = SpellMakerUtil.resolveParticle(
                    v.getResourceLocation("finisherParticle", "minecraft:sweep_attack"));
            if (finPart != null) {
                SpellParticles.send(level, finPart,
                        target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
                        12, 0.4, 0.4, 0.4, 0.05);
            }
            // Horizontal motion keeps 20% and vertical motion is set to minus finisherDownForce,
            // which is -2 blocks per tick by default.
            target.m_20334_(target.m_20184_().f_82479_ * 0.2, -finisherDown, target.m_20184_().f_82481_ * 0.2);
            target.f_19864_ = true;
            target.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, target, finisherDmg, school, v);
            return;
        }

        // Rising strike: hit then lift
        float hitDmg  = v.getFloat("hitDamage", 4f);
        float hitLift = v.getFloat("hitLift", 0.3f);
        ParticleOptions hitPart = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("hitParticle", "minecraft:crit"));
        if (hitPart != null) {
            SpellParticles.send(level, hitPart,
                    target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
                    8, 0.3, 0.3, 0.3, 0.03);
        }
        // The hurt cooldown is cleared before each strike and the finisher, so hits closer
        // together than it still land.
        target.f_19802_ = 0;
        // Damage is applied before the re-lift below, so the new velocity is computed from
        // whatever motion the hit leaves.
        SpellMakerUtil.applyDamage(level, caster, caster, target, hitDmg, school, v);

        // Re-lift the target
        target.m_20334_(
                target.m_20184_().f_82479_ * 0.5,
                Math.max(target.m_20184_().f_82480_, 0) + hitLift,
                target.m_20184_().f_82481_ * 0.5);
        // The velocity set above takes the vertical speed, floored at zero, and adds hitLift. A
        // target falling at -0.4 then rises at 0.3, and one rising at 0.5 rises at 0.8. Horizontal
        // speed is halved, and this flag sends the new motion to the client.
        target.f_19864_ = true;
        // Fall distance is cleared after every lift, so only the fall after the latest reset
        // counts.
        target.f_19789_ = 0;

        // The next strike is queued interval ticks later with the index raised by one.
        DelayedTaskScheduler.schedule(() ->
                strike(level, caster, v, target, hitIndex + 1, maxHits, interval), interval);
    }
}
