// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** The host's sounds that the mod plays. */
public class SoundEvents {
    /**
     * These constants carry no id, unlike the host's, where each sound constant is built with its
     * own id and registered. Their toString therefore depends on the registry lookup in
     * SoundEvent, and the static block below never registers these objects.
     */
    public static final SoundEvent f_11687_ = new SoundEvent(null);
    public static final SoundEvent f_11837_ = new SoundEvent(null);
    public static final SoundEvent f_11852_ = new SoundEvent(null);
    public static final SoundEvent f_11862_ = new SoundEvent(null);
    public static final SoundEvent f_11896_ = new SoundEvent(null);
    public static final SoundEvent f_11913_ = new SoundEvent(null);
    public static final SoundEvent f_11983_ = new SoundEvent(null);
    public static final SoundEvent f_12001_ = new SoundEvent(null);
    public static final SoundEvent f_12019_ = new SoundEvent(null);
    public static final SoundEvent f_12057_ = new SoundEvent(null);
    public static final SoundEvent f_12098_ = new SoundEvent(null);
    public static final SoundEvent f_12230_ = new SoundEvent(null);
    public static final SoundEvent f_12291_ = new SoundEvent(null);
    public static final SoundEvent f_12314_ = new SoundEvent(null);
    public static final SoundEvent f_12316_ = new SoundEvent(null);
    public static final SoundEvent f_12317_ = new SoundEvent(null);
    public static final SoundEvent f_12363_ = new SoundEvent(null);
    public static final SoundEvent f_12382_ = new SoundEvent(null);
    public static final SoundEvent f_12387_ = new SoundEvent(null);
    public static final SoundEvent f_12417_ = new SoundEvent(null);
    public static final SoundEvent f_12432_ = new SoundEvent(null);
    public static final SoundEvent f_12435_ = new SoundEvent(null);
    public static final SoundEvent f_12479_ = new SoundEvent(null);
    public static final SoundEvent f_12553_ = new SoundEvent(null);
    public static final SoundEvent f_12557_ = new SoundEvent(null);
    public static final SoundEvent f_144243_ = new SoundEvent(null);
    public static final SoundEvent f_215697_ = new SoundEvent(null);
    public static final SoundEvent f_215771_ = new SoundEvent(null);
    public static final SoundEvent f_276532_ = new SoundEvent(null);

