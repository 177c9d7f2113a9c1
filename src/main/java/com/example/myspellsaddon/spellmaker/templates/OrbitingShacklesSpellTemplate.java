/*
 * Finds up to a capped number of enemies near an aim point and surrounds each with a ring of
 * visual spikes that spirals inward over closeTicks, then deals a single closing hit. cast sorts
 * the candidates by distance to the aim point, spawns one spike list per chosen target, and starts
 * an independent tick chain for each. Every chain reschedules itself one tick later through
 * DelayedTaskScheduler. Each chain owns its spike list and removes those spikes either when its
 * target fails the m_6084_ check or when the ring closes.
 */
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
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class OrbitingShacklesSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "orbiting_shackles"; }
    @Override public TemplateCategory category() { return TemplateCategory.ORBITALS; }
    @Override public String displayName() { return "Orbiting Shackles"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:pointed_dripstone", "Spike Visual"),
            ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
            ParamDef.floatParam("range", 24f, "Range"),
            ParamDef.floatParam("radius", 6f, "Capture Radius"),
            ParamDef.intParam("maxTargets", 5, "Max Enemies Shackled"),
            ParamDef.intParam("spikesPerRing", 4, "Spikes per Ring"),
            ParamDef.floatParam("ringRadius", 2.5f, "Starting Ring Radius"),
            ParamDef.intParam("closeTicks", 60, "Ticks to Close"),
            ParamDef.floatParam("closeDamage", 12f, "Damage When the Ring Closes")
        ));
        // DoT, particle-slot and spell-only parameter groups are appended after this template's
        // own entries, in that order.
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crimson_spore"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // The aim point is found within the range parameter, and the capture search below is
        // centered on it.
        Vec3 aim = DrawnSpellUtil.enemyAimPoint(level, caster, values.getFloat("range", 24f));
        List<LivingEntity> targets = new ArrayList<>(DrawnSpellUtil.enemiesNear(level, caster, aim, values.getFloat("radius", 6f)));
        // Candidates are ordered by m_20238_ to the aim point, smallest first, so the maxTargets
        // cap keeps the front of the sorted list.
        targets.sort(Comparator.comparingDouble(target -> target.m_20238_(aim)));

        int maxTargets = Math.max(1, values.getInt("maxTargets", 5));
        int closeTicks = Math.max(1, values.getInt("closeTicks", 60));
        // Spike count is clamped to [1, 12]: a configured 20 becomes 12, and a configured 0
        // becomes 1.
        int spikesPerRing = Math.max(1, Math.min(12, values.getInt("spikesPerRing", 4)));

        // Only the first min(maxTargets, targets.size()) sorted targets are shackled; with 8
        // candidates and the default 5, the last three in the order are left alone.
        for (int index = 0; index < Math.min(maxTargets, targets.size()); index++) {
            LivingEntity target = targets.get(index);
            List<SpellVisualProp> spikes = new ArrayList<>();
            for (int s = 0; s < spikesPerRing; s++) {
                // The final argument is closeTicks + 5, five more than the number of passes the
                // chain runs before closing.
                spikes.add(SpellVisualProp.spawn(level, target.m_20182_(), values, "mainVisual",
                    "minecraft:pointed_dripstone", closeTicks + 5));
            }
            // Each target gets its own chain starting at tick 0, and that first pass runs right
            // away inside cast.
            tick(level, caster, values, target, spikes, 0, closeTicks);
        }
        // The sound plays at the aim point even when no target was found.
        SpellMakerUtil.playSoundId(level, aim, "minecraft:block.chain.place", 1.2f, 0.6f);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values, LivingEntity target, List<SpellVisualProp> spikes, int tick, int closeTicks) {
        // A target that fails m_6084_ before the ring closes ends its chain without damage, and
        // its spikes are removed.
        if (!target.m_6084_()) {
            spikes.forEach(Entity::m_146870_);
            return;
        }
        // The ring center sits at half of m_20206_ above the target's position. It is recomputed
        // each pass, so the ring follows a moving target.
        Vec3 center = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        if (tick >= closeTicks) {
            spikes.forEach(Entity::m_146870_);
            target.f_19802_ = 0; // reset invulnerability frames so the closing hit lands
            // The closing hit is the only damage this chain deals; the particle burst and sound
            // that follow are placed at the same center.
            SpellMakerUtil.applyDamage(level, caster, caster, target, values.getFloat("closeDamage", 12f),
                values.getString("school", "irons_spellbooks:blood"), values);
            SpellParticles.send(level, ParticleTypes.f_123784_, center.f_82479_, center.f_82480_, center.f_82481_, 25, 0.3, 0.4, 0.3, 0.05);
            SpellMakerUtil.playSoundId(level, center, "minecraft:entity.player.hurt_sweet_berry_bush", 1.2f, 0.7f);
            return;
        }
        // The radius shrinks linearly toward 15% of ringRadius. With the defaults it is 2.5 × (1 −
        // 0.425) ≈ 1.44 at tick 30 of 60, and about 0.41 at tick 59.
        double radius = values.getFloat("ringRadius", 2.5f) * (1.0 - 0.85 * tick / closeTicks);
        for (int index = 0; index < spikes.size(); index++) {
            // Spikes rotate by 0.25 radians per pass and are spaced evenly, so 4 spikes sit a
            // quarter turn apart.
            double angle = tick * 0.25 + Math.PI * 2.0 * index / spikes.size();
            Vec3 position = center.m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
            // The second argument is center minus position, the vector pointing from the spike
            // toward the ring center.
            spikes.get(index).place(position, center.m_82546_(position));
        }
        // A 5-tick effect with amplifier 1 is reapplied on every pass, so it lasts as long as the
        // chain keeps running.
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, 1, false, false));
        // Reschedules itself one tick later; the chain ends only through the two early returns
        // above.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, target, spikes, tick + 1, closeTicks), 1);
    }
}
