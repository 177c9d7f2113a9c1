// Stand-in for the host class of the same name: only what the mod calls.
package io.redspace.ironsspellbooks.player;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** Plays cast animations on players; the stand-in records which animation each player plays. */
public class ClientSpellCastHelper {
    /** The animation each player is playing now. */
    public static final Map<Player, ResourceLocation> PLAYING = Collections.synchronizedMap(new WeakHashMap<>());

    public static void animatePlayerStart(Player player, ResourceLocation animation) {
        PLAYING.put(player, animation);
    }
}
