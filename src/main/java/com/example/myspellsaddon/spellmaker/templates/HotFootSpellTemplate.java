/*
 * Makes a heated ground zone at the targeted ground point that burns entities for standing still
 * inside it. cast starts a self-rescheduling tick that runs once per tick until elapsed reaches
 * durationTicks. Two maps created in cast are shared by every tick of that cast: lastPositions
 * holds each entity's position on the previous tick, and stillTicks counts its consecutive still
 * ticks. Entities that keep moving are never burned, and burns grow stronger the longer an entity
 * stays still.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class HotFootSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "hot_foot";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.GROUND_EFFECTS;
    }

    @Override
    public String displayName() {
        return "Hot Foot";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> all = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:small_flame", "Heat Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("range", 24f, "Range"),
                ParamDef.floatParam("radius", 7f, "Radius"),
                ParamDef.intParam("durationTicks", 240, "Duration (ticks)"),
                ParamDef.intParam("graceTicks", 10, "Ticks Standing Still Before Burning"),
                ParamDef.floatParam("burnDamage", 1.5f, "Burn Damage (every half second, grows the longer they stay)")
        ));
        all.addAll(SpellMakerUtil.dotParams(false));
        all.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:small_flame"));
        all.addAll(SpellMakerUtil.spellOnlyParams());
        return all;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 center = DrawnSpellUtil.enemyGroundPoint(level, caster, values.getFloat("range", 24f));
        SpellMakerUtil.playSoundId(level, center, "minecraft:block.fire.ambient", 1.4f, 0.8f);
        // Starts at elapsed 0 with fresh maps, so separate casts never share stillness state.
        // durationTicks is floored at 1.
        tick(level, caster, values, center, new HashMap<>(), new HashMap<>(), 0, Math.max(1, values.getInt("durationTicks", 240)));
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center,
                      Map<LivingEntity, Vec3> lastPositions, Map<LivingEntity, Integer> stillTicks,
                      int elapsed, int duration) {
        // The zone ends simply by not rescheduling once elapsed reaches duration.
        if (elapsed >= duration) {
            return;
        }
        float radius = values.getFloat("radius", 7f);
        ParticleOptions particle = SpellFx.particle(values, "particle", "minecraft:small_flame", ParticleTypes.f_175834_);
        // Ambient heat particles are sent only every 4th tick, 10 per burst.
        if (elapsed % 4 == 0) {
            for (int sample = 0; sample < 10; sample++) {
                double angle = level.f_46441_.m_188500_() * Math.PI * 2;
                // Taking the square root of the random value spreads the samples evenly over the
                // disc's area instead of bunching them near the center.
                double distance = Math.sqrt(level.f_46441_.m_188500_()) * radius;
                SpellParticles.send(level, particle,
                        center.f_82479_ + Math.cos(angle) * distance, center.f_82480_ + 0.1, center.f_82481_ + Math.sin(angle) * distance,
                        1, 0.0, 0.02, 0.0, 0.0);
            }
        }
        int grace = Math.max(0, values.getInt("graceTicks", 10));
        for (LivingEntity candidate : DrawnSpellUtil.enemiesNear(level, caster, center, radius)) {
            // put returns the position stored on the previous tick and records the current one in
            // the same step. Entries persist for the whole cast, so an entity that leaves and
            // re-enters is compared with its last in-radius position.
            Vec3 previous = lastPositions.put(candidate, candidate.m_20182_());
            // Only horizontal movement counts: a step below 0.03 since the last tick is treated as
            // standing still, and an entity's first tick in the zone never counts as still.
            boolean still = previous != null
                    && new Vec3(candidate.m_20185_() - previous.f_82479_, 0.0,
                            candidate.m_20189_() - previous.f_82481_).m_82553_() < 0.03;
            // merge increments the stored counter. Any movement resets it to 0, so stillness must
            // be unbroken.
            int stillFor = still ? stillTicks.merge(candidate, 1, Integer::sum) : 0;
            if (!still) {
                stillTicks.put(candidate, 0);
            }
            // Burns start after grace and then repeat every 10 still ticks. With grace 10 they
            // land at stillFor 20, 30, 40 and so on.
            if (stillFor > grace && (stillFor - grace) % 10 == 0) {
                // The multiplier is 1 + (stillFor - grace) / 20. With the default 1.5 base and
                // grace 10, the burns at stillFor 20, 30 and 40 deal 2.25, 3.0 and 3.75.
                float damage = values.getFloat("burnDamage", 1.5f) * (1f + (stillFor - grace) / 20f);
                candidate.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, candidate, damage,
                        values.getString("school", "irons_spellbooks:fire"), values);
                SpellParticles.send(level, ParticleTypes.f_123744_,
                        candidate.m_20185_(), candidate.m_20186_() + 0.1, candidate.m_20189_(), 8, 0.3, 0.1, 0.3, 0.02);
                SpellMakerUtil.playSoundId(level, candidate.m_20182_(), "minecraft:entity.generic.burn", 0.6f, 1.2f);
            }
        }
        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, center,
                lastPositions, stillTicks, elapsed + 1, duration), 1);
    }
}
