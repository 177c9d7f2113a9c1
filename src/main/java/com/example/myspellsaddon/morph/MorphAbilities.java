/*
 * Turns a player's current morph form into one keyed action, an on-hit passive and fall-damage
 * immunity, all on the server. use() reads the morph type, gets a probe entity from MorphTraits,
 * resolves an Ability through abilityFor, checks and updates the per-player ready tick in
 * READY_AT, then runs the action. The actions share a small set of helpers (look, muzzle, target,
 * aimPoint, beam, dash), and several of them spread their work over later ticks through
 * DelayedTaskScheduler. mobRangedAttack works with the onJoin and onExplode handlers through the
 * thread-local CAPTURE list and a string tag. onHurt and onFall rebuild the same probe to pick
 * passives and cancel falls.
 */
package com.example.myspellsaddon.morph;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.TemporaryBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Gives every morph form an action, bound to the morph-ability key (default G), plus on-hit
 * passives and fall-damage immunity.
 *
 * <p>The action is resolved in this order:
 * <ol>
 *   <li><b>Kit</b> — a hand-authored move from {@link AlexsMobsMorphs}.</li>
 *   <li><b>Modded mobs</b> — entities outside the {@code minecraft} namespace get an action chosen
 *       by their live class and {@link MorphProfiles} traits via {@link #moddedAbility}. A mob that
 *       implements {@code RangedAttackMob} runs its own {@code performRangedAttack} for the player;
 *       leapers leap, aquatic ones surge.</li>
 *   <li><b>Vanilla moveset</b> — chosen by the class of a probe instance ({@link #abilityFor}):
 *       bespoke powers for specific mobs, then leap / surge / swoop / wing burst / pounce.</li>
 * </ol>
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MorphAbilities {

    /** A named power with its cooldown in ticks. */
    public record Ability(String name, int cooldown, Consumer<ServerPlayer> action) {}

    /**
     * Maps a player UUID to the game-time tick at which their ability may fire again. A missing
     * entry counts as 0, so it is ready at once. Entries are removed by reset and by shulkerBullet
     * when it has no target; use() overwrites the entry on every successful press.
     */
    private static final Map<UUID, Long> READY_AT = new ConcurrentHashMap<>();

    /**
     * Everything here is static, so no instance is ever needed.
     */
    private MorphAbilities() {}

    // ---------------------------------------------------------------------
    // Flight detection
    // ---------------------------------------------------------------------

    /** Whether this morph form can fly; a kit's flag wins over the body checks. */
    public static boolean isFlyer(net.minecraft.world.entity.Entity probe, EntityType<?> type) {
        // A non-null kit returns its own flag straight away, even when that flag is false. A kit
        // creature therefore never reaches the body-plan or id keyword tests below.
        AlexsMobsMorphs.Kit kit = AlexsMobsMorphs.kit(type);
        if (kit != null) return kit.flyer();
        // Known flying body plans.
        if (probe instanceof net.minecraft.world.entity.animal.FlyingAnimal) return true; // parrot, bee
        if (probe instanceof net.minecraft.world.entity.FlyingMob) return true;           // phantom, ghast
        if (probe instanceof net.minecraft.world.entity.ambient.Bat) return true;
        if (probe instanceof net.minecraft.world.entity.monster.Vex) return true;          // flying monster
        if (probe instanceof net.minecraft.world.entity.monster.Blaze) return true;        // aloft vanilla flyer
        if (probe instanceof net.minecraft.world.entity.boss.wither.WitherBoss) return true;
        if (probe instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon) return true;
        if (probe instanceof net.minecraft.world.entity.animal.allay.Allay) return true;
        // Body-plan: a mob whose live move-control / navigation is airborne.
        if (probe instanceof net.minecraft.world.entity.Mob mob) {
            // Any Throwable from reading the probe's controls is swallowed. Such a mob then falls
            // through to the id keyword test instead of breaking the ability key or the fall
            // handler.
            try {
                if (mob.m_21566_() instanceof net.minecraft.world.entity.ai.control.FlyingMoveControl
                        || mob.m_21573_() instanceof net.minecraft.world.entity.ai.navigation.FlyingPathNavigation) {
                    return true;
                }
            } catch (Throwable ignored) { /* probe state unavailable */ }
        }
        // Id keyword fallback; known-flightless families are rejected first.
        String id = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(type) == null
                ? "" : net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(type).m_135815_();
        // An unregistered type gives an empty id, which matches neither pattern, so the result is
        // false. This rejection runs before the keyword list because some flightless names end in
        // a flying keyword: "wombat" ends in "bat" and would otherwise count as a flyer.
        if (id.matches(".*(komodo|wombat|bearded|kiwi|ostrich|emu|penguin|dodo|flightless).*")) {
            return false; // known-flightless families never fly, regardless of other keywords
        }
        // matches() must cover the whole path, so this pattern only fires when the path ends in a
        // keyword. For example "blue_jay" is true but "jay_statue" is false. The two contains()
        // checks then accept butterfly or moth anywhere in the path, so "moth_larva" is true.
        return id.matches(".*(butterfly|moth|bird|crow|raven|owl|hawk|eagle|dragonfly|firefly|fairy|pixie|"
                + "wisp|phantom|bat|wyvern|dragon|jay|finch|sparrow|pigeon|seagull|gull|duck|fly|toucan|"
                + "potoo|vulture|condor|falcon|parrot|macaw|hornet|wasp|bee|moth|void_worm|skreecher|flutter)$")
                || id.contains("butterfly") || id.contains("moth");
    }

    /** Whether this morph form should take no fall damage. */
    private static boolean noFallDamage(net.minecraft.world.entity.Entity probe, EntityType<?> type) {
        // This is a flyer check plus a fixed set of classes, and onFall is its only caller. It
        // calls isFlyer, so the kit lookup and keyword regexes run again on every fall event.
        return isFlyer(probe, type) || probe instanceof net.minecraft.world.entity.animal.Cat
                || probe instanceof net.minecraft.world.entity.animal.Ocelot
                || probe instanceof net.minecraft.world.entity.monster.Slime
                || probe instanceof net.minecraft.world.entity.animal.Chicken
                || probe instanceof net.minecraft.world.entity.animal.goat.Goat
                || probe instanceof net.minecraft.world.entity.monster.EnderMan;
    }

    // ---------------------------------------------------------------------
    // Ability resolution — kit first, then modded mobs, then the vanilla
    // class chain off a probe instance: bespoke powers for specific mobs,
    // leap/surge/swoop for movement families, wing burst for flyers and a
    // pounce for everything else.
    // ---------------------------------------------------------------------

    public static Ability abilityFor(net.minecraft.world.entity.Entity probe, EntityType<?> type) {
        // The kit is checked before anything else. A kit type therefore overrides the modded path,
        // including the RangedAttackMob case, and the whole vanilla chain.
        AlexsMobsMorphs.Kit kit = AlexsMobsMorphs.kit(type);
        if (kit != null) return new Ability(kit.abilityName(), kit.cooldown(), kit.ability());

        // Third-party / modded mobs aren't handled by the vanilla class chain below — resolve their
        // action by live class + body traits (MorphProfiles) before falling back to generic flap/dash.
        net.minecraft.resources.ResourceLocation modKey = ForgeRegistries.ENTITY_TYPES.getKey(type);
        // Only registered types outside the minecraft namespace are sent to moddedAbility. A null
        // key skips it and goes straight to the vanilla chain, as does a modded mob for which
        // moddedAbility returns null.
        if (modKey != null && !"minecraft".equals(modKey.m_135827_())) {
            Ability modded = moddedAbility(probe, type);
            if (modded != null) return modded;
        }

        // --- Bespoke vanilla abilities (class-specific combat powers) ---
        if (probe instanceof net.minecraft.world.entity.monster.Blaze) {
            return new Ability("Fireball Volley", 50, MorphAbilities::blazeVolley);
        }
        if (probe instanceof net.minecraft.world.entity.monster.Ghast) {
            return new Ability("Ghast Fireball", 60, MorphAbilities::ghastFireball);
        }
        if (probe instanceof net.minecraft.world.entity.boss.wither.WitherBoss) {
            return new Ability("Wither Skulls", 40, MorphAbilities::witherSkulls);
        }
        if (probe instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon) {
            return new Ability("Dragon's Breath", 80, MorphAbilities::dragonBreath);
        }
        if (probe instanceof net.minecraft.world.entity.monster.Creeper) {
            return new Ability("Detonate", 100, MorphAbilities::creeperBlast);
        }
        if (probe instanceof net.minecraft.world.entity.monster.EnderMan) {
            return new Ability("Blink", 30, MorphAbilities::endermanBlink);
        }
        if (probe instanceof net.minecraft.world.entity.monster.Shulker) {
            return new Ability("Homing Bullet", 40, MorphAbilities::shulkerBullet);
        }
        if (probe instanceof net.minecraft.world.entity.monster.Evoker) {
            return new Ability("Fang Line", 60, MorphAbilities::evokerFangs);
        }
        if (probe instanceof net.minecraft.world.entity.monster.warden.Warden) {
            return new Ability("Sonic Boom", 80, MorphAbilities::sonicBoom);
        }
        if (probe instanceof net.minecraft.world.entity.monster.Guardian) {
            return new Ability("Guardian Laser", 50, MorphAbilities::guardianLaser);
        }
        if (probe instanceof net.minecraft.world.entity.monster.Witch) {
            return new Ability("Potion Throw", 40, MorphAbilities::witchPotion);
        }
        // Strays pass as AbstractSkeleton here. The lambda captures the probe, so a Stray morph
        // fires arrows with the slowing effect and other archers fire plain ones.
        if (probe instanceof net.minecraft.world.entity.monster.AbstractSkeleton
                || probe instanceof net.minecraft.world.entity.monster.Pillager
                || probe instanceof net.minecraft.world.entity.monster.piglin.Piglin) {
            return new Ability("Bow Shot", 15,
                    p -> arrowShot(p, probe instanceof net.minecraft.world.entity.monster.Stray));
        }
        if (probe instanceof net.minecraft.world.entity.animal.SnowGolem) {
            return new Ability("Snowball Barrage", 10, MorphAbilities::snowballs);
        }
        if (probe instanceof net.minecraft.world.entity.animal.horse.Llama) {
            return new Ability("Spit", 20, MorphAbilities::llamaSpit);
        }
        if (probe instanceof net.minecraft.world.entity.monster.Spider) {
            return new Ability("Web Shot", 60, MorphAbilities::webShot);
        }
        if (probe instanceof net.minecraft.world.entity.animal.IronGolem) {
            return new Ability("Ground Toss", 50, MorphAbilities::golemToss);
        }
        if (probe instanceof net.minecraft.world.entity.monster.Ravager) {
            return new Ability("Roar", 80, MorphAbilities::ravagerRoar);
        }
        if (probe instanceof net.minecraft.world.entity.animal.goat.Goat) {
            // The ram passes speed 1.6, lift 0.1, damage 6 and knockback 1.5 to dash: a flat,
            // hard-hitting charge compared with the 0.35 lift of the default pounce.
            return new Ability("Ram", 40, p -> dash(p, 1.6, 0.1, 6f, 1.5));
        }
        if (probe instanceof net.minecraft.world.entity.monster.Phantom
                || probe instanceof net.minecraft.world.entity.monster.Vex) {
            return new Ability("Swoop", 30, p -> dash(p, 2.0, 0.0, 5f, 0.6));
        }
        // Water animals and axolotls surge at speed 2.2 with no lift, 3 damage and 0.4 knockback.
        // The modded Surge variants pass 4 damage instead.
        if (probe instanceof net.minecraft.world.entity.animal.WaterAnimal
                || probe instanceof net.minecraft.world.entity.animal.axolotl.Axolotl) {
            return new Ability("Surge", 30, p -> dash(p, 2.2, 0.0, 3f, 0.4));
        }
        // Generic families (checked last — the specific mobs are matched above).
        if (probe instanceof net.minecraft.world.entity.monster.Slime
                || probe instanceof net.minecraft.world.entity.animal.Rabbit
                || probe instanceof net.minecraft.world.entity.animal.frog.Frog
                || probe instanceof net.minecraft.world.entity.animal.horse.AbstractHorse) {
            return new Ability("Leap", 20, MorphAbilities::leap);
        }
        // Flyers not claimed above, such as parrots or bats, get Wing Burst. Anything that fails
        // this test falls through to the Pounce default.
        if (isFlyer(probe, type)) {
            return new Ability("Wing Burst", 20, MorphAbilities::wingBurst);
        }
        // Terrestrial / unarmed: a forward pounce.
        return new Ability("Pounce", 30, p -> dash(p, 1.2, 0.35, 4f, 0.5));
    }

    /**
     * Action for a third-party / modded mob, picked by what the mob <em>actually is</em> and how it
     * moves. Returns {@code null} to fall through to the vanilla class chain.
     *
     * <p>A ranged mob fires through its own {@code performRangedAttack}; otherwise the
     * {@link MorphProfiles.Move} decides, with leapers and aquatic forms handled when there is none.
     */
    private static Ability moddedAbility(net.minecraft.world.entity.Entity probe, EntityType<?> type) {
        // A mob that genuinely shoots projectiles uses its OWN attack — behave exactly like a ranged
        // character of this class rather than a fixed vanilla shot.
        if (probe instanceof RangedAttackMob && probe instanceof net.minecraft.world.entity.Mob liveMob) {
            // The ranged case comes before MorphProfiles.move, so a modded RangedAttackMob never
            // uses a profile move. The probe itself is captured as liveMob, and each press
            // repositions and aims that same instance.
            return new Ability("Ranged Attack", 30, p -> mobRangedAttack(p, liveMob));
        }
        // A null move is not final: the leap and aquatic checks get a chance first. Returning null
        // sends the type back to abilityFor's vanilla chain.
        MorphProfiles.Move move = MorphProfiles.move(probe, type);
        if (move == null) {
            // No specific move: leapers leap, aquatic forms surge.
            if (MorphProfiles.leaps(probe, type)) return new Ability("Leap", 20, MorphAbilities::leap);
            if (MorphProfiles.isAquatic(probe, type)) {
                return new Ability("Surge", 30, p -> dash(p, 2.2, 0.0, 4f, 0.4));
            }
            return null; // let the vanilla class chain handle it
        }
        // An arrow-form switch expression over an enum with no default must cover every constant.
        // Adding a new Move constant will fail to compile until a case is added here.
        return switch (move) {
            case FIREBALLS     -> new Ability("Fire Breath", 50, MorphAbilities::blazeVolley);
            case FROST_SHARDS  -> new Ability("Frost Shards", 25, MorphAbilities::frostShards);
            case SPIT          -> new Ability("Spit", 20, MorphAbilities::llamaSpit);
            case WEB           -> new Ability("Web Shot", 60, MorphAbilities::webShot);
            // The zap is an instant beam with range 12, damage 7 and knockback 0.4, using the
            // damage source built from the player for both arguments.
            case ZAP           -> new Ability("Shock", 40, p -> beam(p, 12, 7f,
                                    p.m_269291_().m_269104_(p, p), ParticleTypes.f_175830_, 0.4));
            // Both clouds drop 3.5 blocks ahead through cloudAhead. The stink cloud carries the
            // effect that the POISON passive applies for 100 ticks, plus a second effect for 160
            // ticks, both at amplifier 0.
            case STINK_CLOUD   -> new Ability("Stink Cloud", 80, p -> cloudAhead(p, ParticleTypes.f_123763_,
                                    new MobEffectInstance(MobEffects.f_19614_, 100, 0),
                                    new MobEffectInstance(MobEffects.f_19604_, 160, 0)));
            case INK_CLOUD     -> new Ability("Ink Cloud", 80, p -> cloudAhead(p, ParticleTypes.f_123765_,
                                    new MobEffectInstance(MobEffects.f_19610_, 100, 0),
                                    new MobEffectInstance(MobEffects.f_19597_, 100, 1)));
            case BLINK         -> new Ability("Blink", 30, MorphAbilities::endermanBlink);
            // The burrow strike first applies a 40-tick effect with both boolean flags false. It
            // then puffs 20 particles at the feet and dashes at speed 1.4 with no lift, 6 damage
            // and 0.2 knockback.
            case BURROW        -> new Ability("Burrow Strike", 50, p -> { p.m_7292_(new MobEffectInstance(
                                    MobEffects.f_19609_, 40, 0, false, false));
                                    p.m_284548_().m_8767_(ParticleTypes.f_123759_, p.m_20185_(), p.m_20186_() + 0.2,
                                      p.m_20189_(), 20, 0.4, 0.1, 0.4, 0.02); dash(p, 1.4, 0.0, 6f, 0.2); });
            // The modded ram hits harder than the vanilla goat ram: 7 damage and 1.8 knockback
            // instead of 6 and 1.5.
            case RAM           -> new Ability("Ram", 40, p -> dash(p, 1.6, 0.1, 7f, 1.8));
            case SLAM          -> new Ability("Ground Slam", 50, MorphAbilities::golemToss);
            case LEAP          -> new Ability("Leap", 20, MorphAbilities::leap);
            case SURGE         -> new Ability("Surge", 30, p -> dash(p, 2.2, 0.0, 4f, 0.4));
            case ROAR          -> new Ability("Roar", 70, MorphAbilities::ravagerRoar);
            // The sprint burst applies a 100-tick effect at amplifier 2 before a short dash, so
            // the effect is already active while the dash sweeps for hits.
            case SPRINT        -> new Ability("Sprint Burst", 60, p -> { p.m_7292_(new MobEffectInstance(
                                    MobEffects.f_19596_, 100, 2, false, false)); dash(p, 1.4, 0.1, 3f, 0.4); });
            case SWOOP         -> new Ability("Swoop", 30, p -> dash(p, 2.0, 0.0, 5f, 0.6));
            case PINCH         -> new Ability("Lunge Bite", 25, p -> dash(p, 1.0, 0.2, 6f, 0.3));
        };
    }

    // --- Mob's own ranged attack -------------------------------------------
    // Runs the mob's real performRangedAttack against whatever the player is looking at (or a
    // throwaway proxy at the aim point) and captures every entity it spawns meanwhile. Each captured
    // shot is re-owned by the player and tagged so its explosion destroys no blocks.
    private static final ThreadLocal<List<net.minecraft.world.entity.Entity>> CAPTURE = new ThreadLocal<>();
    /**
     * This tag is added to every entity captured during a mob's own ranged attack. onExplode looks
     * for it on an explosion's entity to decide whether to keep the block damage.
     */
    private static final String MORPH_SHOT_TAG = "MsaMorphShot";

    /**
     * Uses the captured probe mob as a firing platform. It is placed at the player's feet with the
     * player's rotation, aimed at the victim, and its own attack runs while new entities are
     * captured.
     */
    private static void mobRangedAttack(ServerPlayer player, net.minecraft.world.entity.Mob mob) {
        // A living entity the player looks at within 32 blocks becomes the real target. Otherwise
        // the aim point within 24 blocks is used through a dummy.
        LivingEntity victim = target(player, 32);
        if (victim == null) {
            // Aiming at nothing: use an unspawned armor stand at the aim point as the target.
            net.minecraft.world.entity.decoration.ArmorStand dummy =
                    new net.minecraft.world.entity.decoration.ArmorStand(player.m_9236_(), 0, 0, 0);
            Vec3 aim = aimPoint(player, 24);
            // The stand is lowered one block so that attacks aimed at its body height land near
            // the aim point rather than a block above it.
            dummy.m_6034_(aim.f_82479_, aim.f_82480_ - 1.0, aim.f_82481_); // one block below the aim point
            victim = dummy;
        }
        // Aim the real mob at the target and let it fire from where the player stands.
        mob.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
        mob.m_5616_(player.m_6080_());
        mob.f_20883_ = player.m_146908_();
        mob.m_6710_(victim);
        List<net.minecraft.world.entity.Entity> shots = new ArrayList<>();
        // The list must be installed before the attack call so that onJoin, running on this thread
        // during the call, can collect the spawned entities.
        CAPTURE.set(shots);
        // Any Throwable from the mob's code only produces the action-bar message. The cooldown was
        // already written by use(), and any shots spawned before the failure stay in the list and
        // are still processed below.
        try {
            ((RangedAttackMob) mob).m_6504_(victim, 1.0f);
        } catch (Throwable t) {
            player.m_5661_(Component.m_237113_("This mob's attack can't be used in this form."), true);
        } finally {
            // The finally block clears the thread-local so later joins are not captured. It also
            // clears the mob's target, so the probe keeps no reference to the victim or the dummy.
            CAPTURE.remove();
            mob.m_6710_(null);
        }
        // Re-own every shot to the player and tag its explosion harmless.
        for (net.minecraft.world.entity.Entity shot : shots) {
            // Only Projectile instances get the player as owner, but every captured entity gets
            // the tag, whatever kind it is.
            if (shot instanceof Projectile pr) pr.m_5602_(player);
            shot.m_20049_(MORPH_SHOT_TAG);
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Collects entities only while mobRangedAttack has a capture active on this same thread,
        // and skips levels whose f_46443_ flag is set. At any other time this handler does
        // nothing.
        List<net.minecraft.world.entity.Entity> shots = CAPTURE.get();
        if (shots != null && !event.getLevel().f_46443_) shots.add(event.getEntity());
    }

    /** Explosions from a morph's tagged shots still hit entities but destroy no blocks. */
    @SubscribeEvent
    public static void onExplode(net.minecraftforge.event.level.ExplosionEvent.Detonate event) {
        // Clearing the affected-block list leaves the detonation itself to go on, unlike
        // cancelling. A null explosion entity, or one without the tag, leaves the explosion
        // untouched.
        net.minecraft.world.entity.Entity owner = event.getExplosion().m_253049_();
        if (owner != null && owner.m_19880_().contains(MORPH_SHOT_TAG)) event.getAffectedBlocks().clear();
    }

    // --- Area effects --------------------------------------------------------

    /** Drop a lingering cloud a few blocks ahead of the player (stink / ink). */
    static void cloudAhead(ServerPlayer player, net.minecraft.core.particles.ParticleOptions particle,
                           MobEffectInstance... effects) {
        Vec3 look = look(player);
        // The look vector's vertical part is dropped and the rest renormalised, so the cloud
        // always lands 3.5 blocks out on the ground plane at the player's feet height. For
        // example, a look of (0.6, -0.8, 0) becomes (1, 0, 0), and the cloud sits 3.5 blocks along
        // +x.
        Vec3 horiz = new Vec3(look.f_82479_, 0.0, look.f_82481_).m_82541_();
        net.minecraft.world.entity.AreaEffectCloud cloud = new net.minecraft.world.entity.AreaEffectCloud(
                player.m_9236_(), player.m_20185_() + horiz.f_82479_ * 3.5, player.m_20186_(),
                player.m_20189_() + horiz.f_82481_ * 3.5);
        cloud.m_19718_(player);
        // The cloud is given the values 3.0, 100 and 0.0 before its particle is set.
        cloud.m_19712_(3.0F);
        cloud.m_19734_(100);
        cloud.m_19738_(0.0f);
        cloud.m_19724_(particle);
        // The effects are varargs, so passing none spawns a cloud with particles but no effects.
        // Both current callers pass two.
        for (MobEffectInstance e : effects) cloud.m_19716_(e);
        player.m_9236_().m_7967_(cloud);
        sound(player, SoundEvents.f_12291_, 1.0f, 0.7f);
    }

    /** A spread of freezing shards in front. */
    static void frostShards(ServerPlayer player) {
        // Four snowballs are launched with identical arguments from the player's current rotation.
        for (int i = 0; i < 4; i++) {
            net.minecraft.world.entity.projectile.Snowball snow =
                    new net.minecraft.world.entity.projectile.Snowball(player.m_9236_(), player) {
                @Override
                protected void m_5790_(net.minecraft.world.phys.EntityHitResult result) {
                    // A shard only acts when it hits a living entity and its owner is living. It
                    // then deals 3 damage, applies an 80-tick effect at amplifier 1, and raises a
                    // counter to at least 160; Math.max never lowers a higher existing value. The
                    // FREEZE passive does the same.
                    if (result.m_82443_() instanceof LivingEntity living
                            && this.m_19749_() instanceof LivingEntity owner) {
                        living.m_6469_(m_269291_().m_269109_(), 3);
                        living.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 80, 1), owner);
                        living.m_146917_(Math.max(living.m_146888_(), 160));
                    }
                }
            };
            // The projectile is given a different item stack, so the shards do not show as plain
            // snowballs.
            snow.m_37446_(new ItemStack(Items.f_41980_));
            snow.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0f, 1.8f, 5.0f);
            player.m_9236_().m_7967_(snow);
        }
        sound(player, SoundEvents.f_11983_, 0.8f, 1.6f);
    }

    /**
     * Fires the current morph's ability if it is off cooldown; otherwise reports the time left.
     * Runs on the server.
     */
    public static void use(ServerPlayer player) {
        // Without a morph, typeOf returns null and the key does nothing. No cooldown is touched in
        // that case.
        EntityType<?> type = MorphManager.typeOf(MorphManager.morphOf(player));
        if (type == null) return;
        // The probe and ability are rebuilt on every press. A change of form therefore takes
        // effect on the next press, while the cooldown stays keyed to the player, not the form.
        net.minecraft.world.entity.Entity probe = MorphTraits.probe(player.m_9236_(), type);
        Ability ability = abilityFor(probe, type);
        long now = player.m_9236_().m_46467_();
        long ready = READY_AT.getOrDefault(player.m_20148_(), 0L);
        if (now < ready) {
            // Ticks are turned into seconds at 20 per second. For example, with ready 1030 and now
            // 1010 the bar shows "Name ready in 1.0s".
            double left = (ready - now) / 20.0;
            player.m_5661_(Component.m_237113_(ability.name() + " ready in "
                    + String.format("%.1f", left) + "s"), true);
            return;
        }
        // The ready tick is written before the action runs. An action that throws still uses up
        // its cooldown, and an action that removes the entry itself (shulkerBullet with no target)
        // overrides this write.
        READY_AT.put(player.m_20148_(), now + ability.cooldown());
        ability.action().accept(player);
        player.m_5661_(Component.m_237113_(ability.name() + "!"), true);
    }

    /** Clear the player's ability cooldown. */
    static void reset(ServerPlayer player) {
        // Removing the entry makes the next press fire at once, because getOrDefault treats a
        // missing player as ready at tick 0.
        READY_AT.remove(player.m_20148_());
    }

    /** Announce on the action bar what the ability key will do for this form. */
    static void announce(ServerPlayer player, net.minecraft.world.entity.Entity probe, EntityType<?> type) {
        // This uses the same abilityFor resolution as use(), so the name announced matches what
        // the key fires for the same probe and type.
        player.m_5661_(Component.m_237113_(
                "Press your Morph Ability key (default G): " + abilityFor(probe, type).name()), true);
    }

    // =====================================================================
    // Ability implementations (server side, driven by the triggering player)
    // =====================================================================

    /** Player look direction. */
    static Vec3 look(ServerPlayer p) {
        return p.m_20154_();
    }

    /** A point just ahead of and slightly below the eyes — where fired shots originate. */
    static Vec3 muzzle(ServerPlayer p) {
        // Shots start 0.6 blocks along the look direction from the eyes and 0.15 below them, which
        // keeps them clear of the player's own box.
        return p.m_146892_().m_82549_(look(p).m_82490_(0.6)).m_82492_(0.0, 0.15, 0.0);
    }

    static void sound(ServerPlayer p, net.minecraft.sounds.SoundEvent s, float vol, float pitch) {
        // Plays the sound at the player's feet position in the PLAYERS category, with the volume
        // and pitch passed in.
        p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), s, SoundSource.PLAYERS, vol, pitch);
    }

    /** The living entity the player is looking at within {@code range}, or null. */
    static LivingEntity target(ServerPlayer p, double range) {
        Vec3 eye = p.m_146892_();
        Vec3 look = look(p);
        Vec3 end = eye.m_82549_(look.m_82490_(range));
        BlockHitResult block = p.m_9236_().m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // Any block hit shortens the ray to the hit point, so mobs behind a wall are never
        // returned as the target.
        if (block.m_6662_() != HitResult.Type.MISS) end = block.m_82450_();
        // The candidate search box is the player's box stretched along the ray and grown by 1
        // block. Only living entities other than the player that pass both state checks are
        // considered.
        EntityHitResult hit = ProjectileUtil.m_37304_(p.m_9236_(), p, eye, end,
                p.m_20191_().m_82369_(end.m_82546_(eye)).m_82400_(1.0),
                e -> e instanceof LivingEntity && e.m_6084_() && e != p && !e.m_5833_());
        return hit != null && hit.m_82443_() instanceof LivingEntity le ? le : null;
    }

    /**
     * The point the player is aiming at: the nearest block along their look, or the point
     * {@code range} out if nothing is hit. Unlike {@link #target} this returns a <em>position</em>,
     * not an entity, so beams fire where you look even when no mob is targeted.
     */
    static Vec3 aimPoint(ServerPlayer p, double range) {
        Vec3 eye = p.m_146892_();
        BlockHitResult block = p.m_9236_().m_45547_(new ClipContext(eye,
                eye.m_82549_(look(p).m_82490_(range)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p));
        // On a miss the clip result's location is the ray's far end, which gives the range-limited
        // point.
        return block.m_82450_();
    }

    /**
     * An instantaneous beam/laser: a trail of particles from the player to the point they're aiming
     * at, damaging + optionally knocking back anything along it.
     */
    static void beam(ServerPlayer p, double range, float damage, DamageSource src,
                     net.minecraft.core.particles.ParticleOptions particle, double knockback) {
        net.minecraft.server.level.ServerLevel level = p.m_284548_();
        Vec3 start = p.m_146892_();
        Vec3 end = aimPoint(p, range);
        Vec3 delta = end.m_82546_(start);
        double len = delta.m_82553_();
        Vec3 dir = delta.m_82541_();
        // Particle trail from the eyes to the aim point.
        for (double d = 1.0; d < len; d += 0.6) {
            Vec3 pt = start.m_82549_(dir.m_82490_(d));
            level.m_8767_(particle, pt.f_82479_, pt.f_82480_, pt.f_82481_, 1, 0, 0, 0, 0);
        }
        // Damage / knock back any living entity along the ray.
        AABB area = new AABB(start, end).m_82400_(1.0);
        for (LivingEntity le : level.m_6443_(LivingEntity.class, area,
                e -> e != p && e.m_6084_())) {
            Vec3 c = le.m_20191_().m_82399_();
            // Each entity's box centre is projected onto the ray and the projection clamped to [0,
            // len], and the distance from that point to the centre is measured. The limit is half
            // of m_20205_() plus 0.8: with 0.6 that is 1.1, so a centre 1.0 blocks off the ray is
            // hit and one 1.2 blocks off is missed.
            if (start.m_82549_(dir.m_82490_(net.minecraft.util.Mth.m_14008_(c.m_82546_(start).m_82526_(dir), 0.0, len)))
                    .m_82554_(c) <= le.m_20205_() * 0.5 + 0.8) {
                le.m_6469_(src, damage);
                // Knockback is applied only when positive. It follows the beam's horizontal
                // direction with a fixed 0.25 upward, so the guardian laser's 0.0 deals damage
                // alone.
                if (knockback > 0.0) {
                    le.m_5997_(dir.f_82479_ * knockback, 0.25, dir.f_82481_ * knockback);
                    le.f_19864_ = true;
                }
            }
        }
    }

    /**
     * Lunge the player along their look at {@code speed}, with {@code lift} extra upward, and damage
     * anything touched over the next few ticks.
     */
    static void dash(ServerPlayer p, double speed, double lift, float damage, double knockback) {
        Vec3 look = look(p);
        // The vertical part never goes below zero before lift is added. Looking down with speed
        // 1.2 and lift 0.35 gives 0.35 up; looking up with look.y 0.5 gives 0.6 + 0.35 = 0.95.
        p.m_20334_(look.f_82479_ * speed, Math.max(look.f_82480_ * speed, 0.0) + lift, look.f_82481_ * speed);
        p.f_19864_ = true;
        // This zeroes the same f_19789_ field that leap, wingBurst and endermanBlink also reset.
        p.f_19789_ = 0.0F;
        sound(p, SoundEvents.f_12317_, 0.8f, 1.2f);
        // Sweep for hits over the next few ticks.
        for (int t = 1; t <= 6; t++) {
            DelayedTaskScheduler.schedule(() -> {
                if (!p.m_6084_()) return;
                for (LivingEntity le : p.m_9236_().m_6443_(LivingEntity.class,
                        p.m_20191_().m_82400_(0.8), e -> e != p && e.m_6084_())) {
                    // In any sweep, only entities whose f_19802_ is zero or less are damaged and
                    // knocked back.
                    if (le.f_19802_ <= 0) {
                        le.m_6469_(p.m_269291_().m_269075_(p), damage);
                        le.m_5997_(look.f_82479_ * knockback, 0.3, look.f_82481_ * knockback);
                        le.f_19864_ = true;
                    }
                }
            }, t);
        }
    }

    // --- Flyers ---
    static void blazeVolley(ServerPlayer p) {
        // Three fireballs are fired at delays 1, 7 and 13 ticks. Each one reads the look direction
        // when it fires, so the player can sweep the volley across targets.
        for (int i = 0; i < 3; i++) {
            int delay = 1 + i * 6;
            DelayedTaskScheduler.schedule(() -> {
                if (!p.m_6084_()) return;
                Vec3 look = look(p);
                // Each axis gets its own random offset of scale 0.08 from the player's random
                // source, so the three fireballs spread slightly apart.
                double spread = 0.08;
                net.minecraft.world.entity.projectile.SmallFireball fb =
                        new net.minecraft.world.entity.projectile.SmallFireball(p.m_9236_(), p,
                                look.f_82479_ + p.m_217043_().m_216328_(0.0, spread),
                                look.f_82480_ + p.m_217043_().m_216328_(0.0, spread),
                                look.f_82481_ + p.m_217043_().m_216328_(0.0, spread)) {
                            // The block-hit override has an empty body, so hitting terrain does
                            // nothing in this subclass.
                            @Override
                            protected void m_8060_(BlockHitResult result) {
                                // Harmless fire — no terrain ignition.
                            }
                        };
                Vec3 m = muzzle(p);
                fb.m_6034_(m.f_82479_, m.f_82480_, m.f_82481_);
                p.m_9236_().m_7967_(fb);
                // Level event 1018 is raised at the player's block position for each fireball,
                // with a null player argument and data 0.
                p.m_9236_().m_5898_(null, 1018, p.m_20183_(), 0);
            }, delay);
        }
    }

    private static void ghastFireball(ServerPlayer p) {
        Vec3 look = look(p);
        // On impact the fireball explodes without fire and without breaking blocks.
        net.minecraft.world.entity.projectile.LargeFireball fb =
                new net.minecraft.world.entity.projectile.LargeFireball(p.m_9236_(), p,
                        look.f_82479_, look.f_82480_, look.f_82481_, 1) {
                    @Override
                    protected void m_6532_(net.minecraft.world.phys.HitResult result) {
                        if (result.m_6662_() == net.minecraft.world.phys.HitResult.Type.ENTITY) {
                            m_5790_((net.minecraft.world.phys.EntityHitResult) result);
                        }
                        if (!m_9236_().f_46443_) {
                            m_9236_().m_255391_(this, m_20185_(), m_20186_(), m_20189_(), 1.6f, false, Level.ExplosionInteraction.NONE);
                            m_146870_();
                        }
                    }
                };
        // The spawn point is 1.4 blocks along the look from the eyes (0.6 from muzzle plus 0.8)
        // and 0.15 down.
        Vec3 m = muzzle(p).m_82549_(look.m_82490_(0.8)); // spawn well clear of the player
        fb.m_6034_(m.f_82479_, m.f_82480_, m.f_82481_);
        p.m_9236_().m_7967_(fb);
        p.m_9236_().m_5898_(null, 1016, p.m_20183_(), 0);
    }

    private static void witherSkulls(ServerPlayer p) {
        // Three skulls are fired at delays 1, 6 and 11 ticks. idx is copied to a final local so
        // each scheduled lambda keeps its own index.
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            DelayedTaskScheduler.schedule(() -> {
                if (!p.m_6084_()) return;
                Vec3 look = look(p);
                net.minecraft.world.entity.projectile.WitherSkull sk =
                        new net.minecraft.world.entity.projectile.WitherSkull(p.m_9236_(), p,
                                look.f_82479_, look.f_82480_, look.f_82481_) {
                            @Override
                            protected void m_6532_(net.minecraft.world.phys.HitResult result) {
                                if (result.m_6662_() == net.minecraft.world.phys.HitResult.Type.ENTITY) {
                                    m_5790_((net.minecraft.world.phys.EntityHitResult) result);
                                }
                                if (!m_9236_().f_46443_) {
                                    // Small blast with no block destruction.
                                    m_9236_().m_255391_(this, m_20185_(), m_20186_(), m_20189_(), 1.0f, false, Level.ExplosionInteraction.NONE);
                                    m_146870_();
                                }
                            }
                        };
                // Only the third skull (idx 2) gets the flag set to true; the first two get false.
                sk.m_37629_(idx == 2);
                Vec3 m = muzzle(p);
                sk.m_6034_(m.f_82479_, m.f_82480_, m.f_82481_);
                p.m_9236_().m_7967_(sk);
                p.m_9236_().m_5898_(null, 1024, p.m_20183_(), 0);
            }, 1 + i * 5);
        }
    }

    private static void dragonBreath(ServerPlayer p) {
        Vec3 look = look(p);
        net.minecraft.world.entity.projectile.DragonFireball fb =
                new net.minecraft.world.entity.projectile.DragonFireball(p.m_9236_(), p,
                        look.f_82479_, look.f_82480_, look.f_82481_);
        // It spawns 1.4 blocks out like the ghast fireball. Unlike the other flyer shots, this one
        // is an unmodified DragonFireball with no impact override.
        Vec3 m = muzzle(p).m_82549_(look.m_82490_(0.8));
        fb.m_6034_(m.f_82479_, m.f_82480_, m.f_82481_);
        p.m_9236_().m_7967_(fb);
        sound(p, SoundEvents.f_11896_, 1.0f, 1.0f);
    }

    // --- Terrestrial ---
    private static void creeperBlast(ServerPlayer p) {
        // There is a 30-tick wind-up: a sound and a 30-tick effect at amplifier 2 with both flags
        // false.
        sound(p, SoundEvents.f_11837_, 1.0f, 0.5f);
        p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 2, false, false));
        // The blast fires 30 ticks later at strength 3.0, half a block above the player's feet,
        // with the player as source and the NONE interaction. It is skipped if the player is no
        // longer alive by then.
        DelayedTaskScheduler.schedule(() -> {
            if (p.m_6084_()) p.m_9236_().m_255391_(p, p.m_20185_(), p.m_20186_() + 0.5, p.m_20189_(), 3.0F,
                    false, Level.ExplosionInteraction.NONE);
        }, 30);
    }

    static void endermanBlink(ServerPlayer p) {
        Vec3 eye = p.m_146892_();
        Vec3 look = look(p);
        Vec3 end = eye.m_82549_(look.m_82490_(32));
        BlockHitResult hit = p.m_9236_().m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // The destination is pulled back 0.8 blocks along the look from the hit point, so the
        // player is not placed inside the face that was hit. A miss uses the 32-block end point
        // the same way.
        Vec3 dest = hit.m_82450_().m_82546_(look.m_82490_(0.8));
        // Lowers by half the player's height, so the player is placed standing around the aim
        // point rather than with their feet at eye level; a hit on a block's top face is not
        // lowered, so the player stands on that block.
        double drop = hit.m_6662_() == HitResult.Type.BLOCK && hit.m_82434_() == Direction.UP
                ? 0.0 : p.m_20206_() * 0.5;
        // For example, hitting a wall face with a 1.8-tall player drops the point by 0.9 before it
        // is floored to a block. The player then lands at that block's x/z centre and bottom y.
        BlockPos pos = BlockPos.m_274561_(dest.f_82479_, dest.f_82480_ - drop, dest.f_82481_);
        net.minecraft.server.level.ServerLevel level = p.m_284548_();
        // The two identical particle calls read the player's position before and after the
        // teleport, so the puffs appear at both ends of the blink.
        level.m_8767_(ParticleTypes.f_123760_, p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), 40, 0.4, 0.8, 0.4, 0.2);
        p.m_8999_(level, pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5,
                p.m_146908_(), p.m_146909_());
        p.f_19789_ = 0.0f;
        level.m_8767_(ParticleTypes.f_123760_, p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), 40, 0.4, 0.8, 0.4, 0.2);
        sound(p, SoundEvents.f_11852_, 1.0f, 1.0f);
    }

    // --- Aquatic / special ---
    private static void shulkerBullet(ServerPlayer p) {
        LivingEntity tgt = target(p, 32);
        if (tgt == null) {
            p.m_5661_(Component.m_237113_("Look at a target first."), true);
            // Removing the ready entry refunds the cooldown that use() just wrote. A press without
            // a target therefore costs nothing.
            READY_AT.remove(p.m_20148_());
            return;
        }
        net.minecraft.world.entity.projectile.ShulkerBullet bullet =
                new net.minecraft.world.entity.projectile.ShulkerBullet(p.m_9236_(), p, tgt, Direction.Axis.Y);
        Vec3 m = muzzle(p);
        bullet.m_6034_(m.f_82479_, m.f_82480_, m.f_82481_);
        p.m_9236_().m_7967_(bullet);
        sound(p, SoundEvents.f_12417_, 1.0f, 1.0f);
    }

    private static void evokerFangs(ServerPlayer p) {
        Vec3 look = look(p);
        // Only the horizontal look is used, so the fang line runs along the ground plane at the
        // player's feet y, whatever the pitch.
        Vec3 horiz = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
        float yaw = (float) net.minecraft.util.Mth.m_14136_(horiz.f_82481_, horiz.f_82479_);
        // Fourteen fangs are placed 1.25 blocks apart, from 1.25 to 17.5 blocks out. Each receives
        // its index i as the constructor's int argument, so the settings differ along the line.
        for (int i = 0; i < 14; i++) {
            double dist = 1.25 * (i + 1);
            p.m_9236_().m_7967_(new net.minecraft.world.entity.projectile.EvokerFangs(p.m_9236_(),
                    p.m_20185_() + horiz.f_82479_ * dist, p.m_20186_(),
                    p.m_20189_() + horiz.f_82481_ * dist, yaw, i, p));
        }
        sound(p, SoundEvents.f_11862_, 1.0f, 1.0f);
    }

    private static void sonicBoom(ServerPlayer p) {
        sound(p, SoundEvents.f_215771_, 3.0f, 1.0f);
        // The sonic boom beam has range 20, damage 10 and knockback 1.5, the strongest of the beam
        // callers.
        beam(p, 20, 10f, p.m_269291_().m_269285_(p), ParticleTypes.f_235902_, 1.5);
    }

    private static void guardianLaser(ServerPlayer p) {
        sound(p, SoundEvents.f_12001_, 1.0f, 1.0f);
        // The guardian laser has range 16 and damage 6, with knockback 0.0, so beam skips the push
        // entirely.
        beam(p, 16, 6f, p.m_269291_().m_269104_(p, p), ParticleTypes.f_123772_, 0.0);
    }

    // --- Ranged ---
    private static void witchPotion(ServerPlayer p) {
        // One of these four potions is picked per throw, with an index drawn from the player's
        // random source below pots.length, that is 0 to 3.
        Potion[] pots = {Potions.f_43582_, Potions.f_43584_, Potions.f_43615_, Potions.f_43593_};
        ThrownPotion tp = new ThrownPotion(p.m_9236_(), p);
        tp.m_37446_(PotionUtils.m_43549_(new ItemStack(Items.f_42736_),
                pots[p.m_217043_().m_188503_(pots.length)]));
        tp.m_37251_(p, p.m_146909_(), p.m_146908_(), -20.0f, 0.75f, 1.0f);
        p.m_9236_().m_7967_(tp);
        sound(p, SoundEvents.f_12553_, 1.0f, 1.0f);
    }

    static void arrowShot(ServerPlayer p, boolean slow) {
        net.minecraft.world.entity.projectile.Arrow arrow =
                new net.minecraft.world.entity.projectile.Arrow(p.m_9236_(), p);
        // Only the slow variant, which the vanilla chain gives to Strays, adds a 600-tick effect
        // to the arrow.
        if (slow) arrow.m_36870_(new MobEffectInstance(MobEffects.f_19597_, 600));
        // Only creative players can pick the arrow up.
        arrow.f_36705_ = net.minecraft.world.entity.projectile.AbstractArrow.Pickup.CREATIVE_ONLY;
        arrow.m_37251_(p, p.m_146909_(), p.m_146908_(), 0.0f, 3.0f, 1.0f);
        p.m_9236_().m_7967_(arrow);
        sound(p, SoundEvents.f_12382_, 1.0f, 1.0f);
    }

    private static void snowballs(ServerPlayer p) {
        // Three snowballs are launched with identical arguments in one tick. Any difference
        // between them comes from the launch call itself.
        for (int i = 0; i < 3; i++) {
            net.minecraft.world.entity.projectile.Snowball snow =
                    new net.minecraft.world.entity.projectile.Snowball(p.m_9236_(), p);
            snow.m_37251_(p, p.m_146909_(), p.m_146908_(), 0.0f, 1.6f, 4.0f);
            p.m_9236_().m_7967_(snow);
        }
        sound(p, SoundEvents.f_12479_, 1.0f, 1.0f);
    }

    static void llamaSpit(ServerPlayer p) {
        net.minecraft.world.entity.projectile.LlamaSpit spit =
                net.minecraft.world.entity.EntityType.f_20467_.m_20615_(p.m_9236_());
        // If the entity type yields no instance, the method returns with no sound. The cooldown
        // set by use() is still spent.
        if (spit == null) return;
        spit.m_5602_(p);
        Vec3 m = muzzle(p);
        spit.m_6034_(m.f_82479_, m.f_82480_, m.f_82481_);
        Vec3 look = look(p);
        // The spit starts at the muzzle point and is launched along the look with the arguments
        // 1.5 and 2.0.
        spit.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, 1.5f, 2.0f);
        p.m_9236_().m_7967_(spit);
        sound(p, SoundEvents.f_12098_, 1.0f, 1.0f);
    }

    static void webShot(ServerPlayer p) {
        LivingEntity tgt = target(p, 24);
        // A looked-at entity's position takes priority; otherwise the web goes to the aim point
        // within 24 blocks.
        Vec3 at = tgt != null ? tgt.m_20182_() : aimPoint(p, 24);
        // A fresh TemporaryBlocks per cast means each web's two blocks, at the point and one
        // above, are reverted by their own scheduled revertAll 80 ticks later, independent of
        // other casts.
        TemporaryBlocks temp = new TemporaryBlocks(p.m_284548_());
        BlockPos pos = BlockPos.m_274446_(at);
        temp.place(pos, Blocks.f_50033_.m_49966_());
        temp.place(pos.m_7494_(), Blocks.f_50033_.m_49966_());
        DelayedTaskScheduler.schedule(temp::revertAll, 80);
        p.m_284548_().m_8767_(ParticleTypes.f_123754_, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, 20, 0.4, 0.4, 0.4, 0.1);
        sound(p, SoundEvents.f_12432_, 1.0f, 1.4f);
    }

    // --- Physical ---
    static void golemToss(ServerPlayer p) {
        // Hits every other living entity within the player's box grown by 3 blocks. Each takes 8
        // damage and has 0.9 added to its current vertical motion, so existing motion is kept.
        for (LivingEntity le : p.m_9236_().m_6443_(LivingEntity.class,
                p.m_20191_().m_82400_(3.0), e -> e != p && e.m_6084_())) {
            le.m_6469_(p.m_269291_().m_269075_(p), 8f);
            le.m_20256_(le.m_20184_().m_82520_(0.0, 0.9, 0.0));
            le.f_19864_ = true;
        }
        sound(p, SoundEvents.f_12057_, 1.0f, 1.0f);
    }

    static void ravagerRoar(ServerPlayer p) {
        for (LivingEntity le : p.m_9236_().m_6443_(LivingEntity.class,
                p.m_20191_().m_82400_(4.0), e -> e != p && e.m_6084_())) {
            // The push direction runs from the player to each victim, normalised. Victims are sent
            // outward at 1.6 horizontally and 0.4 up after 6 damage, from a search box grown by 4
            // blocks.
            Vec3 away = le.m_20182_().m_82546_(p.m_20182_()).m_82541_();
            le.m_6469_(p.m_269291_().m_269075_(p), 6f);
            le.m_5997_(away.f_82479_ * 1.6, 0.4, away.f_82481_ * 1.6);
            le.f_19864_ = true;
        }
        p.m_284548_().m_8767_(ParticleTypes.f_123759_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 40, 2, 0.5, 2, 0.05);
        sound(p, SoundEvents.f_12363_, 1.0f, 1.0f);
    }

    static void leap(ServerPlayer p) {
        Vec3 look = look(p);
        // The vertical motion is always 1.0, whatever the pitch; only the horizontal part follows
        // the look, scaled by 0.9.
        p.m_20334_(look.f_82479_ * 0.9, 1.0, look.f_82481_ * 0.9);
        p.f_19864_ = true;
        p.f_19789_ = 0.0f;
        sound(p, SoundEvents.f_12387_, 0.8f, 1.0f);
    }

    static void wingBurst(ServerPlayer p) {
        Vec3 look = look(p);
        // The vertical part is at least 0.6. Looking down with look.y -0.5 gives max(0.6, -0.7) =
        // 0.6, so the burst always lifts.
        p.m_20334_(look.f_82479_ * 1.4, Math.max(0.6, look.f_82480_ * 1.4), look.f_82481_ * 1.4);
        p.f_19864_ = true;
        p.f_19789_ = 0.0f;
        p.m_284548_().m_8767_(ParticleTypes.f_123796_, p.m_20185_(), p.m_20186_() + 0.5, p.m_20189_(), 12, 0.3, 0.2, 0.3, 0.02);
        sound(p, SoundEvents.f_12230_, 0.8f, 1.3f);
    }

    // =====================================================================
    // Morph passives & immunities
    // =====================================================================

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // Proceeds only when both entities reported by the damage source are the same
        // ServerPlayer.
        if (!(event.getSource().m_7640_() instanceof ServerPlayer p)) return;
        if (event.getSource().m_7639_() != p) return;
        EntityType<?> type = MorphManager.typeOf(MorphManager.morphOf(p));
        if (type == null) return;
        net.minecraft.world.entity.Entity probe = MorphTraits.probe(p.m_9236_(), type);
        LivingEntity victim = event.getEntity();
        // Kit passive (on-hit proc) for the hand-authored creatures.
        AlexsMobsMorphs.Kit kit = AlexsMobsMorphs.kit(type);
        // A kit type returns here even when its passive is null, so kit creatures never get
        // profile or vanilla-class passives.
        if (kit != null) {
            if (kit.passive() != null) kit.passive().accept(p, victim);
            return;
        }
        // Modded / third-party mobs: an on-hit passive from MorphProfiles, before the
        // vanilla-class fallback.
        MorphProfiles.Passive tag = MorphProfiles.passive(probe, type);
        net.minecraft.resources.ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
        // A profile passive applies only to registered types outside the minecraft namespace.
        // Vanilla types with a profile tag still use the class fallback below, and the return
        // stops a modded type from also getting that fallback.
        if (tag != null && id != null && !"minecraft".equals(id.m_135827_())) {
            switch (tag) {
                case POISON -> victim.m_147207_(new MobEffectInstance(MobEffects.f_19614_, 140, 0), p);
                case WITHER -> victim.m_147207_(new MobEffectInstance(MobEffects.f_19615_, 200, 0), p);
                case FIRE   -> victim.m_20254_(4);
                // FREEZE matches the frost shard hit: an 80-tick effect at amplifier 1, and the
                // counter raised to at least 160.
                case FREEZE -> { victim.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 80, 1), p);
                    victim.m_146917_(Math.max(victim.m_146888_(), 160)); }
                case BLIND  -> victim.m_147207_(new MobEffectInstance(MobEffects.f_19610_, 60, 0), p);
                case KNOCK_UP -> { victim.m_20256_(victim.m_20184_().m_82520_(0.0, 0.6, 0.0));
                    victim.f_19864_ = true; }
            }
            return;
        }
        // Vanilla-class fallback.
        if (probe instanceof net.minecraft.world.entity.monster.CaveSpider || probe instanceof Bee) {
            victim.m_147207_(new MobEffectInstance(MobEffects.f_19614_, 140, 0), p);
        } else if (probe instanceof net.minecraft.world.entity.monster.WitherSkeleton
                || probe instanceof net.minecraft.world.entity.boss.wither.WitherBoss) {
            victim.m_147207_(new MobEffectInstance(MobEffects.f_19615_, 200, 0), p);
        } else if (probe instanceof net.minecraft.world.entity.monster.Husk) {
            victim.m_147207_(new MobEffectInstance(MobEffects.f_19612_, 140, 0), p);
        } else if (probe instanceof net.minecraft.world.entity.monster.Blaze
                || probe instanceof net.minecraft.world.entity.monster.MagmaCube) {
            // Blaze and magma cube morphs set the victim on fire with the argument 4.
            victim.m_20254_(4);
        } else if (probe instanceof net.minecraft.world.entity.animal.IronGolem) {
            // The iron golem adds 0.6 to the victim's vertical motion, the same as the KNOCK_UP
            // profile tag.
            victim.m_20256_(victim.m_20184_().m_82520_(0.0, 0.6, 0.0));
            victim.f_19864_ = true;
        }
    }

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        // Only server players are checked. When the form qualifies, the whole fall event is
        // cancelled, not just reduced.
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        EntityType<?> type = MorphManager.typeOf(MorphManager.morphOf(p));
        if (type == null) return;
        if (noFallDamage(MorphTraits.probe(p.m_9236_(), type), type)) event.setCanceled(true);
    }
}
