/*
 * Maps entity types from the alexsmobs namespace to morph kits: each Kit holds a flyer flag, a
 * display name, a cooldown, an active ability run with the morphed ServerPlayer, and an optional
 * on-hit passive that receives the player and the struck LivingEntity. The static block fills the
 * shared KITS map through add once, when the class initializes, and kit is the only public method
 * that reads it. Abilities are built by combining small factories such as self, aura, ping,
 * constrict and dash with all, and most of them hand targeting, movement and sound to
 * MorphAbilities. Timed follow-up steps are queued on DelayedTaskScheduler.
 */
package com.example.myspellsaddon.morph;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds no instances. Its state is the static KITS table, filled at class initialization.
 */
public final class AlexsMobsMorphs {
    /**
     * kit compares the first part of an entity type's registry key against this string, and effect
     * uses it to build registry ids.
     */
    public static final String NAMESPACE = "alexsmobs";

    /**
     * In every registration passive is either a lambda or null, so callers must treat a null
     * passive as having no on-hit behaviour. cooldown is stored exactly as passed to add.
     */
    public record Kit(boolean flyer, String abilityName, int cooldown,
                      Consumer<ServerPlayer> ability, BiConsumer<ServerPlayer, LivingEntity> passive) {}

    /**
     * Keyed by the string given to add, for example "grizzly_bear". Written only from the static
     * block and read by kit, so after initialization it is only read.
     */
    private static final Map<String, Kit> KITS = new HashMap<>();

    private AlexsMobsMorphs() {
    }

