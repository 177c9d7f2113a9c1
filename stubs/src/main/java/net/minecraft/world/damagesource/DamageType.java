// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.damagesource;

/** A kind of damage, by its message id. */
public record DamageType(String f_268677_, float f_268622_) {
}
