// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.network.syncher;

/** The kind of value a synced data slot holds. */
public interface EntityDataSerializer<T> {
    /** A copy of a value as sent to the other side (immutable values are shared). */
    default T m_7020_(T value) {
        return value;
    }
}
