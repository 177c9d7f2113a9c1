// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.server;

import net.minecraft.server.players.PlayerList;

public abstract class MinecraftServer {
    public abstract PlayerList m_6846_();
}
