/*
 * Fires a one-shot spray of shards from above the caster along its look direction, all resolved in
 * a single call with nothing scheduled. The look vector is converted to yaw and pitch. Each shard
 * gets random offsets within the horizontal cone and vertical spread and a random length, and a
 * particle path is drawn to its end point. Living entities in a cube around each end point are
 * damaged, and because shards are handled independently, overlapping shards can hit the same
 * entity more than once.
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
 * Coral Reef Shatter: instantly fans coral shards out in the caster's look
 * direction, each along a random direction within the spread angles, and
 * damages entities around each shard's endpoint.
 */
public class CoralReefShatterSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound on shardCount; cast clamps the request into 1..64.
     */
    private static final int MAX_SHARD_COUNT = 64;

    @Override
    public String id() {
        return "coral_reef_shatter";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.ADVANCED;
    }

    @Override
    public String displayName() {
        return "Coral Reef Shatter";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("coralParticle", "minecraft:crit", "Coral Shard Particle"),
                ParamDef.particleParam("bubbleParticle", "minecraft:bubble", "Bubble Trail Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.intParam("shardCount", 20, "Shard Count"),
                ParamDef.floatParam("coneAngleDegrees", 60f, "Spread Cone Angle"),
                ParamDef.floatParam("verticalSpreadDegrees", 25f, "Vertical Spread Angle"),
                ParamDef.floatParam("shardRange", 10f, "Shard Range"),
                ParamDef.floatParam("shardDamage", 3f, "Per-Shard Damage"),
                ParamDef.floatParam("collisionRadius", 0.8f, "Collision Thickness")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        ParticleOptions coralParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("coralParticle", "minecraft:crit"));
        ParticleOptions bubbleParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("bubbleParticle", "minecraft:bubble"));
        // Origin is 1.2 blocks above the caster's position.
        Vec3 origin = caster.m_20182_().m_82520_(0.0, 1.2, 0.0);
        Vec3 look = caster.m_20154_();
        // Yaw is measured from x toward z, matching the cos/sin split used to rebuild each end
        // point below.
        double baseYaw = Math.atan2(look.f_82481_, look.f_82479_);
        // The vertical component is clamped into -1..1 before asin so a value pushed slightly past
        // 1 by rounding cannot yield NaN.
        double basePitch = Math.asin(Math.max(-1.0, Math.min(1.0, look.f_82480_)));
        int shardCount = Math.min(MAX_SHARD_COUNT, Math.max(1, values.getInt("shardCount", 20)));
        double coneRad = Math.toRadians(values.getFloat("coneAngleDegrees", 60f));
        double vertSpreadRad = Math.toRadians(values.getFloat("verticalSpreadDegrees", 25f));
        double shardRange = values.getFloat("shardRange", 10f);

        for (int i = 0; i < shardCount; i++) {
            // Offsets are uniform and centred on the look: a 60 degree cone gives yaw within ±30
            // degrees, and 25 degrees vertical gives ±12.5.
            double yaw = baseYaw + (level.f_46441_.m_188500_() - 0.5) * coneRad;
            double pitch = basePitch + (level.f_46441_.m_188500_() - 0.5) * vertSpreadRad;
            // Length is uniform between half and full range, 5 to 10 blocks at the default 10.
            double dist = shardRange * (0.5 + level.f_46441_.m_188500_() * 0.5);
            // Spherical to Cartesian: the horizontal part is scaled by cos(pitch) and split by cos
            // and sin of yaw into x and z.
            Vec3 end = origin.m_82520_(
                    Math.cos(pitch) * Math.cos(yaw) * dist,
                    Math.sin(pitch) * dist,
                    Math.cos(pitch) * Math.sin(yaw) * dist);
            if (coralParticle != null) {
                // The path function interpolates from origin to end by t.
                BranchingParticleUtil.drawPath(
                        level, coralParticle, t -> origin.m_165921_(end, t), 9);
            }
            // Bubbles appear only on every fourth shard (i = 0, 4, 8 ...), five bursts for 20
            // shards.
            if (bubbleParticle != null && i % 4 == 0) {
                SpellParticles.send(level, bubbleParticle, end.f_82479_, end.f_82480_, end.f_82481_, 4,
                        0.1, 0.1, 0.1, 0.01);
            }
            // Damage living entities in a box around the shard's endpoint.
            float collisionRadius = values.getFloat("collisionRadius", 0.8f);
            // Cube with half-width collisionRadius, 1.6 blocks on a side at the default 0.8; only
            // the end point is tested, not the path to it.
            AABB shardAabb = new AABB(
                    end.f_82479_ - collisionRadius, end.f_82480_ - collisionRadius, end.f_82481_ - collisionRadius,
                    end.f_82479_ + collisionRadius, end.f_82480_ + collisionRadius, end.f_82481_ + collisionRadius);
            // The filter drops the caster and dead entities; each shard whose box contains a
            // target damages it again.
            for (LivingEntity victim : level.m_6443_(LivingEntity.class, shardAabb,
                    e -> e != caster && e.m_6084_())) {
                SpellMakerUtil.applyDamage(level, caster, caster, victim,
                        values.getFloat("shardDamage", 3f),
                        values.getString("school", "irons_spellbooks:ice"), false, 0, 0);
            }
        }
    }
}
