/*
 * Starts the shared test server and checks the addon's creative tabs: that the custom spells tab
 * key is registered, how many entries each tab lists, what kind those entries are, and that the
 * grenades tab is ordered after the main tab.
 */
package com.example.myspellsaddon.features;

import com.example.myspellsaddon.item.ClassCoreItem;
import com.example.myspellsaddon.setup.ModCreativeTab;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.server.StandInServer;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The addon's creative tabs are registered and list their entries. */
class CreativeTabsTest {

    @Test
    void tabsListTheirEntries() throws Exception {
        StandInServer.start(Path.of("test-run"));
        assertTrue(Registries.f_279569_.containsKey(new ResourceLocation("myspellsaddon", "custom_spells")));

        List<ItemStack> main = ModCreativeTab.ADDON_TAB.get().displayItems();
        // The counts are exact, so adding or dropping an entry in either tab means changing 7 here
        // or 80 below.
        assertEquals(7, main.size());
        assertTrue(main.stream().anyMatch(s -> s.m_41720_() instanceof ClassCoreItem && ISpellContainer.isSpellContainer(s)));

        List<ItemStack> grenades = ModCreativeTab.GRENADES_TAB.get().displayItems();
        assertEquals(80, grenades.size());
        assertTrue(grenades.stream().allMatch(ISpellContainer::isSpellContainer));
        // tabsBefore must hold the main tab's key and nothing else.
        assertEquals(List.of(ModCreativeTab.ADDON_TAB.getKey()), ModCreativeTab.GRENADES_TAB.get().tabsBefore());
    }
}
