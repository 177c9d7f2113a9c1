// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity;

/** The family a creature belongs to. */
public class MobType {
    public static final MobType f_21640_ = new MobType();
    public static final MobType f_21641_ = new MobType();
}
