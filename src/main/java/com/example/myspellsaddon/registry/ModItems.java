/*
 * Registers the addon's items with Forge through one DeferredRegister tied to the "myspellsaddon"
 * namespace. Class loading only records each id with its supplier in a RegistryObject handle; the
 * suppliers run later, when the loader fires item registration after ITEMS has been attached to
 * the mod bus. Eighty-one entries are plain Items with default properties, one is a ClassCoreItem,
 * and three are ScreenOpenerItems. Each ScreenOpenerItem is handed a two-level lambda that names a
 * ClientSetup method, so loading this class does not itself call into ClientSetup.
 */
package com.example.myspellsaddon.registry;

import com.example.myspellsaddon.client.ClientSetup;
import com.example.myspellsaddon.item.ClassCoreItem;
import com.example.myspellsaddon.item.ScreenOpenerItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The items of this addon: the grenades that the projectiles show, the spell maker and class core
 * items. The main class hands ITEMS to the mod bus.
 */
public class ModItems {

    /**
     * ITEMS must stay above every register call. Static initialisers run top to bottom, and Java
     * rejects a simple-name use of a static field in an initialiser that comes before the field's
     * declaration, so moving it down would not compile. Every id below is joined to this
     * namespace: SMOKE_GRENADE, for example, becomes myspellsaddon:smoke_grenade.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "myspellsaddon");

    // The items the grenade projectiles show (and the magic missile bolt's); none does anything
    // when used. Ids are the field names in lower case.
    public static final RegistryObject<Item> ANCHOR_GRENADE = ITEMS.register("anchor_grenade", () -> new Item(new Item.Properties()));
    /**
     * Each supplier builds a new Item only when DeferredRegister calls it during the registry
     * event, so no Item is built at class load and no two ids share an instance. The default
     * Item.Properties give these entries no behaviour of their own. Calling get() on any handle
     * before registration has run finds no value.
     */
    public static final RegistryObject<Item> BAT_GRENADE = ITEMS.register("bat_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> BLACKOUT_GRENADE = ITEMS.register("blackout_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> BLACK_HOLE_ORBIT_GRENADE = ITEMS.register("black_hole_orbit_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> BOOMERANG_GRENADE = ITEMS.register("boomerang_grenade", () -> new Item(new Item.Properties()));
    /**
     * This is the one id in the run without the _grenade suffix, so any lookup or asset for this
     * item has to use bouncing_betty exactly as written.
     */
    public static final RegistryObject<Item> BOUNCING_BETTY = ITEMS.register("bouncing_betty", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> CHAIN_GRENADE = ITEMS.register("chain_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> CLOCKWORK_GRENADE = ITEMS.register("clockwork_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> CLUSTER_CHAIN_GRENADE = ITEMS.register("cluster_chain_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> CLUSTER_GRENADE = ITEMS.register("cluster_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> CONSTELLATION_GRENADE = ITEMS.register("constellation_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> CONTACT_GRENADE = ITEMS.register("contact_grenade", () -> new Item(new Item.Properties()));
    /**
     * core_grenade is a plain Item with default properties and has no link to the class_core
     * ClassCoreItem registered further down; only the ids look alike.
     */
    public static final RegistryObject<Item> CORE_GRENADE = ITEMS.register("core_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> CORKSCREW_GRENADE = ITEMS.register("corkscrew_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> CRYO_GRENADE = ITEMS.register("cryo_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> DICE_ROLL_GRENADE = ITEMS.register("dice_roll_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> DNA_GRENADE = ITEMS.register("dna_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> DRUNKEN_GRENADE = ITEMS.register("drunken_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> ECHO_GRENADE = ITEMS.register("echo_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> FLASHBANG_GRENADE = ITEMS.register("flashbang_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> GAS_GRENADE = ITEMS.register("gas_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> GATLING_SENTRY_GRENADE = ITEMS.register("gatling_sentry_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> GRAVITY_WELL_GRENADE = ITEMS.register("gravity_well_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> HAMMER_TIME_GRENADE = ITEMS.register("hammer_time_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> HELIX_STORM_GRENADE = ITEMS.register("helix_storm_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> HOMING_GRENADE = ITEMS.register("homing_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> HOPPER_GRENADE = ITEMS.register("hopper_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> INCENDIARY_GRENADE = ITEMS.register("incendiary_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> KALEIDOSCOPE_GRENADE = ITEMS.register("kaleidoscope_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> LASER_POD_GRENADE = ITEMS.register("laser_pod_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> LIGHTNING_BLOOM_GRENADE = ITEMS.register("lightning_bloom_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> LONGBOW_GRENADE = ITEMS.register("longbow_grenade", () -> new Item(new Item.Properties()));
    /**
     * This is not a grenade, but it is built the same way as its neighbours: a default Item with
     * no use behaviour, placed in the list by its id.
     */
    public static final RegistryObject<Item> MAGIC_MISSILE_BOLT = ITEMS.register("magic_missile_bolt", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> MIRROR_GRENADE = ITEMS.register("mirror_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> MIRV_GRENADE = ITEMS.register("mirv_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> MOLOTOV_GRENADE = ITEMS.register("molotov_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> NEEDLE_POD_GRENADE = ITEMS.register("needle_pod_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> NEEDLE_WEAVER_GRENADE = ITEMS.register("needle_weaver_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> ORBIT_GRENADE = ITEMS.register("orbit_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> OVERCHARGE_GRENADE = ITEMS.register("overcharge_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> PARROT_GRENADE = ITEMS.register("parrot_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> PENDULUM_GRENADE = ITEMS.register("pendulum_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> PIRANHA_GRENADE = ITEMS.register("piranha_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> POLLINATOR_GRENADE = ITEMS.register("pollinator_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> QUASAR_GRENADE = ITEMS.register("quasar_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> QUICKSAND_GRENADE = ITEMS.register("quicksand_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> RAILGUN_GRENADE = ITEMS.register("railgun_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> RIPTIDE_GRENADE = ITEMS.register("riptide_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> ROULETTE_GRENADE = ITEMS.register("roulette_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> RUBBER_GRENADE = ITEMS.register("rubber_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SANDHAWK_GRENADE = ITEMS.register("sandhawk_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SCATTER_ANCHOR_GRENADE = ITEMS.register("scatter_anchor_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SEED_BARRAGE_GRENADE = ITEMS.register("seed_barrage_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SEED_GRENADE = ITEMS.register("seed_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SENTRY_GRENADE = ITEMS.register("sentry_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SERPENT_GRENADE = ITEMS.register("serpent_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SHOCKWAVE_GRENADE = ITEMS.register("shockwave_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SLINGSHOT_GRENADE = ITEMS.register("slingshot_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SMOKE_GRENADE = ITEMS.register("smoke_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SPIRAL_BARRAGE_GRENADE = ITEMS.register("spiral_barrage_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SPIRAL_GRENADE = ITEMS.register("spiral_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SPLITTER_GRENADE = ITEMS.register("splitter_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SPRINKLER_GRENADE = ITEMS.register("sprinkler_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SQUALL_GRENADE = ITEMS.register("squall_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> STICKY_CHAIN_GRENADE = ITEMS.register("sticky_chain_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> STICKY_GRENADE = ITEMS.register("sticky_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> STORM_SEED_GRENADE = ITEMS.register("storm_seed_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SUNBURST_GRENADE = ITEMS.register("sunburst_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SWARM_GRENADE = ITEMS.register("swarm_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> TESLA_GRENADE = ITEMS.register("tesla_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> TETHER_GRENADE = ITEMS.register("tether_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> THREAD_GRENADE = ITEMS.register("thread_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> TIME_GRENADE = ITEMS.register("time_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> TRIPMINE_GRENADE = ITEMS.register("tripmine_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> TWIN_SENTRY_GRENADE = ITEMS.register("twin_sentry_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> WASTE_GRENADE = ITEMS.register("waste_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> WEB_GRENADE = ITEMS.register("web_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> WHIPLASH_GRENADE = ITEMS.register("whiplash_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> WIND_UP_GRENADE = ITEMS.register("wind_up_grenade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> YOYO_GRENADE = ITEMS.register("yoyo_grenade", () -> new Item(new Item.Properties()));
    /**
     * To add a grenade, add one more line in this form. The field name and the lower-case id have
     * to be kept in step by hand, because nothing derives one from the other. Changing an id also
     * changes the model path and the translation key that Minecraft builds from it.
     */
    public static final RegistryObject<Item> ZIGZAG_GRENADE = ITEMS.register("zigzag_grenade", () -> new Item(new Item.Properties()));

    // The class core: a spell book whose slots each pay with their own resource.
    public static final RegistryObject<ClassCoreItem> CLASS_CORE = ITEMS.register("class_core",
            () -> new ClassCoreItem(new Item.Properties()));

    // The workstations: using one opens its screen on the client.
    public static final RegistryObject<Item> SPELL_MAKER = ITEMS.register("spell_maker",
            () -> new ScreenOpenerItem(new Item.Properties().m_41487_(1), () -> () -> ClientSetup.openSpellMaker()));
    /**
     * This is built like SPELL_MAKER and differs only in the ClientSetup method that the inner
     * lambda names. The field is typed RegistryObject<Item>, unlike CLASS_CORE, so get() returns
     * an Item; code that needs ScreenOpenerItem members has to cast.
     */
    public static final RegistryObject<Item> CLASS_CORE_MAKER = ITEMS.register("class_core_maker",
            () -> new ScreenOpenerItem(new Item.Properties().m_41487_(1), () -> () -> ClientSetup.openClassCoreMaker()));
    /**
     * ClientSetup.openClassCoreBench appears only inside the inner lambda's body. That body runs
     * only if ScreenOpenerItem invokes the outer lambda and then the inner one, which keeps this
     * field's initialiser from touching ClientSetup while the class loads.
     */
    public static final RegistryObject<Item> CLASS_CORE_BENCH = ITEMS.register("class_core_bench",
            () -> new ScreenOpenerItem(new Item.Properties().m_41487_(1), () -> () -> ClientSetup.openClassCoreBench()));
}
