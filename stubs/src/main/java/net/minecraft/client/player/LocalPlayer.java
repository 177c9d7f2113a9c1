// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.player.Player;
import standin.server.Output;

import java.util.List;

/**
 * The client's own player. It has the id of its server-side player and copies that player's
 * place, rotation, motion and inventory each client tick (where the host syncs them by packets).
 */
public class LocalPlayer extends Player {
    private final Player server;

    public LocalPlayer(ClientLevel level, Player server) {
        super(level, server.playerName());
        this.server = server;
        m_20234_(server.m_19879_());
        m_20084_(server.m_20148_());
        syncFromServer();
    }

    /** The server-side player this client player shows. */
    public Player serverPlayer() {
        return server;
    }

    /** Copies the server-side player's place, rotation, motion and flags. */
    public void syncFromServer() {
        f_19854_ = server.f_19854_;
        f_19855_ = server.f_19855_;
        f_19856_ = server.f_19856_;
        f_19859_ = server.f_19859_;
        f_19860_ = server.f_19860_;
        f_19797_ = server.f_19797_;
        f_19862_ = server.f_19862_;
        m_6034_(server.m_20185_(), server.m_20186_(), server.m_20189_());
        m_146922_(server.m_146908_());
        m_146926_(server.m_146909_());
        m_20256_(server.m_20184_());
        m_6853_(server.m_20096_());
        // The inventory: a copy of each of the server-side player's stacks, so what the client
        // does to its stacks stays on the client.
        Inventory mine = m_150109_();
        Inventory theirs = server.m_150109_();
        copy(theirs.f_35974_, mine.f_35974_);
        copy(theirs.f_35975_, mine.f_35975_);
        copy(theirs.f_35976_, mine.f_35976_);
        mine.f_35977_ = theirs.f_35977_;
    }

    private static void copy(List<ItemStack> from, List<ItemStack> to) {
        for (int i = 0; i < from.size() && i < to.size(); i++) to.set(i, from.get(i).m_41777_());
    }

    /** Its operator level is the server-side player's, as the server tells the host's client. */
    @Override
    public boolean m_20310_(int level) {
        return server.m_20310_(level);
    }

    /** Shows a message in the chat (or above the hot bar): printed to the console. */
    @Override
    public void m_5661_(Component message, boolean actionBar) {
        Output.println(message.getString());
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        m_5661_(message, actionBar);
    }
}
