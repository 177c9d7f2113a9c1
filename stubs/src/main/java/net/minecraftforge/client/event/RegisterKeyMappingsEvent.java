// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

import java.util.ArrayList;
import java.util.List;

/** Fired on the mod bus on the client: mods add their key bindings to the options. */
public class RegisterKeyMappingsEvent extends Event {
    private static final List<KeyMapping> REGISTERED = new ArrayList<>();

    public void register(KeyMapping key) {
        REGISTERED.add(key);
    }

    /** The key binding of that name among those registered; null when none is. */
    public static KeyMapping find(String name) {
        // Forge's event has no such lookup.
        for (KeyMapping key : REGISTERED) if (key.name().equals(name)) return key;
        return null;
    }
}
