// Stand-in for the host class of the same name: only what the mod calls.
package io.redspace.ironsspellbooks.api.events;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class InscribeSpellEvent extends PlayerEvent {
    public InscribeSpellEvent(Player player) {
        super(player);
    }
}
