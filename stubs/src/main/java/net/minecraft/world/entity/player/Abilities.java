// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.player;

/** What a player may do: fly, build instantly (creative). */
public class Abilities {
    /** Flying now. */
    public boolean f_35935_;
    /** May fly. */
    public boolean f_35936_;
    /** Builds instantly: creative mode. */
    public boolean f_35937_;
}
