/*
 * Casting grows a coral of particle arms spread evenly around a point one block above the caster.
 * Each arm recursively splits into three shorter, less curled branches down to the configured
 * depth. Every arm is drawn as particles and sampled into short chords that damage what they
 * touch. A final sweep around the centre then catches anything the arms missed. One hit set is
 * shared by all arms and the sweep, so each entity is damaged at most once per cast.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** A coral of branching particle arms around the caster that damages each entity they touch once. */
public class VoidCoralSpellTemplate implements SpellMakerTemplate {
    /**
     * At the caps, 24 arms at depth 4 give 24 * (1 + 3 + 9 + 27 + 81) = 2904 arms per cast, each
     * sampled in 8 chords.
     */
    private static final int MAX_ARMS = 24, MAX_DEPTH = 4, DAMAGE_SAMPLES_PER_ARM = 8;

    @Override public String id() { return "void_coral"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Void Coral"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("radius", 6.5F, "Radius"),
                ParamDef.intParam("arms", 11, "Coral Arms"),
                ParamDef.intParam("branches", 3, "Branch Depth"),
                ParamDef.floatParam("curl", 2.2F, "Curl"),
                ParamDef.floatParam("collisionThickness", 1.2F, "Coral Arm Contact Thickness (raise to catch mobs on slabs / a block up)"),
                ParamDef.floatParam("damage", 8.0F, "Damage"),
                ParamDef.floatParam("aoeRadius", 6.5F, "Guaranteed AoE Radius Around the Caster"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 center = caster.m_20182_().m_82520_(0, 1.0, 0);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:end_rod"));
        String school = values.getString("school", "irons_spellbooks:evocation");
        // With the defaults of 11 arms and depth 3, the cast builds 11 * (1 + 3 + 9 + 27) = 440
        // arms.
        int arms = Math.min(MAX_ARMS, Math.max(1, values.getInt("arms", 11)));
        int depth = Math.min(MAX_DEPTH, Math.max(0, values.getInt("branches", 3)));
        double radius = values.getFloat("radius", 6.5F);
        float thickness = Math.max(0.1F, values.getFloat("collisionThickness", 1.2F));
        float damage = values.getFloat("damage", 8.0F);
        Set<LivingEntity> hit = new HashSet<>();
        // Root arms are spaced evenly by yaw, about 0.571 radians apart for 11 arms, and radius
        // serves as the root arm length.
        for (int i = 0; i < arms; i++) coralArm(level, caster, values, hit, center, i * Math.PI * 2.0 / arms, radius, 0, depth, values.getFloat("curl", 2.2F), particle, thickness, damage, school);
        // hit.add returns false for entities an arm already damaged, so this sweep only damages
        // ones no arm touched.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, values.getFloat("aoeRadius", 6.5F), caster)) if (hit.add(target)) SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
    }

    private void coralArm(ServerLevel level, LivingEntity caster, ParamValues values, Set<LivingEntity> hit, Vec3 root, double yaw, double length, int depth, int maxDepth, double curl, ParticleOptions particle, float thickness, float damage, String school) {
        // The vertical part of dir comes from a random draw scaled by 0.7 and shifted by -0.25, so
        // arms tilt by differing amounts; the random phase below keeps sibling wiggles out of
        // step.
        Vec3 dir = new Vec3(Math.cos(yaw), -0.25 + level.f_46441_.m_188500_() * 0.7, Math.sin(yaw)).m_82541_();
        Vec3 side = BranchingParticleUtil.perpendicular(dir);
        double offset = level.f_46441_.m_188500_() * 30.0;
        // At t the point runs along dir by length * t, swings sideways by a sine whose size grows
        // with t, and bobs vertically by at most 0.4 * curl, which is 0.88 at the default curl of
        // 2.2.
        BranchingParticleUtil.PointFunction path = t -> root.m_82549_(dir.m_82490_(length * t)).m_82549_(side.m_82490_(Math.sin(t * 8.0 + offset) * curl * t)).m_82549_(new Vec3(0, Math.sin(t * 6.0 + offset) * curl * 0.4, 0));
        BranchingParticleUtil.drawPath(level, particle, path, 20);
        Vec3 previous = path.point(0);
        // The arm is tested as 8 straight chords from t = 0 to t = 1 with the given thickness, so
        // a curling path is followed piece by piece rather than by one straight line.
        for (int sample = 1; sample <= DAMAGE_SAMPLES_PER_ARM; sample++) {
            Vec3 current = path.point(sample / (double) DAMAGE_SAMPLES_PER_ARM);
            for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, previous, current, caster, thickness)) if (hit.add(target)) SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            previous = current;
        }
        if (depth >= maxDepth) return;
        // Children start from the dir and side terms of the path evaluated at t = 1.
        Vec3 next = root.m_82549_(dir.m_82490_(length)).m_82549_(side.m_82490_(Math.sin(8.0 + offset) * curl));
        // Each arm gets three children at yaw offsets of -0.9, 0 and +0.9 radians plus jitter,
        // with length scaled by 0.48 and curl by 0.72; a 6.5 root gives 3.12, then 1.4976.
        for (int branch = 0; branch < 3; branch++) coralArm(level, caster, values, hit, next, yaw + (branch - 1) * 0.9 + (level.f_46441_.m_188500_() - 0.5) * 0.5, length * 0.48, depth + 1, maxDepth, curl * 0.72, particle, thickness, damage, school);
    }
}
