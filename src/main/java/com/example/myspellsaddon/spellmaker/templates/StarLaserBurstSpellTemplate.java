package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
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

/**
 * Star Laser Burst (Laser). Primary beams radiate from a point just above the aimed enemy's
 * feet along a Fibonacci (golden-angle) sphere, and each primary tip fires shorter secondary
 * beams the same way. The directions never change while the burst holds, and on each damage
 * tick every living thing along any beam is hit at most once.
 */
public class StarLaserBurstSpellTemplate implements SpellMakerTemplate {

    /** Hard cap on primary beams. */
    private static final int MAX_PRIMARY = 16;
    /** Hard cap on secondaries per primary tip. */
    private static final int MAX_SECONDARY = 10;

    @Override public String id() { return "star_laser_burst"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override public String displayName() { return "Star Laser Burst"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("aimRange", 18.0f, "Aim Range"),
                ParamDef.intParam("primaryRays", 8, "Primary Rays (capped at " + MAX_PRIMARY + ")"),
                ParamDef.floatParam("primaryLength", 5.0f, "Primary Ray Length"),
                ParamDef.floatParam("primaryDamage", 6.0f, "Primary Ray Damage Per Tick"),
                ParamDef.intParam("secondaryRays", 5, "Secondary Rays Per Tip (capped at " + MAX_SECONDARY + ")"),
                ParamDef.floatParam("secondaryLength", 2.5f, "Secondary Ray Length"),
                ParamDef.floatParam("secondaryDamage", 4.0f, "Secondary Ray Damage Per Tick"),
                ParamDef.floatParam("beamThickness", 0.4f, "Beam Collision Thickness"),
                ParamDef.intParam("holdTicks", 12, "How Long the Burst Persists"),
                ParamDef.intParam("damageIntervalTicks", 4, "Damage Interval"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        Vec3 origin = DrawnSpellUtil.enemyFeetPoint(level, caster, v.getFloat("aimRange", 18.0f))
                .m_82520_(0, 1.0, 0);
        tick(level, caster, v, origin, 0, Math.max(1, v.getInt("holdTicks", 12)));
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 origin,
                      int tick, int maxTicks) {
        if (!caster.m_6084_() || tick >= maxTicks) return;
        // Primary rays are clamped to 2..16 and secondaries to 0..10, so setting secondaryRays to
        // 0 removes the secondary beams entirely.
        int primaryRays = Math.min(MAX_PRIMARY, Math.max(2, v.getInt("primaryRays", 8)));
        float primaryLength = v.getFloat("primaryLength", 5.0f);
        float primaryDamage = v.getFloat("primaryDamage", 6.0f);
        int secondaryRays = Math.min(MAX_SECONDARY, Math.max(0, v.getInt("secondaryRays", 5)));
        float secondaryLength = v.getFloat("secondaryLength", 2.5f);
        float secondaryDamage = v.getFloat("secondaryDamage", 4.0f);
        float thickness = v.getFloat("beamThickness", 0.4f);
        String school = v.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:end_rod"));
        // Beams are drawn every tick, but damage applies only on ticks that are multiples of the
        // interval; with the default 4 that is ticks 0, 4 and 8 of 12.
        boolean apply = tick % Math.max(1, v.getInt("damageIntervalTicks", 4)) == 0;
        // The struck set is rebuilt each tick, so one target can be hit again on a later damage
        // tick but only once per tick, even where beams overlap. The hurt cooldown is cleared
        // before each hit, so those later hits still land.
        Set<LivingEntity> struck = new HashSet<>();

        for (int i = 0; i < primaryRays; i++) {
            Vec3 dir = fibSphere(i, primaryRays);
            Vec3 tip = origin.m_82549_(dir.m_82490_(primaryLength));
            beam(level, caster, v, origin, tip, particle, thickness, primaryDamage, school, struck, apply);
            for (int j = 0; j < secondaryRays; j++)
                beam(level, caster, v, tip, tip.m_82549_(fibSphere(j, secondaryRays).m_82490_(secondaryLength)),
                        particle, thickness, secondaryDamage, school, struck, apply);
        }

        DelayedTaskScheduler.schedule(
                () -> tick(level, caster, v, origin, tick + 1, maxTicks), 1);
    }

    /** {@code index}-th point on an {@code count}-point Fibonacci (golden-angle) sphere. */
    private static Vec3 fibSphere(int index, int count) {
        // y runs linearly from 1 to -1, so index 0 points straight up and the last index straight
        // down. A count of 1 gives the horizontal direction +X.
        double y = count <= 1 ? 0 : 1 - 2.0 * index / (count - 1.0);
        double ring = Math.sqrt(Math.max(0, 1 - y * y));
        // The golden angle, π(3-√5) ≈ 2.39996 radians, turns each successive point so the points
        // spread evenly around the sphere.
        double theta = index * Math.PI * (3 - Math.sqrt(5));
        return new Vec3(Math.cos(theta) * ring, y, Math.sin(theta) * ring).m_82541_();
    }

    /** One beam segment: paints its particle line and damages along it, deduped across all beams. */
    private void beam(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 from, Vec3 to,
                      ParticleOptions particle, float thickness, float damage, String school,
                      Set<LivingEntity> struck, boolean apply) {
        if (particle != null)
            SpellMakerUtil.spawnParticleLine(level, particle, from, to, Math.max(4, (int) (from.m_82554_(to) * 4)));
        if (!apply) return;
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness))
            if (struck.add(target)) {
                target.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, v);
            }
    }
}
