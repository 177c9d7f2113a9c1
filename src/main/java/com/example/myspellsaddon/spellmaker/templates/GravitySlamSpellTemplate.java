/*
 * Pulls living entities near an aimed point toward it over a set number of ticks, then damages and
 * knocks down everything in the radius at once. cast picks the point and starts phase at elapsed
 * 0. phase schedules itself one tick later through DelayedTaskScheduler, carrying the same center
 * and tick budget, until elapsed reaches pullTicks; then the slam branch runs once and the chain
 * stops. Targets are gathered again on every pass, so entities that enter the radius mid-pull are
 * pulled and slammed too. The chain stops early, with no slam, once the caster fails the m_6084_
 * check.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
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

/** GRAVITY: pulls enemies inward toward a point, then slams everything in the field down — a
 *  composite (pull → instant AoE damage with downward velocity). */
public class GravitySlamSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "gravity_slam"; }
    @Override public TemplateCategory category() { return TemplateCategory.CONTROL; }
    @Override public String displayName() { return "Gravity Slam"; }

    /**
     * Template-specific entries come first and the shared spell-only entries are appended after
     * them; the keys cast and phase read back are read with the same defaults declared here.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> d = new ArrayList<>(List.of(
                ParamDef.particleParam("pullParticle", "minecraft:portal", "Pull Particle"),
                ParamDef.particleParam("slamParticle", "minecraft:explosion", "Slam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("aimRange", 20f, "Aim Range"),
                ParamDef.floatParam("radius", 5f, "Effect Radius"),
                ParamDef.intParam("pullTicks", 20, "Pull Duration Before the Slam (ticks)"),
                ParamDef.floatParam("pullStrength", 0.35f, "Inward Pull Per Tick"),
                ParamDef.floatParam("slamDamage", 16f, "Slam Damage"),
                ParamDef.floatParam("slamDownForce", 1.2f, "Downward Velocity on the Slam"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        d.addAll(SpellMakerUtil.spellOnlyParams());
        return d;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // A true result means the override handled the cast, so no pull or slam is started.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, values.getFloat("aimRange", 20f));
        // pullTicks is clamped to at least 1, so a zero or negative setting still gives one pull
        // pass. With the default 20, the calls at elapsed 0 through 19 pull and the call at
        // elapsed 20 slams, 21 calls in all.
        phase(level, caster, values, center, 0, Math.max(1, values.getInt("pullTicks", 20)));
    }

    /**
     * One step of the spell per call; all state travels in the arguments, and settings are read
     * from values again on every pass.
     */
    private void phase(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center,
                       int elapsed, int pullTicks) {
        // Checked before either branch on every pass, so a caster that fails m_6084_ ends the
        // chain with no slam.
        if (!caster.m_6084_()) return;
        float radius = values.getFloat("radius", 5f);

        if (elapsed >= pullTicks) {
            // Slam — a burst of slam particles, then flat damage plus a strong downward velocity.
            float damage = values.getFloat("slamDamage", 16f);
            float downForce = values.getFloat("slamDownForce", 1.2f);
            String school = values.getString("school", "irons_spellbooks:evocation");
            ParticleOptions slamP = SpellMakerUtil.resolveParticle(values.getResourceLocation("slamParticle", "minecraft:explosion"));
            // The particle spread scales with the radius: the default 5 gives 1.5 on both
            // horizontal axes.
            if (slamP != null) SpellParticles.send(level, slamP, center.f_82479_, center.f_82480_ + 0.5, center.f_82481_,
                    14, radius * 0.3, 0.3, radius * 0.3, 0.05);
            // The slam gathers with the plain radius at the moment of the slam, excluding the
            // caster, so an entity that was pulled but has since left the radius takes no damage.
            for (LivingEntity le : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, le, damage, school, values);
                // The horizontal components are kept as they are and only the vertical one is
                // replaced, by -downForce.
                le.m_20334_(le.m_20184_().f_82479_, -downForce, le.m_20184_().f_82481_);
                le.f_19864_ = true;
            }
            return;
        }

        float pull = values.getFloat("pullStrength", 0.35f);
        ParticleOptions pullP = SpellMakerUtil.resolveParticle(values.getResourceLocation("pullParticle", "minecraft:portal"));
        if (pullP != null) SpellParticles.send(level, pullP, center.f_82479_, center.f_82480_ + 1, center.f_82481_,
                10, radius * 0.3, 0.5, radius * 0.3, 0.02);

        for (LivingEntity le : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            Vec3 toCenter = center.m_82546_(le.m_20182_());
            // This also keeps an entity sitting at the center from being given a direction to move
            // in.
            if (toCenter.m_82556_() <= 0.25) continue; // already on top of the point
            // The step has length pull whatever the distance, so at the default 0.35 an entity 4
            // blocks out and one 1 block out gain the same push each tick.
            Vec3 step = toCenter.m_82541_().m_82490_(pull);
            le.m_20256_(le.m_20184_().m_82520_(step.f_82479_, 0, step.f_82481_)); // horizontal-only pull
            le.f_19864_ = true;
        }
        // This one-tick reschedule repeats until the slam branch or the caster check ends the
        // chain.
        DelayedTaskScheduler.schedule(() -> phase(level, caster, values, center, elapsed + 1, pullTicks), 1);
    }
}
