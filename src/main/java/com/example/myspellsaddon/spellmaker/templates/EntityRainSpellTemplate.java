/*
 * Rains entities onto a ground point fixed at cast time, driven by a tick method that reschedules
 * itself one tick later until the duration ends or the caster fails the m_6084_ check. Each call
 * adds the per-second rate divided by 20 to a fractional budget. It spawns one entity at a random
 * point inside the rain disc for every whole unit, then passes the leftover fraction on to the
 * next call. Clouds are drawn every fifth tick above the area.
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

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Rains an entity down on the target area over a set number of ticks. Entities spawn above the
 * area and fall; the effect stops early if the caster dies.
 */
public class EntityRainSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "entity_rain";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.DISASTERS;
    }

    @Override
    public String displayName() {
        return "Entity Rain";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                EntitySpellUtil.entityParam("minecraft:arrow", "Falling Entity"),
                ParamDef.particleParam("particle", "minecraft:cloud", "Cloud Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 24f, "Range"),
                ParamDef.floatParam("radius", 5f, "Rain Radius"),
                ParamDef.floatParam("height", 14f, "Drop Height"),
                ParamDef.intParam("perSecond", 8, "Entities per Second"),
                ParamDef.intParam("durationTicks", 60, "Duration (ticks)"),
                ParamDef.floatParam("fallSpeed", 1.5f, "Fall Speed")));
        p.addAll(EntitySpellUtil.spawnParams());
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:cloud"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 center = DrawnSpellUtil.enemyGroundPoint(level, caster, values.getFloat("range", 24f));
        SpellMakerUtil.playSoundId(level, center, "minecraft:weather.rain.above", 1.5f, 0.8f);
        // The chain begins at elapsed 0 with an empty budget, and the duration is at least 1 tick.
        tick(level, caster, values, center, 0, Math.max(1, values.getInt("durationTicks", 60)), 0);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center,
                      int elapsed, int duration, double dropBudget) {
        if (elapsed >= duration || !caster.m_6084_()) return;
        // radius and height are reread from values on every tick, with floors of 0.5 and 3.
        double radius = Math.max(0.5f, values.getFloat("radius", 5f));
        double height = Math.max(3f, values.getFloat("height", 14f));

        // Accrue per-tick drops from the per-second rate, spawning whole entities as they fill.
        dropBudget += Math.max(1, values.getInt("perSecond", 8)) / 20.0;
        ParticleOptions cloud = SpellFx.particle(values, "particle", "minecraft:cloud",
                ParticleTypes.f_123796_);
        // Clouds appear at elapsed 0, 5, 10 and so on, at the drop height above center.
        if (elapsed % 5 == 0) {
            SpellParticles.send(level, cloud, center.f_82479_, center.f_82480_ + height, center.f_82481_,
                    8, radius * 0.5, 0.2, radius * 0.5, 0.0);
        }
        String school = values.getString("school", "irons_spellbooks:evocation");
        // At 8 per second the budget grows by 0.4 per tick, so 0.4, 0.8 and then 1.2 spawns one
        // drop and leaves 0.2, giving two drops every five ticks; rates above 20 spawn several
        // drops per tick through this loop.
        while (dropBudget >= 1.0) {
            dropBudget -= 1.0;
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            // Square-rooting the random value spreads drops evenly over the disc rather than
            // crowding its centre.
            double dist = radius * Math.sqrt(level.f_46441_.m_188500_());
            Vec3 spawn = center.m_82520_(Math.cos(angle) * dist, height, Math.sin(angle) * dist);
            // Horizontal drift is random within plus or minus 0.05, and the downward speed is at
            // least 0.1.
            Vec3 fall = new Vec3((level.f_46441_.m_188500_() - 0.5) * 0.1,
                    -Math.max(0.1f, values.getFloat("fallSpeed", 1.5f)),
                    (level.f_46441_.m_188500_() - 0.5) * 0.1);
            // Lightning bolts are placed on the ground below the drop point instead.
            String entityType = values.getString("entityType", "");
            // The check reads the raw entityType value, so it matches only that exact id.
            if ("minecraft:lightning_bolt".equals(entityType)) {
                spawn = SpellMakerUtil.groundSnap(level, caster, spawn.m_82492_(0, height, 0));
            }
            EntitySpellUtil.spawn(level, caster, values, "minecraft:arrow", spawn, fall, school);
        }
        // The lambda needs a final copy, and carrying the fraction forward keeps the average rate
        // exact when it is not a whole number per tick.
        final double carry = dropBudget;
        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, center, elapsed + 1, duration, carry), 1);
    }
}
