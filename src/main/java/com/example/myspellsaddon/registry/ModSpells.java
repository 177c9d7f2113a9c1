/*
 * Registers every spell of the addon into the ironsspellbooks spell registry through one Forge
 * DeferredRegister under the myspellsaddon namespace. Each hand-written spell field creates its
 * spell object once, when the class is first loaded, and passes it to registerSpell, which keys it
 * by that spell's own getSpellName. After those, registerAllTemplates looks up the hybrid Spell
 * Maker template and queues two batches of 50 GenericTemplateSpell slots for every school id. The
 * resulting RegistryObject handles and the template list are exposed as public static fields.
 */
package com.example.myspellsaddon.registry;

import com.example.myspellsaddon.spellmaker.SchoolIds;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplates;
import com.example.myspellsaddon.spells.AnchorGrenadeSpell;
import com.example.myspellsaddon.spells.BatGrenadeSpell;
import com.example.myspellsaddon.spells.BlackHoleOrbitGrenadeSpell;
import com.example.myspellsaddon.spells.BlackoutGrenadeSpell;
import com.example.myspellsaddon.spells.BoomerangGrenadeSpell;
import com.example.myspellsaddon.spells.BouncingBettySpell;
import com.example.myspellsaddon.spells.BouncingGrenadeSpell;
import com.example.myspellsaddon.spells.ChainGrenadeSpell;
import com.example.myspellsaddon.spells.ClockworkGrenadeSpell;
import com.example.myspellsaddon.spells.ClusterChainGrenadeSpell;
import com.example.myspellsaddon.spells.ClusterGrenadeSpell;
import com.example.myspellsaddon.spells.ConstellationGrenadeSpell;
import com.example.myspellsaddon.spells.ContactGrenadeSpell;
import com.example.myspellsaddon.spells.CoreGrenadeSpell;
import com.example.myspellsaddon.spells.CorkscrewGrenadeSpell;
import com.example.myspellsaddon.spells.CryoGrenadeSpell;
import com.example.myspellsaddon.spells.DiceRollGrenadeSpell;
import com.example.myspellsaddon.spells.DnaGrenadeSpell;
import com.example.myspellsaddon.spells.DrunkenGrenadeSpell;
import com.example.myspellsaddon.spells.EchoGrenadeSpell;
import com.example.myspellsaddon.spells.FlashbangGrenadeSpell;
import com.example.myspellsaddon.spells.GasGrenadeSpell;
import com.example.myspellsaddon.spells.GatlingSentryGrenadeSpell;
import com.example.myspellsaddon.spells.GenericTemplateSpell;
import com.example.myspellsaddon.spells.GravityWellGrenadeSpell;
import com.example.myspellsaddon.spells.HammerTimeSpell;
import com.example.myspellsaddon.spells.HelixStormGrenadeSpell;
import com.example.myspellsaddon.spells.HomingGrenadeSpell;
import com.example.myspellsaddon.spells.HopperGrenadeSpell;
import com.example.myspellsaddon.spells.IncendiaryGrenadeSpell;
import com.example.myspellsaddon.spells.KaleidoscopeGrenadeSpell;
import com.example.myspellsaddon.spells.LaserPodGrenadeSpell;
import com.example.myspellsaddon.spells.LightningBloomGrenadeSpell;
import com.example.myspellsaddon.spells.LongbowGrenadeSpell;
import com.example.myspellsaddon.spells.MirrorGrenadeSpell;
import com.example.myspellsaddon.spells.MirvGrenadeSpell;
import com.example.myspellsaddon.spells.MolotovGrenadeSpell;
import com.example.myspellsaddon.spells.NeedlePodGrenadeSpell;
import com.example.myspellsaddon.spells.NeedleWeaverGrenadeSpell;
import com.example.myspellsaddon.spells.OrbitGrenadeSpell;
import com.example.myspellsaddon.spells.OverchargeGrenadeSpell;
import com.example.myspellsaddon.spells.ParrotGrenadeSpell;
import com.example.myspellsaddon.spells.PendulumGrenadeSpell;
import com.example.myspellsaddon.spells.PiranhaGrenadeSpell;
import com.example.myspellsaddon.spells.PollinatorGrenadeSpell;
import com.example.myspellsaddon.spells.QuasarGrenadeSpell;
import com.example.myspellsaddon.spells.QuicksandGrenadeSpell;
import com.example.myspellsaddon.spells.RailgunGrenadeSpell;
import com.example.myspellsaddon.spells.RiptideGrenadeSpell;
import com.example.myspellsaddon.spells.RouletteGrenadeSpell;
import com.example.myspellsaddon.spells.RubberGrenadeSpell;
import com.example.myspellsaddon.spells.SandhawkGrenadeSpell;
import com.example.myspellsaddon.spells.ScatterAnchorGrenadeSpell;
import com.example.myspellsaddon.spells.SeedBarrageGrenadeSpell;
import com.example.myspellsaddon.spells.SeedGrenadeSpell;
import com.example.myspellsaddon.spells.SentryGrenadeSpell;
import com.example.myspellsaddon.spells.SerpentGrenadeSpell;
import com.example.myspellsaddon.spells.ShockwaveGrenadeSpell;
import com.example.myspellsaddon.spells.SlingshotGrenadeSpell;
import com.example.myspellsaddon.spells.SmokeGrenadeSpell;
import com.example.myspellsaddon.spells.SmokeScreenSpell;
import com.example.myspellsaddon.spells.SmokeWallSpell;
import com.example.myspellsaddon.spells.SpectralSmashSpell;
import com.example.myspellsaddon.spells.SpiralBarrageGrenadeSpell;
import com.example.myspellsaddon.spells.SpiralGrenadeSpell;
import com.example.myspellsaddon.spells.SplitterGrenadeSpell;
import com.example.myspellsaddon.spells.SprinklerGrenadeSpell;
import com.example.myspellsaddon.spells.SquallGrenadeSpell;
import com.example.myspellsaddon.spells.StickyChainGrenadeSpell;
import com.example.myspellsaddon.spells.StickyGrenadeSpell;
import com.example.myspellsaddon.spells.StormSeedGrenadeSpell;
import com.example.myspellsaddon.spells.SunburstGrenadeSpell;
import com.example.myspellsaddon.spells.SwarmGrenadeSpell;
import com.example.myspellsaddon.spells.TeslaGrenadeSpell;
import com.example.myspellsaddon.spells.TetherGrenadeSpell;
import com.example.myspellsaddon.spells.ThreadGrenadeSpell;
import com.example.myspellsaddon.spells.TimeGrenadeSpell;
import com.example.myspellsaddon.spells.TripmineGrenadeSpell;
import com.example.myspellsaddon.spells.TwinSentryGrenadeSpell;
import com.example.myspellsaddon.spells.WasteGrenadeSpell;
import com.example.myspellsaddon.spells.WebGrenadeSpell;
import com.example.myspellsaddon.spells.WhiplashGrenadeSpell;
import com.example.myspellsaddon.spells.WindUpGrenadeSpell;
import com.example.myspellsaddon.spells.YoYoGrenadeSpell;
import com.example.myspellsaddon.spells.ZigZagGrenadeSpell;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds only static state: the first access to any field runs the whole static initialiser, which
 * builds every spell object and the full template list in one go.
 */
