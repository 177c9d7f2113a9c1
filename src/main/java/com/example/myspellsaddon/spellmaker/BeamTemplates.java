/*
 * Holds a fixed, private set of spell id strings and answers whether a given id is in it. The
 * static initializer below fills the set once, and it is read only through drawsLines, which does
 * an exact, case-sensitive lookup. Nothing here draws anything. BeamFx.pathWith renders any path
 * it is handed and does not consult this set, so membership here only affects code that asks
 * drawsLines before choosing how to draw. The class has no instances and no state besides the set.
 */
package com.example.myspellsaddon.spellmaker;

import java.util.HashSet;
import java.util.Set;

/**
 * Spell ids whose drawing is a connected point-to-point path, so the shared Beam Style can
 * re-render that path as a smooth beam / lightning / etc.
 */
public final class BeamTemplates {

    /** Ids whose drawing is a connective line or curve. */
    private static final Set<String> IDS = new HashSet<>();
    static {
        // Entries are lowercase snake_case ids and must match the queried id character for
        // character. A HashSet ignores insertion order, so the rough alphabetical layout only
        // helps reading, and adding an id that is already present leaves the set unchanged. To
        // make drawsLines report true for a new spell, add its exact id on any of these lines.
        IDS.add("accelerator"); IDS.add("aegis_ward"); IDS.add("aerial_snare");
        IDS.add("anchor_drag"); IDS.add("arc_lightning"); IDS.add("arc_slash");
        IDS.add("ascending_spire"); IDS.add("atom_trap"); IDS.add("aurora_curtain");
        IDS.add("backstab_cone"); IDS.add("banshee_wail_spiral"); IDS.add("barbed_net");
        IDS.add("beacon"); IDS.add("beam"); IDS.add("binary_star_bolts");
        IDS.add("binding_bolt"); IDS.add("black_sun"); IDS.add("blade_wave");
        IDS.add("blink"); IDS.add("blood_pact_bolt"); IDS.add("blood_ring_channel");
        IDS.add("bound_fates"); IDS.add("bramble_curtain"); IDS.add("brittle_hex");
        IDS.add("buzzsaw_rail"); IDS.add("cannon_broadside_volley"); IDS.add("card_draw");
        IDS.add("cat_o_nine_tails"); IDS.add("ceiling_spiders"); IDS.add("chain_drop");
        IDS.add("chain_heal"); IDS.add("chain_hook_volley"); IDS.add("chain_laser");
        IDS.add("chain_lightning_channel"); IDS.add("chain_whip_hold"); IDS.add("chalk_circle");
        IDS.add("charged_lance"); IDS.add("chimera_triad_breath"); IDS.add("chronobreak");
        IDS.add("claymore"); IDS.add("coin_flip"); IDS.add("collapsing_pillars");
        IDS.add("collapsing_star"); IDS.add("conductive_arc"); IDS.add("cone_blast");
        IDS.add("constellation_crab"); IDS.add("constellation_owl"); IDS.add("constellation_phoenix");
        IDS.add("constellation_ram"); IDS.add("constellation_scorpion"); IDS.add("constellation_serpent");
        // The constellation ids are separate entries. No pattern or prefix rule groups them, so a
        // new constellation spell has to be added by its full id to be recognised.
        IDS.add("constellation_spider"); IDS.add("constellation_stag"); IDS.add("constellation_turtle");
        IDS.add("constellation_weaver"); IDS.add("constellation_wolf"); IDS.add("convergence_beam");
        IDS.add("coral_bloom"); IDS.add("coral_reef_shatter"); IDS.add("corkscrew_lance");
        IDS.add("cosmic_neuron"); IDS.add("creeping_vines"); IDS.add("cross_blade");
        IDS.add("cross_slash"); IDS.add("crossed_blades"); IDS.add("crystal_lattice");
        IDS.add("crystalline_nova"); IDS.add("cursed_doubloon_storm"); IDS.add("curveball");
        IDS.add("damped_tidal_resonance"); IDS.add("dash"); IDS.add("deep_current_lance");
        IDS.add("delayed_trailing_wave"); IDS.add("diamond_lance"); IDS.add("dimensional_jellyfish");
        IDS.add("dimensional_mandala"); IDS.add("dimensional_spider"); IDS.add("dimensional_tangle");
        IDS.add("dimensional_tree"); IDS.add("dimensional_willow"); IDS.add("disco_ball");
        IDS.add("dodecahedron_prison"); IDS.add("doppler_ray"); IDS.add("draco_tyrant_ascension");
        IDS.add("dragon_scale_shrapnel"); IDS.add("dragon_tail_crack"); IDS.add("dunestorm_ring_channel");
        IDS.add("electric_eel"); IDS.add("elemental_type_chain"); IDS.add("elemental_wheel");
        IDS.add("ember_star"); IDS.add("energy_blade"); IDS.add("fan_volley");
        IDS.add("fibonacci_bloom"); IDS.add("flamethrower_stream"); IDS.add("flicker_strike_combo");
        IDS.add("focused_gaze"); IDS.add("forward_punch_wall"); IDS.add("four_d_kaleidoscope");
        IDS.add("fractal_bloom"); IDS.add("fractal_collapse"); IDS.add("fractal_lightning_tree");
        IDS.add("fractal_mirror_collapse"); IDS.add("fracture_cube"); IDS.add("fragmentation_cube");
        IDS.add("frog_leap_chain"); IDS.add("full_compass_volley"); IDS.add("gamble_bolt");
        IDS.add("gap_closer"); IDS.add("gaster_blasters"); IDS.add("gate_of_judgment");
        IDS.add("genesis_collapse"); IDS.add("geodesic_ward"); IDS.add("ghost_ship_assault");
        IDS.add("glacial_star"); IDS.add("gradient_lance"); IDS.add("grapple");
        IDS.add("gravity_web"); IDS.add("griffon_dive_bomb"); IDS.add("guard_slash");
        IDS.add("guardian_link"); IDS.add("gunners_seat"); IDS.add("gyro_lock_overdrive");
        IDS.add("halo_pierce"); IDS.add("harpoon"); IDS.add("haunted_mirror");
        IDS.add("helix_cage"); IDS.add("hellfire_trail"); IDS.add("hook");
        IDS.add("hybrid"); IDS.add("hydra_barrage"); IDS.add("hyperbranch");
        IDS.add("hypercube_slash"); IDS.add("hyperplane_pulse"); IDS.add("hypnotic_pendulum");
        IDS.add("icosahedron_barrage"); IDS.add("impossible_knot"); IDS.add("impossible_spiral");
        IDS.add("inheritance_fractal"); IDS.add("inverse_bloom"); IDS.add("jack_in_the_box");
        IDS.add("judgment_lance"); IDS.add("kaoson_burst"); IDS.add("kraken_grasp");
        IDS.add("kraken_tentacle_sway"); IDS.add("lance_charge"); IDS.add("landslide");
        // Similar ids are independent entries with no prefix matching. "laser", "laser_curtain"
        // and "laser_lattice" are each listed, while a query such as "laser_beam" returns false
        // because contains compares whole strings.
        IDS.add("laser_curtain"); IDS.add("laser_lattice"); IDS.add("laser");
        IDS.add("lasso_leash"); IDS.add("lensing_beam"); IDS.add("leviathan_undertow_coil");
        IDS.add("life_drain_hold"); IDS.add("light_pillars"); IDS.add("limit_cut");
        IDS.add("lissajous_comet_weave"); IDS.add("locust_swarm_homing"); IDS.add("lunar_phase_eclipse");
        IDS.add("magnetize"); IDS.add("malevolent_shrine"); IDS.add("mana_siphon_hold");
        IDS.add("marksmans_breath"); IDS.add("mirror_barrage"); IDS.add("mobius_bloom");
        IDS.add("molten_core"); IDS.add("mycelium_spread"); IDS.add("needle_and_thread");
        IDS.add("nova_cannon"); IDS.add("octahedron_spike"); IDS.add("odin_raven_starfall");
        IDS.add("omens_drift"); IDS.add("oracles_strike"); IDS.add("orbital_laser_array");
        IDS.add("orion_celestial_hunt"); IDS.add("overcharge_volley"); IDS.add("overheat_ray");
        IDS.add("overkill_chain"); IDS.add("pendulum_swing"); IDS.add("pendulum_trap");
        IDS.add("pendulum_wave_lash"); IDS.add("phantage"); IDS.add("phase_lance");
        IDS.add("piercing_lance"); IDS.add("pimpernel"); IDS.add("pinwheel_slash");
        IDS.add("plague_bloom"); IDS.add("polarity_shift"); IDS.add("portcullis_slam");
        IDS.add("poseidon_trident_judgment"); IDS.add("potted_cascade"); IDS.add("primordial_coil_ascendant");
        IDS.add("prism_cell"); IDS.add("prism_pyramid"); IDS.add("prism_ricochet");
        IDS.add("prismatic_cage"); IDS.add("pufferfish_mines"); IDS.add("puppet_strings");
        IDS.add("puppeteer"); IDS.add("pyramid_ward"); IDS.add("radiant_pillar");
        IDS.add("rain_of_arrows"); IDS.add("raptor_pack_pounce"); IDS.add("razor_wire_web");
        IDS.add("reality_bloom"); IDS.add("reality_roots"); IDS.add("reality_spiral");
        IDS.add("recursive_detonation"); IDS.add("reel_and_rend"); IDS.add("refraction_splitter");
        IDS.add("remote_detonated_bomb"); IDS.add("repulsor_beam_hold"); IDS.add("rewind_hex");
        IDS.add("ricochet_laser"); IDS.add("ricochet_rubble_pack"); IDS.add("rising_cage");
        IDS.add("rising_slash"); IDS.add("root_lattice"); IDS.add("rotating_cone_sweep");
        IDS.add("rubber_band_hex"); IDS.add("rubis_mercy"); IDS.add("runic_circle");
        IDS.add("russian_chamber"); IDS.add("scatter_butterfly_constellation"); IDS.add("scatter_laser");
        IDS.add("scorpion_beam"); IDS.add("searchlight"); IDS.add("serpentine_lightning");
        IDS.add("shadow_mimic"); IDS.add("shatter_fractal"); IDS.add("shatterframe");
        IDS.add("shockwave_ring"); IDS.add("singularity_lance"); IDS.add("siphon");
        IDS.add("skipping_stone"); IDS.add("sky_quill"); IDS.add("sky_scythe");
        IDS.add("skybreaker_ray"); IDS.add("skyfall_execution"); IDS.add("snowflake_lattice");
        IDS.add("soul_harvest"); IDS.add("soul_tether"); IDS.add("spike_dome_burst");
        IDS.add("spike_volley_cube"); IDS.add("spin_up_blade"); IDS.add("spin_up_gatling");
        IDS.add("spinning_ring_cage"); IDS.add("spiral_barrage"); IDS.add("spiral_homing_barrage");
        IDS.add("split_and_hunt_homing"); IDS.add("splitting_bolt"); IDS.add("spreading_pentagram");
        IDS.add("staked_maw"); IDS.add("stalactite_fall"); IDS.add("star_laser_burst");
        IDS.add("star_path"); IDS.add("star_prism"); IDS.add("starburst_chain");
        IDS.add("step_pattern"); IDS.add("storm_kite"); IDS.add("stormcaller_wrath");
        IDS.add("sunbeam"); IDS.add("superposition_bolt"); IDS.add("sustained_beam_hold");
        IDS.add("sweeping_flame_wall"); IDS.add("sweeping_laser_fan"); IDS.add("switcheroo");
        IDS.add("tarot_spread"); IDS.add("tempest_ring_channel"); IDS.add("tesla_rod");
        IDS.add("tesseract"); IDS.add("tetherball"); IDS.add("tethered_lantern");
        IDS.add("the_box"); IDS.add("the_flakker"); IDS.add("the_mongol");
        IDS.add("the_recursion"); IDS.add("thorn_seed"); IDS.add("thunderball_fists");
        IDS.add("thundercloud_roots"); IDS.add("torus_ring"); IDS.add("totem_triangle");
        IDS.add("toxic_puddle"); IDS.add("tractor_beam"); IDS.add("trisect_gyroscope");
        IDS.add("undertow_grasp"); IDS.add("vault_kick_combo"); IDS.add("venom_spray_hold");
        IDS.add("void_coral"); IDS.add("void_eye_unveiling"); IDS.add("volcanic_field_eruption");
        IDS.add("volley_countdown"); IDS.add("voltaic_ring_channel"); IDS.add("vortex_shard_ring");
        // Both "wandering_bolt" and "wandering_bolt_shufflebag" appear because a variant id does
        // not inherit its base id's membership.
        IDS.add("wallcrawler_beam"); IDS.add("wandering_bolt_shufflebag"); IDS.add("wandering_bolt");
        IDS.add("warding_sigil"); IDS.add("weaver_web"); IDS.add("whirlwind_rush");
        IDS.add("whisper_fourth_shot"); IDS.add("winter_orb"); IDS.add("wisp_sentinel");
        IDS.add("wisp_trail"); IDS.add("worldroot"); IDS.add("wrecking_ball_hex");
        IDS.add("wrecking_flail"); IDS.add("yellow_jacket_surprise"); IDS.add("yo_yo_sweep");
        IDS.add("zenith_collapse"); IDS.add("zero_kunai"); IDS.add("zeus_thunder_judgment");
        // The static block runs during class initialization, which the JVM completes before any
        // call to drawsLines can read IDS. No other code writes to the set afterward, so every
        // reader sees the full list without extra synchronization.
        IDS.add("ziprail");
    }

    /**
     * Private constructor: the class only holds the static set and its lookup, so it is never
     * instantiated.
     */
    private BeamTemplates() {}

    /** True if this spell id draws a connective line/curve a beam style can re-render. */
    public static boolean drawsLines(String id) {
        // Returns true only for an exact match, found by hashing the id, so the cost does not grow
        // with the list. Unlike BeamFx.styleIndex, this does no trimming or case folding. For
        // example, "laser" returns true, while "Laser" and " laser" return false. A null id
        // returns false, because HashSet.contains(null) reports false when no null element was
        // added, and none is added above.
        return IDS.contains(id);
    }
}
