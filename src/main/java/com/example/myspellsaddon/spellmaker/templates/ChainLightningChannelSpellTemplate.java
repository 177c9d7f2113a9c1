/*
 * Channels chained lightning over time. cast clamps the duration and starts channelTick, which
 * schedules itself one tick later through DelayedTaskScheduler and calls fireChain every
 * tickInterval ticks. fireChain strikes the entity nearest the caster within initialRadius, then
 * hops to the closest unstruck entity within chainRadius of the previous target, for up to
 * chainCount strikes. The channel stops when the caster fails m_6084_ or the duration runs out.
 * Each chain starts a fresh struck set, so an entity can be hit again by later chains.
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

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class ChainLightningChannelSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on channelTicks; the label built in params shows the same value.
     */
    private static final int MAX_CHANNEL_TICKS = 200;

    @Override
    public String id() {
        return "chain_lightning_channel";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.CHANNELING;
    }

    @Override
    public String displayName() {
        return "Chain Lightning Channel";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:electric_spark", "Chain Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at " + MAX_CHANNEL_TICKS + ")"),
                ParamDef.intParam("tickInterval", 15, "Ticks Between Each Chain"),
                ParamDef.floatParam("initialRadius", 8.0F, "Initial Target Search Radius Around the Caster"),
                ParamDef.intParam("chainCount", 3, "Max Jumps Per Chain"),
                ParamDef.floatParam("chainRadius", 5.0F, "Jump Radius From the Previous Target"),
                ParamDef.floatParam("damagePerJump", 3.0F, "Damage Per Jump")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // Clamps the duration into 1..200, so a setting of 300 channels for 200 ticks and 0
        // channels for one tick.
        int channelTicks = Math.min(MAX_CHANNEL_TICKS, Math.max(1, params.getInt("channelTicks", 100)));
        // The first step runs at tick 0, so the first chain fires immediately on cast.
        channelTick(level, caster, params, 0, channelTicks);
    }

    private void channelTick(ServerLevel level, LivingEntity caster, ParamValues params, int tick, int channelTicks) {
        // A caster failing m_6084_ cancels the rest of the channel, since no further step is
        // scheduled.
        if (!caster.m_6084_() || tick >= channelTicks) return;
        // Read again on every tick and floored at 1, so the modulo below never divides by zero.
        int tickInterval = Math.max(1, params.getInt("tickInterval", 15));
        // With 100 ticks and an interval of 15, chains fire at ticks 0, 15, 30, 45, 60, 75 and 90,
        // seven in all.
        if (tick % tickInterval == 0) {
            fireChain(level, caster, params);
        }
        DelayedTaskScheduler.schedule(() -> channelTick(level, caster, params, tick + 1, channelTicks), 1);
    }

    private void fireChain(ServerLevel level, LivingEntity caster, ParamValues params) {
        float initialRadius = params.getFloat("initialRadius", 8.0F);
        float chainRadius = params.getFloat("chainRadius", 5.0F);
        int chainCount = Math.max(1, params.getInt("chainCount", 3));
        float dmg = params.getFloat("damagePerJump", 3.0F);
        String school = params.getString("school", "irons_spellbooks:lightning");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:electric_spark"));
        // Local to one chain; it keeps that chain from revisiting an entity.
        Set<LivingEntity> struck = new HashSet<>();
        // The first target is searched around the caster within initialRadius; null ends the chain
        // without damage or particles.
        LivingEntity current = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(), initialRadius, caster);
        // The first arc starts at the caster's m_146892_ point; later arcs start where the
        // previous one ended.
        Vec3 from = caster.m_146892_();
        int jumps = 0;
        while (current != null && jumps < chainCount) {
            // Each struck entity takes the same damagePerJump, with no falloff between hops.
            SpellMakerUtil.applyDamage(level, caster, caster, current, dmg, school, params);
            struck.add(current);
            if (particle != null) {
                SpellMakerUtil.spawnParticleLine(level, particle, from, current.m_20182_().m_82520_(0, current.m_20206_() * 0.5, 0), 6);
            }
            // The arc endpoint, the target's position raised by half of m_20206_, becomes the
            // start of the next arc.
            from = current.m_20182_().m_82520_(0, current.m_20206_() * 0.5, 0);
            jumps++;
            // Next hop: the closest not-yet-struck entity around the current target.
            LivingEntity next = null;
            double bestDist = Double.MAX_VALUE;
            // Passing the caster here, as in the first lookup, keeps the caster out of the
            // candidates.
            List<LivingEntity> nearby = SpellMakerUtil.gatherInRadius(level, current.m_20182_(), chainRadius, caster);
            for (LivingEntity candidate : nearby) {
                // The current target is already in struck, so it cannot be chosen as its own next
                // hop.
                if (struck.contains(candidate)) continue;
                double d = candidate.m_20182_().m_82557_(current.m_20182_());
                if (d < bestDist) {
                    bestDist = d;
                    next = candidate;
                }
            }
            current = next;
        }
    }
}
