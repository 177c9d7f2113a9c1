// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

/** An entity with an owner (a tamed animal, for one). */
public interface OwnableEntity {
    /** The owner's UUID, or null when it has none. */
    UUID m_21805_();
}
