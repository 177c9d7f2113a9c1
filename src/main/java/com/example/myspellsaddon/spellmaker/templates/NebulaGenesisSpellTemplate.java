/*
 * Casts a delayed three-stage area spell around a point taken near an aimed enemy's feet. cast
 * shows a wide particle cloud and schedules condense. condense scatters random star points inside
 * the nebula radius, damages a small area at each one, and schedules implode with the same list of
 * points. implode damages a wider area at each point and then hits the center with a final blast.
 * The center, the resolved particles and the params are carried through the scheduled lambdas, and
 * both later stages do nothing if caster.m_6084_() is false when they run.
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

public class NebulaGenesisSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "nebula_genesis";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MYTHIC;
    }

    @Override
    public String displayName() {
        return "Nebula Genesis";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("nebulaParticle", "minecraft:dragon_breath", "Nebula Particle"),
                ParamDef.particleParam("starParticle", "minecraft:end_rod", "Star Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("nebulaRadius", 9.0F, "Nebula Radius"),
                ParamDef.intParam("starCount", 9, "Stellar Knots"),
                ParamDef.intParam("condenseDelayTicks", 25, "Condense Delay"),
                ParamDef.intParam("implodeDelayTicks", 25, "Implosion Delay"),
                ParamDef.floatParam("starDamage", 5.0F, "Star Damage"),
                ParamDef.floatParam("implosionDamage", 12.0F, "Implosion Damage"),
                ParamDef.floatParam("genesisDamage", 24.0F, "Genesis Shockwave"),
                ParamDef.floatParam("starCollisionRadius", 1.5F, "Star Collision Thickness"),
                ParamDef.floatParam("implosionCollisionRadius", 2.2F, "Implosion Collision Thickness")
        ));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When the bound-spell override handles the cast, nothing here runs, so no cloud appears
        // and no stages are scheduled.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // Every later stage uses this one point, so targets that move after the cast are not
        // followed.
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, 20.0F);
        // Either particle may resolve to null, and every use of it is guarded, so a bad particle
        // id only drops the visuals while damage still happens.
        ParticleOptions nebula = SpellMakerUtil.resolveParticle(params.getResourceLocation("nebulaParticle", "minecraft:dragon_breath"));
        ParticleOptions star = SpellMakerUtil.resolveParticle(params.getResourceLocation("starParticle", "minecraft:end_rod"));
        if (nebula != null) {
            // The horizontal spread is 0.6 of nebulaRadius; with the default of 9 that is 5.4 on x
            // and z, while the cloud sits 2 blocks above the center.
            SpellParticles.send(level, nebula, center.f_82479_, center.f_82480_ + 2.0, center.f_82481_, 300, params.getFloat("nebulaRadius", 9.0F) * 0.6, 2.0, params.getFloat("nebulaRadius", 9.0F) * 0.6, 0.03);
        }
        // The delay is clamped to at least one tick, so a zero or negative condenseDelayTicks
        // still runs condense on a later tick.
        DelayedTaskScheduler.schedule(() -> condense(level, caster, params, center, nebula, star), Math.max(1, params.getInt("condenseDelayTicks", 25)));
    }

    private void condense(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 center, ParticleOptions nebula, ParticleOptions star) {
        if (!caster.m_6084_()) return;
        List<Vec3> stars = new ArrayList<>();
        // The star count is clamped to 1..32; for example 0 becomes 1 and 50 becomes 32.
        int count = Math.max(1, Math.min(32, params.getInt("starCount", 9)));
        double radius = params.getFloat("nebulaRadius", 9.0F);
        for (int i = 0; i < count; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            // Taking the square root of the random draw spreads the points evenly over the disc's
            // area instead of crowding them near the center.
            double distance = Math.sqrt(level.f_46441_.m_188500_()) * radius;
            // Each star sits between 1 and 4 blocks above the center, at a random angle and
            // distance.
            Vec3 point = center.m_82520_(Math.cos(angle) * distance, 1.0 + level.f_46441_.m_188500_() * 3.0, Math.sin(angle) * distance);
            stars.add(point);
            if (star != null) SpellParticles.send(level, star, point.f_82479_, point.f_82480_, point.f_82481_, 40, 0.25, 0.25, 0.25, 0.02);
            // Star damage is applied even when the star particle is null.
            BranchingParticleUtil.damageArea(level, caster, point, params.getFloat("starCollisionRadius", 1.5F), params.getFloat("starDamage", 5.0F), params.getString("school", "irons_spellbooks:evocation"));
        }
        // The same stars list is passed on, so the implosion strikes exactly the points that
        // condense chose.
        DelayedTaskScheduler.schedule(() -> implode(level, caster, params, center, stars, star), Math.max(1, params.getInt("implodeDelayTicks", 25)));
    }

    private void implode(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 center, List<Vec3> stars, ParticleOptions starParticle) {
        if (!caster.m_6084_()) return;
        for (Vec3 star : stars) {
            if (starParticle != null) SpellParticles.send(level, starParticle, star.f_82479_, star.f_82480_, star.f_82481_, 55, 0.4, 0.4, 0.4, 0.04);
            // This uses implosionCollisionRadius and implosionDamage, so the default star blast
            // widens from 1.5 to 2.2 and hits harder, 12 instead of 5.
            BranchingParticleUtil.damageArea(level, caster, star, params.getFloat("implosionCollisionRadius", 2.2F), params.getFloat("implosionDamage", 12.0F), params.getString("school", "irons_spellbooks:evocation"));
        }
        if (starParticle != null) SpellParticles.send(level, starParticle, center.f_82479_, center.f_82480_ + 1.0, center.f_82481_, 250, 5.0, 1.0, 5.0, 0.10);
        // The final blast radius is fixed at 8.0 and cannot be changed through params.
        BranchingParticleUtil.damageArea(level, caster, center, 8.0, params.getFloat("genesisDamage", 24.0F), params.getString("school", "irons_spellbooks:evocation"));
    }
}
