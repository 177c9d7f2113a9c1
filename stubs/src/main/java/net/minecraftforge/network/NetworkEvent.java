// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

import java.util.concurrent.CompletableFuture;

public class NetworkEvent extends Event {
    public enum Direction {
        PLAY_TO_SERVER, PLAY_TO_CLIENT
    }

    public static class Context {
        private final Direction direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(Direction direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        /** The player that sent a packet to the server; null on the client. */
        public ServerPlayer getSender() {
            return sender;
        }

        /** The stand-in delivers on the game thread, so the work runs at once. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        public void setPacketHandled(boolean handled) {
            packetHandled = handled;
        }
    }
}
