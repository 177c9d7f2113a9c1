package com.example.myspellsaddon.entity.ai;

import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lets spell summons into the level even when a spawn rule would turn them away. Summon templates
 * wrap the call that adds a summoned entity in {@link #beginProtectedSpawn()} /
 * {@link #endProtectedSpawn()}; while that window is open on the current thread, a join that some
 * other handler cancelled (mob caps, no-spawn zones and the like) is allowed again. Joins outside
 * the window, entities loaded from disk and client-side joins are left alone.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SummonSpawnProtection {

    /**
     * Open windows on this thread. A count rather than a flag, so a protected spawn that itself
     * spawns a protected summon does not close the outer window early.
     */
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private SummonSpawnProtection() {}

    /** Opens a protected-spawn window; pair every call with {@link #endProtectedSpawn()} in a finally. */
    public static void beginProtectedSpawn() {
        // A begin without its end leaves this thread's window open for every later join on it.
        DEPTH.get()[0]++;
    }

    /** Closes the innermost window; an unmatched call does nothing. */
    public static void endProtectedSpawn() {
        int[] depth = DEPTH.get();
        // Never goes below zero, so an extra end cannot cancel a later begin.
        if (depth[0] > 0) depth[0]--;
    }

    /** True while at least one window is open on this thread. */
    public static boolean isProtectedSpawn() {
        return DEPTH.get()[0] > 0;
    }

    /**
     * Runs last and also sees cancelled joins, so every other handler has had its say; a fresh
     * server-side join inside a window is un-cancelled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!event.isCanceled() || !isProtectedSpawn()) return;
        // Client-side joins and entities loaded with their chunk keep their cancellation, even
        // inside a window.
        if (event.getLevel().m_5776_() || event.loadedFromDisk()) return;
        // This overrides the veto of every handler that ran before this one.
        event.setCanceled(false);
    }
}
