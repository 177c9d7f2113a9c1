package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamType;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Shared helpers for the Entity spells: the {@link ParamType#ENTITY} parameter, puppet
 * spawning and placement, and spawning a chosen entity (or an ally, if it is a mob).
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
final class EntitySpellUtil {

    private EntitySpellUtil() {}

    /**
     * The entity-type parameter shared by the Entity spells, stored under "entityType".
     */
    static ParamDef entityParam(String defaultValue, String label) {
        return new ParamDef("entityType", ParamType.ENTITY, defaultValue, label);
    }

    static EntityType<?> type(ResourceLocation id) {
        return id == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
    }

    /**
     * Persistent-data tag for puppets created by {@link #puppet}. {@link #onJoin} refuses
     * to let a tagged entity join a level unless its UUID is in {@link #ACTIVE}.
     */
    static final String PUPPET_TAG = "myspellsaddon_puppet";

    /** Puppets spawned in this process — see {@link #PUPPET_TAG}. {@link #remove} forgets them again. */
    private static final Set<UUID> ACTIVE =
            Collections.synchronizedSet(new HashSet<>());

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // A saved puppet that is not registered as active (e.g. left over from an earlier
        // session) is dropped instead of being loaded back into the world.
        Entity entity = event.getEntity();
        // Only server-side joins are checked, since ACTIVE is filled only by puppet on the server.
        if (!event.getLevel().isClientSide()
                && entity.getPersistentData().getBoolean(PUPPET_TAG)
                && !ACTIVE.contains(entity.getUUID())) {
            // Cancelling drops a tagged entity whose UUID is missing from ACTIVE, which after a
            // restart covers every saved puppet, since ACTIVE starts empty in each process.
            event.setCanceled(true);
        }
    }

    /**
     * Spawn a puppet of {@code id} at {@code pos}, facing {@code dir}: no AI (for mobs),
     * invulnerable, silent and without gravity, tagged with {@link #PUPPET_TAG}.
     * Returns null if the type is unknown or the entity could not be added.
     */
    static Entity puppet(ServerLevel level, ResourceLocation id, Vec3 pos, Vec3 dir) {
        EntityType<?> type = type(id);
        if (type == null) return null;
        Entity puppet = type.create(level);
        if (puppet == null) return null;
        puppet.moveTo(pos.x, pos.y, pos.z, yawOf(dir, 0f), 0f);
        if (puppet instanceof Mob mob) mob.setNoAi(true);
        puppet.setInvulnerable(true);
        puppet.setSilent(true);
        puppet.setNoGravity(true);
        puppet.getPersistentData().putBoolean(PUPPET_TAG, true);
        ACTIVE.add(puppet.getUUID());
        // The UUID is registered before addFreshEntity because joining fires onJoin, which would
        // cancel a tagged entity not yet in ACTIVE; on failure the registration is rolled back so
        // the set does not keep a UUID with no live entity.
        if (!level.addFreshEntity(puppet)) { ACTIVE.remove(puppet.getUUID()); return null; }
        return puppet;
    }

    /** Re-pose an already-live entity and kill its motion, e.g. to hold a puppet
     *  steady across many ticks. */
    static void place(Entity entity, Vec3 pos, Vec3 dir) {
        // Keeps the current yaw when dir gives no horizontal facing, so a vertical dir does not
        // snap the entity around.
        float yaw = yawOf(dir, entity.getYRot());
        entity.moveTo(pos.x, pos.y, pos.z, yaw, entity.getXRot());
        entity.setDeltaMovement(Vec3.ZERO);
        // Body and head rotation are set too; otherwise a living entity's model keeps turning
        // toward its previous facing after the move.
        if (entity instanceof LivingEntity living) { living.f_20883_ = yaw; living.f_20885_ = yaw; }
    }

    /** Discard the entity and forget its {@link #ACTIVE} registration. */
    static void remove(Entity entity) {
        // Null is ignored, so callers can pass a puppet reference that puppet returned as null.
        if (entity != null) { ACTIVE.remove(entity.getUUID()); entity.discard(); }
    }

    /** Yaw toward {@code dir}, or {@code fallback} if {@code dir} is null/effectively
     *  vertical (a pure up/down vector has no meaningful horizontal facing to take from it). */
    static float yawOf(Vec3 dir, float fallback) {
        // A squared horizontal length under 1.0E-6 (about 0.001 blocks) is treated as vertical;
        // atan2 of near-zero components would give an unstable facing.
        if (dir == null || (dir.x * dir.x + dir.z * dir.z) < 1.0E-6) return fallback;
        // Minecraft yaw is 0 facing +Z, while atan2(z, x) is 0 along +X, hence the 90 degree
        // shift. Example: dir (0, 0, 1) gives 90 - 90 = 0; dir (1, 0, 0) gives 0 - 90 = -90.
        return (float) (Mth.atan2(dir.z, dir.x) * (180.0 / Math.PI)) - 90.0f;
    }

    /**
     * Spawn one ally of {@code id} at {@code pos} via {@link SummonSpellTemplate#spawnAlly}
     * and, if it is a mob and {@code target} is alive, set it on that target.
     */
    static Entity ally(ServerLevel level, LivingEntity caster, ResourceLocation id, Vec3 pos,
                       int durationSeconds, float allyDamage, String school, LivingEntity target) {
        Entity ally = SummonSpellTemplate.spawnAlly(level, caster, id, pos, durationSeconds, allyDamage, school);
        // The target is only set when alive; a dead target would leave the ally chasing nothing.
        if (ally instanceof Mob mob && target != null && target.isAlive()) mob.setTarget(target);
        return ally;
    }

    // -------------------------------------------------------------------------

    /**
     * Spawn an entity of {@code typeId} at {@code pos}. A {@link Mob} becomes an ally of the
     * caster through {@link SummonSpellTemplate#spawnAlly}; anything else is spawned
     * directly with {@code velocity} applied and discarded after {@code lifetimeTicks}
     * (0 or less = never).
     */
    static Entity spawn(ServerLevel level, LivingEntity caster, ResourceLocation typeId, Vec3 pos, Vec3 velocity,
                        int lifetimeTicks, int allyDurationSeconds, float allyDamage, String school) {
        EntityType<?> type = type(typeId);
        if (type == null) return null;
        Entity entity = type.create(level);
        if (entity == null) return null;
        // A mob is summoned as an ally instead; the velocity is applied to the ally.
        if (entity instanceof Mob) {
            // The mob created just to test its class is never added to the level; spawnAlly
            // creates its own instance from typeId.
            entity.discard();
            Entity ally = SummonSpellTemplate.spawnAlly(level, caster, typeId, pos, allyDurationSeconds, allyDamage, school);
            if (ally != null && velocity != null) {
                ally.setDeltaMovement(velocity);
                // Marking the motion as changed makes the server send the new velocity to clients,
                // which would otherwise not see the push.
                ally.f_19864_ = true;
            }
            return ally;
        }
        entity.moveTo(pos.x, pos.y, pos.z, 0f, 0f);

        SpellMakerUtil.prepareSpawnedEntity(entity, caster, velocity);

        if (velocity != null) {
            entity.setDeltaMovement(velocity);
            // normalize on a zero vector is avoided by the length check; below it only the plain
            // velocity is set.
            if (entity instanceof AbstractHurtingProjectile proj && velocity.lengthSqr() > 1.0E-6) {
                // Hurting projectiles also accelerate along their power vector.
                Vec3 accel = velocity.normalize().scale(0.1);
                proj.f_36813_ = accel.x; proj.f_36814_ = accel.y; proj.f_36815_ = accel.z;
            }
        }

        // Give fangs and lightning the caster as their owner/cause.
        if (entity instanceof EvokerFangs fangs) fangs.setOwner(caster);
        if (entity instanceof LightningBolt bolt && caster instanceof ServerPlayer serverPlayer) bolt.setCause(serverPlayer);

        // A rejected entity returns null and schedules no removal task.
        if (!level.addFreshEntity(entity)) return null;

        // Discard after lifetimeTicks; 0 means never.
        if (lifetimeTicks > 0) {
            DelayedTaskScheduler.schedule(() -> {
                // The alive check skips entities already killed or discarded before the lifetime
                // ends.
                if (entity.isAlive()) entity.discard();
            }, lifetimeTicks);
        }
        return entity;
    }

    // Parameters read by the ParamValues overload of spawn.
    static List<ParamDef> spawnParams() {
        return List.of(
                ParamDef.intParam("lifetimeTicks", 200, "Remove Leftover Entities After (ticks, 0 = never)"),
                ParamDef.intParam("allySeconds", 10, "If a Mob: Fights for You For (seconds)"),
                ParamDef.floatParam("allyDamage", 4.0f, "If a Mob: Its Hit Damage"));
    }

    /** Spawn using the "entityType" parameter (default {@code camp}) and the
     *  {@link #spawnParams} values; lifetime is clamped to at least 0, ally seconds to at least 1. */
    static Entity spawn(ServerLevel level, LivingEntity caster, ParamValues v, String camp, Vec3 pos, Vec3 velocity, String damageScaleType) {
        // The school argument receives damageScaleType. Lifetime is floored at 0 (never discard)
        // and ally seconds at 1, so a negative or zero setting still gives a working ally.
        return spawn(level, caster, v.getResourceLocation("entityType", camp), pos, velocity,
                Math.max(0, v.getInt("lifetimeTicks", 200)),
                Math.max(1, v.getInt("allySeconds", 10)),
                v.getFloat("allyDamage", 4f), damageScaleType);
    }
}
