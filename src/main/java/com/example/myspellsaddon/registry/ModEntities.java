/*
 * Declares every entity type of the addon through one Forge DeferredRegister and supplies
 * attribute sets for its living types. Each public field holds a RegistryObject and a supplier
 * that, when the deferred register fires, runs a builder chain. The chain is: a constructor
 * reference with a MobCategory, a float pair, one or two int settings, then a closing call with
 * the registry name. Nothing is built while the class loads; the types exist only after
 * ENTITY_TYPES has been attached to the mod bus and registration has run. Afterwards the mod bus
 * posts EntityAttributeCreationEvent, and registerAttributes resolves the five non-MISC entries
 * and stores an attribute set for each.
 */
package com.example.myspellsaddon.registry;

import com.example.myspellsaddon.entity.AnchorGrenadeProjectile;
import com.example.myspellsaddon.entity.BatGrenadeProjectile;
import com.example.myspellsaddon.entity.BlackHoleOrbitGrenadeProjectile;
import com.example.myspellsaddon.entity.BlackHoleOrbitPelletProjectile;
import com.example.myspellsaddon.entity.BlackoutGrenadeProjectile;
import com.example.myspellsaddon.entity.BoomerangGrenadeProjectile;
import com.example.myspellsaddon.entity.BoomerangShardProjectile;
import com.example.myspellsaddon.entity.BouncingBettyProjectile;
import com.example.myspellsaddon.entity.BouncingGrenadeProjectile;
import com.example.myspellsaddon.entity.ChainGrenadeProjectile;
import com.example.myspellsaddon.entity.ClockworkGrenadeProjectile;
import com.example.myspellsaddon.entity.ClusterChainGrenadeProjectile;
import com.example.myspellsaddon.entity.ClusterChainSubGrenadeProjectile;
import com.example.myspellsaddon.entity.ClusterGrenadeProjectile;
import com.example.myspellsaddon.entity.ConstellationGrenadeProjectile;
import com.example.myspellsaddon.entity.ContactGrenadeProjectile;
import com.example.myspellsaddon.entity.CoreGrenadeProjectile;
import com.example.myspellsaddon.entity.CorkscrewGrenadeProjectile;
import com.example.myspellsaddon.entity.CraftedArcDiveProjectile;
import com.example.myspellsaddon.entity.CraftedArcPelletProjectile;
import com.example.myspellsaddon.entity.CraftedAuraProjectile;
import com.example.myspellsaddon.entity.CraftedBarrageProjectile;
import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.entity.CraftedBoltProjectile;
import com.example.myspellsaddon.entity.CraftedBoomerangProjectile;
import com.example.myspellsaddon.entity.CraftedBouncingModelProjectile;
import com.example.myspellsaddon.entity.CraftedBouncingProjectile;
import com.example.myspellsaddon.entity.CraftedBrandProjectile;
import com.example.myspellsaddon.entity.CraftedChainProjectile;
import com.example.myspellsaddon.entity.CraftedChainPulseProjectile;
import com.example.myspellsaddon.entity.CraftedCircleBouncePellet;
import com.example.myspellsaddon.entity.CraftedCloudProjectile;
import com.example.myspellsaddon.entity.CraftedComplexRootProjectile;
import com.example.myspellsaddon.entity.CraftedEnergyOrbProjectile;
import com.example.myspellsaddon.entity.CraftedFanBurstProjectile;
import com.example.myspellsaddon.entity.CraftedForkingProjectile;
import com.example.myspellsaddon.entity.CraftedFracturePointProjectile;
import com.example.myspellsaddon.entity.CraftedGravityAnchor;
import com.example.myspellsaddon.entity.CraftedHelixProjectile;
import com.example.myspellsaddon.entity.CraftedHiveProjectile;
import com.example.myspellsaddon.entity.CraftedHomingProjectile;
import com.example.myspellsaddon.entity.CraftedIceSpearProjectile;
import com.example.myspellsaddon.entity.CraftedImpactProjectile;
import com.example.myspellsaddon.entity.CraftedLaserPodProjectile;
import com.example.myspellsaddon.entity.CraftedMagmaOrbProjectile;
import com.example.myspellsaddon.entity.CraftedMireBoltProjectile;
import com.example.myspellsaddon.entity.CraftedModelProjectile;
import com.example.myspellsaddon.entity.CraftedMoltenCoreBoltProjectile;
import com.example.myspellsaddon.entity.CraftedOrbitProjectile;
import com.example.myspellsaddon.entity.CraftedPelletProjectile;
import com.example.myspellsaddon.entity.CraftedPiranha;
import com.example.myspellsaddon.entity.CraftedRevenantBoltProjectile;
import com.example.myspellsaddon.entity.CraftedRingEmitterPodProjectile;
import com.example.myspellsaddon.entity.CraftedRootExtraBullet;
import com.example.myspellsaddon.entity.CraftedRouletteProjectile;
import com.example.myspellsaddon.entity.CraftedShockwaveProjectile;
import com.example.myspellsaddon.entity.CraftedSingularityPodProjectile;
import com.example.myspellsaddon.entity.CraftedSlotReelProjectile;
import com.example.myspellsaddon.entity.CraftedSnareProjectile;
import com.example.myspellsaddon.entity.CraftedSparkProjectile;
import com.example.myspellsaddon.entity.CraftedSplitProjectile;
import com.example.myspellsaddon.entity.CraftedSplitSubProjectile;
import com.example.myspellsaddon.entity.CraftedSporeBoltProjectile;
import com.example.myspellsaddon.entity.CraftedStarBolt;
import com.example.myspellsaddon.entity.CraftedStarfallProjectile;
import com.example.myspellsaddon.entity.CraftedStickyProjectile;
import com.example.myspellsaddon.entity.CraftedStrikeCarrierProjectile;
import com.example.myspellsaddon.entity.CraftedTeslaRodProjectile;
import com.example.myspellsaddon.entity.CraftedTetherNode;
import com.example.myspellsaddon.entity.CraftedTidalWaveProjectile;
import com.example.myspellsaddon.entity.CraftedTimedBurstProjectile;
import com.example.myspellsaddon.entity.CraftedTrajectoryProjectile;
import com.example.myspellsaddon.entity.CraftedTrapProjectile;
import com.example.myspellsaddon.entity.CraftedTsunamiProjectile;
import com.example.myspellsaddon.entity.CraftedTurretProjectile;
import com.example.myspellsaddon.entity.CraftedVortexProjectile;
import com.example.myspellsaddon.entity.CraftedWaveBounceProjectile;
import com.example.myspellsaddon.entity.CraftedWinterOrbProjectile;
import com.example.myspellsaddon.entity.CraftedWispTrailBoltProjectile;
import com.example.myspellsaddon.entity.CraftedZoneProjectile;
import com.example.myspellsaddon.entity.CryoGrenadeProjectile;
import com.example.myspellsaddon.entity.DiceRollGrenadeProjectile;
import com.example.myspellsaddon.entity.DnaGrenadeProjectile;
import com.example.myspellsaddon.entity.DnaOrbiterProjectile;
import com.example.myspellsaddon.entity.DrunkenGrenadeProjectile;
import com.example.myspellsaddon.entity.EchoGrenadeProjectile;
import com.example.myspellsaddon.entity.ExplodingParrot;
import com.example.myspellsaddon.entity.FlashbangGrenadeProjectile;
import com.example.myspellsaddon.entity.GasGrenadeProjectile;
import com.example.myspellsaddon.entity.GatlingSentryGrenadeProjectile;
import com.example.myspellsaddon.entity.GravityWellGrenadeProjectile;
import com.example.myspellsaddon.entity.HammerTimeGrenadeProjectile;
import com.example.myspellsaddon.entity.HammerTimeSubGrenadeProjectile;
import com.example.myspellsaddon.entity.HelixStormGrenadeProjectile;
import com.example.myspellsaddon.entity.HelixStrandProjectile;
import com.example.myspellsaddon.entity.HomingGrenadeProjectile;
import com.example.myspellsaddon.entity.HomingSeedProjectile;
import com.example.myspellsaddon.entity.HopperGrenadeProjectile;
import com.example.myspellsaddon.entity.IncendiaryGrenadeProjectile;
import com.example.myspellsaddon.entity.KaleidoscopeGrenadeProjectile;
import com.example.myspellsaddon.entity.LaserPodGrenadeProjectile;
import com.example.myspellsaddon.entity.LightningBloomGrenadeProjectile;
import com.example.myspellsaddon.entity.LongbowGrenadeProjectile;
import com.example.myspellsaddon.entity.MagicMissileBoltProjectile;
import com.example.myspellsaddon.entity.MirrorGrenadeProjectile;
import com.example.myspellsaddon.entity.MirvGrenadeProjectile;
import com.example.myspellsaddon.entity.MirvSubGrenadeProjectile;
import com.example.myspellsaddon.entity.MolotovGrenadeProjectile;
import com.example.myspellsaddon.entity.NeedlePelletProjectile;
import com.example.myspellsaddon.entity.NeedlePodGrenadeProjectile;
import com.example.myspellsaddon.entity.NeedleWeaverStrandProjectile;
import com.example.myspellsaddon.entity.OrbitGrenadeProjectile;
import com.example.myspellsaddon.entity.OverchargeGrenadeProjectile;
import com.example.myspellsaddon.entity.ParrotGrenadeProjectile;
import com.example.myspellsaddon.entity.PendulumGrenadeProjectile;
import com.example.myspellsaddon.entity.PiranhaGrenadeProjectile;
import com.example.myspellsaddon.entity.PiranhaSubProjectile;
import com.example.myspellsaddon.entity.PollinatorBee;
import com.example.myspellsaddon.entity.PollinatorGrenadeProjectile;
import com.example.myspellsaddon.entity.QuasarGrenadeProjectile;
import com.example.myspellsaddon.entity.QuicksandGrenadeProjectile;
import com.example.myspellsaddon.entity.RailgunGrenadeProjectile;
import com.example.myspellsaddon.entity.RiptideGrenadeProjectile;
import com.example.myspellsaddon.entity.RouletteGrenadeProjectile;
import com.example.myspellsaddon.entity.RubberGrenadeProjectile;
import com.example.myspellsaddon.entity.SandhawkGrenadeProjectile;
import com.example.myspellsaddon.entity.ScatterAnchorGrenadeProjectile;
import com.example.myspellsaddon.entity.ScatterAnchorShardProjectile;
import com.example.myspellsaddon.entity.SeedBarrageGrenadeProjectile;
import com.example.myspellsaddon.entity.SeedGrenadeProjectile;
import com.example.myspellsaddon.entity.SentryGrenadeProjectile;
import com.example.myspellsaddon.entity.SentryMob;
import com.example.myspellsaddon.entity.SerpentGrenadeProjectile;
import com.example.myspellsaddon.entity.ShockwaveGrenadeProjectile;
import com.example.myspellsaddon.entity.SlingshotGrenadeProjectile;
import com.example.myspellsaddon.entity.SmokeGrenadeProjectile;
import com.example.myspellsaddon.entity.SpectralSmashProjectile;
import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.SpiralBarrageBoltProjectile;
import com.example.myspellsaddon.entity.SpiralBarrageGrenadeProjectile;
import com.example.myspellsaddon.entity.SpiralGrenadeProjectile;
import com.example.myspellsaddon.entity.SplitterGrenadeProjectile;
import com.example.myspellsaddon.entity.SprinklerGrenadeProjectile;
import com.example.myspellsaddon.entity.SquallGrenadeProjectile;
import com.example.myspellsaddon.entity.StickyChainGrenadeProjectile;
import com.example.myspellsaddon.entity.StickyGrenadeProjectile;
import com.example.myspellsaddon.entity.StormSeedGrenadeProjectile;
import com.example.myspellsaddon.entity.SunburstGrenadeProjectile;
import com.example.myspellsaddon.entity.SwarmBee;
import com.example.myspellsaddon.entity.SwarmGrenadeProjectile;
import com.example.myspellsaddon.entity.TeslaGrenadeProjectile;
import com.example.myspellsaddon.entity.TetherGrenadeProjectile;
import com.example.myspellsaddon.entity.ThreadGrenadeProjectile;
import com.example.myspellsaddon.entity.TimeGrenadeProjectile;
import com.example.myspellsaddon.entity.TripmineGrenadeProjectile;
import com.example.myspellsaddon.entity.TwinSentryGrenadeProjectile;
import com.example.myspellsaddon.entity.WasteGrenadeProjectile;
import com.example.myspellsaddon.entity.WebGrenadeProjectile;
import com.example.myspellsaddon.entity.WhiplashGrenadeProjectile;
import com.example.myspellsaddon.entity.WindUpGrenadeProjectile;
import com.example.myspellsaddon.entity.YoYoGrenadeProjectile;
import com.example.myspellsaddon.entity.ZigZagGrenadeProjectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.MOD)
public class ModEntities {
    /**
     * This must stay the first static field. Static initialisers run top to bottom and every field
     * below calls ENTITY_TYPES.register, so declaring it further down would leave it null during
     * class initialisation and throw. Each register call only queues a name and a supplier. Every
     * id becomes "myspellsaddon:" plus that name, for example myspellsaddon:smoke_grenade.
     * Registering the same name twice on one DeferredRegister throws, so every name in this class
     * has to stay unique.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "myspellsaddon");

    /**
     * The lambda runs once, when the deferred register fires, not when this class loads, so
     * calling SMOKE_GRENADE.get() before registration throws because the type does not exist yet.
     * The values 0.25F, 0.25F, 4 and 10 form a baseline that seven entries down to CLUSTER_GRENADE
     * share, and the string given to m_20712_ is kept identical to the registry name.
     */
    public static final RegistryObject<EntityType<SmokeGrenadeProjectile>> SMOKE_GRENADE = ENTITY_TYPES.register("smoke_grenade",
            () -> EntityType.Builder.<SmokeGrenadeProjectile>m_20704_(SmokeGrenadeProjectile::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F).m_20702_(4).m_20717_(10)
                    .m_20712_("smoke_grenade"));

