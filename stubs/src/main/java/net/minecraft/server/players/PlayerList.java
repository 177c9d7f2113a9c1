// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.server.players;

import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Function<ServerPlayer, String> nameOf;

    public PlayerList(Function<ServerPlayer, String> nameOf) {
        this.nameOf = nameOf;
    }

    public void add(ServerPlayer player) {
        players.add(player);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public List<ServerPlayer> m_11314_() {
        return getPlayers();
    }

    /** The online player of that name, ignoring case; null when none is. */
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) {
            if (nameOf.apply(p).equalsIgnoreCase(name)) return p;
        }
        return null;
    }
}
