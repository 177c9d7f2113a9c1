/*
 * Picks the entities nearest an aimed point, damages each once, and then drives each one away from
 * the caster and upward, tick by tick. cast sorts the candidates by distance to the aimed point
 * and starts one carryTick chain per grabbed target. Each chain reschedules itself a tick later
 * through DelayedTaskScheduler and stops when the caster or target is no longer alive, when the
 * carry time runs out, or when the target has lost releaseDamage health since the grab. The
 * grab-time health and height travel unchanged through every step, so both the release check and
 * the lift cap are measured from the moment of capture.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Grabs the nearest targets and carries them upward, dropping one that has
 * taken too much damage while held.
 */
public class ValkyrAbductionSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "valkyr_abduction";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.BOSS;
    }

    @Override
    public String displayName() {
        return "Val'kyr Abduction";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<ParamDef>(List.of(
                ParamDef.particleParam("particle", "minecraft:soul", "Val'kyr Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:holy", "School"),
                ParamDef.floatParam("range", 18.0F, "Max Targeting Range"),
                ParamDef.floatParam("searchRadius", 6.0F, "Radius Around the Aimed Point to Find Targets"),
                ParamDef.intParam("grabCount", 1, "Enemies Grabbed"),
                ParamDef.floatParam("grabDamage", 3.0F, "Damage When Grabbed"),
                ParamDef.intParam("carryTicks", 80, "Carry Duration (ticks)"),
                ParamDef.floatParam("carrySpeed", 0.15F, "Horizontal Carry Speed (blocks/tick)"),
                ParamDef.floatParam("liftSpeed", 0.12F, "Lift Speed (blocks/tick)"),
                ParamDef.floatParam("maxLiftHeight", 12.0F, "Max Carry Height (blocks)"),
                ParamDef.floatParam("releaseDamage", 10.0F, "Health Lost While Carried That Breaks Free")
        ));
        defs.addAll(SpellMakerUtil.dotParams(false));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:soul"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel world, LivingEntity caster, ParamValues vars) {
        if (SpellMakerUtil.tryBoundSpellOverride(world, caster, vars)) {
            return;
        }

        // The aim point is limited by the range parameter, and candidates are gathered within
        // searchRadius of that point, not around the caster.
        Vec3 aimed = DrawnSpellUtil.enemyFeetPoint(world, caster, vars.getFloat("range", 18.0F));
        List<LivingEntity> candidates = SpellMakerUtil.gatherInRadius(
                world, aimed, vars.getFloat("searchRadius", 6.0F), caster);
        // Sorting by squared distance to the aimed point makes the first entries the closest ones,
        // so the loop below grabs the nearest targets first.
        candidates.sort(Comparator.comparingDouble(e -> e.m_20238_(aimed)));

        // grabCount is raised to at least 1 and then capped at the number of candidates. For
        // example, asking for 3 with 2 candidates grabs 2, and with no candidates the count is 0
        // and nothing happens.
        int count = Math.min(Math.max(1, vars.getInt("grabCount", 1)), candidates.size());
        String school = vars.getString("school", "irons_spellbooks:holy");
        for (int k = 0; k < count; k++) {
            LivingEntity snatch = candidates.get(k);
            // Grab damage is applied before the baseline health is read for carryTick, so this hit
            // never counts toward the release threshold.
            SpellMakerUtil.applyDamage(world, caster, caster, snatch,
                    vars.getFloat("grabDamage", 3.0F), school, vars);
            // The carry direction is the flattened vector from the caster to the target. A target
            // almost exactly above or below the caster has no usable horizontal part, so a fixed
            // +X direction is used instead.
            Vec3 offset = snatch.m_20182_().m_82546_(caster.m_20182_());
            Vec3 horizontal = offset.m_165925_() < 1.0E-4
                    ? new Vec3(1.0, 0.0, 0.0)
                    : new Vec3(offset.f_82479_, 0.0, offset.f_82481_).m_82541_();
            // The first carry step runs immediately inside cast, and later steps run from the
            // scheduler. carryTicks is clamped to at least 1.
            carryTick(world, caster, vars, snatch, horizontal,
                    snatch.m_21223_(), snatch.m_20186_(), 0, Math.max(1, vars.getInt("carryTicks", 80)));
            SpellMakerUtil.playSoundId(world, snatch.m_20182_(),
                    "minecraft:entity.phantom.flap", 1.2F, 0.7F);
        }
    }

    private void carryTick(ServerLevel world, LivingEntity caster, ParamValues vars,
                           LivingEntity snatch, Vec3 horizontal, float baselineHealth,
                           double baseY, int step, int max) {
        // Ending here leaves the target with whatever velocity the last step set; no release sound
        // plays on these exits.
        if (!caster.m_6084_() || !snatch.m_6084_() || step >= max) {
            return;
        }
        // Dropped once the snatch has suffered too much while held.
        if (baselineHealth - snatch.m_21223_() >= vars.getFloat("releaseDamage", 10.0F)) {
            SpellMakerUtil.playSoundId(world, snatch.m_20182_(),
                    "minecraft:entity.phantom.hurt", 1.0F, 1.2F);
            return;
        }
        // Lift stops once the target is maxLiftHeight above its grab height, and then it only
        // drifts horizontally. At the default 0.12 per tick, reaching 12 blocks would take about
        // 100 ticks, which is longer than the default 80-tick carry.
        double climb = (snatch.m_20186_() - baseY) < vars.getFloat("maxLiftHeight", 12.0F)
                ? vars.getFloat("liftSpeed", 0.12F) : 0.0;
        float drift = vars.getFloat("carrySpeed", 0.15F);
        // Velocity is replaced each tick, not added to, so the target's own movement and knockback
        // are overridden for the whole carry.
        snatch.m_20334_(horizontal.f_82479_ * drift, climb, horizontal.f_82481_ * drift);
        snatch.f_19864_ = true;
        snatch.f_19789_ = 0.0F;

        // The particle is resolved each tick. When it cannot be resolved, the carry still goes on
        // without wing effects.
        ParticleOptions wingParticle = SpellMakerUtil.resolveParticle(
                vars.getResourceLocation("particle", "minecraft:soul"));
        if (wingParticle != null && step % 2 == 0) {
            // This vector is perpendicular to the carry direction in the horizontal plane, so the
            // two puffs sit 0.8 blocks to each side, 0.4 above the target's height.
            Vec3 wings = new Vec3(-horizontal.f_82481_, 0.0, horizontal.f_82479_);
            Vec3 carrying = snatch.m_20182_().m_82520_(0.0, snatch.m_20206_() + 0.4, 0.0);
            SpellParticles.send(world, wingParticle, carrying.f_82479_ + wings.f_82479_ * 0.8,
                    carrying.f_82480_, carrying.f_82481_ + wings.f_82481_ * 0.8,
                    1, 0.1, 0.1, 0.1, 0.0);
            SpellParticles.send(world, wingParticle, carrying.f_82479_ - wings.f_82479_ * 0.8,
                    carrying.f_82480_, carrying.f_82481_ - wings.f_82481_ * 0.8,
                    1, 0.1, 0.1, 0.1, 0.0);
        }
        // The same baseline health, base height and direction are passed forward, so every step
        // compares against the grab-time values.
        DelayedTaskScheduler.schedule(
                () -> carryTick(world, caster, vars, snatch, horizontal,
                        baselineHealth, baseY, step + 1, max), 1);
    }
}
