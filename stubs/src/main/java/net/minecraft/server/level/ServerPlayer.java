// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final net.minecraft.server.MinecraftServer f_8924_;
    private final java.util.List<net.minecraft.network.chat.Component> messages = new java.util.ArrayList<>();

    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
        this.f_8924_ = level.m_7654_();
    }

    /** Moves the player to a spot in a level (the stand-in has one level, so only the spot changes). */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        // The level argument is ignored, unlike the host, which moves the player into that level.
        m_7678_(x, y, z, yRot, xRot);
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    public net.minecraft.server.MinecraftServer m_20194_() {
        return f_8924_;
    }

    /** Operator level from the server's list of operators. */
    @Override
    public boolean m_20310_(int level) {
        return f_8924_ != null && f_8924_.m_129944_(m_36316_()) >= level;
    }

    /** Chat to this player: kept, and shown on the server console. */
    @Override
    public void m_213846_(net.minecraft.network.chat.Component message) {
        messages.add(message);
        standin.server.Output.println("[chat to " + playerName() + "] " + message.getString());
    }

    @Override
    public void m_5661_(net.minecraft.network.chat.Component message, boolean actionBar) {
        if (!actionBar) {
            m_213846_(message);
            return;
        }
        messages.add(message);
        standin.server.Output.println("[action bar of " + playerName() + "] " + message.getString());
    }

    /** Every message this player has been sent, oldest first. */
    public java.util.List<net.minecraft.network.chat.Component> messages() {
        return messages;
    }
}