    /** Host sounds the mod plays by id; each is registered under minecraft:<id> when this class loads. */
    private static final String[] PLAYED_BY_ID = {
        "block.amethyst_block.break", "block.amethyst_block.chime", "block.amethyst_block.hit",
        "block.amethyst_block.resonate", "block.amethyst_cluster.place", "block.anvil.hit",
        "block.anvil.land", "block.anvil.place", "block.anvil.use", "block.barrel.open", "block.basalt.break",
        "block.basalt.place", "block.beacon.activate", "block.beacon.ambient", "block.beacon.deactivate",
        "block.beacon.power_select", "block.bell.resonate", "block.bell.use", "block.big_dripleaf.tilt_down",
        "block.bone_block.hit", "block.bone_block.place", "block.bubble_column.bubble_pop",
        "block.bubble_column.upwards_inside", "block.chain.break", "block.chain.fall", "block.chain.place",
        "block.chain.step", "block.chest.close", "block.chest.open", "block.copper.hit",
        "block.dispenser.launch", "block.enchantment_table.use", "block.end_portal.spawn",
        "block.end_portal_frame.fill", "block.fire.ambient", "block.fire.extinguish", "block.fungus.place",
        "block.glass.break", "block.glass.place", "block.grass.break", "block.grass.hit", "block.grass.place",
        "block.gravel.break", "block.grindstone.use", "block.honey_block.place", "block.iron_door.close",
        "block.lava.pop", "block.lever.click", "block.lodestone.place", "block.note_block.basedrum",
        "block.note_block.bell", "block.note_block.bit", "block.note_block.chime",
        "block.note_block.cow_bell", "block.note_block.harp", "block.note_block.hat",
        "block.note_block.pling", "block.piston.contract", "block.piston.extend",
        "block.pointed_dripstone.land", "block.portal.ambient", "block.portal.trigger",
        "block.powder_snow.break", "block.powder_snow.step", "block.respawn_anchor.charge",
        "block.respawn_anchor.deplete", "block.respawn_anchor.set_spawn", "block.rooted_dirt.break",
        "block.sand.fall", "block.sand.place", "block.sculk_catalyst.bloom", "block.sculk_sensor.clicking",
        "block.sculk_shrieker.shriek", "block.slime_block.fall", "block.slime_block.hit",
        "block.slime_block.place", "block.snow.break", "block.stone.break", "block.stone.fall",
        "block.stone.hit", "block.stone.place", "block.stone_pressure_plate.click_off",
        "block.stone_pressure_plate.click_on", "block.sweet_berry_bush.break", "block.sweet_berry_bush.place",
        "block.tripwire.attach", "block.tripwire.detach", "block.wood.break", "block.wood.fall",
        "block.wood.hit", "block.wood.place", "block.wool.place", "entity.arrow.hit", "entity.arrow.shoot",
        "entity.bat.takeoff", "entity.bee.loop_aggressive", "entity.bee.sting", "entity.blaze.shoot",
        "entity.boat.paddle_land", "entity.chicken.egg", "entity.elder_guardian.ambient",
        "entity.elder_guardian.curse", "entity.ender_dragon.growl", "entity.ender_dragon.shoot",
        "entity.ender_eye.launch", "entity.enderman.teleport", "entity.evoker.cast_spell",
        "entity.evoker.prepare_attack", "entity.evoker.prepare_summon", "entity.evoker.prepare_wololo",
        "entity.evoker_fangs.attack", "entity.experience_orb.pickup", "entity.firework_rocket.blast",
        "entity.firework_rocket.large_blast", "entity.firework_rocket.launch",
        "entity.firework_rocket.twinkle", "entity.fishing_bobber.retrieve", "entity.fishing_bobber.throw",
        "entity.frog.long_jump", "entity.frog.tongue", "entity.generic.big_fall", "entity.generic.burn",
        "entity.generic.drink", "entity.generic.eat", "entity.generic.explode", "entity.generic.splash",
        "entity.guardian.attack", "entity.horse.angry", "entity.horse.gallop", "entity.horse.saddle",
        "entity.illusioner.cast_spell", "entity.illusioner.mirror_move", "entity.illusioner.prepare_mirror",
        "entity.iron_golem.attack", "entity.item.pickup", "entity.leash_knot.break",
        "entity.leash_knot.place", "entity.lightning_bolt.impact", "entity.lightning_bolt.thunder",
        "entity.minecart.riding", "entity.phantom.ambient", "entity.phantom.bite", "entity.phantom.flap",
        "entity.phantom.hurt", "entity.phantom.swoop", "entity.player.attack.crit",
        "entity.player.attack.knockback", "entity.player.attack.strong", "entity.player.attack.sweep",
        "entity.player.attack.weak", "entity.player.hurt_on_fire", "entity.player.hurt_sweet_berry_bush",
        "entity.player.levelup", "entity.puffer_fish.blow_out", "entity.puffer_fish.blow_up",
        "entity.puffer_fish.flop", "entity.ravager.attack", "entity.ravager.roar", "entity.sheep.shear",
        "entity.shulker.shoot", "entity.shulker.teleport", "entity.silverfish.ambient",
        "entity.silverfish.hurt", "entity.silverfish.step", "entity.skeleton.shoot", "entity.slime.jump",
        "entity.slime.jump_small", "entity.slime.squish", "entity.slime.squish_small",
        "entity.snow_golem.shoot", "entity.snowball.throw", "entity.spider.ambient", "entity.spider.hurt",
        "entity.tnt.primed", "entity.vex.charge", "entity.vex.hurt", "entity.warden.emerge",
        "entity.warden.heartbeat", "entity.warden.sonic_boom", "entity.warden.sonic_charge",
        "entity.witch.ambient", "entity.witch.celebrate", "entity.wither.ambient",
        "entity.wither.break_block", "entity.wither.shoot", "entity.wither.spawn", "entity.wolf.growl",
        "entity.zombie_villager.cure", "event.raid.horn", "item.armor.equip_iron", "item.book.page_turn",
        "item.crossbow.loading_middle", "item.crossbow.shoot", "item.elytra.flying", "item.firecharge.use",
        "item.goat_horn.sound.0", "item.goat_horn.sound.1", "item.goat_horn.sound.2", "item.goat_horn.sound.3",
        "item.goat_horn.sound.4", "item.goat_horn.sound.5", "item.goat_horn.sound.6", "item.goat_horn.sound.7",
        "item.shield.block", "item.trident.hit", "item.trident.hit_ground",
        "item.trident.return", "item.trident.riptide_1", "item.trident.throw", "item.trident.thunder",
        "particle.soul_escape", "ui.cartography_table.take_result", "ui.stonecutter.take_result",
        "weather.rain.above"
    };

    static {
        // Each id gets a fresh SoundEvent, not one of the constants above, so a registry lookup by
        // id never returns a constant. The host registers all its sounds at bootstrap; here only
        // the listed ids exist.
        for (String id : PLAYED_BY_ID) {
            ResourceLocation location = new ResourceLocation("minecraft", id);
            // An id that is already registered keeps its earlier object, so loading this class
            // twice or registering an id elsewhere first does not replace it.
            if (ForgeRegistries.SOUND_EVENTS.getValue(location) == null) {
                ForgeRegistries.SOUND_EVENTS.register(location, SoundEvent.m_262824_(location));
            }
        }
    }
}
