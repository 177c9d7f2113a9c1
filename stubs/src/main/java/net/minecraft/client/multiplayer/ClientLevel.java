// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.List;

/**
 * The client's copy of the level it is in. A stand-in shortcut: instead of keeping entities the
 * server sends, it reads the entities of the server's level (in the same process) by id; the
 * client's own player is its LocalPlayer, which has the id of its server-side player.
 */
public class ClientLevel extends Level {
    private final ServerLevel server;

    public ClientLevel(ServerLevel server) {
        super(server.m_46472_());
        this.server = server;
    }

    private LocalPlayer localPlayer() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        return p != null && p.m_9236_() == this ? p : null;
    }

    /** The entity with the id, or null. */
    public Entity m_6815_(int id) {
        LocalPlayer me = localPlayer();
        if (me != null && me.m_19879_() == id) return me;
        for (Entity e : server.entities()) if (e.m_19879_() == id) return e;
        return null;
    }

    public Entity getEntity(int id) {
        return m_6815_(id);
    }

    /** The players the client sees: with one client, its own player. */
    public List<Player> m_6907_() {
        LocalPlayer me = localPlayer();
        return me == null ? List.of() : List.of(me);
    }

    public List<Player> players() {
        return m_6907_();
    }

    /** Every entity to draw: the server level's, with the client's own player in place of its server-side one. */
    public Iterable<Entity> m_104735_() {
        LocalPlayer me = localPlayer();
        List<Entity> out = new ArrayList<>();
        for (Entity e : server.entities()) {
            if (me != null && e.m_19879_() == me.m_19879_()) continue;
            out.add(e);
        }
        if (me != null) out.add(me);
        return out;
    }

    public Iterable<Entity> entitiesForRendering() {
        return m_104735_();
    }
}
