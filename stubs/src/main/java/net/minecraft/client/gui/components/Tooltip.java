// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** The text shown while the mouse rests on a widget. */
public class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip m_257550_(Component message) {
        return new Tooltip(message);
    }

    public static Tooltip create(Component message) {
        return m_257550_(message);
    }

    public Component message() {
        return message;
    }
}
