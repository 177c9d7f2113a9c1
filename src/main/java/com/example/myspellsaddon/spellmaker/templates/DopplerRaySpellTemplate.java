/*
 * Fires an instant beam from the caster toward a look point and damages every living entity that
 * SpellFx.line returns. Each hit is scaled by how fast the target moved toward or away from the
 * caster since its stored previous position. cast reads back the same keys that params() declares,
 * with the same defaults, so a renamed key must change in both places.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Doppler Ray (Laser): a beam where each target's radial (closing/receding)
 * velocity relative to the caster scales the damage, and perpendicular motion
 * leaves it alone. The multiplier is clamped between the retreat floor and the
 * approach bonus.
 */
public class DopplerRaySpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "doppler_ray";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.LASER;
    }

    @Override
    public String displayName() {
        return "Doppler Ray";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("range", 32.0F, "Range"),
                ParamDef.floatParam("width", 0.8F, "Beam Width"),
                ParamDef.floatParam("damage", 8.0F, "Damage to a Standing Target"),
                ParamDef.floatParam("sensitivity", 4.0F, "How Much Speed Matters"),
                ParamDef.floatParam("approachBonus", 3.0F, "Max Multiplier for Charging Enemies"),
                ParamDef.floatParam("retreatFloor", 0.3F, "Min Multiplier for Fleeing Enemies")));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:end_rod"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) {
            return;
        }
        // The damage line starts at origin, but the visible particle line starts at muzzle, so the
        // two can begin at different points.
        Vec3 origin = caster.m_146892_();
        Vec3 end = DrawnSpellUtil.lookPoint(level, caster, params.getFloat("range", 32.0F));
        Vec3 muzzle = SpellMakerUtil.castOrigin(caster);
        SpellMakerUtil.spawnParticleLine(level, ParticleTypes.f_123810_, muzzle, end, 24);

        String school = params.getString("school", "irons_spellbooks:lightning");
        for (LivingEntity target : SpellFx.line(level, caster, origin, end, params.getFloat("width", 0.8F))) {
            Vec3 current = target.m_20182_();
            Vec3 previous = new Vec3(target.f_19854_, target.f_19855_, target.f_19856_);
            // velocity is the current position minus the stored previous one, so a target that has
            // not moved gives 0 and the multiplier stays at 1.0.
            Vec3 velocity = current.m_82546_(previous);
            Vec3 toward = caster.m_20182_().m_82546_(current).m_82541_();
            // toward is taken from the target to the caster, so motion that closes in counts as a
            // positive radialVelocity and retreating motion as a negative one.
            double radialVelocity = velocity.m_82526_(toward);

            // With sensitivity 4, a radialVelocity of 0.25 gives 2.0, and -0.5 gives -1.0 before
            // the clamp.
            double multiplier = 1.0 + radialVelocity * params.getFloat("sensitivity", 4.0F);
            // Clamps to [retreatFloor, approachBonus]: -1.0 becomes 0.3, so damage 8 becomes 2.4,
            // while 2.0 passes through and deals 16. If retreatFloor is above approachBonus, the
            // outer max wins and every hit uses retreatFloor.
            multiplier = Math.max(params.getFloat("retreatFloor", 0.3F),
                    Math.min(params.getFloat("approachBonus", 3.0F), multiplier));
            target.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, target, (float) (params.getFloat("damage", 8.0F) * multiplier), school, params);
            // Dust is reddish when the multiplier is below 1 and bluish when above 1. Exactly 1
            // gives the dim (0.2, 0.3, 0.2) colour.
            float red = multiplier < 1.0 ? 1.0F : 0.2F;
            float blue = multiplier > 1.0 ? 1.0F : 0.2F;
            SpellParticles.send(level, new DustParticleOptions(new Vector3f(red, 0.3F, blue), 1.5F),
                    target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
                    16, 0.3, 0.4, 0.3, 0);
        }
        // Plays once after the loop, even when nothing was hit.
        SpellMakerUtil.playSoundId(level, origin, "minecraft:block.beacon.power_select", 1.0F, 2.0F);
    }
}
