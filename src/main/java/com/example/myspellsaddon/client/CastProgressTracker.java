package com.example.myspellsaddon.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** A progress bar under the crosshair while a cast's animation stack plays out. */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class CastProgressTracker {
    /**
     * Sizes are in GUI pixels.
     */
    private static final int BAR_WIDTH = 100;
    private static final int BAR_HEIGHT = 5;

    /**
     * Null means that no cast is shown.
     */
    private static String spellName;
    private static int totalTicks;
    private static int elapsedTicks;

    private CastProgressTracker() {}

    /** Starts showing progress for a cast of the named spell that lasts the given ticks. */
    public static void start(String name, int maxTicks) {
        // A new start replaces any cast already showing and begins again at zero.
        spellName = name;
        // Zero or negative ticks count as one, so progress never divides by zero.
        totalTicks = Math.max(1, maxTicks);
        elapsedTicks = 0;
    }

    public static boolean isActive() {
        return spellName != null;
    }

    /** Share of the cast done, 0 to 1. */
    public static float progress() {
        // 30 ticks gone out of 40 gives 0.75.
        return isActive() ? Math.min(1f, (float) elapsedTicks / totalTicks) : 0f;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !isActive()) return;
        // The bar stays until the last tick has passed, then goes away.
        if (++elapsedTicks > totalTicks) spellName = null;
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (!isActive()) return;
        GuiGraphics g = event.getGuiGraphics();
        Minecraft mc = Minecraft.m_91087_();
        int x = g.m_280182_() / 2 - BAR_WIDTH / 2;
        // The bar is centred across the screen, 20 pixels below the middle.
        int y = g.m_280206_() / 2 + 20;
        // A one-pixel black border goes behind the fill.
        g.m_280509_(x - 1, y - 1, x + BAR_WIDTH + 1, y + BAR_HEIGHT + 1, 0xFF000000);
        g.m_280509_(x, y, x + Math.round(BAR_WIDTH * progress()), y + BAR_HEIGHT, 0xFF7EC4F2);
        g.m_280137_(mc.f_91062_, spellName, g.m_280182_() / 2, y + BAR_HEIGHT + 3, 0xFFFFFF);
    }
}
