// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The client's copy of the level it is in. A stand-in shortcut: instead of keeping what the
 * server sends, it reads the server's level (in the same process): its blocks, its game time and
 * its entities by id and by box, with the client's own LocalPlayer (which has the id of its
 * server-side player) in place of that player.
 */
public class ClientLevel extends Level {
    private final ServerLevel server;

    public ClientLevel(ServerLevel server) {
        super(server.m_46472_(), true);
        this.server = server;
    }

    private LocalPlayer localPlayer() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        return p != null && p.m_9236_() == this ? p : null;
    }

    /** Every entity the client sees: the server level's, with its own player in place of the server-side one. */
    @Override
    public List<Entity> entities() {
        LocalPlayer me = localPlayer();
        List<Entity> out = new ArrayList<>();
        for (Entity e : server.entities()) {
            if (me != null && e.m_19879_() == me.m_19879_()) continue;
            out.add(e);
        }
        if (me != null) out.add(me);
        return out;
    }

    public Iterable<Entity> m_104735_() {
        return entities();
    }

    @Override
    public Entity m_6815_(int id) {
        for (Entity e : entities()) if (e.m_19879_() == id) return e;
        return null;
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities()) {
            if (type.isInstance(e) && e.m_20191_().m_82381_(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    /** The players the client sees: with one client, its own player. */
    @Override
    public List<Player> m_6907_() {
        LocalPlayer me = localPlayer();
        return me == null ? List.of() : List.of(me);
    }

    public List<Player> players() {
        return m_6907_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return server.m_8055_(pos);
    }

    @Override
    public long m_46467_() {
        return server.m_46467_();
    }

    /** A particle shows on the client only: made by its type's provider in the particle engine. */
    @Override
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        // Options that are not themselves a particle type show nothing in this stub; the host
        // spawns any options through their type.
        if (particle instanceof ParticleType<?> type) spawn(type, particle, x, y, z, dx, dy, dz);
    }

    @SuppressWarnings("unchecked")
    private <T extends ParticleOptions> void spawn(ParticleType<T> type, ParticleOptions options, double x, double y,
                                                   double z, double dx, double dy, double dz) {
        Minecraft.m_91087_().f_91061_.m_107370_(type, (T) options, this, x, y, z, dx, dy, dz);
    }
}