    /**
     * Returns null in three cases: the type has no registry key, the key belongs to another
     * namespace, or no kit was added for that name. Otherwise the second part of the key selects
     * the entry, so a key whose m_135815_() is "tiger" returns the Stealth Pounce kit.
     */
    public static Kit kit(EntityType<?> type) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
        // The null check must come first, because the next call dereferences key.
        if (key == null || !NAMESPACE.equals(key.m_135827_())) {
            return null;
        }
        return KITS.get(key.m_135815_());
    }

    /**
     * Builds an instance of the alexsmobs effect with the given id. If the registry lookup yields
     * null, the same duration and amplifier are applied to fallback instead, so a kit still works
     * without that effect.
     */
    private static MobEffectInstance effect(String id, MobEffect fallback, int duration, int amplifier) {
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(NAMESPACE, id));
        return new MobEffectInstance(effect != null ? effect : fallback, duration, amplifier);
    }

    /**
     * The lookup through effect runs inside the lambda, so the registry is read on every hit
     * rather than once when the kit is registered, and each hit gets a new instance.
     */
    private static BiConsumer<ServerPlayer, LivingEntity> hitEffect(String id, MobEffect fallback, int duration, int amplifier) {
        return (player, target) -> target.m_147207_(effect(id, fallback, duration, amplifier), player);
    }

    /**
     * A variant with no registry lookup. It builds a new instance from the given effect on every
     * hit, with the player as the second argument.
     */
    private static BiConsumer<ServerPlayer, LivingEntity> hitEffect(MobEffect fallback, int duration, int amplifier) {
        return (player, target) -> target.m_147207_(new MobEffectInstance(fallback, duration, amplifier), player);
    }

    /**
     * The instances passed here are templates kept inside the lambda for the life of the kit. Each
     * use builds a new MobEffectInstance from every template, so the shared templates themselves
     * are never handed to a player.
     */
    private static Consumer<ServerPlayer> self(MobEffectInstance... effects) {
        return player -> {
            for (MobEffectInstance effect : effects) {
                player.m_7292_(new MobEffectInstance(effect));
            }
        };
    }

    /**
     * Runs the actions in argument order on the same player. For example, in all(INVISIBLE,
     * dash(...)) the effects are applied before the dash.
     */
    @SafeVarargs
    private static Consumer<ServerPlayer> all(Consumer<ServerPlayer>... actions) {
        return player -> {
            for (Consumer<ServerPlayer> action : actions) {
                action.accept(player);
            }
        };
    }

    /**
     * The same effect templates are reused on every use and are copied per entity, so every
     * affected entity gets its own instance.
     */
    private static Consumer<ServerPlayer> aura(double radius, MobEffectInstance... effects) {
        return player -> {
            // Searches for LivingEntity instances inside the player's bounding box grown by
            // radius. The filter excludes the caster and keeps only entities whose m_6084_() is
            // true.
            for (LivingEntity entity : player.m_9236_().m_6443_(LivingEntity.class,
                    player.m_20191_().m_82400_(radius),
                    nearby -> nearby != player && nearby.m_6084_())) {
                for (MobEffectInstance effect : effects) {
                    entity.m_147207_(new MobEffectInstance(effect), player);
                }
            }
            // Spawns a single particle at the caster's position plus 1.0 on y, whether or not any
            // entity was affected.
            player.m_284548_().m_8767_(ParticleTypes.f_235902_, player.m_20185_(), player.m_20186_() + 1.0,
                    player.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
        };
    }

    /**
     * Applies a fixed effect to every other living entity within the grown box, for 200 ticks at
     * amplifier 0 with both trailing flags false. A sound plays afterwards, even when nothing was
     * found.
     */
    private static Consumer<ServerPlayer> ping(double radius) {
        return player -> {
            for (LivingEntity entity : player.m_9236_().m_6443_(LivingEntity.class,
                    player.m_20191_().m_82400_(radius),
                    nearby -> nearby != player && nearby.m_6084_())) {
                entity.m_147207_(new MobEffectInstance(MobEffects.f_19619_, 200, 0,
                        false, false), player);
            }
            MorphAbilities.sound(player, SoundEvents.f_276532_, 1.5F, 0.6F);
        };
    }

    /**
     * Schedules hits * 2 timed pulls on one target. For anaconda, constrict(4, 3.0F) gives 8 tasks
     * at delays 10, 20, and so on up to 80, each requesting 3.0 damage, for 24.0 in total if all
     * of them run.
     */
    private static Consumer<ServerPlayer> constrict(int hits, float damage) {
        return player -> {
            // The target is chosen once, when the ability is cast, and every scheduled task
            // captures that same entity.
            LivingEntity target = MorphAbilities.target(player, 6.0);
            if (target == null) {
                return;
            }
            // The loop starts at 1, so the first pull is already 10 units after the cast rather
            // than immediate.
            for (int i = 1; i <= hits * 2; i++) {
                int delay = i * 10;
                DelayedTaskScheduler.schedule(() -> {
                    // Each task checks again that both entities pass m_6084_(), so a dead caster
                    // or target cancels the remaining pulls without removing them from the
                    // scheduler.
                    if (!player.m_6084_() || !target.m_6084_()) {
                        return;
                    }
                    // The look vector is read again in every task, so turning during the hold
                    // moves where the target is placed.
                    Vec3 look = MorphAbilities.look(player);
                    // Multiplying by (1.0, 0.0, 1.0) zeroes the vertical part of the look vector
                    // before it is resized to 1.4 and added to the player's position, giving a
                    // point in front of the player at any pitch.
                    Vec3 drag = player.m_20182_().m_82549_(look.m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(1.4));
                    // The target is set to the player's current y, not the drag point's y, so it
                    // stays level with the caster.
                    target.m_6021_(drag.f_82479_, player.m_20186_(), drag.f_82481_);
                    // Sets the target's motion to the zero vector before the damage, so each pulse
                    // leaves the target still at the drag point.
                    target.m_20256_(Vec3.f_82478_);
                    target.m_6469_(player.m_269291_().m_269075_(player), damage);
                    player.m_284548_().m_8767_(ParticleTypes.f_123766_, drag.f_82479_,
                            player.m_20186_() + 0.8, drag.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
                }, delay);
            }
            // The sound plays when the tasks are scheduled, not when they run.
            MorphAbilities.sound(player, SoundEvents.f_12316_, 1.0F, 0.6F);
        };
    }

    /**
     * Pulls a target found within range toward the caster and damages it at once. Nothing happens
     * if no target is found.
     */
    private static Consumer<ServerPlayer> tongue(double range, float damage) {
        return player -> {
            LivingEntity target = MorphAbilities.target(player, range);
            if (target == null) {
                return;
            }
            // Subtracting the target's position from the player's makes the vector point from the
            // target to the player. It is resized to 1.4 and used as horizontal motion.
            Vec3 pull = player.m_20182_().m_82546_(target.m_20182_()).m_82541_().m_82490_(1.4);
            // The vertical part is a fixed 0.35 rather than derived from the pull, so the target
            // is lifted while pulled in.
            target.m_20334_(pull.f_82479_, 0.35, pull.f_82481_);
            // Set after the motion is changed, matching every other place in this class that sets
            // this flag after a motion change.
            target.f_19864_ = true;
            target.m_6469_(player.m_269291_().m_269075_(player), damage);
            MorphAbilities.sound(player, SoundEvents.f_215697_, 1.0F, 1.0F);
        };
    }

    /**
     * Reach is fixed at 4.5 for every kit that uses this. Only damage and knockback vary.
     */
    private static Consumer<ServerPlayer> smash(float damage, double knockback) {
        return player -> {
            LivingEntity target = MorphAbilities.target(player, 4.5);
            if (target == null) {
                return;
            }
            Vec3 look = MorphAbilities.look(player);
            target.m_6469_(player.m_269291_().m_269075_(player), damage);
            // Horizontal motion is the look direction times knockback. For kangaroo, with
            // knockback 2.6 and a look x of 0.5, the x motion becomes 1.3, and y is always 0.45.
            target.m_20334_(look.f_82479_ * knockback, 0.45, look.f_82481_ * knockback);
            target.f_19864_ = true;
            player.m_284548_().m_8767_(ParticleTypes.f_123813_, target.m_20185_(),
                    target.m_20186_() + 1.0, target.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
            MorphAbilities.sound(player, SoundEvents.f_12314_, 1.2F, 0.7F);
        };
    }

    /**
     * Needs a Mob within 8.0 whose main-hand stack fails the m_41619_() check. Any other target,
     * or none, ends the ability silently.
     */
    private static Consumer<ServerPlayer> snatch() {
        return player -> {
            LivingEntity target = MorphAbilities.target(player, 8.0);
            if (!(target instanceof Mob mob) || mob.m_21205_().m_41619_()) {
                return;
            }
            // The copy is taken before the slot is overwritten, so the dropped stack keeps the
            // item's data after the mob's hand is replaced.
            ItemStack stolen = mob.m_21205_().m_41777_();
            mob.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            // The item spawns at the caster's position plus 0.5 on y, not at the mob.
            player.m_9236_().m_7967_(new ItemEntity(player.m_9236_(), player.m_20185_(),
                    player.m_20186_() + 0.5, player.m_20189_(), stolen));
            MorphAbilities.sound(player, SoundEvents.f_12019_, 1.0F, 1.2F);
        };
    }

    /**
     * Fires one arrow from the caster, with an optional effect template copied onto each shot.
     * When tip is null the arrow carries no added effect.
     */
    private static Consumer<ServerPlayer> dart(MobEffectInstance tip, float velocity) {
        return player -> {
            Arrow arrow = new Arrow(player.m_9236_(), player);
            if (tip != null) {
                arrow.m_36870_(new MobEffectInstance(tip));
            }
            // Only players in creative mode can pick the arrow up, so survival players cannot
            // recover it.
            arrow.f_36705_ = AbstractArrow.Pickup.CREATIVE_ONLY;
            // Aims from the player's two rotation values, with velocity as given and the last
            // argument fixed at 1.0.
            arrow.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, velocity, 1.0F);
            player.m_9236_().m_7967_(arrow);
            MorphAbilities.sound(player, SoundEvents.f_11687_, 1.0F, 1.3F);
        };
    }

    /**
     * A thin wrapper so that MorphAbilities.dash can be combined with all. Its arguments are
     * passed through unchanged.
     */
    private static Consumer<ServerPlayer> dash(double power, double lift, float damage, double selfSpeed) {
        return player -> MorphAbilities.dash(player, power, lift, damage, selfSpeed);
    }

    /**
     * One shared consumer, used by tiger, snow_leopard, underminer and spectre. Its single
     * template gives 40 ticks at amplifier 0, with both trailing flags false.
     */
    private static final Consumer<ServerPlayer> INVISIBLE = self(
            new MobEffectInstance(MobEffects.f_19609_, 40, 0, false, false));

    /**
     * A later call with the same path replaces the earlier kit, because put overwrites. Each path
     * here is unique, so no kit is lost.
     */
    private static void add(String path, boolean flyer, String name, int cooldown,
                            Consumer<ServerPlayer> ability, BiConsumer<ServerPlayer, LivingEntity> passive) {
        KITS.put(path, new Kit(flyer, name, cooldown, ability, passive));
    }

    static {
        // The registrations are evaluated when the class initializes, so the effect(...) calls
        // placed directly in self or aura arguments read the registry at that moment. Those inside
        // lambdas or hitEffect read it when they run.
        add("grizzly_bear", false, "Maul", 50,
                all(dash(0.9, 0.2, 7.0F, 1.0), MorphAbilities::golemToss), null);
        add("gorilla", false, "Chest Beat", 80,
                all(self(new MobEffectInstance(MobEffects.f_19600_, 200, 1)), MorphAbilities::ravagerRoar),
                (player, target) -> {
                    // Adds 0.5 to the y part of the target's current motion instead of replacing
                    // it, so horizontal motion is kept.
                    target.m_20256_(target.m_20184_().m_82520_(0.0, 0.5, 0.0));
                    target.f_19864_ = true;
                });
        add("tiger", false, "Stealth Pounce", 50,
                all(INVISIBLE, dash(1.5, 0.35, 9.0F, 0.6)),
                hitEffect("exsanguination", MobEffects.f_19615_, 100, 0));
        add("snow_leopard", false, "Silent Pounce", 40,
                all(INVISIBLE, dash(1.4, 0.4, 6.0F, 0.5)),
                hitEffect(MobEffects.f_19597_, 60, 1));
        add("maned_wolf", false, "Stilt Pounce", 30, dash(1.3, 0.5, 5.0F, 0.5), null);
        add("tasmanian_devil", false, "Howl", 60,
                aura(6.0, effect("fear", MobEffects.f_19613_, 100, 0),
                        new MobEffectInstance(MobEffects.f_19597_, 100, 1)),
                hitEffect("exsanguination", MobEffects.f_19615_, 60, 0));
        // Queues a three-step sequence: leap now, a downward motion of -1.6 at delay 12, then
        // golemToss at delay 20. Each later step is skipped if m_6084_() fails for the player by
        // then.
        add("dropbear", false, "Drop Slam", 60, player -> {
            MorphAbilities.leap(player);
            DelayedTaskScheduler.schedule(() -> {
                if (player.m_6084_()) {
                    player.m_20334_(0.0, -1.6, 0.0);
                    player.f_19864_ = true;
                }
            }, 12);
            DelayedTaskScheduler.schedule(() -> {
                if (player.m_6084_()) {
                    MorphAbilities.golemToss(player);
                }
            }, 20);
        }, null);
        add("kangaroo", false, "Kick", 30, smash(8.0F, 2.6), null);
        // The particle burst is appended through all, so it runs after smash, even when smash
        // found no target and returned early.
        add("mantis_shrimp", false, "Cavitation Punch", 40, all(smash(11.0F, 3.0),
                player -> player.m_284548_().m_8767_(ParticleTypes.f_123772_,
                        player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                        30, 0.6, 0.6, 0.6, 0.2)), null);
        add("skelewag", false, "Cutlass Lunge", 30, dash(1.3, 0.1, 8.0F, 0.5), null);
        add("gelada_monkey", false, "Grass Toss", 50, MorphAbilities::ravagerRoar, null);

        add("murmur", false, "Head Throw", 40, dart(null, 2.4F), null);
        add("rhinoceros", false, "Horn Charge", 50, dash(1.8, 0.1, 9.0F, 2.2),
                (player, target) -> {
                    target.m_20256_(target.m_20184_().m_82520_(0.0, 0.5, 0.0));
                    target.f_19864_ = true;
                });
        add("moose", false, "Antler Charge", 50, dash(1.7, 0.1, 8.0F, 2.0), null);
        add("bison", false, "Stampede", 50,
                all(self(new MobEffectInstance(MobEffects.f_19606_, 60, 1)),
                        dash(1.7, 0.1, 7.0F, 1.8)), null);
        add("tusklin", false, "Tusk Charge", 40, dash(1.6, 0.1, 7.0F, 1.6), null);
        add("elephant", false, "Trumpet Stomp", 80,
                all(MorphAbilities::ravagerRoar, MorphAbilities::golemToss),
                (player, target) -> {
                    target.m_20256_(target.m_20184_().m_82520_(0.0, 0.6, 0.0));
                    target.f_19864_ = true;
                });
        add("rocky_roller", false, "Rolling Charge", 40,
                all(self(new MobEffectInstance(MobEffects.f_19606_, 40, 2)),
                        dash(1.8, 0.0, 7.0F, 1.5)), null);

        add("rattlesnake", false, "Rattle", 60,
                aura(6.0, effect("fear", MobEffects.f_19613_, 100, 0),
                        new MobEffectInstance(MobEffects.f_19597_, 100, 1)),
                hitEffect(MobEffects.f_19614_, 160, 1));
        // The longest cooldown in the table, 120, goes with eight scheduled pulls. The passive
        // applies separately to normal hits.
        add("anaconda", false, "Constrict", 120, constrict(4, 3.0F),
                hitEffect(MobEffects.f_19597_, 80, 2));
        add("komodo_dragon", false, "Venom Bite", 30, dash(1.1, 0.2, 6.0F, 0.3),
                (player, target) -> {
                    target.m_147207_(new MobEffectInstance(MobEffects.f_19614_, 200, 1), player);
                    target.m_147207_(new MobEffectInstance(MobEffects.f_19612_, 200, 0), player);
                });
        // Same path as the caiman below. Both use constrict: crocodile with 3 hits gives 6 pulls
        // of 4.0, and caiman with 2 hits gives 4 pulls of 3.5.
        add("crocodile", false, "Death Roll", 100, constrict(3, 4.0F), null);
        add("caiman", false, "Death Roll", 100, constrict(2, 3.5F), null);
        add("alligator_snapping_turtle", false, "Snap", 30,
                all(self(new MobEffectInstance(MobEffects.f_19606_, 60, 1)),
                        dash(0.9, 0.1, 8.0F, 0.2)), null);
        add("centipede_head", false, "Venom Lunge", 30, dash(1.2, 0.1, 6.0F, 0.3),
                hitEffect(MobEffects.f_19614_, 200, 1));
        add("lobster", false, "Pinch", 25, dash(1.0, 0.2, 6.0F, 0.3),
                hitEffect(MobEffects.f_19597_, 60, 1));
        add("platypus", false, "Electroreception", 60, ping(16.0),
                hitEffect(MobEffects.f_19614_, 120, 0));
        add("warped_toad", false, "Tongue Lash", 30, tongue(12.0, 4.0F), null);
        add("anteater", false, "Tongue Snatch", 30, tongue(10.0, 3.0F), null);

        add("raccoon", false, "Pickpocket", 40,
                all(snatch(), self(new MobEffectInstance(MobEffects.f_19596_, 80, 2))), null);
        add("capuchin_monkey", false, "Dart Throw", 25,
                dart(new MobEffectInstance(MobEffects.f_19614_, 100, 0), 2.2F), null);
        add("straddler", false, "Spear Throw", 30, dart(null, 3.0F), null);
        // Both effect templates are passed to MorphAbilities.cloudAhead with the particle. What it
        // does with them is up to that method.
        add("skunk", false, "Spray", 80, player -> MorphAbilities.cloudAhead(player,
                ParticleTypes.f_123763_, new MobEffectInstance(MobEffects.f_19614_, 100, 0),
                new MobEffectInstance(MobEffects.f_19604_, 200, 0)), null);
        add("mungus", false, "Spore Burst", 80, player -> MorphAbilities.cloudAhead(player,
                ParticleTypes.f_175833_, new MobEffectInstance(MobEffects.f_19614_, 100, 0)), null);
        add("bunfungus", false, "Spore Bounce", 60,
                all(MorphAbilities::leap, player -> MorphAbilities.cloudAhead(player,
                        ParticleTypes.f_175833_, new MobEffectInstance(MobEffects.f_19597_, 100, 1))), null);
        add("banana_slug", false, "Slime Trail", 60, player -> MorphAbilities.cloudAhead(player,
                ParticleTypes.f_123753_, new MobEffectInstance(MobEffects.f_19597_, 100, 2)), null);
        add("guster", false, "Sand Gust", 60,
                all(MorphAbilities::ravagerRoar,
                        aura(5.0, new MobEffectInstance(MobEffects.f_19610_, 60, 0))), null);
        add("mimicube", false, "Cube Bounce", 20, MorphAbilities::leap, null);
        add("skreecher", false, "Skreech", 80,
                all(ping(24.0), aura(8.0, new MobEffectInstance(MobEffects.f_216964_, 100, 0))), null);

        // Combines the player's m_269291_() with m_269104_(player, player) to get the damage
        // source for the beam. The range is 20.0, with 8.0 damage.
        add("farseer", true, "Farseer Beam", 50,
                player -> MorphAbilities.beam(player, 20.0, 8.0F,
                        player.m_269291_().m_269104_(player, player), ParticleTypes.f_123810_, 0.3), null);
        add("underminer", false, "Burrow", 50, all(INVISIBLE, dash(1.4, 0.0, 6.0F, 0.2)), null);
        // Effects are applied only if a target is found within 16.0, but the blink runs in every
        // case, so the caster still moves when no target is found.
        add("enderiophage", true, "Infect", 60, player -> {
            LivingEntity target = MorphAbilities.target(player, 16.0);
            if (target != null) {
                target.m_147207_(effect("ender_flu", MobEffects.f_19604_, 400, 0), player);
                target.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 200, 0), player);
            }
            MorphAbilities.endermanBlink(player);
        }, hitEffect("ender_flu", MobEffects.f_19604_, 200, 0));
        add("endergrade", true, "Blink", 30, MorphAbilities::endermanBlink, null);
        add("void_worm", true, "Void Portal", 40, MorphAbilities::endermanBlink,
                hitEffect(MobEffects.f_19615_, 100, 0));

        add("roadrunner", false, "Road Run", 60,
                all(self(effect("fleet_footed", MobEffects.f_19596_, 120, 2)),
                        dash(1.4, 0.1, 3.0F, 0.4)), null);
        add("gazelle", false, "Bound", 20, MorphAbilities::leap, null);
        add("emu", false, "Dodge Sprint", 60,
                all(self(new MobEffectInstance(MobEffects.f_19596_, 100, 2),
                        new MobEffectInstance(MobEffects.f_19606_, 60, 1)),
                        dash(1.3, 0.1, 3.0F, 0.4)), null);
        add("cockroach", false, "Scurry", 40,
                all(self(new MobEffectInstance(MobEffects.f_19596_, 100, 3)),
                        dash(1.2, 0.0, 2.0F, 0.2)), null);
        add("jerboa", false, "Hop", 15, MorphAbilities::leap, null);
        add("rain_frog", false, "Hop", 15, MorphAbilities::leap, null);

        add("crow", true, "Peck Dive", 30, dash(2.0, 0.0, 5.0F, 0.5), null);
        // The target search runs only after MorphAbilities.dash has returned. A target within 5.0
        // gets 1.1 added to its vertical motion.
        add("bald_eagle", true, "Talon Grab", 50, player -> {
            MorphAbilities.dash(player, 2.0, 0.0, 6.0F, 0.2);
            LivingEntity target = MorphAbilities.target(player, 5.0);
            if (target != null) {
                target.m_20256_(target.m_20184_().m_82520_(0.0, 1.1, 0.0));
                target.f_19864_ = true;
            }
        }, null);
        add("seagull", true, "Snatch", 40, all(snatch(), MorphAbilities::wingBurst), null);
        add("blue_jay", true, "Swoop", 30, dash(2.0, 0.0, 4.0F, 0.5), null);
        add("toucan", true, "Swoop", 30, dash(1.8, 0.0, 4.0F, 0.5), null);
        add("hummingbird", true, "Nectar Dash", 40,
                all(self(new MobEffectInstance(MobEffects.f_19605_, 60, 1)),
                        dash(1.6, 0.1, 2.0F, 0.2)), null);
        // The search has no filter, so the caster, as a ServerPlayer inside its own box, also
        // receives the blessing. The registry lookup happens again for each player on every cast.
        add("sunbird", true, "Sunbird Blessing", 100, all(player -> {
            for (ServerPlayer ally : player.m_284548_().m_45976_(ServerPlayer.class,
                    player.m_20191_().m_82400_(8.0))) {
                ally.m_7292_(effect("sunbird_blessing", MobEffects.f_19591_, 400, 0));
            }
        }, MorphAbilities::wingBurst), (player, target) -> target.m_20254_(3));
        add("soul_vulture", true, "Soul Dive", 40, dash(2.0, 0.0, 6.0F, 0.5),
                (player, target) -> {
                    target.m_147207_(new MobEffectInstance(MobEffects.f_19615_, 100, 0), player);
                    // Called with 1.0 on every hit, alongside the effect applied to the target.
                    player.m_5634_(1.0F);
                });
        add("shoebill", true, "Beak Strike", 40, dash(1.6, 0.1, 8.0F, 0.6), null);
        add("potoo", true, "Wing Burst", 20, MorphAbilities::wingBurst, null);
        add("cosmaw", true, "Wing Burst", 20, MorphAbilities::wingBurst, null);
        add("flutter", true, "Wing Burst", 20, MorphAbilities::wingBurst, null);
        add("sugar_glider", true, "Glide", 30,
                all(self(new MobEffectInstance(MobEffects.f_19591_, 100, 0)),
                        MorphAbilities::wingBurst), null);
        add("fly", true, "Buzz", 40,
                all(aura(4.0, new MobEffectInstance(MobEffects.f_19604_, 120, 0)),
                        MorphAbilities::wingBurst), null);
        // The passive only acts on the player. It calls m_5634_(1.5F) and never touches the
        // target.
        add("crimson_mosquito", true, "Blood Spit", 20, MorphAbilities::llamaSpit,
                (player, target) -> player.m_5634_(1.5F));
        add("warped_mosco", true, "Mosco Charge", 40, dash(2.0, 0.1, 8.0F, 1.0), null);
        add("tarantula_hawk", true, "Paralyzing Sting", 40, dash(1.8, 0.0, 5.0F, 0.2),
                (player, target) -> {
                    target.m_147207_(effect("debilitating_sting", MobEffects.f_19597_, 200, 3), player);
                    target.m_147207_(new MobEffectInstance(MobEffects.f_19614_, 100, 0), player);
                });

        add("spectre", true, "Phase Glide", 40, all(INVISIBLE, MorphAbilities::wingBurst), null);
        add("orca", false, "Echolocation", 50,
                all(ping(24.0), dash(2.2, 0.0, 6.0F, 0.6)), null);
        // The damage source comes from m_269285_(player), unlike farseer's two-argument one. The
        // final 2.0 is passed to MorphAbilities.beam, where farseer passes 0.3.
        add("cachalot_whale", false, "Echo Blast", 80,
                player -> MorphAbilities.beam(player, 24.0, 10.0F,
                        player.m_269291_().m_269285_(player), ParticleTypes.f_235902_, 2.0), null);
        add("hammerhead_shark", false, "Frenzy Surge", 30, dash(2.2, 0.0, 7.0F, 0.4),
                hitEffect("exsanguination", MobEffects.f_19615_, 100, 0));
        add("frilled_shark", false, "Frenzy Surge", 30, dash(2.0, 0.0, 6.0F, 0.4),
                hitEffect("exsanguination", MobEffects.f_19615_, 100, 0));
        add("giant_squid", false, "Ink Jet", 60,
                all(player -> MorphAbilities.cloudAhead(player, ParticleTypes.f_123765_,
                        new MobEffectInstance(MobEffects.f_19610_, 100, 0)),
                        dash(2.0, 0.0, 3.0F, 0.3)),
                hitEffect(MobEffects.f_19610_, 60, 0));
        add("mimic_octopus", false, "Camouflage", 80,
                all(self(new MobEffectInstance(MobEffects.f_19609_, 120, 0, false, false)),
                        player -> MorphAbilities.cloudAhead(player, ParticleTypes.f_123765_,
                                new MobEffectInstance(MobEffects.f_19610_, 80, 0))), null);
        add("comb_jelly", false, "Bioluminescence", 60, ping(16.0),
                hitEffect(MobEffects.f_19614_, 80, 0));
        add("laviathan", false, "Magma Breath", 50,
                all(self(new MobEffectInstance(MobEffects.f_19607_, 200, 0)),
                        MorphAbilities::blazeVolley), (player, target) -> target.m_20254_(4));
        add("bone_serpent", false, "Lava Lunge", 40,
                all(self(new MobEffectInstance(MobEffects.f_19607_, 200, 0)),
                        dash(2.0, 0.1, 7.0F, 0.5)), (player, target) -> target.m_20254_(3));
        // Math.max never lowers the target's value: a current 200 stays 200, while 50 is raised to
        // 160.
        add("froststalker", false, "Ice Spikes", 30, MorphAbilities::frostShards,
                (player, target) -> target.m_146917_(Math.max(target.m_146888_(), 160)));
        add("terrapin", false, "Shell Spin", 40,
                all(self(new MobEffectInstance(MobEffects.f_19606_, 60, 1)),
                        dash(1.6, 0.0, 5.0F, 1.2)), null);
        add("flying_fish", false, "Glide Leap", 20,
                all(MorphAbilities::leap, self(new MobEffectInstance(MobEffects.f_19591_, 60, 0))), null);
        // The seven Surge kits that start here share identical settings, so a change to one must
        // be repeated on the others to keep them matching.
        add("seal", false, "Surge", 30, dash(2.2, 0.0, 3.0F, 0.4), null);
        add("catfish", false, "Surge", 30, dash(2.2, 0.0, 3.0F, 0.4), null);
        add("blobfish", false, "Surge", 30, dash(2.2, 0.0, 3.0F, 0.4), null);
        add("cosmic_cod", false, "Surge", 30, dash(2.2, 0.0, 3.0F, 0.4), null);
        add("devils_hole_pupfish", false, "Surge", 30, dash(2.2, 0.0, 3.0F, 0.4), null);
        add("triops", false, "Surge", 30, dash(2.2, 0.0, 3.0F, 0.4), null);
        add("mudskipper", false, "Surge", 30, dash(2.2, 0.0, 3.0F, 0.4), null);
    }
}
