/*
 * Keeps a timed reflect buff per entity and, when a buffed entity takes damage, deals a share of
 * that damage back to the living source. apply stores a percent and duration keyed by the entity's
 * UUID. The server tick handler counts every entry down once per tick and drops expired ones, and
 * the damage handler reads the same map. Both collections are static, so they are shared by all
 * levels on the server.
 */
package com.example.myspellsaddon.entity.ai;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Thorns-like buff: while an entity has an active {@code Reflect}, a portion of
 * any damage taken from a living attacker is reflected back at that attacker.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ReflectTracker {
    private ReflectTracker() {}

    /**
     * The int[] is a one-slot mutable counter, so the tick loop can decrement it in place without
     * replacing the record in the map.
     */
    private record ReflectEntry(float percent, int[] ticksRemaining) {}

    private static final Map<UUID, ReflectEntry> ACTIVE = new HashMap<>();

    // Guard against re-entrant reflection (a reflected hit that itself has reflect).
    private static final Set<UUID> CURRENTLY_REFLECTING = new HashSet<>();

    public static void apply(LivingEntity entity, float percent, int ticks) {
        // Reapplying replaces any existing entry, which resets both percent and timer; ticks below
        // 1 are raised to 1.
        ACTIVE.put(entity.m_20148_(), new ReflectEntry(percent, new int[] { Math.max(1, ticks) }));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) {
            return;
        }
        // The counter is decremented before the test: an entry applied with 3 ticks goes 2, 1, 0
        // and is removed at the third tick end.
        ACTIVE.entrySet().removeIf(e -> --e.getValue().ticksRemaining()[0] <= 0);
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        ReflectEntry entry = ACTIVE.get(victim.m_20148_());
        if (entry == null) {
            return;
        }
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker) || attacker == victim) {
            return;
        }
        if (CURRENTLY_REFLECTING.contains(attacker.m_20148_())) {
            return; // prevent reflect loops between two reflecting entities
        }

        // For example, 10 damage with percent 0.25 reflects 2.5; a zero or negative percent
        // reflects nothing.
        float reflected = event.getAmount() * entry.percent();
        if (reflected <= 0f) {
            return;
        }

        // The finally block takes the attacker out of the set even if m_6469_ throws, so later
        // hits by that attacker can still be reflected.
        CURRENTLY_REFLECTING.add(attacker.m_20148_());
        try {
            // The reflected hit's source is built from the victim's level, with the victim passed
            // as both arguments of m_269104_.
            attacker.m_6469_(victim.m_9236_().m_269111_().m_269104_(victim, victim), reflected);
        } finally {
            CURRENTLY_REFLECTING.remove(attacker.m_20148_());
        }
    }
}
