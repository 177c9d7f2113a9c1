/*
 * Applies repeated damage to living targets on the server tick. apply queues an instance in a
 * shared list, and onServerTick runs tick once per server tick. tick counts each instance down and
 * deals damagePerTick every tickInterval ticks, through a source resolved from damageType. It
 * drops instances whose target died or whose time ran out.
 */
package com.example.myspellsaddon.spellmaker;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Generic periodic damage ticker: deals a fixed amount every interval until the
 * duration runs out or the target dies.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DamageOverTimeManager {
    private static final List<DotInstance> ACTIVE = new ArrayList<>();

    private DamageOverTimeManager() {
    }

    /**
     * The first hit lands tickInterval ticks after this call, not at once, because the interval
     * counter starts at 0.
     */
    public static void apply(LivingEntity target, LivingEntity owner, float damagePerTick, int tickInterval, int durationTicks, String damageType) {
        ACTIVE.add(new DotInstance(target, owner, damagePerTick, tickInterval, durationTicks, damageType));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Once per server tick, at its end.
        if (event.phase == TickEvent.Phase.END) tick();
    }

    public static void tick() {
        if (ACTIVE.isEmpty()) return;
        // Finished instances are gathered here and removed after the loop, since removing from
        // ACTIVE while iterating it would break the iteration.
        List<DotInstance> remove = new ArrayList<>();
        for (DotInstance instance : ACTIVE) {
            // A target that is no longer alive, or a remaining time of 0 or less, is dropped
            // without a hit, so a duration of 0 deals no damage.
            if (!instance.target.m_6084_() || instance.remainingTicks <= 0) {
                remove.add(instance);
                continue;
            }
            instance.remainingTicks--;
            instance.sinceLastTick++;
            // Example: an interval of 20 with a duration of 60 hits at ticks 20, 40 and 60. The
            // third hit also brings remainingTicks to 0, so the instance is removed that same
            // tick. An interval of 1 or less hits every tick.
            if (instance.sinceLastTick >= instance.tickInterval) {
                instance.sinceLastTick = 0;
                // When this check fails no damage is dealt, but both counters above have already
                // moved.
                if (instance.target.m_9236_() instanceof ServerLevel level) {
                    DamageSource source = SpellMakerUtil.resolveDamageSource(level, instance.target, instance.owner, instance.damageType);
                    instance.target.m_6469_(source, instance.damagePerTick);
                }
            }
            if (instance.remainingTicks <= 0) remove.add(instance);
        }
        if (!remove.isEmpty()) ACTIVE.removeAll(remove);
    }

    private static final class DotInstance {
        final LivingEntity target;
        final LivingEntity owner;
        final float damagePerTick;
        final int tickInterval;
        final String damageType;
        int remainingTicks;
        int sinceLastTick;

        DotInstance(LivingEntity target, LivingEntity owner, float damagePerTick, int tickInterval, int remainingTicks, String damageType) {
            this.target = target;
            this.owner = owner;
            this.damagePerTick = damagePerTick;
            this.tickInterval = tickInterval;
            this.remainingTicks = remainingTicks;
            this.damageType = damageType;
        }
    }
}
