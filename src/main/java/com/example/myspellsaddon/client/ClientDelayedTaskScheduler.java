package com.example.myspellsaddon.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Runs client-side tasks a number of client ticks from now (used to play cast animations in turn). */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientDelayedTaskScheduler {
    private record Task(Runnable action, long dueTick) {}

    private static final List<Task> TASKS = new ArrayList<>();
    /**
     * Counts END phases and is never reset.
     */
    private static long clientTicks;

    private ClientDelayedTaskScheduler() {}

    /** Runs the action after the given number of ticks (at least one). */
    public static void schedule(Runnable action, int delayTicks) {
        // A delay of 3 scheduled at tick 10 comes due at tick 13; a delay of 0 or less runs on the
        // next tick.
        TASKS.add(new Task(action, clientTicks + Math.max(1, delayTicks)));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        clientTicks++;
        // Tasks that come due are taken out before running, so a task may schedule another.
        List<Task> due = new ArrayList<>();
        // Due tasks run in the order they were scheduled. A task scheduled from inside one runs on
        // a later tick, never on this one.
        TASKS.removeIf(t -> {
            if (t.dueTick() > clientTicks) return false;
            due.add(t);
            return true;
        });
        for (Task t : due) {
            try {
                t.action().run();
            } catch (RuntimeException ignored) {
                // One failing task does not stop the others.
            }
        }
    }
}
