/*
 * Defines a melee leap that aims at a point along the caster's look ray, shortened to the first
 * block hit, and launches the caster on a ballistic arc computed from a fixed gravity. A task
 * scheduled for the computed flight time then damages living entities in a cube around wherever
 * the caster is at that moment. When the particle setting resolves, particle bursts mark takeoff
 * and landing.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class LeapSlamSpellTemplate implements SpellMakerTemplate {
    /**
     * The flight time, and so the moment the landing damage fires, is derived from this value
     * instead of from watching the caster land.
     */
    private static final double GRAVITY = 0.08;

    @Override public String id() { return "leap_slam"; }
    @Override public TemplateCategory category() { return TemplateCategory.MELEE; }
    @Override public String displayName() { return "Leap Slam"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:cloud", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("maxRange", 10.0f, "Max Range"),
                ParamDef.floatParam("arcHeight", 3.0f, "Arc Peak Height"),
                ParamDef.floatParam("damage", 20.0f, "Landing Damage"),
                ParamDef.floatParam("radius", 4.0f, "Landing Radius"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:cloud"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        float maxRange = v.getFloat("maxRange", 10.0f);
        float arcHeight = v.getFloat("arcHeight", 3.0f);
        float damage = v.getFloat("damage", 20.0f);
        float radius = v.getFloat("radius", 4.0f);
        String school = v.getString("school", "irons_spellbooks:fire");
        ParticleOptions particleType = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:cloud"));

        Vec3 eye = SpellMakerUtil.castOrigin(caster);
        Vec3 look = eye.m_82549_(caster.m_20154_().m_82490_(maxRange));
        HitResult blocked = level.m_45547_(new ClipContext(eye, look, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        // A block hit shortens the destination to the hit point; a miss keeps the full-range
        // point, which may be in mid-air.
        Vec3 wanted = blocked.m_6662_() != HitResult.Type.MISS ? blocked.m_82450_() : look;

        // Ballistic arc: launch speed to reach the peak, then time to fall from the peak to the target height
        Vec3 origin = caster.m_20182_();
        double dx = wanted.f_82479_ - origin.f_82479_;
        double dz = wanted.f_82481_ - origin.f_82481_;
        double deltaY = wanted.f_82480_ - origin.f_82480_;
        // The peak above the start is arcHeight, raised to half a block above the destination when
        // that is higher, so the arc always tops a raised target.
        double peakY = Math.max(arcHeight, deltaY + 0.5);
        // Worked example for a destination 10 blocks away level with the caster's feet: peakY is 3
        // and launchUp is sqrt(0.48) ≈ 0.693. That gives about 8.66 ticks up and 8.66 down, so
        // about 17.3 air ticks and a horizontal speed near 0.58 per tick.
        double launchUp = Math.sqrt(2 * GRAVITY * peakY);
        double ticksToPeak = launchUp / GRAVITY;
        double ticksFromPeak = peakY - deltaY > 0 ? Math.sqrt(2 * (peakY - deltaY) / GRAVITY) : 0;
        // Floored at one tick so the horizontal speed divisor is never below 1.
        double airTicks = Math.max(ticksToPeak + ticksFromPeak, 1.0);
        caster.m_20334_(dx / airTicks, launchUp, dz / airTicks);
        caster.f_19864_ = true;
        // f_19789_ is reset to zero at launch, after f_19864_ is raised for the new velocity.
        caster.f_19789_ = 0.0f;
        if (particleType != null) SpellMakerUtil.sendParticleBurst(level, origin.f_82479_, origin.f_82480_ + 0.2, origin.f_82481_, v, particleType);

        // Landing is timed rather than detected: the task fires after the rounded flight time, at
        // least one tick, and uses wherever the caster is then, even if a wall stopped it early or
        // it is still in the air.
        int flightDelay = Math.max(1, (int) Math.round(airTicks));
        DelayedTaskScheduler.schedule(() -> {
            Vec3 land = caster.m_20182_();
            if (particleType != null) SpellMakerUtil.sendParticleBurst(level, land.f_82479_, land.f_82480_ + 0.2, land.f_82481_, v, particleType);
            // A cube with half-size radius around the landing point, so its corners reach further
            // than radius.
            AABB area = new AABB(land.f_82479_ - radius, land.f_82480_ - radius, land.f_82481_ - radius,
                    land.f_82479_ + radius, land.f_82480_ + radius, land.f_82481_ + radius);
            // The caster and entities with m_6084_ false are excluded; every other LivingEntity in
            // the cube receives the full damage.
            for (LivingEntity e : level.m_6443_(LivingEntity.class, area, s -> s != caster && s.m_6084_()))
                SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, v);
        }, flightDelay);
    }
}
