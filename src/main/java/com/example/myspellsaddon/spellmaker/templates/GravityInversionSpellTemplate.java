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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** GRAVITY: negates gravity over an area — everything caught inside is hoisted into the air and
 *  held aloft, then dropped, taking a flat bonus slam on release. */
public class GravityInversionSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "gravity_inversion"; }
    @Override public TemplateCategory category() { return TemplateCategory.CONTROL; }
    @Override public String displayName() { return "Gravity Inversion"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> d = new ArrayList<>(List.of(
                ParamDef.particleParam("liftParticle", "minecraft:end_rod", "Lift Particle"),
                ParamDef.particleParam("dropParticle", "minecraft:poof", "Drop Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("aimRange", 20f, "Aim Range"),
                ParamDef.floatParam("radius", 5f, "Field Radius"),
                ParamDef.intParam("holdTicks", 40, "How Long Targets Are Held Airborne"),
                ParamDef.floatParam("liftVelocity", 0.35f, "Upward Velocity Held Each Tick"),
                ParamDef.floatParam("slamDamage", 6f, "Bonus Damage on Release"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        d.addAll(SpellMakerUtil.spellOnlyParams());
        return d;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, values.getFloat("aimRange", 20f));
        float radius = values.getFloat("radius", 5f);
        // Capture the set now; only entities caught at cast time are held, and dead ones drop out
        // of the per-tick scan.
        Set<UUID> held = new HashSet<>();
        // Each UUID is stored once, so an entity returned twice by the gather still gets held only
        // once.
        for (LivingEntity le : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) held.add(le.m_20148_());
        // With nothing caught, no hold loop is scheduled and the spell ends here.
        if (held.isEmpty()) return;
        // The hold length is clamped to at least one tick, so a zero or negative setting still
        // gives one lift tick before the release.
        hold(level, caster, values, center, held, 0, Math.max(1, values.getInt("holdTicks", 40)));
    }

    private void hold(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center,
                      Set<UUID> held, int elapsed, int holdTicks) {
        // The loop ends quietly if the caster dies, and no release slam happens in that case.
        if (!caster.m_6084_() || held.isEmpty()) return;
        float radius = values.getFloat("radius", 5f);
        // The box extends four blocks past the field radius and ten more upward, so held targets
        // that rose or drifted are still found. For example, a radius of 5 scans 9 blocks sideways
        // and 19 blocks up.
        float scanRadius = radius + 4f; // slightly wider than the original field to catch drifters
        // Release happens on the tick where elapsed reaches holdTicks, so a hold of 40 gives 40
        // lift ticks (elapsed 0 to 39) and then one slam.
        boolean releasing = elapsed >= holdTicks;
        float lift = values.getFloat("liftVelocity", 0.35f);
        float slam = values.getFloat("slamDamage", 6f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions liftP = SpellMakerUtil.resolveParticle(values.getResourceLocation("liftParticle", "minecraft:end_rod"));
        ParticleOptions dropP = SpellMakerUtil.resolveParticle(values.getResourceLocation("dropParticle", "minecraft:poof"));

        // Only entities whose UUID was captured at cast time are moved, so anything walking into
        // the field later is ignored.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                new AABB(center.f_82479_ - scanRadius, center.f_82480_ - scanRadius, center.f_82481_ - scanRadius,
                         center.f_82479_ + scanRadius, center.f_82480_ + scanRadius + 10, center.f_82481_ + scanRadius),
                target -> target != caster && target.m_6084_() && held.contains(target.m_20148_()));

        if (releasing) {
            // Release — one slam: burst of drop particles, a strong downward kick, then flat damage.
            for (LivingEntity le : targets) {
                if (dropP != null) SpellParticles.send(level, dropP, le.m_20185_(), le.m_20186_(), le.m_20189_(), 8, 0.2, 0.2, 0.2, 0.02);
                // The horizontal velocity is kept and only the vertical part is replaced, so the
                // drop stays straight down.
                le.m_20334_(le.m_20184_().f_82479_, -0.4, le.m_20184_().f_82481_);
                // Velocity changes made on the server only show up on clients when this flag is
                // set.
                le.f_19864_ = true;
                // A slamDamage of zero or less skips the damage and still applies the drop.
                if (slam > 0) SpellMakerUtil.applyDamage(level, caster, caster, le, slam, school, values);
            }
            return;
        }

        // Hold phase — each tick, damp horizontal motion, keep caught entities rising by the lift
        // velocity and reset their fall distance.
        for (LivingEntity le : targets) {
            Vec3 v = le.m_20184_();
            // Vertical speed is set to the lift each tick, so targets rise steadily instead of
            // speeding up. Horizontal speed shrinks by 40% every tick.
            le.m_20334_(v.f_82479_ * 0.6, lift, v.f_82481_ * 0.6);
            // Fall distance is reset each tick so the height gained here causes no fall damage
            // later.
            le.f_19789_ = 0f;
            le.f_19864_ = true;
            if (liftP != null) SpellParticles.send(level, liftP, le.m_20185_(), le.m_20186_(), le.m_20189_(), 3, 0.15, 0.3, 0.15, 0.01);
        }
        DelayedTaskScheduler.schedule(() -> hold(level, caster, values, center, held, elapsed + 1, holdTicks), 1);
    }
}
