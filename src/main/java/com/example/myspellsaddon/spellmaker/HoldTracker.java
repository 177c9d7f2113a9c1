package com.example.myspellsaddon.spellmaker;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;

import net.minecraft.world.entity.LivingEntity;

/**
 * Counts rapid successive pulses per (caster, channel) and fires a callback with
 * the beat count once no further pulse arrives within the window.
 */
public final class HoldTracker {
    private static final class State {
        /**
         * The start value makes the first pulse always count as a new sequence without overflowing
         * the subtraction.
         */
        long last = Long.MIN_VALUE / 2;
        int beats;
    }

    private static final Map<String, State> STATES = new ConcurrentHashMap<>();

    private HoldTracker() {
    }

    private static String key(LivingEntity caster, String channel) {
        return caster.m_20148_() + "|" + channel;
    }

    /**
     * Records one beat. If the window elapses with no further beat, the state is
     * cleared and {@code fire} (when given and the caster is alive) receives the
     * total beat count.
     *
     * @return the current beat count.
     */
    public static int pulse(LivingEntity caster, String channel, int windowTicks, IntConsumer fire) {
        String k = key(caster, channel);
        State state = STATES.computeIfAbsent(k, ignored -> new State());
        long now = caster.m_9236_().m_46467_();
        // A gap of more than windowTicks starts a new count. A gap of exactly windowTicks
        // continues the current one.
        if (now - state.last > windowTicks) state.beats = 0;
        state.beats++;
        state.last = now;
        int beats = state.beats;
        // Every pulse schedules a check, but only the last pulse's check still matches, so fire
        // runs once per burst.
        DelayedTaskScheduler.schedule(() -> {
            State current = STATES.get(k);
            // Identity plus timestamp rejects checks from superseded pulses and from states that
            // were replaced after removal.
            if (current == state && current.last == now) {
                STATES.remove(k);
                if (fire != null && caster.m_6084_()) {
                    fire.accept(beats);
                }
            }
        }, Math.max(1, windowTicks));
        return beats;
    }
}
