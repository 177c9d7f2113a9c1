// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** A Class registers its static @SubscribeEvent methods, an object its instance ones. */
    void register(Object target);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> type,
                                       Consumer<T> listener);

    /** Calls every listener of the event's type in priority order; true when the event was canceled. */
    boolean post(Event event);
}
