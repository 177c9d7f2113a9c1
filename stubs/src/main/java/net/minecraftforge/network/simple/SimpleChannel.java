// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraftforge.network.simple;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import standin.server.Link;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * One channel between the stand-in server and its one in-process client: each packet is encoded
 * with its id, decoded from the bytes and handed to its handler on the other side.
 */
public class SimpleChannel {
    private record Message<M>(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final Map<Integer, Message<?>> byId = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        if (byId.containsKey(index) || byType.containsKey(messageType)) {
            throw new IllegalArgumentException("Duplicate message " + index + " / " + messageType + " on " + name);
        }
        Message<M> m = new Message<>(index, messageType, encoder, decoder, messageConsumer);
        byType.put(messageType, m);
        byId.put(index, m);
    }

    /** Sends from the client to the server; the handler sees the client's server-side player as sender. */
    public <M> void sendToServer(M message) {
        ServerPlayer player = Link.player();
        if (player == null) return;
        deliver(message, new NetworkEvent.Context(NetworkEvent.Direction.PLAY_TO_SERVER, player));
    }

    /** Sends from the server to the client, when the target includes the client's player. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        ServerPlayer player = Link.player();
        if (player == null || !target.includes(player)) return;
        deliver(message, new NetworkEvent.Context(NetworkEvent.Direction.PLAY_TO_CLIENT, null));
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkEvent.Context context) {
        Message<M> m = (Message<M>) byType.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Unregistered message " + message.getClass() + " on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.m_130130_(m.id());
        m.encoder().accept(message, buf);
        Message<Object> read = (Message<Object>) byId.get(buf.m_130242_());
        Object decoded = read.decoder().apply(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Packet " + read.type().getSimpleName() + " left " + buf.readableBytes() + " bytes unread");
        }
        // The handler runs inside the send call, on the caller's thread; in Forge it runs later,
        // when the packet arrives.
        read.handler().accept(decoded, () -> context);
    }

    /** Number of registered messages. */
    public int messageCount() {
        return byType.size();
    }
}
