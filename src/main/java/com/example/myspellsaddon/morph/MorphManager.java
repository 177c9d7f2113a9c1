package com.example.myspellsaddon.morph;

import com.example.myspellsaddon.network.ModNetwork;
import com.example.myspellsaddon.network.MorphSyncPacket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.AbstractFish;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Endermite;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Server-authoritative "True Morph". A morphed player temporarily takes on an
 * entity's traits:
 * <ul>
 *   <li>its hitbox and eye height ({@link EntityEvent.Size}), synced to
 *       tracking clients,</li>
 *   <li>environmental effects (water breathing for swimmers, fire resistance
 *       for fire-immune types, slow falling for chickens, ...),</li>
 *   <li>flight for flying types, and its abilities ({@link MorphAbilities}),</li>
 *   <li>and its <b>stats</b> — max health, move speed and attack damage are
 *       scaled toward the target mob's own {@link DefaultAttributes} via
 *       modifiers that are removed on end.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MorphManager {

    private MorphManager() {}

    /** An active morph. */
    public record Morph(ResourceLocation type, long endTick, boolean grantedFlight) {}

    /**
     * Fixed ids let end() remove exactly these modifiers and let a repeat start() replace, rather
     * than stack, them.
     */
    private static final UUID HEALTH_ID = UUID.fromString("0d5f7a8e-2b41-4c9a-9e0b-5a1c7f3e2d10");
    private static final UUID SPEED_ID = UUID.fromString("1e6a8b9f-3c52-4dab-af1c-6b2d8a4f3e21");
    private static final UUID DAMAGE_ID = UUID.fromString("2f7b9cab-4d63-4ebc-b02d-7c3e9b5a4f32");

    /** Hard dimension clamps so a whale or worm can't grief the world. */
    public static final float MAX_WIDTH = 2.0F;
    public static final float MAX_HEIGHT = 3.2F;

    /**
     * Keyed by UUID on the server, while CLIENT is keyed by network entity id, because that id is
     * what MorphSyncPacket carries.
     */
    private static final Map<UUID, Morph> SERVER = new ConcurrentHashMap<>();
    private static final Map<Integer, ResourceLocation> CLIENT = new ConcurrentHashMap<>();

    // ---- queries --------------------------------------------------------

    /** The morph target currently worn by {@code entity}, or null. */
    public static ResourceLocation morphOf(Entity entity) {
        if (!(entity instanceof Player)) return null;
        // Client side reads only what sync packets delivered; the server map is never consulted
        // there.
        if (entity.m_9236_().f_46443_) return CLIENT.get(entity.m_19879_());
        Morph m = SERVER.get(entity.m_20148_());
        return m == null ? null : m.type();
    }

    public static boolean isMorphed(Entity entity) {
        return morphOf(entity) != null;
    }

    public static EntityType<?> typeOf(ResourceLocation id) {
        return id == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
    }

    /** Clamped hitbox for a type — width 0.3–2.0, height 0.3–3.2. */
    public static EntityDimensions dimensionsFor(EntityType<?> type) {
        EntityDimensions d = type.m_20680_();
        // Each axis is clamped separately, so a 0.1 x 5.0 type becomes 0.3 x 3.2 and its
        // proportions change.
        float w = Math.min(MAX_WIDTH, Math.max(0.3F, d.f_20377_));
        float h = Math.min(MAX_HEIGHT, Math.max(0.3F, d.f_20378_));
        return EntityDimensions.m_20395_(w, h);
    }

    // ---- client sync ----------------------------------------------------

    /** Apply state pushed from the server. */
    public static void setClient(int entityId, ResourceLocation type) {
        if (type == null) CLIENT.remove(entityId);
        else CLIENT.put(entityId, type);
    }

    /** Drop all client-side state. */
    public static void clearClient() {
        CLIENT.clear();
    }

    // ---- server transitions --------------------------------------------

    /**
     * Server-only. Morph {@code player} into {@code typeId} for {@code durationTicks}.
     * Ends any current morph first. Fails (false) if the type is unknown or
     * there isn't room to grow.
     *
     * @param scale how strongly the body takes on the target's stats; 0 or less applies none
     */
    public static boolean start(ServerPlayer player, ResourceLocation typeId, int durationTicks, float scale) {
        EntityType<?> type = typeOf(typeId);
        if (type == null) return false;
        EntityDimensions dims = dimensionsFor(type);
        // The box is shrunk by 0.0001 on each side so that touching an adjacent block face does
        // not count as a collision.
        AABB box = dims.m_20393_(player.m_20182_()).m_82406_(0.0001D);
        if (!player.m_9236_().m_45756_(player, box)) {
            player.m_5661_(Component.m_237113_("Not enough room to transform here."), true);
            return false;
        }
        // Ending first restores the old stats, flight and health before the new modifiers are
        // added, so health scaling starts from the unmorphed max.
        if (SERVER.containsKey(player.m_20148_())) end(player);

        // Probe the target mob (cached) for flight and abilities.
        Entity probe = MorphTraits.probe(player.m_9236_(), type);
        boolean fly = MorphAbilities.isFlyer(probe, type);
        // Flight is recorded as granted only when the player could not already fly, so end() never
        // removes flight the player had beforehand.
        boolean granted = fly && !player.m_150110_().f_35936_;
        SERVER.put(player.m_20148_(),
                new Morph(typeId, player.m_9236_().m_46467_() + Math.max(1, durationTicks), granted));

        // A flying morph is just locomotion — grant flight.
        if (granted) {
            player.m_150110_().f_35936_ = true;
            // Ability changes reach the client only after this update call.
            player.m_6885_();
        }

        applyStats(player, type, scale);
        // Recomputes the hitbox now, so onSize sees the new SERVER entry; it has to come after the
        // put above.
        player.m_6210_();
        sync(player, typeId);
        MorphAbilities.reset(player);
        MorphAbilities.announce(player, probe, type);
        return true;
    }

    /** Server-only. Restore the player to normal. Safe to call when not morphed. */
    public static void end(ServerPlayer player) {
        // Removing the entry first makes a repeated call a no-op and makes onSize stop applying
        // the morph size.
        Morph morph = SERVER.remove(player.m_20148_());
        if (morph == null) return;
        removeStats(player);
        MorphAbilities.reset(player);
        // Creative and spectator players keep their flight, since they had it without the morph.
        if (morph.grantedFlight() && !player.m_7500_() && !player.m_5833_()) {
            boolean wasFlying = player.m_150110_().f_35935_;
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
            player.m_6885_();
            if (wasFlying || !player.m_20096_()) {
                // Five seconds of slow falling so that losing flight in mid-air does not cause a
                // fatal drop.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 100, 0, false, false));
            }
        }
        // Runs after the map entry is gone, so the size event returns the normal player hitbox.
        player.m_6210_();
        sync(player, null);
    }

    private static void sync(ServerPlayer player, ResourceLocation type) {
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new MorphSyncPacket(player.m_19879_(), type));
    }

    // ---- stat transfer --------------------------------------------------

    /**
     * Scale the player's health, speed and damage toward the target's own
     * attributes. Modifiers use fixed ids so they are removed cleanly when the
     * morph ends.
     */
    private static void applyStats(ServerPlayer player, EntityType<?> type, float scale) {
        if (scale <= 0.0F || !DefaultAttributes.m_22301_(type)) return;
        AttributeSupplier sup = DefaultAttributes.m_22297_(type);
        float oldMax = player.m_21233_();

        if (sup.m_22258_(Attributes.f_22276_)) {
            // Target health is clamped to 4..200; with scale 1 a 40-health mob adds (40-20)=+20,
            // and a 10-health mob adds -10.
            double target = Math.max(4.0, Math.min(200.0, sup.m_22253_(Attributes.f_22276_)));
            addModifier(player, Attributes.f_22276_, HEALTH_ID, (target - 20.0) * scale,
                    AttributeModifier.Operation.ADDITION);
        }
        if (sup.m_22258_(Attributes.f_22279_)) {
            // The player's default walk speed is used as the baseline; a mob with 0.35 gives a
            // ratio of 1.4, and MULTIPLY_TOTAL adds +40% at scale 1.
            double base = 0.25;
            double target = Math.max(0.5, Math.min(1.8, sup.m_22253_(Attributes.f_22279_) / base));
            addModifier(player, Attributes.f_22279_, SPEED_ID, (target - 1.0) * scale,
                    AttributeModifier.Operation.MULTIPLY_TOTAL);
        }
        if (sup.m_22258_(Attributes.f_22281_)) {
            double target = Math.max(0.0, Math.min(30.0, sup.m_22253_(Attributes.f_22281_)));
            // The damage bonus is never negative, so weak mobs cannot reduce the player's damage
            // below the player's own.
            addModifier(player, Attributes.f_22281_, DAMAGE_ID, Math.max(0.0, target - 1.0) * scale,
                    AttributeModifier.Operation.ADDITION);
        }

        // Keep the same fraction of health after a max-health change.
        float newMax = player.m_21233_();
        // The current health ratio is kept; 10/20 with a new max of 40 gives 20. Health never
        // drops below 1.
        if (oldMax > 0.0F) player.m_21153_(Math.max(1.0F, player.m_21223_() * newMax / oldMax));
    }

    private static void addModifier(ServerPlayer player, Attribute attr,
                                    UUID id, double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = player.m_21051_(attr);
        if (inst == null) return;
        // Any earlier modifier with this id is removed first, so applying the same id twice cannot
        // stack or throw.
        inst.m_22120_(id);
        // Near-zero amounts are skipped, so a target equal to the baseline leaves no modifier.
        if (Math.abs(amount) > 1.0E-4) inst.m_22118_(new AttributeModifier(id, "True Morph", amount, op));
    }

    private static void removeStats(ServerPlayer player) {
        float oldMax = player.m_21233_();
        for (var entry : Map.of(Attributes.f_22276_, HEALTH_ID, Attributes.f_22279_, SPEED_ID,
                Attributes.f_22281_, DAMAGE_ID).entrySet()) {
            AttributeInstance inst = player.m_21051_(entry.getKey());
            if (inst != null) inst.m_22120_(entry.getValue());
        }
        float newMax = player.m_21233_();
        if (oldMax > 0.0F && player.m_21223_() > 0.0F) {
            // Unlike applyStats, health is capped at the new max, because removal can lower it.
            player.m_21153_(Math.max(1.0F, Math.min(newMax, player.m_21223_() * newMax / oldMax)));
        }
    }

    // ---- events ---------------------------------------------------------

    @SubscribeEvent
    public static void onSize(EntityEvent.Size event) {
        if (!(event.getEntity() instanceof Player) || event.getEntity().m_9236_() == null) return;
        EntityType<?> type = typeOf(morphOf(event.getEntity()));
        if (type == null) return;
        EntityDimensions dims = dimensionsFor(type);
        event.setNewSize(dims);
        // Eye height is placed at 85% of the clamped morph height.
        event.setNewEyeHeight(dims.f_20378_ * 0.85F);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        Morph morph = SERVER.get(player.m_20148_());
        if (morph == null) return;

        // Death or expiry ends the morph on the server tick even if no death event was received.
        if (player.m_9236_().m_46467_() >= morph.endTick() || !player.m_6084_()) {
            end(player);
            return;
        }
        // Effect durations of 60 ticks or more outlast the 40-tick refresh interval, so effects
        // stay on without gaps while morphed.
        if (player.f_19797_ % 40 != 0) return; // traits refresh every two seconds
        EntityType<?> type = typeOf(morph.type());
        if (type == null) return;

        // Flight is granted again if another source removed it during the morph.
        if (morph.grantedFlight() && !player.m_150110_().f_35936_) {
            player.m_150110_().f_35936_ = true;
            player.m_6885_();
        }

        // Fire-immune forms grant fire resistance.
        if (type.m_20672_()) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 60, 0, false, false));
        }

        Entity probe = MorphTraits.probe(player.m_9236_(), type);
        boolean aquatic = probe instanceof WaterAnimal || probe instanceof AbstractFish
                || probe instanceof Axolotl || probe instanceof Guardian || probe instanceof Drowned
                || MorphProfiles.isAquatic(probe, type);
        if (aquatic) {
            // Short refresh (3s) so an underwater form drops its
            // water-breathing/dolphin-grace soon after the morph changes.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19608_, 60, 0, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19593_, 60, 0, false, false));
        } else if (probe instanceof LivingEntity living && living.m_6040_()) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19608_, 60, 0, false, false));
        }
        if (probe instanceof Bat || probe instanceof Endermite) {
            // Night vision lasts 260 ticks, longer than the rest, which keeps it from flickering
            // as it runs out.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 260, 0, false, false));
        }
        if (probe instanceof Chicken) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 60, 0, false, false));
        }
    }

    /** Late joiners / tracking clients learn an already-morphed player's form. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof ServerPlayer target) || !(event.getEntity() instanceof ServerPlayer viewer)) return;
        Morph morph = SERVER.get(target.m_20148_());
        if (morph == null) return;
        // Only the new viewer is told; other clients already received the state from sync().
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                new MorphSyncPacket(target.m_19879_(), morph.type()));
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Death and logout both clear state; a UUID entry left behind would otherwise outlive the
        // entity.
        if (event.getEntity() instanceof ServerPlayer player) end(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            end(player);
        }
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Dimension change ends the morph because the fit check in start() was done in the old
            // world.
            end(player);
        }
    }
}
