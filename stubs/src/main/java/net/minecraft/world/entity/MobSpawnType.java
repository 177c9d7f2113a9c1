// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity;

public enum MobSpawnType {
    MOB_SUMMONED
}
