/*
 * Fires one instant burst at the caster's feet: sends particles, then gives every other living
 * entity in range a fixed upward velocity and optional damage. All of it happens inside cast, with
 * no scheduling.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Knockup (template). A simple radius burst that flings nearby
 * entities upward, optionally dealing damage.
 */
public class KnockupSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "knockup"; }
    @Override public String displayName() { return "Knockup"; }

    @Override public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:cloud", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("radius", 4f, "Radius"),
                ParamDef.floatParam("upwardStrength", 1.0f, "Upward Strength"),
                ParamDef.floatParam("damage", 0f, "Damage (0 = none)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:cloud"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        float radius = values.getFloat("radius", 4f);
        float upward = values.getFloat("upwardStrength", 1.0f);
        // Zero by default, which turns the spell into a pure launch.
        float damage = values.getFloat("damage", 0f);
        String school = values.getString("school", "irons_spellbooks:fire");

        net.minecraft.core.particles.ParticleOptions pf = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:cloud"));
        // The particle burst and the search area share the caster's foot position.
        double cx = caster.m_20185_(), cy = caster.m_20186_(), cz = caster.m_20189_();
        if (pf != null) SpellMakerUtil.sendParticleBurst(level, cx, cy, cz, values, pf);

        // An axis-aligned cube, not a sphere: with radius 4, an entity near a corner about 6.9
        // blocks away is still caught.
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                cx - radius, cy - radius, cz - radius, cx + radius, cy + radius, cz + radius);
        // The caster and dead entities are left out.
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box,
                e -> e != caster && e.m_6084_())) {
            // Override vertical velocity so the launch is consistent regardless
            // of how the target was already moving.
            Vec3 velocity = target.m_20184_();
            target.m_20334_(velocity.f_82479_, upward, velocity.f_82481_);
            // Marks the entity so its new velocity reaches clients.
            target.f_19864_ = true;
            // Clears the fall distance built up before the launch, so any later fall is measured
            // from the launch onward.
            target.f_19789_ = 0f;
            // Applies damage only when it is above zero.
            if (damage > 0f) SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
    }
}
