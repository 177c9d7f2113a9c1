package com.example.myspellsaddon;

import com.example.myspellsaddon.network.ModNetwork;
import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;
import com.example.myspellsaddon.registry.ModMobEffects;
import com.example.myspellsaddon.registry.ModParticles;
import com.example.myspellsaddon.registry.ModSpells;
import com.example.myspellsaddon.setup.ModCreativeTab;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * The addon's entry point: hands every DeferredRegister to the mod event bus and registers the
 * network channel's packets in common setup.
 */
@Mod(MySpellsAddon.MOD_ID)
public class MySpellsAddon {

    public static final String MOD_ID = "myspellsaddon";

    /**
     * Every DeferredRegister is handed to the mod bus here in the constructor, because it has to
     * be on the bus before the registry events fire; adding one later leaves its entries
     * unregistered.
     */
    public MySpellsAddon() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModItems.ITEMS.register(modBus);
        ModMobEffects.MOB_EFFECTS.register(modBus);
        ModParticles.PARTICLE_TYPES.register(modBus);
        ModEntities.ENTITY_TYPES.register(modBus);
        ModSpells.SPELLS.register(modBus);
        ModCreativeTab.CREATIVE_TABS.register(modBus);
        // Subscribes this instance so that onCommonSetup runs; without this line no packets are
        // registered.
        modBus.register(this);
    }

    /** Common setup: the network channel's packets, in the same order on both sides. */
    @SubscribeEvent
    public void onCommonSetup(FMLCommonSetupEvent event) {
        ModNetwork.register();
    }
}
