package com.example.myspellsaddon;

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

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mod loads through its main class in the stand-in server, and a console line runs one of its commands. */
class ModLoadTest {

    @Test
    void modLoadsThroughItsMainClass() throws Exception {
        // Every test starts its own server from the test-run folder.
        StandInServer server = StandInServer.start(Path.of("test-run"));
        // found through its META-INF/mods.toml, whose mod id names the @Mod class
        assertEquals(List.of(MySpellsAddon.MOD_ID), List.copyOf(server.loader().mods().keySet()));
        // The instance under the id must be the @Mod class itself, not just some object stored
        // there.
        assertTrue(server.loader().mods().get(MySpellsAddon.MOD_ID) instanceof MySpellsAddon);
        // its registers are filled when the loader fires registration
        assertTrue(ModSpells.SMOKE_GRENADE.isPresent());
        // The spell must sit in the spell registry under myspellsaddon:smoke_grenade, so renaming
        // the entry breaks this lookup.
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
        // The expected text ends in a newline; with nothing pending, the command prints only this
        // line.
        assertEquals("No spells waiting for approval.\n", server.run("spelllibrary pending"));
    }
}
