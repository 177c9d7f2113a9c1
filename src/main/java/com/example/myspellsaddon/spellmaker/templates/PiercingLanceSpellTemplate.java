/*
 * Fires an instant straight beam from the caster's cast origin along the look direction, drawing a
 * particle line and damaging each entity that SpellMakerUtil.gatherAlongLine returns. The end
 * point is always at full range, since no block check happens here.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class PiercingLanceSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "piercing_lance";
    }

    @Override
    public String displayName() {
        return "Piercing Lance";
    }

    @Override
    public List<ParamDef> params() {
        ArrayList<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 25.0f, "Range"),
                ParamDef.floatParam("collisionThickness", 0.5f, "Beam Collision Thickness"),
                ParamDef.floatParam("damage", 12.0f, "Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }
        float range = values.getFloat("range", 25.0f);
        // Thickness is floored at 0.05, so the collision width never reaches zero or goes
        // negative.
        float thickness = Math.max(0.05f, values.getFloat("collisionThickness", 0.5f));
        float damage = values.getFloat("damage", 12.0f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        ResourceLocation particleId = values.getResourceLocation("particle", "minecraft:end_rod");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(particleId);
        Vec3 start = SpellMakerUtil.castOrigin(caster);
        // range multiplies the look vector as returned, with no normalise step, so the beam length
        // follows that vector's length.
        Vec3 end = start.m_82549_(caster.m_20154_().m_82490_(range));
        if (particle != null) {
            // A fixed 10 particles are drawn regardless of range, so longer beams space them more
            // widely.
            SpellMakerUtil.spawnParticleLine(level, particle, start, end, 10);
        }
        // Each entry in the returned list takes the same damage and school.
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, start, end, caster, thickness)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
    }
}
