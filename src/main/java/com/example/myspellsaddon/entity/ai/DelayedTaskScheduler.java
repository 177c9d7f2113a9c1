package com.example.myspellsaddon.entity.ai;

import com.example.myspellsaddon.spellmaker.SpellCastContext;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Minimal in-house server tick scheduler.
 *
 * <p>Schedules a Runnable to execute after N server ticks (20 ticks = 1 second).
 * All tasks are checked once per ServerTickEvent END phase so they run on the
 * server thread.
 *
 * <p>Usage:</p>
 * <pre>
 *   // Explode after 10 ticks (0.5 s)
 *   DelayedTaskScheduler.schedule(() -> explode(level, pos), 10);
 * </pre>
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DelayedTaskScheduler {

    private DelayedTaskScheduler() {}

    /**
     * The remaining delay is a one-element array so it can be decremented inside the record.
     */
    private record ScheduledTask(Runnable runnable, int[] ticksRemaining) {}

    private static final List<ScheduledTask> TASKS = new ArrayList<>();

    /**
     * Enqueue a task to run after {@code delayTicks} server ticks.
     * Must be called from the server thread.
     *
     * @param delayTicks minimum 1 (next tick)
     */
    public static void schedule(Runnable task, int delayTicks) {
        // The task is wrapped through SpellCastContext when it is scheduled, not when it runs; a
        // delay below 1 is raised to 1, so nothing runs in the same tick it was queued.
        TASKS.add(new ScheduledTask(
                SpellCastContext.wrap(task),
                new int[]{Math.max(1, delayTicks)}));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (TASKS.isEmpty()) return;

        // Iterate in reverse so we can remove while iterating
        List<Runnable> toRun = null;
        // Walking backwards keeps the indices of entries not yet visited valid while due ones are
        // removed.
        for (int i = TASKS.size() - 1; i >= 0; i--) {
            ScheduledTask t = TASKS.get(i);
            if (--t.ticksRemaining()[0] <= 0) {
                TASKS.remove(i);
                if (toRun == null) toRun = new ArrayList<>();
                toRun.add(t.runnable());
            }
        }

        // Fire outside the removal loop so a task that schedules another task
        // doesn't disturb the loop above
        if (toRun != null) {
            // Due tasks run in reverse order of scheduling, because they were gathered while
            // walking the list backwards.
            for (Runnable r : toRun) r.run();
        }
    }
}
