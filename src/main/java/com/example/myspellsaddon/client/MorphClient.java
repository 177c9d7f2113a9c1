package com.example.myspellsaddon.client;

import com.example.myspellsaddon.morph.MorphAbilities;
import com.example.myspellsaddon.morph.MorphManager;
import com.example.myspellsaddon.morph.MorphTraits;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Morph rendering and animation (client only).
 *
 * Each morphed player gets a local copy of the real entity as a puppet: it is
 * positioned, rotated and walk-animated to match the player, then rendered
 * through its own entity renderer in place of the player model.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class MorphClient {
    private MorphClient() {}

    /** Authoritative morph ids from the server. */
    public static void applySync(int playerId, ResourceLocation morphId) {
        MorphManager.setClient(playerId, morphId);
        // Dropping the cached puppet forces bodyFor to build a fresh one of the new type on the
        // next render or tick.
        BODIES.remove(playerId);
        // The morph changes the player's size, so recompute its dimensions.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            // The synced player may not be loaded in this level yet; then there is nothing to
            // resize.
            Entity hand = level.m_6815_(playerId);
            if (hand != null) hand.m_6210_();
        }
    }

    // ---------------------------------------------------------- puppet bodies

    private static record Body(ResourceLocation type, Entity entity) {}

    /**
     * Keyed by player entity id and valid only for bodiesLevel; a level change clears it.
     */
    private static final Map<Integer, Body> BODIES = new HashMap<>();
    /**
     * Morph ids whose type could not be created or rendered; these players keep the normal model
     * for the rest of the session.
     */
    private static final Set<ResourceLocation> BROKEN = new HashSet<>();
    /**
     * Entity classes whose tick once threw; animate skips their tick from then on.
     */
    private static final Set<Class<?>> NO_TICK = new HashSet<>();
    /**
     * Per-class caches of reflective setter lookups, filled once by invoke.
     */
    private static final Map<Class<?>, List<Method>> FLY_SETTERS = new HashMap<>();
    private static final Map<Class<?>, List<Method>> REST_SETTERS = new HashMap<>();
    private static ClientLevel bodiesLevel;

    /** The puppet for a player's morph, or null if the type can't be instantiated. */
    private static Entity bodyFor(Player player, ResourceLocation id) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || BROKEN.contains(id)) return null;
        // Puppets hold a reference to the level they were created in, so a new level discards all
        // of them.
        if (level != bodiesLevel) { BODIES.clear(); bodiesLevel = level; }

        Body body = BODIES.get(player.m_19879_());
        // Reuse the puppet only while the morph id matches; a changed morph builds a new entity.
        if (body != null && body.type().equals(id)) return body.entity();

        EntityType<?> type = MorphManager.typeOf(id);
        Entity entity = null;
        try { entity = type == null ? null : type.m_20615_(level); }
        catch (Throwable t) { entity = null; }
        if (entity == null) { BROKEN.add(id); return null; }

        entity.m_20225_(true); // the puppet makes no sounds of its own
        BODIES.put(player.m_19879_(), new Body(id, entity));
        return entity;
    }

    /** Copy the player's transform (and optionally walk speed) onto the puppet. */
    private static void mirror(Player player, Entity body, boolean walkAnim) {
        // Current and previous position and rotation are both copied so interpolation with the
        // partial tick matches the player.
        body.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        body.f_19854_ = player.f_19854_;
        body.f_19855_ = player.f_19855_;
        body.f_19856_ = player.f_19856_;
        body.f_19790_ = player.f_19790_;
        body.f_19791_ = player.f_19791_;
        body.f_19792_ = player.f_19792_;
        body.m_146922_(player.m_146908_());
        body.f_19859_ = player.f_19859_;
        body.m_146926_(player.m_146909_());
        body.f_19860_ = player.f_19860_;
        body.f_19797_ = player.f_19797_;
        body.m_6853_(player.m_20096_());

        body.m_20260_(player.m_6047_());
        // Pose follows crouching so the entity's crouch dimensions and animation track the player.
        body.m_20124_(player.m_6047_() ? Pose.CROUCHING : Pose.STANDING);

        if (body instanceof LivingEntity living) {
            living.f_20883_ = player.f_20883_;
            living.f_20884_ = player.f_20884_;
            living.f_20885_ = player.f_20885_;
            living.f_20886_ = player.f_20886_;
            living.f_20911_ = player.f_20911_;
            living.f_20913_ = player.f_20913_;
            living.f_20921_ = player.f_20921_;
            living.f_20920_ = player.f_20920_;
            living.f_20916_ = player.f_20916_;
            living.f_20917_ = player.f_20917_;
            living.f_20919_ = player.f_20919_;
            if (walkAnim) {
                // Walk speed is capped at 1 so a sprinting player does not overdrive the puppet's
                // limb swing.
                living.f_267362_.m_267566_(
                    Math.min(1f, player.f_267362_.m_267731_()), 1f);
            }
        }
    }

    /**
     * Advance the puppet's animations through the real entity tick, then pin
     * it back onto the player.
     */
    private static void animate(Player player, Entity body, ResourceLocation morphId) {
        // Pins the puppet first so its own tick runs from the player's position and state.
        mirror(player, body, false);
        // Being in water does not count as airborne, so flyers do not show flight while swimming.
        boolean airborne = !player.m_20096_() && !player.m_20069_();
        EntityType<?> bodyType = MorphManager.typeOf(morphId);
        // Flyer types show their flight state while the player is airborne.
        boolean flying = bodyType != null && MorphAbilities.isFlyer(body, bodyType) && airborne;
        invoke(FLY_SETTERS, body, flying, "setFlying", "setIsFlying", "setFlightMode");
        // Never leave the puppet resting, hanging, sitting or asleep.
        invoke(REST_SETTERS, body, false, "setResting", "setHanging", "setSitting", "setSleeping");
        // Bats get their own rest flag cleared in addition to the reflective setters.
        if (body instanceof Bat bat) bat.m_27456_(false);
        // A class whose tick throws is never ticked again.
        if (!NO_TICK.contains(body.getClass())) {
            try { body.m_8119_(); }
            catch (Throwable t) { NO_TICK.add(body.getClass()); }
        }
        // The second pass also copies walk speed, overriding whatever the entity's own tick
        // computed.
        mirror(player, body, true); // re-pin to the player after the real tick moved it
    }

    /** Calls every matching public boolean setter on the body, looked up once per class. */
    private static void invoke(Map<Class<?>, List<Method>> cache, Entity body, boolean on, String... names) {
        // Lookups are cached per concrete class, including an empty list when nothing matches, so
        // reflection runs once per class.
        for (Method m : cache.computeIfAbsent(body.getClass(), cls -> {
            List<Method> found = new ArrayList<>();
            for (Method man : cls.getMethods()) {
                // Only public one-argument boolean methods whose name is listed are called; other
                // overloads are ignored.
                if (man.getParameterCount() == 1 && man.getParameterTypes()[0] == boolean.class
                        && Arrays.asList(names).contains(man.getName())) found.add(man);
            }
            return found;
        })) {
            // A setter that fails is skipped without stopping the rest.
            try { m.invoke(body, on); } catch (Throwable ignored) {}
        }
    }

    /** Swap the player model for the entity model while morphed. */
    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        ResourceLocation morph = MorphManager.morphOf(player);
        if (morph == null) return;
        Entity body = bodyFor(player, morph);
        if (body == null) return;

        // The vanilla player model is skipped only once a puppet exists; otherwise the player
        // renders as usual.
        event.setCanceled(true);
        mirror(player, body, false);
        float partialTick = event.getPartialTick();
        // Yaw is interpolated between last and current body rotation so the puppet turns smoothly
        // between ticks.
        float yaw = Mth.m_14179_(partialTick, player.f_19859_, player.m_146908_());

        PoseStack poseStack = event.getPoseStack();
        try {
            @SuppressWarnings("unchecked")
            EntityRenderer<Entity> renderer = (EntityRenderer<Entity>)
                Minecraft.m_91087_().m_91290_().m_114382_(body);
            poseStack.m_85836_();
            renderer.m_7392_(body, yaw, partialTick, poseStack,
                event.getMultiBufferSource(), event.getPackedLight());
            // The pop stays inside the try so the catch can unwind a push left open when rendering
            // throws.
            poseStack.m_85849_();
        } catch (Throwable t) {
            // Mark the morph broken so the player renders normally from now
            // on, and unwind the pose that may still be pushed.
            BROKEN.add(morph);
            BODIES.remove(player.m_19879_());
            try { poseStack.m_85849_(); } catch (Throwable ignored) {}
        }
    }

    /** Puppet ticks + the ability hooks that must touch real physics. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, after the game has updated the level.
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;

        // Animate the puppet of every morphed player in the level.
        for (Player p : level.m_6907_()) {
            ResourceLocation morphId = MorphManager.morphOf(p);
            if (morphId == null) continue;
            Entity body = bodyFor(p, morphId);
            if (body != null) {
                animate(p, body, morphId);
            }
        }

        // Spider morphs climb up walls they run into, without fall damage.
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        if (me != null) {
            EntityType<?> myMorph = MorphManager.typeOf(MorphManager.morphOf(me));
            // f_19862_ set while not crouching triggers the climb, so crouching lets the player
            // hug a wall without rising.
            if (myMorph != null && me.f_19862_ && !me.m_6047_()
                    && MorphTraits.probe(level, myMorph) instanceof Spider) {
                // Keeps horizontal motion and sets a fixed 0.2 upward speed each tick.
                me.m_20334_(me.m_20184_().f_82479_, 0.2, me.m_20184_().f_82481_);
                // Resetting fall distance each climbing tick keeps a later drop from dealing
                // damage for the height climbed.
                me.f_19789_ = 0;
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Morph state and puppets belong to the session being left, so both are cleared.
        MorphManager.clearClient();
        BODIES.clear();
    }
}
