/*
 * Charges a sling shot from how far the caster swings their view, then launches the orbiting stone
 * at a target. cast spawns the stone prop and starts tick, which reschedules itself every tick
 * while carrying the running spin total, the orbit angle and the previous yaw and pitch as
 * arguments. There is no shared state. When release triggers, the same call computes damage,
 * speed, hit radius and knockback from the charge reached, and hands the prop to SpellFx.travel.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Sling — a stone prop orbits above the caster while they swing their view
 * around; the accumulated view rotation builds charge. Crouching (after a
 * short grace period) or reaching the wind-up cap releases it: the stone
 * flies at the nearest entity on the aim line (or the aimed point), and more
 * charge means a faster shot, more damage, a wider hit and more knockback.
 */
public class SlingSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "sling";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.TRICK_SHOT;
    }

    @Override
    public String displayName() {
        return "Sling (Spin Your View to Charge)";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:cobblestone", "Stone Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("windTicks", 60, "Max Wind-Up (ticks, crouch to release early)"),
                ParamDef.floatParam("degreesPerCharge", 90.0f, "Degrees of View Swing per Charge Point"),
                ParamDef.floatParam("maxCharge", 10.0f, "Max Charge"),
                ParamDef.floatParam("baseDamage", 3.0f, "Damage at No Charge"),
                ParamDef.floatParam("damagePerCharge", 2.5f, "Extra Damage per Charge Point"),
                ParamDef.floatParam("range", 40.0f, "Range")
        ));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, params)) return;
        // windTicks is at least 1, so release by time always eventually happens.
        int windTicks = Math.max(1, params.getInt("windTicks", 60));

        SpellVisualProp prop = SpellVisualProp.spawn(level, entity.m_146892_().m_82520_(0.0, 1.0, 0.0),
                params, "mainVisual", "minecraft:cobblestone", windTicks + 60);

        // Starting lastYaw and lastPitch from the current view makes the first tick add no spin.
        tick(level, entity, params, prop, entity.m_146908_(), entity.m_146909_(), 0.0, 0.0, 0, windTicks);
    }

    private void tick(ServerLevel level, LivingEntity entity, ParamValues params, SpellVisualProp prop,
                      float lastYaw, float lastPitch, double spunDegrees, double orbitAngle,
                      int t, int windTicks) {
        if (!entity.m_6084_()) { prop.m_146870_(); return; }
        // Charge is computed from the spin total before this tick's swing is added. With 90
        // degrees per charge, 450 degrees of spin gives charge 5, capped at maxCharge. The floor
        // of 10 keeps small settings from producing huge charge.
        double degreesPerCharge = Math.max(10.0, params.getFloat("degreesPerCharge", 90.0f));
        double maxCharge = params.getFloat("maxCharge", 10.0f);
        double charge = Math.min(maxCharge, spunDegrees / degreesPerCharge);

        // The crouch check applies only from t = 7 onward. This keeps a crouch held at cast time
        // from firing the stone at once; reaching windTicks always releases.
        boolean release = t >= windTicks || (t > 6 && entity.m_6144_());
        if (!release) {
            // Adding the absolute change each tick means swinging back and forth charges just as
            // much as turning steadily one way.
            float yawDelta = Math.abs(Mth.m_14177_(entity.m_146908_() - lastYaw));
            float pitchDelta = Math.abs(entity.m_146909_() - lastPitch);
            spunDegrees += yawDelta + pitchDelta;
            // The orbit speeds up with charge, from 0.3 radians per tick at no charge to 1.1 at
            // charge 10.
            orbitAngle += 0.3 + charge * 0.08;

            Vec3 center = entity.m_146892_().m_82520_(0.0, 0.8, 0.0);
            // The stone circles at radius 1.2 around a point 0.8 above the eyes, and dir is the
            // circle's tangent at that angle.
            Vec3 offset = new Vec3(Math.cos(orbitAngle) * 1.2, 0, Math.sin(orbitAngle) * 1.2);
            Vec3 pos = center.m_82549_(offset);
            Vec3 dir = new Vec3(-Math.sin(orbitAngle), 0, Math.cos(orbitAngle));
            prop.place(pos, dir);

            if (t % 2 == 0) {
                // The cast to int happens before the division, so charge 7.9 gives 7 / 3 = 2, or 3
                // particles.
                SpellParticles.send(level, ParticleTypes.f_123797_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1 + (int) charge / 3, 0.05, 0.05, 0.05, 0);
            }
            // Only players get the charge readout, and only every 10 ticks.
            if (t % 10 == 0 && entity instanceof Player player) {
                player.m_5661_(Component.m_237113_(
                        "Charge: " + (int) charge + " / " + (int) maxCharge + "  (spin your view, crouch to release)"), true);
            }
            if (t % 8 == 0) {
                SpellMakerUtil.playSoundId(level, pos, "minecraft:entity.player.attack.sweep", 0.4f, 0.8f + (float) charge * 0.08f);
            }

            // These are copied into final locals so the scheduled lambda can capture them. This
            // tick's view becomes the baseline for the next spin delta.
            final double nextSpun = spunDegrees;
            final double nextAngle = orbitAngle;
            final float nextLastYaw = entity.m_146908_();
            final float nextLastPitch = entity.m_146909_();
            DelayedTaskScheduler.schedule(() -> tick(level, entity, params, prop,
                    nextLastYaw, nextLastPitch, nextSpun, nextAngle, t + 1, windTicks), 1);
            return;
        }

        // Release: aim from the caster's eyes, then fly the prop to the nearest entity on that line or the aimed point.
        Vec3 from = prop.m_20182_();
        Vec3 eye = entity.m_146892_();
        Vec3 toward = DrawnSpellUtil.lookPoint(level, entity, params.getFloat("range", 40.0f));
        // The hit closest to the caster wins.
        LivingEntity forced = SpellFx.line(level, entity, eye, toward, 0.6).stream()
                .min(Comparator.comparingDouble(e -> e.m_20280_(entity)))
                .orElse(null);
        // A found entity is aimed at half its height rather than at its feet.
        Vec3 to = forced != null ? forced.m_20182_().m_82520_(0.0, forced.m_20206_() * 0.5, 0.0) : toward;
        float damage = (float) (params.getFloat("baseDamage", 3.0f) + charge * params.getFloat("damagePerCharge", 2.5f));
        // For example, charge 4 gives damage 3 + 4 * 2.5 = 13 and launch speed 1.2 + 4 * 0.25 =
        // 2.2 blocks per step.
        double launchSpeed = 1.2 + charge * 0.25;

        SpellMakerUtil.playSoundId(level, from, "minecraft:entity.arrow.shoot", 1.0f, 0.6f);

        // The step count is distance divided by launch speed, at least 2. A 22-block shot at speed
        // 2.2 takes 10 steps.
        SpellFx.travel(level, prop, from, to, Math.max(2, (int) (from.m_82554_(to) / launchSpeed)),
                (pos, atStep) -> SpellParticles.send(level, ParticleTypes.f_123797_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0, 0, 0, 0),
                hit -> {
                    // The hit radius grows from 1.2 by 0.1 per charge point.
                    for (LivingEntity each : DrawnSpellUtil.enemiesNear(level, entity, hit, 1.2 + charge * 0.1)) {
                        each.f_19802_ = 0;
                        SpellMakerUtil.applyDamage(level, entity, entity, each, damage,
                                params.getString("school", "irons_spellbooks:evocation"), params);
                        Vec3 kb = to.m_82546_(from).m_82541_();
                        // Knockback follows the horizontal launch direction scaled by charge * 0.1
                        // with a fixed 0.2 upward, so an uncharged shot only lifts the target.
                        each.m_5997_(kb.f_82479_ * charge * 0.1, 0.2, kb.f_82481_ * charge * 0.1);
                        each.f_19864_ = true;
                    }
                    SpellMakerUtil.playSoundId(level, hit, "minecraft:block.stone.break", 1.2f, 0.8f);
                });
    }
}
