// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    /** The game's bus: ticks, entities, players, commands. */
    public static final IEventBus EVENT_BUS = new EventBus();
}
