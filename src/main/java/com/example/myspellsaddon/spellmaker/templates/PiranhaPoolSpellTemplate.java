package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Piranha Pool — a circular pool opens at the target spot. Enemies in it
 * gather fish visuals ({@link SpellVisualProp}) that circle them, one more
 * every half second up to a cap. Every half second each victim takes damage
 * scaled by the number of fish on them and is slowed. Victims outside the
 * pool lose one fish every half second.
 */
public class PiranhaPoolSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "piranha_pool"; }
    @Override public TemplateCategory category() { return TemplateCategory.GROUND_EFFECTS; }
    @Override public String displayName() { return "Piranha Pool"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:tropical_fish", "Fish Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("range", 24f, "Range"),
                ParamDef.floatParam("radius", 5f, "Pool Radius"),
                ParamDef.intParam("durationTicks", 300, "Duration (ticks)"),
                ParamDef.intParam("maxFish", 6, "Max Fish per Victim"),
                ParamDef.floatParam("damagePerFish", 0.8f, "Damage per Fish (every half second)")
        ));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:bubble"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        Vec3 center = DrawnSpellUtil.enemyGroundPoint(level, caster, params.getFloat("range", 24f));
        SpellMakerUtil.playSoundId(level, center, "minecraft:entity.generic.splash", 1.2f, 0.8f);
        // Duration is clamped to at least 1 tick.
        tick(level, caster, params, center, new HashMap<>(), 0, Math.max(1, params.getInt("durationTicks", 300)));
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 center,
                      Map<LivingEntity, List<SpellVisualProp>> fishByVictim, int age, int durationTicks) {
        float radius = params.getFloat("radius", 5f);
        if (age >= durationTicks) {
            // At the end every remaining fish is removed, including those on victims already out
            // of the pool.
            fishByVictim.values().forEach(list -> list.forEach(Entity::m_146870_));
            return;
        }

        // Every 3 ticks, scatter a few particles over the pool surface so it reads as a pool.
        if (age % 3 == 0) {
            for (int i = 0; i < 8; i++) {
                double a = level.f_46441_.m_188500_() * Math.PI * 2.0;
                // Square root of a uniform value spreads points evenly over the disc area instead
                // of bunching them at the center.
                double r = Math.sqrt(level.f_46441_.m_188500_()) * radius;
                SpellParticles.send(level, ParticleTypes.f_123769_,
                        center.f_82479_ + Math.cos(a) * r, center.f_82480_ + 0.1, center.f_82481_ + Math.sin(a) * r,
                        1, 0, 0, 0, 0);
            }
        }

        // The search center is lifted half a block above the ground point.
        List<LivingEntity> inPool = DrawnSpellUtil.enemiesNear(level, caster, center.m_82520_(0, 0.5, 0), radius);
        // Fish per victim are clamped to 1..10.
        int maxFish = Math.max(1, Math.min(10, params.getInt("maxFish", 6)));
        for (LivingEntity victim : inPool) {
            List<SpellVisualProp> fish = fishByVictim.computeIfAbsent(victim, v -> new ArrayList<>());
            // A fish is added on ticks 0, 10, 20..., while bites land on ticks 5, 15, 25..., so
            // the two never happen on the same tick.
            if (age % 10 == 0 && fish.size() < maxFish) {
                // Each fish's lifetime runs five ticks past the pool's end, so it outlasts the
                // cleanup at the final tick.
                fish.add(SpellVisualProp.spawn(level, victim.m_20182_(), params, "mainVisual", "minecraft:tropical_fish", durationTicks - age + 5));
            }
            // Per-fish bite — every fish currently on the victim adds
            // damage each half-second; no fish, no damage.
            if (age % 10 == 5 && !fish.isEmpty()) {
                // Reset so the bite lands despite recent damage from other sources.
                victim.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, victim, fish.size() * params.getFloat("damagePerFish", 0.8f), params.getString("school", "irons_spellbooks:nature"), params);
                // Slowness amplifier is half the fish count, capped at 3: 6 fish gives amplifier
                // 3, 1 fish gives 0.
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 12, Math.min(3, fish.size() / 2), false, false));
            }
        }

        // Victims that are dead or outside the pool lose their most
        // recently added fish every half second.
        for (Map.Entry<LivingEntity, List<SpellVisualProp>> entry : fishByVictim.entrySet()) {
            LivingEntity victim = entry.getKey();
            List<SpellVisualProp> fish = entry.getValue();
            boolean stillHere = victim.m_6084_() && inPool.contains(victim);
            // Removal runs on the same ticks as adding, so an enemy leaving the pool loses one
            // fish per half second.
            if (!stillHere && age % 10 == 0 && !fish.isEmpty()) {
                fish.remove(fish.size() - 1).m_146870_();
            }
            // Each fish circles its victim just above the feet, bobbing
            // slightly; fish of a dead victim circle the pool center.
            for (int i = 0; i < fish.size(); i++) {
                // Fish are spaced evenly around the circle and the whole ring turns 0.4 radians
                // per tick.
                double angle = age * 0.4 + i * Math.PI * 2.0 / fish.size();
                Vec3 anchor = victim.m_6084_() ? victim.m_20182_() : center;
                Vec3 fishPos = anchor.m_82520_(Math.cos(angle) * 0.9, 0.2 + Math.sin(age * 0.5 + i) * 0.15, Math.sin(angle) * 0.9);
                // The facing vector is the circle's tangent, so each fish points along its path.
                fish.get(i).place(fishPos, new Vec3(-Math.sin(angle), 0, Math.cos(angle)));
            }
        }
        // Prune victims with no fish left who are outside the pool so the
        // map doesn't grow without bound across the pool's lifetime.
        fishByVictim.entrySet().removeIf(e -> e.getValue().isEmpty() && !inPool.contains(e.getKey()));

        int nextAge = age + 1;
        DelayedTaskScheduler.schedule(() -> tick(level, caster, params, center, fishByVictim, nextAge, durationTicks), 1);
    }
}