    /**
     * Same baseline numbers as SMOKE_GRENADE. ContactGrenadeProjectile::new is only a constructor
     * reference: the built type calls it each time an entity of this kind is created, not here.
     */
    public static final RegistryObject<EntityType<ContactGrenadeProjectile>> CONTACT_GRENADE =
            ENTITY_TYPES.register("contact_grenade",
                    () -> EntityType.Builder.<ContactGrenadeProjectile>m_20704_(ContactGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(4).m_20717_(10)
                            .m_20712_("contact_grenade"));

    /**
     * Baseline values again (0.25F pair, 4, 10). Renaming "bouncing_grenade" changes the stored id
     * myspellsaddon:bouncing_grenade, so entities of this type already saved in a world would no
     * longer match any registered type.
     */
    public static final RegistryObject<EntityType<BouncingGrenadeProjectile>> BOUNCING_GRENADE =
            ENTITY_TYPES.register("bouncing_grenade",
                    () -> EntityType.Builder.<BouncingGrenadeProjectile>m_20704_(BouncingGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(4).m_20717_(10)
                            .m_20712_("bouncing_grenade"));

    /**
     * Same baseline as SMOKE_GRENADE. Code elsewhere should keep this RegistryObject and call
     * get() late, rather than reading the type during static initialisation, when it does not
     * exist yet.
     */
    public static final RegistryObject<EntityType<StickyGrenadeProjectile>> STICKY_GRENADE =
            ENTITY_TYPES.register("sticky_grenade",
                    () -> EntityType.Builder.<StickyGrenadeProjectile>m_20704_(StickyGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(4).m_20717_(10)
                            .m_20712_("sticky_grenade"));

    /**
     * Differs from the baseline only in the m_20702_ value, 6 instead of 4; the float pair and the
     * m_20717_ value of 10 are unchanged.
     */
    public static final RegistryObject<EntityType<QuasarGrenadeProjectile>> QUASAR_GRENADE =
            ENTITY_TYPES.register("quasar_grenade",
                    () -> EntityType.Builder.<QuasarGrenadeProjectile>m_20704_(QuasarGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("quasar_grenade"));

    /**
     * Baseline entry (0.25F, 0.25F, 4, 10). MIRV_SUB_GRENADE just below keeps both int settings
     * and changes only the float pair.
     */
    public static final RegistryObject<EntityType<MirvGrenadeProjectile>> MIRV_GRENADE =
            ENTITY_TYPES.register("mirv_grenade",
                    () -> EntityType.Builder.<MirvGrenadeProjectile>m_20704_(MirvGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(4).m_20717_(10)
                            .m_20712_("mirv_grenade"));

    /**
     * Only the float pair differs from MIRV_GRENADE: 0.2F for both instead of 0.25F, with 4 and 10
     * unchanged. The type witness on m_20704_ must name the same class as the field's EntityType
     * parameter, or the assignment to this RegistryObject would not compile.
     */
    public static final RegistryObject<EntityType<MirvSubGrenadeProjectile>> MIRV_SUB_GRENADE =
            ENTITY_TYPES.register("mirv_sub_grenade",
                    () -> EntityType.Builder.<MirvSubGrenadeProjectile>m_20704_(MirvSubGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.2F, 0.2F).m_20702_(4).m_20717_(10)
                            .m_20712_("mirv_sub_grenade"));

    /**
     * First entry with a 0.3F pair and the 6/5 int combination. SPRINKLER_GRENADE copies all four
     * values, but the two are linked only by these copied numbers, so a change meant for both has
     * to be made in each block.
     */
    public static final RegistryObject<EntityType<BouncingBettyProjectile>> BOUNCING_BETTY =
            ENTITY_TYPES.register("bouncing_betty",
                    () -> EntityType.Builder.<BouncingBettyProjectile>m_20704_(BouncingBettyProjectile::new, MobCategory.MISC)
                            .m_20699_(0.3F, 0.3F).m_20702_(6).m_20717_(5)
                            .m_20712_("bouncing_betty"));

    /**
     * Same 0.3F, 0.3F, 6, 5 as BOUNCING_BETTY. Each supplier builds its own EntityType, so
     * identical numbers still give two distinct types with separate ids.
     */
    public static final RegistryObject<EntityType<SprinklerGrenadeProjectile>> SPRINKLER_GRENADE =
            ENTITY_TYPES.register("sprinkler_grenade",
                    () -> EntityType.Builder.<SprinklerGrenadeProjectile>m_20704_(SprinklerGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.3F, 0.3F).m_20702_(6).m_20717_(5)
                            .m_20712_("sprinkler_grenade"));

    /**
     * Baseline again (0.25F pair, 4, 10). It is one of seven entries that use 4 for m_20702_;
     * CLUSTER_GRENADE is the last of them.
     */
    public static final RegistryObject<EntityType<ShockwaveGrenadeProjectile>> SHOCKWAVE_GRENADE =
            ENTITY_TYPES.register("shockwave_grenade",
                    () -> EntityType.Builder.<ShockwaveGrenadeProjectile>m_20704_(ShockwaveGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(4).m_20717_(10)
                            .m_20712_("shockwave_grenade"));

    /**
     * Smallest pair so far, 0.15F, combined with 6 and 5. That is the same int combination as
     * HOMING_GRENADE, which differs only by using a 0.25F pair.
     */
    public static final RegistryObject<EntityType<MagicMissileBoltProjectile>> MAGIC_MISSILE_BOLT =
            ENTITY_TYPES.register("magic_missile_bolt",
                    () -> EntityType.Builder.<MagicMissileBoltProjectile>m_20704_(MagicMissileBoltProjectile::new, MobCategory.MISC)
                            .m_20699_(0.15F, 0.15F).m_20702_(6).m_20717_(5)
                            .m_20712_("magic_missile_bolt"));

    /**
     * Uses the 0.25F pair with 6 and 10, the combination most grenade entries from here on share.
     * Only the m_20702_ value separates it from the SMOKE_GRENADE baseline (6 against 4).
     */
    public static final RegistryObject<EntityType<FlashbangGrenadeProjectile>> FLASHBANG_GRENADE =
            ENTITY_TYPES.register("flashbang_grenade",
                    () -> EntityType.Builder.<FlashbangGrenadeProjectile>m_20704_(FlashbangGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("flashbang_grenade"));

    /**
     * Same 0.25F, 6, 10 settings as FLASHBANG_GRENADE. The suppliers are independent of each
     * other, so reordering blocks changes the static initialisation order but not any id.
     */
    public static final RegistryObject<EntityType<LongbowGrenadeProjectile>> LONGBOW_GRENADE =
            ENTITY_TYPES.register("longbow_grenade",
                    () -> EntityType.Builder.<LongbowGrenadeProjectile>m_20704_(LongbowGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("longbow_grenade"));

    /**
     * Keeps the 0.25F pair and 6, but sets m_20717_ to 5 rather than the 10 used by the grenade
     * blocks around it.
     */
    public static final RegistryObject<EntityType<HomingGrenadeProjectile>> HOMING_GRENADE =
            ENTITY_TYPES.register("homing_grenade",
                    () -> EntityType.Builder.<HomingGrenadeProjectile>m_20704_(HomingGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(5)
                            .m_20712_("homing_grenade"));

    /**
     * Last entry using 4 for m_20702_. Every block after this uses 6, 8 or 10 there, so the 4/10
     * baseline does not appear again below.
     */
    public static final RegistryObject<EntityType<ClusterGrenadeProjectile>> CLUSTER_GRENADE =
            ENTITY_TYPES.register("cluster_grenade",
                    () -> EntityType.Builder.<ClusterGrenadeProjectile>m_20704_(ClusterGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(4).m_20717_(10)
                            .m_20712_("cluster_grenade"));

    /**
     * The only MISC entry whose floats differ, 1.0F then 2.5F. It is also one of the few entries
     * with 10 for m_20702_, here paired with 3 for m_20717_. Changing either float affects only
     * this type.
     */
    public static final RegistryObject<EntityType<SpectralSmashProjectile>> SPECTRAL_SMASH =
            ENTITY_TYPES.register("spectral_smash",
                    () -> EntityType.Builder.<SpectralSmashProjectile>m_20704_(SpectralSmashProjectile::new, MobCategory.MISC)
                            .m_20699_(1.0F, 2.5F).m_20702_(10).m_20717_(3)
                            .m_20712_("spectral_smash"));

    /**
     * 0.25F pair with 6 and 10. HAMMER_TIME_SUB_GRENADE below keeps both int settings and only
     * narrows the pair.
     */
    public static final RegistryObject<EntityType<HammerTimeGrenadeProjectile>> HAMMER_TIME_GRENADE =
            ENTITY_TYPES.register("hammer_time_grenade",
                    () -> EntityType.Builder.<HammerTimeGrenadeProjectile>m_20704_(HammerTimeGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("hammer_time_grenade"));

    /**
     * Identical to HAMMER_TIME_GRENADE except for the 0.2F pair. The registry name adds "_sub",
     * giving the id myspellsaddon:hammer_time_sub_grenade.
     */
    public static final RegistryObject<EntityType<HammerTimeSubGrenadeProjectile>> HAMMER_TIME_SUB_GRENADE =
            ENTITY_TYPES.register("hammer_time_sub_grenade",
                    () -> EntityType.Builder.<HammerTimeSubGrenadeProjectile>m_20704_(HammerTimeSubGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.2F, 0.2F).m_20702_(6).m_20717_(10)
                            .m_20712_("hammer_time_sub_grenade"));

    /**
     * Standard 0.25F, 6, 10 settings. The explicit <CryoGrenadeProjectile> witness fixes the
     * builder's type parameter, so the result of m_20712_ fits the field's declared
     * EntityType<CryoGrenadeProjectile>.
     */
    public static final RegistryObject<EntityType<CryoGrenadeProjectile>> CRYO_GRENADE =
            ENTITY_TYPES.register("cryo_grenade",
                    () -> EntityType.Builder.<CryoGrenadeProjectile>m_20704_(CryoGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("cryo_grenade"));

    /**
     * Same 0.25F, 6, 10 settings as CRYO_GRENADE. As in every block, "web_grenade" appears twice,
     * as the registry name and as the m_20712_ argument, and both are edited together.
     */
    public static final RegistryObject<EntityType<WebGrenadeProjectile>> WEB_GRENADE =
            ENTITY_TYPES.register("web_grenade",
                    () -> EntityType.Builder.<WebGrenadeProjectile>m_20704_(WebGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("web_grenade"));

    /**
     * 0.25F, 6, 10 again. Each registry name becomes the path of a ResourceLocation, so it may use
     * only lowercase letters, digits and the characters _ - . /; "gas_grenade" fits that rule.
     */
    public static final RegistryObject<EntityType<GasGrenadeProjectile>> GAS_GRENADE =
            ENTITY_TYPES.register("gas_grenade",
                    () -> EntityType.Builder.<GasGrenadeProjectile>m_20704_(GasGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("gas_grenade"));

    /**
     * 0.25F, 6, 10 again. Entities of this type are identified by myspellsaddon:molotov_grenade in
     * saved data.
     */
    public static final RegistryObject<EntityType<MolotovGrenadeProjectile>> MOLOTOV_GRENADE =
            ENTITY_TYPES.register("molotov_grenade",
                    () -> EntityType.Builder.<MolotovGrenadeProjectile>m_20704_(MolotovGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("molotov_grenade"));

    /**
     * Same settings as MOLOTOV_GRENADE directly above. Nothing in this class ties the two together
     * beyond the copied numbers.
     */
    public static final RegistryObject<EntityType<IncendiaryGrenadeProjectile>> INCENDIARY_GRENADE =
            ENTITY_TYPES.register("incendiary_grenade",
                    () -> EntityType.Builder.<IncendiaryGrenadeProjectile>m_20704_(IncendiaryGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("incendiary_grenade"));

    /**
     * 0.25F, 6, 10. BOOMERANG_SHARD below is a separate type with a smaller pair and different int
     * settings.
     */
    public static final RegistryObject<EntityType<BoomerangGrenadeProjectile>> BOOMERANG_GRENADE =
            ENTITY_TYPES.register("boomerang_grenade",
                    () -> EntityType.Builder.<BoomerangGrenadeProjectile>m_20704_(BoomerangGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("boomerang_grenade"));

    /**
     * 0.15F pair with 8 and 3. The same combination is reused by SPIRAL_BARRAGE_BOLT, DNA_ORBITER,
     * HELIX_STRAND, CRAFTED_SPARK, CRAFTED_ROOT_EXTRA_BULLET and CRAFTED_ARC_PELLET.
     */
    public static final RegistryObject<EntityType<BoomerangShardProjectile>> BOOMERANG_SHARD =
            ENTITY_TYPES.register("boomerang_shard",
                    () -> EntityType.Builder.<BoomerangShardProjectile>m_20704_(BoomerangShardProjectile::new, MobCategory.MISC)
                            .m_20699_(0.15F, 0.15F).m_20702_(8).m_20717_(3)
                            .m_20712_("boomerang_shard"));

    /**
     * First grenade to use 8 for m_20702_, while keeping the 0.25F pair and 10 for m_20717_.
     */
    public static final RegistryObject<EntityType<SquallGrenadeProjectile>> SQUALL_GRENADE =
            ENTITY_TYPES.register("squall_grenade",
                    () -> EntityType.Builder.<SquallGrenadeProjectile>m_20704_(SquallGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10)
                            .m_20712_("squall_grenade"));

    /**
     * 0.25F, 6, 10. The name "chain_grenade" is distinct from "crafted_chain" further down, so the
     * two ids never collide inside ENTITY_TYPES.
     */
    public static final RegistryObject<EntityType<ChainGrenadeProjectile>> CHAIN_GRENADE =
            ENTITY_TYPES.register("chain_grenade",
                    () -> EntityType.Builder.<ChainGrenadeProjectile>m_20704_(ChainGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("chain_grenade"));

    /**
     * 0.25F, 6, 10. SCATTER_ANCHOR_GRENADE later uses the same values under its own id.
     */
    public static final RegistryObject<EntityType<AnchorGrenadeProjectile>> ANCHOR_GRENADE =
            ENTITY_TYPES.register("anchor_grenade",
                    () -> EntityType.Builder.<AnchorGrenadeProjectile>m_20704_(AnchorGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("anchor_grenade"));

    /**
     * 0.25F, 6, 10. Multi-word names use underscores in both the registry name and the m_20712_
     * string, giving myspellsaddon:sticky_chain_grenade.
     */
    public static final RegistryObject<EntityType<StickyChainGrenadeProjectile>> STICKY_CHAIN_GRENADE =
            ENTITY_TYPES.register("sticky_chain_grenade",
                    () -> EntityType.Builder.<StickyChainGrenadeProjectile>m_20704_(StickyChainGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("sticky_chain_grenade"));

    /**
     * 0.25F, 6, 10. This MISC type is separate from EXPLODING_PARROT below, which is a living
     * CREATURE type and gets its own attribute set.
     */
    public static final RegistryObject<EntityType<ParrotGrenadeProjectile>> PARROT_GRENADE =
            ENTITY_TYPES.register("parrot_grenade",
                    () -> EntityType.Builder.<ParrotGrenadeProjectile>m_20704_(ParrotGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("parrot_grenade"));

    /**
     * 0.25F, 6, 10, the settings shared by most grenade entries in this part of the class.
     */
    public static final RegistryObject<EntityType<TripmineGrenadeProjectile>> TRIPMINE_GRENADE =
            ENTITY_TYPES.register("tripmine_grenade",
                    () -> EntityType.Builder.<TripmineGrenadeProjectile>m_20704_(TripmineGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("tripmine_grenade"));

    /**
     * One of the five entries outside MobCategory.MISC, and those five are the only ones that skip
     * m_20717_, leaving that setting at the builder's starting value. The pair is 0.5F by 0.9F
     * with 8 for m_20702_. Because it is a living type, registerAttributes has to put an attribute
     * set for it before any instance can be created.
     */
    public static final RegistryObject<EntityType<ExplodingParrot>> EXPLODING_PARROT =
            ENTITY_TYPES.register("exploding_parrot",
                    () -> EntityType.Builder.<ExplodingParrot>m_20704_(ExplodingParrot::new, MobCategory.CREATURE)
                            .m_20699_(0.5F, 0.9F).m_20702_(8)
                            .m_20712_("exploding_parrot"));

    /**
     * The only WATER_AMBIENT entry. Like the other living types it skips m_20717_ and relies on
     * the single-attribute set registerAttributes supplies. Its floats, 0.5F then 0.3F, are
     * unequal.
     */
    public static final RegistryObject<EntityType<CraftedPiranha>> CRAFTED_PIRANHA =
            ENTITY_TYPES.register("crafted_piranha",
                    () -> EntityType.Builder.<CraftedPiranha>m_20704_(CraftedPiranha::new, MobCategory.WATER_AMBIENT)
                            .m_20699_(0.5F, 0.3F).m_20702_(8)
                            .m_20712_("crafted_piranha"));

    /**
     * 0.25F, 6, 10, the same values as ANCHOR_GRENADE, but registered under its own name.
     */
    public static final RegistryObject<EntityType<ScatterAnchorGrenadeProjectile>> SCATTER_ANCHOR_GRENADE =
            ENTITY_TYPES.register("scatter_anchor_grenade",
                    () -> EntityType.Builder.<ScatterAnchorGrenadeProjectile>m_20704_(ScatterAnchorGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("scatter_anchor_grenade"));

    /**
     * 0.15F pair with 8 and 4. That 4 sits between the 3 used by BOOMERANG_SHARD and the 5 used by
     * MAGIC_MISSILE_BOLT, the other 0.15F entries registered so far.
     */
    public static final RegistryObject<EntityType<ScatterAnchorShardProjectile>> SCATTER_ANCHOR_SHARD =
            ENTITY_TYPES.register("scatter_anchor_shard",
                    () -> EntityType.Builder.<ScatterAnchorShardProjectile>m_20704_(ScatterAnchorShardProjectile::new, MobCategory.MISC)
                            .m_20699_(0.15F, 0.15F).m_20702_(8).m_20717_(4)
                            .m_20712_("scatter_anchor_shard"));

    /**
     * 0.25F, 6, 10. CLUSTER_CHAIN_SUB_GRENADE below differs only in its pair.
     */
    public static final RegistryObject<EntityType<ClusterChainGrenadeProjectile>> CLUSTER_CHAIN_GRENADE =
            ENTITY_TYPES.register("cluster_chain_grenade",
                    () -> EntityType.Builder.<ClusterChainGrenadeProjectile>m_20704_(ClusterChainGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("cluster_chain_grenade"));

    /**
     * Same as CLUSTER_CHAIN_GRENADE except for the 0.2F pair, mirroring how
     * HAMMER_TIME_SUB_GRENADE differs from HAMMER_TIME_GRENADE.
     */
    public static final RegistryObject<EntityType<ClusterChainSubGrenadeProjectile>> CLUSTER_CHAIN_SUB_GRENADE =
            ENTITY_TYPES.register("cluster_chain_sub_grenade",
                    () -> EntityType.Builder.<ClusterChainSubGrenadeProjectile>m_20704_(ClusterChainSubGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.2F, 0.2F).m_20702_(6).m_20717_(10)
                            .m_20712_("cluster_chain_sub_grenade"));

    /**
     * 0.25F, 6, 10. ENTITY_TYPES.register returns at once with a handle, so adding a block like
     * this does no building until registration invokes its supplier.
     */
    public static final RegistryObject<EntityType<MirrorGrenadeProjectile>> MIRROR_GRENADE =
            ENTITY_TYPES.register("mirror_grenade",
                    () -> EntityType.Builder.<MirrorGrenadeProjectile>m_20704_(MirrorGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("mirror_grenade"));

    /**
     * 0.25F, 6, 10, unchanged from MIRROR_GRENADE.
     */
    public static final RegistryObject<EntityType<RubberGrenadeProjectile>> RUBBER_GRENADE =
            ENTITY_TYPES.register("rubber_grenade",
                    () -> EntityType.Builder.<RubberGrenadeProjectile>m_20704_(RubberGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("rubber_grenade"));

    /**
     * 0.25F, 6, 10, stored under the id myspellsaddon:quicksand_grenade.
     */
    public static final RegistryObject<EntityType<QuicksandGrenadeProjectile>> QUICKSAND_GRENADE =
            ENTITY_TYPES.register("quicksand_grenade",
                    () -> EntityType.Builder.<QuicksandGrenadeProjectile>m_20704_(QuicksandGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("quicksand_grenade"));

    /**
     * 0.25F, 6, 10. "crafted_tether_node" further down is a separate entry with different settings
     * (0.3F, 10, 5).
     */
    public static final RegistryObject<EntityType<TetherGrenadeProjectile>> TETHER_GRENADE =
            ENTITY_TYPES.register("tether_grenade",
                    () -> EntityType.Builder.<TetherGrenadeProjectile>m_20704_(TetherGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("tether_grenade"));

    /**
     * 0.25F, 6, 10. Every block from here through SPIRAL_BARRAGE_GRENADE uses these same numbers.
     */
    public static final RegistryObject<EntityType<BlackoutGrenadeProjectile>> BLACKOUT_GRENADE =
            ENTITY_TYPES.register("blackout_grenade",
                    () -> EntityType.Builder.<BlackoutGrenadeProjectile>m_20704_(BlackoutGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("blackout_grenade"));

    /**
     * Same numbers. The field is final, so the RegistryObject handle never changes, even though
     * the type it points to only appears after registration.
     */
    public static final RegistryObject<EntityType<RiptideGrenadeProjectile>> RIPTIDE_GRENADE =
            ENTITY_TYPES.register("riptide_grenade",
                    () -> EntityType.Builder.<RiptideGrenadeProjectile>m_20704_(RiptideGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("riptide_grenade"));

    /**
     * Same 0.25F, 6, 10, stored under the id myspellsaddon:echo_grenade.
     */
    public static final RegistryObject<EntityType<EchoGrenadeProjectile>> ECHO_GRENADE =
            ENTITY_TYPES.register("echo_grenade",
                    () -> EntityType.Builder.<EchoGrenadeProjectile>m_20704_(EchoGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("echo_grenade"));

    /**
     * Same numbers as ECHO_GRENADE, but a distinct type and id.
     */
    public static final RegistryObject<EntityType<SplitterGrenadeProjectile>> SPLITTER_GRENADE =
            ENTITY_TYPES.register("splitter_grenade",
                    () -> EntityType.Builder.<SplitterGrenadeProjectile>m_20704_(SplitterGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("splitter_grenade"));

    /**
     * Same numbers. The supplier creates a new builder every time it runs, so no builder state is
     * shared between blocks.
     */
    public static final RegistryObject<EntityType<OverchargeGrenadeProjectile>> OVERCHARGE_GRENADE =
            ENTITY_TYPES.register("overcharge_grenade",
                    () -> EntityType.Builder.<OverchargeGrenadeProjectile>m_20704_(OverchargeGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("overcharge_grenade"));

    /**
     * Same numbers, registered as myspellsaddon:gravity_well_grenade.
     */
    public static final RegistryObject<EntityType<GravityWellGrenadeProjectile>> GRAVITY_WELL_GRENADE =
            ENTITY_TYPES.register("gravity_well_grenade",
                    () -> EntityType.Builder.<GravityWellGrenadeProjectile>m_20704_(GravityWellGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("gravity_well_grenade"));

    /**
     * Same 0.25F, 6, 10 settings as the blocks above. Only the class and name change.
     */
    public static final RegistryObject<EntityType<SandhawkGrenadeProjectile>> SANDHAWK_GRENADE =
            ENTITY_TYPES.register("sandhawk_grenade",
                    () -> EntityType.Builder.<SandhawkGrenadeProjectile>m_20704_(SandhawkGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("sandhawk_grenade"));

    /**
     * 0.25F, 6, 10. SPIRAL_BARRAGE_BOLT below uses the smaller 0.15F, 8, 3 combination instead.
     */
    public static final RegistryObject<EntityType<SpiralBarrageGrenadeProjectile>> SPIRAL_BARRAGE_GRENADE =
            ENTITY_TYPES.register("spiral_barrage_grenade",
                    () -> EntityType.Builder.<SpiralBarrageGrenadeProjectile>m_20704_(SpiralBarrageGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("spiral_barrage_grenade"));

    /**
     * 0.15F, 8, 3, identical to BOOMERANG_SHARD.
     */
    public static final RegistryObject<EntityType<SpiralBarrageBoltProjectile>> SPIRAL_BARRAGE_BOLT =
            ENTITY_TYPES.register("spiral_barrage_bolt",
                    () -> EntityType.Builder.<SpiralBarrageBoltProjectile>m_20704_(SpiralBarrageBoltProjectile::new, MobCategory.MISC)
                            .m_20699_(0.15F, 0.15F).m_20702_(8).m_20717_(3)
                            .m_20712_("spiral_barrage_bolt"));

    /**
     * 0.25F, 6, 10. "tesla_grenade" differs from "crafted_tesla_rod" later, so these two types
     * never share an id.
     */
    public static final RegistryObject<EntityType<TeslaGrenadeProjectile>> TESLA_GRENADE =
            ENTITY_TYPES.register("tesla_grenade",
                    () -> EntityType.Builder.<TeslaGrenadeProjectile>m_20704_(TeslaGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("tesla_grenade"));

    /**
     * 0.25F, 6, 10. SEED_BARRAGE_GRENADE and STORM_SEED_GRENADE use the same numbers under their
     * own names.
     */
    public static final RegistryObject<EntityType<SeedGrenadeProjectile>> SEED_GRENADE =
            ENTITY_TYPES.register("seed_grenade",
                    () -> EntityType.Builder.<SeedGrenadeProjectile>m_20704_(SeedGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("seed_grenade"));

    /**
     * 0.25F, 6, 10. PIRANHA_SUB below and CRAFTED_PIRANHA above are separate types with different
     * settings.
     */
    public static final RegistryObject<EntityType<PiranhaGrenadeProjectile>> PIRANHA_GRENADE =
            ENTITY_TYPES.register("piranha_grenade",
                    () -> EntityType.Builder.<PiranhaGrenadeProjectile>m_20704_(PiranhaGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("piranha_grenade"));

    /**
     * 0.2F pair with 8 and 4, the same combination that HOMING_SEED uses further down.
     */
    public static final RegistryObject<EntityType<PiranhaSubProjectile>> PIRANHA_SUB =
            ENTITY_TYPES.register("piranha_sub",
                    () -> EntityType.Builder.<PiranhaSubProjectile>m_20704_(PiranhaSubProjectile::new, MobCategory.MISC)
                            .m_20699_(0.2F, 0.2F).m_20702_(8).m_20717_(4)
                            .m_20712_("piranha_sub"));

    /**
     * 0.25F, 6, 10. The living SWARM_BEE type registered next gets its attributes in
     * registerAttributes.
     */
    public static final RegistryObject<EntityType<SwarmGrenadeProjectile>> SWARM_GRENADE =
            ENTITY_TYPES.register("swarm_grenade",
                    () -> EntityType.Builder.<SwarmGrenadeProjectile>m_20704_(SwarmGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("swarm_grenade"));

    /**
     * CREATURE entry sized 0.7F by 0.6F, with 8 for m_20702_ and no m_20717_ call. POLLINATOR_BEE
     * repeats every value, and registerAttributes gives the two types the same five attribute
     * pairs.
     */
    public static final RegistryObject<EntityType<SwarmBee>> SWARM_BEE =
            ENTITY_TYPES.register("swarm_bee",
                    () -> EntityType.Builder.<SwarmBee>m_20704_(SwarmBee::new, MobCategory.CREATURE)
                            .m_20699_(0.7F, 0.6F).m_20702_(8)
                            .m_20712_("swarm_bee"));

    /**
     * 0.25F, 6, 10, the common grenade settings.
     */
    public static final RegistryObject<EntityType<PollinatorGrenadeProjectile>> POLLINATOR_GRENADE =
            ENTITY_TYPES.register("pollinator_grenade",
                    () -> EntityType.Builder.<PollinatorGrenadeProjectile>m_20704_(PollinatorGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("pollinator_grenade"));

    /**
     * Copies SWARM_BEE's builder exactly (CREATURE, 0.7F, 0.6F, 8) under a different name. They
     * remain distinct types, and each needs its own event.put.
     */
    public static final RegistryObject<EntityType<PollinatorBee>> POLLINATOR_BEE =
            ENTITY_TYPES.register("pollinator_bee",
                    () -> EntityType.Builder.<PollinatorBee>m_20704_(PollinatorBee::new, MobCategory.CREATURE)
                            .m_20699_(0.7F, 0.6F).m_20702_(8)
                            .m_20712_("pollinator_bee"));

    /**
     * 0.25F, 6, 10, stored as myspellsaddon:sunburst_grenade.
     */
    public static final RegistryObject<EntityType<SunburstGrenadeProjectile>> SUNBURST_GRENADE =
            ENTITY_TYPES.register("sunburst_grenade",
                    () -> EntityType.Builder.<SunburstGrenadeProjectile>m_20704_(SunburstGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("sunburst_grenade"));

    /**
     * Keeps the 0.25F pair and 10 but uses 8 for m_20702_, like SQUALL_GRENADE.
     */
    public static final RegistryObject<EntityType<LaserPodGrenadeProjectile>> LASER_POD_GRENADE =
            ENTITY_TYPES.register("laser_pod_grenade",
                    () -> EntityType.Builder.<LaserPodGrenadeProjectile>m_20704_(LaserPodGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10)
                            .m_20712_("laser_pod_grenade"));

    /**
     * 0.25F, 6, 10. NEEDLE_PELLET below has its own, smaller settings.
     */
    public static final RegistryObject<EntityType<NeedlePodGrenadeProjectile>> NEEDLE_POD_GRENADE =
            ENTITY_TYPES.register("needle_pod_grenade",
                    () -> EntityType.Builder.<NeedlePodGrenadeProjectile>m_20704_(NeedlePodGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("needle_pod_grenade"));

    /**
     * 0.15F, 8, 4, the same as SCATTER_ANCHOR_SHARD.
     */
    public static final RegistryObject<EntityType<NeedlePelletProjectile>> NEEDLE_PELLET =
            ENTITY_TYPES.register("needle_pellet",
                    () -> EntityType.Builder.<NeedlePelletProjectile>m_20704_(NeedlePelletProjectile::new, MobCategory.MISC)
                            .m_20699_(0.15F, 0.15F).m_20702_(8).m_20717_(4)
                            .m_20712_("needle_pellet"));

    /**
     * 0.25F, 6, 10, the common grenade settings.
     */
    public static final RegistryObject<EntityType<SeedBarrageGrenadeProjectile>> SEED_BARRAGE_GRENADE =
            ENTITY_TYPES.register("seed_barrage_grenade",
                    () -> EntityType.Builder.<SeedBarrageGrenadeProjectile>m_20704_(SeedBarrageGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("seed_barrage_grenade"));

    /**
     * 0.2F, 8, 4, matching PIRANHA_SUB.
     */
    public static final RegistryObject<EntityType<HomingSeedProjectile>> HOMING_SEED =
            ENTITY_TYPES.register("homing_seed",
                    () -> EntityType.Builder.<HomingSeedProjectile>m_20704_(HomingSeedProjectile::new, MobCategory.MISC)
                            .m_20699_(0.2F, 0.2F).m_20702_(8).m_20717_(4)
                            .m_20712_("homing_seed"));

    /**
     * 0.25F pair with 8 and 10, as with LASER_POD_GRENADE.
     */
    public static final RegistryObject<EntityType<CoreGrenadeProjectile>> CORE_GRENADE =
            ENTITY_TYPES.register("core_grenade",
                    () -> EntityType.Builder.<CoreGrenadeProjectile>m_20704_(CoreGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10)
                            .m_20712_("core_grenade"));

    /**
     * 0.25F, 6, 10. TWIN_SENTRY_GRENADE and GATLING_SENTRY_GRENADE repeat these numbers.
     */
    public static final RegistryObject<EntityType<SentryGrenadeProjectile>> SENTRY_GRENADE =
            ENTITY_TYPES.register("sentry_grenade",
                    () -> EntityType.Builder.<SentryGrenadeProjectile>m_20704_(SentryGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("sentry_grenade"));

    /**
     * Same settings as SENTRY_GRENADE, under its own id.
     */
    public static final RegistryObject<EntityType<TwinSentryGrenadeProjectile>> TWIN_SENTRY_GRENADE =
            ENTITY_TYPES.register("twin_sentry_grenade",
                    () -> EntityType.Builder.<TwinSentryGrenadeProjectile>m_20704_(TwinSentryGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("twin_sentry_grenade"));

    /**
     * Same settings as SENTRY_GRENADE, under its own id.
     */
    public static final RegistryObject<EntityType<GatlingSentryGrenadeProjectile>> GATLING_SENTRY_GRENADE =
            ENTITY_TYPES.register("gatling_sentry_grenade",
                    () -> EntityType.Builder.<GatlingSentryGrenadeProjectile>m_20704_(GatlingSentryGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("gatling_sentry_grenade"));

    /**
     * Of the living types it has the tallest pair, 0.6F by 1.2F, with 8 for m_20702_. Without an
     * m_20717_ call that setting stays at the builder's initial value. Its attributes come from
     * the first event.put in registerAttributes.
     */
    public static final RegistryObject<EntityType<SentryMob>> SENTRY_MOB =
            ENTITY_TYPES.register("sentry_mob",
                    () -> EntityType.Builder.<SentryMob>m_20704_(SentryMob::new, MobCategory.CREATURE)
                            .m_20699_(0.6F, 1.2F).m_20702_(8)
                            .m_20712_("sentry_mob"));

    /**
     * 0.25F, 6, 10, stored as myspellsaddon:lightning_bloom_grenade.
     */
    public static final RegistryObject<EntityType<LightningBloomGrenadeProjectile>> LIGHTNING_BLOOM_GRENADE =
            ENTITY_TYPES.register("lightning_bloom_grenade",
                    () -> EntityType.Builder.<LightningBloomGrenadeProjectile>m_20704_(LightningBloomGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("lightning_bloom_grenade"));

    /**
     * 0.25F, 6, 10. Every block from here through TIME_GRENADE uses these values.
     */
    public static final RegistryObject<EntityType<StormSeedGrenadeProjectile>> STORM_SEED_GRENADE =
            ENTITY_TYPES.register("storm_seed_grenade",
                    () -> EntityType.Builder.<StormSeedGrenadeProjectile>m_20704_(StormSeedGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("storm_seed_grenade"));

    /**
     * 0.25F, 6, 10, the common grenade settings.
     */
    public static final RegistryObject<EntityType<WasteGrenadeProjectile>> WASTE_GRENADE =
            ENTITY_TYPES.register("waste_grenade",
                    () -> EntityType.Builder.<WasteGrenadeProjectile>m_20704_(WasteGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("waste_grenade"));

    /**
     * 0.25F, 6, 10, the common grenade settings.
     */
    public static final RegistryObject<EntityType<BatGrenadeProjectile>> BAT_GRENADE =
            ENTITY_TYPES.register("bat_grenade",
                    () -> EntityType.Builder.<BatGrenadeProjectile>m_20704_(BatGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("bat_grenade"));

    /**
     * 0.25F, 6, 10, the common grenade settings.
     */
    public static final RegistryObject<EntityType<DrunkenGrenadeProjectile>> DRUNKEN_GRENADE =
            ENTITY_TYPES.register("drunken_grenade",
                    () -> EntityType.Builder.<DrunkenGrenadeProjectile>m_20704_(DrunkenGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("drunken_grenade"));

    /**
     * The field and class are written ZIGZAG and ZigZag, while the registry name "zigzag_grenade"
     * has no underscore between the two parts. The id follows the registry string:
     * myspellsaddon:zigzag_grenade.
     */
    public static final RegistryObject<EntityType<ZigZagGrenadeProjectile>> ZIGZAG_GRENADE =
            ENTITY_TYPES.register("zigzag_grenade",
                    () -> EntityType.Builder.<ZigZagGrenadeProjectile>m_20704_(ZigZagGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("zigzag_grenade"));

    /**
     * 0.25F, 6, 10, the common grenade settings.
     */
    public static final RegistryObject<EntityType<SerpentGrenadeProjectile>> SERPENT_GRENADE =
            ENTITY_TYPES.register("serpent_grenade",
                    () -> EntityType.Builder.<SerpentGrenadeProjectile>m_20704_(SerpentGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("serpent_grenade"));

    /**
     * 0.25F, 6, 10, the common grenade settings.
     */
    public static final RegistryObject<EntityType<CorkscrewGrenadeProjectile>> CORKSCREW_GRENADE =
            ENTITY_TYPES.register("corkscrew_grenade",
                    () -> EntityType.Builder.<CorkscrewGrenadeProjectile>m_20704_(CorkscrewGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("corkscrew_grenade"));

    /**
     * 0.25F, 6, 10. "spiral_grenade" and "spiral_barrage_grenade" are separate names, so the two
     * ids differ.
     */
    public static final RegistryObject<EntityType<SpiralGrenadeProjectile>> SPIRAL_GRENADE =
            ENTITY_TYPES.register("spiral_grenade",
                    () -> EntityType.Builder.<SpiralGrenadeProjectile>m_20704_(SpiralGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("spiral_grenade"));

    /**
     * The registry name "yoyo_grenade" has no separator, although the class is
     * YoYoGrenadeProjectile; the saved id uses the registry string.
     */
    public static final RegistryObject<EntityType<YoYoGrenadeProjectile>> YOYO_GRENADE =
            ENTITY_TYPES.register("yoyo_grenade",
                    () -> EntityType.Builder.<YoYoGrenadeProjectile>m_20704_(YoYoGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("yoyo_grenade"));

    /**
     * 0.25F, 6, 10, the common grenade settings.
     */
    public static final RegistryObject<EntityType<PendulumGrenadeProjectile>> PENDULUM_GRENADE =
            ENTITY_TYPES.register("pendulum_grenade",
                    () -> EntityType.Builder.<PendulumGrenadeProjectile>m_20704_(PendulumGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("pendulum_grenade"));

    /**
     * 0.25F, 6, 10, the common grenade settings.
     */
    public static final RegistryObject<EntityType<WhiplashGrenadeProjectile>> WHIPLASH_GRENADE =
            ENTITY_TYPES.register("whiplash_grenade",
                    () -> EntityType.Builder.<WhiplashGrenadeProjectile>m_20704_(WhiplashGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("whiplash_grenade"));

    /**
     * The registry name "wind_up_grenade" separates the words with underscores, matching the field
     * WIND_UP_GRENADE.
     */
    public static final RegistryObject<EntityType<WindUpGrenadeProjectile>> WIND_UP_GRENADE =
            ENTITY_TYPES.register("wind_up_grenade",
                    () -> EntityType.Builder.<WindUpGrenadeProjectile>m_20704_(WindUpGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("wind_up_grenade"));

    /**
     * 0.25F, 6, 10, the common grenade settings.
     */
    public static final RegistryObject<EntityType<ClockworkGrenadeProjectile>> CLOCKWORK_GRENADE =
            ENTITY_TYPES.register("clockwork_grenade",
                    () -> EntityType.Builder.<ClockworkGrenadeProjectile>m_20704_(ClockworkGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("clockwork_grenade"));

    /**
     * 0.25F, 6, 10. This is the last block of the run that started at STORM_SEED_GRENADE.
     */
    public static final RegistryObject<EntityType<TimeGrenadeProjectile>> TIME_GRENADE =
            ENTITY_TYPES.register("time_grenade",
                    () -> EntityType.Builder.<TimeGrenadeProjectile>m_20704_(TimeGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("time_grenade"));

    /**
     * 0.25F pair with 8 and 5. SLINGSHOT_GRENADE uses the same three values.
     */
    public static final RegistryObject<EntityType<RailgunGrenadeProjectile>> RAILGUN_GRENADE =
            ENTITY_TYPES.register("railgun_grenade",
                    () -> EntityType.Builder.<RailgunGrenadeProjectile>m_20704_(RailgunGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(5)
                            .m_20712_("railgun_grenade"));

    /**
     * 0.25F, 6, 10. "roulette_grenade" is distinct from "crafted_roulette" registered later.
     */
    public static final RegistryObject<EntityType<RouletteGrenadeProjectile>> ROULETTE_GRENADE =
            ENTITY_TYPES.register("roulette_grenade",
                    () -> EntityType.Builder.<RouletteGrenadeProjectile>m_20704_(RouletteGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("roulette_grenade"));

    /**
     * 0.25F, 6, 10, the common grenade settings.
     */
    public static final RegistryObject<EntityType<HopperGrenadeProjectile>> HOPPER_GRENADE =
            ENTITY_TYPES.register("hopper_grenade",
                    () -> EntityType.Builder.<HopperGrenadeProjectile>m_20704_(HopperGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("hopper_grenade"));

    /**
     * 0.25F, 6, 10. "orbit_grenade" is distinct from "crafted_orbit" and
     * "black_hole_orbit_grenade".
     */
    public static final RegistryObject<EntityType<OrbitGrenadeProjectile>> ORBIT_GRENADE =
            ENTITY_TYPES.register("orbit_grenade",
                    () -> EntityType.Builder.<OrbitGrenadeProjectile>m_20704_(OrbitGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("orbit_grenade"));

    /**
     * 0.25F, 8, 5, the same as RAILGUN_GRENADE.
     */
    public static final RegistryObject<EntityType<SlingshotGrenadeProjectile>> SLINGSHOT_GRENADE =
            ENTITY_TYPES.register("slingshot_grenade",
                    () -> EntityType.Builder.<SlingshotGrenadeProjectile>m_20704_(SlingshotGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(5)
                            .m_20712_("slingshot_grenade"));

    /**
     * 0.25F, 6, 10, the common grenade settings.
     */
    public static final RegistryObject<EntityType<DiceRollGrenadeProjectile>> DICE_ROLL_GRENADE =
            ENTITY_TYPES.register("dice_roll_grenade",
                    () -> EntityType.Builder.<DiceRollGrenadeProjectile>m_20704_(DiceRollGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("dice_roll_grenade"));

    /**
     * 0.25F, 6, 10, the common grenade settings.
     */
    public static final RegistryObject<EntityType<KaleidoscopeGrenadeProjectile>> KALEIDOSCOPE_GRENADE =
            ENTITY_TYPES.register("kaleidoscope_grenade",
                    () -> EntityType.Builder.<KaleidoscopeGrenadeProjectile>m_20704_(KaleidoscopeGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("kaleidoscope_grenade"));

    /**
     * 0.25F pair with 8 and 10, like LASER_POD_GRENADE and CORE_GRENADE.
     */
    public static final RegistryObject<EntityType<ConstellationGrenadeProjectile>> CONSTELLATION_GRENADE =
            ENTITY_TYPES.register("constellation_grenade",
                    () -> EntityType.Builder.<ConstellationGrenadeProjectile>m_20704_(ConstellationGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10)
                            .m_20712_("constellation_grenade"));

    /**
     * 0.25F, 6, 10. BLACK_HOLE_ORBIT_PELLET below uses a smaller pair and different int settings.
     */
    public static final RegistryObject<EntityType<BlackHoleOrbitGrenadeProjectile>> BLACK_HOLE_ORBIT_GRENADE =
            ENTITY_TYPES.register("black_hole_orbit_grenade",
                    () -> EntityType.Builder.<BlackHoleOrbitGrenadeProjectile>m_20704_(BlackHoleOrbitGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(10)
                            .m_20712_("black_hole_orbit_grenade"));

    /**
     * 0.2F pair with 8 and 3, the combination that NEEDLE_WEAVER_STRAND and many later crafted
     * entries share.
     */
    public static final RegistryObject<EntityType<BlackHoleOrbitPelletProjectile>> BLACK_HOLE_ORBIT_PELLET =
            ENTITY_TYPES.register("black_hole_orbit_pellet",
                    () -> EntityType.Builder.<BlackHoleOrbitPelletProjectile>m_20704_(BlackHoleOrbitPelletProjectile::new, MobCategory.MISC)
                            .m_20699_(0.2F, 0.2F).m_20702_(8).m_20717_(3)
                            .m_20712_("black_hole_orbit_pellet"));

    /**
     * 0.25F, 8, 10, the same as CONSTELLATION_GRENADE.
     */
    public static final RegistryObject<EntityType<ThreadGrenadeProjectile>> THREAD_GRENADE =
            ENTITY_TYPES.register("thread_grenade",
                    () -> EntityType.Builder.<ThreadGrenadeProjectile>m_20704_(ThreadGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10)
                            .m_20712_("thread_grenade"));

    /**
     * 0.2F, 8, 3, the same as BLACK_HOLE_ORBIT_PELLET.
     */
    public static final RegistryObject<EntityType<NeedleWeaverStrandProjectile>> NEEDLE_WEAVER_STRAND =
            ENTITY_TYPES.register("needle_weaver_strand",
                    () -> EntityType.Builder.<NeedleWeaverStrandProjectile>m_20704_(NeedleWeaverStrandProjectile::new, MobCategory.MISC)
                            .m_20699_(0.2F, 0.2F).m_20702_(8).m_20717_(3)
                            .m_20712_("needle_weaver_strand"));

    /**
     * 0.25F, 8, 5. HELIX_STORM_GRENADE repeats these values.
     */
    public static final RegistryObject<EntityType<DnaGrenadeProjectile>> DNA_GRENADE =
            ENTITY_TYPES.register("dna_grenade",
                    () -> EntityType.Builder.<DnaGrenadeProjectile>m_20704_(DnaGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(5)
                            .m_20712_("dna_grenade"));

    /**
     * 0.15F, 8, 3, the combination first used by BOOMERANG_SHARD.
     */
    public static final RegistryObject<EntityType<DnaOrbiterProjectile>> DNA_ORBITER =
            ENTITY_TYPES.register("dna_orbiter",
                    () -> EntityType.Builder.<DnaOrbiterProjectile>m_20704_(DnaOrbiterProjectile::new, MobCategory.MISC)
                            .m_20699_(0.15F, 0.15F).m_20702_(8).m_20717_(3)
                            .m_20712_("dna_orbiter"));

    /**
     * 0.25F, 8, 5, identical to DNA_GRENADE.
     */
    public static final RegistryObject<EntityType<HelixStormGrenadeProjectile>> HELIX_STORM_GRENADE =
            ENTITY_TYPES.register("helix_storm_grenade",
                    () -> EntityType.Builder.<HelixStormGrenadeProjectile>m_20704_(HelixStormGrenadeProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(5)
                            .m_20712_("helix_storm_grenade"));

    /**
     * 0.15F, 8, 3, identical to DNA_ORBITER.
     */
    public static final RegistryObject<EntityType<HelixStrandProjectile>> HELIX_STRAND =
            ENTITY_TYPES.register("helix_strand",
                    () -> EntityType.Builder.<HelixStrandProjectile>m_20704_(HelixStrandProjectile::new, MobCategory.MISC)
                            .m_20699_(0.15F, 0.15F).m_20702_(8).m_20717_(3)
                            .m_20712_("helix_strand"));

    /**
     * From this entry to the end of the class, m_20702_ is always 8 or 10. This one uses the 0.25F
     * pair with 8 and 10.
     */
    public static final RegistryObject<EntityType<CraftedImpactProjectile>> CRAFTED_IMPACT =
            ENTITY_TYPES.register("crafted_impact",
                    () -> EntityType.Builder.<CraftedImpactProjectile>m_20704_(CraftedImpactProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10)
                            .m_20712_("crafted_impact"));

    /**
     * 0.5F pair, twice the 0.25F used by most blocks around it, with 8 and 10.
     */
    public static final RegistryObject<EntityType<CraftedBlockBoltProjectile>> CRAFTED_BLOCK_BOLT =
            ENTITY_TYPES.register("crafted_block_bolt",
                    () -> EntityType.Builder.<CraftedBlockBoltProjectile>m_20704_(CraftedBlockBoltProjectile::new, MobCategory.MISC)
                            .m_20699_(0.5F, 0.5F).m_20702_(8).m_20717_(10)
                            .m_20712_("crafted_block_bolt"));

    /**
     * 0.6F pair with 10 and 3. CRAFTED_BOUNCING_MODEL repeats these exact values.
     */
    public static final RegistryObject<EntityType<CraftedModelProjectile>> CRAFTED_MODEL =
            ENTITY_TYPES.register("crafted_model",
                    () -> EntityType.Builder.<CraftedModelProjectile>m_20704_(CraftedModelProjectile::new, MobCategory.MISC)
                            .m_20699_(0.6F, 0.6F).m_20702_(10).m_20717_(3)
                            .m_20712_("crafted_model"));

    /**
     * The only entry that uses 1 for m_20717_; it pairs 0.5F with 10 for m_20702_.
     */
    public static final RegistryObject<EntityType<SpellVisualProp>> SPELL_VISUAL_PROP =
            ENTITY_TYPES.register("spell_visual_prop",
                    () -> EntityType.Builder.<SpellVisualProp>m_20704_(SpellVisualProp::new, MobCategory.MISC)
                            .m_20699_(0.5F, 0.5F).m_20702_(10).m_20717_(1)
                            .m_20712_("spell_visual_prop"));

    /**
     * 0.25F, 8, 10. CRAFTED_SPLIT_SUB below narrows the pair and lowers m_20717_.
     */
    public static final RegistryObject<EntityType<CraftedSplitProjectile>> CRAFTED_SPLIT =
            ENTITY_TYPES.register("crafted_split",
                    () -> EntityType.Builder.<CraftedSplitProjectile>m_20704_(CraftedSplitProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10)
                            .m_20712_("crafted_split"));

    /**
     * 0.2F pair with 8 and 5. Besides the pair, it differs from CRAFTED_SPLIT only in m_20717_ (5
     * against 10).
     */
    public static final RegistryObject<EntityType<CraftedSplitSubProjectile>> CRAFTED_SPLIT_SUB =
            ENTITY_TYPES.register("crafted_split_sub",
                    () -> EntityType.Builder.<CraftedSplitSubProjectile>m_20704_(CraftedSplitSubProjectile::new, MobCategory.MISC)
                            .m_20699_(0.2F, 0.2F).m_20702_(8).m_20717_(5)
                            .m_20712_("crafted_split_sub"));

    /**
     * 0.25F, 8, 5, the combination used by RAILGUN_GRENADE and DNA_GRENADE.
     */
    public static final RegistryObject<EntityType<CraftedHomingProjectile>> CRAFTED_HOMING =
            ENTITY_TYPES.register("crafted_homing",
                    () -> EntityType.Builder.<CraftedHomingProjectile>m_20704_(CraftedHomingProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(5)
                            .m_20712_("crafted_homing"));

    /**
     * 0.25F, 8, 10, the usual values among the crafted entries.
     */
    public static final RegistryObject<EntityType<CraftedChainPulseProjectile>> CRAFTED_CHAIN_PULSE =
            ENTITY_TYPES.register("crafted_chain_pulse",
                    () -> EntityType.Builder.<CraftedChainPulseProjectile>m_20704_(CraftedChainPulseProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10)
                            .m_20712_("crafted_chain_pulse"));

    /**
     * 0.25F, 8, 10. "crafted_sticky" and "sticky_grenade" are different names, so their ids
     * differ.
     */
    public static final RegistryObject<EntityType<CraftedStickyProjectile>> CRAFTED_STICKY =
            ENTITY_TYPES.register("crafted_sticky",
                    () -> EntityType.Builder.<CraftedStickyProjectile>m_20704_(CraftedStickyProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10)
                            .m_20712_("crafted_sticky"));

    /**
     * 0.25F, 8, 10. CRAFTED_BOUNCING_MODEL next uses the larger model settings instead.
     */
    public static final RegistryObject<EntityType<CraftedBouncingProjectile>> CRAFTED_BOUNCING =
            ENTITY_TYPES.register("crafted_bouncing",
                    () -> EntityType.Builder.<CraftedBouncingProjectile>m_20704_(CraftedBouncingProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10)
                            .m_20712_("crafted_bouncing"));

    /**
     * 0.6F, 10, 3, exactly as CRAFTED_MODEL.
     */
    public static final RegistryObject<EntityType<CraftedBouncingModelProjectile>> CRAFTED_BOUNCING_MODEL =
            ENTITY_TYPES.register("crafted_bouncing_model",
                    () -> EntityType.Builder.<CraftedBouncingModelProjectile>m_20704_(CraftedBouncingModelProjectile::new, MobCategory.MISC)
                            .m_20699_(0.6F, 0.6F).m_20702_(10).m_20717_(3)
                            .m_20712_("crafted_bouncing_model"));

    /**
     * 0.25F, 8, 10, the usual crafted values.
     */
    public static final RegistryObject<EntityType<CraftedCloudProjectile>> CRAFTED_CLOUD =
            ENTITY_TYPES.register("crafted_cloud",
                    () -> EntityType.Builder.<CraftedCloudProjectile>m_20704_(CraftedCloudProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10)
                            .m_20712_("crafted_cloud"));

    /**
     * 0.2F, 8, 3, the same as BLACK_HOLE_ORBIT_PELLET.
     */
    public static final RegistryObject<EntityType<CraftedBoltProjectile>> CRAFTED_BOLT =
            ENTITY_TYPES.register("crafted_bolt",
                    () -> EntityType.Builder.<CraftedBoltProjectile>m_20704_(CraftedBoltProjectile::new, MobCategory.MISC)
                            .m_20699_(0.2F, 0.2F).m_20702_(8).m_20717_(3)
                            .m_20712_("crafted_bolt"));

    /**
     * 0.25F, 8, 10, the usual crafted values.
     */
    public static final RegistryObject<EntityType<CraftedBarrageProjectile>> CRAFTED_BARRAGE =
            ENTITY_TYPES.register("crafted_barrage",
                    () -> EntityType.Builder.<CraftedBarrageProjectile>m_20704_(CraftedBarrageProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10)
                            .m_20712_("crafted_barrage"));
    /**
     * 0.25F, 8, 10, the usual crafted values.
     */
    public static final RegistryObject<EntityType<CraftedTrapProjectile>> CRAFTED_TRAP =
            ENTITY_TYPES.register("crafted_trap",
                    () -> EntityType.Builder.<CraftedTrapProjectile>m_20704_(CraftedTrapProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10)
                            .m_20712_("crafted_trap"));

    /**
     * 0.25F, 8, 10. "crafted_chain" and "crafted_chain_pulse" are separate names.
     */
    public static final RegistryObject<EntityType<CraftedChainProjectile>> CRAFTED_CHAIN =
            ENTITY_TYPES.register("crafted_chain",
                    () -> EntityType.Builder.<CraftedChainProjectile>m_20704_(CraftedChainProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10)
                            .m_20712_("crafted_chain"));
    /**
     * 0.25F, 8, 5. It has a lower m_20717_ than most crafted entries, like CRAFTED_HOMING.
     */
    public static final RegistryObject<EntityType<CraftedBoomerangProjectile>> CRAFTED_BOOMERANG =
            ENTITY_TYPES.register("crafted_boomerang",
                    () -> EntityType.Builder.<CraftedBoomerangProjectile>m_20704_(CraftedBoomerangProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(5)
                            .m_20712_("crafted_boomerang"));
    /**
     * 0.25F, 8, 10, the usual crafted values.
     */
    public static final RegistryObject<EntityType<CraftedTrajectoryProjectile>> CRAFTED_TRAJECTORY =
            ENTITY_TYPES.register("crafted_trajectory",
                    () -> EntityType.Builder.<CraftedTrajectoryProjectile>m_20704_(CraftedTrajectoryProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10)
                            .m_20712_("crafted_trajectory"));
    /**
     * 0.25F, 8, 10, the usual crafted values.
     */
    public static final RegistryObject<EntityType<CraftedVortexProjectile>> CRAFTED_VORTEX =
            ENTITY_TYPES.register("crafted_vortex",
                    () -> EntityType.Builder.<CraftedVortexProjectile>m_20704_(CraftedVortexProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10)
                            .m_20712_("crafted_vortex"));
    /**
     * 0.25F, 8, 10. "crafted_shockwave" does not clash with "shockwave_grenade".
     */
    public static final RegistryObject<EntityType<CraftedShockwaveProjectile>> CRAFTED_SHOCKWAVE =
            ENTITY_TYPES.register("crafted_shockwave",
                    () -> EntityType.Builder.<CraftedShockwaveProjectile>m_20704_(CraftedShockwaveProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10)
                            .m_20712_("crafted_shockwave"));
    /**
     * 0.25F, 8, 10, the usual crafted values.
     */
    public static final RegistryObject<EntityType<CraftedTurretProjectile>> CRAFTED_TURRET =
            ENTITY_TYPES.register("crafted_turret",
                    () -> EntityType.Builder.<CraftedTurretProjectile>m_20704_(CraftedTurretProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10)
                            .m_20712_("crafted_turret"));
    /**
     * 0.25F, 8, 10, the usual crafted values.
     */
    public static final RegistryObject<EntityType<CraftedZoneProjectile>> CRAFTED_ZONE =
            ENTITY_TYPES.register("crafted_zone",
                    () -> EntityType.Builder.<CraftedZoneProjectile>m_20704_(CraftedZoneProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10)
                            .m_20712_("crafted_zone"));
    /**
     * 0.25F, 8, 10, matching LASER_POD_GRENADE under a different name.
     */
    public static final RegistryObject<EntityType<CraftedLaserPodProjectile>> CRAFTED_LASER_POD =
            ENTITY_TYPES.register("crafted_laser_pod",
                    () -> EntityType.Builder.<CraftedLaserPodProjectile>m_20704_(CraftedLaserPodProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10)
                            .m_20712_("crafted_laser_pod"));
    /**
     * 0.25F, 8, 10, the usual crafted values.
     */
    public static final RegistryObject<EntityType<CraftedSnareProjectile>> CRAFTED_SNARE =
            ENTITY_TYPES.register("crafted_snare",
                    () -> EntityType.Builder.<CraftedSnareProjectile>m_20704_(CraftedSnareProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10)
                            .m_20712_("crafted_snare"));
    /**
     * 0.25F, 8, 10, stored as myspellsaddon:crafted_roulette.
     */
    public static final RegistryObject<EntityType<CraftedRouletteProjectile>> CRAFTED_ROULETTE =
            ENTITY_TYPES.register("crafted_roulette",
                    () -> EntityType.Builder.<CraftedRouletteProjectile>m_20704_(CraftedRouletteProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10)
                            .m_20712_("crafted_roulette"));
    /**
     * 0.25F pair with 8 but only 3 for m_20717_, unlike the 10 of its neighbours.
     */
    public static final RegistryObject<EntityType<CraftedOrbitProjectile>> CRAFTED_ORBIT =
            ENTITY_TYPES.register("crafted_orbit",
                    () -> EntityType.Builder.<CraftedOrbitProjectile>m_20704_(CraftedOrbitProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(3)
                            .m_20712_("crafted_orbit"));
    /**
     * 0.25F, 8, 10, the usual crafted values.
     */
    public static final RegistryObject<EntityType<CraftedAuraProjectile>> CRAFTED_AURA =
            ENTITY_TYPES.register("crafted_aura",
                    () -> EntityType.Builder.<CraftedAuraProjectile>m_20704_(CraftedAuraProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10)
                            .m_20712_("crafted_aura"));

    /**
     * 0.5F pair with 10 and 3, a larger size than the surrounding crafted entries.
     */
    public static final RegistryObject<EntityType<CraftedStrikeCarrierProjectile>> CRAFTED_STRIKE_CARRIER =
            ENTITY_TYPES.register("crafted_strike_carrier",
                    () -> EntityType.Builder.<CraftedStrikeCarrierProjectile>m_20704_(CraftedStrikeCarrierProjectile::new, MobCategory.MISC)
                            .m_20699_(0.5F, 0.5F).m_20702_(10).m_20717_(3)
                            .m_20712_("crafted_strike_carrier"));
    /**
     * 0.15F, 8, 3, the smallest settings in the crafted group.
     */
    public static final RegistryObject<EntityType<CraftedSparkProjectile>> CRAFTED_SPARK =
            ENTITY_TYPES.register("crafted_spark",
                    () -> EntityType.Builder.<CraftedSparkProjectile>m_20704_(CraftedSparkProjectile::new, MobCategory.MISC)
                            .m_20699_(0.15F, 0.15F).m_20702_(8).m_20717_(3)
                            .m_20712_("crafted_spark"));
    /**
     * 0.25F, 8, 5, the same as CRAFTED_HOMING.
     */
    public static final RegistryObject<EntityType<CraftedMagmaOrbProjectile>> CRAFTED_MAGMA_ORB =
            ENTITY_TYPES.register("crafted_magma_orb",
                    () -> EntityType.Builder.<CraftedMagmaOrbProjectile>m_20704_(CraftedMagmaOrbProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(5)
                            .m_20712_("crafted_magma_orb"));
    /**
     * 0.2F, 8, 3, the same as CRAFTED_BOLT.
     */
    public static final RegistryObject<EntityType<CraftedHelixProjectile>> CRAFTED_HELIX =
            ENTITY_TYPES.register("crafted_helix",
                    () -> EntityType.Builder.<CraftedHelixProjectile>m_20704_(CraftedHelixProjectile::new, MobCategory.MISC)
                            .m_20699_(0.2F, 0.2F).m_20702_(8).m_20717_(3)
                            .m_20712_("crafted_helix"));
    /**
     * The only 0.3F pair with 8 and 3; the other 0.3F entries use 6/5 or 10/5.
     */
    public static final RegistryObject<EntityType<CraftedTsunamiProjectile>> CRAFTED_TSUNAMI =
            ENTITY_TYPES.register("crafted_tsunami",
                    () -> EntityType.Builder.<CraftedTsunamiProjectile>m_20704_(CraftedTsunamiProjectile::new, MobCategory.MISC)
                            .m_20699_(0.3F, 0.3F).m_20702_(8).m_20717_(3)
                            .m_20712_("crafted_tsunami"));
    /**
     * The only 0.35F pair in the class, with 8 and 3.
     */
    public static final RegistryObject<EntityType<CraftedSlotReelProjectile>> CRAFTED_SLOT_REEL =
            ENTITY_TYPES.register("crafted_slot_reel",
                    () -> EntityType.Builder.<CraftedSlotReelProjectile>m_20704_(CraftedSlotReelProjectile::new, MobCategory.MISC)
                            .m_20699_(0.35F, 0.35F).m_20702_(8).m_20717_(3)
                            .m_20712_("crafted_slot_reel"));
    /**
     * 0.25F pair with 8 and 3, the same values as CRAFTED_ORBIT.
     */
    public static final RegistryObject<EntityType<CraftedStarfallProjectile>> CRAFTED_STARFALL =
            ENTITY_TYPES.register("crafted_starfall",
                    () -> EntityType.Builder.<CraftedStarfallProjectile>m_20704_(CraftedStarfallProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(3)
                            .m_20712_("crafted_starfall"));
    /**
     * 0.2F, 8, 3. The class is CraftedStarBolt and the name is "crafted_star_bolt".
     */
    public static final RegistryObject<EntityType<CraftedStarBolt>> CRAFTED_STAR_BOLT =
            ENTITY_TYPES.register("crafted_star_bolt",
                    () -> EntityType.Builder.<CraftedStarBolt>m_20704_(CraftedStarBolt::new, MobCategory.MISC)
                            .m_20699_(0.2F, 0.2F).m_20702_(8).m_20717_(3)
                            .m_20712_("crafted_star_bolt"));
    /**
     * 0.2F, 8, 3, the same as CRAFTED_STAR_BOLT.
     */
    public static final RegistryObject<EntityType<CraftedFracturePointProjectile>> CRAFTED_FRACTURE_POINT =
            ENTITY_TYPES.register("crafted_fracture_point",
                    () -> EntityType.Builder.<CraftedFracturePointProjectile>m_20704_(CraftedFracturePointProjectile::new, MobCategory.MISC)
                            .m_20699_(0.2F, 0.2F).m_20702_(8).m_20717_(3)
                            .m_20712_("crafted_fracture_point"));
    /**
     * 0.2F, 8, 3. CRAFTED_ROOT_EXTRA_BULLET next uses a smaller pair.
     */
    public static final RegistryObject<EntityType<CraftedComplexRootProjectile>> CRAFTED_COMPLEX_ROOT =
            ENTITY_TYPES.register("crafted_complex_root",
                    () -> EntityType.Builder.<CraftedComplexRootProjectile>m_20704_(CraftedComplexRootProjectile::new, MobCategory.MISC)
                            .m_20699_(0.2F, 0.2F).m_20702_(8).m_20717_(3)
                            .m_20712_("crafted_complex_root"));
    /**
     * 0.15F, 8, 3, the same as CRAFTED_SPARK.
     */
    public static final RegistryObject<EntityType<CraftedRootExtraBullet>> CRAFTED_ROOT_EXTRA_BULLET =
            ENTITY_TYPES.register("crafted_root_extra_bullet",
                    () -> EntityType.Builder.<CraftedRootExtraBullet>m_20704_(CraftedRootExtraBullet::new, MobCategory.MISC)
                            .m_20699_(0.15F, 0.15F).m_20702_(8).m_20717_(3)
                            .m_20712_("crafted_root_extra_bullet"));
    /**
     * 0.3F pair with 10 and 5, a combination no other entry uses.
     */
    public static final RegistryObject<EntityType<CraftedTetherNode>> CRAFTED_TETHER_NODE =
            ENTITY_TYPES.register("crafted_tether_node",
                    () -> EntityType.Builder.<CraftedTetherNode>m_20704_(CraftedTetherNode::new, MobCategory.MISC)
                            .m_20699_(0.3F, 0.3F).m_20702_(10).m_20717_(5)
                            .m_20712_("crafted_tether_node"));
    /**
     * 0.25F, 8, 5, the same as CRAFTED_MAGMA_ORB.
     */
    public static final RegistryObject<EntityType<CraftedIceSpearProjectile>> CRAFTED_ICE_SPEAR =
            ENTITY_TYPES.register("crafted_ice_spear",
                    () -> EntityType.Builder.<CraftedIceSpearProjectile>m_20704_(CraftedIceSpearProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(5)
                            .m_20712_("crafted_ice_spear"));
    /**
     * 0.25F, 8, 10, the usual crafted values.
     */
    public static final RegistryObject<EntityType<CraftedWinterOrbProjectile>> CRAFTED_WINTER_ORB =
            ENTITY_TYPES.register("crafted_winter_orb",
                    () -> EntityType.Builder.<CraftedWinterOrbProjectile>m_20704_(CraftedWinterOrbProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10)
                            .m_20712_("crafted_winter_orb"));
    /**
     * 0.25F, 8, 10, the usual crafted values.
     */
    public static final RegistryObject<EntityType<CraftedBrandProjectile>> CRAFTED_BRAND =
            ENTITY_TYPES.register("crafted_brand",
                    () -> EntityType.Builder.<CraftedBrandProjectile>m_20704_(CraftedBrandProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10)
                            .m_20712_("crafted_brand"));
    /**
     * 0.2F, 8, 3. CRAFTED_TIDAL_WAVE next repeats it.
     */
    public static final RegistryObject<EntityType<CraftedWaveBounceProjectile>> CRAFTED_WAVE_BOUNCE =
            ENTITY_TYPES.register("crafted_wave_bounce",
                    () -> EntityType.Builder.<CraftedWaveBounceProjectile>m_20704_(CraftedWaveBounceProjectile::new, MobCategory.MISC)
                            .m_20699_(0.2F, 0.2F).m_20702_(8).m_20717_(3)
                            .m_20712_("crafted_wave_bounce"));
    /**
     * 0.2F, 8, 3, the same as CRAFTED_WAVE_BOUNCE.
     */
    public static final RegistryObject<EntityType<CraftedTidalWaveProjectile>> CRAFTED_TIDAL_WAVE =
            ENTITY_TYPES.register("crafted_tidal_wave",
                    () -> EntityType.Builder.<CraftedTidalWaveProjectile>m_20704_(CraftedTidalWaveProjectile::new, MobCategory.MISC)
                            .m_20699_(0.2F, 0.2F).m_20702_(8).m_20717_(3)
                            .m_20712_("crafted_tidal_wave"));
    /**
     * The only 0.4F pair, combined with 10 for both int settings, which no other entry does.
     */
    public static final RegistryObject<EntityType<CraftedGravityAnchor>> CRAFTED_GRAVITY_ANCHOR =
            ENTITY_TYPES.register("crafted_gravity_anchor",
                    () -> EntityType.Builder.<CraftedGravityAnchor>m_20704_(CraftedGravityAnchor::new, MobCategory.MISC)
                            .m_20699_(0.4F, 0.4F).m_20702_(10).m_20717_(10)
                            .m_20712_("crafted_gravity_anchor"));
    /**
     * 0.25F, 8, 5, the same as CRAFTED_ICE_SPEAR.
     */
    public static final RegistryObject<EntityType<CraftedForkingProjectile>> CRAFTED_FORKING =
            ENTITY_TYPES.register("crafted_forking",
                    () -> EntityType.Builder.<CraftedForkingProjectile>m_20704_(CraftedForkingProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(5)
                            .m_20712_("crafted_forking"));
    /**
     * 0.25F, 8, 10, the usual crafted values.
     */
    public static final RegistryObject<EntityType<CraftedHiveProjectile>> CRAFTED_HIVE =
            ENTITY_TYPES.register("crafted_hive",
                    () -> EntityType.Builder.<CraftedHiveProjectile>m_20704_(CraftedHiveProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10)
                            .m_20712_("crafted_hive"));
    /**
     * 0.25F, 8, 5, the lower m_20717_ value also used by CRAFTED_FORKING.
     */
    public static final RegistryObject<EntityType<CraftedRevenantBoltProjectile>> CRAFTED_REVENANT_BOLT =
            ENTITY_TYPES.register("crafted_revenant_bolt",
                    () -> EntityType.Builder.<CraftedRevenantBoltProjectile>m_20704_(CraftedRevenantBoltProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(5)
                            .m_20712_("crafted_revenant_bolt"));
    /**
     * 0.25F, 8, 10, the usual crafted values.
     */
    public static final RegistryObject<EntityType<CraftedSingularityPodProjectile>> CRAFTED_SINGULARITY_POD =
            ENTITY_TYPES.register("crafted_singularity_pod",
                    () -> EntityType.Builder.<CraftedSingularityPodProjectile>m_20704_(CraftedSingularityPodProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10)
                            .m_20712_("crafted_singularity_pod"));
    /**
     * 0.25F, 8, 5, the same as CRAFTED_REVENANT_BOLT.
     */
    public static final RegistryObject<EntityType<CraftedSporeBoltProjectile>> CRAFTED_SPORE_BOLT =
            ENTITY_TYPES.register("crafted_spore_bolt",
                    () -> EntityType.Builder.<CraftedSporeBoltProjectile>m_20704_(CraftedSporeBoltProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(5)
                            .m_20712_("crafted_spore_bolt"));
    /**
     * 0.25F, 8, 10. The name "crafted_tesla_rod" does not clash with "tesla_grenade".
     */
    public static final RegistryObject<EntityType<CraftedTeslaRodProjectile>> CRAFTED_TESLA_ROD =
            ENTITY_TYPES.register("crafted_tesla_rod",
                    () -> EntityType.Builder.<CraftedTeslaRodProjectile>m_20704_(CraftedTeslaRodProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10)
                            .m_20712_("crafted_tesla_rod"));
    /**
     * 0.25F, 8, 10, the usual crafted values.
     */
    public static final RegistryObject<EntityType<CraftedMireBoltProjectile>> CRAFTED_MIRE_BOLT =
            ENTITY_TYPES.register("crafted_mire_bolt",
                    () -> EntityType.Builder.<CraftedMireBoltProjectile>m_20704_(CraftedMireBoltProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10)
                            .m_20712_("crafted_mire_bolt"));
    /**
     * 0.25F, 8, 10, the usual crafted values.
     */
    public static final RegistryObject<EntityType<CraftedRingEmitterPodProjectile>> CRAFTED_RING_EMITTER_POD =
            ENTITY_TYPES.register("crafted_ring_emitter_pod",
                    () -> EntityType.Builder.<CraftedRingEmitterPodProjectile>m_20704_(CraftedRingEmitterPodProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10)
                            .m_20712_("crafted_ring_emitter_pod"));
    /**
     * 0.25F, 8, 10, the usual crafted values.
     */
    public static final RegistryObject<EntityType<CraftedMoltenCoreBoltProjectile>> CRAFTED_MOLTEN_CORE_BOLT =
            ENTITY_TYPES.register("crafted_molten_core_bolt",
                    () -> EntityType.Builder.<CraftedMoltenCoreBoltProjectile>m_20704_(CraftedMoltenCoreBoltProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10)
                            .m_20712_("crafted_molten_core_bolt"));
    /**
     * 0.25F, 8, 5, the same as CRAFTED_SPORE_BOLT.
     */
    public static final RegistryObject<EntityType<CraftedWispTrailBoltProjectile>> CRAFTED_WISP_TRAIL_BOLT =
            ENTITY_TYPES.register("crafted_wisp_trail_bolt",
                    () -> EntityType.Builder.<CraftedWispTrailBoltProjectile>m_20704_(CraftedWispTrailBoltProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(5)
                            .m_20712_("crafted_wisp_trail_bolt"));

    /**
     * The blocks from here on are written more compactly, but the chain is the same as above:
     * factory and category, pair, two int settings, name. This one uses 0.25F, 8, 5.
     */
    public static final RegistryObject<EntityType<CraftedFanBurstProjectile>> CRAFTED_FAN_BURST =
            ENTITY_TYPES.register("crafted_fan_burst", () -> EntityType.Builder.<CraftedFanBurstProjectile>m_20704_(CraftedFanBurstProjectile::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(5).m_20712_("crafted_fan_burst"));
    /**
     * 0.2F pair with 8 and 5, the same as CRAFTED_SPLIT_SUB.
     */
    public static final RegistryObject<EntityType<CraftedPelletProjectile>> CRAFTED_PELLET =
            ENTITY_TYPES.register("crafted_pellet", () -> EntityType.Builder.<CraftedPelletProjectile>m_20704_(CraftedPelletProjectile::new, MobCategory.MISC)
                    .m_20699_(0.2F, 0.2F).m_20702_(8).m_20717_(5).m_20712_("crafted_pellet"));
    /**
     * 0.15F, 8, 3, the same as CRAFTED_SPARK.
     */
    public static final RegistryObject<EntityType<CraftedArcPelletProjectile>> CRAFTED_ARC_PELLET =
            ENTITY_TYPES.register("crafted_arc_pellet", () -> EntityType.Builder.<CraftedArcPelletProjectile>m_20704_(CraftedArcPelletProjectile::new, MobCategory.MISC)
                    .m_20699_(0.15F, 0.15F).m_20702_(8).m_20717_(3).m_20712_("crafted_arc_pellet"));
    /**
     * 0.25F, 8, 10, the usual crafted values.
     */
    public static final RegistryObject<EntityType<CraftedTimedBurstProjectile>> CRAFTED_TIMED_BURST =
            ENTITY_TYPES.register("crafted_timed_burst", () -> EntityType.Builder.<CraftedTimedBurstProjectile>m_20704_(CraftedTimedBurstProjectile::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10).m_20712_("crafted_timed_burst"));
    /**
     * 0.25F, 8, 10, the usual crafted values.
     */
    public static final RegistryObject<EntityType<CraftedArcDiveProjectile>> CRAFTED_ARC_DIVE =
            ENTITY_TYPES.register("crafted_arc_dive", () -> EntityType.Builder.<CraftedArcDiveProjectile>m_20704_(CraftedArcDiveProjectile::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10).m_20712_("crafted_arc_dive"));
    /**
     * 0.2F, 8, 3, the same as CRAFTED_BOLT.
     */
    public static final RegistryObject<EntityType<CraftedEnergyOrbProjectile>> CRAFTED_ENERGY_ORB =
            ENTITY_TYPES.register("crafted_energy_orb", () -> EntityType.Builder.<CraftedEnergyOrbProjectile>m_20704_(CraftedEnergyOrbProjectile::new, MobCategory.MISC)
                    .m_20699_(0.2F, 0.2F).m_20702_(8).m_20717_(3).m_20712_("crafted_energy_orb"));
    /**
     * The field is CRAFTED_CIRCLE_BOUNCE and the class CraftedCircleBouncePellet, but the id comes
     * from the registry string: myspellsaddon:crafted_circle_bounce. It uses 0.25F, 8, 5.
     */
    public static final RegistryObject<EntityType<CraftedCircleBouncePellet>> CRAFTED_CIRCLE_BOUNCE =
            ENTITY_TYPES.register("crafted_circle_bounce", () -> EntityType.Builder.<CraftedCircleBouncePellet>m_20704_(CraftedCircleBouncePellet::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(5).m_20712_("crafted_circle_bounce"));

    /**
     * The five living entries need attributes before any of them can be made; the host fires
     * this once all entity types are registered. The values are those of the creature each one is
     * based on; the sentry is a plain 20-health drone that does not walk.
     */
    @SubscribeEvent
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        // Each chain starts from a fresh Mob.m_21552_() builder, adds attribute and value pairs
        // with m_22268_, and ends with m_22265_, whose result event.put stores against the type.
        // SENTRY_MOB.get() resolves here because this event is posted after entity types are
        // registered. event.put accepts only types of LivingEntity, which is why only the five
        // non-MISC entries appear in this method.
        event.put(SENTRY_MOB.get(), Mob.m_21552_().m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.0).m_22265_());
        // Five pairs, including f_22276_ at 10.0 and f_22279_ at 0.3. The sentry above uses 20.0
        // and 0.0 for those same two attributes, and it does not set f_22280_, f_22281_ or
        // f_22277_.
        event.put(SWARM_BEE.get(), Mob.m_21552_().m_22268_(Attributes.f_22276_, 10.0)
                .m_22268_(Attributes.f_22280_, 0.6).m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22281_, 2.0).m_22268_(Attributes.f_22277_, 48.0).m_22265_());
        // Repeats SWARM_BEE's five values, but in its own chain rather than a shared one, so
        // editing one bee's numbers leaves the other's unchanged.
        event.put(POLLINATOR_BEE.get(), Mob.m_21552_().m_22268_(Attributes.f_22276_, 10.0)
                .m_22268_(Attributes.f_22280_, 0.6).m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22281_, 2.0).m_22268_(Attributes.f_22277_, 48.0).m_22265_());
        // Three pairs: f_22276_ is 6.0 here, against 10.0 for the bees and 20.0 for the sentry.
        // f_22281_ and f_22277_, which the bee chains set, are not set here, so for this type they
        // come only from the base builder, if it holds them.
        event.put(EXPLODING_PARROT.get(), Mob.m_21552_().m_22268_(Attributes.f_22276_, 6.0)
                .m_22268_(Attributes.f_22280_, 0.4).m_22268_(Attributes.f_22279_, 0.2).m_22265_());
        // Only one pair: f_22276_ at 3.0, the smallest value this method sets. Every other
        // attribute of this type comes from the Mob.m_21552_() base alone.
        event.put(CRAFTED_PIRANHA.get(), Mob.m_21552_().m_22268_(Attributes.f_22276_, 3.0).m_22265_());
    }
}
