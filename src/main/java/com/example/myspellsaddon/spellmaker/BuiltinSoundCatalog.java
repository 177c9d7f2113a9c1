/*
 * Builds, once at class initialization, a package-level lookup from built-in spell ids to the
 * ordered list of sound-event ids each spell uses. A static initializer fills one mutable HashMap,
 * and each value is an unmodifiable List.of list. Other code in the package reads the table by
 * spell id. Nothing here plays, loads or checks a sound: the strings are plain text, so a lookup
 * for an unknown spell returns null and every list holds exactly the ids written below.
 */
package com.example.myspellsaddon.spellmaker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sound effects used by each built-in spell, keyed by the spell's id.
 * IDs follow Minecraft's resource-location syntax: {@code minecraft:entity.generic.explode}.
 */
final class BuiltinSoundCatalog {

    /**
     * The private constructor stops the class from being instantiated, and the class is also
     * final. The table can therefore only be reached through the static field. The static block
     * below runs once, when the class is first initialized, for example on the first read of
     * SOUNDS, and later reads see the table it built.
     */
    private BuiltinSoundCatalog() {}

    /**
     * The table is shared and mutable: final only fixes the reference, so any code in the package
     * can still put or remove entries on the HashMap itself. Its iteration order does not follow
     * the alphabetical order of the puts below, so a caller that needs a stable order must sort
     * the keys itself. Calling get with an id missing from the table returns null rather than an
     * empty list, so callers should check for null or use getOrDefault with List.of().
     */
    static final Map<String, List<String>> SOUNDS = new HashMap<>();
    static {
        // Each value comes from List.of, which keeps the written order and throws
        // UnsupportedOperationException on add, set or remove. Here get("afterimage_dash") returns
        // a two-element list: index 0 is the illusioner id and index 1 the explode id. Splitting a
        // string at its first colon gives the namespace minecraft and the path
        // entity.illusioner.mirror_move.
        SOUNDS.put("afterimage_dash", List.of("minecraft:entity.illusioner.mirror_move", "minecraft:entity.generic.explode"));
        SOUNDS.put("aftershock_stride", List.of("minecraft:block.basalt.break", "minecraft:block.pointed_dripstone.land"));
        // Keys are lowercase words joined by underscores. HashMap lookup uses String.equals, so
        // matching is exact and case-sensitive: "Ambush_Doubles" or a key with a trailing space
        // would miss and return null.
        SOUNDS.put("ambush_doubles", List.of("minecraft:entity.illusioner.prepare_mirror", "minecraft:entity.enderman.teleport", "minecraft:entity.player.attack.crit"));
        // Lists differ in length. This one holds five ids, so size() is 5 and the valid indices
        // run from 0 to 4. Code that picks a sound by index has to stay within each list's own
        // size rather than assume a fixed count such as two.
        SOUNDS.put("anchor_drag", List.of("minecraft:block.anvil.land", "minecraft:block.chain.break", "minecraft:block.chain.fall", "minecraft:entity.fishing_bobber.retrieve", "minecraft:block.chain.step"));
        SOUNDS.put("atom_trap", List.of("minecraft:block.beacon.activate", "minecraft:entity.generic.explode"));
        SOUNDS.put("avalanche_roll", List.of("minecraft:block.snow.break", "minecraft:block.powder_snow.step"));
        SOUNDS.put("bait_and_switch", List.of("minecraft:entity.item.pickup", "minecraft:entity.generic.explode"));
        SOUNDS.put("barbed_net", List.of("minecraft:entity.fishing_bobber.throw", "minecraft:block.wool.place", "minecraft:entity.player.hurt_sweet_berry_bush"));
        // A spell with one sound still gets a List.of list, so a caller sees size 1 and reads the
        // id at index 0, never a bare string. The same shape holds for the other one-sound
        // entries, such as blast_jump, card_draw and caravan.
        SOUNDS.put("beast_rider", List.of("minecraft:entity.horse.saddle"));
        // This entry has the same two ids, in the same order, as the stampede entry further down.
        // They are still two separate keys with separate lists, so editing or removing one leaves
        // the other unchanged.
        SOUNDS.put("beast_stampede", List.of("minecraft:entity.ravager.roar", "minecraft:entity.horse.gallop"));
        SOUNDS.put("bell_trap", List.of("minecraft:block.anvil.land", "minecraft:block.bell.use"));
        SOUNDS.put("billiard_break", List.of("minecraft:entity.arrow.shoot", "minecraft:block.bone_block.hit"));
        SOUNDS.put("bingo_grid", List.of("minecraft:block.note_block.bell", "minecraft:entity.player.levelup"));
        // The explode id is reused by many entries. Identical string literals are interned, so
        // these are the same String object; a caller comparing ids built at runtime should still
        // use equals, not ==.
        SOUNDS.put("blast_jump", List.of("minecraft:entity.generic.explode"));
        SOUNDS.put("blight_trail", List.of("minecraft:block.fungus.place"));
        SOUNDS.put("bombing_glide", List.of("minecraft:item.elytra.flying", "minecraft:entity.generic.explode"));
        SOUNDS.put("bound_fates", List.of("minecraft:block.chain.place"));
        SOUNDS.put("bramble_cocoon", List.of("minecraft:block.sweet_berry_bush.place", "minecraft:block.sweet_berry_bush.break"));
        // For this and most two-id entries, explode sits at index 1. Its position is not fixed
        // across the table, so code should search a list for an id rather than rely on where it
        // usually appears.
        SOUNDS.put("breaching_charge", List.of("minecraft:entity.tnt.primed", "minecraft:entity.generic.explode"));
        SOUNDS.put("brittle_hex", List.of("minecraft:block.glass.break", "minecraft:block.amethyst_block.break"));
        SOUNDS.put("brood_afflictions", List.of("minecraft:entity.ender_dragon.shoot", "minecraft:entity.ender_dragon.growl"));
        SOUNDS.put("bubble_ferry", List.of("minecraft:block.bubble_column.upwards_inside", "minecraft:block.bubble_column.bubble_pop"));
        SOUNDS.put("bulldozer_blade", List.of("minecraft:block.piston.extend", "minecraft:entity.player.attack.knockback", "minecraft:entity.generic.explode"));
        SOUNDS.put("bumper_field", List.of("minecraft:block.slime_block.place", "minecraft:block.note_block.bell"));
        // Paths are not limited to the entity, block and item prefixes. This entry uses a ui path,
        // and later entries use event, weather and particle paths. Code that sorts ids by their
        // first path segment must accept all of these.
        SOUNDS.put("buzzsaw_rail", List.of("minecraft:block.chain.place", "minecraft:ui.stonecutter.take_result"));
        SOUNDS.put("cannonball_ride", List.of("minecraft:item.crossbow.loading_middle", "minecraft:entity.generic.explode"));
        SOUNDS.put("caravan", List.of("minecraft:entity.minecart.riding"));
        SOUNDS.put("card_draw", List.of("minecraft:item.book.page_turn"));
        SOUNDS.put("carousel_seats", List.of("minecraft:block.note_block.chime", "minecraft:block.note_block.bell", "minecraft:entity.player.attack.sweep"));
        SOUNDS.put("carpet_bomber", List.of("minecraft:entity.phantom.swoop", "minecraft:entity.generic.explode"));
        SOUNDS.put("cave_in", List.of("minecraft:block.stone.break", "minecraft:entity.generic.explode"));
        SOUNDS.put("ceiling_spiders", List.of("minecraft:entity.spider.ambient", "minecraft:entity.spider.hurt"));
        SOUNDS.put("centipede", List.of("minecraft:entity.silverfish.ambient", "minecraft:entity.spider.hurt"));
        SOUNDS.put("chalk_circle", List.of("minecraft:block.fire.extinguish", "minecraft:block.enchantment_table.use"));
        SOUNDS.put("charged_lance", List.of("minecraft:block.beacon.power_select", "minecraft:item.trident.thunder", "minecraft:item.trident.throw"));
        // This list has four ids: beacon, portal, enderman teleport and explode, in that order. A
        // caller walking the list by index gets them exactly as written, since List.of keeps
        // insertion order.
        SOUNDS.put("chronobreak", List.of("minecraft:block.beacon.power_select", "minecraft:block.portal.trigger", "minecraft:entity.enderman.teleport", "minecraft:entity.generic.explode"));
        SOUNDS.put("claymore", List.of("minecraft:block.tripwire.attach", "minecraft:entity.generic.explode"));
        SOUNDS.put("coin_flip", List.of("minecraft:entity.experience_orb.pickup", "minecraft:item.trident.thunder", "minecraft:entity.generic.explode"));
        SOUNDS.put("cold_snap", List.of("minecraft:block.glass.break", "minecraft:block.powder_snow.break"));
        // This single id also appears in fall_loop, rift_zipper and wayfarers_rift. Sharing an id
        // across spells is normal in this table; each key still maps to its own list object.
        SOUNDS.put("collapsing_arena", List.of("minecraft:block.end_portal.spawn"));
        SOUNDS.put("collapsing_pillars", List.of("minecraft:block.stone.place", "minecraft:block.grindstone.use", "minecraft:entity.generic.explode"));
        SOUNDS.put("conductive_arc", List.of("minecraft:entity.lightning_bolt.impact"));
        SOUNDS.put("conductors_swarm", List.of("minecraft:entity.bat.takeoff"));
        SOUNDS.put("conveyor_grinder", List.of("minecraft:block.piston.extend", "minecraft:ui.stonecutter.take_result"));
        SOUNDS.put("corpse_bloom", List.of("minecraft:block.sculk_catalyst.bloom", "minecraft:block.sculk_shrieker.shriek", "minecraft:entity.generic.explode"));
        SOUNDS.put("creeping_barrage", List.of("minecraft:entity.firework_rocket.launch", "minecraft:entity.generic.explode"));
        SOUNDS.put("crescendo", List.of("minecraft:block.note_block.harp", "minecraft:entity.generic.explode"));
        SOUNDS.put("crossing_saws", List.of("minecraft:item.trident.riptide_1", "minecraft:block.grindstone.use"));
        SOUNDS.put("crowd_seeker", List.of("minecraft:item.firecharge.use", "minecraft:entity.generic.explode"));
        SOUNDS.put("cycloid_wheel", List.of("minecraft:block.stone.hit"));
        SOUNDS.put("dead_mans_volley", List.of("minecraft:entity.blaze.shoot", "minecraft:entity.lightning_bolt.impact", "minecraft:entity.player.attack.knockback"));
        SOUNDS.put("death_mark", List.of("minecraft:entity.wither.ambient", "minecraft:entity.player.attack.crit"));
        SOUNDS.put("decoy_horde", List.of("minecraft:entity.evoker.prepare_summon", "minecraft:entity.generic.explode"));
        SOUNDS.put("defile", List.of("minecraft:entity.warden.heartbeat"));
        SOUNDS.put("demo_charges", List.of("minecraft:block.slime_block.place", "minecraft:entity.generic.explode"));
        SOUNDS.put("destined_death", List.of("minecraft:entity.wither.shoot"));
        SOUNDS.put("disco_ball", List.of("minecraft:block.note_block.chime"));
        SOUNDS.put("domino_collapse", List.of("minecraft:block.stone.place", "minecraft:block.stone.fall"));
        SOUNDS.put("doom_markers", List.of("minecraft:entity.elder_guardian.curse", "minecraft:block.respawn_anchor.charge", "minecraft:entity.generic.explode"));
        SOUNDS.put("doppelganger_curse", List.of("minecraft:entity.illusioner.prepare_mirror", "minecraft:entity.phantom.bite"));
        SOUNDS.put("doppler_ray", List.of("minecraft:block.beacon.power_select"));
        SOUNDS.put("drill_lance", List.of("minecraft:block.grindstone.use"));
        SOUNDS.put("earth_uppercut", List.of("minecraft:block.stone.break", "minecraft:entity.iron_golem.attack", "minecraft:block.basalt.break"));
        SOUNDS.put("electric_eel", List.of("minecraft:entity.guardian.attack"));
        SOUNDS.put("entity_eruption", List.of("minecraft:entity.evoker.prepare_attack"));
        SOUNDS.put("entity_mortar", List.of("minecraft:entity.firework_rocket.launch"));
        SOUNDS.put("entity_nova", List.of("minecraft:entity.blaze.shoot"));
        // This entry and gathering_storm hold the same single id, weather.rain.above. They are
        // stored as two keys, so a lookup on either returns a one-element list with that id at
        // index 0.
        SOUNDS.put("entity_rain", List.of("minecraft:weather.rain.above"));
        SOUNDS.put("fall_loop", List.of("minecraft:block.end_portal.spawn", "minecraft:entity.enderman.teleport"));
        // felled_tower holds five ids, with explode at index 3 and the anvil id last at index 4.
        // This is one more case where the same id sits at a different index from spell to spell.
        SOUNDS.put("felled_tower", List.of("minecraft:block.stone.place", "minecraft:block.wood.break", "minecraft:block.wood.hit", "minecraft:entity.generic.explode", "minecraft:block.anvil.land"));
        SOUNDS.put("firefly_fuse", List.of("minecraft:entity.firework_rocket.blast"));
        SOUNDS.put("firework_finale", List.of("minecraft:entity.firework_rocket.launch", "minecraft:entity.firework_rocket.large_blast"));
        SOUNDS.put("fist_flurry", List.of("minecraft:entity.player.attack.strong"));
        // flashpoint puts explode at index 0 and the fire-charge id at index 1. That is the
        // reverse of entries such as overheat_ray, so list order is per entry and is never
        // re-sorted.
        SOUNDS.put("flashpoint", List.of("minecraft:entity.generic.explode", "minecraft:item.firecharge.use"));
        SOUNDS.put("focused_gaze", List.of("minecraft:entity.blaze.shoot"));
        SOUNDS.put("frenzy_hex", List.of("minecraft:entity.ravager.roar"));
        SOUNDS.put("frog_leap_chain", List.of("minecraft:entity.frog.long_jump", "minecraft:entity.frog.tongue"));
        SOUNDS.put("gaster_blasters", List.of("minecraft:entity.warden.sonic_charge", "minecraft:entity.warden.sonic_boom"));
        SOUNDS.put("gathering_storm", List.of("minecraft:weather.rain.above"));
        SOUNDS.put("gathering_swarm", List.of("minecraft:entity.bee.loop_aggressive", "minecraft:entity.bee.sting"));
        SOUNDS.put("geode_encrust", List.of("minecraft:block.amethyst_block.chime", "minecraft:block.amethyst_cluster.place", "minecraft:block.amethyst_block.break"));
        // The path event.raid.horn starts with event. Splitting it at the first colon still yields
        // exactly two parts, minecraft and event.raid.horn, because the path itself contains no
        // colon.
        SOUNDS.put("ghost_train", List.of("minecraft:event.raid.horn", "minecraft:entity.minecart.riding"));
        SOUNDS.put("giant_slayer", List.of("minecraft:item.trident.thunder"));
        SOUNDS.put("gorgons_gaze", List.of("minecraft:entity.elder_guardian.ambient", "minecraft:entity.elder_guardian.curse"));
        SOUNDS.put("grab_bag_portal", List.of("minecraft:entity.snowball.throw"));
        // grand_ritual holds five ids, two of them beacon ids. A beacon id appearing twice in a
        // spell would not be merged; List.of allows repeated elements and keeps each at its own
        // index.
        SOUNDS.put("grand_ritual", List.of("minecraft:block.beacon.power_select", "minecraft:block.beacon.deactivate", "minecraft:block.amethyst_block.break", "minecraft:block.respawn_anchor.charge", "minecraft:entity.wither.break_block"));
        SOUNDS.put("gravity_assist", List.of("minecraft:block.beacon.power_select"));
        SOUNDS.put("grudge_bolt", List.of("minecraft:entity.vex.charge", "minecraft:entity.vex.hurt"));
        SOUNDS.put("gruul_shatter", List.of("minecraft:block.anvil.land", "minecraft:block.stone.break"));
        SOUNDS.put("guiding_star", List.of("minecraft:block.amethyst_block.chime"));
        SOUNDS.put("gunners_seat", List.of("minecraft:block.piston.extend", "minecraft:block.fire.extinguish", "minecraft:block.dispenser.launch"));
        SOUNDS.put("hammer_anvil", List.of("minecraft:block.anvil.land", "minecraft:entity.player.attack.sweep", "minecraft:block.anvil.use"));
        SOUNDS.put("hammer_throw", List.of("minecraft:entity.player.attack.strong", "minecraft:entity.player.attack.sweep", "minecraft:entity.player.attack.knockback", "minecraft:entity.generic.explode"));
        SOUNDS.put("hand_of_destruction", List.of("minecraft:entity.wither.spawn", "minecraft:entity.generic.explode"));
        SOUNDS.put("hanging_blade", List.of("minecraft:block.chain.place", "minecraft:item.trident.throw", "minecraft:entity.player.attack.crit"));
        SOUNDS.put("hateful_strike", List.of("minecraft:entity.player.attack.strong"));
        SOUNDS.put("haunted_mirror", List.of("minecraft:block.glass.place", "minecraft:block.glass.break", "minecraft:entity.vex.hurt"));
        SOUNDS.put("head_hopper", List.of("minecraft:entity.slime.jump"));
        SOUNDS.put("heigan_dance", List.of("minecraft:block.lava.pop"));
        SOUNDS.put("hex_detonation", List.of("minecraft:entity.evoker.cast_spell", "minecraft:block.fire.extinguish"));
        SOUNDS.put("horsemen_marks", List.of("minecraft:entity.wither.ambient"));
        SOUNDS.put("hot_foot", List.of("minecraft:block.fire.ambient", "minecraft:entity.generic.burn"));
        SOUNDS.put("hot_potato", List.of("minecraft:entity.tnt.primed", "minecraft:block.note_block.hat", "minecraft:entity.generic.explode"));
        SOUNDS.put("hot_streak", List.of("minecraft:entity.player.attack.crit"));
        SOUNDS.put("hourglass", List.of("minecraft:block.sand.fall", "minecraft:block.sand.place"));
        SOUNDS.put("hydraulic_press", List.of("minecraft:block.piston.extend", "minecraft:block.anvil.land"));
        SOUNDS.put("hypnotic_pendulum", List.of("minecraft:block.bell.resonate", "minecraft:block.glass.break", "minecraft:block.note_block.chime"));
        SOUNDS.put("inbound", List.of("minecraft:block.respawn_anchor.set_spawn"));
        SOUNDS.put("ink_barrier", List.of("minecraft:block.stone.place"));
        SOUNDS.put("inspiral", List.of("minecraft:block.beacon.ambient", "minecraft:entity.generic.explode"));
        SOUNDS.put("jack_in_the_box", List.of("minecraft:block.wood.place", "minecraft:block.note_block.chime", "minecraft:block.piston.extend", "minecraft:entity.player.attack.knockback"));
        SOUNDS.put("jackpot_strike", List.of("minecraft:entity.player.levelup", "minecraft:entity.generic.explode"));
        SOUNDS.put("jinx_totem", List.of("minecraft:entity.witch.celebrate", "minecraft:entity.witch.ambient"));
        SOUNDS.put("jugglers_barrage", List.of("minecraft:entity.snowball.throw", "minecraft:entity.generic.explode"));
        SOUNDS.put("kamikaze_swarm", List.of("minecraft:entity.bat.takeoff", "minecraft:entity.generic.explode"));
        SOUNDS.put("kirby_inhale", List.of("minecraft:item.elytra.flying", "minecraft:entity.chicken.egg", "minecraft:entity.firework_rocket.blast"));
        SOUNDS.put("lasso_leash", List.of("minecraft:entity.fishing_bobber.throw", "minecraft:entity.leash_knot.place", "minecraft:entity.leash_knot.break"));
        SOUNDS.put("leaden_curse", List.of("minecraft:block.anvil.place", "minecraft:block.anvil.land"));
        SOUNDS.put("leapfrog_bolt", List.of("minecraft:entity.slime.jump", "minecraft:entity.slime.squish"));
        SOUNDS.put("leech_latch", List.of("minecraft:entity.slime.jump_small", "minecraft:entity.slime.squish_small", "minecraft:entity.generic.drink"));
        SOUNDS.put("lensing_beam", List.of("minecraft:block.beacon.power_select"));
        // leviathan_axe holds five ids, four of them trident ids, followed by a chain id at index
        // 4. Its size() is 5, so index 5 would throw IndexOutOfBoundsException.
        SOUNDS.put("leviathan_axe", List.of("minecraft:item.trident.throw", "minecraft:item.trident.hit", "minecraft:item.trident.hit_ground", "minecraft:item.trident.return", "minecraft:block.chain.place"));
        SOUNDS.put("light_pillars", List.of("minecraft:block.beacon.activate", "minecraft:block.amethyst_block.resonate"));
        SOUNDS.put("limit_cut", List.of("minecraft:block.bell.use", "minecraft:entity.player.attack.sweep"));
        SOUNDS.put("loaded_dice", List.of("minecraft:block.bone_block.place", "minecraft:entity.generic.explode"));
        SOUNDS.put("lodestone_snare", List.of("minecraft:block.lodestone.place", "minecraft:block.respawn_anchor.deplete", "minecraft:block.beacon.ambient"));
        SOUNDS.put("look_away", List.of("minecraft:entity.illusioner.cast_spell"));
        SOUNDS.put("magnetize", List.of("minecraft:block.anvil.land"));
        SOUNDS.put("malevolent_shrine", List.of("minecraft:entity.warden.emerge", "minecraft:entity.player.attack.sweep"));
        SOUNDS.put("mantis_pincers", List.of("minecraft:entity.player.attack.sweep", "minecraft:entity.player.attack.crit"));
        SOUNDS.put("marching_blades", List.of("minecraft:item.armor.equip_iron", "minecraft:item.trident.hit_ground"));
        SOUNDS.put("marksmans_breath", List.of("minecraft:block.note_block.pling", "minecraft:item.crossbow.shoot", "minecraft:entity.arrow.shoot"));
        SOUNDS.put("mavens_memory_game", List.of("minecraft:block.note_block.chime", "minecraft:entity.generic.explode"));
        SOUNDS.put("meteor_choir", List.of("minecraft:block.beacon.ambient", "minecraft:block.note_block.bell", "minecraft:entity.generic.explode"));
        SOUNDS.put("meteor_maze", List.of("minecraft:entity.blaze.shoot", "minecraft:entity.generic.explode"));
        // mimic holds four ids from three categories (block.chest, entity.ravager,
        // entity.generic). Nothing groups or validates them; the list is just the four strings in
        // written order.
        SOUNDS.put("mimic", List.of("minecraft:block.chest.close", "minecraft:block.chest.open", "minecraft:entity.ravager.attack", "minecraft:entity.generic.eat"));
        SOUNDS.put("minotaur_dead_zone", List.of("minecraft:entity.generic.explode", "minecraft:block.stone.break"));
        SOUNDS.put("mole_mine", List.of("minecraft:block.rooted_dirt.break", "minecraft:block.gravel.break", "minecraft:entity.generic.explode"));
        SOUNDS.put("momentum_burst", List.of("minecraft:entity.generic.explode"));
        SOUNDS.put("momentum_lock", List.of("minecraft:block.respawn_anchor.deplete", "minecraft:entity.player.hurt_on_fire"));
        SOUNDS.put("mule_kick", List.of("minecraft:entity.horse.angry", "minecraft:entity.player.attack.knockback"));
        SOUNDS.put("needle_and_thread", List.of("minecraft:entity.fishing_bobber.retrieve", "minecraft:block.chain.break"));
        SOUNDS.put("newtons_cradle", List.of("minecraft:block.anvil.hit"));
        SOUNDS.put("ooze_merge", List.of("minecraft:entity.slime.squish", "minecraft:entity.generic.explode"));
        SOUNDS.put("oracles_strike", List.of("minecraft:block.enchantment_table.use", "minecraft:entity.lightning_bolt.impact"));
        SOUNDS.put("orbit_release", List.of("minecraft:item.trident.riptide_1", "minecraft:item.trident.throw"));
        SOUNDS.put("orbit_strafe", List.of("minecraft:entity.phantom.swoop", "minecraft:entity.player.attack.crit"));
        SOUNDS.put("orbital_capture", List.of("minecraft:block.beacon.activate", "minecraft:entity.enderman.teleport", "minecraft:entity.firework_rocket.launch"));
        SOUNDS.put("orbiting_shackles", List.of("minecraft:block.chain.place", "minecraft:entity.player.hurt_sweet_berry_bush"));
        SOUNDS.put("overheat_ray", List.of("minecraft:block.fire.extinguish", "minecraft:entity.generic.explode"));
        SOUNDS.put("overkill_chain", List.of("minecraft:entity.player.attack.crit"));
        SOUNDS.put("pack_crusher", List.of("minecraft:block.anvil.land"));
        SOUNDS.put("painters_mines", List.of("minecraft:block.wool.place", "minecraft:entity.tnt.primed", "minecraft:entity.generic.explode"));
        SOUNDS.put("parasitic_shadowfiend", List.of("minecraft:entity.silverfish.ambient", "minecraft:entity.vex.charge"));
        SOUNDS.put("pendulum_swing", List.of("minecraft:entity.leash_knot.place"));
        SOUNDS.put("pendulum_trap", List.of("minecraft:block.chain.place", "minecraft:entity.player.attack.sweep"));
        SOUNDS.put("phantom_sled", List.of("minecraft:entity.boat.paddle_land", "minecraft:entity.player.attack.knockback"));
        SOUNDS.put("phantom_volley", List.of("minecraft:entity.illusioner.mirror_move", "minecraft:entity.arrow.shoot"));
        SOUNDS.put("pillar_lift", List.of("minecraft:block.basalt.place", "minecraft:block.basalt.break"));
        SOUNDS.put("pinata_hex", List.of("minecraft:entity.firework_rocket.twinkle", "minecraft:entity.firework_rocket.blast"));
        SOUNDS.put("pinball_wizard", List.of("minecraft:block.slime_block.hit", "minecraft:block.slime_block.fall"));
        SOUNDS.put("piranha_pool", List.of("minecraft:entity.generic.splash"));
        SOUNDS.put("plinko", List.of("minecraft:block.note_block.hat", "minecraft:entity.generic.explode"));
        SOUNDS.put("plunge", List.of("minecraft:item.trident.thunder"));
        SOUNDS.put("polarity_shift", List.of("minecraft:entity.lightning_bolt.impact", "minecraft:block.respawn_anchor.charge"));
        SOUNDS.put("porcupine_quills", List.of("minecraft:entity.puffer_fish.blow_up", "minecraft:entity.puffer_fish.blow_out", "minecraft:entity.arrow.shoot"));
        // The two pressure-plate ids differ only in their last segment, click_on and click_off.
        // Exact string matching keeps them distinct keys for any downstream map.
        SOUNDS.put("proximity_traps", List.of("minecraft:block.stone_pressure_plate.click_on", "minecraft:block.stone_pressure_plate.click_off"));
        SOUNDS.put("pufferfish_mines", List.of("minecraft:entity.puffer_fish.flop", "minecraft:entity.puffer_fish.blow_up"));
        SOUNDS.put("pyretic", List.of("minecraft:block.powder_snow.step", "minecraft:item.firecharge.use"));
        SOUNDS.put("quicksilver_lance", List.of("minecraft:item.trident.throw", "minecraft:item.trident.hit"));
        SOUNDS.put("rat_king", List.of("minecraft:entity.silverfish.ambient", "minecraft:entity.silverfish.hurt", "minecraft:entity.silverfish.step"));
        SOUNDS.put("razor_wire_web", List.of("minecraft:block.tripwire.attach", "minecraft:block.tripwire.detach", "minecraft:entity.sheep.shear"));
        SOUNDS.put("recall_shards", List.of("minecraft:item.crossbow.shoot", "minecraft:item.trident.return"));
        SOUNDS.put("recoil_blast", List.of("minecraft:entity.generic.explode"));
        SOUNDS.put("recon_bolt", List.of("minecraft:item.crossbow.shoot", "minecraft:item.trident.hit_ground", "minecraft:block.amethyst_block.resonate"));
        SOUNDS.put("reverb_zone", List.of("minecraft:block.amethyst_block.resonate", "minecraft:block.amethyst_block.chime"));
        SOUNDS.put("rewind_hex", List.of("minecraft:block.beacon.power_select", "minecraft:entity.enderman.teleport", "minecraft:block.note_block.hat"));
        SOUNDS.put("rift_zipper", List.of("minecraft:block.end_portal.spawn", "minecraft:block.chain.step"));
        SOUNDS.put("rot_hex", List.of("minecraft:entity.zombie_villager.cure"));
        SOUNDS.put("rotor_hover", List.of("minecraft:item.elytra.flying", "minecraft:entity.player.attack.sweep"));
        SOUNDS.put("rubber_band_hex", List.of("minecraft:entity.slime.squish", "minecraft:entity.slime.jump"));
        SOUNDS.put("runaway_cart", List.of("minecraft:entity.tnt.primed", "minecraft:entity.minecart.riding", "minecraft:entity.generic.explode"));
        SOUNDS.put("russian_chamber", List.of("minecraft:block.lever.click", "minecraft:entity.generic.explode"));
        // safe_zone_cataclysm ends with lightning_bolt.thunder at index 2, which is a different id
        // from lightning_bolt.impact used by conductive_arc. Callers matching lightning sounds
        // must compare the full string.
        SOUNDS.put("safe_zone_cataclysm", List.of("minecraft:block.note_block.bell", "minecraft:entity.generic.explode", "minecraft:entity.lightning_bolt.thunder"));
        SOUNDS.put("sapphiron_frost_breath", List.of("minecraft:block.glass.place", "minecraft:entity.ender_dragon.growl", "minecraft:entity.ender_dragon.shoot"));
        SOUNDS.put("scorpion_beam", List.of("minecraft:entity.spider.ambient", "minecraft:entity.bee.sting", "minecraft:entity.generic.explode"));
        SOUNDS.put("scrap_storm", List.of("minecraft:block.beacon.activate", "minecraft:entity.player.attack.sweep"));
        SOUNDS.put("searchlight", List.of("minecraft:block.beacon.activate", "minecraft:block.anvil.land"));
        SOUNDS.put("seesaw_catapult", List.of("minecraft:block.wood.place", "minecraft:block.anvil.land", "minecraft:entity.firework_rocket.launch"));
        SOUNDS.put("shadow_mimic", List.of("minecraft:entity.illusioner.cast_spell", "minecraft:entity.player.attack.sweep"));
        SOUNDS.put("shadow_replay", List.of("minecraft:entity.illusioner.mirror_move"));
        SOUNDS.put("shared_sentence", List.of("minecraft:entity.generic.explode"));
        SOUNDS.put("shatter_shout", List.of("minecraft:entity.ravager.roar", "minecraft:block.glass.break"));
        SOUNDS.put("siege_catapult", List.of("minecraft:block.piston.contract", "minecraft:entity.firework_rocket.launch", "minecraft:entity.generic.big_fall"));
        SOUNDS.put("sky_auger", List.of("minecraft:block.beacon.activate", "minecraft:block.grindstone.use", "minecraft:entity.generic.explode"));
        SOUNDS.put("sky_prison", List.of("minecraft:entity.enderman.teleport", "minecraft:block.glass.place", "minecraft:block.glass.break"));
        SOUNDS.put("sky_quill", List.of("minecraft:item.book.page_turn", "minecraft:entity.evoker.cast_spell"));
        SOUNDS.put("sky_scythe", List.of("minecraft:block.beacon.activate", "minecraft:block.beacon.ambient", "minecraft:entity.generic.explode", "minecraft:block.fire.ambient"));
        SOUNDS.put("sling", List.of("minecraft:entity.player.attack.sweep", "minecraft:entity.arrow.shoot", "minecraft:block.stone.break"));
        SOUNDS.put("slingshot_moon", List.of("minecraft:entity.firework_rocket.launch", "minecraft:entity.generic.explode"));
        SOUNDS.put("slipstream", List.of("minecraft:item.elytra.flying"));
        SOUNDS.put("smoke_ring_volley", List.of("minecraft:item.firecharge.use", "minecraft:block.fire.extinguish"));
        SOUNDS.put("snapshot", List.of("minecraft:ui.cartography_table.take_result", "minecraft:entity.generic.explode"));
        SOUNDS.put("soak_towers", List.of("minecraft:block.beacon.ambient", "minecraft:block.beacon.deactivate", "minecraft:entity.generic.explode"));
        SOUNDS.put("sonar_pulse", List.of("minecraft:entity.warden.sonic_charge"));
        // The path of the first id begins with particle, not entity or block. It is stored and
        // returned like any other string, so code that derives a category from the first path
        // segment must not assume a fixed set.
        SOUNDS.put("soul_harvest", List.of("minecraft:particle.soul_escape", "minecraft:entity.vex.charge"));
        SOUNDS.put("soul_tether", List.of("minecraft:block.chain.place"));
        SOUNDS.put("spin_up_gatling", List.of("minecraft:block.piston.extend", "minecraft:block.dispenser.launch"));
        SOUNDS.put("spring_trap", List.of("minecraft:block.piston.contract", "minecraft:block.piston.extend"));
        SOUNDS.put("staked_maw", List.of("minecraft:block.anvil.land", "minecraft:entity.evoker_fangs.attack"));
        // This list equals beast_stampede's list under List.equals, since the elements and order
        // match. The two lists come from separate List.of calls, though, so they need not be the
        // same object.
        SOUNDS.put("stampede", List.of("minecraft:entity.ravager.roar", "minecraft:entity.horse.gallop"));
        SOUNDS.put("storm_kite", List.of("minecraft:entity.phantom.flap", "minecraft:entity.lightning_bolt.thunder", "minecraft:block.copper.hit"));
        SOUNDS.put("strangling_ivy", List.of("minecraft:block.grass.break", "minecraft:block.big_dripleaf.tilt_down", "minecraft:block.grass.hit"));
        SOUNDS.put("sulfuras_smash", List.of("minecraft:block.anvil.land"));
        SOUNDS.put("superposition_bolt", List.of("minecraft:block.amethyst_block.chime", "minecraft:block.amethyst_block.break"));
        SOUNDS.put("supply_drop", List.of("minecraft:item.elytra.flying", "minecraft:block.wood.fall", "minecraft:block.barrel.open"));
        SOUNDS.put("switcheroo", List.of("minecraft:entity.enderman.teleport"));
        SOUNDS.put("tactical_payload", List.of("minecraft:block.note_block.bit", "minecraft:entity.generic.explode"));
        SOUNDS.put("tar_barrage", List.of("minecraft:block.honey_block.place", "minecraft:entity.slime.squish", "minecraft:item.firecharge.use", "minecraft:entity.generic.explode"));
        SOUNDS.put("tarot_spread", List.of("minecraft:item.book.page_turn"));
        SOUNDS.put("tetherball", List.of("minecraft:block.chain.place", "minecraft:entity.generic.explode"));
        SOUNDS.put("tethered_lantern", List.of("minecraft:block.chain.place", "minecraft:block.anvil.land"));
        SOUNDS.put("the_box", List.of("minecraft:block.respawn_anchor.set_spawn", "minecraft:block.glass.break"));
        SOUNDS.put("thunder_drum", List.of("minecraft:block.note_block.basedrum", "minecraft:entity.lightning_bolt.thunder"));
        SOUNDS.put("totem_triangle", List.of("minecraft:block.beacon.activate"));
        SOUNDS.put("tractor_beam", List.of("minecraft:entity.iron_golem.attack"));
        SOUNDS.put("trebuchet_toss", List.of("minecraft:entity.iron_golem.attack", "minecraft:entity.player.attack.sweep", "minecraft:entity.generic.big_fall"));
        SOUNDS.put("tremor_worm", List.of("minecraft:block.rooted_dirt.break", "minecraft:entity.ravager.attack"));
        SOUNDS.put("triad_dash", List.of("minecraft:entity.illusioner.mirror_move", "minecraft:entity.generic.explode"));
        // true_morph has twelve ids, more than the fixed-arity List.of overloads accept, so the
        // varargs List.of(E...) form is used. The result is still an unmodifiable list in written
        // order, with size 12 and indices 0 to 11; the explode id is last at index 11.
        SOUNDS.put("true_morph", List.of(
                "minecraft:entity.illusioner.mirror_move",
                "minecraft:entity.evoker.prepare_wololo",
                "minecraft:entity.blaze.shoot",
                "minecraft:entity.snow_golem.shoot",
                "minecraft:entity.skeleton.shoot",
                "minecraft:entity.enderman.teleport",
                "minecraft:entity.warden.sonic_boom",
                "minecraft:entity.iron_golem.attack",
                "minecraft:entity.spider.ambient",
                "minecraft:entity.phantom.swoop",
                "minecraft:entity.wolf.growl",
                "minecraft:entity.generic.explode"
        ));
        // After the multi-line true_morph entry, the one-line puts continue in alphabetical order.
        // That order only makes the source easier to scan; the HashMap does not keep it.
        SOUNDS.put("umbral_snap", List.of("minecraft:block.sculk_shrieker.shriek"));
        SOUNDS.put("upfall_hex", List.of("minecraft:entity.shulker.shoot", "minecraft:block.stone.hit", "minecraft:entity.shulker.teleport", "minecraft:entity.generic.big_fall"));
        SOUNDS.put("vacuum_bomb", List.of("minecraft:block.portal.ambient", "minecraft:entity.generic.explode"));
        SOUNDS.put("valkyr_abduction", List.of("minecraft:entity.phantom.flap", "minecraft:entity.phantom.hurt"));
        SOUNDS.put("vulture_circle", List.of("minecraft:entity.phantom.ambient", "minecraft:entity.phantom.swoop"));
        SOUNDS.put("wallcrawler_beam", List.of("minecraft:block.sculk_sensor.clicking"));
        SOUNDS.put("wallpin_crossbow", List.of("minecraft:item.crossbow.shoot", "minecraft:entity.arrow.hit", "minecraft:item.trident.hit_ground"));
        SOUNDS.put("war_horn_cadence", List.of("minecraft:item.goat_horn.sound."));
        SOUNDS.put("waterfowl_dance", List.of("minecraft:entity.player.attack.sweep"));
        // wayfarers_rift holds four ids: two respawn-anchor ids, then end_portal.spawn, then
        // enderman teleport. Both anchor ids share the block.respawn_anchor prefix but are
        // separate entries in the list.
        SOUNDS.put("wayfarers_rift", List.of("minecraft:block.respawn_anchor.charge", "minecraft:block.respawn_anchor.deplete", "minecraft:block.end_portal.spawn", "minecraft:entity.enderman.teleport"));
        SOUNDS.put("waypoint_courier", List.of("minecraft:block.note_block.chime", "minecraft:entity.ender_eye.launch", "minecraft:entity.enderman.teleport"));
        SOUNDS.put("whisper_fourth_shot", List.of("minecraft:entity.generic.explode", "minecraft:block.note_block.bell", "minecraft:item.crossbow.shoot"));
        SOUNDS.put("wind_up_toys", List.of("minecraft:block.note_block.cow_bell", "minecraft:block.note_block.hat", "minecraft:entity.generic.explode"));
        SOUNDS.put("wind_wall", List.of("minecraft:item.elytra.flying"));
        SOUNDS.put("woodpecker_drill", List.of("minecraft:block.wood.hit"));
        // The path block.end_portal_frame.fill is a different string from block.end_portal.spawn
        // used elsewhere. A prefix check on "block.end_portal" would match both, so exact equals
        // should be used when an id must be identified.
        SOUNDS.put("wormhole_shot", List.of("minecraft:block.end_portal_frame.fill", "minecraft:entity.enderman.teleport"));
        SOUNDS.put("wrecking_ball_hex", List.of("minecraft:block.chain.place", "minecraft:entity.iron_golem.attack"));
        SOUNDS.put("wrecking_flail", List.of("minecraft:item.trident.throw", "minecraft:block.anvil.land", "minecraft:entity.player.attack.sweep"));
        SOUNDS.put("yo_yo_sweep", List.of("minecraft:entity.fishing_bobber.throw"));
        SOUNDS.put("zero_kunai", List.of("minecraft:entity.arrow.shoot", "minecraft:entity.arrow.hit", "minecraft:entity.player.attack.sweep"));
        // This is the last put. Keys are kept in alphabetical order, so a repeated key would sit
        // next to its twin. A second put with the same key would replace the earlier list, and
        // put's returned old value is ignored here, so nothing would report the overwrite.
        SOUNDS.put("ziprail", List.of("minecraft:block.chain.place", "minecraft:block.chain.step"));
    }
}
