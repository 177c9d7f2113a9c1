package com.example.myspellsaddon.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks marked entities that take amplified damage.  While an entity is
 * marked, its hurt amount is multiplied by the mark's multiplier until the
 * duration elapses.
 *
 * <p>Usage:</p>
 * <pre>
 *   CurseMarkTracker.apply(target, 1.5f, 200);
 * </pre>
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CurseMarkTracker {

    private CurseMarkTracker() {}

    /**
     * The tick count sits in a one-element array so the tick handler can count it down in place
     * without replacing the map entry.
     */
    private record CurseEntry(float multiplier, int[] ticksRemaining) {}

    private static final Map<UUID, CurseEntry> ACTIVE = new HashMap<>();

    public static void apply(LivingEntity target, float multiplier, int ticks) {
        // Re-applying a mark to the same entity replaces the old multiplier and duration rather
        // than stacking; a duration of zero or less still lasts one tick.
        ACTIVE.put(target.m_20148_(), new CurseEntry(multiplier, new int[]{Math.max(1, ticks)}));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (ACTIVE.isEmpty()) return;
        // Each mark loses one tick per server tick and is dropped once it reaches zero, so a mark
        // applied with 200 ticks amplifies hits for 200 ticks.
        ACTIVE.entrySet().removeIf(e -> --e.getValue().ticksRemaining()[0] <= 0);
    }

    /**
     * Fires during LivingHurtEvent so we can amplify damage before it's
     * applied.  We look up whether the victim is marked and scale the damage.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        UUID uuid = event.getEntity().m_20148_();
        CurseEntry entry = ACTIVE.get(uuid);
        if (entry == null) return;
        // Scales the amount before armour and other reductions; with a multiplier of 1.5, a hit of
        // 4 becomes 6.
        event.setAmount(event.getAmount() * entry.multiplier());
    }
}
