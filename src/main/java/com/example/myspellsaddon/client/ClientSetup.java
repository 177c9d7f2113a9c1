/*
 * Wires the addon's client side. It opens the addon's editor screens when common code asks,
 * exposes the local player as a plain Player, and tells the game which particle provider and which
 * entity renderer draws each of the addon's particle and entity types. Forge calls the two
 * @SubscribeEvent methods on the mod bus when the particle-provider and renderer registration
 * events fire during client start-up, so no other code needs to call them. The screen openers and
 * localPlayer are static and keep no fields, so any number of calls in any order is fine. Most
 * thrown entities share the vanilla item renderer. Crafted spell entities use the picked-model
 * renderers from this package.
 */
package com.example.myspellsaddon.client;

import com.example.myspellsaddon.client.gui.ClassCoreBenchScreen;
import com.example.myspellsaddon.client.gui.ClassCoreConfigScreen;
import com.example.myspellsaddon.client.gui.ClassCoreMakerScreen;
import com.example.myspellsaddon.client.gui.SpellMakerScreen;
import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.BeeRenderer;
import net.minecraft.client.renderer.entity.CodRenderer;
import net.minecraft.client.renderer.entity.ParrotRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the mod event bus and only on the physical client, so this class is never loaded
 * on a dedicated server where the renderer, particle and screen classes do not exist. Common code
 * opens the screens and reads the local player through the static methods below, so only this
 * class names them.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientSetup {

    /**
     * Each opener builds a brand-new screen object on every call and passes it to the client
     * through m_91152_, so nothing typed into a screen survives closing and reopening it unless
     * the screen itself stores it elsewhere. The openers are meant to run on the client thread,
     * because they touch the Minecraft client instance directly.
     */
    public static void openSpellMaker() { Minecraft.m_91087_().m_91152_(new SpellMakerScreen()); }

    /**
     * Same pattern as the spell maker. A no-argument constructor means the screen gets no context
     * from the caller and must find anything it needs on its own.
     */
    public static void openClassCoreMaker() { Minecraft.m_91087_().m_91152_(new ClassCoreMakerScreen()); }

    /**
     * Another no-argument opener. Like the others, it does not check whether a screen is already
     * showing, and it hands over its new screen unconditionally.
     */
    public static void openClassCoreBench() { Minecraft.m_91087_().m_91152_(new ClassCoreBenchScreen()); }

    /**
     * This is the only opener that takes an argument. The caller's hand is forwarded unchanged to
     * the screen's constructor, so the screen is told which hand the action came from instead of
     * working it out. A caller that passes the wrong hand gets a screen bound to that wrong hand.
     */
    public static void openClassCoreConfig(InteractionHand hand) { Minecraft.m_91087_().m_91152_(new ClassCoreConfigScreen(hand)); }

    /** The client's own player, as a Player, so that common code never names LocalPlayer. */
    public static Player localPlayer() { return Minecraft.m_91087_().f_91074_; }

    /**
     * Runs when the particle-provider registration event fires. Each call pairs one of the addon's
     * particle types with a Provider factory. The event builds the sprite set from that particle's
     * texture list and hands it to the factory. A particle type missing from this method has no
     * provider on the client.
     */
    @SubscribeEvent
    public static void registerParticleProviders(RegisterParticleProvidersEvent event) {
        // ModParticles entries are resolved with get() inside the event handler, not when the
        // class loads. The particle types therefore only have to exist by the time this event
        // fires.
        event.registerSpriteSet(ModParticles.CUSTOM_SMOKE.get(), CustomSmokeParticle.Provider::new);

        // Each remaining particle type has its own particle class with its own nested Provider. No
        // two particle types here share a factory, so the look of one can change without affecting
        // another.
        event.registerSpriteSet(ModParticles.SHOCKWAVE.get(), ShockwaveParticle.Provider::new);
        event.registerSpriteSet(ModParticles.FIERY_SMOKE.get(), FierySmokeParticle.Provider::new);
        event.registerSpriteSet(ModParticles.TOXIC_GAS.get(), ToxicGasParticle.Provider::new);
        event.registerSpriteSet(ModParticles.CRYO_EXPLOSION.get(), CryoExplosionParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ABYSSAL_SHROUD.get(), AbyssalShroudParticle.Provider::new);
    }

    /**
     * Runs when the renderer registration event fires, and maps each entity type to a renderer
     * factory. The compiler checks each pairing through generics: a renderer bound to one entity
     * class only compiles against an entity type of that class or a subclass. The groups below
     * fall into a few kinds: the vanilla item renderer, vanilla mob renderers, and this package's
     * custom renderers.
     */
    @SubscribeEvent
    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // This is the only entry here that targets a vanilla EntityType rather than one of
        // ModEntities. The game's renderer for f_20450_ is swapped for
        // SkinnedFallingBlockRenderer, so every entity of that type in the world is drawn by it,
        // not just the addon's.
        event.registerEntityRenderer(EntityType.f_20450_, SkinnedFallingBlockRenderer::new);

        // ThrownItemRenderer draws the entity as its item, turned to face the camera. Each entity
        // type given this renderer must therefore supply an item to show, which the generic bound
        // on ThrownItemRenderer enforces at compile time.
        event.registerEntityRenderer(ModEntities.SMOKE_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CONTACT_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.TRIPMINE_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.BOUNCING_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.STICKY_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.QUASAR_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.MIRV_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.MIRV_SUB_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.BOUNCING_BETTY.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.SPRINKLER_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.MAGIC_MISSILE_BOLT.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.SHOCKWAVE_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.FLASHBANG_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.LONGBOW_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.HOMING_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CLUSTER_GRENADE.get(), ThrownItemRenderer::new);
        // Unlike its neighbours, SPECTRAL_SMASH gets its own renderer class from this package
        // instead of the item sprite.
        event.registerEntityRenderer(ModEntities.SPECTRAL_SMASH.get(), SpectralSmashRenderer::new);
        event.registerEntityRenderer(ModEntities.HAMMER_TIME_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.HAMMER_TIME_SUB_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRYO_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.WEB_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.GAS_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.MOLOTOV_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.INCENDIARY_GRENADE.get(), ThrownItemRenderer::new);

        event.registerEntityRenderer(ModEntities.BOOMERANG_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.BOOMERANG_SHARD.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.SQUALL_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CHAIN_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.ANCHOR_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.STICKY_CHAIN_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.PARROT_GRENADE.get(), ThrownItemRenderer::new);
        // The vanilla parrot renderer draws this entity as a parrot. The line compiles only if
        // EXPLODING_PARROT's entity class is the vanilla parrot class or extends it, so the model
        // and texture come from the vanilla mob.
        event.registerEntityRenderer(ModEntities.EXPLODING_PARROT.get(), ParrotRenderer::new);
        // Likewise, CRAFTED_PIRANHA is drawn with the vanilla cod model. It must be typed as a cod
        // or a subclass of one for CodRenderer::new to type-check.
        event.registerEntityRenderer(ModEntities.CRAFTED_PIRANHA.get(), CodRenderer::new);
        event.registerEntityRenderer(ModEntities.SCATTER_ANCHOR_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.SCATTER_ANCHOR_SHARD.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CLUSTER_CHAIN_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CLUSTER_CHAIN_SUB_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.MIRROR_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.RUBBER_GRENADE.get(), ThrownItemRenderer::new);

        // Specialized Grenades
        event.registerEntityRenderer(ModEntities.QUICKSAND_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.TETHER_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.BLACKOUT_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.RIPTIDE_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.ECHO_GRENADE.get(), ThrownItemRenderer::new);

        // Adaptive Grenades
        event.registerEntityRenderer(ModEntities.SPLITTER_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.OVERCHARGE_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.GRAVITY_WELL_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.SANDHAWK_GRENADE.get(), ThrownItemRenderer::new);

        event.registerEntityRenderer(ModEntities.SPIRAL_BARRAGE_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.SPIRAL_BARRAGE_BOLT.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.TESLA_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.SEED_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.PIRANHA_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.PIRANHA_SUB.get(), ThrownItemRenderer::new);
        // Swarm & Pollinator Renderers
        event.registerEntityRenderer(ModEntities.SWARM_GRENADE.get(), ThrownItemRenderer::new);
        // Both bee entities reuse the vanilla bee renderer, so their entity classes must be bees
        // or extend them. The grenades that carry them still use the item sprite.
        event.registerEntityRenderer(ModEntities.SWARM_BEE.get(), BeeRenderer::new);
        event.registerEntityRenderer(ModEntities.POLLINATOR_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.POLLINATOR_BEE.get(), BeeRenderer::new);
        event.registerEntityRenderer(ModEntities.SUNBURST_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.LASER_POD_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.NEEDLE_POD_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.NEEDLE_PELLET.get(), ThrownItemRenderer::new);

        // Seed Barrage Renderers
        event.registerEntityRenderer(ModEntities.SEED_BARRAGE_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.HOMING_SEED.get(), ThrownItemRenderer::new);

        event.registerEntityRenderer(ModEntities.CORE_GRENADE.get(), ThrownItemRenderer::new);
        // Sentry Renderers
        event.registerEntityRenderer(ModEntities.SENTRY_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.TWIN_SENTRY_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.GATLING_SENTRY_GRENADE.get(), ThrownItemRenderer::new);
        // SENTRY_MOB is the only entity in the sentry group with a custom renderer. The three
        // sentry grenades stay item sprites until whatever they release appears.
        event.registerEntityRenderer(ModEntities.SENTRY_MOB.get(), SentryRenderer::new);

        // Storm Drawer Renderers
        event.registerEntityRenderer(ModEntities.LIGHTNING_BLOOM_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.STORM_SEED_GRENADE.get(), ThrownItemRenderer::new);

        event.registerEntityRenderer(ModEntities.WASTE_GRENADE.get(), ThrownItemRenderer::new);

        event.registerEntityRenderer(ModEntities.BAT_GRENADE.get(), ThrownItemRenderer::new);

        // Goofy Entity Renderers
        event.registerEntityRenderer(ModEntities.DRUNKEN_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.ZIGZAG_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.SERPENT_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CORKSCREW_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.SPIRAL_GRENADE.get(), ThrownItemRenderer::new);

        // Impossible Spells batch
        event.registerEntityRenderer(ModEntities.YOYO_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.PENDULUM_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.WHIPLASH_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.WIND_UP_GRENADE.get(), ThrownItemRenderer::new);

        // Temporal / Causal / Astral / Evolutionary
        event.registerEntityRenderer(ModEntities.CLOCKWORK_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.TIME_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.RAILGUN_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.ROULETTE_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.HOPPER_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.ORBIT_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.SLINGSHOT_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.DICE_ROLL_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.KALEIDOSCOPE_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CONSTELLATION_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.BLACK_HOLE_ORBIT_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.BLACK_HOLE_ORBIT_PELLET.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.THREAD_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.NEEDLE_WEAVER_STRAND.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.DNA_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.DNA_ORBITER.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.HELIX_STORM_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.HELIX_STRAND.get(), ThrownItemRenderer::new);

        // Action Capsules & Payloads — picked-model-or-base-item renderers.
        event.registerEntityRenderer(ModEntities.CRAFTED_IMPACT.get(), PickedModelOrItemRenderer::new);
        // CRAFTED_BLOCK_BOLT is the one crafted capsule in this group that uses its own renderer
        // class instead of PickedModelOrItemRenderer.
        event.registerEntityRenderer(ModEntities.CRAFTED_BLOCK_BOLT.get(), CraftedBlockBoltRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_SPLIT.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_SPLIT_SUB.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_HOMING.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_CHAIN_PULSE.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_STICKY.get(), PickedModelOrItemRenderer::new);
        // CRAFTED_BOUNCING uses ScaledThrownItemRenderer rather than the picked-model renderer, so
        // it draws from the entity's item. Its model-based counterpart, CRAFTED_BOUNCING_MODEL, is
        // registered separately at the end.
        event.registerEntityRenderer(ModEntities.CRAFTED_BOUNCING.get(), ScaledThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_CLOUD.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_BOLT.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_BARRAGE.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_TRAP.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_CHAIN.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_BOOMERANG.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_TRAJECTORY.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_VORTEX.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_SHOCKWAVE.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_TURRET.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_ZONE.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_LASER_POD.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_SNARE.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_ROULETTE.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_ORBIT.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_AURA.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_STRIKE_CARRIER.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_SPARK.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_MAGMA_ORB.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_HELIX.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_TSUNAMI.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_SLOT_REEL.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_STARFALL.get(), PickedModelOrItemRenderer::new);

        // Impossible Spells batch
        event.registerEntityRenderer(ModEntities.CRAFTED_STAR_BOLT.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_FRACTURE_POINT.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_COMPLEX_ROOT.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_ROOT_EXTRA_BULLET.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_TETHER_NODE.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_ICE_SPEAR.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_WINTER_ORB.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_BRAND.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_WAVE_BOUNCE.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_TIDAL_WAVE.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_GRAVITY_ANCHOR.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_FORKING.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_HIVE.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_REVENANT_BOLT.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_SINGULARITY_POD.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_SPORE_BOLT.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_TESLA_ROD.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_MIRE_BOLT.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_RING_EMITTER_POD.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_MOLTEN_CORE_BOLT.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_WISP_TRAIL_BOLT.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_FAN_BURST.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_PELLET.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_ARC_PELLET.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_TIMED_BURST.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_ARC_DIVE.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_ENERGY_ORB.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_CIRCLE_BOUNCE.get(), PickedModelOrItemRenderer::new);

        // CRAFTED_MODEL uses PickedModelRenderer, without the item alternative the neighbouring
        // entries have.
        event.registerEntityRenderer(ModEntities.CRAFTED_MODEL.get(), PickedModelRenderer::new);
        // SPELL_VISUAL_PROP shares the crafted capsules' renderer. It is therefore drawn the same
        // way as any crafted spell entity.
        event.registerEntityRenderer(ModEntities.SPELL_VISUAL_PROP.get(), PickedModelOrItemRenderer::new);
        // The model-only twin of CRAFTED_BOUNCING, paired with PickedModelRenderer just like
        // CRAFTED_MODEL two lines up.
        event.registerEntityRenderer(ModEntities.CRAFTED_BOUNCING_MODEL.get(), PickedModelRenderer::new);
    }
}
