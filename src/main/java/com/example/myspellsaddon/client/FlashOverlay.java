package com.example.myspellsaddon.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The flashbang's white-out: the whole screen goes white when triggered, stays fully white for
 * the first half of the duration and fades out over the second half.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class FlashOverlay {
    private static int duration;
    private static int remaining;

    private FlashOverlay() {}

    /** Flashes for the given ticks; a longer flash replaces a shorter one that is still showing. */
    public static void trigger(int durationTicks) {
        // A zero or negative duration is ignored. A new flash shorter than what is left of the
        // current one is dropped; one equal or longer restarts from full white with its own
        // duration.
        if (durationTicks <= 0 || durationTicks < remaining) return;
        duration = durationTicks;
        remaining = durationTicks;
    }

    /** Opacity of the white-out now, 0 to 1. */
    public static float alpha() {
        if (remaining <= 0) return 0f;
        float half = duration / 2f;
        // Example: duration 40 gives a half of 20, so at 30 ticks left the alpha is 1 and at 10
        // left it is 0.5.
        return remaining >= half ? 1f : remaining / half;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Counts down only in the end phase, so a flash of 40 lasts 40 client ticks, and it stops
        // at zero.
        if (event.phase == TickEvent.Phase.END && remaining > 0) remaining--;
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        float a = alpha();
        if (a <= 0f) return;
        // The opacity goes into the top byte of the colour: alpha 0.5 rounds to 128, giving
        // 0x80FFFFFF.
        int color = Math.round(a * 255f) << 24 | 0xFFFFFF;
        GuiGraphics g = event.getGuiGraphics();
        g.m_280509_(0, 0, g.m_280182_(), g.m_280206_(), color);
    }
}
