/*
 * Applies a one-shot wall of cubic zones across the caster's facing. cast reads and clamps its
 * parameters, then lays out segmentCount centres on a horizontal line perpendicular to m_20154_,
 * placed wallDistance ahead. At each centre it sends a particle burst and applies the optional
 * effect and damage to every LivingEntity other than the caster inside that zone. Nothing persists
 * after the call.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A wall of targeting zones conjured in front of the caster. */
public class WallSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "wall"; }
    @Override public TemplateCategory category() { return TemplateCategory.DEFENSE; }
    @Override public String displayName() { return "Wall"; }

    /**
     * Template parameters are followed by one particle slot defaulting to cloud and the shared
     * spell-only group.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> base = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:cloud", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 0f, "Damage Per Zone (0 = none)"),
                ParamDef.mobEffectParam("effect", "minecraft:slowness", "Effect (optional)"),
                ParamDef.intParam("effectDurationTicks", 60, "Effect Duration (ticks)"),
                ParamDef.intParam("effectAmplifier", 0, "Effect Amplifier"),
                ParamDef.intParam("segmentCount", 5, "Segment Count"),
                ParamDef.floatParam("segmentSpacing", 1.5f, "Segment Spacing"),
                ParamDef.floatParam("segmentRadius", 1.2f, "Segment Radius"),
                ParamDef.floatParam("wallDistance", 3f, "Distance In Front Of Caster")
        ));
        base.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:cloud"));
        base.addAll(SpellMakerUtil.spellOnlyParams());
        return base;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // Damage defaults to 0, in which case only the effect applies. Negative values also deal
        // no damage, because the check is damage > 0.
        float damage = params.getFloat("damage", 0f);
        String school = params.getString("school", "irons_spellbooks:fire");
        MobEffect mobEffect = SpellMakerUtil.resolveMobEffect(params.getResourceLocation("effect", "minecraft:slowness"));
        int effectDuration = Math.max(1, params.getInt("effectDurationTicks", 60));
        int effectAmplifier = Math.max(0, params.getInt("effectAmplifier", 0));
        // Segment count and effect duration are floored at 1 and the amplifier at 0. Spacing,
        // radius and distance are used unclamped.
        int segments = Math.max(1, params.getInt("segmentCount", 5));
        float spacing = params.getFloat("segmentSpacing", 1.5f);
        float radius = params.getFloat("segmentRadius", 1.2f);
        float distance = params.getFloat("wallDistance", 3f);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:cloud"));

        Vec3 look = caster.m_20154_();
        Vec3 wallCenter = caster.m_20182_().m_82549_(look.m_82490_(distance));
        // The vector (-z, 0, x) built from the look vector is horizontal and perpendicular to it,
        // so the wall runs sideways across the caster's view.
        Vec3 sideDir = new Vec3(-look.f_82481_, 0, look.f_82479_).m_82541_();
        // Offsetting each index by mid spreads the segments symmetrically. Five segments at
        // spacing 1.5 sit at -3, -1.5, 0, 1.5 and 3, and four sit at -2.25, -0.75, 0.75 and 2.25.
        double mid = (segments - 1) / 2.0;
        for (int i = 0; i < segments; i++) {
            Vec3 pos = wallCenter.m_82549_(sideDir.m_82490_((i - mid) * spacing));
            if (particle != null) SpellMakerUtil.sendParticleBurst(level, pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, params, particle);
            // Each zone is a cube of half-size radius, and each zone is queried separately. With
            // the defaults (1.5 < 2 × 1.2) neighbouring zones overlap, so an entity in an overlap
            // gets the effect and damage once per zone.
            AABB zone = new AABB(pos.f_82479_ - radius, pos.f_82480_ - radius, pos.f_82481_ - radius, pos.f_82479_ + radius, pos.f_82480_ + radius, pos.f_82481_ + radius);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, zone, e -> e != caster)) {
                if (mobEffect != null) {
                    target.m_7292_(new MobEffectInstance(mobEffect, effectDuration, effectAmplifier, false, true));
                }
                if (damage > 0f) target.m_6469_(SpellMakerUtil.resolveDamageSource(level, caster, caster, school), damage);
            }
        }
    }
}
