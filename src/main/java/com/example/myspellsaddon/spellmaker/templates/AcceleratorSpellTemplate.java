/*
 * Fires a bolt that advances one segment per scheduled tick, speeding up with distance and hitting
 * harder as it speeds up. cast() starts travel() from the m_146892_ point along the normalized
 * m_20154_ direction, with distance 0 and an empty struck set. Each travel() call moves the bolt
 * by its current speed, draws particles, damages entities along that segment, then reschedules
 * itself one tick later. The struck set is shared by every call of one bolt.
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class AcceleratorSpellTemplate implements SpellMakerTemplate {
    /**
     * This caps the scheduled steps per bolt: with both speeds at 0.05, 200 steps cover only 10
     * blocks of a 30-block range.
     */
    private static final int MAX_STEPS = 200;

    @Override public String id() { return "accelerator"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Accelerator"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:electric_spark", "Bolt Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("baseDamage", 5.0f, "Damage at Start Speed"),
                ParamDef.floatParam("maxDamageMultiplier", 3.0f, "Damage Multiplier at Full Speed"),
                ParamDef.floatParam("range", 30.0f, "Bolt Range"),
                ParamDef.floatParam("startSpeed", 0.4f, "Speed at Launch (blocks/tick)"),
                ParamDef.floatParam("endSpeed", 2.2f, "Speed at Max Range (blocks/tick)"),
                ParamDef.floatParam("boltThickness", 0.4f, "Bolt Collision Thickness"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues originalValues) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, originalValues)) return;
        travel(level, entity, originalValues, entity.m_146892_(),
                entity.m_20154_().m_82541_(), 0.0, 0, new HashSet<>());
    }

    private void travel(ServerLevel level, LivingEntity caster, ParamValues values,
                        Vec3 origin, Vec3 direction, double distance, int steps, Set<UUID> struck) {
        if (!caster.m_6084_() || steps >= MAX_STEPS) return;
        float range = values.getFloat("range", 30.0f);
        if (distance >= range) return;

        float startSpeed = java.lang.Math.max(0.05f, values.getFloat("startSpeed", 0.4f));
        // endSpeed is raised to at least startSpeed, so the bolt never slows down.
        float endSpeed = java.lang.Math.max(startSpeed, values.getFloat("endSpeed", 2.2f));
        float t = (float) java.lang.Math.min(1.0, distance / range);
        // Speed grows with the square of the fraction travelled: at 15 of 30 blocks with the
        // defaults, t=0.5 gives 0.4 + 1.8 × 0.25 = 0.85 blocks per tick.
        float speed = startSpeed + (endSpeed - startSpeed) * (t * t);

        float damageMultiplier = values.getFloat("maxDamageMultiplier", 3.0f);
        // Damage scales from baseDamage at startSpeed to baseDamage × maxDamageMultiplier at
        // endSpeed. At 0.85 the ratio is 0.45 / 1.8 = 0.25, so 5 × (1 + 2 × 0.25) = 7.5. The 0.001
        // floor keeps equal speeds from dividing by zero, which leaves damage at baseDamage.
        float damage = values.getFloat("baseDamage", 5.0f)
                * (1.0f + (damageMultiplier - 1.0f) * ((speed - startSpeed) / java.lang.Math.max(0.001f, endSpeed - startSpeed)));
        float thickness = values.getFloat("boltThickness", 0.4f);
        String school = values.getString("school", "irons_spellbooks:evocation");

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:electric_spark"));

        double nextDistance = java.lang.Math.min(range, distance + speed);
        // Both endpoints come from the fixed origin and direction, so the caster moving after the
        // cast does not bend the bolt.
        Vec3 from = origin.m_82549_(direction.m_82490_(distance));
        Vec3 to = origin.m_82549_(direction.m_82490_(nextDistance));
        if (particle != null) {
            // Particle count grows with speed: 0.85 gives 2 and 2.2 gives 4.
            SpellMakerUtil.spawnParticleLine(level, particle, from, to, java.lang.Math.max(2, (int) speed + 2));
        }
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness)) {
            // Set.add returns false for a UUID already struck, so each entity takes damage at most
            // once per bolt, even across overlapping segments.
            if (struck.add(target.m_20148_())) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            }
        }

        DelayedTaskScheduler.schedule(
                () -> travel(level, caster, values, origin, direction, nextDistance, steps + 1, struck), 1);
    }
}
