// Part of the stand-in server: the one in-process connection between the server and its client.
package standin.server;

import net.minecraft.server.level.ServerPlayer;

public final class Link {
    /** The server-side player of the one client; null before login. */
    private static ServerPlayer player;

    private Link() {
    }

    public static ServerPlayer player() {
        return player;
    }

    public static void connect(ServerPlayer serverPlayer) {
        player = serverPlayer;
    }
}
