// Stand-in for the host class of the same name: only what the mod calls.
package io.redspace.ironsspellbooks.api.spells;

/** How a spell is cast: at once, after a charge time, or every 10 ticks while held. */
public enum CastType {
    NONE,
    INSTANT,
    LONG,
    CONTINUOUS
}
