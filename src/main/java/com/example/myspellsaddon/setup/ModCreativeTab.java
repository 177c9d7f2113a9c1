/*
 * Builds three creative-mode tabs from one deferred register: a main tab with three spell scrolls
 * and the mod's tools, a "Grenades" tab with one level-1 scroll per grenade spell, and a "Custom
 * Spells" tab filled from PackSpells. The tab order comes from the withTabsBefore links, so
 * Grenades sits after main and Custom Spells after Grenades. Each scroll entry goes through
 * createScroll, which looks up the Iron's Spells scroll item by id and attaches a spell container
 * to a fresh stack. The tabs exist only once CREATIVE_TABS is registered on the mod event bus.
 */
package com.example.myspellsaddon.setup;

import com.example.myspellsaddon.item.ClassCoreItem;
import com.example.myspellsaddon.registry.ModItems;
import com.example.myspellsaddon.registry.ModSpells;
import com.example.myspellsaddon.spellmaker.PackSpells;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds only static registration state; the RegistryObject fields resolve to real tabs after the
 * creative tab registry event has fired.
 */
public class ModCreativeTab {
    /**
     * Every tab registered below gets an id in the "myspellsaddon" namespace, for example "main"
     * becomes myspellsaddon:main, and other tabs refer to these ids when placing themselves.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS = DeferredRegister.create(Registries.f_279569_, "myspellsaddon");

    /**
     * The main tab takes its title from the translation key itemGroup.myspellsaddon.main and uses
     * a plain Spell Maker stack as its icon; the icon supplier runs lazily, so the item must be
     * registered by the time the tab is drawn.
     */
    public static final RegistryObject<CreativeModeTab> ADDON_TAB = CREATIVE_TABS.register("main", () -> CreativeModeTab.builder()
        .m_257941_(Component.m_237115_("itemGroup.myspellsaddon.main"))
        .m_257737_(() -> new ItemStack(ModItems.SPELL_MAKER.get()))
        .m_257501_((params, output) -> {
            // The display lambda runs when the tab contents are built, after registration, so
            // calling get() on the spell and item registry objects here resolves them. Entries
            // appear in the order they are accepted, and every scroll is at level 1.
            output.m_246342_(createScroll(ModSpells.SMOKE_SCREEN.get(), 1));
            output.m_246342_(createScroll(ModSpells.SMOKE_WALL.get(), 1));
            output.m_246342_(createScroll(ModSpells.SPECTRAL_SMASH.get(), 1));
            // The class core comes from ClassCoreItem.createFresh instead of a bare ItemStack, so
            // whatever that factory sets on the stack is also on the tab copy.
            output.m_246342_(ClassCoreItem.createFresh(ModItems.CLASS_CORE.get()));
            // The three block or tool items are plain single stacks with no extra data.
            output.m_246342_(new ItemStack(ModItems.SPELL_MAKER.get()));
            output.m_246342_(new ItemStack(ModItems.CLASS_CORE_MAKER.get()));
            output.m_246342_(new ItemStack(ModItems.CLASS_CORE_BENCH.get()));
        }).m_257652_());

