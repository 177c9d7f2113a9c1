package com.example.myspellsaddon.spellmaker;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Which crafted spell's values are current on this thread while a cast runs, so code deeper in
 * the cast can read back the values of the spell that was actually fired.
 */
public final class SpellCastContext {

    /**
     * Thread-local so casts on different threads never see each other's values.
     */
    private static final ThreadLocal<ParamValues> CURRENT = new ThreadLocal<>();

    private SpellCastContext() {}

    public static ParamValues current() { return CURRENT.get(); }

    /** Runs the cast with this spell's values pinned, restoring whatever was pinned before after. */
    public static void run(ParamValues values, Runnable cast) {
        // Saving the previous value lets nested runs restore the outer cast's values instead of
        // clearing them.
        ParamValues prev = CURRENT.get();
        CURRENT.set(values);
        try {
            cast.run();
        } finally {
            // Removing rather than setting null leaves no entry behind on a pooled thread.
            if (prev == null) CURRENT.remove();
            else CURRENT.set(prev);
        }
    }

    // Caster UUID bound to a values instance; weakly keyed so it never keeps the values alive.
    private static final Map<ParamValues, UUID> CASTERS =
        Collections.synchronizedMap(new WeakHashMap<>());

    public static void bindCaster(ParamValues values, UUID player) {
        // Null values or player are ignored, so casterOf then returns null.
        if (values != null && player != null) CASTERS.put(values, player);
    }

    public static UUID casterOf(ParamValues values) {
        return values == null ? null : CASTERS.get(values);
    }

    /**
     * Wraps a deferred task so it later runs under whichever values were current when it was
     * wrapped. Returns {@code task} unchanged when nothing is pinned.
     */
    public static Runnable wrap(Runnable task) {
        ParamValues v = CURRENT.get();
        // The values are captured now; the task later runs with them pinned even on another thread
        // or tick.
        return v == null ? task : () -> run(v, task);
    }
}
