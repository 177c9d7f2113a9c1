/*
 * Grants one configurable effect to each living entity in a cube around the caster. cast()
 * resolves the effect and the particle from resource ids and plays a burst one block above the
 * m_20186_ position. It then queries the entities that pass m_6084_ inside the box and gives each
 * one its own fresh effect instance. The caster is not excluded.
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

public class AbsorptionWardSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() { return "absorption_ward"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.DEFENSE; }

    @Override
    public String displayName() { return "Absorption Ward"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:glow", "Particle"),
                ParamDef.floatParam("radius", 6.0f, "Radius"),
                ParamDef.mobEffectParam("effect", "minecraft:absorption", "Effect"),
                ParamDef.intParam("effectDurationTicks", 400, "Effect Duration (ticks)"),
                ParamDef.intParam("effectAmplifier", 0, "Effect Amplifier")
        ));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:glow"));
        // These are appended after the particle-slot params, so they follow them in list order.
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, values)) return;
        // Radius is a half-width taken as given, so 6.0 spans a 12-block cube.
        float radius = values.getFloat("radius", 6.0f);
        MobEffect effect = SpellMakerUtil.resolveMobEffect(values.getResourceLocation("effect", "minecraft:absorption"));
        int duration = java.lang.Math.max(1, values.getInt("effectDurationTicks", 400));
        int amplifier = java.lang.Math.max(0, values.getInt("effectAmplifier", 0));

        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:glow"));

        double cx = entity.m_20185_();
        double cy = entity.m_20186_();
        double cz = entity.m_20189_();
        // The burst plays before the null-effect check, so an unknown effect id still shows
        // particles but grants nothing.
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, cx, cy + 1.0, cz, values, particle);
        }
        if (effect == null) return;

        // The area is a cube, not a sphere: its corners lie about radius × 1.73 away, roughly 10.4
        // blocks for a radius of 6.
        AABB bounds = new AABB(cx - radius, cy - radius, cz - radius, cx + radius, cy + radius, cz + radius);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, bounds, LivingEntity::m_6084_);
        for (LivingEntity target : targets) {
            // Each target gets an instance built non-ambient with visible particles, so no
            // instance is shared between entities.
            target.m_7292_(new MobEffectInstance(effect, duration, amplifier, false, true));
        }
    }
}
