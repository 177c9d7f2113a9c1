package com.example.myspellsaddon.registry;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The items of this addon: the grenades that the projectiles show, the spell maker and class core
 * items. The main class hands ITEMS to the mod bus.
 */
public class ModItems {

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "myspellsaddon");
}
