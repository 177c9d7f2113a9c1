/*
 * Fires an instant fan of hit rays along the caster's horizontal facing and sends block-shaped
 * pellets along them for show. cast spreads RAY_COUNT rays evenly across the cone and gathers
 * living entities along each ray. Each entity is damaged at most once, and the damage falls
 * linearly from the point-blank value to the full-range value with distance. Each ray also spawns
 * a gravity-free CraftedBlockBoltProjectile with zero impact stats, which a scheduled task
 * discards after roughly the time it needs to cover the range.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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

/** Short-ranged shrapnel shotgun. */
public class TheFlakkerSpellTemplate implements SpellMakerTemplate {

    /**
     * With the 55-degree default, neighbouring rays are 55 / 8 ≈ 6.9 degrees apart.
     */
    private static final int RAY_COUNT = 9;

    @Override
    public String id() { return "the_flakker"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.BORDERLANDS; }

    @Override
    public String displayName() { return "The Flakker"; }

    @Override
    public List<ParamDef> params() {
        // Only the shared spell-only group is appended after these template parameters.
        List<ParamDef> list = new ArrayList<>(List.of(
            ParamDef.itemParam("shrapnelBlockVisual", "minecraft:iron_block", "Shrapnel Block Visual"),
            ParamDef.particleParam("particle", "minecraft:crit", "Shrapnel Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
            ParamDef.floatParam("range", 6.0f, "Cone Range"),
            ParamDef.floatParam("coneAngleDegrees", 55.0f, "Cone Width (degrees)"),
            ParamDef.floatParam("collisionThickness", 0.6f, "Ray Collision Thickness"),
            ParamDef.floatParam("shrapnelSpeed", 1.2f, "Visual Shrapnel Speed (blocks/tick)"),
            ParamDef.floatParam("pointBlankDamage", 28.0f, "Damage at Point-Blank Range"),
            ParamDef.floatParam("maxRangeDamage", 2.0f, "Damage at Full Range (the falloff floor)"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        float range = params.getFloat("range", 6.0f);
        float coneDeg = params.getFloat("coneAngleDegrees", 55.0f);
        // Thickness is floored at 0.1, so the rays always have some width to catch entities.
        float thickness = Math.max(0.1f, params.getFloat("collisionThickness", 0.6f));
        float pbDamage = params.getFloat("pointBlankDamage", 28.0f);
        float maxDamage = params.getFloat("maxRangeDamage", 2.0f);
        String school = params.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
            params.getResourceLocation("particle", "minecraft:crit"));

        Vec3 look = caster.m_20154_();
        // The vertical part of the look is dropped so the cone stays level.
        Vec3 flatLook = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Looking straight up or down leaves a near-zero vector, so forward falls back to +Z
        // instead of normalizing it.
        Vec3 forward = flatLook.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : flatLook.m_82541_();
        // Rays start at half the caster's height above its position.
        Vec3 origin = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);

        // Roughly how long a visual pellet takes to cover this range.
        float shrapnelSpeed = Math.max(0.05f, params.getFloat("shrapnelSpeed", 1.2f));
        // Example: range 6 and speed 1.2 give round(5) + 2 = 7 ticks of pellet life.
        int lifetimeTicks = Math.max(1, Math.round(range / shrapnelSpeed) + 2);

        // Shared across all rays, so an entity caught by several overlapping rays is damaged only
        // by the first ray that reaches it.
        Set<LivingEntity> struckAny = new HashSet<>();
        for (int i = 0; i < RAY_COUNT; i++) {
            // frac runs from 0 to 1 in eighths, so the angle spans -cone/2 to +cone/2. At 55
            // degrees the outer rays sit at ±27.5 degrees and ray 4 points straight ahead.
            double frac = i / (double) (RAY_COUNT - 1);
            double angle = Math.toRadians(coneDeg * (frac - 0.5));
            // Rotate the forward direction around Y by `angle`.
            Vec3 dir = new Vec3(
                forward.f_82479_ * Math.cos(angle) - forward.f_82481_ * Math.sin(angle),
                0,
                forward.f_82479_ * Math.sin(angle) + forward.f_82481_ * Math.cos(angle));
            Vec3 endPoint = origin.m_82549_(dir.m_82490_(range));
            if (particle != null) {
                SpellMakerUtil.spawnParticleLine(level, particle, origin, endPoint, 6);
            }

            List<LivingEntity> struck = SpellMakerUtil.gatherAlongLine(
                level, origin, endPoint, caster, thickness);
            for (LivingEntity hit : struck) {
                if (!struckAny.add(hit)) continue;
                // Distance is capped at range, so falloff stays within 0 to 1.
                double distance = Math.min(range, origin.m_82554_(hit.m_20182_()));
                float falloff = (float) (distance / range);
                // Linear interpolation: with the defaults, a target 3 blocks away gets a falloff
                // of 0.5 and takes 28 + (2 − 28) × 0.5 = 15 damage.
                float damage = pbDamage + (maxDamage - pbDamage) * falloff;
                SpellMakerUtil.applyDamage(level, caster, caster, hit, damage, school, params);
            }

            // Visual-only shrapnel flying out along this ray.
            CraftedBlockBoltProjectile shrapnel = new CraftedBlockBoltProjectile(level, caster);
            shrapnel.configure(params, "shrapnelBlockVisual", "minecraft:iron_block");
            shrapnel.setImpactStats(0, 0, null); // purely visual
            // Gravity is off, so the pellet flies straight along its ray.
            shrapnel.m_20242_(true);
            shrapnel.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
            shrapnel.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, shrapnelSpeed, 0);
            level.m_7967_(shrapnel);
            // The pellet is discarded after lifetimeTicks unless it has already been removed.
            DelayedTaskScheduler.schedule(() -> {
                if (!shrapnel.m_213877_()) shrapnel.m_146870_();
            }, lifetimeTicks);
        }
    }
}
