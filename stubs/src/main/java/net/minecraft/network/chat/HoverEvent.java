// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.network.chat;

public class HoverEvent {
    public static class Action<T> {
        /** Shows a text. */
        public static final Action<Component> f_130831_ = new Action<>();
    }

    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
