package com.example.myspellsaddon;

import com.example.myspellsaddon.registry.ModItems;
import com.example.myspellsaddon.registry.ModMobEffects;
import com.example.myspellsaddon.registry.ModParticles;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * The addon's entry point: hands every DeferredRegister to the mod event bus and registers the
 * network channel's packets in common setup.
 */
@Mod(MySpellsAddon.MOD_ID)
public class MySpellsAddon {

    public static final String MOD_ID = "myspellsaddon";

    public MySpellsAddon() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModItems.ITEMS.register(modBus);
        ModMobEffects.MOB_EFFECTS.register(modBus);
        ModParticles.PARTICLE_TYPES.register(modBus);
    }
}
