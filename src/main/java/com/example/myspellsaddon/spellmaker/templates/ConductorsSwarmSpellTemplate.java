/*
 * Spawns a group of visual props at the caster's eyes and steers them toward the point the caster
 * looks at, biting enemies near the group's center at a fixed interval. Each call to tick moves
 * the center, repositions every prop, emits particles and deals damage. It then reschedules itself
 * one tick later with the new center and an incremented counter. The swarm list is shared by all
 * these scheduled calls, and once DrawnSpellUtil.finished returns true every prop is discarded and
 * nothing more is scheduled.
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
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Drawn: a swarm of props the caster controls — conduct them by looking around,
 * and they chase down whatever the caster looks at, gnawing away.
 */
public class ConductorsSwarmSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "conductors_swarm"; }
    @Override public TemplateCategory category() { return TemplateCategory.DRAWN; }
    @Override public String displayName() { return "Conductor's Swarm"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:phantom_membrane", "Swarm Member Visual"),
                ParamDef.particleParam("particle", "minecraft:ash", "Swarm Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
                ParamDef.floatParam("range", 28f, "Max Conduct Distance"),
                ParamDef.intParam("durationTicks", 200, "Duration (ticks, crouch to dismiss)"),
                ParamDef.intParam("swarmCount", 8, "Swarm Size"),
                ParamDef.floatParam("swarmRadius", 2.5f, "Swarm Radius"),
                ParamDef.floatParam("moveSpeed", 0.7f, "Swarm Speed (blocks/tick)"),
                ParamDef.intParam("biteIntervalTicks", 10, "Ticks Between Bites"),
                ParamDef.floatParam("biteDamage", 2.5f, "Bite Damage")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:ash"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        int duration = Math.max(1, v.getInt("durationTicks", 200));
        // Clamped to 1..32, so a request of 50 yields 32 props.
        int size = Math.max(1, Math.min(32, v.getInt("swarmCount", 8)));
        Vec3 start = caster.m_146892_();
        List<SpellVisualProp> swarm = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            swarm.add(SpellVisualProp.spawn(level, start, v, "mainVisual",
                    "minecraft:phantom_membrane", duration + 10));
        }
        SpellMakerUtil.playSoundId(level, start, "minecraft:entity.bat.takeoff", 1.0f, 0.8f);
        // The first tick runs at once with counter 0, so a bite check happens on the cast tick
        // itself.
        tick(level, caster, v, swarm, start, 0, duration);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues v,
                      List<SpellVisualProp> swarm, Vec3 center, int tick, int duration) {
        if (DrawnSpellUtil.finished(caster, tick, duration)) {
            swarm.forEach(e -> e.m_146870_());
            return;
        }
        // Conduct: the swarm's center midpoint follows where the caster is looking.
        Vec3 look = DrawnSpellUtil.lookPoint(level, caster, v.getFloat("range", 28f)).m_82520_(0, 1, 0);
        Vec3 toLook = look.m_82546_(center);
        double speed = Math.max(0.05, v.getFloat("moveSpeed", 0.7f));
        // The center moves at most speed blocks per tick and snaps onto the look point once within
        // reach, so it never overshoots: from 10 blocks away at 0.7 it advances 0.7, and from 0.5
        // away it lands exactly. The 0.05 floor keeps a zero or negative speed from stalling it.
        Vec3 newCenter = toLook.m_82553_() <= speed ? look : center.m_82549_(toLook.m_82541_().m_82490_(speed));

        // Each swarm member orbits the center on its own wandering offset.
        float radius = v.getFloat("swarmRadius", 2.5f);
        for (int i = 0; i < swarm.size(); i++) {
            // Members are spaced evenly by 2π / size, and the whole ring turns 0.18 radians per
            // tick.
            double ang = tick * 0.18 + i * (Math.PI * 2 / swarm.size());
            // Each member's radius wanders between 0.6 and 1.0 times swarmRadius on its own phase,
            // from 1.5 to 2.5 with the default 2.5.
            double r = radius * (0.6 + 0.4 * Math.sin(i * 1.7 + tick * 0.05));
            Vec3 offset = new Vec3(Math.cos(ang) * r, Math.sin(ang * 1.3 + i) * 0.8, Math.sin(ang) * r);
            // Horizontal tangent of the orbit, pointing in the direction the ring turns.
            Vec3 vel = new Vec3(-Math.sin(ang), 0, Math.cos(ang));
            swarm.get(i).place(newCenter.m_82549_(offset), vel);
        }

        ParticleOptions p = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:ash"));
        if (p != null && tick % 3 == 0) {
            SpellParticles.send(level, p, newCenter.f_82479_, newCenter.f_82480_, newCenter.f_82481_,
                    6, radius * 0.5, 0.5, radius * 0.5, 0.01);
        }
        // With interval 10, bites land on ticks 0, 10, 20 and so on; the floor of 1 avoids a
        // modulo by zero.
        if (tick % Math.max(1, v.getInt("biteIntervalTicks", 10)) == 0) {
            String school = v.getString("school", "irons_spellbooks:blood");
            for (LivingEntity e : DrawnSpellUtil.enemiesNear(level, caster, newCenter, radius + 0.5)) {
                // Clearing the hurt cooldown lets each bite land even when the interval is shorter
                // than the target's invulnerability window.
                e.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, e, v.getFloat("biteDamage", 2.5f), school, v);
            }
        }
        // Passing newCenter forward is what makes movement accumulate across ticks.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, v, swarm, newCenter, tick + 1, duration), 1);
    }
}
