/*
 * Fires a whole volley within one call. Each scale gets a random direction inside a cone around
 * the caster's direction and a random length, draws its path, and damages other entities that pass
 * m_6084_() in a cube around its end point. Scales are independent, so an entity near several end
 * points takes damage from each of them. Nothing is scheduled.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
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

/**
 * Dragon Scale Shrapnel (Advanced): an instant cone volley of scales flying in
 * straight lines from the caster, each dealing damage to entities around the point
 * where it ends.
 */
public class DragonScaleShrapnelSpellTemplate implements SpellMakerTemplate {

    /**
     * Applied after the lower bound of 1, so a scaleCount of 0 gives 1 scale and 500 gives 64.
     */
    private static final int MAX_SCALE_COUNT = 64;

    @Override
    public String id() {
        return "dragon_scale_shrapnel";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.ADVANCED;
    }

    @Override
    public String displayName() {
        return "Dragon Scale Shrapnel";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("scaleParticle", "minecraft:crit", "Scale Particle"),
                ParamDef.particleParam("emberParticle", "minecraft:flame", "Ember Trail Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("scaleCount", 24, "Scale Count"),
                ParamDef.floatParam("coneAngleDegrees", 55.0F, "Spread Cone Angle"),
                ParamDef.floatParam("verticalSpreadDegrees", 20.0F, "Vertical Spread Angle"),
                ParamDef.floatParam("scaleRange", 12.0F, "Scale Range"),
                ParamDef.floatParam("scaleDamage", 3.0F, "Per-Scale Damage"),
                ParamDef.floatParam("collisionRadius", 0.8F, "Collision Thickness")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) {
            return;
        }
        ParticleOptions scale = SpellMakerUtil.resolveParticle(params.getResourceLocation("scaleParticle", "minecraft:crit"));
        ParticleOptions ember = SpellMakerUtil.resolveParticle(params.getResourceLocation("emberParticle", "minecraft:flame"));
        Vec3 origin = caster.m_20182_().m_82520_(0, 1.3, 0);
        Vec3 look = caster.m_20154_();
        // Yaw is taken as atan2(z, x) so that the cos/sin conversion below rebuilds the base
        // direction when both random offsets are zero.
        double baseYaw = Math.atan2(look.f_82481_, look.f_82479_);
        // look.y is clamped into [-1, 1] because asin returns NaN outside that range.
        double basePitch = Math.asin(Math.max(-1, Math.min(1, look.f_82480_)));

        int count = Math.min(MAX_SCALE_COUNT, Math.max(1, params.getInt("scaleCount", 24)));
        double coneRad = Math.toRadians(params.getFloat("coneAngleDegrees", 55.0F));
        double vSpreadRad = Math.toRadians(params.getFloat("verticalSpreadDegrees", 20.0F));
        double range = params.getFloat("scaleRange", 12.0F);
        for (int i = 0; i < count; i++) {
            // Each offset is (r - 0.5) times the full angle. For r in [0, 1], a 55-degree cone
            // lets a scale stray up to 27.5 degrees either side of the base yaw.
            double yaw = baseYaw + (level.f_46441_.m_188500_() - 0.5) * coneRad;
            double pitch = basePitch + (level.f_46441_.m_188500_() - 0.5) * vSpreadRad;
            // A random factor from 0 to 1 gives 60% to 100% of range, for example 7.2 to 12 blocks
            // when range is 12.
            double dist = range * (0.6 + level.f_46441_.m_188500_() * 0.4);
            // cos(pitch) splits the horizontal length between x and z, and sin(pitch) gives the
            // height.
            Vec3 end = origin.m_82520_(Math.cos(pitch) * Math.cos(yaw) * dist,
                    Math.sin(pitch) * dist,
                    Math.cos(pitch) * Math.sin(yaw) * dist);
            if (scale != null) {
                BranchingParticleUtil.drawPath(level, scale, t -> origin.m_165921_(end, t), 10);
            }
            // Ember burst at the end point of every third scale.
            if (ember != null && (i % 3 == 0)) {
                SpellParticles.send(level, ember, end.f_82479_, end.f_82480_, end.f_82481_, 5, 0.1, 0.1, 0.1, 0.01);
            }
            // Hitbox check around the scale's end point.
            float radius = params.getFloat("collisionRadius", 0.8F);
            // The cube reaches radius in every direction, so the default 0.8 gives a 1.6-block
            // box. With 24 scales at 3 damage, one entity can take up to 72.
            for (LivingEntity hit : level.m_6443_(LivingEntity.class,
                    new AABB(end.f_82479_ - radius, end.f_82480_ - radius, end.f_82481_ - radius,
                            end.f_82479_ + radius, end.f_82480_ + radius, end.f_82481_ + radius),
                    e -> e != caster && e.m_6084_())) {
                SpellMakerUtil.applyDamage(level, caster, caster, hit, params.getFloat("scaleDamage", 3.0F),
                        params.getString("school", "irons_spellbooks:fire"), false, 0, 0);
            }
        }
    }
}
