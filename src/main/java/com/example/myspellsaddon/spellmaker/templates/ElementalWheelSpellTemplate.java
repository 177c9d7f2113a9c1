/*
 * Fires a bolt that moves one segment per tick from the caster's eye along a direction fixed at
 * cast, and travel schedules itself through DelayedTaskScheduler until the distance reaches range.
 * The step count selects an entry in two parallel nine-entry tables, giving both the damage school
 * and the particle, so the element changes every cyclePeriodTicks steps. One set of UUIDs is
 * shared by all steps, so each entity is damaged at most once per bolt.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** A bolt whose element rotates (cyclePeriodTicks) as it travels outward (speed). */
public class ElementalWheelSpellTemplate implements SpellMakerTemplate
{
    /**
     * Parallel to PARTICLES: one index picks a school here and its particle there, so both arrays
     * must keep the same length and order.
     */
    private static final String[] SCHOOLS = {
            "irons_spellbooks:fire", "irons_spellbooks:ice", "irons_spellbooks:lightning",
            "irons_spellbooks:holy", "irons_spellbooks:ender", "irons_spellbooks:blood",
            "irons_spellbooks:evocation", "irons_spellbooks:nature", "irons_spellbooks:eldritch"
    };
    private static final String[] PARTICLES = {
            "minecraft:flame", "minecraft:snowflake", "minecraft:electric_spark", "minecraft:end_rod",
            "minecraft:portal", "minecraft:dust_color_transition", "minecraft:witch", "minecraft:spore_blossom_air",
            "minecraft:soul_fire_flame"
    };

    @Override public String id() { return "elemental_wheel"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Elemental Wheel"; }

    @Override
    public List<ParamDef> params()
    {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.floatParam("damage", 8F, "Damage on Impact"),
                ParamDef.floatParam("range", 24F, "Bolt Range"),
                ParamDef.floatParam("speed", 1.2F, "Bolt Speed (blocks/tick)"),
                ParamDef.intParam("cyclePeriodTicks", 3, "Ticks Between Element Changes"),
                ParamDef.floatParam("boltThickness", 0.4F, "Bolt Collision Thickness"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params)
    {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // Origin and normalized direction are captured once, so the bolt does not follow later
        // changes to the caster's aim.
        travel(level, caster, params, caster.m_146892_(), caster.m_20154_().m_82541_(), 0D, 0, new HashSet<>());
    }

    private void travel(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 origin, Vec3 dir, double dist, int step, Set<UUID> hit)
    {
        if (!caster.m_6084_()) return;
        float range = params.getFloat("range", 24F);
        // The steps end here once the previous segment reached range; a range of zero or less
        // draws nothing.
        if (dist >= range) return;
        // Speed is floored at 0.05 blocks per tick, so each step moves forward and the bolt always
        // reaches range in the end.
        float speed = Math.max(0.05F, params.getFloat("speed", 1.2F));
        int cyclePeriod = Math.max(1, params.getInt("cyclePeriodTicks", 3));
        float thickness = params.getFloat("boltThickness", 0.4F);
        // With period 3, steps 0 to 2 use index 0 and steps 3 to 5 use index 1; step 27 wraps back
        // to index 0 after all nine elements.
        int idx = (step / cyclePeriod) % SCHOOLS.length;
        String school = SCHOOLS[idx];
        // Capping at range shortens the last segment: with range 24 and speed 5 the segments end
        // at 5, 10, 15, 20 and then 24.
        double next = Math.min(range, dist + speed);
        Vec3 segStart = origin.m_82549_(dir.m_82490_(dist));
        Vec3 segEnd = origin.m_82549_(dir.m_82490_(next));
        ParticleOptions particle = SpellMakerUtil.resolveParticle(ResourceLocation.m_135820_(PARTICLES[idx]));
        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, segStart, segEnd, 4);
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, segStart, segEnd, caster, thickness))
        {
            // Set.add returns false for a UUID already present, so an entity crossed by several
            // segments takes damage only on the first.
            if (hit.add(target.m_20148_()))
            {
                SpellMakerUtil.applyDamage(level, caster, caster, target, params.getFloat("damage", 8F), school, params);
            }
        }
        // One tick per segment; the capped end becomes the next start distance, and step moves the
        // element cycle on.
        DelayedTaskScheduler.schedule(() -> travel(level, caster, params, origin, dir, next, step + 1, hit), 1);
    }
}
