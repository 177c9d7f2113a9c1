package com.example.myspellsaddon.entity.ai;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks how much damage an entity takes while it's under a debt mark.
 *
 * <p>Incoming damage amounts seen in LivingDamageEvent are added to a
 * per-UUID accumulator while tracking is active.  The caller reads and
 * clears the total with {@link #stopTrackingAndGet}.</p>
 *
 * <p>Usage:</p>
 * <pre>
 *   DebtMarkTracker.startTracking(target);
 *   // later
 *   float owed = DebtMarkTracker.stopTrackingAndGet(target.getUUID());
 * </pre>
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DebtMarkTracker {

    private DebtMarkTracker() {}

    // UUID → float[1] accumulator; use array so we can mutate without re-put
    private static final Map<UUID, float[]> ACCUMULATED = new ConcurrentHashMap<>();

    /** Starts (or restarts) accumulating damage for this entity from zero. */
    public static void startTracking(LivingEntity entity) {
        // Calling this again for an entity already tracked resets its total to zero.
        ACCUMULATED.put(entity.m_20148_(), new float[]{0f});
    }

    /**
     * Reads the accumulated damage and stops tracking.
     * Returns 0 if this entity was never tracked.
     */
    public static float stopTrackingAndGet(UUID uuid) {
        // Removing and reading in one call means a second call for the same entity returns 0.
        float[] acc = ACCUMULATED.remove(uuid);
        return acc != null ? acc[0] : 0f;
    }

    /**
     * Fires before damage is applied; we add the incoming amount to the
     * accumulator if this entity is being tracked.
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        // Entities that were never started, or were already stopped, are ignored, so damage taken
        // outside tracking is never counted.
        float[] acc = ACCUMULATED.get(event.getEntity().m_20148_());
        if (acc == null) return;
        // Adds the amount as this event reports it, so several hits sum up: hits of 3 and 5 give a
        // total of 8.
        acc[0] += event.getAmount();
    }
}
