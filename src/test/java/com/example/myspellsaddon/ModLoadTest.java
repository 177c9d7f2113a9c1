package com.example.myspellsaddon;

import com.example.myspellsaddon.item.ClassCoreItem;
import com.example.myspellsaddon.network.ModNetwork;
import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;
import com.example.myspellsaddon.registry.ModMobEffects;
import com.example.myspellsaddon.registry.ModSpells;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import standin.server.StandInServer;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The mod loads through its main class in the stand-in server, a console line runs one of its commands, and its
 * items and spells load without the client classes, as on a dedicated server.
 */
class ModLoadTest {

    @Test
    void modLoadsThroughItsMainClass() throws Exception {
        StandInServer server = StandInServer.start(Path.of("test-run"));
        // found through its META-INF/mods.toml, whose mod id names the @Mod class
        assertEquals(List.of(MySpellsAddon.MOD_ID), List.copyOf(server.loader().mods().keySet()));
        assertTrue(server.loader().mods().get(MySpellsAddon.MOD_ID) instanceof MySpellsAddon);
        // its registers are filled when the loader fires registration
        assertTrue(ModSpells.SMOKE_GRENADE.isPresent());
        assertEquals(ModSpells.SMOKE_GRENADE.get(),
                SpellRegistry.SPELL_REGISTRY_KEY.getValue(new ResourceLocation(MySpellsAddon.MOD_ID, "smoke_grenade")));
        assertTrue(ModEntities.SMOKE_GRENADE.isPresent());
        assertTrue(ForgeRegistries.ITEMS.containsKey(ModItems.SPELL_MAKER.getId()));
        assertTrue(ForgeRegistries.MOB_EFFECTS.containsKey(ModMobEffects.FROZEN.getId()));
        // its packets are registered in common setup
        assertEquals(16, ModNetwork.CHANNEL.messageCount());
        // its subscribers are called: the command registration event added the mod's command
        assertTrue(server.commands().hasRoot("spelllibrary"));
    }

    @Test
    void consoleLineRunsEndToEnd() throws Exception {
        StandInServer server = StandInServer.start(Path.of("test-run"));
        assertEquals("No spells waiting for approval.\n", server.run("spelllibrary pending"));
    }

    @Test
    void itemsAndSpellsLoadOnADedicatedServer() throws Exception {
        // a dedicated server has no client classes: the items and spells it registers must load and verify without them
        List<String> clientOnly = List.of("net.minecraft.client.", "com.mojang.blaze3d.", "net.minecraftforge.client.",
                "com.example.myspellsaddon.client.");
        String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[paths.length];
        for (int i = 0; i < paths.length; i++) urls[i] = Path.of(paths[i]).toUri().toURL();
        try (URLClassLoader server = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (clientOnly.stream().anyMatch(name::startsWith)) throw new ClassNotFoundException(name);
                return super.loadClass(name, resolve);
            }
        }) {
            assertDoesNotThrow(() -> Class.forName(ModItems.class.getName(), true, server));
            assertDoesNotThrow(() -> Class.forName(ClassCoreItem.class.getName(), true, server));
            assertDoesNotThrow(() -> Class.forName(ModSpells.class.getName(), true, server));
        }
    }
}