public class ModSpells {

    /**
     * Declared before all spell fields because registerSpell reads it while those fields
     * initialise. If it were placed below them, it would still be null at that point, and the
     * first registerSpell call would throw a NullPointerException and fail class initialisation.
     */
    public static final DeferredRegister<AbstractSpell> SPELLS =
            DeferredRegister.create(SpellRegistry.SPELL_REGISTRY_KEY, "myspellsaddon");

    /**
     * Each of these fields builds its spell object immediately and queues it. The RegistryObject
     * it holds is only a handle that stays unresolved until the registry has been populated, so
     * calling get() on it earlier fails. The constant name exists only for Java code and plays no
     * part in the registry id, which comes from getSpellName.
     */
    public static final RegistryObject<AbstractSpell> SMOKE_SCREEN = registerSpell(new SmokeScreenSpell());
    public static final RegistryObject<AbstractSpell> SMOKE_WALL = registerSpell(new SmokeWallSpell());
    public static final RegistryObject<AbstractSpell> SMOKE_GRENADE = registerSpell(new SmokeGrenadeSpell());
    public static final RegistryObject<AbstractSpell> CONTACT_GRENADE = registerSpell(new ContactGrenadeSpell());
    public static final RegistryObject<AbstractSpell> TRIPMINE_GRENADE = registerSpell(new TripmineGrenadeSpell());
    public static final RegistryObject<AbstractSpell> BOUNCING_GRENADE = registerSpell(new BouncingGrenadeSpell());
    public static final RegistryObject<AbstractSpell> STICKY_GRENADE = registerSpell(new StickyGrenadeSpell());
    public static final RegistryObject<AbstractSpell> QUASAR_GRENADE = registerSpell(new QuasarGrenadeSpell());
    public static final RegistryObject<AbstractSpell> MIRV_GRENADE = registerSpell(new MirvGrenadeSpell());
    /**
     * Field names need not match class names, as with BOUNCING_BETTY here and SPECTRAL_SMASH
     * below, and renaming such a field leaves the registry id unchanged.
     */
    public static final RegistryObject<AbstractSpell> BOUNCING_BETTY = registerSpell(new BouncingBettySpell());
    public static final RegistryObject<AbstractSpell> SHOCKWAVE_GRENADE = registerSpell(new ShockwaveGrenadeSpell());
    public static final RegistryObject<AbstractSpell> SPRINKLER_GRENADE = registerSpell(new SprinklerGrenadeSpell());
    public static final RegistryObject<AbstractSpell> FLASHBANG_GRENADE = registerSpell(new FlashbangGrenadeSpell());
    public static final RegistryObject<AbstractSpell> LONGBOW_GRENADE = registerSpell(new LongbowGrenadeSpell());
    public static final RegistryObject<AbstractSpell> HOMING_GRENADE = registerSpell(new HomingGrenadeSpell());
    public static final RegistryObject<AbstractSpell> CLUSTER_GRENADE = registerSpell(new ClusterGrenadeSpell());
    public static final RegistryObject<AbstractSpell> SPECTRAL_SMASH = registerSpell(new SpectralSmashSpell());
    /**
     * HAMMER_TIME_GRENADE holds HammerTimeSpell, whose class name lacks the Grenade suffix, so
     * other code should reach this spell through the field rather than derive an id from the class
     * name.
     */
    public static final RegistryObject<AbstractSpell> HAMMER_TIME_GRENADE = registerSpell(new HammerTimeSpell());
    public static final RegistryObject<AbstractSpell> CRYO_GRENADE = registerSpell(new CryoGrenadeSpell());
    public static final RegistryObject<AbstractSpell> WEB_GRENADE = registerSpell(new WebGrenadeSpell());
    public static final RegistryObject<AbstractSpell> GAS_GRENADE = registerSpell(new GasGrenadeSpell());
    public static final RegistryObject<AbstractSpell> MOLOTOV_GRENADE = registerSpell(new MolotovGrenadeSpell());
    public static final RegistryObject<AbstractSpell> INCENDIARY_GRENADE = registerSpell(new IncendiaryGrenadeSpell());
    public static final RegistryObject<AbstractSpell> BOOMERANG_GRENADE = registerSpell(new BoomerangGrenadeSpell());
    public static final RegistryObject<AbstractSpell> SQUALL_GRENADE = registerSpell(new SquallGrenadeSpell());
    public static final RegistryObject<AbstractSpell> CHAIN_GRENADE = registerSpell(new ChainGrenadeSpell());
    public static final RegistryObject<AbstractSpell> ANCHOR_GRENADE = registerSpell(new AnchorGrenadeSpell());
    public static final RegistryObject<AbstractSpell> STICKY_CHAIN_GRENADE = registerSpell(new StickyChainGrenadeSpell());
    public static final RegistryObject<AbstractSpell> PARROT_GRENADE = registerSpell(new ParrotGrenadeSpell());
    public static final RegistryObject<AbstractSpell> SCATTER_ANCHOR_GRENADE = registerSpell(new ScatterAnchorGrenadeSpell());
    public static final RegistryObject<AbstractSpell> CLUSTER_CHAIN_GRENADE = registerSpell(new ClusterChainGrenadeSpell());
    public static final RegistryObject<AbstractSpell> MIRROR_GRENADE = registerSpell(new MirrorGrenadeSpell());
    public static final RegistryObject<AbstractSpell> RUBBER_GRENADE = registerSpell(new RubberGrenadeSpell());
    public static final RegistryObject<AbstractSpell> QUICKSAND_GRENADE = registerSpell(new QuicksandGrenadeSpell());
    public static final RegistryObject<AbstractSpell> TETHER_GRENADE = registerSpell(new TetherGrenadeSpell());
    public static final RegistryObject<AbstractSpell> BLACKOUT_GRENADE = registerSpell(new BlackoutGrenadeSpell());
    public static final RegistryObject<AbstractSpell> RIPTIDE_GRENADE = registerSpell(new RiptideGrenadeSpell());
    public static final RegistryObject<AbstractSpell> ECHO_GRENADE = registerSpell(new EchoGrenadeSpell());
    public static final RegistryObject<AbstractSpell> SPLITTER_GRENADE = registerSpell(new SplitterGrenadeSpell());
    public static final RegistryObject<AbstractSpell> OVERCHARGE_GRENADE = registerSpell(new OverchargeGrenadeSpell());
    public static final RegistryObject<AbstractSpell> GRAVITY_WELL_GRENADE = registerSpell(new GravityWellGrenadeSpell());
    public static final RegistryObject<AbstractSpell> SANDHAWK_GRENADE = registerSpell(new SandhawkGrenadeSpell());
    public static final RegistryObject<AbstractSpell> SPIRAL_BARRAGE_GRENADE = registerSpell(new SpiralBarrageGrenadeSpell());
    public static final RegistryObject<AbstractSpell> TESLA_GRENADE = registerSpell(new TeslaGrenadeSpell());
    public static final RegistryObject<AbstractSpell> SEED_GRENADE = registerSpell(new SeedGrenadeSpell());
    public static final RegistryObject<AbstractSpell> PIRANHA_GRENADE = registerSpell(new PiranhaGrenadeSpell());
    public static final RegistryObject<AbstractSpell> SWARM_GRENADE = registerSpell(new SwarmGrenadeSpell());
    public static final RegistryObject<AbstractSpell> POLLINATOR_GRENADE = registerSpell(new PollinatorGrenadeSpell());
    public static final RegistryObject<AbstractSpell> SUNBURST_GRENADE = registerSpell(new SunburstGrenadeSpell());
    public static final RegistryObject<AbstractSpell> LASER_POD_GRENADE = registerSpell(new LaserPodGrenadeSpell());
    public static final RegistryObject<AbstractSpell> NEEDLE_POD_GRENADE = registerSpell(new NeedlePodGrenadeSpell());
    public static final RegistryObject<AbstractSpell> SEED_BARRAGE_GRENADE = registerSpell(new SeedBarrageGrenadeSpell());
    public static final RegistryObject<AbstractSpell> CORE_GRENADE = registerSpell(new CoreGrenadeSpell());
    /**
     * The three sentry variants are separate spell classes registered independently. Each needs
     * its own getSpellName, since register rejects a name that is already queued.
     */
    public static final RegistryObject<AbstractSpell> SENTRY_GRENADE = registerSpell(new SentryGrenadeSpell());
    public static final RegistryObject<AbstractSpell> TWIN_SENTRY_GRENADE = registerSpell(new TwinSentryGrenadeSpell());
    public static final RegistryObject<AbstractSpell> GATLING_SENTRY_GRENADE = registerSpell(new GatlingSentryGrenadeSpell());
    public static final RegistryObject<AbstractSpell> LIGHTNING_BLOOM_GRENADE = registerSpell(new LightningBloomGrenadeSpell());
    public static final RegistryObject<AbstractSpell> STORM_SEED_GRENADE = registerSpell(new StormSeedGrenadeSpell());
    public static final RegistryObject<AbstractSpell> WASTE_GRENADE = registerSpell(new WasteGrenadeSpell());
    public static final RegistryObject<AbstractSpell> BAT_GRENADE = registerSpell(new BatGrenadeSpell());
    public static final RegistryObject<AbstractSpell> DRUNKEN_GRENADE = registerSpell(new DrunkenGrenadeSpell());
    public static final RegistryObject<AbstractSpell> ZIGZAG_GRENADE = registerSpell(new ZigZagGrenadeSpell());
    public static final RegistryObject<AbstractSpell> SERPENT_GRENADE = registerSpell(new SerpentGrenadeSpell());
    public static final RegistryObject<AbstractSpell> CORKSCREW_GRENADE = registerSpell(new CorkscrewGrenadeSpell());
    public static final RegistryObject<AbstractSpell> SPIRAL_GRENADE = registerSpell(new SpiralGrenadeSpell());
    public static final RegistryObject<AbstractSpell> YOYO_GRENADE = registerSpell(new YoYoGrenadeSpell());
    public static final RegistryObject<AbstractSpell> PENDULUM_GRENADE = registerSpell(new PendulumGrenadeSpell());
    public static final RegistryObject<AbstractSpell> WHIPLASH_GRENADE = registerSpell(new WhiplashGrenadeSpell());
    public static final RegistryObject<AbstractSpell> WIND_UP_GRENADE = registerSpell(new WindUpGrenadeSpell());
    public static final RegistryObject<AbstractSpell> CLOCKWORK_GRENADE = registerSpell(new ClockworkGrenadeSpell());
    public static final RegistryObject<AbstractSpell> TIME_GRENADE = registerSpell(new TimeGrenadeSpell());
    public static final RegistryObject<AbstractSpell> RAILGUN_GRENADE = registerSpell(new RailgunGrenadeSpell());
    public static final RegistryObject<AbstractSpell> ROULETTE_GRENADE = registerSpell(new RouletteGrenadeSpell());
    public static final RegistryObject<AbstractSpell> HOPPER_GRENADE = registerSpell(new HopperGrenadeSpell());
    public static final RegistryObject<AbstractSpell> ORBIT_GRENADE = registerSpell(new OrbitGrenadeSpell());
    public static final RegistryObject<AbstractSpell> SLINGSHOT_GRENADE = registerSpell(new SlingshotGrenadeSpell());
    public static final RegistryObject<AbstractSpell> DICE_ROLL_GRENADE = registerSpell(new DiceRollGrenadeSpell());
    public static final RegistryObject<AbstractSpell> KALEIDOSCOPE_GRENADE = registerSpell(new KaleidoscopeGrenadeSpell());
    public static final RegistryObject<AbstractSpell> CONSTELLATION_GRENADE = registerSpell(new ConstellationGrenadeSpell());
    public static final RegistryObject<AbstractSpell> BLACK_HOLE_ORBIT_GRENADE = registerSpell(new BlackHoleOrbitGrenadeSpell());
    public static final RegistryObject<AbstractSpell> THREAD_GRENADE = registerSpell(new ThreadGrenadeSpell());
    public static final RegistryObject<AbstractSpell> NEEDLE_WEAVER_GRENADE = registerSpell(new NeedleWeaverGrenadeSpell());
    public static final RegistryObject<AbstractSpell> DNA_GRENADE = registerSpell(new DnaGrenadeSpell());
    /**
     * This is the last hand-written entry. SPELL_MAKER_TEMPLATE_SPELLS below is initialised after
     * it, so the template slots always follow these spells in the sequence of register calls.
     */
    public static final RegistryObject<AbstractSpell> HELIX_STORM_GRENADE = registerSpell(new HelixStormGrenadeSpell());

