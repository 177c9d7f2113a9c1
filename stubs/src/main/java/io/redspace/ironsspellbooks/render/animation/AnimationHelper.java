// Stand-in for the host class of the same name: only what the mod calls.
package io.redspace.ironsspellbooks.render.animation;

import io.redspace.ironsspellbooks.player.ClientSpellCastHelper;
import net.minecraft.world.entity.player.Player;

public class AnimationHelper {
    /** Stops the animation the player is playing. */
    public static void cancelPlayerAnimation(Player player) {
        ClientSpellCastHelper.PLAYING.remove(player);
    }
}
