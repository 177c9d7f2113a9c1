/*
 * Holds the Morph Ability key mapping and registers it on the mod bus's key-mapping event;
 * MorphAbilityKeyHandler polls the same instance for presses each client tick.
 */
package com.example.myspellsaddon.client;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/** The Morph Ability key binding (default G); {@link MorphAbilityKeyHandler} acts on its presses. */
@Mod.EventBusSubscriber(modid = "myspellsaddon", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MorphAbilityKey {
    /**
     * The handler polls this same instance, so it must be the object registered in onRegisterKeys.
     */
    public static final KeyMapping KEY = new KeyMapping("key.myspellsaddon.morph_ability", GLFW.GLFW_KEY_G,
            "key.categories.myspellsaddon");

    private MorphAbilityKey() {
    }

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        event.register(KEY);
    }
}
