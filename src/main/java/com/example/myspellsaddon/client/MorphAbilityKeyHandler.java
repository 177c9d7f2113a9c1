package com.example.myspellsaddon.client;

import com.example.myspellsaddon.morph.MorphManager;
import com.example.myspellsaddon.network.ModNetwork;
import com.example.myspellsaddon.network.MorphAbilityPacket;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Each press of the Morph Ability key, while the player is morphed and no screen is open, asks the
 * server to fire the form's ability (the server checks the form and the cooldown itself).
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MorphAbilityKeyHandler {
    private MorphAbilityKeyHandler() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Drains every press counted since the last tick. Presses made while a screen is open or
        // while not morphed are used up here and never fire later.
        while (MorphAbilityKey.KEY.m_90859_()) {
            // One packet per press. This client-side morph check only spares a packet; the server
            // decides.
            if (mc.f_91074_ != null && mc.f_91080_ == null && MorphManager.isMorphed(mc.f_91074_)) {
                ModNetwork.CHANNEL.sendToServer(new MorphAbilityPacket());
            }
        }
    }
}
