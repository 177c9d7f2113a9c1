// Stand-in for the host class of the same name: only what the mod calls.
package io.redspace.ironsspellbooks.player;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/** Plays cast animations on players; the stand-in records which animation each player plays. */
public class ClientSpellCastHelper {
    /** The animation each player is playing now. */
    public static final Map<Player, ResourceLocation> PLAYING = Collections.synchronizedMap(new WeakHashMap<>());

    public static void animatePlayerStart(Player player, ResourceLocation animation) {
        PLAYING.put(player, animation);
    }

    /** The client's side of a cast starting: the caster, as the client sees it, plays the spell's cast-start animation. */
    public static void handleClientboundOnCastStarted(UUID castingEntityId, String spellId, int spellLevel) {
        Minecraft mc = Minecraft.m_91087_();
        AbstractSpell spell = SpellRegistry.getSpell(spellId);
        if (mc.f_91073_ == null || spell == null) return;
        for (Player player : mc.f_91073_.m_6907_()) {
            if (player.m_20148_().equals(castingEntityId)) {
                spell.getCastStartAnimation().getForPlayer().ifPresent(animation -> animatePlayerStart(player, animation));
            }
        }
    }
}
