// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.network.chat;

import java.util.List;

/** A text: literal or translatable contents, a style and appended siblings. */
public interface Component {
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent literal(String text) {
        return m_237113_(text);
    }

    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent translatable(String key, Object... args) {
        return m_237110_(key, args);
    }

    static MutableComponent m_237119_() {
        return m_237113_("");
    }

    static MutableComponent empty() {
        return m_237119_();
    }

    Style getStyle();

    List<Component> getSiblings();

    /** The plain text, siblings included; a translatable text shows its key and arguments. */
    String getString();
}
