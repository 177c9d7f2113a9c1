// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.List;

public class ServerLevel extends Level {
    private final net.minecraft.server.MinecraftServer server;
    private final net.minecraft.world.level.storage.DimensionDataStorage dataStorage;

    public ServerLevel(ResourceKey<Level> dimension) {
        this(null, dimension);
    }

    public ServerLevel(net.minecraft.server.MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
        // The world's saved data lives in <server folder>/world/data.
        this.dataStorage = new net.minecraft.world.level.storage.DimensionDataStorage(
                server == null ? null : server.m_6237_().toPath().resolve("world").resolve("data"));
    }

    /** How far across players see entities: the host's default view distance of 10 chunks. */
    private static final double VIEW_DISTANCE = 10 * 16;

    /**
     * Adds an entity. As the host's chunk map does, each player within view distance starts
     * tracking it, and an added player starts tracking each entity within view distance of it.
     */
    @Override
    public boolean m_7967_(Entity entity) {
        if (!super.m_7967_(entity)) return false;
        for (Entity other : entities()) {
            if (other == entity || !tracks(other, entity)) continue;
            if (other instanceof ServerPlayer player) {
                net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                        new net.minecraftforge.event.entity.player.PlayerEvent.StartTracking(player, entity));
            }
            if (entity instanceof ServerPlayer player) {
                net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                        new net.minecraftforge.event.entity.player.PlayerEvent.StartTracking(player, other));
            }
        }
        return true;
    }

    /** Whether a player tracks the entity: same level, within view distance across (height aside). */
    public static boolean tracks(Entity player, Entity entity) {
        double dx = player.m_20185_() - entity.m_20185_(), dz = player.m_20189_() - entity.m_20189_();
        return player.m_9236_() == entity.m_9236_() && dx * dx + dz * dz <= VIEW_DISTANCE * VIEW_DISTANCE;
    }

    /** A player leaving the level as it logs out: out of the level at once, not removed, so it can log in again. */
    public void removePlayer(ServerPlayer player) {
        entityList.remove(player);
    }

    public net.minecraft.server.MinecraftServer m_7654_() {
        return server;
    }

    public net.minecraft.world.level.storage.DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    /** The entity with the UUID, or null. */
    public Entity m_8791_(java.util.UUID id) {
        for (Entity e : entities()) if (e.m_20148_().equals(id)) return e;
        return null;
    }

    /** Sends particles to the players (recorded here); returns how many players they were sent to. */
    public <T extends net.minecraft.core.particles.ParticleOptions> int m_8767_(T particle, double x, double y, double z,
            int count, double dx, double dy, double dz, double speed) {
        recordParticles(new ParticleRecord(particle, new net.minecraft.world.phys.Vec3(x, y, z), count,
                new net.minecraft.world.phys.Vec3(dx, dy, dz), speed));
        // Every player in the level is counted here, unlike the host, which counts only the
        // players close enough to be sent the particles.
        return m_6907_().size();
    }

    /** Sends particles to one player (recorded here); true when sent. */
    public <T extends net.minecraft.core.particles.ParticleOptions> boolean m_8624_(ServerPlayer player, T particle,
            boolean longDistance, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        recordParticles(new ParticleRecord(particle, new net.minecraft.world.phys.Vec3(x, y, z), count,
                new net.minecraft.world.phys.Vec3(dx, dy, dz), speed));
        // Distance and longDistance are ignored here; the host also needs the player within 32
        // blocks, or 512 with longDistance.
        return player != null && player.m_9236_() == this;
    }

    /** One game tick of the level: game time advances and every entity ticks. */
    public void tick() {
        tickEntities();
    }
}