    /**
     * Filled by registerAllTemplates during static initialisation, in loop order: first 50 slots
     * for each school in SchoolIds.ALL order, then another 50 per school built with the trailing
     * true flag.
     */
    public static final List<RegistryObject<AbstractSpell>> SPELL_MAKER_TEMPLATE_SPELLS =
            registerAllTemplates();

    /**
     * Registers 2 × 50 × N spells, where N is the number of ids in SchoolIds.ALL. With 8 schools,
     * for example, that is 400 plain slots plus 400 flagged ones, 800 registry entries in total.
     * Every slot is a new GenericTemplateSpell, but all of them share the single hybrid template
     * object fetched here. An empty SchoolIds.ALL yields an empty list and registers nothing.
     */
    private static List<RegistryObject<AbstractSpell>> registerAllTemplates() {
        List<RegistryObject<AbstractSpell>> out = new ArrayList<>();
        // Fails fast when no template is stored under hybrid: the IllegalStateException escapes
        // the static initialiser, so the JVM wraps it in an ExceptionInInitializerError and every
        // later use of ModSpells fails as well. SpellMakerTemplates therefore has to contain the
        // hybrid entry before this class is first touched.
        SpellMakerTemplate hybrid = SpellMakerTemplates.get("hybrid")
                .orElseThrow(() -> new IllegalStateException(
                        "HybridSpellTemplate must be registered in SpellMakerTemplates"));

        // The outer loop runs over schools and the inner one over indexes, so all 50 slots of one
        // school are registered before the next school begins, and the iteration order of
        // SchoolIds.ALL fixes the order of the list.
        for (String school : SchoolIds.ALL) {
            // The index runs from 0 to 49 and goes, with the school id, into each
            // GenericTemplateSpell. The names these produce must be distinct for every school and
            // index, or register throws on the repeat and stops initialisation.
            for (int i = 0; i < 50; i++) {
                out.add(registerSpell(new GenericTemplateSpell(hybrid, school, i)));
            }
        }
        // This second pass covers the same schools and indexes and differs only in the true
        // argument. Because each school and index pair appears in both passes, that flag alone
        // must make getSpellName differ from the first pass's names, or the two would collide.
        for (String school : SchoolIds.ALL) {
            for (int i = 0; i < 50; i++) {
                out.add(registerSpell(new GenericTemplateSpell(hybrid, school, i, true)));
            }
        }
        // Entries sit in registration order, so position k in the list is pass k / (50 × N),
        // school index (k mod 50N) / 50 and slot k mod 50. With 8 schools, k = 437 gives 437 / 400
        // = 1, the second pass, then 37 / 50 = 0, the first school, and slot 37.
        return out;
    }

    /**
     * Uses the spell's getSpellName as the registry path, so the name must already be known right
     * after the object is constructed. The supplier hands back the instance built by the caller
     * instead of creating a new one, so the registered object is exactly the one made during
     * static initialisation. A name that is already queued makes register throw, and each
     * successful call adds one entry to SPELLS.
     */
    private static RegistryObject<AbstractSpell> registerSpell(AbstractSpell spell) {
        return SPELLS.register(spell.getSpellName(), () -> spell);
    }
}
