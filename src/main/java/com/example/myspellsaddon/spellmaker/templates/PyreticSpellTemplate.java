/*
 * Pyretic / Biting Cold spell template: the cast records each entity within radius of the caster
 * with its position, plays a sound chosen by mode, and then runs checkTick once per tick for
 * durationTicks calls. The map from entity to reference position is shared by all calls. Every
 * checkIntervalTicks, each entity's movement since its reference is compared to moveThreshold, and
 * those that fail take damage: moving ones in the default mode, still ones when punishStillness is
 * set. Only entities found at cast time are tracked.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Afflicts every nearby enemy for a duration. Enemies that move take damage (pyretic mode);
 * enemies that stand still take damage instead (punishStillness toggle).
 */
public class PyreticSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "pyretic"; }
    @Override public TemplateCategory category() { return TemplateCategory.BOSS; }
    @Override public String displayName() { return "Pyretic / Biting Cold"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:flame", "Afflicted Particle (Pyretic)"),
                ParamDef.particleParam("coldParticle", "minecraft:snowflake", "Afflicted Particle (Biting Cold)"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.boolParam("punishStillness", false, "Biting Cold Mode (hurt when standing still)"),
                ParamDef.floatParam("radius", 12f, "Affliction Radius Around the Caster"),
                ParamDef.intParam("durationTicks", 120, "Affliction Duration (ticks)"),
                ParamDef.intParam("checkIntervalTicks", 5, "Ticks Between Movement Checks"),
                ParamDef.floatParam("moveThreshold", 0.3f, "Distance Per Check That Counts as Moving"),
                ParamDef.floatParam("damagePerCheck", 3f, "Damage Per Failed Check")));
        // Besides its own parameters, the template adds the shared damage-over-time set, one
        // particle slot and the spell-only set.
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:flame"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        float radius = params.getFloat("radius", 12f);
        // Keyed by entity object; the value is the position that movement is measured from, which
        // starts as the position at cast.
        Map<LivingEntity, net.minecraft.world.phys.Vec3> afflicted = new HashMap<>();

        for (LivingEntity t : SpellMakerUtil.gatherInRadius(level, caster.m_20182_(), radius, caster)) {
            afflicted.put(t, t.m_20182_());
        }
        if (afflicted.isEmpty()) return;

        boolean punishStillness = params.getBoolean("punishStillness", false);
        SpellMakerUtil.playSoundId(level, caster.m_20182_(),
                punishStillness ? "minecraft:block.powder_snow.step" : "minecraft:item.firecharge.use",
                1.2f, 0.8f);

        checkTick(level, caster, params, afflicted, 0, Math.max(1, params.getInt("durationTicks", 120)));
    }

    private void checkTick(ServerLevel level, LivingEntity caster, ParamValues params,
                           Map<LivingEntity, net.minecraft.world.phys.Vec3> afflicted, int tick, int total) {
        // Drop dead/removed entities.
        afflicted.keySet().removeIf(e -> !e.m_6084_());
        // Pruning happens before this test, so the empty check sees only entities that passed
        // m_6084_; the loop ends when the caster fails that check, time runs out, or no target is
        // left.
        if (!caster.m_6084_() || tick >= total || afflicted.isEmpty()) return;

        // The mode is re-read from params on each tick rather than carried over from cast.
        boolean punishStillness = params.getBoolean("punishStillness", false);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(punishStillness
                ? params.getResourceLocation("coldParticle", "minecraft:snowflake")
                : params.getResourceLocation("particle", "minecraft:flame"));
        int checkInterval = Math.max(1, params.getInt("checkIntervalTicks", 5));
        float moveThreshold = params.getFloat("moveThreshold", 0.3f);
        float damagePerCheck = params.getFloat("damagePerCheck", 3f);
        String school = params.getString("school", "irons_spellbooks:fire");

        for (Map.Entry<LivingEntity, net.minecraft.world.phys.Vec3> entry : afflicted.entrySet()) {
            LivingEntity entity = entry.getKey();

            // Ambient particles are sent only on every third tick.
            if (particle != null && tick % 3 == 0) {
                SpellParticles.send(level, particle, entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.5,
                        entity.m_20189_(), 2, entity.m_20205_() * 0.4, entity.m_20206_() * 0.3,
                        entity.m_20205_() * 0.4, 0.01);
            }

            // Checks skip tick 0 and run every checkInterval ticks: 120 ticks at interval 5 gives
            // checks on ticks 5 through 115, 23 in all.
            if (tick > 0 && tick % checkInterval == 0) {
                double moved = entity.m_20182_().m_82554_(entry.getValue());
                // The threshold covers a whole interval, not one tick: at 0.3, moving 0.5 between
                // checks hurts in pyretic mode and is harmless in cold mode; exactly 0.3 counts as
                // standing still.
                boolean failsCheck = punishStillness ? moved <= moveThreshold : moved > moveThreshold;
                if (failsCheck) {
                    SpellMakerUtil.applyDamage(level, caster, caster, entity, damagePerCheck, school, params);
                    if (particle != null) {
                        SpellMakerUtil.sendParticleBurst(level, entity.m_20185_(), entity.m_20186_() + 1, entity.m_20189_(),
                                params, particle);
                    }
                }
                // The reference moves to the current position only on check ticks, whether or not
                // damage was dealt, so each check measures exactly one interval.
                entry.setValue(entity.m_20182_());
            }
        }

        DelayedTaskScheduler.schedule(() ->
                checkTick(level, caster, params, afflicted, tick + 1, total), 1);
    }
}
