/*
 * Fires a salvo of lobbed entities at one ground point chosen when the spell is cast. cast clamps
 * the shot count and schedules one lob per shot at evenly spaced delays. Each lob rechecks the
 * caster, scatters its own landing point around the shared target, and solves a launch velocity
 * for the requested flight time. It then spawns the entity with that velocity and sets the fuse
 * when the result is primed TNT.
 */
package com.example.myspellsaddon.spellmaker.templates;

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
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.phys.Vec3;

/**
 * Arcing long-range launcher: repeatedly lobs an entity in a high arc toward the targeted ground
 * point, several rounds against the same location with some scatter. TNT is the default entity;
 * its fuse can be set separately.
 */
public class EntityMortarSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "entity_mortar";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.EXPLOSIVES;
    }

    @Override
    public String displayName() {
        return "Entity Mortar";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                EntitySpellUtil.entityParam("minecraft:tnt", "Lobbed Entity"),
                ParamDef.particleParam("particle", "minecraft:smoke", "Launch Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("range", 28f, "Range"),
                ParamDef.intParam("shots", 4, "Shots"),
                ParamDef.intParam("shotInterval", 5, "Ticks Between Shots"),
                ParamDef.floatParam("scatter", 3f, "Scatter"),
                ParamDef.intParam("flightTicks", 30, "Flight Time (ticks)"),
                ParamDef.intParam("tntFuse", 32, "TNT Fuse (ticks, if TNT)")));
        p.addAll(EntitySpellUtil.spawnParams());
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:smoke"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 target = DrawnSpellUtil.enemyGroundPoint(level, caster, values.getFloat("range", 28f));
        // There are between 1 and 20 shots; shot i is scheduled at i * interval, so the first
        // fires immediately and an interval of 0 fires them all together.
        int shots = Math.max(1, Math.min(20, values.getInt("shots", 4)));
        int interval = Math.max(0, values.getInt("shotInterval", 5));
        for (int i = 0; i < shots; i++) {
            DelayedTaskScheduler.schedule(() -> lob(level, caster, values, target), i * interval);
        }
    }

    private void lob(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 target) {
        // Delayed shots are dropped once caster.m_6084_() turns false.
        if (!caster.m_6084_()) return;
        double scatter = Math.max(0f, values.getFloat("scatter", 3f));
        double angle = level.f_46441_.m_188500_() * Math.PI * 2;
        // Taking the square root of the random value spreads landings evenly over the scatter disc
        // instead of bunching them at its centre.
        double dist = scatter * Math.sqrt(level.f_46441_.m_188500_());
        Vec3 landing = target.m_82520_(Math.cos(angle) * dist, 0, Math.sin(angle) * dist);

        Vec3 origin = caster.m_20182_().m_82520_(0, caster.m_20206_() + 0.3, 0);
        int flight = Math.max(5, values.getInt("flightTicks", 30));
        double drag = 0.98;
        // Solve velocities so the arc lands on target after the flight duration, assuming a drag
        // of 0.98 per tick and a gravity pull of 0.04 per tick.
        double ticksFactor = (1.0 - Math.pow(drag, flight)) / (1.0 - drag);
        double vx = (landing.f_82479_ - origin.f_82479_) / ticksFactor;
        double vz = (landing.f_82481_ - origin.f_82481_) / ticksFactor;
        double gravitySum = 0;
        // Each term is the distance lost to one tick's 0.04 pull as it carries through the
        // remaining drag-decayed ticks. Adding this total to the height difference lets vy cancel
        // the fall, so the arc ends at the landing height.
        for (int t = 0; t < flight; t++) {
            gravitySum += 0.04 * (1.0 - Math.pow(drag, flight - t)) / (1.0 - drag);
        }
        double vy = ((landing.f_82480_ - origin.f_82480_) + gravitySum) / ticksFactor;

        net.minecraft.world.entity.Entity lobbed = EntitySpellUtil.spawn(level, caster, values,
                "minecraft:tnt", origin, new Vec3(vx, vy, vz),
                values.getString("school", "irons_spellbooks:fire"));
        // Only a PrimedTnt gets its fuse set, with tntFuse kept at 1 or more; other entities keep
        // their own behaviour.
        if (lobbed instanceof PrimedTnt tnt) tnt.m_32085_(Math.max(1, values.getInt("tntFuse", 32)));

        // Smoke and the launch sound play at the origin for every shot, not once per cast.
        SpellParticles.send(level, SpellFx.particle(values, "particle", "minecraft:smoke",
                ParticleTypes.f_123762_), origin.f_82479_, origin.f_82480_, origin.f_82481_,
                6, 0.2, 0.2, 0.2, 0.02);
        SpellMakerUtil.playSoundId(level, origin, "minecraft:entity.firework_rocket.launch", 1.2f, 0.6f);
    }
}
