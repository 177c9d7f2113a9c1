// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** A run of styled text ready to draw. */
public interface FormattedCharSequence {
    /** The plain characters of this sequence. */
    String text();

    static FormattedCharSequence m_13714_(String text, Style style) {
        // The style is dropped, unlike the host, which hands it on with each character.
        return () -> text;
    }

    static FormattedCharSequence forward(String text, Style style) {
        return m_13714_(text, style);
    }
}