    // Dedicated "Grenades" tab holding the grenade spell scrolls, placed after the main tab.
    public static final RegistryObject<CreativeModeTab> GRENADES_TAB = CREATIVE_TABS.register("grenades", () -> CreativeModeTab.builder()
        .m_257941_(Component.m_237115_("itemGroup.myspellsaddon.grenades"))
        .withTabsBefore(ADDON_TAB.getKey())
        .m_257737_(() -> createScroll(ModSpells.BOUNCING_GRENADE.get(), 1))
        .m_257501_((params, output) -> {
            // This list is the complete contents of the grenade tab and fixes its display order; a
            // grenade spell missing from it has no scroll here. The tab icon, the bouncing grenade
            // scroll, is also listed as an entry below.
            output.m_246342_(createScroll(ModSpells.SMOKE_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.CONTACT_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.BOUNCING_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.STICKY_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.QUASAR_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.MIRV_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.BOUNCING_BETTY.get(), 1));
            output.m_246342_(createScroll(ModSpells.SPRINKLER_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.SHOCKWAVE_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.FLASHBANG_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.LONGBOW_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.HOMING_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.CLUSTER_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.HAMMER_TIME_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.CRYO_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.WEB_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.GAS_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.MOLOTOV_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.INCENDIARY_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.BOOMERANG_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.SQUALL_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.CHAIN_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.ANCHOR_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.STICKY_CHAIN_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.PARROT_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.SCATTER_ANCHOR_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.CLUSTER_CHAIN_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.MIRROR_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.RUBBER_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.QUICKSAND_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.TETHER_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.BLACKOUT_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.RIPTIDE_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.ECHO_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.SPLITTER_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.OVERCHARGE_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.GRAVITY_WELL_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.SANDHAWK_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.SPIRAL_BARRAGE_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.TESLA_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.SEED_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.PIRANHA_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.SWARM_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.POLLINATOR_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.SUNBURST_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.LASER_POD_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.NEEDLE_POD_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.SEED_BARRAGE_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.CORE_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.SENTRY_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.TWIN_SENTRY_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.GATLING_SENTRY_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.LIGHTNING_BLOOM_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.STORM_SEED_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.WASTE_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.BAT_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.DRUNKEN_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.ZIGZAG_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.SERPENT_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.CORKSCREW_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.SPIRAL_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.YOYO_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.PENDULUM_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.WHIPLASH_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.WIND_UP_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.CLOCKWORK_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.TIME_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.RAILGUN_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.ROULETTE_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.HOPPER_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.ORBIT_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.SLINGSHOT_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.DICE_ROLL_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.KALEIDOSCOPE_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.CONSTELLATION_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.BLACK_HOLE_ORBIT_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.THREAD_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.NEEDLE_WEAVER_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.DNA_GRENADE.get(), 1));
            output.m_246342_(createScroll(ModSpells.HELIX_STORM_GRENADE.get(), 1));
        }).m_257652_());

    /**
     * Unlike the other two tabs, the title is a literal, untranslated "Custom Spells". The tab is
     * ordered after the grenade tab, which makes it last of the three.
     */
    public static final RegistryObject<CreativeModeTab> CUSTOM_SPELLS_TAB = CREATIVE_TABS.register("custom_spells", () -> CreativeModeTab.builder()
        .m_257941_(Component.m_237113_("Custom Spells"))
        .withTabsBefore(GRENADES_TAB.getKey())
        .m_257737_(() -> {
            // The scroll item is looked up by its id irons_spellbooks:scroll, and a null result
            // falls back to the empty stack so that building the icon does not fail.
            Item scroll = ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation("irons_spellbooks", "scroll"));
            return scroll == null ? ItemStack.f_41583_ : new ItemStack(scroll);
        })
        .m_257501_((params, output) -> {
            // Contents are whatever PackSpells.displayStacks returns each time the tab is rebuilt,
            // in that order. An empty result leaves the tab with no entries, and this code adds
            // the stacks as they are without copying them.
            for (ItemStack stack : PackSpells.displayStacks()) {
                output.m_246342_(stack);
            }
        }).m_257652_());

    /**
     * Shared by both scroll tabs. The level argument is 1 at every call shown, so each listed
     * scroll holds its spell at level 1.
     */
    private static ItemStack createScroll(AbstractSpell spell, int level) {
        // This is the same registry lookup as the Custom Spells icon, but here the result goes
        // straight into the new stack without a null check.
        Item scroll = ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation("irons_spellbooks", "scroll"));
        ItemStack stack = new ItemStack(scroll);
        // The library helper writes the spell and level into the stack's spell container, which
        // turns the blank scroll into a scroll of that specific spell; without it the tab would
        // show an empty scroll.
        ISpellContainer.createScrollContainer(spell, level, stack);
        return stack;
    }
}
