/*
 * Pulses healing by scheduling itself one tick at a time through DelayedTaskScheduler. cast clamps
 * the duration and starts wellTick at tick 0. Each wellTick checks its stop conditions, sends a
 * particle burst every 5th tick, heals Player entities in a box every tickInterval ticks, then
 * schedules the following tick. All state travels in the arguments, so each cast runs its own
 * independent chain.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

// Channel that pulses healing to players around the caster on a repeating tick, for up
// to 200 ticks. The loop stops early if the caster dies.
public class HealingWellChannelSpellTemplate implements SpellMakerTemplate {

    private static final int MAX_CHANNEL_TICKS = 200; // 10 seconds, the cap

    @Override
    public String id() {
        return "healing_well_channel";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.CHANNELING;
    }

    @Override
    public String displayName() {
        return "Healing Well Channel";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:heart", "Well Particle"),
                ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at 200)"),
            ParamDef.intParam("tickInterval", 20, "Ticks Between Each Heal Pulse"),
            ParamDef.floatParam("radius", 5.0f, "Heal Radius Around the Caster"),
            ParamDef.floatParam("healPerPulse", 1.0f, "Healing Per Pulse")
        ));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:heart"));
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // Clamps the duration into 1..200: 500 becomes 200 and 0 becomes 1.
        int channelTicks = Math.min(MAX_CHANNEL_TICKS, Math.max(1, params.getInt("channelTicks", 100)));
        wellTick(level, caster, params, 0, channelTicks);
    }

    /**
     * Runs for ticks 0 through channelTicks - 1; parameters and the particle are re-read on every
     * tick.
     */
    private void wellTick(ServerLevel level, LivingEntity caster, ParamValues params, int tick, int channelTicks) {
        if (!caster.m_6084_() || tick >= channelTicks) {
            return; // caster died mid-channel, or the full duration elapsed
        }
        float radius = params.getFloat("radius", 5.0f);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:heart"));

        // Bursts fire on ticks 0, 5, 10 and so on.
        if (particle != null && tick % 5 == 0) {
            SpellMakerUtil.sendParticleBurst(level, caster.m_20185_(), caster.m_20186_() + 0.5D, caster.m_20189_(), params, particle);
        }

        // The interval is floored at 1. With the defaults (100 ticks, interval 20), pulses land on
        // ticks 0, 20, 40, 60 and 80, giving five heals of 1 each.
        if (tick % Math.max(1, params.getInt("tickInterval", 20)) == 0) {
            float healPerPulse = params.getFloat("healPerPulse", 1.0f);
            // The box is rebuilt around the caster's current position on each pulse, so the well
            // moves with the caster.
            AABB area = new AABB(
                caster.m_20185_() - radius, caster.m_20186_() - radius, caster.m_20189_() - radius,
                caster.m_20185_() + radius, caster.m_20186_() + radius, caster.m_20189_() + radius);
            // Only Player instances are healed; the caster is included only if it is a player.
            List<Player> allies = level.m_6443_(Player.class, area, LivingEntity::m_6084_);
            for (Player ally : allies) ally.m_5634_(healPerPulse);
        }

        // A delay of 1 runs the next step on the following tick, so the loop advances through the
        // scheduler rather than the call stack.
        DelayedTaskScheduler.schedule(() -> wellTick(level, caster, params, tick + 1, channelTicks), 1);
    }
}
