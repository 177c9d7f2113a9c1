/*
 * Drops a series of meteors at random points around a spot near an enemy, then finishes with a
 * larger blast at that spot. cast fixes the centre and resolves both particles once. meteor then
 * handles one meteor per call: it draws a particle line from the sky to the impact point, damages
 * that area at once, and schedules the next call after impactDelayTicks. After the last meteor, a
 * final blast is scheduled instead, with fixed radius 5.5 and godfallDamage. The index and total
 * arguments are the only progress state.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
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
import net.minecraft.world.phys.Vec3;

public class MeteorGodfallSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "meteor_godfall"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Meteor Godfall"; }
    @Override
    public List<ParamDef> params() {
        // List.of is copied so the spell-only parameters can be appended.
        List<ParamDef> out = new ArrayList<>(List.of(
            ParamDef.particleParam("meteorParticle", "minecraft:flame", "Meteor Particle"),
            ParamDef.particleParam("trailParticle", "minecraft:smoke", "Trail Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
            ParamDef.intParam("meteorCount", 8, "Meteor Count"),
            ParamDef.floatParam("spreadRadius", 10.0F, "Impact Spread"),
            ParamDef.floatParam("skyHeight", 12.0F, "Meteor Sky Height"),
            ParamDef.floatParam("meteorDamage", 8.0F, "Meteor Damage"),
            ParamDef.floatParam("impactRadius", 2.5F, "Impact Radius"),
            ParamDef.intParam("impactDelayTicks", 7, "Meteor Delay"),
            ParamDef.floatParam("godfallDamage", 25.0F, "Final Meteor Damage")
        ));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel serverLevel, LivingEntity entity, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(serverLevel, entity, params)) return;
        // The centre is chosen once here, with range 22, so later meteors keep hitting the same
        // spot even if enemies move.
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(serverLevel, entity, 22.0F);
        // Particles resolved here may be null; every use below checks for that, and then only the
        // visual is skipped.
        ParticleOptions meteor = SpellMakerUtil.resolveParticle(params.getResourceLocation("meteorParticle", "minecraft:flame"));
        ParticleOptions trail = SpellMakerUtil.resolveParticle(params.getResourceLocation("trailParticle", "minecraft:smoke"));
        // meteorCount is clamped to 1..32, so 0 gives a single meteor and 50 gives 32.
        meteor(serverLevel, entity, params, center, meteor, trail, 0, Math.max(1, Math.min(32, params.getInt("meteorCount", 8))));
    }

    private void meteor(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 center, ParticleOptions meteor, ParticleOptions trail, int index, int total) {
        // If this check on the caster fails, this meteor, all later ones and the final blast are
        // dropped.
        if (!caster.m_6084_()) return;
        double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
        // The random draw is square-rooted before it is scaled by spreadRadius, so a draw of 0.25
        // lands at half the radius (5 blocks with the default 10).
        double distance = Math.sqrt(level.f_46441_.m_188500_()) * params.getFloat("spreadRadius", 10.0F);
        Vec3 impact = center.m_82520_(Math.cos(angle) * distance, 0.0D, Math.sin(angle) * distance);
        Vec3 start = impact.m_82520_(0.0D, params.getFloat("skyHeight", 12.0F), 0.0D);
        // There are 18 samples at fractions step/18, from 0 to 17/18, so the line stops just short
        // of the impact point.
        if (meteor != null) for (int step = 0; step < 18; step++) {
            Vec3 p = start.m_165921_(impact, step / 18.0D);
            SpellParticles.send(level, meteor, p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.1D, 0.1D, 0.1D, 0.01D);
        }
        // The trail is a single burst at the sky start point, not a line.
        if (trail != null) SpellParticles.send(level, trail, start.f_82479_, start.f_82480_, start.f_82481_, 25, 0.5D, 0.5D, 0.5D, 0.03D);
        // Damage lands on the same call as the visuals; there is no travel delay between the
        // particle line and the hit.
        BranchingParticleUtil.damageArea(level, caster, impact, params.getFloat("impactRadius", 2.5F), params.getFloat("meteorDamage", 8.0F), params.getString("school", "irons_spellbooks:fire"));
        // Once index + 1 reaches total, the final blast is scheduled after the usual delay instead
        // of another meteor. With total 8, indexes 0 to 6 chain onward and index 7 schedules the
        // blast.
        if (index + 1 >= total) {
            DelayedTaskScheduler.schedule(() -> {
                if (meteor != null) SpellParticles.send(level, meteor, center.f_82479_, center.f_82480_ + 1.0D, center.f_82481_, 220, 4.0D, 2.0D, 4.0D, 0.12D);
                BranchingParticleUtil.damageArea(level, caster, center, 5.5D, params.getFloat("godfallDamage", 25.0F), params.getString("school", "irons_spellbooks:fire"));
            }, Math.max(1, params.getInt("impactDelayTicks", 7)));
        } else {
            // impactDelayTicks is clamped to at least 1, so meteors never fire in the same tick.
            DelayedTaskScheduler.schedule(() -> meteor(level, caster, params, center, meteor, trail, index + 1, total), Math.max(1, params.getInt("impactDelayTicks", 7)));
        }
    }
}
