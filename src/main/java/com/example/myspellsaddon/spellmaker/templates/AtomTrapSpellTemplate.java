/*
 * Traps the enemy nearest an aimed point inside orbiting electron visuals that tighten over a set
 * duration and then collapse into a burst. cast picks the target, spawns one visual per electron
 * at it, and starts tick at step 0. Each tick moves every electron along its own tilted circle
 * around the target's mid-height. Every tenth step it also damages other nearby enemies and
 * refreshes an effect on the target. If the target dies, the visuals are removed and the chain
 * ends. Reaching the duration removes them, damages the target and triggers an explosion.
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

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Atom Trap — several electrons orbit the target in crossed planes, zap
 * enemies near their orbits, shrink in radius over time, and finally
 * collapse onto the central nucleus for a burst.
 */
public class AtomTrapSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "atom_trap"; }
    @Override public TemplateCategory category() { return TemplateCategory.ORBITALS; }
    @Override public String displayName() { return "Atom Trap"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:glowstone_dust", "Electron Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("range", 28f, "Range"),
                ParamDef.intParam("electrons", 3, "Electrons"),
                ParamDef.floatParam("startRadius", 3f, "Starting Shell Radius"),
                ParamDef.intParam("durationTicks", 100, "Time Until Collapse (ticks)"),
                ParamDef.floatParam("zapDamage", 2f, "Zap Damage to Nearby Enemies"),
                ParamDef.floatParam("collapseDamage", 18f, "Collapse Damage to the Nucleus"),
                ParamDef.floatParam("collapseRadius", 3f, "Collapse Blast Radius")));
        // Damage-over-time parameters, one particle slot and the spell-only parameters are
        // appended, in that order.
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:electric_spark"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity owner, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, owner, v)) return;

        // Of the enemies within 5 blocks of the aim point, the one with the smallest squared
        // distance to it becomes the target; with none, the spell does nothing.
        Vec3 aim = DrawnSpellUtil.enemyAimPoint(level, owner, v.getFloat("range", 28f));
        LivingEntity target = DrawnSpellUtil.enemiesNear(level, owner, aim, 5.0).stream()
                .min(Comparator.comparingDouble(e -> e.m_20238_(aim))).orElse(null);
        if (target == null) return;

        int duration = Math.max(1, v.getInt("durationTicks", 100));
        // The electron count is clamped to between 1 and 8.
        int electronCount = Math.max(1, Math.min(8, v.getInt("electrons", 3)));
        List<SpellVisualProp> electrons = new ArrayList<>();
        for (int i = 0; i < electronCount; i++) {
            // Each visual lives 5 ticks past the duration, so it never runs out before the
            // collapse step, which removes it explicitly.
            SpellVisualProp e = SpellVisualProp.spawn(level, target.m_20182_(), v, "mainVisual", "minecraft:glowstone_dust", duration + 5);
            electrons.add(e);
        }
        SpellMakerUtil.playSoundId(level, target.m_20182_(), "minecraft:block.beacon.activate", 0.8f, 1.8f);

        tick(level, owner, v, target, electrons, 0, duration);
    }

    private void tick(ServerLevel level, LivingEntity owner, ParamValues v, LivingEntity target,
                      List<SpellVisualProp> electrons, int step, int duration) {
        // If the target dies early, the electrons are removed and no collapse happens.
        if (!target.m_6084_()) {
            for (SpellVisualProp p : electrons) p.m_146870_();
            return;
        }
        // The nucleus is recomputed every tick from the target's position and half its height, so
        // the orbit follows a moving target.
        Vec3 nucleus = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        String school = v.getString("school", "irons_spellbooks:lightning");
        if (step >= duration) {
            // Collapse: remove the electrons, hit the nucleus, then a central blast
            for (SpellVisualProp p : electrons) p.m_146870_();
            // Clearing f_19802_ before damaging keeps a recent hit from blocking the collapse
            // damage.
            target.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, owner, owner, target, v.getFloat("collapseDamage", 18f), school, v);
            // The blast deals twice the zap damage, 4 with the default of 2.
            SpellFx.explode(level, owner, v, nucleus, v.getFloat("collapseRadius", 3f),
                    v.getFloat("zapDamage", 2f) * 2.0f, school, 0.5);
            return;
        }
        // The radius shrinks linearly toward 20% of startRadius: with 3 and a duration of 100,
        // step 50 gives 1.8 and step 99 about 0.62.
        double baseRadius = v.getFloat("startRadius", 3f) * (1.0 - 0.8 * step / duration);
        for (int i = 0; i < electrons.size(); i++) {
            // Crossed orbital planes
            double tilt = Math.PI * i / electrons.size();
            // Each electron advances 0.35 radians per step, and the 2.1 radian offset per index
            // keeps them apart.
            double angle = step * 0.35 + i * 2.1;
            // Each circle is tipped about the x axis by its tilt, and the tilts spread over half a
            // turn: with 3 electrons they are 0, 60 and 120 degrees.
            Vec3 local = new Vec3(
                    Math.cos(angle) * baseRadius,
                    Math.sin(angle) * baseRadius * Math.sin(tilt),
                    Math.sin(angle) * baseRadius * Math.cos(tilt));
            Vec3 pos = nucleus.m_82549_(local);
            // The facing vector is the flat tangent of the angle and ignores the tilt.
            electrons.get(i).place(pos, new Vec3(-Math.sin(angle), 0, Math.cos(angle)));
            if (step % 2 == 0)
                SpellParticles.send(level, ParticleTypes.f_175830_,
                        pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0, 0, 0, 0);
        }

        // Zap: enemies wandering near the orbit shell take damage
        if (step % 10 == 0) {
            // The zap radius reaches one block past the current shell, so it shrinks along with
            // the orbit.
            for (LivingEntity e : DrawnSpellUtil.enemiesNear(level, owner, nucleus, baseRadius + 1.0)) {
                // The target is left out here and only takes the collapse hit and the effect.
                if (e == target) continue;
                e.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, owner, owner, e, v.getFloat("zapDamage", 2f), school, v);
                SpellMakerUtil.spawnParticleLine(level, ParticleTypes.f_175830_, nucleus,
                        e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0), 6);
            }
            // A 12-tick effect renewed every 10 steps leaves no gap between applications while the
            // trap runs.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 12, 1, false, false));
        }

        DelayedTaskScheduler.schedule(() -> tick(level, owner, v, target, electrons, step + 1, duration), 1);
    }

}
