/*
 * Fires a row of cannon shots all at once. The cannons are spread evenly along a line across the
 * caster's horizontal facing. Each one draws a smoke trail to a point a fixed range ahead, bursts
 * a splash there, and damages living things in a box around that impact point. Everything resolves
 * inside the cast call, with no scheduled follow-up and no hit check along the trail itself.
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

/** Cannon Broadside Volley — a row of evenly spaced cannons firing straight shots forward. */
public class CannonBroadsideVolleySpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on cannonCount, applied after values below 1 have been raised to 1.
     */
    private static final int MAX_CANNON_COUNT = 48;

    @Override
    public String id() { return "cannon_broadside_volley"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.ADVANCED; }

    @Override
    public String displayName() { return "Cannon Broadside Volley"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("smokeParticle", "minecraft:smoke", "Cannon Smoke Particle"),
                ParamDef.particleParam("splashParticle", "minecraft:splash", "Impact Splash Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("cannonCount", 8, "Cannon Count"),
                ParamDef.floatParam("rowWidth", 12.0f, "Broadside Row Width"),
                ParamDef.floatParam("cannonRange", 14.0f, "Cannon Range"),
                ParamDef.floatParam("cannonballDamage", 6.0f, "Per-Cannonball Damage"),
                ParamDef.floatParam("collisionRadius", 1.5f, "Collision Thickness")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        ParticleOptions smoke = SpellMakerUtil.resolveParticle(v.getResourceLocation("smokeParticle", "minecraft:smoke"));
        ParticleOptions splash = SpellMakerUtil.resolveParticle(v.getResourceLocation("splashParticle", "minecraft:splash"));
        Vec3 origin = caster.m_20182_().m_82520_(0, 1.2, 0);
        Vec3 look = caster.m_20154_();
        // The look vector is flattened onto the horizontal plane so pitch does not tilt the row.
        // side is that direction turned a quarter turn about the vertical axis.
        Vec3 forward = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
        Vec3 side = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        int cannons = Math.min(MAX_CANNON_COUNT, Math.max(1, v.getInt("cannonCount", 8)));
        double width = v.getFloat("rowWidth", 12.0f);
        double range = v.getFloat("cannonRange", 14.0f);
        for (int i = 0; i < cannons; i++) {
            // Cannons are spaced evenly from -width/2 to +width/2: the default 8 cannons over 12
            // blocks sit about 1.71 blocks apart, from -6 to 6. A single cannon sits on the centre
            // line, which also avoids dividing by zero.
            double offset = cannons == 1 ? 0 : -width / 2 + width * (i / (double) (cannons - 1));
            Vec3 from = origin.m_82520_(side.f_82479_ * offset, 0, side.f_82481_ * offset);
            // The impact point lies range blocks ahead and 1.2 blocks lower, level with the
            // caster's feet.
            Vec3 to = from.m_82520_(forward.f_82479_ * range, -1.2, forward.f_82481_ * range);
            // The smoke trail follows the straight line from muzzle to impact by interpolating
            // between the two points.
            if (smoke != null) BranchingParticleUtil.drawPath(level, smoke,
                    progress -> from.m_165921_(to, progress), 16);
            if (splash != null) SpellParticles.send(level, splash,
                    to.f_82479_, to.f_82480_, to.f_82481_, 22, 0.4, 0.2, 0.4, 0.03);
            float radius = v.getFloat("collisionRadius", 1.5f);
            // The hit box extends radius around the impact point but reaches 2 blocks above it, so
            // standing targets are caught. The caster and dead entities are excluded, and a target
            // inside overlapping boxes is hit by each of those cannons.
            for (LivingEntity target : level.m_6443_(LivingEntity.class,
                    new AABB(to.f_82479_ - radius, to.f_82480_ - radius, to.f_82481_ - radius,
                            to.f_82479_ + radius, to.f_82480_ + 2.0, to.f_82481_ + radius),
                    entity -> entity != caster && entity.m_6084_())) {
                // Damage is applied with fixed trailing arguments instead of the parameter values
                // object.
                SpellMakerUtil.applyDamage(level, caster, caster, target,
                        v.getFloat("cannonballDamage", 6.0f),
                        v.getString("school", "irons_spellbooks:evocation"), false, 0, 0);
            }
        }
    }
}
