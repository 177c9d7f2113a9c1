/*
 * Casting picks a ground point through the drawn-spell helper and places an eye a configured
 * height above it. It then opens petals one at a time through self-scheduling calls. Each petal
 * bursts lid particles on a ring around the eye and lashes a random spot within the scatter radius
 * of the ground point, damaging an area there. One delay after the last petal, a gaze beam strikes
 * the first entity the search finds near the ground point, or the point itself if none is found.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** An eye in the sky above the target point opens its petals one by one, each lashing the ground, and ends with a gaze strike. */
public class VoidEyeUnveilingSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "void_eye_unveiling"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Void Eye Unveiling"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("lidParticle", "minecraft:reverse_portal", "Eyelid Particle"),
                ParamDef.particleParam("gazeParticle", "minecraft:soul_fire_flame", "Gaze Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),
                ParamDef.intParam("petalCount", 6, "Eyelid Petal Count"),
                ParamDef.floatParam("eyeHeight", 14.0F, "Eye Sky Height"),
                ParamDef.floatParam("lashRadius", 6.0F, "Lash Scatter Radius"),
                ParamDef.floatParam("lashDamage", 5.0F, "Lash Strike Damage"),
                ParamDef.intParam("petalDelayTicks", 6, "Petal Open Delay"),
                ParamDef.floatParam("gazeDamage", 30.0F, "Final Gaze Damage"),
                ParamDef.floatParam("collisionRadius", 1.8F, "Lash Collision Thickness"),
                ParamDef.floatParam("gazeCollisionRadius", 4.5F, "Gaze Collision Thickness")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 feet = DrawnSpellUtil.enemyFeetPoint(level, caster, 18.0F);
        Vec3 sky = feet.m_82520_(0, values.getFloat("eyeHeight", 14.0F), 0);
        ParticleOptions lid = SpellMakerUtil.resolveParticle(values.getResourceLocation("lidParticle", "minecraft:reverse_portal"));
        ParticleOptions gaze = SpellMakerUtil.resolveParticle(values.getResourceLocation("gazeParticle", "minecraft:soul_fire_flame"));
        openPetal(level, caster, values, feet, sky, lid, gaze, 0);
    }

    private void openPetal(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 feet, Vec3 sky, ParticleOptions lid, ParticleOptions gaze, int index) {
        // Only the petal steps check the caster; once the gaze task is scheduled, it runs without
        // this check.
        if (!caster.m_6084_()) return;
        // petalCount is raised to at least 1, so a single petal goes straight to the gaze branch.
        int count = Math.max(1, values.getInt("petalCount", 6));
        double angle = index * Math.PI * 2.0 / count;
        double eyeRadius = 2.5;
        // Petals sit on a 2.5-block ring around the eye, 60 degrees apart for 6 petals, with a
        // height wobble of up to 0.8 from sin(index * 1.3).
        Vec3 petal = sky.m_82520_(Math.cos(angle) * eyeRadius, Math.sin(index * 1.3) * 0.8, Math.sin(angle) * eyeRadius);

        if (lid != null) SpellParticles.send(level, lid, petal.f_82479_, petal.f_82480_, petal.f_82481_, 35, 0.4, 0.4, 0.4, 0.03);
        // The square root of the random draw sets the distance, so impacts spread over the disc's
        // area rather than bunching near its centre.
        double radius = Math.sqrt(level.f_46441_.m_188500_()) * values.getFloat("lashRadius", 6.0F);
        double theta = level.f_46441_.m_188500_() * Math.PI * 2.0;
        Vec3 impact = feet.m_82520_(Math.cos(theta) * radius, 0, Math.sin(theta) * radius);
        if (gaze != null) BranchingParticleUtil.drawPath(level, gaze, t -> sky.m_165921_(impact, t), 20);
        // Lashes keep no hit set, so one entity can be struck by several lashes and by the final
        // gaze.
        BranchingParticleUtil.damageArea(level, caster, impact, values.getFloat("collisionRadius", 1.8F), values.getFloat("lashDamage", 5.0F), values.getString("school", "irons_spellbooks:eldritch"));

        // The last petal schedules the gaze instead of another petal; with 6 petals and a delay of
        // 6, petals open at ticks 0, 6, 12, 18, 24 and 30 and the gaze lands at 36.
        if (index >= count - 1) {
            DelayedTaskScheduler.schedule(() -> {
                // The box spans 10 blocks either way horizontally and runs from 4 below to 6 above
                // the ground point; the first match in list order wins, not the nearest.
                LivingEntity target = level.m_6443_(LivingEntity.class, new AABB(feet.f_82479_ - 10, feet.f_82480_ - 4, feet.f_82481_ - 10, feet.f_82479_ + 10, feet.f_82480_ + 6, feet.f_82481_ + 10), e -> e != caster && e.m_6084_()).stream().findFirst().orElse(null);
                // A found target is aimed one block above its position.
                Vec3 point = target != null ? target.m_20182_().m_82520_(0, 1.0, 0) : feet;
                if (gaze != null) {
                    SpellParticles.send(level, gaze, sky.f_82479_, sky.f_82480_, sky.f_82481_, 100, 2.0, 1.0, 2.0, 0.08);
                    BranchingParticleUtil.drawPath(level, gaze, t -> sky.m_165921_(point, t), 34);
                }
                BranchingParticleUtil.damageArea(level, caster, point, values.getFloat("gazeCollisionRadius", 4.5F), values.getFloat("gazeDamage", 30.0F), values.getString("school", "irons_spellbooks:eldritch"));
            }, Math.max(1, values.getInt("petalDelayTicks", 6)));
            return;
        }
        DelayedTaskScheduler.schedule(() -> openPetal(level, caster, values, feet, sky, lid, gaze, index + 1), Math.max(1, values.getInt("petalDelayTicks", 6)));
    }
}
