/*
 * Runs a timed pair of counter-rotating blade rings around the caster. cast spawns twice
 * bladesPerRing props, and tick then reschedules itself one tick later with elapsed raised by one.
 * Each call carries the same prop list and a map, keyed by UUID, of the last tick each target was
 * hit. Every tick places the props, finds blade pairs from opposite rings closer than one block,
 * and marks those crossings with particles and sound. It also damages enemies near any blade,
 * multiplying the damage when the target is near a crossing. The loop ends, removing the props,
 * when the duration runs out or the caster check fails.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Two counter-spinning rings of props; blades scissoring over each other multiply the hit. */
public class CrossingSawsSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "crossing_saws"; }
    @Override public TemplateCategory category() { return TemplateCategory.ORBITALS; }
    @Override public String displayName() { return "Crossing Saws"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:iron_sword", "Blade Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("durationTicks", 160, "Duration (ticks)"),
                ParamDef.intParam("bladesPerRing", 3, "Blades per Ring"),
                ParamDef.floatParam("radius", 3f, "Ring Radius"),
                ParamDef.floatParam("spinSpeed", 0.15f, "Spin (radians/tick)"),
                ParamDef.floatParam("damage", 3f, "Blade Damage"),
                ParamDef.floatParam("crossMultiplier", 3f, "Damage Multiplier at Crossings")
        ));
        out.addAll(SpellMakerUtil.dotParams(false));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        int duration = Math.max(1, v.getInt("durationTicks", 160));
        // Blades per ring are held to 1 through 8, so there are at most 16 props and 64 pair
        // checks per tick.
        int perRing = Math.max(1, Math.min(8, v.getInt("bladesPerRing", 3)));
        List<SpellVisualProp> props = new ArrayList<>();
        // Props are stored ring A first: indices 0 to perRing-1 belong to ring A and perRing
        // onward to ring B, and tick relies on this order when placing them.
        for (int i = 0; i < perRing * 2; i++) {
            props.add(SpellVisualProp.spawn(level, caster.m_20182_(), v, "mainVisual", "minecraft:iron_sword", duration + 5));
        }
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:item.trident.riptide_1", 1f, 1.4f);
        tick(level, caster, v, props, perRing, new HashMap<>(), 0, duration);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues v, List<SpellVisualProp> props, int perRing,
                      Map<UUID, Integer> lastHit, int elapsed, int duration) {
        // The props are removed only here, once the caster check fails or elapsed reaches
        // duration.
        if (!caster.m_6084_() || elapsed >= duration) {
            props.forEach(SpellVisualProp::m_146870_);
            return;
        }
        // Radius and spin are read from v on every tick rather than once at cast.
        double radius = v.getFloat("radius", 3f);
        double speed = v.getFloat("spinSpeed", 0.15f);
        Vec3 center = caster.m_20182_().m_82520_(0, 1.0, 0);
        List<Vec3> ringA = new ArrayList<>();
        List<Vec3> ringB = new ArrayList<>();
        for (int i = 0; i < perRing; i++) {
            // Ring A turns forward and ring B backward at the same rate, and ring B is offset by
            // half a blade spacing, π / perRing, so its blades start between ring A's. With 3
            // blades and spin 0.15, blade 0 of each ring starts π/3 apart and closes at 0.3
            // radians per tick, meeting near tick 3.5.
            double angleA = elapsed * speed + i * Math.PI * 2.0 / perRing;
            double angleB = -elapsed * speed + i * Math.PI * 2.0 / perRing + Math.PI / perRing;
            // The rings sit 0.2 above and below the center, so paired blades are never closer than
            // 0.4, even when aligned.
            Vec3 pointA = center.m_82520_(Math.cos(angleA) * radius, 0.2, Math.sin(angleA) * radius);
            Vec3 pointB = center.m_82520_(Math.cos(angleB) * radius, -0.2, Math.sin(angleB) * radius);
            ringA.add(pointA);
            ringB.add(pointB);
            // Each prop faces along its direction of travel: the tangent of increasing angle for
            // ring A and of decreasing angle for ring B.
            props.get(i).place(pointA, new Vec3(-Math.sin(angleA), 0, Math.cos(angleA)));
            props.get(perRing + i).place(pointB, new Vec3(Math.sin(angleB), 0, -Math.cos(angleB)));
        }
        String school = v.getString("school", "irons_spellbooks:evocation");
        float damage = v.getFloat("damage", 3f);
        List<Vec3> crossings = new ArrayList<>();
        for (Vec3 pointA : ringA) {
            for (Vec3 pointB : ringB) {
                // With radius 3 and the 0.4 height gap, a pair counts as crossing only while their
                // angular gap is under about 0.31 radians. At the default relative spin of 0.3
                // radians per tick, that is roughly one tick.
                if (pointA.m_82554_(pointB) < 1.0) crossings.add(pointA.m_165921_(pointB, 0.5));
            }
        }
        for (Vec3 crossing : crossings) {
            SpellParticles.send(level, ParticleTypes.f_123756_, crossing.f_82479_, crossing.f_82480_, crossing.f_82481_, 2, 0.1, 0.1, 0.1, 0);
            SpellParticles.send(level, ParticleTypes.f_123797_, crossing.f_82479_, crossing.f_82480_, crossing.f_82481_, 6, 0.2, 0.2, 0.2, 0.2);
        }
        List<Vec3> blades = new ArrayList<>(ringA);
        blades.addAll(ringB);
        // A target near several blades in one tick is damaged once, because its lastHit entry is
        // set to the current elapsed before the next blade is checked.
        for (Vec3 bladePos : blades) {
            for (LivingEntity target : DrawnSpellUtil.enemiesNear(level, caster, bladePos, 1.0)) {
                Integer lastTick = lastHit.get(target.m_20148_());
                // Each target takes at most one hit per 8 ticks, tracked by UUID across the whole
                // cast.
                if (lastTick != null && elapsed - lastTick < 8) continue;
                // The crossing test measures from one block above the target's position with a 1.8
                // radius, wider than the 1.0 used to find targets near a blade. With defaults a
                // crossing hit deals 3 × 3 = 9 instead of 3.
                boolean atCrossing = crossings.stream()
                        .anyMatch(crossing -> crossing.m_82554_(target.m_20182_().m_82520_(0, 1.0, 0)) < 1.8);
                lastHit.put(target.m_20148_(), elapsed);
                target.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, target, atCrossing ? damage * v.getFloat("crossMultiplier", 3f) : damage, school, v);
            }
        }
        // The grind sound needs at least one crossing on a tick whose elapsed count is a multiple
        // of 4.
        if (!crossings.isEmpty() && elapsed % 4 == 0) {
            SpellMakerUtil.playSoundId(level, center, "minecraft:block.grindstone.use", 0.5f, 1.4f);
        }
        DelayedTaskScheduler.schedule(() -> tick(level, caster, v, props, perRing, lastHit, elapsed + 1, duration), 1);
    }
}
