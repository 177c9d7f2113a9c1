// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.EnumSet;
import java.util.Set;

/** Colour, formatting and click/hover actions of a text; immutable. */
public final class Style {
    public static final Style EMPTY = new Style(null, EnumSet.noneOf(ChatFormatting.class), null, null);

    private final TextColor color;
    private final Set<ChatFormatting> formats;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(TextColor color, Set<ChatFormatting> formats, ClickEvent click, HoverEvent hover) {
        this.color = color;
        this.formats = formats;
        this.clickEvent = click;
        this.hoverEvent = hover;
    }

    public Style m_131148_(TextColor color) {
        return new Style(color, formats, clickEvent, hoverEvent);
    }

    public Style withColor(int rgb) {
        return m_131148_(TextColor.m_131266_(rgb));
    }

    public Style m_178520_(int rgb) {
        return withColor(rgb);
    }

    public Style withColor(TextColor color) {
        return m_131148_(color);
    }

    /**
     * RESET is stored here as one more flag, where the host's style goes back to empty.
     */
    public Style m_131140_(ChatFormatting format) {
        if (format.isColor()) return m_131148_(TextColor.m_131266_(format.getColor()));
        EnumSet<ChatFormatting> set = formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
        set.add(format);
        return new Style(color, set, clickEvent, hoverEvent);
    }

    public Style m_131142_(ClickEvent event) {
        return new Style(color, formats, event, hoverEvent);
    }

    public Style m_131144_(HoverEvent event) {
        return new Style(color, formats, clickEvent, event);
    }

    public TextColor getColor() {
        return color;
    }

    public boolean has(ChatFormatting format) {
        return formats.contains(format);
    }
}
