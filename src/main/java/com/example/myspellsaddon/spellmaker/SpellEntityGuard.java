package com.example.myspellsaddon.spellmaker;

import com.example.myspellsaddon.network.EntityPosePacket;
import com.example.myspellsaddon.network.ModNetwork;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/** Protects spell-summoned entities: records their caster, ignores damage from the
 *  caster and its projectiles/summons, during a short spawn grace and from some
 *  damage types, cancels fall damage, and orients them per the spell's Rot
 *  Pitch/Yaw/Roll fields (applied once + persisted). */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpellEntityGuard {
    /** Owner persisted on every spell-summoned entity. */
    public static final String OWNER_TAG = "myspellsaddon_spell_owner";
    /**
     * Spawn game time; its presence is what marks an entity as spell-summoned for the damage and
     * fall handlers.
     */
    private static final String BORN_TAG = "myspellsaddon_spell_born";
    /** Applied rotation (pitch, yaw, roll) in degrees — re-sent to tracking clients. */
    public static final String POSE_TAG = "myspellsaddon_spell_pose";
    /** Ticks after spawning during which all damage to the entity is ignored. */
    private static final int SPAWN_GRACE_TICKS = 20;
    /** Params that name a summoned entity type. */
    private static final String[] ENTITY_KEYS = {
            "entityVisual", "entityType", "boltEntity", "fiendEntity", "golemEntity",
            "mountEntity", "riderEntity", "primaryEntity", "secondaryEntity",
            "subSummonEntity", "summonerEntity", "totemEntity"};

    private SpellEntityGuard() {
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only fresh server-side spawns are guarded; entities reloaded from disk keep the tags
        // they were saved with, and a spawn another handler already cancelled is skipped.
        if (event.getLevel().m_5776_() || event.isCanceled() || event.loadedFromDisk()) return;
        // Only spawns that happen while a spell cast is in progress are considered; outside a cast
        // there are no params to match against.
        ParamValues v = SpellCastContext.current();
        if (v == null) return;
        Entity entity = event.getEntity();
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // Players are never guarded even if a param names the player type.
        if (type == null || entity instanceof Player) return;
        String id = type.toString();
        // The first key whose param matches the spawned type wins, and its rotation params are the
        // ones used.
        for (String key : ENTITY_KEYS) {
            String spawned = v.getString(key, "");
            if (spawned.isEmpty()) continue;
            // Accept both the namespaced and bare id forms the params allow.
            if (spawned.equals(id)
                    || (!spawned.contains(":") && ("minecraft:" + spawned).equals(id))) {
                guard(entity, v, key);
                return;
            }
        }
    }

    /**
     * Tags the entity as spell-owned and applies its per-key rotation; runs once per spawn.
     */
    private static void guard(Entity entity, ParamValues v, String key) {
        CompoundTag tag = entity.getPersistentData();
        UUID caster = SpellCastContext.casterOf(v);
        // With no resolvable caster the entity still gets the spawn tag, so grace, damage-type and
        // fall protection apply, but no owner immunity.
        if (caster != null) tag.m_128362_(OWNER_TAG, caster);
        // Stored as absolute game time so the grace window survives a save and reload.
        tag.m_128356_(BORN_TAG, entity.m_9236_().m_46467_());
        // Non-living props become invulnerable; living ones spawned dead get full health.
        if (!(entity instanceof LivingEntity living)) entity.m_20331_(true);
        else if (living.m_21223_() <= 0f) living.m_21153_(living.m_21233_());
        // Optional rotation offset from the spell's per-key rotation params.
        float pitch = v.getFloat(key + "RotPitch", 0f);
        float yaw = v.getFloat(key + "RotYaw", 0f);
        float roll = v.getFloat(key + "RotRoll", 0f);
        // A zero offset writes no pose tag, so tracking players receive no pose packet for this
        // entity.
        if (pitch == 0f && yaw == 0f && roll == 0f) return;
        CompoundTag pose = new CompoundTag();
        pose.m_128350_("pitch", pitch);
        pose.m_128350_("yaw", yaw);
        pose.m_128350_("roll", roll);
        tag.m_128365_(POSE_TAG, pose);
        // Living entities only store the pose; their orientation is applied on the client from the
        // packet sent on tracking.
        if (!(entity instanceof LivingEntity)) {
            // Non-living props get the offset applied directly to their rotation.
            entity.m_146922_(entity.m_146908_() + yaw);
            // Pitch is clamped to the vanilla range of -90 to 90; yaw is left unclamped, e.g. 170
            // + 30 gives 200.
            entity.m_146926_(Mth.m_14036_(entity.m_146909_() + pitch, -90f, 90f));
            // Previous-tick rotation is set equal to the new one so the first rendered frame does
            // not interpolate from the old facing.
            entity.f_19859_ = entity.m_146908_();
            entity.f_19860_ = entity.m_146909_();
        }
    }

    /** The summoning caster's UUID, or null when the entity isn't spell-owned. */
    public static UUID ownerOf(Entity entity) {
        CompoundTag tag = entity.getPersistentData();
        return tag.m_128403_(OWNER_TAG) ? tag.m_128342_(OWNER_TAG) : null;
    }

    /** True when an attacker belongs to the owner — the caster themselves, one of
     *  the caster's summons, or a caster-fired projectile. */
    private static boolean ownedBy(Entity attacker, UUID owner) {
        // A null owner never matches, so unowned spell entities get no attacker-based immunity.
        if (attacker == null || owner == null) return false;
        if (owner.equals(attacker.m_20148_()) || owner.equals(ownerOf(attacker))) return true;
        // Covers a projectile whose direct shooter is the caster; projectiles fired by the
        // caster's summons are caught by the summon's own owner tag only if it is the causing
        // entity.
        return attacker instanceof Projectile p
                && p.m_19749_() != null && owner.equals(p.m_19749_().m_20148_());
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        CompoundTag tag = target.getPersistentData();
        // BORN_TAG rather than OWNER_TAG is the marker, so entities without a caster are still
        // protected.
        if (!tag.m_128441_(BORN_TAG)) return; // not a spell entity
        DamageSource source = event.getSource();
        // Damage types in this tag are never cancelled here, even during grace or from the owner.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return;
        // Example: born at 1000, attacked at 1019 is 19 < 20, so ignored; at 1020 it lands.
        boolean grace = target.m_9236_().m_46467_() - tag.m_128454_(BORN_TAG) < SPAWN_GRACE_TICKS;
        UUID owner = ownerOf(target);
        if (grace
                || source.m_269533_(DamageTypeTags.f_268549_)
                || source.m_276093_(DamageTypes.f_268612_)
                || source.m_276093_(DamageTypes.f_268613_)
                || source.m_276093_(DamageTypes.f_268576_)
                // Check both the causing and the direct entity against the owner.
                || ownedBy(source.m_7639_(), owner)
                || ownedBy(source.m_7640_(), owner)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        // Every spell entity, living or not, takes no fall damage for its whole life.
        if (event.getEntity().getPersistentData().m_128441_(BORN_TAG)) event.setCanceled(true);
    }

    /** Sends the persisted pose of a living spell entity to a player that starts tracking it. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        Entity target = event.getTarget();
        // Only living entities get a pose packet, matching guard(), which rotates non-living props
        // directly.
        if (target instanceof LivingEntity && event.getEntity() instanceof ServerPlayer player
                && target.getPersistentData().m_128441_(POSE_TAG)) {
            CompoundTag pose = target.getPersistentData().m_128469_(POSE_TAG);
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new EntityPosePacket(target.m_19879_(),
                            pose.m_128457_("pitch"), pose.m_128457_("yaw"), pose.m_128457_("roll")));
        }
    }
}
