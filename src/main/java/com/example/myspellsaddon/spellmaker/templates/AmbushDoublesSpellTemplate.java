/*
 * Sends a double to strike each of the enemies nearest an aim point, one after another. cast
 * gathers enemies within radius of the aim point, sorts them nearest first, and schedules one
 * ambush per target up to maxTargets, the i-th ambush at 1 + i*stagger ticks. Each ambush places a
 * SpellVisualProp behind its target, facing along the target's horizontal look, with particles and
 * a sound. Five ticks later it deals damage times backstabMultiplier if the target still passes
 * m_6084_, and it removes the prop either way.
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
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * {@code ambush_doubles} — one after another, a double appears behind each of the nearest enemies
 * and stabs it for backstab-multiplied damage before vanishing.
 */
public class AmbushDoublesSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "ambush_doubles"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.MELEE; }

    @Override
    public String displayName() { return "Ambush Doubles"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:armor_stand", "Double Visual"),
                ParamDef.particleParam("particle", "minecraft:large_smoke", "Vanish Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),
                ParamDef.floatParam("range", 28.0f, "Cast Range"),
                ParamDef.floatParam("radius", 8.0f, "Search Radius"),
                ParamDef.intParam("maxTargets", 5, "Max Targets"),
                ParamDef.intParam("stagger", 4, "Ticks Between Ambushes"),
                ParamDef.floatParam("damage", 5.0f, "Stab Damage"),
                ParamDef.floatParam("backstabMultiplier", 2.0f, "Backstab Multiplier")));
        // The shared DoT parameters, one extra particle slot and the spell-only parameters are
        // appended in that order.
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:large_smoke"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }
        Vec3 center = DrawnSpellUtil.enemyAimPoint(level, caster, values.getFloat("range", 28.0f));
        // The result is copied into an ArrayList so that it can be sorted in place, whatever kind
        // of list enemiesNear returns.
        List<LivingEntity> targets = new ArrayList<>(DrawnSpellUtil.enemiesNear(
                level, caster, center, values.getFloat("radius", 8.0f)));
        // Targets are sorted nearest first by m_20238_ to the center, so when enemies outnumber
        // maxTargets, the farthest ones are skipped.
        targets.sort(Comparator.comparingDouble(target -> target.m_20238_(center)));
        int max = Math.max(1, values.getInt("maxTargets", 5));
        // The floor of 1 keeps every ambush on its own tick; with a stagger of 4 and three
        // targets, the delays are 1, 5 and 9 ticks.
        int stagger = Math.max(1, values.getInt("stagger", 4));

        SpellMakerUtil.playSoundId(level, center, "minecraft:entity.illusioner.prepare_mirror", 1.2f, 0.7f);
        // With no enemies found, only the preparation sound plays.
        for (int i = 0; i < Math.min(max, targets.size()); i++) {
            LivingEntity target = targets.get(i);
            // Each task captures its own target, and values are read later, when the ambush
            // actually runs.
            DelayedTaskScheduler.schedule(() -> ambush(level, caster, values, target), 1 + i * stagger);
        }
    }

    private void ambush(ServerLevel level, LivingEntity caster, ParamValues values,
                        LivingEntity target) {
        // A target that fails m_6084_ when its turn comes is skipped before any prop is spawned.
        if (!target.m_6084_()) {
            return;
        }
        Vec3 look = target.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // The vertical part of the look is dropped. A near-zero horizontal look falls back to +z,
        // so a zero vector is never normalized.
        Vec3 facing = flat.m_82556_() < 0.0001 ? new Vec3(0.0, 0.0, 1.0) : flat.m_82541_();
        // The offset is half of m_20205_ plus one block against facing; a width of 0.6 puts the
        // double 1.3 blocks behind the target.
        Vec3 behind = target.m_20182_().m_82546_(facing.m_82490_(target.m_20205_() * 0.5 + 1.0));
        SpellVisualProp prop = SpellVisualProp.spawn(
                level, behind, values, "mainVisual", "minecraft:armor_stand", 20);

        prop.place(behind, facing);
        // The same resolved particle is reused for the vanish burst five ticks later.
        ParticleOptions burst = SpellFx.particle(values, "particle", "minecraft:large_smoke", ParticleTypes.f_123755_);
        SpellParticles.send(level, burst,
                behind.f_82479_, behind.f_82480_ + 1.0, behind.f_82481_, 6, 0.3, 0.5, 0.3, 0.01);
        SpellMakerUtil.playSoundId(level, behind, "minecraft:entity.enderman.teleport", 0.8f, 1.4f);

        DelayedTaskScheduler.schedule(() -> {
            if (target.m_6084_()) {
                // The "stab" lands as a fresh, backstab-weighted hit that bypasses i-frames.
                target.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, target,
                        values.getFloat("damage", 5.0f) * values.getFloat("backstabMultiplier", 2.0f),
                        values.getString("school", "irons_spellbooks:eldritch"), values);
                Vec3 hitPoint = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.6, 0.0);
                SpellParticles.send(level, ParticleTypes.f_123766_,
                        hitPoint.f_82479_, hitPoint.f_82480_, hitPoint.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
                SpellMakerUtil.playSoundId(level, hitPoint, "minecraft:entity.player.attack.crit", 1.2f, 0.8f);
            }
            // The burst and the prop removal sit outside the m_6084_ check, so the prop is removed
            // even when the target is gone.
            SpellMakerUtil.sendParticleBurst(level,
                    behind.f_82479_, behind.f_82480_ + 1.0, behind.f_82481_, values, burst);
            prop.m_146870_();
        }, 5);
    }
}
