/*
 * Removes mob effects from every entity in a cube around the caster that passes m_6084_, keeping
 * only effects in the HARMFUL category unless harmfulOnly is false. For each entity it first
 * gathers the matching effects into a separate list and then removes them in a second pass. The
 * caster is not excluded from the search, so it is cleansed too when it passes the filter.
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
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/** Cleanse: removes effects (optionally only harmful ones) from every living entity within a radius. */
public class CleanseSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "cleanse"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUPPORT; }
    @Override public String displayName() { return "Cleanse"; }

    @Override
    public List<ParamDef> params() {
        var ps = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Particle"),
                ParamDef.floatParam("radius", 5.0f, "Radius"),
                ParamDef.boolParam("harmfulOnly", true, "Only Remove Harmful Effects")));
        ps.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:end_rod"));
        ps.addAll(SpellMakerUtil.spellOnlyParams());
        return ps;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        float radius = p.getFloat("radius", 5.0f);
        boolean harmfulOnly = p.getBoolean("harmfulOnly", true);
        // A null particle only skips the burst; the cleanse itself still runs.
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:end_rod"));

        double cx = caster.m_20185_(), cy = caster.m_20186_(), cz = caster.m_20189_();
        if (particle != null) SpellMakerUtil.sendParticleBurst(level, cx, cy + 1.0, cz, p, particle);

        // The area is a cube of side 2 × radius centred on (cx, cy, cz), not a sphere, so at
        // radius 5 an entity offset 5 on every axis, about 8.7 away, still counts.
        AABB box = new AABB(cx - radius, cy - radius, cz - radius, cx + radius, cy + radius, cz + radius);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box, LivingEntity::m_6084_)) {
            // collect first so the active-effect collection isn't modified while iterating
            var toRemove = new ArrayList<MobEffectInstance>();
            for (MobEffectInstance fx : e.m_21220_()) {
                // With harmfulOnly false every effect is collected; otherwise only those whose
                // category is HARMFUL, so BENEFICIAL and NEUTRAL effects stay.
                if (!harmfulOnly || fx.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {
                    toRemove.add(fx);
                }
            }
            // Removal goes by effect type through m_21195_, using the types gathered in the first
            // pass.
            for (var fx : toRemove) e.m_21195_(fx.m_19544_());
        }
    }
}
