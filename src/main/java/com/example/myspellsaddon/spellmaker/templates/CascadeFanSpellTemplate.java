package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedImpactProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Fires {@code count} projectiles one after another, sweeping them across a horizontal arc of
 * {@code spreadDegrees} centred on the caster's look direction at the moment each shot fires, tilted by a
 * fixed vertical {@code pitchDegrees}.
 * <p>
 * With {@code pingPong} the sweep goes to the far edge and back within one cast; otherwise it crosses the
 * arc once. {@code count} is capped at 32.
 * <p>
 * The projectile itself is set up per shot by {@link CraftedImpactProjectile#configure(ParamValues)}.
 */
public class CascadeFanSpellTemplate implements SpellMakerTemplate {

    private static final int MAX_COUNT = 32;

    @Override
    public String id() {
        return "cascade_fan";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Cascade Fan";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 6.0f, "Damage Per Shot"),
                ParamDef.floatParam("radius", 2.0f, "Explosion Radius"),
                ParamDef.intParam("count", 12, "Number of Shots (capped at 32)"),
                ParamDef.floatParam("spreadDegrees", 90.0f, "Sweep Arc Width (degrees)"),
                ParamDef.intParam("sweepStaggerTicks", 2, "Ticks Between Shots"),
                ParamDef.boolParam("pingPong", false, "Sweep Back the Other Way After Reaching the End"),
                ParamDef.floatParam("pitchDegrees", 0.0f, "Fixed Vertical Angle of the Fan"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.entityAndSpellParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        float damage = params.getFloat("damage", 6.0f);
        float radius = params.getFloat("radius", 2.0f);
        String school = params.getString("school", "irons_spellbooks:fire");
        var particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:crit"));
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, params, damage, radius, school, particle)) {
            return;
        }
        // Clamped to 1..32, so zero or negative input still fires one shot and a large value never
        // schedules more than MAX_COUNT tasks.
        int count = Math.min(MAX_COUNT, Math.max(1, params.getInt("count", 12)));
        double spreadRad = Math.toRadians(params.getFloat("spreadDegrees", 90.0f));
        // At least one tick apart; with stagger 2 and 12 shots the last one fires 22 ticks after
        // the cast.
        int staggerTicks = Math.max(1, params.getInt("sweepStaggerTicks", 2));
        boolean pingPong = params.getBoolean("pingPong", false);
        double pitchRad = Math.toRadians(params.getFloat("pitchDegrees", 0.0f));

        for (int i = 0; i < count; i++) {
            // Position along the arc in [0, 1]: a triangle wave 0 -> 1 -> 0 across the whole cast when
            // ping-pong is on, otherwise a single linear sweep. Shifted to [-0.5, 0.5] so the arc is
            // centred on the facing direction.
            double t;
            // With two or fewer shots the triangle wave would only repeat an edge, so the linear
            // sweep is used instead. Example: count 5 gives mid 2 and t = 0, 0.5, 1, 0.5, 0.
            if (pingPong && count > 2) {
                double mid = (count - 1) / 2.0;
                t = i <= mid ? (i / mid) : (2.0 - (i / mid));
            } else {
                // A single shot takes t 0.5, which gives a zero yaw offset and fires straight
                // ahead.
                t = count == 1 ? 0.5 : (i / (double) (count - 1));
            }
            double yawOffset = (t - 0.5) * spreadRad;
            final int delay = i * staggerTicks;
            DelayedTaskScheduler.schedule(() -> {
                // The caster may have died during the stagger delay; later shots are then dropped.
                if (!caster.m_6084_()) {
                    return;
                }
                // Direction is read when the shot fires, not at cast time, so turning mid-cast
                // bends the fan.
                Vec3 baseForward = caster.m_20154_().m_82541_();
                Vec3 up = new Vec3(0, 1, 0);
                Vec3 right = baseForward.m_82537_(up);
                // Looking straight up or down makes the cross product with world up nearly zero,
                // so the world X axis gives the side vector instead.
                if (right.m_82556_() < 1.0e-4) {
                    right = baseForward.m_82537_(new Vec3(1, 0, 0));
                }
                right = right.m_82541_();
                Vec3 localUp = right.m_82537_(baseForward).m_82541_();
                // Yaw and pitch are applied in the caster's local frame; pitch stays fixed while
                // yaw walks the arc.
                Vec3 shotDir = baseForward.m_82490_(Math.cos(yawOffset) * Math.cos(pitchRad))
                        .m_82549_(right.m_82490_(Math.sin(yawOffset)))
                        .m_82549_(localUp.m_82490_(Math.sin(pitchRad)))
                        .m_82541_();
                // Offset half a block forward so the projectile does not spawn inside the caster.
                Vec3 launchPos = SpellMakerUtil.castOrigin(caster).m_82549_(baseForward.m_82490_(0.5));
                CraftedImpactProjectile proj = new CraftedImpactProjectile(level, caster);
                proj.configure(params);
                proj.setModelId(params.getString("mainVisualModel", ""));
                proj.m_6034_(launchPos.f_82479_, launchPos.f_82480_, launchPos.f_82481_);
                proj.m_6686_(shotDir.f_82479_, shotDir.f_82480_, shotDir.f_82481_, 1.4f, 0f);
                level.m_7967_(proj);
            }, delay);
        }
    }
}
