// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.server;

import net.minecraft.server.players.PlayerList;

public abstract class MinecraftServer {
    private final java.util.Map<String, Integer> permissionLevels = new java.util.HashMap<>();

    public abstract PlayerList m_6846_();

    /** The overworld: the level whose data storage holds the world's saved data. */
    public abstract net.minecraft.server.level.ServerLevel m_129783_();

    /** The server's folder (config/ lies under it). */
    public java.io.File m_6237_() {
        return net.minecraftforge.fml.loading.FMLPaths.GAMEDIR.get().toFile();
    }

    /** The operator level of a player's profile; a player not set otherwise has 4 (the world's owner). */
    public int m_129944_(com.mojang.authlib.GameProfile profile) {
        // Every unset player gets 4 here; the host gives non-operators of a dedicated server 0.
        return permissionLevels.getOrDefault(profile.getName().toLowerCase(java.util.Locale.ROOT), 4);
    }

    /** Sets a player's operator level (0 = not an operator), as the op and deop commands do. */
    public void setPermissionLevel(String name, int level) {
        permissionLevels.put(name.toLowerCase(java.util.Locale.ROOT), level);
    }
}
