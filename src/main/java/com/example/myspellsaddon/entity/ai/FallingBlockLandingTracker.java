package com.example.myspellsaddon.entity.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Detects when a falling-block entity lands and fires onLand.
 *
 * <p>Each server tick, for every watched entity:
 * <ul>
 *   <li>If the entity is <b>not alive</b> → it landed or was removed.
 *       We fire onLand immediately and remove it from the watch list.</li>
 *   <li>If the entity is still alive → increment age and fire onTick(age)
 *       so the caller can execute mid-air effects.</li>
 * </ul>
 *
 * Usage:
 * <pre>
 *   // onLand only (simple case)
 *   FallingBlockLandingTracker.register(entity, () -> collapse(level, pos, ...));
 *   // onLand + onTick (abilities that do work mid-flight)
 *   FallingBlockLandingTracker.register(entity, onLand, age -> applyPressure(age));
 * </pre>
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FallingBlockLandingTracker {

    private FallingBlockLandingTracker() {}

    private static final class Watch {
        final FallingBlockEntity entity;
        final Runnable           onLand;
        final IntConsumer        onTick;
        int age = 0;

        Watch(FallingBlockEntity entity, Runnable onLand, IntConsumer onTick) {
            this.entity = entity;
            this.onLand = onLand;
            this.onTick = onTick;
        }
    }

    /**
     * Entries are only ever removed once the entity stops being alive.
     */
    private static final List<Watch> WATCHES = new ArrayList<>();

    /**
     * Register a falling-block entity.
     * @param entity      the entity to watch
     * @param onLand      fired exactly once when the entity lands or is removed
     */
    public static void register(FallingBlockEntity entity, Runnable onLand) {
        WATCHES.add(new Watch(entity, onLand, null));
    }

    /**
     * Register a falling-block entity with both a landing callback and a
     * per-tick callback for live mid-flight effects.
     * @param entity      the entity to watch
     * @param onLand      fired exactly once on landing/removal
     * @param onTick      fired each tick while the entity is alive, receives
     *                    the current age in ticks (1-based)
     */
    public static void register(FallingBlockEntity entity, Runnable onLand,
                                IntConsumer onTick) {
        WATCHES.add(new Watch(entity, onLand, onTick));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (WATCHES.isEmpty()) return;

        // Walking backwards lets entries be removed while callbacks run.
        for (int i = WATCHES.size() - 1; i >= 0; i--) {
            Watch w = WATCHES.get(i);
            // Only being alive is checked, so any removal, not just landing, counts as landing.
            if (!w.entity.m_6084_()) {
                // Entity is gone — either landed or was removed.
                WATCHES.remove(i);
                // The entry is removed before the callback, so onLand runs only once even if it
                // registers again.
                w.onLand.run();
            } else {
                // The age starts at 1 on the first tick it is observed alive.
                w.age++;
                // onTick is never called on the tick the entity is found gone.
                if (w.onTick != null) w.onTick.accept(w.age);
            }
        }
    }
}
