/*
 * Casts a curse that grows crystals on every enemy near an aimed point, then shatters them for
 * damage. cast() finds the targets and starts one independent grow() chain per target, each with
 * its own crystal list and a step counter starting at 0. grow() reschedules itself one step at a
 * time through DelayedTaskScheduler. Every 20 steps it adds a crystal and reapplies f_19597_ at a
 * higher amplifier, and on every step it re-places all crystals. Once the list is full, the next
 * 20-step mark calls shatter(), which damages the target, sends the crystals outward and hurts
 * other enemies around it. The chain ends at that point, or as soon as the target or caster fails
 * m_6084_.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class GeodeEncrustSpellTemplate implements SpellMakerTemplate {
    public String id() {
        return "geode_encrust";
    }

    public TemplateCategory category() {
        return TemplateCategory.CURSES;
    }

    public String displayName() {
        return "Geode Encrust";
    }

    public List<ParamDef> params() {
        final List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:amethyst_cluster", "Crystal Visual"),
                ParamDef.particleParam("particle", "minecraft:end_rod", "Shatter Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.floatParam("range", 20F, "Cast Range"),
                ParamDef.floatParam("radius", 4F, "Target Radius"),
                ParamDef.intParam("maxCrystals", 5, "Crystals Until Shatter"),
                ParamDef.floatParam("shatterDamage", 12F, "Shatter Damage"),
                ParamDef.floatParam("shardDamage", 5F, "Shard Damage to Nearby"),
                ParamDef.floatParam("shardRadius", 4F, "Shard Radius")));
        out.addAll(SpellMakerUtil.dotParams(false));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:end_rod"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    public void cast(final ServerLevel level, final LivingEntity caster, final ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params))
            return;
        final Vec3 center = DrawnSpellUtil.enemyAimPoint(level, caster, params.getFloat("range", 20F));
        // The search radius is floored at 1. If no enemies are found, the spell ends before any
        // sound plays.
        final List<LivingEntity> targets = DrawnSpellUtil.enemiesNear(level, caster, center,
                Math.max(1F, params.getFloat("radius", 4F)));
        if (targets.isEmpty())
            return;
        SpellMakerUtil.playSoundId(level, center, "minecraft:block.amethyst_block.chime", 1.5F, 0.8F);
        for (final LivingEntity target : targets)
            grow(level, caster, params, target, new ArrayList<>(), 0);
    }

    // Runs every tick: adds a crystal every 20 ticks, keeps crystals attached to the target, shatters when full.
    private void grow(final ServerLevel level, final LivingEntity caster, final ParamValues params,
            final LivingEntity target, final List<SpellVisualProp> crystals, final int ticks) {
        // maxCrystals is clamped to 1..12 and re-read on every step.
        final int max = Math.max(1, Math.min(12, params.getInt("maxCrystals", 5)));
        // When either entity fails m_6084_, every crystal spawned so far is passed to m_146870_
        // and no further step is scheduled.
        if (!target.m_6084_() || !caster.m_6084_()) {
            crystals.forEach(SpellVisualProp::m_146870_);
            return;
        }
        // With the default max of 5, crystals appear at steps 0, 20, 40, 60 and 80. At step 100
        // the full list triggers shatter, which is why the full check must run before adding.
        if (ticks % 20 == 0) {
            if (crystals.size() >= max) {
                shatter(level, caster, params, target, crystals);
                return;
            }
            // The last argument scales with max: 5 × 20 + 60 = 160 for the default, 60 more than
            // the 100 steps that pass before shatter.
            crystals.add(SpellVisualProp.spawn(level, target.m_20182_(), params, "mainVisual",
                    "minecraft:amethyst_cluster", max * 20 + 60));
            // The amplifier is the crystal count minus one: 0 for the first crystal and 4 for the
            // fifth. A duration of 30 outlasts the 20-step gap, so the effect stays on between
            // crystals.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, crystals.size() - 1));
            // Pitch rises 0.15 per crystal, from 0.95 for the first to 1.55 for the fifth.
            SpellMakerUtil.playSoundId(level, target.m_20182_(), "minecraft:block.amethyst_cluster.place", 1.0F,
                    0.8F + crystals.size() * 0.15F);
        }
        for (int i = 0; i < crystals.size(); i++) {
            // Crystal i sits at angle i × 2.4 rad around the target, 0.1 beyond half of m_20205_.
            // Its height fraction of m_20206_ is 0.15 + 0.70 × i / max, giving 0.15, 0.29, 0.43,
            // 0.57 and 0.71 for max 5. Placing the crystals on every step keeps them following the
            // target.
            final double a = i * 2.4D;
            final double h = target.m_20206_() * (0.15D + 0.70D * i / max);
            final Vec3 outward = new Vec3(Math.cos(a), 0D, Math.sin(a));
            crystals.get(i).place(target.m_20182_().m_82549_(outward.m_82490_(target.m_20205_() * 0.5D + 0.1D))
                    .m_82520_(0D, h, 0D), outward);
        }
        DelayedTaskScheduler.schedule(() -> grow(level, caster, params, target, crystals, ticks + 1), 1);
    }

    private void shatter(final ServerLevel level, final LivingEntity caster, final ParamValues params,
            final LivingEntity center, final List<SpellVisualProp> crystals) {
        final String school = params.getString("school", "irons_spellbooks:ice");
        final Vec3 at = center.m_20182_().m_82520_(0D, center.m_20206_() * 0.5D, 0D);
        // f_19802_ is set to 0 right before each applyDamage call here, both for the centre and
        // for every nearby enemy.
        center.f_19802_ = 0;
        SpellMakerUtil.applyDamage(level, caster, caster, center, params.getFloat("shatterDamage", 12F), school,
                params);
        // The stacked effect is removed only after the shatter damage has been applied.
        center.m_21195_(MobEffects.f_19597_);
        final double shardRadius = Math.max(1F, params.getFloat("shardRadius", 4F));
        for (final SpellVisualProp crystal : crystals) {
            final Vec3 away = crystal.m_20182_().m_82546_(at);
            // Shards fly horizontally away from the burst point. If the offset's m_82556_ is under
            // 0.0001, the fixed direction (1, 0, 0) is used instead of the flattened offset.
            final Vec3 dir = away.m_82556_() < 0.0001D ? new Vec3(1D, 0D, 0D)
                    : new Vec3(away.f_82479_, 0D, away.f_82481_).m_82541_();
            // Each crystal travels to shardRadius from the burst point, the same radius used for
            // shard damage and the particle ring.
            SpellFx.travel(level, crystal, crystal.m_20182_(), at.m_82549_(dir.m_82490_(shardRadius)), 5, null, null);
        }
        for (final LivingEntity near : DrawnSpellUtil.enemiesNear(level, caster, at, shardRadius)) {
            // The centre has already taken shatterDamage, so it is skipped here and only other
            // enemies take shardDamage.
            if (near == center) continue;
            near.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, near, params.getFloat("shardDamage", 5F), school, params);
        }
        final ParticleOptions p = SpellFx.particle(params, "particle", "minecraft:end_rod",
                ParticleTypes.f_123810_);
        SpellMakerUtil.sendParticleBurst(level, at.f_82479_, at.f_82480_, at.f_82481_, params, p);
        SpellMakerUtil.spawnParticleRing(level, p, at, shardRadius, 24);
        SpellMakerUtil.playSoundId(level, at, "minecraft:block.amethyst_block.break", 1.5F, 0.7F);
    }
}
